/*
 * Renders a map as Python-style keyword arguments, key=value joined by ", " in the map's iteration
 * order, with values inserted verbatim, e.g. a=1, b='x'.
 */
package com.aliyun.odps.xlibclient.tools;

import java.util.Map;

public class PythonParamGenerator {

	public static String generate(Map<String, String> paramMap) {
		StringBuilder result = new StringBuilder();
		boolean flag = false;

		for (String key : paramMap.keySet()) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}
			result.append(key + "=");
			result.append(paramMap.get(key));
		}

		return result.toString();
	}
}
