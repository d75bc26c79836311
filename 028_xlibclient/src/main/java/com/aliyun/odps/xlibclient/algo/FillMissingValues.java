/*
 * Builds Python text that fills missing values. parse reads the input and output tables, the
 * configs tuples and the partitions through ParamHandler and rejects unknown keys. It then scans
 * configs for variables written as $column_max, $column_min or $column_mean. When such variables
 * exist, generate first emits a Statistics.simpleSummary call and the per-column assignments,
 * placed ahead of the DataProc.fillMissingValues(...) call. parse must run before generate.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FillMissingValues {

  private static String PREFIX = "DataProc.fillMissingValues(";
  private static String SUFFIX = ")";
  private static String KEY_INPUT = "inputTableName";
  private static String KEY_OUTPUT = "outputTableName";
  private static String KEY_CONFIGS = "configs";
  private static String KEY_INPUT_PARTS = "inputPartitions";
  private static String KEY_OUTPUT_PART = "outputPartition";

  private Map<String, String> algoParams = null;
  private Map<String, String> pythonParamMap = new HashMap<String, String>();
  /**
   * Maps a column name to one of max, min or mean. It stays empty until parse runs, so generate
   * then emits only the call.
   */
  private Map<String, String> varMap = new HashMap<String, String>();
  private String inputTableName;
  private String outputTableName;
  private List<List<String>> configs;
  private List<String> inputPartitions;
  private String outputPartition;

  public FillMissingValues(Map<String, String> algoParams) {
    this.algoParams = algoParams;
  }

  public void parse() throws AlgoParamErrorException {
    inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
    outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
    configs = ParamHandler.handleListTuple(algoParams, KEY_CONFIGS, pythonParamMap, false);
    inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
    outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, pythonParamMap, true);

    if (!algoParams.isEmpty()) {
      throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
    }

    // Runs after the unknown-key check, so config errors are reported only for maps whose keys are
    // all known.
    varMap = getVarMap();
  }

  public String generate() {
    String ret = "";
    // Without any $ variable, the summary block is skipped entirely.
    if (varMap.size() != 0) {
      ret = genStatPy() + "\n";
    }
    ret = ret + PREFIX + PythonParamGenerator.generate(pythonParamMap) +
              SUFFIX;
    return ret;
  }

  /**
   * Example: input table t and varMap {age=mean} give simpleSrt = Statistics.simpleSummary("t"),
   * then age_col = simpleSrt.col("age"), then age_mean = age_col.mean. Column order follows
   * HashMap iteration and is not fixed.
   */
  private String genStatPy() {
    String ret = "simpleSrt = Statistics.simpleSummary(\"" + inputTableName + "\")";
    for (Map.Entry<String, String> entry : varMap.entrySet()) {
      String colName = entry.getKey();
      String varName = entry.getValue();
      ret += "\n" + genVarPy(colName, varName);
    }
    return ret;
  }

  private String genVarPy(String colName, String varName) {
    String ret = colName + "_col = simpleSrt.col(\"" + colName + "\")";
    ret = ret + "\n" + colName + "_" + varName + " = " + colName + "_col" + "." + varName;
    return ret;
  }

  /**
   * Each config must have 3 or 4 items, and only the last item is checked for a variable. For
   * ["age", x, "$age_mean"], the trimmed last item loses its $ to give age_mean, which must start
   * with age_. The remainder, mean, must be max, min or mean. A last item without $ is skipped,
   * and a second variable for the same column replaces the first in the map.
   */
  private Map<String, String> getVarMap() throws AlgoParamErrorException{
    Map<String, String> ret = new HashMap<String, String>();
    for (List<String> list : configs) {
      int len = list.size();
      if (len != 3 && len != 4) {
        throw new AlgoParamErrorException("config format error");
      }
      String varName = list.get(len - 1);
      if (!varName.trim().startsWith("$")) {
        continue;
      }
      varName = varName.trim().substring(1);
      String colName = list.get(0).trim();
      if (!varName.startsWith(colName + "_")) {
        throw new AlgoParamErrorException("var name error " + varName);
      }
      // Cutting colName.length() + 1 characters drops the column name and its underscore, so
      // age_max becomes max.
      varName = varName.substring(colName.length() + 1);
      if (!varName.equals("max") && !varName.equals("min") && !varName.equals("mean")) {
        throw new AlgoParamErrorException("var name error " + colName + "_" + varName);
      }
      ret.put(colName, varName);
    }
    return ret;
  }

}
