/*
 * Builds the Python call DataProc.declustering(...) from a parameter map. parse sends four keys
 * through ParamHandler into the shared pythonParamMap: the input table name, a list of doubles
 * under factors, a list of output table names and the output partitions. It throws on any key it
 * does not recognise, and generate then wraps the map in the call text.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Declustering {

  private static String PREFIX = "DataProc.declustering(";
  private static String SUFFIX = ")";

  private static String KEY_INPUT = "inputTableName";
  private static String KEY_FACTORS = "factors";
  private static String KEY_OUTPUT = "outputTableNames";
  private static String KEY_OUTPUT_PARTS = "outputPartitions";

  private Map<String, String> algoParams = null;
  private Map<String, String> pythonParamMap = new HashMap<String, String>();
  private String inputTableName;
  private List<Double> factors;
  private List<String> outputTableNames;
  private List<String> outputPartitions;


  public Declustering(Map<String, String> algoParams) {
    this.algoParams = algoParams;
  }

  public void parse() throws AlgoParamErrorException {
    inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
    // factors go through handleListDouble, so they are held as List<Double>, while the table and
    // partition keys stay string lists.
    factors = ParamHandler.handleListDouble(algoParams, KEY_FACTORS, pythonParamMap, false);
    outputTableNames = ParamHandler.handleList(algoParams, KEY_OUTPUT, pythonParamMap, false);
    outputPartitions = ParamHandler.handleList(algoParams, KEY_OUTPUT_PARTS, pythonParamMap, true);
    // Leftover keys are reported together. For example, a stray outputTableName (singular) is not
    // one of the four keys and fails here.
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
