/*
 * Builds a single "StatAnalysis.PrinCompAnalysis.calc(...)" call from a string option map. parse()
 * must run first: it collects each option into an ordered argument map, renames the
 * selected-columns argument and rejects unused keys. generate() wraps the rendered map in the call
 * prefix and suffix.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrinCompAnalysis {

	private static final String PREFIX = "StatAnalysis.PrinCompAnalysis.calc(";
	private static final String SUFFIX = ")";
	
	private static final String KEY_inputTableName = "inputTableName";
	private static final String KEY_selectedColNames = "selectedColNames";
	private static final String KEY_eigOutputTableName = "eigOutputTableName";
	private static final String KEY_contriRate = "contriRate";
	private static final String KEY_calcuType = "calcuType";
	private static final String KEY_princompOutputTableName = "princompOutputTableName";
	private static final String KEY_transType = "transType";
	private static final String KEY_remainColumns = "remainColumns";
	
	private String inputTableName;
	private List<String> selectedColNames;
	private String eigOutputTableName;
	private Double contriRate;
	private String calcuType;
	private String princompOutputTableName;
	private String transType;
	private List<String> remainColumns;
	
	private Map<String, String> algoParams;
	/**
	 * LinkedHashMap keeps insertion order, so arguments render in parse() order. columnNames lands
	 * after inputTableName because it is re-inserted right after the entry is removed.
	 */
	private Map<String, String> pythonParamMap = new LinkedHashMap<>();
    
    public PrinCompAnalysis(Map<String, String> algoParams){
        this.algoParams = algoParams;
    }
	
	/**
	 * inputTableName, selectedColNames and eigOutputTableName are handled with false; the other
	 * five keys are handled with true.
	 */
	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_inputTableName, pythonParamMap, false);
		
    	selectedColNames = ParamHandler.handleList(algoParams, KEY_selectedColNames, pythonParamMap, false);	
		// The input key selectedColNames is passed to the call as columnNames. The entry the
		// handler stored is removed, trimmed and stored again under the new name.
		pythonParamMap.put("columnNames", pythonParamMap.remove(KEY_selectedColNames).trim());
		
		eigOutputTableName = ParamHandler.handleString(algoParams, KEY_eigOutputTableName, pythonParamMap, false);
		contriRate = ParamHandler.handleDouble(algoParams, KEY_contriRate, pythonParamMap, true);
		calcuType = ParamHandler.handleString(algoParams, KEY_calcuType, pythonParamMap, true);
		princompOutputTableName = ParamHandler.handleString(algoParams, KEY_princompOutputTableName, pythonParamMap, true);
		transType = ParamHandler.handleString(algoParams, KEY_transType, pythonParamMap, true);
		remainColumns = ParamHandler.handleList(algoParams, KEY_remainColumns, pythonParamMap, true);
    	
    	// Keys still present after all eight handlers are rejected as unknown.
    	if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
	}

	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}

}
