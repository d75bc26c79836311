/*
 * Parses comma-separated parameter strings into lists of trimmed strings, doubles or integers,
 * semicolon-and-comma strings into nested lists, and single booleans, ints and doubles, reporting
 * bad input as AlgoParamErrorException.
 */
package com.aliyun.odps.xlibclient.tools;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParamParser {

	/**
	 * Rejects two adjacent commas, or a comma first or last after trimming: "a,,b", ",a" and "a,b,
	 * " all throw.
	 */
	private static void healthList(String s) throws AlgoParamErrorException {
		if (s.indexOf(",,") != -1) {
			throw new AlgoParamErrorException("Error list string found:" + s);
		}

		if (s.trim().startsWith(",")) {
			throw new AlgoParamErrorException("Error list string found:" + s);
		}
		
		if (s.trim().endsWith(",")) {
			throw new AlgoParamErrorException("Error list string found:" + s);
		}
	}

	public static List<String> parseList(String str) throws AlgoParamErrorException {
		healthList(str);
		List<String> l = Arrays.asList(str.split(","));
		if (l.size() == 0) {
			throw new AlgoParamErrorException("Empty list found.");
		}

		// Each item is trimmed, so " a , b" yields "a" and "b".
		List<String> trimedList = new ArrayList<String>();
		for (String item : l) {
			trimedList.add(item.trim());
		}
		return trimedList;
	}

	public static List<Double> parseListDouble(String str) throws AlgoParamErrorException {
		healthList(str);
		List<String> l = Arrays.asList(str.split(","));
		if (l.size() == 0) {
			throw new AlgoParamErrorException("Empty list found.");
		}

		List<Double> list = new ArrayList<Double>();
		for (String item : l) {
			// Any item that is not a valid double aborts the whole list through parseDouble.
			list.add(parseDouble(item.trim()));
		}
		return list;
	}

	public static List<Integer> parseListInteger(String str) throws AlgoParamErrorException {
		healthList(str);
		List<String> l = Arrays.asList(str.split(","));
		if (l.size() == 0) {
			throw new AlgoParamErrorException("Empty list found.");
		}

		List<Integer> list = new ArrayList<Integer>();
		for (String item : l) {
			list.add(parseInt(item.trim()));
		}
		return list;
	}

	public static List<List<String>> parseListList(String str) throws AlgoParamErrorException {
		// Semicolons split groups and commas split the items of a group, with no trimming.
		// "a,b;;c" gives [a,b], an empty list, then [c]. String.split drops trailing empty groups,
		// so "a;" gives only [a].
		List<String> outerList = Arrays.asList(str.trim().split(";"));
		if (outerList.size() == 0) {
			throw new AlgoParamErrorException("");
		}

		List<List<String>> ret = new ArrayList<List<String>>();
		for (String str2 : outerList) {
			if (str2.length() == 0) {
				ret.add(new ArrayList<String>());
				continue;
			}

			List<String> oneTableColsList = Arrays.asList(str2.split(","));
			if (oneTableColsList.size() == 0) {
				throw new AlgoParamErrorException("");
			}
			// Inner lists come from Arrays.asList, so they are fixed-size.
			ret.add(oneTableColsList);
		}
		return ret;
	}

	public static boolean parseBoolean(String str) throws AlgoParamErrorException {
		// Matches case-insensitively, so "TRUE" is accepted; any other text, including " true"
		// with a space, throws.
		if (str.equalsIgnoreCase("true")) {
			return true;
		}
		if (str.equalsIgnoreCase("false")) {
			return false;
		}
		throw new AlgoParamErrorException("");
	}

	public static int parseInt(String str) throws AlgoParamErrorException {
		// Any parse failure, such as "1.5" or an out-of-range value, is rethrown with the
		// offending text.
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			throw new AlgoParamErrorException("parseInt Error on " + str);
		}
	}

	public static double parseDouble(String str) throws AlgoParamErrorException {
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			throw new AlgoParamErrorException("parseDouble Error on " + str);
		}
	}
}
