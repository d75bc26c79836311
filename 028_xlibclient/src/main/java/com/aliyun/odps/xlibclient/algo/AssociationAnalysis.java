/*
 * Checks the parameters for association analysis and renders them as a Python
 * Association.analysis(...) call. parse runs twelve ParamHandler calls in a fixed order, storing
 * typed values in fields and entries in pythonParamMap, then rejects any key left over. generate
 * wraps PythonParamGenerator's rendering of that map. pythonParamMap is a LinkedHashMap, so it
 * iterates in the order entries were first added, and reordering the calls in parse can reorder
 * what generate receives.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssociationAnalysis {
	private final static String PREFIX = "Association.analysis(";
	private final static String SUFFIX = ")";
	
	private final static String KEY_inputTableName = "inputTableName";
	private final static String KEY_idxColName = "idxColName";
	private final static String KEY_sequenceColName = "sequenceColName";
	private final static String KEY_itemColName = "itemColName";
	private final static String KEY_outputTableName = "outputTableName";
	private final static String KEY_frequentItemsetsTableName = "frequentItemsetsTableName";
	private final static String KEY_minSupportCount = "minSupportCount";
	private final static String KEY_minSupportPercent = "minSupportPercent";
	private final static String KEY_minConfidence = "minConfidence";
	private final static String KEY_maxItemInAssociation = "maxItemInAssociation";
	private final static String KEY_maxTransactionWindowLen = "maxTransactionWindowLen";
	private final static String KEY_maxRelation = "maxRelation";

	private String inputTableName;
	private String idxColName;
	private String sequenceColName;
	private String itemColName;
	private String outputTableName;
	private String frequentItemsetsTableName;
	private Integer minSupportCount;
	private Double minSupportPercent;
	private Double minConfidence;
	private Integer maxItemInAssociation;
	private Integer maxTransactionWindowLen;
	private Integer maxRelation;
	private Map<String, String> algoParams;
	/**
	 * Keeps insertion order, unlike the HashMap used by the append algorithm classes.
	 */
	private Map<String, String> pythonParamMap = new LinkedHashMap<String, String>();

	public AssociationAnalysis(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}

	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_inputTableName, pythonParamMap, false);
		idxColName = ParamHandler.handleString(algoParams, KEY_idxColName, pythonParamMap, false);
		// When the caller leaves out sequenceColName, an empty value is inserted so the handler
		// always finds this key. The insert writes into the caller's own map.
		if (!algoParams.containsKey(KEY_sequenceColName)) {
			algoParams.put(KEY_sequenceColName, "");
		}
		sequenceColName = ParamHandler.handleString(algoParams, KEY_sequenceColName, pythonParamMap, true);
		itemColName = ParamHandler.handleString(algoParams, KEY_itemColName, pythonParamMap, false);
		
		outputTableName = ParamHandler.handleString(algoParams, KEY_outputTableName, pythonParamMap, false);
		frequentItemsetsTableName = ParamHandler.handleString(algoParams, KEY_frequentItemsetsTableName, pythonParamMap, false);
		// minSupportCount and minSupportPercent are handled independently. parse enforces no
		// relation between them, nor among the numeric limits that follow.
		minSupportCount = ParamHandler.handleInteger(algoParams, KEY_minSupportCount, pythonParamMap, true);
		minSupportPercent = ParamHandler.handleDouble(algoParams, KEY_minSupportPercent, pythonParamMap, true);
		minConfidence = ParamHandler.handleDouble(algoParams, KEY_minConfidence, pythonParamMap, true);
		maxItemInAssociation = ParamHandler.handleInteger(algoParams, KEY_maxItemInAssociation, pythonParamMap, true);
		maxTransactionWindowLen = ParamHandler.handleInteger(algoParams, KEY_maxTransactionWindowLen, pythonParamMap, true);
		maxRelation = ParamHandler.handleInteger(algoParams, KEY_maxRelation, pythonParamMap, true);

		// Any key still present after the twelve handler calls, such as a misspelled one, makes
		// parse fail.
		if (!algoParams.isEmpty())
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
	}
	
	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}
}
