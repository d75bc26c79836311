/*
 * Turns a user-supplied map of algorithm parameters into a filled-in text template. A subclass
 * sets the accepted keys and their starting values in initParam, the template in initTemplate, and
 * which keys hold lists in isList. parse merges and validates the input, and generate then
 * substitutes the merged values into the template.
 */
package com.aliyun.odps.xlibclient.tools;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ParamGenerator {

	protected enum ListProperty {
		LIST_NONE, LIST_STRING, LIST_INT
	}

	protected String template = null;
	/**
	 * Accepted keys with their current values; parse only overwrites keys already present here.
	 */
	protected Map<String, String> algoParams = new HashMap<String, String>();
	protected Map<String, String> inputParams = null;

	public ParamGenerator(Map<String, String> algoParams) {
		this.inputParams = algoParams;
		initParam();
		initTemplate();
	}

	public void checkParam() throws AlgoParamErrorException {
		for (Map.Entry<String, String> entry : algoParams.entrySet()) {
			// A value that is still empty after parse fails the check, whether it was never
			// supplied or was supplied empty.
			if (entry.getValue().isEmpty()) {
				throw new AlgoParamErrorException("Param " + entry.getKey() + " not set!");
			}
		}
	}

	public void parse() throws AlgoParamErrorException {
		for (Map.Entry<String, String> entry : inputParams.entrySet()) {
			if (!algoParams.containsKey(entry.getKey())) {
				throw new AlgoParamErrorException("Algo do not contain key: " + entry.getKey());
			}

			String val = entry.getValue();

			ListProperty listProperty = isList(entry.getKey());
			switch (listProperty) {
			case LIST_STRING:
				List<String> valList = ParamParser.parseList(val);
				val = PythonSerializer.serializeList(valList);
				break;
			case LIST_INT:
				List<String> valListInt = ParamParser.parseList(val);
				val = PythonSerializer.serializeListInt(valListInt);
				break;
			case LIST_NONE:
				break;
			}
			algoParams.put(entry.getKey(), val);
		}

		// Runs after every input is merged, so keys the input never set are checked as well.
		checkParam();
	}

	public String generate() {
		String text = StringFormatter.format(template, algoParams);

		// unquote 'None' so Python reads it as the None value
		return text.replaceAll("'None'", "None");
	}

	public abstract void initTemplate();

	public abstract void initParam();

	public abstract ListProperty isList(String key);
}
