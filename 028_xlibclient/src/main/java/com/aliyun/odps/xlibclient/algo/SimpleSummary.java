/*
 * Builds a single "Statistics.simpleSummary(...)" call from a string option map. parse() passes
 * pythonParamMap to each handler, then rejects any key left in algoParams. generate() wraps the
 * rendered map in the call prefix and suffix, so it should follow parse().
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSummary {
	private static final String PREFIX = "Statistics.simpleSummary(";
	private static final String SUFFIX = ")";
	
	private static final String KEY_INPUT = "inputTableName";
	private static final String KEY_INPUT_PARTS = "inputPartitions";
	private static final String KEY_COLS = "summaryColNames";
	private static final String KEY_FILTER = "filter";
	private static final String KEY_BY = "by";
	/**
	 * The output key is plural and handled as a list, unlike the single output name in the other
	 * builders.
	 */
	private static final String KEY_OUTPUT = "outputTableNames";

	private String inputTableName;
	private List<String> inputPartitions;
	private List<String> summaryColNames;
	private String filter;
	private List<String> by;
	private List<String> outputTableNames;

	private Map<String, String> algoParams;
	/**
	 * HashMap gives no ordering guarantee for the rendered arguments.
	 */
	private Map<String, String> pythonParamMap = new HashMap<>();
    
    public SimpleSummary(Map<String, String> algoParams){
        this.algoParams = algoParams;
    }
	
	/**
	 * Only inputTableName and outputTableNames are handled with false. Partitions, summary
	 * columns, filter and grouping columns are handled with true.
	 */
	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
		
    	inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
        
    	summaryColNames = ParamHandler.handleList(algoParams, KEY_COLS, pythonParamMap, true);
        
		// filter is handled as one string, while summaryColNames and by are handled as lists.
		filter = ParamHandler.handleString(algoParams, KEY_FILTER, pythonParamMap, true);
        
		by = ParamHandler.handleList(algoParams, KEY_BY, pythonParamMap, true);
        
		outputTableNames = ParamHandler.handleList(algoParams, KEY_OUTPUT, pythonParamMap, false);
		
    	// Keys left in algoParams after the six handlers are reported as unknown, listed in the
    	// exception message.
    	if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
	}

	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}

}
