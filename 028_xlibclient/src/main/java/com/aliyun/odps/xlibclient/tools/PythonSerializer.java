/*
 * Renders Java values as Python source literals: strings in double quotes, lists in brackets,
 * tuples in parentheses, booleans as True or False, and numbers in Java's toString form. String
 * rendering goes through serializeString, which either turns a $-prefixed value into a str(...)
 * expression or escapes the text with a small state machine over the Position states. The list,
 * list-of-lists and list-of-tuples writers build on it and join items with ", ". All methods are
 * static and keep no state between calls.
 */
package com.aliyun.odps.xlibclient.tools;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;

import java.util.List;

public class PythonSerializer {

	private final static String LIST_BEGIN = "[";
	private final static String LIST_END = "]";
	private final static String TUPLE_BEGIN = "(";
	private final static String TUPLE_END = ")";

	/**
	 * Scanner states for escapeCharacter: outside quotes, inside a single-quoted or double-quoted
	 * section, and the matching Escape state right after a backslash in each.
	 */
	private enum Position {
		plain, plainEscape, inSingleQuotation, inSingleQuotationEscape, inDoubleQuotation, inDoubleQuotationEscape
	}

	public static String serializeString(String string) throws AlgoParamErrorException {
		return serializeString(string, true);
	}

	/**
	 * With trim false, surrounding whitespace is kept. The $ check runs on the possibly trimmed
	 * text, so $col becomes str(col) with no quoting or escaping, and the rest is emitted as
	 * Python code.
	 */
	static String serializeString(String string, boolean trim) throws AlgoParamErrorException {
		String str = trim ? string.trim() : string;

		if (str.startsWith("$")) {
			return "str(" + str.substring(1) + ")";
		} else {
			str = escapeCharacter(str);
			return "\"" + str + "\"";
		}
	}

	/**
	 * Escapes the text for use inside a Python double-quoted literal,
	 * tracking whether the scanner is inside a single- or double-quoted section.
	 * Double quotes always become \"; backslashes are doubled inside quoted sections,
	 * while outside them an escape sequence is kept as it is and a trailing backslash is doubled.
	 * 
	 * @param str
	 * @throws AlgoParamErrorException
	 */
	private static String escapeCharacter(String str) throws AlgoParamErrorException {
		// Worked trace: a"b keeps a, turns the quote into \" and enters inDoubleQuotation, then
		// keeps b, giving a\"b, which serializeString wraps as "a\"b".
		StringBuilder result = new StringBuilder();

		Position pos = Position.plain;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (pos) {
			case plain:
				// A backslash outside quotes emits nothing yet, because the next character decides
				// the output: \n stays \n, \\ stays \\, and \" becomes \".
				if (c == '\\') {
					pos = Position.plainEscape;
				} else if (c == '"') {
					pos = Position.inDoubleQuotation;
					result.append("\\\"");
				} else if (c == '\'') {
					pos = Position.inSingleQuotation;
					result.append(c);
				} else {
					result.append(c);
				}
				break;
			case plainEscape:
				pos = Position.plain;
				if (c == '"') {
					result.append("\\\"");
				} else if (c == '\\') {
					result.append("\\\\");
				} else {
					result.append('\\').append(c);
				}
				break;
			case inSingleQuotation:
				// Inside quotes the backslash is doubled at once, so 'x\n' becomes 'x\\n' and the
				// Python literal keeps a real backslash.
				if (c == '\\') {
					pos = Position.inSingleQuotationEscape;
					result.append("\\\\");
				} else if (c == '\'') {
					pos = Position.plain;
					result.append(c);
				} else if (c == '"') {
					result.append("\\\"");
				} else {
					result.append(c);
				}
				break;
			case inSingleQuotationEscape:
				// The character after an escaped backslash is copied and scanning returns to the
				// quoted state, so an escaped quote does not close the section.
				if (c == '\'') {
					pos = Position.inSingleQuotation;
					result.append(c);
				} else if (c == '\\') {
					pos = Position.inSingleQuotation;
					result.append("\\\\");
				} else {
					pos = Position.inSingleQuotation;
					result.append(c);
				}
				break;
			case inDoubleQuotation:
				if (c == '\\') {
					pos = Position.inDoubleQuotationEscape;
					result.append("\\\\");
				} else if (c == '"') {
					pos = Position.plain;
					result.append("\\\"");
				} else {
					result.append(c);
				}
				break;
			case inDoubleQuotationEscape:
				if (c == '"') {
					pos = Position.inDoubleQuotation;
					result.append("\\\"");
				} else if (c == '\\') {
					pos = Position.inDoubleQuotation;
					result.append("\\\\");
				} else {
					pos = Position.inDoubleQuotation;
					result.append(c);
				}
				break;
			}
		}
		// Without this step, a string ending in a lone backslash outside quotes would escape the
		// closing double quote; doubling it keeps the literal closed, e.g. ab\ becomes ab\\.
		if (pos == Position.plainEscape) {
			result.append("\\\\");
		}
		return result.toString();
	}

	/**
	 * With isItemInt true, items are copied unquoted, so the strings 1 and 2 become [1, 2]; with
	 * false, each item is quoted through serializeString. flag suppresses the separator before the
	 * first item.
	 */
	private static String internalSerializeList(List<String> list, boolean isItemInt) throws AlgoParamErrorException {
		StringBuilder result = new StringBuilder();

		result.append(LIST_BEGIN);
		boolean flag = false;
		for (String string : list) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}

			if (isItemInt) {
				result.append(string);
			} else {
				result.append(serializeString(string));
			}
		}
		result.append(LIST_END);

		return result.toString();
	}

	public static String serializeList(List<String> list) throws AlgoParamErrorException {
		// An empty list becomes Python None instead of [], unlike serializeListInt and the other
		// list writers, which give [].
		if (list.size() == 0) {
			return "None";
		}
		return internalSerializeList(list, false);
	}

	public static String serializeListInt(List<String> list) throws AlgoParamErrorException {
		return internalSerializeList(list, true);
	}
	
	public static String serializeListDouble(List<Double> list) {
		StringBuilder result = new StringBuilder();

		result.append(LIST_BEGIN);
		boolean flag = false;
		for (Double d : list) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}
			result.append(d);
		}
		result.append(LIST_END);

		return result.toString();
	}
	
	public static String serializeListInteger(List<Integer> list) {
		StringBuilder result = new StringBuilder();

		result.append(LIST_BEGIN);
		boolean flag = false;
		for (Integer i : list) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}
			result.append(i);
		}
		result.append(LIST_END);

		return result.toString();
	}

	public static String serializeListList(List<List<String>> listList) throws AlgoParamErrorException {
		StringBuilder result = new StringBuilder();

		result.append(LIST_BEGIN);
		boolean flag = false;
		for (List<String> list : listList) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}
			result.append(serializeList(list));
		}
		result.append(LIST_END);

		return result.toString();
	}

	public static String serializeBoolean(boolean b) {
		if (b) {
			return "True";
		} else {
			return "False";
		}
	}

	public static String serializeInt(int i) {
		return Integer.toString(i);
	}
	
	public static String serializeDouble(double i) {
		return Double.toString(i);
	}
	
	/**
	 * Each item is quoted through serializeString, and an empty list gives ().
	 */
	public static String serializeTuple(List<String> list) throws AlgoParamErrorException {
		StringBuilder result = new StringBuilder();

		result.append(TUPLE_BEGIN);
		boolean flag = false;
		for (String string : list) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}
			result.append(serializeString(string));
		}
		result.append(TUPLE_END);

		return result.toString();
	}
	
	/**
	 * For example, inner lists [a, b] and [c] give [("a", "b"), ("c")], with every item quoted
	 * through serializeTuple.
	 */
	public static String serializeListTuple(List<List<String>> listList) throws AlgoParamErrorException {
		StringBuilder result = new StringBuilder();

		result.append(LIST_BEGIN);
		boolean flag = false;
		for (List<String> list : listList) {
			if (flag) {
				result.append(", ");
			} else {
				flag = true;
			}
			result.append(serializeTuple(list));
		}
		result.append(LIST_END);

		return result.toString();
	}

}
