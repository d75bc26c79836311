/*
 * Turns a map of named parameters into the text of one Python call,
 * Classification.Evaluation.calcProbEvaluation(...), which compares a target table's probability
 * column with a reference table's labels. parse passes each known key to ParamHandler, together
 * with the shared pythonParamMap, and keeps the returned value in a field. It then rejects any key
 * still left in the input map. generate wraps whatever pythonParamMap holds between PREFIX and
 * SUFFIX, so parse must run first.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalcProbEvaluation {

  /**
   * PREFIX and SUFFIX bracket the argument text so the output is one complete call expression.
   */
  private static String PREFIX = "Classification.Evaluation.calcProbEvaluation(";
  private static String SUFFIX = ")";

  private static String KEY_REF_TABLE = "referenceTableName";
  private static String KEY_REF_LABEL_COL = "referenceLabelColName";
  private static String KEY_TARGET_TABLE = "targetTableName";
  private static String KEY_TARGET_PROB_COL = "probilityColName";
  private static String KEY_GOOD_VALUE = "goodValue";
  private static String KEY_OUTPUT = "outputTableName";

  private static String KEY_REF_WEITHT_COL = "referenceWeightColName";
  private static String KEY_REF_PARTS = "referencePartitions";
  private static String KEY_TARGET_PARTS = "targetPartitions";

  /**
   * The caller's map, read by parse. pythonParamMap is the argument set that generate renders, and
   * all nine handler calls share it.
   */
  private Map<String, String> algoParams = null;
  private Map<String, String> pythonParamMap = new HashMap<String, String>();
  private String referenceTableName;
  private String referenceLabelColName;
  private String targetTableName;
  private String probilityColName;
  private String goodValue;
  private String outputTableName;

  private String referenceWeightColName;
  private List<String> referencePartitions;
  private List<String> targetPartitions;

  public CalcProbEvaluation(Map<String, String> algoParams) {
    this.algoParams = algoParams;
  }

  /**
   * The first six keys pass false as the last handler argument and the last three pass true. The
   * two partition keys go through handleList and come back as List<String>.
   */
  public void parse() throws AlgoParamErrorException {
    referenceTableName = ParamHandler.handleString(algoParams, KEY_REF_TABLE, pythonParamMap, false);
    referenceLabelColName = ParamHandler.handleString(algoParams, KEY_REF_LABEL_COL, pythonParamMap, false);
    targetTableName = ParamHandler.handleString(algoParams, KEY_TARGET_TABLE, pythonParamMap, false);
    probilityColName = ParamHandler.handleString(algoParams, KEY_TARGET_PROB_COL, pythonParamMap, false);
    goodValue = ParamHandler.handleString(algoParams, KEY_GOOD_VALUE, pythonParamMap, false);
    outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);

    referenceWeightColName = ParamHandler.handleString(algoParams, KEY_REF_WEITHT_COL, pythonParamMap, true);
    referencePartitions = ParamHandler.handleList(algoParams, KEY_REF_PARTS, pythonParamMap, true);
    targetPartitions = ParamHandler.handleList(algoParams, KEY_TARGET_PARTS, pythonParamMap, true);

    // Every key still in algoParams after the handler calls counts as unknown. A key spelled
    // differently from the constants above, such as probabilityColName instead of
    // probilityColName, makes parse throw with the whole leftover key set in the message.
    if (!algoParams.isEmpty()) {
      throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
    }
  }

  /**
   * Joins PREFIX, PythonParamGenerator's rendering of pythonParamMap and SUFFIX. Called before
   * parse, it renders an empty map.
   */
  public String generate() {
    String ret = PREFIX + PythonParamGenerator.generate(pythonParamMap) +
        SUFFIX;
    return ret;
  }

}
