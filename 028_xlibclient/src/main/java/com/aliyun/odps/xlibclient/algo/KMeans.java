/*
 * Turns a parameter map into the Python call Cluster.kmeans(...). parse feeds thirteen keys, each
 * with the shared pythonParamMap, to the typed ParamHandler helpers for strings, integers,
 * doubles, string lists and integer lists, and keeps each returned value in a field. It throws if
 * any key remains afterwards. generate renders pythonParamMap between PREFIX and SUFFIX, so parse
 * must run first.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KMeans {

  private static String PREFIX = "Cluster.kmeans(";
  private static String SUFFIX = ")";

  /**
   * The first five keys are handled with the flag false and the remaining eight with true.
   */
  private static String KEY_INPUT = "inputTableName";
  private static String KEY_CENTER_COUNT = "centerCount";
  private static String KEY_IDX_TABLE = "idxTableName";
  private static String KEY_CENTER_TABLE = "centerTableName";
  private static String KEY_CLUSTER_COUNT_TABLE = "clusterCountTableName";
  private static String KEY_SELECTED_COLS = "selectedColNames";
  private static String KEY_SELECTED_PARTS = "selectedPartitions";
  private static String KEY_LOOP = "loop";
  private static String KEY_ACCURACY = "accuracy";
  private static String KEY_DISTANCE_TYPE = "distanceType";
  private static String KEY_INIT_CENTER_METHOD = "initCentersMethod";
  private static String KEY_INIT_CENTER_TABLE_NAME = "initCenterTableName";
  private static String KEY_APPEND_COLS_INDEX = "appendColsIndex";

  private Map<String, String> algoParams = null;
  private Map<String, String> pythonParamMap = new HashMap<String, String>();
  private String inputTableName;
  /**
   * Numeric settings are held boxed, as Integer, Double or List<Integer>, just as the handlers
   * return them.
   */
  private Integer centerCount;
  private String idxTableName;
  private String centerTableName;
  private String clusterCountTableName;
  private List<String> selectedColNames;
  private List<String> selectedPartitions;
  private Integer loop;
  private Double accuracy;
  private String distanceType;
  private String initCentersMethod;
  private String initCenterTableName;
  private List<Integer> appendColsIndex;

  public KMeans(Map<String, String> algoParams) {
    this.algoParams = algoParams;
  }

  public void parse() throws AlgoParamErrorException {
    inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
    // centerCount is read with handleInteger, so it is returned as an Integer rather than kept as
    // text like the table names.
    centerCount = ParamHandler.handleInteger(algoParams, KEY_CENTER_COUNT, pythonParamMap, false);
    idxTableName = ParamHandler.handleString(algoParams, KEY_IDX_TABLE, pythonParamMap, false);
    centerTableName = ParamHandler.handleString(algoParams, KEY_CENTER_TABLE, pythonParamMap, false);
    clusterCountTableName = ParamHandler.handleString(algoParams, KEY_CLUSTER_COUNT_TABLE, pythonParamMap, false);
    selectedColNames = ParamHandler.handleList(algoParams, KEY_SELECTED_COLS, pythonParamMap, true);
    selectedPartitions = ParamHandler.handleList(algoParams, KEY_SELECTED_PARTS, pythonParamMap, true);
    loop = ParamHandler.handleInteger(algoParams, KEY_LOOP, pythonParamMap, true);

    // accuracy uses handleDouble. appendColsIndex below uses handleListInteger, giving column
    // indexes as List<Integer>.
    accuracy = ParamHandler.handleDouble(algoParams, KEY_ACCURACY, pythonParamMap, true);
    distanceType = ParamHandler.handleString(algoParams, KEY_DISTANCE_TYPE, pythonParamMap, true);
    initCentersMethod = ParamHandler.handleString(algoParams, KEY_INIT_CENTER_METHOD, pythonParamMap, true);
    initCenterTableName = ParamHandler.handleString(algoParams, KEY_INIT_CENTER_TABLE_NAME, pythonParamMap, true);
    appendColsIndex = ParamHandler.handleListInteger(algoParams, KEY_APPEND_COLS_INDEX, pythonParamMap, true);

    // Any key remaining after all thirteen handler calls makes parse throw with the leftover key
    // set, for example a misspelled initCenterMethod.
    if (!algoParams.isEmpty()) {
      throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
    }
  }

  /**
   * Output depends only on pythonParamMap; the typed fields are not read here.
   */
  public String generate() {
    String ret = PREFIX + PythonParamGenerator.generate(pythonParamMap) +
        SUFFIX;
    return ret;
  }

}
