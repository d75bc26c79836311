/*
 * Shared helpers for the NLP jobs: finding named columns in a table's column list, checking that
 * chosen columns are strings, building output table JSON, and turning classes or type names into
 * the short type names the jobs use. Lookups are linear scans with equals that keep the first
 * match. isFind and getMatchIdx report a miss through their return value, while the other helpers
 * throw a plain Exception on bad input.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.Date;

public class NLPUtil {

  /**
   * Scans every entry without stopping at a match; a null colName throws NullPointerException,
   * while null entries in colNames are just unequal.
   */
  public static boolean isFind(String[] colNames, String colName)
      throws Exception {
    boolean isFind = false;
    for (int j = 0; j < colNames.length; j++) {
      if (colName.equals(colNames[j])) {
        isFind = true;
      }
    }
    return isFind;
  }

  /**
   * Each name must be non-empty and name a column whose class is exactly String; the first
   * violation throws and later names go unchecked. A column getColClassByName cannot resolve is
   * reported as having a null type.
   */
  public static void checkType(OdpsTable inTable, String[] selectedColNames)
      throws Exception {
    for (int i = 0; i < selectedColNames.length; i++) {
      if (null == selectedColNames[i] || selectedColNames[i].isEmpty()) {
        throw new Exception("checkType: selectedColNames have null or empty!");
      }
      Class colType = inTable.getColClassByName(selectedColNames[i]);
      if (null == colType) {
        throw new Exception("checkType: type of " + selectedColNames[i]
                            + " is null!");
      }
      if (colType != String.class) {
        throw new Exception("checkType: type of " + selectedColNames[i]
                            + " is not string!");
      }
    }
  }

  /**
   * A non-empty partition is passed as a one-element partition array; otherwise the constructor
   * without partitions is used.
   */
  public static String getOutputTableJson(String outputTableName,
                                          String[] colNames, Class[] colTypes, String outputPartition)
      throws Exception {
    if (null == outputTableName || outputTableName.isEmpty()) {
      throw new Exception("outputTableName is null!");
    }
    OdpsOutputData outputTableJson = null;
    if (null != outputPartition && !outputPartition.isEmpty()) {
      outputTableJson
          = new OdpsOutputData(outputTableName, new String[]{outputPartition}, colNames, colTypes);
    } else {
      outputTableJson = new OdpsOutputData(outputTableName, colNames, colTypes);
    }
    if (null == outputTableJson) {
      throw new Exception("outputTableJson is null!");
    }
    return outputTableJson.toJson();
  }

  /**
   * Returns the first index whose entry equals colName, or -1, so with duplicate names later
   * copies are never found; colName must not be null.
   */
  public static int getMatchIdx(Object[] colNames, Object colName) {
    for (int i = 0; i < colNames.length; i++) {
      if (colName.equals(colNames[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same first-match rule for int indices, returning -1 when absent.
   */
  public static int getMatchIdx(int[] colIndexs, int colIndex) {
    for (int i = 0; i < colIndexs.length; i++) {
      if (colIndex == colIndexs[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Result layout is [category, doc, word1, word2, ...], all indices into allColNames. The length
   * check only compares counts, so a name repeated across roles is accepted and gives the same
   * index twice. For example, columns {doc, cat, w} with wordColNames {w} give [1, 0, 2].
   */
  public static int[] getColIndex(String[] allColNames,
                                  String[] wordColNames, String docColName, String categoryColName)
      throws Exception {
    int n = wordColNames.length + 2;
    if (allColNames.length < n) {
      throw new Exception(
          "getColIndex: length of selectedColNames > length of allColNames");
    }
    int[] colIndex = new int[n];
    // categoryColName
    int idx = getMatchIdx(allColNames, categoryColName);
    if (idx == -1) {
      throw new Exception("getColIndex: categoryColName not in allColNames");
    }
    colIndex[0] = idx;
    // docColName
    idx = getMatchIdx(allColNames, docColName);
    if (idx == -1) {
      throw new Exception("getColIndex: docColName not in allColNames");
    }
    colIndex[1] = idx;
    // wordColNames
    int start = 2;
    int j = start;
    for (int i = 0; i < n - start; i++) {
      idx = getMatchIdx(allColNames, wordColNames[i]);
      if (idx == -1) {
        throw new Exception("getColIndex: docColName not in allColNames");
      }
      colIndex[j++] = idx;
    }
    return colIndex;
  }

  /**
   * Without a count column the result is just [word]; with one it is [word, count].
   */
  public static int[] getColIndex(String[] allColNames, String wordColName,
                                  String countColName)
      throws Exception {

    int n = 2;
    if (null == countColName || countColName.isEmpty()) {
      n = 1;
    }

    if (allColNames.length < n) {
      throw new Exception(
          "getColIndex: length of selectedColNames larger than length of allColNames");
    }

    int[] colIndex = new int[n];

    // wordColName
    int idx = getMatchIdx(allColNames, wordColName);
    if (idx == -1) {
      throw new Exception("getColIndex: wordColName not in allColNames");
    }
    colIndex[0] = idx;

    // countColName
    if (n == 2) {
      idx = getMatchIdx(allColNames, countColName);
      if (idx == -1) {
        throw new Exception("getColIndex: countColName not in allColNames");
      }
      colIndex[1] = idx;
    }
    return colIndex;
  }

  /**
   * Indices come back in argument order whatever the parameter names say; InformationGain passes
   * category, doc and word here to get [category, doc, word].
   */
  public static int[] getColIndex(String[] allColNames, String docColName,
                                  String wordColName, String countColName)
      throws Exception {
    int n = 3;
    if (allColNames.length < n) {
      throw new Exception(
          "getColIndex: length of selectedColNames larger than length of allColNames");
    }
    int[] colIndex = new int[n];
    // docColName
    int idx = getMatchIdx(allColNames, docColName);
    if (idx == -1) {
      throw new Exception("getColIndex: docColName not in allColNames");
    }
    colIndex[0] = idx;
    // wordColName
    idx = getMatchIdx(allColNames, wordColName);
    if (idx == -1) {
      throw new Exception("getColIndex: wordColName not in allColNames");
    }
    colIndex[1] = idx;
    // countColName
    idx = getMatchIdx(allColNames, countColName);
    if (idx == -1) {
      throw new Exception("getColIndex: countColName not in allColNames");
    }
    colIndex[2] = idx;
    return colIndex;
  }

  /**
   * Layout is [doc, word1, word2, ...]; as in the category variant, only the counts are compared
   * before lookup.
   */
  public static int[] getColIndex(String[] allColNames, String[] wordColNames,
                                  String docColName) throws Exception {
    int n = wordColNames.length + 1;
    if (allColNames.length < n) {
      throw new Exception(
          "getColIndex: length of selectedColNames > length of allColNames");
    }
    int[] colIndex = new int[n];
    // docColName
    int idx = getMatchIdx(allColNames, docColName);
    if (idx == -1) {
      throw new Exception("getColIndex: docColName not in allColNames");
    }
    colIndex[0] = idx;
    // wordColNames
    int start = 1;
    int j = start;
    for (int i = 0; i < n - start; i++) {
      idx = getMatchIdx(allColNames, wordColNames[i]);
      if (idx == -1) {
        throw new Exception("getColIndex: docColName not in allColNames");
      }
      colIndex[j++] = idx;
    }
    return colIndex;
  }

  /**
   * Compares exact classes, so subclasses do not match; Boolean maps to short as in convertType,
   * and any other class, null included, throws.
   */
  public static String getStringType(Class type) throws Exception {
    if (type == Double.class) {
      return "double";
    } else if (type == String.class) {
      return "string";
    } else if (type == Long.class) {
      return "long";
    } else if (type == Boolean.class) {
      return "short";
    } else if (type == Date.class) {
      return "datetime";
    } else {
      throw new Exception("" + type + " not support yet");
    }
  }

  /**
   * Case-insensitive alias table: for example, BIGINT and int give long, Float gives double,
   * Boolean gives short and Date gives datetime. A null type throws NullPointerException and any
   * unlisted name throws an Exception.
   */
  public static String convertType(String type) throws Exception {
    if (type.compareToIgnoreCase("short") == 0) {
      return "short";
    } else if (type.compareToIgnoreCase("boolean") == 0) {
      return "short";
    } else if (type.compareToIgnoreCase("date") == 0) {
      return "datetime";
    } else if (type.compareToIgnoreCase("DATETIME") == 0) {
      return "datetime";
    } else if (type.compareToIgnoreCase("long") == 0) {
      return "long";
    } else if (type.compareToIgnoreCase("BIGINT") == 0) {
      return "long";
    } else if (type.compareToIgnoreCase("INT") == 0) {
      return "long";
    } else if (type.compareToIgnoreCase("float") == 0) {
      return "double";
    } else if (type.compareToIgnoreCase("double") == 0) {
      return "double";
    } else if (type.compareToIgnoreCase("string") == 0) {
      return "string";
    } else {
      throw new Exception("" + type + " not support yet");
    }
  }
}
