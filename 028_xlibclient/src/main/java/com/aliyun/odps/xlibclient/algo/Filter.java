/*
 * Renders a DataProc.filter(...) call from a parameter map. parse routes the input table, output
 * table, filter expression, input partitions and column list through ParamHandler into
 * pythonParamMap and throws on unknown keys. generate places the rendered map between PREFIX and
 * SUFFIX, so call parse first.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Filter {

  private static String PREFIX = "DataProc.filter(";
  private static String SUFFIX = ")";

  private static String KEY_INPUT = "inputTableName";
  /**
   * The accepted key is outTableName, unlike the outputTableName used by sibling classes. A map
   * carrying outputTableName leaves that key unhandled.
   */
  private static String KEY_OUTPUT = "outTableName";
  private static String KEY_FILTER = "filter";

  private static String KEY_INPUT_PARTS= "inputPartitions";
  private static String KEY_COLS = "cols";

  private Map<String, String> algoParams = null;
  private Map<String, String> pythonParamMap = new HashMap<String, String>();
  private String inputTableName;
  private String outTableName;
  private String filter;

  private List<String> inputPartitions;
  private List<String> cols;

  public Filter(Map<String, String> algoParams) {
    this.algoParams = algoParams;
  }

  public void parse() throws AlgoParamErrorException {
    inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
    outTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);;
    filter = ParamHandler.handleString(algoParams, KEY_FILTER, pythonParamMap, false);
    // The partition and column lists are both handled with the flag true, and cols arrives as
    // List<String>.
    inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
    cols = ParamHandler.handleList(algoParams, KEY_COLS, pythonParamMap, true);

    // Leftover keys mean the map held names that none of the five handlers took.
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
