/*
 * Pulls named parameters out of a caller's string map, parses each into a Java value through
 * ParamParser, and writes a Python-literal rendering of it, made by PythonSerializer, into an
 * output map under the same key. Every handler follows the same order: check the key, remove it
 * from the input map, trim it (except in handleStringNoTrim), parse, serialize, store, then return
 * the parsed value. A missing key gives null when optional is true and throws an
 * AlgoParamErrorException otherwise. Because the key is removed, each call changes the input map,
 * and a second call for the same key treats it as missing.
 */
package com.aliyun.odps.xlibclient.tools;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static handlers and no fields, so calls share nothing except the maps passed in.
 */
public class ParamHandler {

	/**
	 * 处理字符串输入, 写入outputMap
	 * @param inputMap
	 * @param inputKey
	 * @param outputMap
	 * @param optional
	 * @return
	 */
	public static String handleString(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap, 
			boolean optional) throws AlgoParamErrorException {
		// An optional key that is absent returns before anything is written, so outputMap gets no
		// entry for it rather than a Python None.
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}
		// remove both fetches the value and consumes the key; the trimmed raw text is returned
		// while the quoted Python form goes to outputMap, e.g. input "  abc " returns abc and
		// stores "abc" with double quotes.
		String outputValue = inputMap.remove(inputKey).trim();
		String outputValueStr = PythonSerializer.serializeString(outputValue);
		// Here, as in handleStringNoTrim and handleBoolean, a null outputMap means parse only: the
		// key is still removed from inputMap and the value is still returned.
		if (outputMap != null) {
			outputMap.put(inputKey, outputValueStr);
		}

		return outputValue;
	}
	
	/**
	 * Same flow as handleString, but leading and trailing whitespace are kept both in the returned
	 * value and in the serialized literal, since serializeString is called with trim set to false.
	 */
	public static String handleStringNoTrim(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap,
			boolean optional) throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}
		String outputValue = inputMap.remove(inputKey);
		String outputValueStr = PythonSerializer.serializeString(outputValue, false);
		if (outputMap != null) {
			outputMap.put(inputKey, outputValueStr);
		}

		return outputValue;
	}

	/**
	 * 处理列表字符串输入, 写入outputMap; 以$开头的值原样写入
	 * @param inputMap
	 * @param inputKey
	 * @param outputMap
	 * @param optional
	 * @return
	 * @throws AlgoParamErrorException
	 */
	public static List<String> handleList(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap,
			boolean optional) throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		String outputColNamesStr = "";
		List<String> outputValue = new ArrayList<String>();
		String str = inputMap.remove(inputKey).trim();
		// A value starting with $ is stored verbatim without the $, and the returned list stays
		// empty; e.g. $cols stores cols in outputMap and returns an empty list. The check runs
		// after trim, so leading spaces before $ do not defeat it.
		if (str.startsWith("$")) {
			outputColNamesStr = str.substring(1);
		} else {
			// Otherwise the text is parsed and then serialized with serializeList, which writes
			// None when the parsed list is empty.
			outputValue = ParamParser.parseList(str);
			outputColNamesStr = PythonSerializer.serializeList(outputValue);
		}

		outputMap.put(inputKey, outputColNamesStr);
		return outputValue;
	}

	public static List<List<String>> handleListList(Map<String, String> inputMap, String inputKey,
			Map<String, String> outputMap, boolean optional)
			throws AlgoParamErrorException {

		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		// Inner lists are serialized with serializeList, so an empty inner list appears as None
		// inside the outer brackets.
		String str = inputMap.remove(inputKey).trim();
		List<List<String>> outputValue = ParamParser.parseListList(str);

		String outputColNamesStr = PythonSerializer.serializeListList(outputValue);
		outputMap.put(inputKey, outputColNamesStr);
		return outputValue;
	}

	/**
	 * 处理布尔值, 写入outputMap
	 * @param inputMap
	 * @param inputKey
	 * @param outputMap
	 * @param optional
	 * @throws AlgoParamErrorException
	 */
	public static Boolean handleBoolean(Map<String, String> inputMap, String inputKey, 
			Map<String, String> outputMap, boolean optional) throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		String str = inputMap.remove(inputKey).trim();
		// The parsed value ends up in outputMap as Python True or False.
		Boolean outputValue = ParamParser.parseBoolean(str);
		String outputColNamesStr = PythonSerializer.serializeBoolean(outputValue);
		if (outputMap != null) {
			outputMap.put(inputKey, outputColNamesStr);
		}

		return outputValue;
	}
	
	public static List<List<String>> handleListTuple(Map<String, String> inputMap, String inputKey, 
			Map<String, String> outputMap, boolean optional) throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		// Parsed the same way as handleListList, but each inner list is rendered as a
		// parenthesized tuple inside the outer brackets rather than as a nested list.
		String str = inputMap.remove(inputKey).trim();
		List<List<String>> outputValue = ParamParser.parseListList(str);
		String outputColNamesStr = PythonSerializer.serializeListTuple(outputValue);
		outputMap.put(inputKey, outputColNamesStr);
		
		return outputValue;
	}

	public static Integer handleInteger(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap,
			boolean optional)
			throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		String str = inputMap.remove(inputKey).trim();
		// The parsed Integer is unboxed for serializeInt, which writes its decimal form, e.g. " 42
		// " becomes 42 both in the return value and in outputMap.
		Integer ret = ParamParser.parseInt(str);
		String sampleSizeStr = PythonSerializer.serializeInt(ret);
		outputMap.put(inputKey, sampleSizeStr);

		return ret;
	}

	public static Double handleDouble(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap, boolean optional)
			throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		String str = inputMap.remove(inputKey).trim();
		// Stored in Java's Double.toString form, e.g. 0.5 stays 0.5 and 1e-10 becomes 1.0E-10,
		// which Python also reads as a float.
		Double ret = ParamParser.parseDouble(str);
		String sampleSizeStr = PythonSerializer.serializeDouble(ret);
		outputMap.put(inputKey, sampleSizeStr);

		return ret;
	}
	
	public static List<Double> handleListDouble(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap, boolean optional)
			throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		String str = inputMap.remove(inputKey).trim();
		// Each element is written with Double.toString inside brackets, e.g. [0.5, 2.0].
		List<Double> outputValue = ParamParser.parseListDouble(str);
		String outputColNamesStr = PythonSerializer.serializeListDouble(outputValue);
		outputMap.put(inputKey, outputColNamesStr);

		return outputValue;
	}	
	
	public static List<Integer> handleListInteger(Map<String, String> inputMap, String inputKey, Map<String, String> outputMap, boolean optional) 
			throws AlgoParamErrorException {
		if (!inputMap.containsKey(inputKey)) {
			if (optional) {
				return null;
			} else {
				throw new AlgoParamErrorException("param " + inputKey + " not found");
			}
		}

		String str = inputMap.remove(inputKey).trim();
		// Written as bare integers inside brackets, e.g. [1, 2], and an empty list gives [].
		List<Integer> outputValue = ParamParser.parseListInteger(str);
		String outputColNamesStr = PythonSerializer.serializeListInteger(outputValue);
		outputMap.put(inputKey, outputColNamesStr);

		return outputValue;
	}
}
