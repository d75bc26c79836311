package com.aliyun.odps.studio.job.odps.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the parameters of a URL's query string.
 */
public class URIUtil {
    /**
     * Every value of each query parameter, URL-decoded, in order; a parameter without '=' has the
     * empty value. Empty for a URL without query.
     */
    public static Map<String, List<String>> getQueryParams(String url) throws Exception {
        // Names and values are split on the raw query and decoded only afterwards. An escaped '&'
        // or '=' inside a value therefore stays part of that value. URLDecoder also turns '+' into
        // a space.
        Map<String, List<String>> params = new LinkedHashMap<>();
        String query = new URI(url).getRawQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            // "a&&b" gives an empty piece between the separators, which is skipped instead of
            // becoming a parameter with an empty name.
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c". A repeated
            // name adds one more value to its list.
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.computeIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8.name()), k -> new ArrayList<>())
                .add(URLDecoder.decode(value, StandardCharsets.UTF_8.name()));
        }
        return params;
    }
}
