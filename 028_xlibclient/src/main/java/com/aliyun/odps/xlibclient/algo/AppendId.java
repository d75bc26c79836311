/*
 * Checks the parameters for adding an ID column and renders them as a Python
 * DataProc.appendID(...) call. parse passes each of the four known keys through ParamHandler into
 * typed fields and into pythonParamMap. generate then wraps PythonParamGenerator's rendering of
 * that map. parse must come first, because generate reads only pythonParamMap.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppendId {
	private final static String PREFIX = "DataProc.appendID(";
	private final static String SUFFIX = ")";
	
	private final static String KEY_INPUT = "inputTableName";
	private final static String KEY_OUTPUT = "outputTableName";
	private final static String KEY_COLS = "selectedColNames";
	private final static String KEY_ID_NAME = "IDColName";
	
	private String inputTableName;
	private String outputTableName;
	private List<String> selectedColNames;
	private String IDColName;
	private Map<String, String> algoParams;
	private Map<String, String> pythonParamMap = new HashMap<String, String>();
	
	public AppendId(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}

	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
		outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
		selectedColNames = ParamHandler.handleList(algoParams, KEY_COLS, pythonParamMap, true);
		IDColName = ParamHandler.handleString(algoParams, KEY_ID_NAME, pythonParamMap, true);
		
		// Keys left in algoParams after the four handler calls make parse fail, and the message
		// lists them.
		if (!algoParams.isEmpty())
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
	}
	
	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}
}
