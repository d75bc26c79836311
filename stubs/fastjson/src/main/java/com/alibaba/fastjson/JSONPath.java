/*
 * Stand-in for fastjson's JSONPath (outside code, not in this repo): evaluates a path such as $.a.b[0]
 * over parsed JSON (maps and lists) by handing it to Jayway JsonPath. A path that matches nothing
 * gives null.
 */
package com.alibaba.fastjson;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

public class JSONPath {

    private static final Configuration CONF =
            Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);

    /**
     * A bean root gives null here, since Jayway reads only maps and lists; fastjson's JSONPath
     * reads bean getters.
     */
    public static Object eval(Object rootObject, String path) {
        return JsonPath.using(CONF).parse(rootObject).read(path);
    }
}
