/*
 * Produces the text of a Statistics.histogram(...) call. parse hands inputTableName,
 * outputTableName and colName, each with pythonParamMap, to ParamHandler and rejects any other
 * key. generate renders pythonParamMap between PREFIX and SUFFIX.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.Map;

public class Histogram {

  private static String PREFIX = "Statistics.histogram(";
  private static String SUFFIX = ")";

  private static String KEY_INPUT = "inputTableName";
  private static String KEY_OUTPUT = "outputTableName";
  private static String KEY_COL = "colName";

  private Map<String, String> algoParams = null;
  private Map<String, String> pythonParamMap = new HashMap<String, String>();
  private String inputTableName;
  private String outputTableName;
  private String colName;


  public Histogram(Map<String, String> algoParams) {
    this.algoParams = algoParams;
  }

  /**
   * All three keys are handled with the flag false. generate's output comes from pythonParamMap,
   * not from the three fields.
   */
  public void parse() throws AlgoParamErrorException {
    inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
    colName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
    outputTableName = ParamHandler.handleString(algoParams, KEY_COL, pythonParamMap, false);
    // Any key left over after the three handlers makes parse throw, listing every leftover key.
    if (!algoParams.isEmpty()) {
      throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
    }
  }

  public String generate() {
    String ret = PREFIX + PythonParamGenerator.generate(pythonParamMap) +
        SUFFIX;
    return ret;
  }

}
