package com.aliyun.odps.xlibclient.tools;

import java.util.Map;

/**
 * Named-placeholder templates: combine(key) writes the placeholder ${key}, quote wraps text in
 * single quotes, and format puts each map value in place of its key's placeholder.
 */
public class StringFormatter {

	public static String combine(String key) {
		return "${" + key + "}";
	}

	public static String quote(String s) {
		return "'" + s + "'";
	}

	/** Placeholders whose key is not in the map stay as they are. */
	public static String format(String template, Map<String, String> values) {
		String text = template;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// Each replacement runs on the output of the previous one, so a value that contains
			// another key's placeholder can be replaced again.
			text = text.replace(combine(entry.getKey()), entry.getValue());
		}
		return text;
	}
}
