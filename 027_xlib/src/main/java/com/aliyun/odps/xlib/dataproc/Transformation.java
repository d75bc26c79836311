/*
 * Turns table-preparation requests (filling missing cells, min-max normalization, z-score
 * standardization and binning) into one column expression per output column, and runs them over an
 * ODPS table as a single synchronous map job. Public entry points take either string configs or
 * prepared helper objects. Where an expression needs min, max, mean or standard deviation, they
 * fetch column statistics through Summary.simpleSummary. They then build parallel arrays of output
 * names, types and expressions. All paths funnel into a chain of transformImplement overloads:
 * type names become classes, each expression is parsed against the source columns and serialized,
 * and the last overload sizes the job, packs its parameters and waits on XLibExecutor. Equal-count
 * binning first ranks the data into temporary tables, transforms from the combined temporary table
 * and drops those tables afterwards.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncResultType;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.OdpsTableSort;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.TableUtil;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds only static entry points and helper types; no instance state is shared between calls, so
 * every call builds its own expressions and job.
 */
public class Transformation {

  /**
   * Checks a user expression against one table's columns. Call setTableName before setExpr and
   * getExprResultType, because both read the table's names and types set there.
   */
  public static class TransformationHelper {
    private XTable xt;
    /**
     * One result type per table column, in column order, built from the type name TypeConvert
     * gives for each column class; used to infer what an expression yields.
     */
    private LogicFuncResultType[] tableColsType;
    /**
     * Parsed form of the last expression that parsed successfully; a failed setExpr leaves the
     * previous value here.
     */
    private LogicFunc logicFuncObj;
    /**
     * False until setExpr is called; afterwards reflects only whether the most recent setExpr
     * parsed.
     */
    private boolean isExprValid;

    /**
     * Takes an XTable, not a name. It stores the table and precomputes tableColsType so that later
     * result-type checks need no further table lookups.
     */
    public void setTableName(XTable myXt) throws Exception {
      this.xt = myXt;
      @SuppressWarnings("rawtypes")
      Class[] colsTypeClass = xt.getColTypes();
      this.tableColsType = new LogicFuncResultType[colsTypeClass.length];
      for (int i = 0; i < colsTypeClass.length; i++) {
        this.tableColsType[i] = new LogicFuncResultType(TypeConvert.classToString(colsTypeClass[i]));
      }
    }

    public void setExpr(String expr) {
      // Set to true before parsing so that a failure from an earlier expression does not stick to
      // a new one.
      this.isExprValid = true;
      try {
        // Column references are resolved against the table's column names. If setTableName was
        // never called, the null table makes this throw inside the try, which just marks the
        // expression invalid.
        this.logicFuncObj = LogicFuncUtil.create(expr, this.xt.getColNames());
      } catch (Exception ex) {
        // Any parse failure is reported only through isExprValid; logicFuncObj is not cleared, so
        // check isExprValid before trusting getExprResultType.
        this.isExprValid = false;
      }
    }

    public boolean isExprValid() {
      return this.isExprValid;
    }

    /**
     * Result types an expression may have; INVALID covers both inference failures and types
     * outside the five supported ones.
     */
    public static enum ExprResultType {
      INVALID, BOOLEAN, BIGINT, DOUBLE, STRING, DATETIME
    };

    /**
     * Infers the type from the parsed expression and the column types, then maps it to the enum.
     * Exceptions from inference become INVALID rather than propagating.
     */
    public ExprResultType getExprResultType() {
      LogicFuncResultType type;
      try {
        type = LogicFuncUtil.getResultType(this.logicFuncObj, this.tableColsType);
      } catch (Exception ex) {
        return ExprResultType.INVALID;
      }
      if (type.isString()) {
        return ExprResultType.STRING;
      } else if (type.isBoolean()) {
        return ExprResultType.BOOLEAN;
      } else if (type.isBigint()) {
        return ExprResultType.BIGINT;
      } else if (type.isDouble()) {
        return ExprResultType.DOUBLE;
      } else if (type.isDatetime()) {
        return ExprResultType.DATETIME;
      } else {
        return ExprResultType.INVALID;
      }
    }
  }

  /**
   * Per-column fill rule; one instance per configured column, indexed by table column position.
   * missingValue is read only for USER_DEFINED. fillingValue holds a Boolean, Long, Double or
   * String matching the column type.
   */
  public static class MissingValueFillingHelper {

    /**
     * String configs map "null" to NULL_CELL, "empty" to EMPTY_STRING, "null-empty" to
     * EMPTY_STRING_OR_NULL_CELL and "user-defined" to USER_DEFINED.
     */
    public static enum MissingValueType {
      EMPTY_STRING,
      NULL_CELL,
      EMPTY_STRING_OR_NULL_CELL,
      USER_DEFINED
    };

    public MissingValueType missingValueType;
    public Object missingValue;
    public Object fillingValue;
  }

  /**
   * Per-column binning rule. FIXED_WIDTH needs exactly one of bins_width and bins_number,
   * EQUAL_COUNT exactly one of bins_number and record_count, and MEAN_SD needs sd; binning(XTable,
   * ...) enforces this.
   */
  public static class BinningHelper {

    public static enum BinningType {
      FIXED_WIDTH,
      EQUAL_COUNT,
      MEAN_SD
    };

    /**
     * How many standard deviations the bands reach on each side of the mean; SD2, for example,
     * yields codes -2 through 2.
     */
    public static enum SDType {
      SD1,
      SD2,
      SD3
    };

    /**
     * Null means "not given"; the validation in binning relies on null rather than zero to tell
     * the options apart.
     */
    public Double bins_width = null;
    public Long record_count = null;
    public Long bins_number = null;
    public SDType sd = null;
    public BinningType binningType;
  }

  /**
   * Renders a fill or match value as text to be spliced into a generated expression. Null Long or
   * Double values become the text "null" through String.valueOf(Object). Types other than the five
   * handled ones throw.
   */
  @SuppressWarnings("rawtypes")
  private static String ValueToString(Class type, Object value) throws Exception {
    String valueStr;
    if (type == Boolean.class) {
      Boolean val = (Boolean) value;
      if (val) {
        valueStr = "true";
      } else {
        valueStr = "false";
      }
    } else if (type == Long.class) {
      Long val = (Long) value;
      valueStr = String.valueOf(val);
    } else if (type == Double.class) {
      Double val = (Double) value;
      valueStr = String.valueOf(val);
    } else if (type == String.class) {
      // Backslashes are doubled before quotes are escaped, so the backslash added before each
      // quote is not doubled again; O'Brien becomes O\'Brien.
      String val = (String) value;
      // Goes inside a quoted literal of the expression.
      valueStr = val == null ? null : val.replace("\\", "\\\\").replace("'", "\\'");
    } else if (type == Date.class) {
      // Datetime values arrive as strings (the cast is to String), so they get the same escaping
      // as string literals.
      String val = (String) value;
      // Goes inside a quoted literal of the expression.
      valueStr = val == null ? null : val.replace("\\", "\\\\").replace("'", "\\'");
    } else {
      throw new Exception("type " + type.getName() + " not supported");
    }
    return valueStr;
  }

  /**
   * Column names are lowercased so they match the table's names. The three-argument constructor
   * leaves missingValueStr null, which suits every type except user-defined.
   */
  public static class MissingValueConfigItem {

    public String colName;
    public String missingValueTypeStr;
    public String missingValueStr;
    public String fillingValueStr;

    public MissingValueConfigItem(String myColName, String myMissingValueTypeStr,
        String myFillingValueStr) {
      // The null check avoids calling toLowerCase on a null name; null and empty names are kept as
      // they are.
      if (myColName != null && myColName.length() > 0) {
        this.colName = myColName.toLowerCase();
      } else {
        this.colName = myColName;
      }
      this.missingValueTypeStr = myMissingValueTypeStr;
      this.fillingValueStr = myFillingValueStr;
    }

    public MissingValueConfigItem(String myColName, String myMissingValueTypeStr,
        String myMissingValueStr, String myFillingValueStr) {
      if (myColName != null && myColName.length() > 0) {
        this.colName = myColName.toLowerCase();
      } else {
        this.colName = myColName;
      }
      this.missingValueTypeStr = myMissingValueTypeStr;
      this.missingValueStr = myMissingValueStr;
      this.fillingValueStr = myFillingValueStr;
    }
  }

  /**
   * String-config entry point. Each row is {column, type, filling} or {column, type, missing,
   * filling}, and output can go to a partition. No job listener is passed.
   */
  public static void fillMissingValues(String originalTableName, String[] originalTablePartitions,
      String[][] configs, String outTableName, String outPartition) throws Exception {
    XTable xt = new XTable(originalTableName);
    fillMissingValuesImplement(xt, originalTablePartitions, configs, outTableName, outPartition,
        null);
  }

  /**
   * Helper-config entry point without a listener and without an output partition.
   */
  public static void fillMissingValues(String originalTableName, String[] originalTablePartitions,
      MissingValueFillingHelper[] configs, String outTableName) throws Exception {
    fillMissingValues(originalTableName, originalTablePartitions, configs, outTableName, (JobEventListener) null);
  }

  /**
   * The configs array is indexed by table column position, so it needs one entry per column, in
   * column order, with null for columns to copy unchanged.
   */
  public static void fillMissingValues(String originalTableName, String[] originalTablePartitions,
      MissingValueFillingHelper[] configs, String outTableName, JobEventListener jel)
          throws Exception {
    XTable xt = new XTable(originalTableName);
    fillMissingValuesImplement(xt, originalTablePartitions, configs, outTableName, null, jel);
  }

  /**
   * Parses the string configs into a per-column helper array, checking each column exists and that
   * the requested type suits the column type, then delegates to the helper-based overload.
   */
  private static void fillMissingValuesImplement(XTable xt, String[] originalTablePartitions,
      String[][] configs,
      String outTableName, String outPartition,
      JobEventListener jel) throws Exception {
    if (configs == null || configs.length == 0) {
      throw new Exception("configs is empty");
    }

    @SuppressWarnings("rawtypes")
    Class[] colsTypeClass;
    colsTypeClass = xt.getColTypes();
    String[] colsName = xt.getColNames();

    // Lookup is exact, against the lowercased name from each config row.
    Map<String, Integer> colMap = new HashMap<String, Integer>();
    for (int i = 0; i < colsName.length; i++) {
      colMap.put(colsName[i], i);
    }

    @SuppressWarnings("rawtypes")
    MissingValueFillingHelper[] helperConfigs = new MissingValueFillingHelper[colsName.length];
    for (int i = 0; i < colsName.length; i++) {
      helperConfigs[i] = null;
    }

    // If several rows name the same column, the last one wins, because each row replaces
    // helperConfigs at that index.
    for (int i = 0; i < configs.length; i++) {
      String[] config = configs[i];
      // A 3-entry row has no match value; a 4-entry row carries it in position 2 and the filling
      // value in position 3.
      if (config.length != 3 && config.length != 4) {
        throw new Exception("invalid configs, length should equal with 3 or 4");
      }
      String colName;
      if (config[0] != null && config[0].length() > 0) {
        colName = config[0].toLowerCase();
      } else {
        colName = config[0];
      }
      String missingTypeStr = config[1];
      String missingValueStr = null;
      String fillingValueStr = null;
      if (config.length == 3) {
        fillingValueStr = config[2];
      } else {
        missingValueStr = config[2];
        fillingValueStr = config[3];
      }
      if (colMap.containsKey(colName) == false) {
        throw new Exception("colname " + colName + " not exists in table " + xt.getTableName());
      }
      // A column missing from the table throws before any helper is created, so a bad name aborts
      // the whole call.
      int idx = colMap.get(colName);
      helperConfigs[idx] = new MissingValueFillingHelper();
      // The filling text is parsed to the column's type here, so bad text fails now rather than in
      // the job. Boolean.valueOf yields false for anything but "true" in any case.
      // Long.valueOf("abc") throws NumberFormatException.
      if (missingTypeStr.equalsIgnoreCase("null")) {
        helperConfigs[idx].missingValueType = MissingValueFillingHelper.MissingValueType.NULL_CELL;
        if (colsTypeClass[idx] == Boolean.class) {
          helperConfigs[idx].fillingValue = Boolean.valueOf(fillingValueStr);

        } else if (colsTypeClass[idx] == Long.class) {
          helperConfigs[idx].fillingValue = Long.valueOf(fillingValueStr);
        } else if (colsTypeClass[idx] == Double.class) {
          helperConfigs[idx].fillingValue = Double.valueOf(fillingValueStr);

        } else if (colsTypeClass[idx] == String.class) {
          helperConfigs[idx].fillingValue = fillingValueStr;
        } else if (colsTypeClass[idx] == Date.class) {
          helperConfigs[idx].fillingValue = fillingValueStr;
        } else {
          throw new Exception(
              "invalid column type, only boolean,bigint,double,string.datetime be supported");
        }
      } else if (missingTypeStr.equalsIgnoreCase("empty")) {
        // Empty-string detection only makes sense for string columns, so other column types are
        // rejected.
        helperConfigs[idx].missingValueType =
            MissingValueFillingHelper.MissingValueType.EMPTY_STRING;
        if (colsTypeClass[idx] != String.class) {
          throw new Exception("empty missingValueType only support string column");
        }
        helperConfigs[idx].fillingValue = fillingValueStr;
      } else if (missingTypeStr.equalsIgnoreCase("null-empty")) {
        // The combined empty-or-null match is likewise limited to string columns.
        helperConfigs[idx].missingValueType =
            MissingValueFillingHelper.MissingValueType.EMPTY_STRING_OR_NULL_CELL;
        if (colsTypeClass[idx] != String.class) {
          throw new Exception("null-empty missingValueType only support string column");
        }
        helperConfigs[idx].fillingValue = fillingValueStr;
      } else if (missingTypeStr.equalsIgnoreCase("user-defined")) {
        // User-defined matching compares against missingValueStr, which only 4-entry rows supply;
        // the match value is limited to string columns.
        helperConfigs[idx].missingValueType =
            MissingValueFillingHelper.MissingValueType.USER_DEFINED;
        if (colsTypeClass[idx] != String.class) {
          throw new Exception("user-defined missingValueType only support string column");
        }
        helperConfigs[idx].missingValue = missingValueStr;
        helperConfigs[idx].fillingValue = fillingValueStr;
      } else {
        throw new Exception(
            "invalid config, missingValueType only support null,empty,null-empty,user-defined");
      }
    }
    // Calls the helper-array overload, which turns each helper into a CASE expression.
    fillMissingValuesImplement(xt, originalTablePartitions, helperConfigs, outTableName,
        outPartition, jel);
  }

  /**
   * Builds one expression per table column: the bare column name when there is no rule, otherwise
   * a CASE expression. Names and types are unchanged. For a string column city filled with NA on
   * null, the result is: case when city is null then 'NA' else city end.
   */
  @SuppressWarnings("rawtypes")
  private static void fillMissingValuesImplement(XTable xt, String[] originalTablePartitions,
      MissingValueFillingHelper[] configs, String outTableName,
      String outPartition, JobEventListener jel) throws Exception {
    Class[] colsTypeClass;
    String[] outColsName;
    Class[] outColsTypeClass;
    String[] outColsExpr;

    colsTypeClass = xt.getColTypes();
    String[] colsName = xt.getColNames();

    outColsName = colsName;
    outColsTypeClass = colsTypeClass;
    // The output schema reuses the source arrays, so only the expressions differ from an identity
    // copy.
    outColsExpr = new String[colsTypeClass.length];

    for (int i = 0; i < colsTypeClass.length; i++) {
      if (configs[i] == null) {
        outColsExpr[i] = outColsName[i];
      } else {
        String expr = "";
        switch (configs[i].missingValueType) {
          // Repeats the string-only check because this overload can also be reached with
          // caller-built helpers that bypassed the string parser.
          case EMPTY_STRING:
            if (colsTypeClass[i] != String.class) {
              throw new Exception(
                  "column type of originalTable not string, but you select EMPTY_STRING for missing value");
            } else {
              String valueStr = ValueToString(colsTypeClass[i], configs[i].fillingValue);
              expr =
                  "case when " + colsName[i] + "== '' then '" + valueStr + "' else " + colsName[i]
                      + " end";
            }
            break;

          // String and datetime fill values are quoted; boolean and numeric ones are spliced bare.
          // A bigint age with filling 0 gives: case when age is null then 0 else age end.
          case NULL_CELL:
            String valueStr = ValueToString(colsTypeClass[i], configs[i].fillingValue);
            if (colsTypeClass[i].equals(String.class) || colsTypeClass[i].equals(Date.class)) {
              expr = "case when " + colsName[i] + " is null then '" + valueStr + "' else "
                  + colsName[i] + " end";
            } else {
              expr = "case when " + colsName[i] + " is null then " + valueStr + " else "
                  + colsName[i] + " end";
            }
            break;

          // valueStr here is the variable declared in the NULL_CELL case. All switch cases share
          // one scope, and it is assigned fresh before use.
          case EMPTY_STRING_OR_NULL_CELL:
            if (colsTypeClass[i] != String.class) {
              throw new Exception(
                  "column type of originalTable not string, but you select EMPTY_STRING_OR_NULL_CELL for missing value");
            } else {
              valueStr = ValueToString(colsTypeClass[i], configs[i].fillingValue);
              expr = "case when " + colsName[i] + "== '' or " + colsName[i] + " is null then '"
                  + valueStr + "' else " + colsName[i] + " end";
            }
            break;

          // Rows equal to the match value get the filling value. With match "?" and filling
          // "unknown" on column c: case when c=='?' then 'unknown' else c end.
          case USER_DEFINED:
            String missingValueStr = ValueToString(colsTypeClass[i], configs[i].missingValue);
            valueStr = ValueToString(colsTypeClass[i], configs[i].fillingValue);
            if (colsTypeClass[i].equals(String.class)) {
              expr = "case when " + colsName[i] + "=='" + missingValueStr + "' then '" + valueStr
                  + "' else " + colsName[i] + " end";
            } else {
              throw new Exception("user defined missing value only support string column");
            }
            break;
        }
        outColsExpr[i] = expr;
      }
    }

    // The label becomes the job-name prefix; the column arrays go to the Class-typed transform
    // path.
    transform("fill_missing_values", xt.getTableName(), originalTablePartitions, outTableName,
        outPartition, outColsName, outColsTypeClass,
        outColsExpr, jel);
  }

  /**
   * Z-score standardization of the listed columns into a partition, replacing each listed column
   * in place.
   */
  public static void stdize(String originalTableName, String[] originalPartitions,
      String[] selectedColsName,
      String outTableName, String outPartition) throws Exception {
    normalizeImplement(originalTableName, originalPartitions, selectedColsName, outTableName,
        outPartition, false, NormalizeMethod.MEAN_STD, null);
  }

  /**
   * Standardizes every bigint and double column of the whole table, since null partitions and null
   * column names select all.
   */
  public static void stdize(String originalTableName, String outTableName, boolean keepOriginal)
      throws Exception {
    normalizeImplement(originalTableName, null, null, outTableName, null, keepOriginal,
        NormalizeMethod.MEAN_STD, null);
  }

  /**
   * Standardizes listed columns with a listener. With keepOriginal, a stdized_ column is added
   * next to each source column.
   */
  public static void stdize(String originalTableName, String[] originalPartitions,
      String[] selectedColsName,
      String outTableName, boolean keepOriginal,
      JobEventListener jel) throws Exception {
    normalizeImplement(originalTableName, originalPartitions, selectedColsName, outTableName, null,
        keepOriginal, NormalizeMethod.MEAN_STD, jel);
  }

  /**
   * Min-max scaling of the listed columns into a partition, replacing each listed column in place.
   */
  public static void normalize(String originalTableName, String[] originalPartitions,
      String[] selectedColsName,
      String outTableName, String outPartition) throws Exception {
    normalizeImplement(originalTableName, originalPartitions, selectedColsName, outTableName,
        outPartition, false, NormalizeMethod.MIN_MAX, null);
  }

  /**
   * Min-max scales every bigint and double column of the whole table.
   */
  public static void normalize(String originalTableName, String outTableName, boolean keepOriginal)
      throws Exception {
    normalizeImplement(originalTableName, null, null, outTableName, null, keepOriginal,
        NormalizeMethod.MIN_MAX, null);
  }

  /**
   * Min-max scaling with a listener. With keepOriginal, a normalized_ column is added next to each
   * source column.
   */
  public static void normalize(String originalTableName, String[] originalPartitions,
      String[] selectedColsName,
      String outTableName, boolean keepOriginal,
      JobEventListener jel) throws Exception {
    normalizeImplement(originalTableName, originalPartitions, selectedColsName, outTableName, null,
        keepOriginal, NormalizeMethod.MIN_MAX, jel);
  }

  /**
   * Maps names to column positions in the given order. Duplicates give duplicate indices, and an
   * unknown name throws.
   */
  private static int[] selectedColsNameToIndex(XTable myTable, String[] selectedCols)
      throws Exception {
    // Null here tells normalizeImplement to fall back to all numeric columns.
    if (selectedCols == null || selectedCols.length == 0) {
      return null;
    }
    String[] colsName = myTable.getColNames();
    @SuppressWarnings({"unchecked", "rawtypes"})
    Map myMap = new HashMap();
    for (int i = 0; i < colsName.length; i++) {
      myMap.put(colsName[i], i);
    }
    int[] selectedColsIndex = new int[selectedCols.length];
    for (int i = 0; i < selectedCols.length; i++) {
      // Names are lowercased before the lookup, so matching ignores the case of the caller's
      // names.
      if (myMap.containsKey(selectedCols[i].toLowerCase())) {
        selectedColsIndex[i] = (Integer) myMap.get(selectedCols[i].toLowerCase());
      } else {
        throw new Exception(
            "colname " + selectedCols[i] + " not exists in table " + myTable.getTableName());
      }
    }
    return selectedColsIndex;
  }

  private static enum NormalizeMethod {

    MIN_MAX, MEAN_STD
  };

  /**
   * Lowercases the caller's name array in place, resolves the columns, computes summary
   * statistics, then builds the expressions in the XTable overload.
   */
  private static void normalizeImplement(String originalTableName, String[] originalPartitions,
      String[] selectedColNames,
      String outTableName, String outPartition, boolean keepOriginal, NormalizeMethod method,
      JobEventListener jel) throws Exception {
    if (selectedColNames != null && selectedColNames.length > 0) {
      for (int i = 0; i < selectedColNames.length; i++) {
        selectedColNames[i] = selectedColNames[i].toLowerCase();
      }
    }
    XTable xt = new XTable(originalTableName);
    int[] selectedColsIndex = selectedColsNameToIndex(xt, selectedColNames);

    // With a listener, the summary job gets an empty listener, so the caller's listener only sees
    // the transform job. Without one, the summary also gets null.
    JobEventListener tmpJel = null;
    if (jel != null) {
      tmpJel = new EmptyJobEventListener();
    }
    SummaryResultTable srt = Summary
        .simpleSummary(xt.tableName, originalPartitions, selectedColNames, tmpJel);
    normalizeImplement(xt, originalPartitions, srt, selectedColsIndex, outTableName, outPartition,
        keepOriginal, method,
        jel);
  }

  /**
   * Returns, in ascending order, the positions of columns whose type is Double or Long. Types
   * {String, Long, Double, Boolean} give {1, 2}.
   */
  private static int[] getTableNumericalTypeColsIndex(XTable myTable) throws Exception {
    @SuppressWarnings("rawtypes")
    Class[] originalColTypeClass = myTable.getColTypes();
    boolean[] isSelected = new boolean[originalColTypeClass.length];
    int selectedColsNum = 0;
    // The first pass counts matches so the result array can be sized exactly; the second pass
    // fills it.
    for (int i = 0; i < originalColTypeClass.length; i++) {
      if (originalColTypeClass[i] != Double.class && originalColTypeClass[i] != Long.class) {
        isSelected[i] = false;
      } else {
        isSelected[i] = true;
        selectedColsNum++;
      }
    }
    int[] selectedColsIndex = new int[selectedColsNum];
    int myI = 0;
    for (int i = 0; i < isSelected.length; i++) {
      if (isSelected[i]) {
        selectedColsIndex[myI] = i;
        myI++;
      }
    }
    return selectedColsIndex;
  }

  /**
   * Builds the output layout and the scaling expressions from the statistics in srt, then runs the
   * transform labelled normalize or standardize.
   */
  private static void normalizeImplement(XTable xt, String[] originalPartitions,
      SummaryResultTable srt, int[] selectedColsIndex,
      String outTableName, String outPartition, boolean keepOriginal, NormalizeMethod method,
      JobEventListener jel) throws Exception {
    String[] colsName = xt.getColNames();
    Class[] colsType = xt.getColTypes();

    String[] outTableColsName;
    Class[] outTableColsTypeClass;
    String[] outTableColsExpr;

    // An empty selection means every numeric column.
    if (selectedColsIndex == null || selectedColsIndex.length == 0) {
      selectedColsIndex = getTableNumericalTypeColsIndex(xt);
    }
    // The flag array turns the selected list into a per-column test and absorbs duplicate indices.
    boolean[] isSelected = new boolean[colsName.length];
    for (int j = 0; j < colsName.length; j++) {
      isSelected[j] = false;
    }
    for (int j = 0; j < selectedColsIndex.length; j++) {
      isSelected[selectedColsIndex[j]] = true;
    }

    // With keepOriginal, every source column is copied and each selected one is followed by its
    // derived Double column. Columns a (string) and b (bigint) give a, b, normalized_b.
    if (keepOriginal) {
      outTableColsName = new String[colsName.length + selectedColsIndex.length];
      outTableColsTypeClass = new Class[colsName.length + selectedColsIndex.length];
      outTableColsExpr = new String[colsName.length + selectedColsIndex.length];

      // idxJ advances one extra step for selected columns, so the derived column lands right after
      // its source.
      for (int j = 0, idxJ = 0; j < colsName.length; j++, idxJ++) {
        outTableColsName[idxJ] = colsName[j];
        outTableColsTypeClass[idxJ] = colsType[j];
        outTableColsExpr[idxJ] = colsName[j];

        if (isSelected[j]) {
          idxJ++;
          if (method == NormalizeMethod.MIN_MAX) {
            outTableColsName[idxJ] = "normalized_" + colsName[j];
          } else {
            outTableColsName[idxJ] = "stdized_" + colsName[j];
          }
          outTableColsTypeClass[idxJ] = Double.class;
          if (method == NormalizeMethod.MIN_MAX) {
            double mymin = 0.0;
            double mymax = 0.0;
            // Min and max are boxed as Double or Long depending on the column type; any other
            // runtime type aborts.
            if (srt.col(colsName[j]).min instanceof Double) {
              mymin = (Double) srt.col(colsName[j]).min;
              mymax = (Double) srt.col(colsName[j]).max;
            } else if (srt.col(colsName[j]).min instanceof Long) {
              mymin = (Long) srt.col(colsName[j]).min;
              mymax = (Long) srt.col(colsName[j]).max;
            } else {
              throw new RuntimeException("normalize only support bigint and double columns");
            }
            double mydiff = mymax - mymin;
            // A range below 1e-15 would make the divisor zero or near zero, so the column is
            // treated as constant and the call fails. With min 10 and max 30 the expression is
            // (b-10.0)/20.0, mapping 10 to 0 and 30 to 1.
            if (mydiff < 1e-15) {
              throw new Exception("column " + colsName[j] + " is constant");
            }
            String myexpr =
                "(" + colsName[j] + "-" + String.valueOf(mymin) + ")/" + String.valueOf(mydiff);
            outTableColsExpr[idxJ] = myexpr;
          } else {
            double myMean = srt.col(colsName[j]).mean;
            double myStd = srt.col(colsName[j]).standardDeviation;
            // Same guard for a zero standard deviation. With mean 5 and deviation 2 the expression
            // is (b-5.0)/2.0, so 9 becomes 2.0.
            if (myStd < 1e-15) {
              throw new Exception("column " + colsName[j] + " is constant");
            }
            String myexpr =
                "(" + colsName[j] + "-" + String.valueOf(myMean) + ")/" + String.valueOf(myStd);
            outTableColsExpr[idxJ] = myexpr;
          }
        }
      }
    } else {
      // Without keepOriginal, each selected column keeps its name but is rewritten as a Double
      // expression; others pass through unchanged.
      outTableColsName = new String[colsName.length];
      outTableColsTypeClass = new Class[colsName.length];
      outTableColsExpr = new String[colsName.length];
      for (int j = 0; j < colsName.length; j++) {
        if (isSelected[j]) {
          outTableColsName[j] = colsName[j];
          outTableColsTypeClass[j] = Double.class;
          if (method == NormalizeMethod.MIN_MAX) {
            double mymin = 0.0;
            double mymax = 0.0;
            if (srt.col(colsName[j]).min instanceof Double) {
              mymin = (Double) srt.col(colsName[j]).min;
              mymax = (Double) srt.col(colsName[j]).max;
            } else if (srt.col(colsName[j]).min instanceof Long) {
              mymin = (Long) srt.col(colsName[j]).min;
              mymax = (Long) srt.col(colsName[j]).max;
            } else {
              throw new RuntimeException("normalize only support bigint and double columns");
            }
            double mydiff = mymax - mymin;
            if (mydiff < 1e-15) {
              throw new Exception("column " + colsName[j] + " is constant");
            }
            String myexpr =
                "(" + colsName[j] + "-" + String.valueOf(mymin) + ")/" + String.valueOf(mydiff);
            outTableColsExpr[j] = myexpr;
          } else {
            double myMean = srt.col(colsName[j]).mean;
            double myStd = srt.col(colsName[j]).standardDeviation;
            if (myStd < 1e-15) {
              throw new Exception("column " + colsName[j] + " is constant");
            }
            String myexpr =
                "(" + colsName[j] + "-" + String.valueOf(myMean) + ")/" + String.valueOf(myStd);
            outTableColsExpr[j] = myexpr;
          }
        } else {
          outTableColsName[j] = colsName[j];
          outTableColsTypeClass[j] = colsType[j];
          outTableColsExpr[j] = colsName[j];
        }
      }
    }

    // The label only names the job; both methods otherwise share one transform path.
    String mymethod;
    if (method == NormalizeMethod.MIN_MAX) {
      mymethod = "normalize";
    } else {
      mymethod = "standardize";
    }
    transform(mymethod, xt.getTableName(), originalPartitions, outTableName, outPartition,
        outTableColsName,
        outTableColsTypeClass, outTableColsExpr, jel);
  }

  /**
   * String-typed entry point. Null or empty type strings let the type be inferred from the
   * expression. No label is given, so the job is named transform_.
   */
  public static void transform(String originalTableName, String[] originalTablePartitions,
      String outTableName, String outTablePartition, String[] outTableColsName,
      String[] outTableColsTypeStr,
      String[] outTableColsExpr) throws Exception {
    transformImplement(null, originalTableName, originalTablePartitions, outTableName,
        outTablePartition, outTableColsName,
        outTableColsTypeStr, outTableColsExpr, false, null, null, null);
  }

  /**
   * Class-typed entry point used by the fill and scaling paths; the method text prefixes the job
   * name.
   */
  public static void transform(String method, String originalTableName,
      String[] originalPartitions,
      String outTableName, String outTablePartition, String[] outTableColsName,
      Class[] outTableColsTypeClass,
      String[] outTableColsExpr, JobEventListener jel) throws Exception {
    transformImplement(method, originalTableName, originalPartitions, outTableName,
        outTablePartition, outTableColsName,
        outTableColsTypeClass, outTableColsExpr, false, null, null, jel);
  }

  /**
   * No output partition and no types, so every output type is inferred from its expression; the
   * job is labelled linear_regression.
   */
  public static void transform(String originalTableName, String[] originalPartitions,
      String outTableName,
      String[] outTableColsName, String[] outTableColsExpr, JobEventListener jel) throws Exception {
    transformImplement("linear_regression", originalTableName, originalPartitions, outTableName,
        null, outTableColsName,
        (Class[]) null, outTableColsExpr, false, null, null, jel);
  }

  /**
   * The only overload here that takes an output filter. The filter is parsed against output column
   * names and can therefore refer to new columns.
   */
  public static void transform(String originalTableName, String[] originalPartitions,
      String outTableName,
      String[] outTableColsName, Class[] outTableColsType, String[] outTableColsExpr,
      boolean keepOriginal, String outTableFilter, JobEventListener jel) throws Exception {
    transformImplement(null, originalTableName, originalPartitions, outTableName, null,
        outTableColsName,
        outTableColsType, outTableColsExpr, keepOriginal, null, outTableFilter, jel);
  }

  /**
   * Class-typed entry point with an output partition; binning uses it and its jobs are labelled
   * binning.
   */
  public static void transform(String originalTableName, String[] originalPartitions,
      String outTableName,
      String outTablePartition, String[] outTableColsName, Class[] outTableColsTypeClass,
      String[] outTableColsExpr, JobEventListener jel) throws Exception {
    transformImplement("binning", originalTableName, originalPartitions, outTableName,
        outTablePartition,
        outTableColsName,
        outTableColsTypeClass, outTableColsExpr, false, null, null, jel);
  }

  /**
   * String-typed, whole-table variant with keepOriginal and no partitions.
   */
  public static void transform(String originalTableName, String outTableName,
      String[] outTableColsName,
      String[] outTableColsTypeStr, String[] outTableColsExpr, boolean keepOriginal,
      JobEventListener jel) throws Exception {
    transformImplement(null, originalTableName, null, outTableName, null, outTableColsName,
        outTableColsTypeStr, outTableColsExpr, keepOriginal, null, null, jel);
  }

  /**
   * Normalizes caller input before the Class-typed overload: lowercases output names in place and
   * turns each type name into a class.
   */
  private static void transformImplement(String method, String originalTableName,
      String[] originalTablePartitions,
      String outTableName, String outTablePartition, String[] outTableColsName,
      String[] outTableColsTypeStr,
      String[] outTableColsExpr, boolean keepOriginal, String inTableFilterExpr,
      String outTableFilterExpr,
      JobEventListener jel) throws Exception {
    if (outTableColsName != null && outTableColsName.length > 0) {
      for (int i = 0; i < outTableColsName.length; i++) {
        outTableColsName[i] = outTableColsName[i].toLowerCase();
      }
    }

    Class[] outTableColsTypeClass;
    // Null or empty type entries stay null, which the next overload reads as "infer from the
    // expression".
    if (outTableColsTypeStr == null || outTableColsTypeStr.length == 0) {
      outTableColsTypeClass = null;
    } else {
      outTableColsTypeClass = new Class[outTableColsTypeStr.length];
      for (int j = 0; j < outTableColsTypeStr.length; j++) {
        if (outTableColsTypeStr[j] == null || outTableColsTypeStr[j].isEmpty()) {
          outTableColsTypeClass[j] = null;
          continue;
        }
        // Only boolean, bigint, double, string and datetime are accepted, in any case; anything
        // else throws before the job is built.
        if (!outTableColsTypeStr[j].equalsIgnoreCase("boolean")
            && !outTableColsTypeStr[j].equalsIgnoreCase("bigint")
            && !outTableColsTypeStr[j].equalsIgnoreCase("double")
            && !outTableColsTypeStr[j].equalsIgnoreCase("string")
            && !outTableColsTypeStr[j].equalsIgnoreCase("datetime")) {
          throw new Exception(
              "outputType for transform only support boolean|bigint|double|string|datetime");
        }
        outTableColsTypeClass[j] = TypeConvert.stringToClass(outTableColsTypeStr[j]);
      }
    }
    transformImplement(method, originalTableName, originalTablePartitions, outTableName,
        outTablePartition, outTableColsName,
        outTableColsTypeClass, outTableColsExpr, keepOriginal, inTableFilterExpr, outTableFilterExpr,
        jel);
  }

  /**
   * Reads the source schema, parses every expression against the source columns, fills in inferred
   * types, and serializes expressions, so the final overload receives ready-to-send arrays.
   */
  @SuppressWarnings("rawtypes")
  private static void transformImplement(String method, String originalTableName,
      String[] originalTablePartitions,
      String outTableName, String outTablePartition, String[] outTableColsName,
      Class[] outTableColsType,
      String[] outTableColsExpr, boolean keepOriginal, String inTableFilterExpr,
      String outTableFilterExpr,
      JobEventListener jel) throws Exception {
    String[] originalColsName;
    String[] originalColsTypeStr;
    LogicFuncResultType[] originalColsType;
    // The schema comes straight from the table. The type names are the enum names of each column's
    // type, which LogicFuncResultType consumes.
    List<Column> originalCols = (new OdpsTable(originalTableName)).getColumns();
    originalColsName = new String[originalCols.size()];
    originalColsTypeStr = new String[originalCols.size()];
    originalColsType = new LogicFuncResultType[originalCols.size()];
    for (int j = 0; j < originalCols.size(); j++) {
      originalColsName[j] = originalCols.get(j).getName();
      originalColsTypeStr[j] = originalCols.get(j).getType().name();
      originalColsType[j] = new LogicFuncResultType(originalColsTypeStr[j]);
    }

    // No types at all means infer every one: an all-null array of the same length as the names.
    if (outTableColsType == null || outTableColsType.length == 0) {
      outTableColsType = new Class[outTableColsName.length];
      for (int i = 0; i < outTableColsType.length; i++) {
        outTableColsType[i] = null;
      }
    }

    String[] myOutTableColsName;
    Class[] myOutTableColsTypeClass;
    String[] myOutTableColsTypeStr;
    String[] myOutTableColsExprJson;
    if (outTableColsName == null || outTableColsType == null || outTableColsExpr == null) {
      throw new Exception("any of outColNames, outColTypes and outColExprs is null");
    }
    // The three arrays are parallel, so any length mismatch throws before work starts.
    if (outTableColsName.length != outTableColsType.length
        || outTableColsName.length != outTableColsExpr.length) {
      throw new Exception("size of outColNames, outTypes and outExprs not euqal");
    }

    int startIndex = 0;

    // With keepOriginal, source columns fill the first positions and new columns start at
    // startIndex. Three source columns and two new ones put the new ones at positions 3 and 4.
    if (keepOriginal) {
      startIndex = originalColsName.length;

      myOutTableColsName = new String[startIndex + outTableColsName.length];
      myOutTableColsTypeClass = new Class[startIndex + outTableColsType.length];
      myOutTableColsTypeStr = new String[startIndex + outTableColsType.length];
      myOutTableColsExprJson = new String[startIndex + outTableColsExpr.length];

      for (int j = 0; j < startIndex; j++) {
        myOutTableColsName[j] = originalColsName[j];
        // Each kept column is parsed as a bare column reference, so kept and new columns travel in
        // the same serialized form.
        LogicFunc obj = LogicFuncUtil.create(originalColsName[j], originalColsName);
        myOutTableColsTypeClass[j] = TypeConvert.stringToClass(originalColsTypeStr[j]);
        myOutTableColsTypeStr[j] = originalColsTypeStr[j];
        myOutTableColsExprJson[j] = LogicFuncUtil.serialize(obj);
      }
    } else {
      myOutTableColsName = new String[outTableColsName.length];
      myOutTableColsTypeClass = new Class[outTableColsType.length];
      myOutTableColsTypeStr = new String[outTableColsType.length];
      myOutTableColsExprJson = new String[outTableColsExpr.length];
    }

    for (int j = 0; j < outTableColsName.length; j++) {
      int startJ = startIndex + j;
      // Unnamed outputs are numbered by their index among the new columns, not their final
      // position; the second unnamed one becomes transform_col1.
      if (outTableColsName[j] == null || outTableColsName[j].isEmpty()) {
        myOutTableColsName[startJ] = "transform_col" + String.valueOf(j);
      } else {
        myOutTableColsName[startJ] = outTableColsName[j];
      }
      // Expressions can only reference source columns, because they are parsed against
      // originalColsName, not against other outputs.
      LogicFunc obj = LogicFuncUtil.create(outTableColsExpr[j], originalColsName);
      // A null type is replaced by the type inferred from the expression and the source column
      // types; a given class is kept and its name derived.
      if (outTableColsType[j] == null) {
        LogicFuncResultType type = LogicFuncUtil.getResultType(obj, originalColsType);
        myOutTableColsTypeStr[startJ] = type.getTypeString();
        myOutTableColsTypeClass[startJ] = TypeConvert.stringToClass(myOutTableColsTypeStr[startJ]);
      } else {
        myOutTableColsTypeStr[startJ] = TypeConvert.classToString(outTableColsType[j]);
        myOutTableColsTypeClass[startJ] = outTableColsType[j];
      }
      myOutTableColsExprJson[startJ] = LogicFuncUtil.serialize(obj);
    }

    transformImplement(method, originalTableName, originalTablePartitions, outTableName,
        outTablePartition, myOutTableColsName,
        myOutTableColsTypeClass, myOutTableColsTypeStr, myOutTableColsExprJson, inTableFilterExpr,
        outTableFilterExpr, jel);
  }

  /**
   * Builds and runs the job: sizes instances from the input, converts type names for the executor,
   * encodes expressions and filters, and blocks until the job ends.
   */
  private static void transformImplement(String method, String originalTableName,
      String[] originalTablePartitions,
      String outTableName, String outTablePartition, String[] outTableColsName,
      Class[] outTableColsType,
      String[] outTableColsTypeStr, String[] outTableColsExprJson, String inTableFilterExpr,
      String outTableFilterExpr,
      JobEventListener jel) throws Exception {
    final String funcErrMsgPrefix = "transform: ";

    // A missing label defaults to transform; the random suffix with dashes turned into underscores
    // keeps job names distinct.
    if (method == null || method.isEmpty()) {
      method = "transform";
    }
    String jobName = method + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
    String uri = "package://odps_xlib_mrd_b/transform_exe";
    int mem = 4 * 1000;

    // Rechecks the four parallel arrays, since callers reach this overload only through the other
    // overloads but nothing else guards the lengths.
    if (outTableColsName.length != outTableColsType.length
        || outTableColsName.length != outTableColsTypeStr.length
        || outTableColsName.length != outTableColsExprJson.length) {
      throw new Exception(funcErrMsgPrefix
          + "size of outTableColsName,outTableColsType,outTableColsTypeStr,outTableColsExprJson not equal");
    }

    OdpsInputData originalData;
    // Partitions are passed only when some are given; otherwise the whole table is the input.
    if (originalTablePartitions == null || originalTablePartitions.length <= 0) {
      originalData = new OdpsInputData(originalTableName);
    } else {
      originalData = new OdpsInputData(originalTableName, originalTablePartitions);
    }

    /*
     * input table size
     */
    if (originalData.getRowSize() <= 0) {
      // An input with no rows fails before any job is submitted.
      throw new Exception("data is empty");
    }
    // Memory is estimated as rows × columns × 8 bytes; 1,000,000 rows and 10 columns give
    // 80,000,000.
    double needMem = originalData.getRowSize() * originalData.getColSize() * 8;
    int instanceCount;
    // Inputs wider than 256 columns get four times the estimated instance count.
    if (originalData.getColSize() > 256) {
      instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true) * 4;
    } else {
      instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true);
    }
    // Instances never exceed the row count, so 100 rows with an estimate of 200 use 100 instances;
    // a hard ceiling of 15000 follows.
    if (originalData.getRowSize() < instanceCount) {
      instanceCount = (int) originalData.getRowSize();
    }
    if (instanceCount > 15000) {
      instanceCount = 15000;
    }

    // Type names are lowercased in the caller's array and mapped for the executor: int and bigint
    // become long, boolean becomes short, others pass through.
    String[] outTableColsTypeStrArr = new String[outTableColsTypeStr.length];
    for (int j = 0; j < outTableColsTypeStr.length; j++) {
      outTableColsTypeStr[j] = outTableColsTypeStr[j].toLowerCase();
      if (outTableColsTypeStr[j].equals("int") || outTableColsTypeStr[j].equals("bigint")) {
        outTableColsTypeStrArr[j] = "long";
      } else if (outTableColsTypeStr[j].equals("boolean")) {
        outTableColsTypeStrArr[j] = "short";
      } else {
        outTableColsTypeStrArr[j] = outTableColsTypeStr[j];
      }
    }

    // Both arrays go into the job as JSON array text.
    String outTableColsTypeJsonStr = new Gson().toJson(outTableColsTypeStrArr);
    String outTableColsExprJsonStr = new Gson().toJson(outTableColsExprJson);

    // All job parameters travel as values in this map, which MRJsonBuilder turns into the job
    // description.
    Map map = new HashMap();
    map.put("instanceCount", instanceCount);
    map.put("originalTableName", originalData.toJson());
    OdpsOutputData outData;
    // The partition is stored in the map and in the output descriptor only when non-empty.
    if (outTablePartition == null || outTablePartition.length() <= 0) {
      outData = new OdpsOutputData(outTableName, outTableColsName, outTableColsType);
    } else {
      map.put("outTablePartition", outTablePartition);
      outData =
          new OdpsOutputData(outTableName, new String[] {outTablePartition}, outTableColsName,
              outTableColsType);
    }
    map.put("outTableName", outData.toJson());
    map.put("outColsType", outTableColsTypeJsonStr);
    // Serialized expressions are base64 encoded, so their JSON text travels as one opaque string
    // inside the job JSON.
    map.put("outColsExpression", myBase64Encoding(outTableColsExprJsonStr));
    // The input filter is parsed against source columns; the output filter is parsed against
    // output names and may use derived columns.
    if (inTableFilterExpr != null && inTableFilterExpr.length() > 0) {
      LogicFunc obj = LogicFuncUtil.create(inTableFilterExpr, new OdpsTable(originalTableName)
          .getColNames());
      String inTableFilterExprJson = LogicFuncUtil.serialize(obj);
      map.put("inTableFilterExpr", myBase64Encoding(inTableFilterExprJson));
    }
    if (outTableFilterExpr != null && outTableFilterExpr.length() > 0) {
      LogicFunc obj = LogicFuncUtil.create(outTableFilterExpr, outTableColsName);
      String outTableFilterExprJson = LogicFuncUtil.serialize(obj);
      map.put("outTableFilterExpr", myBase64Encoding(outTableFilterExprJson));
    }

    MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceCount, mem, uri, map);

    // A job description over 2,000,000 characters is rejected before submission.
    if (jsonMR.jsonStr.length() > 2000000) {
      throw new Exception("expressions are too long");
    }

    // One-slot holder that the executor fills with its result message; syncExec waits for the job
    // to finish.
    String[] calcResult = new String[1];
    Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
    // Any status other than SUCCESS becomes a RuntimeException whose text ends with the executor's
    // message.
    if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
      throw new RuntimeException("transform running failed" + calcResult[0]);
    }
  }

  /**
   * String.getBytes uses the platform default charset. The trim and CRLF removal keep the result
   * on one line even if the encoder wraps its output.
   */
  private static String myBase64Encoding(String str) {
    return Base64.encodeBase64String(str.getBytes()).trim().replaceAll("\r\n", "");
  }


  /**
   * Parses string binning configs into per-column helpers, computes statistics for the configured
   * columns and delegates. Rows are {col, fixed-width, bin-num|bin-width, value}, {col,
   * equal-count, bin-num|record-count, value} or {col, mean/std, std1|std2|std3}.
   */
  public static void binning(String tableName, String[] originalTablePartitions,
      String[][] configs,
      String outTableName, String outTablePartition, boolean keepOriginal, JobEventListener jel)
          throws Exception {
    if (configs == null || configs.length == 0) {
      throw new Exception("configs is empty");
    }

    XTable xt = new XTable(tableName);
    @SuppressWarnings("rawtypes")
    Class[] colsTypeClass = xt.getColTypes();
    String[] colsName = xt.getColNames();

    @SuppressWarnings("rawtypes")
    BinningHelper[] helperConfigs = new BinningHelper[colsName.length];
    for (int i = 0; i < colsName.length; i++) {
      helperConfigs[i] = null;
    }

    // Several rows for one column overwrite each other, so the last row wins. A binType matching
    // none of the three leaves binningType null, which the delegate rejects.
    for (int i = 0; i < configs.length; i++) {
      String[] config = configs[i];
      if (config == null || (config.length != 3 && config.length != 4)) {
        throw new Exception("invalid configs, length should equal with 3 or 4");
      }
      String colName = config[0];
      String binType = config[1];
      String bin2Type = config[2];
      String binValue = null;

      if (colName == null || binType == null || bin2Type == null) {
        throw new Exception("invalid configs, colName or biningType or value should not be empty");
      }

      // Column lookup goes through TableUtil and is not lowercased here.
      int idx = TableUtil.getSelectedColsIndex(xt.getOdpsTable(), colName);
      helperConfigs[idx] = new BinningHelper();
      if (binType.equalsIgnoreCase("fixed-width")) {
        helperConfigs[idx].binningType = BinningHelper.BinningType.FIXED_WIDTH;
        if (config.length != 4) {
          throw new Exception("invalid configs, config length in fixed-width bining  should be 4");
        }
        binValue = config[3];
        // NumberUtils.isNumber screens the text before parsing. A bin-num of "2.5" passes the
        // screen but fails Long.parseLong and throws.
        if (binValue == null || binValue.isEmpty() || !NumberUtils.isNumber(binValue)) {
          throw new Exception("invalid configs, value  in fixed-width binning should be number");
        }
        if (bin2Type.equalsIgnoreCase("bin-num")) {
          try {
            helperConfigs[idx].bins_number = Long.parseLong(binValue);
          } catch (NumberFormatException ex) {
            throw new Exception("invalid configs, value of bin-num shoule be Bigint type");
          }
        } else if (bin2Type.equalsIgnoreCase("bin-width")) {
          try {
            helperConfigs[idx].bins_width = Double.parseDouble(binValue);
          } catch (NumberFormatException ex) {
            throw new Exception("invalid configs, value of bins_width shoule be Double type");
          }
        } else {
          throw new Exception("invalid configs, para should be bin-num or bin-width");
        }
      } else if (binType.equalsIgnoreCase("equal-count")) {
        helperConfigs[idx].binningType = BinningHelper.BinningType.EQUAL_COUNT;
        if (config.length != 4) {
          throw new Exception(
              "invalid configs, one config length in equal-count bining should be 4");
        }
        binValue = config[3];
        if (binValue == null || binValue.isEmpty() || !NumberUtils.isNumber(binValue)) {
          throw new Exception("invalid configs, value in equal-count binning should be number");
        }
        if (bin2Type.equalsIgnoreCase("bin-num")) {
          try {
            helperConfigs[idx].bins_number = Long.parseLong(binValue);
          } catch (NumberFormatException ex) {
            throw new Exception("invalid configs, value of bin-num shoule be Bigint type");
          }
        } else if (bin2Type.equalsIgnoreCase("record-count")) {
          try {
            helperConfigs[idx].record_count = Long.parseLong(binValue);
          } catch (NumberFormatException ex) {
            throw new Exception("invalid configs, value of bins_width shoule be Bigint type");
          }
        } else {
          throw new Exception("invalid configs, para should be bin-num or bin-width");
        }
      } else if (binType.equalsIgnoreCase("mean/std")) {
        helperConfigs[idx].binningType = BinningHelper.BinningType.MEAN_SD;
        if (config.length != 3) {
          throw new Exception("invalid configs, one config length in mean/std bining should be 3");
        }
        if (bin2Type.equalsIgnoreCase("std1")) {
          helperConfigs[idx].sd = BinningHelper.SDType.SD1;
        } else if (bin2Type.equalsIgnoreCase("std2")) {
          helperConfigs[idx].sd = BinningHelper.SDType.SD2;
        } else if (bin2Type.equalsIgnoreCase("std3")) {
          helperConfigs[idx].sd = BinningHelper.SDType.SD3;
        } else {
          throw new Exception("invalid configs, para should be bin-num or bin-width");
        }
      }
    }
    // Statistics are computed only for configured columns, in table order, with no listener.
    List<String> selectColNames = new ArrayList<String>();
    for (int i = 0; i < helperConfigs.length; i++) {
      if (helperConfigs[i] != null) {
        selectColNames.add(xt.getColNames()[i]);
      }
    }
    String[] selectColNamesArray = new String[selectColNames.size()];
    selectColNames.toArray(selectColNamesArray);
    SummaryResultTable srt = Summary.simpleSummary(xt.tableName, originalTablePartitions,
        selectColNamesArray, null);
    binning(xt, originalTablePartitions, srt, helperConfigs, outTableName, outTablePartition,
        keepOriginal,
        jel);
  }

  /**
   * Validates each configured column, ranks equal-count columns into temporary tables when needed,
   * builds one Long output per binned column, runs the transform and drops the temporary tables.
   */
  @SuppressWarnings({"unused", "rawtypes"})
  public static void binning(XTable xt, String[] originalTablePartitions, SummaryResultTable srt,
      BinningHelper[] binningHelper, String outTableName, String outTablePartition,
      boolean keepOriginal, JobEventListener jel) throws Exception {
    // The helper array is positional and must have exactly one slot per table column.
    if (binningHelper == null || binningHelper.length != xt.getColNum()) {
      throw new Exception("binning helper error!");
    }
    List<String> outTableColsNameList = new ArrayList<String>();
    List<Class> outTableColsTypeClassList = new ArrayList<Class>();
    List<String> outTableColsExprList = new ArrayList<String>();
    List<Integer> sortColIndexList = new ArrayList<Integer>();

    for (int i = 0; i < xt.getColNum(); i += 1) {
      if (binningHelper[i] != null) {
        if (xt.getColTypes()[i] != Double.class && xt.getColTypes()[i] != Long.class) {
          throw new Exception("Only Double type or Bigint type can binning!");
        }
        // Statistics must show no NaN or infinite values, because the bin formulas below use min,
        // max, mean and deviation directly.
        SummaryResultCol src = srt.col(xt.getColNames()[i]);
        if (src.countNanValue != 0 || src.countNegativInfinity != 0
            || src.countPositiveInfinity != 0) {
          throw new Exception("Can not deal NaN or ∞ or -∞!");
        }

        // Fixed-width needs exactly one of bin count or width, and the chosen one must be
        // positive.
        if (binningHelper[i].binningType == BinningHelper.BinningType.FIXED_WIDTH) {
          if (binningHelper[i].bins_number == null && binningHelper[i].bins_width == null) {
            throw new Exception("bins_number or bins_width should set one");
          }

          if (binningHelper[i].bins_number != null && binningHelper[i].bins_width != null) {
            throw new Exception("bins_number or bins_width should set one");
          }

          if (binningHelper[i].bins_number != null && binningHelper[i].bins_number <= 0) {
            throw new Exception("bins_number should bigger than 0");
          }

          if (binningHelper[i].bins_width != null && binningHelper[i].bins_width <= 0) {
            throw new Exception("bins_width should bigger than 0");
          }
        } else if (binningHelper[i].binningType == BinningHelper.BinningType.EQUAL_COUNT) {
          // Equal-count needs exactly one of bin count or records per bin, and the chosen one must
          // be positive.
          if (binningHelper[i].bins_number == null && binningHelper[i].record_count == null) {
            throw new Exception("bins_number or record_count should set one");
          }

          if (binningHelper[i].bins_number != null && binningHelper[i].record_count != null) {
            throw new Exception("bins_number or record_count should set one");
          }

          if (binningHelper[i].bins_number != null && binningHelper[i].bins_number <= 0) {
            throw new Exception("bins_number should bigger than 0");
          }

          if (binningHelper[i].record_count != null && binningHelper[i].record_count <= 0) {
            throw new Exception("record_count should bigger than 0");
          }

          // Equal-count columns need ranks, so they are collected for the sort step.
          sortColIndexList.add(i);
        } else if (binningHelper[i].binningType == BinningHelper.BinningType.MEAN_SD) {
          // Mean/std bands need a band width; sd is the only setting checked.
          if (binningHelper[i].sd == null) {
            throw new Exception("sd can not be null!");
          }

        } else {
          throw new Exception("binning type not support yet!");
        }
      }
    }
    // Three temporary names are taken on every call; all are dropped at the end.
    String sortTemp = XLibSession.getTempTableName();
    String rankTemp = XLibSession.getTempTableName();
    String sortAppendTemp = XLibSession.getTempTableName();
    if (sortColIndexList.size() != 0) {
      int[] sortColIndex = new int[sortColIndexList.size()];
      HashSet<Integer> hs = new HashSet<Integer>();
      for (int i = 0; i < sortColIndex.length; i++) {
        sortColIndex[i] = sortColIndexList.get(i);
        hs.add(sortColIndex[i]);
      }
      // Ranks the equal-count columns of the input into sortTemp, using round mode and ordered
      // ties; the expressions below read a column named <col>_rk from the combined table.
      OdpsTableSort.sort_rank(xt.tableName, originalTablePartitions, null, null, sortColIndex, 1,
          OdpsTableSort.RoundMode.round, OdpsTableSort.Ties.order, sortTemp, rankTemp,
          new EmptyJobEventListener());

      // Partition lists per input of the append: the source partitions for the original table and
      // none for sortTemp.
      List<String[]> ps = new ArrayList<String[]>();
      ps.add(originalTablePartitions);
      ps.add(null);
      // With keepOriginal, all source columns are joined with sortTemp. Otherwise only unranked
      // source columns are joined, or sortTemp alone is used when every column was ranked.
      if (keepOriginal) {
        DataTools.appendColumns(new String[] {xt.tableName, sortTemp}, null, ps, false,
            sortAppendTemp, null,
            new EmptyJobEventListener());
      } else {
        if (sortColIndexList.size() == xt.getColNum()) {
          sortAppendTemp = sortTemp;
        } else {
          // Collects the source columns that were not ranked, keeping table order, so they survive
          // next to the ranks.
          String[] withoutSortColName = new String[xt.getColNum() - sortColIndexList.size()];
          int index = 0;
          for (int i = 0; i < xt.getColNum(); i++) {
            if (!hs.contains(i)) {
              withoutSortColName[index++] = xt.getColNames()[i];
            }
          }
          List<String[]> selList = new ArrayList<String[]>();
          selList.add(withoutSortColName);
          selList.add(null);
          DataTools.appendColumns(new String[] {xt.tableName, sortTemp}, selList, ps, false,
              sortAppendTemp, null,
              new EmptyJobEventListener());
        }
      }
    }

    // Expression used where no bin can be assigned: for columns whose summary count is zero and,
    // for equal-count, rows ranked past src.count.
    String missValue = "1+'a'";
    // Output layout: unbinned columns pass through, and each binned column yields binning_<col> as
    // Long, preceded by the source column when keepOriginal is set. Columns a and binned b give a,
    // b, binning_b.
    for (int i = 0; i < xt.getColNum(); i++) {
      if (binningHelper[i] == null) {
        outTableColsNameList.add(xt.getColNames()[i]);
        outTableColsTypeClassList.add(xt.getColTypes()[i]);
        outTableColsExprList.add(xt.getColNames()[i]);
      } else {
        if (keepOriginal) {
          outTableColsNameList.add(xt.getColNames()[i]);
          outTableColsTypeClassList.add(xt.getColTypes()[i]);
          outTableColsExprList.add(xt.getColNames()[i]);
        }
        outTableColsNameList.add("binning_" + xt.getColNames()[i]);
        outTableColsTypeClassList.add(Long.class);
        SummaryResultCol src = srt.col(xt.getColNames()[i]);
        String sortColName;
        // A column with no counted values gets the fallback expression instead of a formula.
        if (src.count == 0) {
          outTableColsExprList.add(missValue);
        } else {
          String expr = xt.getColNames()[i];
          if (binningHelper[i].binningType == BinningHelper.BinningType.FIXED_WIDTH) {
            double step = 0;
            BigDecimal bdStep;
            Object max = src.max;
            Object min = src.min;
            bdStep = null;
            if (binningHelper[i].bins_width != null) {
              bdStep = new BigDecimal(binningHelper[i].bins_width);
            }
            // Overflow guards. Double ranges must not be infinite, long ranges must lie strictly
            // inside the long limits, and with a width the rounded (max-min)/width must stay below
            // Long.MAX_VALUE so bin numbers fit the Long output.
            BigDecimal bd1 = new BigDecimal(Long.MAX_VALUE);
            BigDecimal bd2 = new BigDecimal(Long.MIN_VALUE);
            BigDecimal bdMax;
            BigDecimal bdMin;
            if (xt.getColTypes()[i] == Double.class) {
              bdMax = new BigDecimal(((Double) max).doubleValue());
              bdMin = new BigDecimal(((Double) min).doubleValue());
              if (Double.isInfinite(bdMax.subtract(bdMin).doubleValue())) {
                throw new Exception(xt.getColNames()[i] + " col (Max - Min) is overflow");
              }
            } else {
              bdMax = new BigDecimal(((Long) max).longValue());
              bdMin = new BigDecimal(((Long) min).longValue());
              if (bdMax.subtract(bdMin).compareTo(bd1) >= 0
                  || bdMax.subtract(bdMin).compareTo(bd2) <= 0) {
                throw new Exception(xt.getColNames()[i] + " col (Max - Min) is overflow");
              }
            }
            if (bdStep != null
                && bdMax.subtract(bdMin).divide(bdStep, 0, BigDecimal.ROUND_HALF_DOWN).compareTo(bd1) >= 0) {
              throw new Exception(xt.getColNames()[i] + " col (Max - Min)/step is overflow");
            }
            // Double column with a bin count: step=(max-min)/n, bin=floor((x-min)/step)+1, capped
            // at n because x==max would give n+1. With min 0, max 10, n 5: step 2, x=3 gives 2,
            // x=10 gives 5.
            if (binningHelper[i].bins_width == null) {
              long bin_no = binningHelper[i].bins_number;
              if (xt.getColTypes()[i] == Double.class) {
                step = ((Double) max - (Double) min) / bin_no;
                // A step of at most 1e-14 means an almost constant column, so every row goes to
                // bin 1.
                if (Math.abs(step) <= Math.pow(10d, -14d)) {
                  expr = "1";
                } else {
                  expr = "case when (floor((" + xt.getColNames()[i] + " - " + min + ")/" + step
                      + ") +1) > " + bin_no
                      + " then " + bin_no + " else floor((" + xt.getColNames()[i] + " - " + min
                      + ")/" + step + ") +1"
                      + " end";
                }
              } else {
                // Long column with a bin count: the max-min+1 integer values are split so the
                // first remainSize bins take meanSize+1 values and the rest take meanSize. With
                // min 0, max 9 and n 3, values 0–3 give 1, 4–6 give 2 and 7–9 give 3.
                long validCount = (long) src.max - (long) src.min + 1;
                long meanSize = validCount / bin_no;
                long remainSize = validCount % bin_no;
                String newColName = "(" + xt.getColNames()[i] + " - " + src.min + ")";
                // Null cells stay null. When there are fewer values than bins (meanSize 0), each
                // value gets its own bin, x-min+1.
                expr = "case when  " + xt.getColNames()[i] + " IS NULL then " + xt.getColNames()[i]
                    + " "
                    + "when " + meanSize + " = 0  then " + newColName + " + 1"
                    + " when floor((" + newColName + " - " + remainSize + ") / " + meanSize + ") >= "
                    + remainSize + " and "
                    + " (floor((" + newColName + " - " + remainSize + ") / " + meanSize + ") +1) >"
                    + " "
                    + bin_no
                    + " then " + bin_no + " when floor((" + newColName + " - " + remainSize + ") / "
                    + meanSize
                    + ") >= " + remainSize + " then "
                    + " floor((" + newColName + " - " + remainSize + ") / " + meanSize + ") +1"
                    + " else "
                    + " floor(" + newColName + "/(" + meanSize + "+1))+1"
                    + " end";
              }
            } else {
              // Given a width, bin=floor((x-min)/width)+1 with no upper cap. With min 5 and width
              // 2.5, x=9 gives floor(1.6)+1=2.
              step = binningHelper[i].bins_width;
              expr = "floor((" + xt.getColNames()[i] + " - " + min + ")/" + step + ") +1";
            }
          } else if (binningHelper[i].binningType == BinningHelper.BinningType.EQUAL_COUNT) {
            // Equal-count works on the rank column; the formulas subtract 1, so ranks count from
            // 1.
            sortColName = xt.getColNames()[i] + "_rk";
            if (binningHelper[i].record_count == null) {
              // Bin count: the non-missing values are split like the long case above, and ranks
              // past src.count get the fallback. With 10 values and 3 bins, ranks 1–4 give 1, 5–7
              // give 2 and 8–10 give 3.
              long validCount = src.countTotal - src.countMissValue;
              long bin_no = binningHelper[i].bins_number;
              long meanSize = validCount / bin_no;
              long remainSize = validCount % bin_no;
              expr =
                  "case when  " + sortColName + " >" + src.count + " then " + missValue + " when "
                      + meanSize
                      + " = 0  then " + sortColName + " when floor(((" + sortColName + "-1) - "
                      + remainSize + ") / "
                      + meanSize + ") >= " + remainSize + " and " +
                      " (floor(((" + sortColName + "-1) - " + remainSize + ") / " + meanSize
                      + ") +1) >" + bin_no + " then "
                      + bin_no + " when floor(((" + sortColName + "-1) - " + remainSize + ") / "
                      + meanSize
                      + ") >= " + remainSize + " then " +
                      " floor(((" + sortColName + "-1) - " + remainSize + ") / " + meanSize + ") +1"
                      + " else "
                      + " floor((" + sortColName + "-1)/(" + meanSize + "+1))+1"
                      + " end";
            } else {
              // Records per bin k: bin=floor((rank-1)/k)+1. With k 4, ranks 1–4 give 1, 5–8 give 2
              // and 9–10 give 3.
              long equalCount = binningHelper[i].record_count;
              expr =
                  "case when  " + sortColName + " > " + src.count + " then " + missValue + " else "
                      + "floor((" + sortColName + "-1)/" + equalCount + ")+1 "
                      + " end";
            }
          } else if (binningHelper[i].binningType == BinningHelper.BinningType.MEAN_SD) {
            // Bands around the mean coded by signed deviation count, with both edges of the centre
            // band inclusive. With mean 50 and deviation 10, SD1 maps x<40 to -1, 40–60 to 0 and
            // x>60 to 1.
            if (binningHelper[i].sd == BinningHelper.SDType.SD1) {
              expr = "case when " + xt.getColNames()[i] + " < " + (src.mean - src.standardDeviation)
                  + " then -1"
                  + "  when " + xt.getColNames()[i] + " >= " + (src.mean - src.standardDeviation)
                  + " and "
                  + xt.getColNames()[i] + " <= " + (src.mean + src.standardDeviation) + " then 0"
                  + "  when "
                  + xt.getColNames()[i] + " > " + (src.mean + src.standardDeviation) + " then 1"
                  + "  end";
            } else if (binningHelper[i].sd == BinningHelper.SDType.SD2) {
              // SD2 with mean 50 and deviation 10: below 30 gives -2, [30,40) gives -1, [40,60]
              // gives 0, (60,70] gives 1, above 70 gives 2.
              expr = "case when " + xt.getColNames()[i] + " < " + (src.mean - 2 * src
                  .standardDeviation) + " then -2"
                  + "  when " + xt.getColNames()[i] + " >= " + (src.mean - 2 * src
                      .standardDeviation) + " and "
                  + xt.getColNames()[i] + " < " + (src.mean - src.standardDeviation) + " then -1"
                  + "  when " + xt.getColNames()[i] + " >= " + (src.mean - src.standardDeviation)
                  + " and "
                  + xt.getColNames()[i] + " <= " + (src.mean + src.standardDeviation) + " then 0"
                  + "  when " + xt.getColNames()[i] + " > " + (src.mean + src.standardDeviation)
                  + " and "
                  + xt.getColNames()[i] + " <= " + (src.mean + 2 * src.standardDeviation) + " then 1"
                  + "  when " + xt.getColNames()[i] + " > " + (src.mean + 2 * src.standardDeviation)
                  + " then 2"
                  + "  end";
            } else if (binningHelper[i].sd == BinningHelper.SDType.SD3) {
              // SD3 adds outer bands at three deviations; with mean 50 and deviation 10, below 20
              // gives -3 and above 80 gives 3.
              expr = "case when " + xt.getColNames()[i] + " < " + (src.mean - 3 * src
                  .standardDeviation) + " then -3"
                  + "  when " + xt.getColNames()[i] + " >= " + (src.mean - 3 * src
                      .standardDeviation) + " and "
                  + xt.getColNames()[i] + " < " + (src.mean - 2 * src.standardDeviation) + " then -2"
                  + "  when " + xt.getColNames()[i] + " >= " + (src.mean - 2 * src
                      .standardDeviation) + " and "
                  + xt.getColNames()[i] + " < " + (src.mean - src.standardDeviation) + " then -1"
                  + "  when " + xt.getColNames()[i] + " >= " + (src.mean - src.standardDeviation)
                  + " and "
                  + xt.getColNames()[i] + " <= " + (src.mean + src.standardDeviation) + " then 0"
                  + "  when " + xt.getColNames()[i] + " > " + (src.mean + src.standardDeviation)
                  + " and "
                  + xt.getColNames()[i] + " <= " + (src.mean + 2 * src.standardDeviation) + " then 1"
                  + "  when " + xt.getColNames()[i] + " > " + (src.mean + 2 * src.standardDeviation)
                  + " and "
                  + xt.getColNames()[i] + " <= " + (src.mean + 3 * src.standardDeviation) + " then 2"
                  + "  when " + xt.getColNames()[i] + " > " + (src.mean + 3 * src.standardDeviation)
                  + " then 3"
                  + "  end";
            }
          }
          outTableColsExprList.add(expr);
        }
      }
    }
    String[] outTableColsName = new String[outTableColsNameList.size()];
    Class[] outTableColsTypeClass = new Class[outTableColsTypeClassList.size()];
    String[] outTableColsExpr = new String[outTableColsExprList.size()];

    outTableColsName = outTableColsNameList.toArray(outTableColsName);
    outTableColsTypeClass = outTableColsTypeClassList.toArray(outTableColsTypeClass);
    outTableColsExpr = outTableColsExprList.toArray(outTableColsExpr);

    // When ranks were computed, the combined temporary table is the source with no partitions,
    // because the source partitions were applied while building it.
    if (sortColIndexList.size() != 0) {
      transform(sortAppendTemp, null, outTableName, outTablePartition,
          outTableColsName, outTableColsTypeClass, outTableColsExpr, jel);
    } else {
      transform(xt.getTableName(), originalTablePartitions, outTableName, outTablePartition,
          outTableColsName,
          outTableColsTypeClass, outTableColsExpr, jel);
    }

    // Cleanup runs only after the transform returns; if the transform throws, these drops are not
    // reached.
    OdpsTable.dropTempTable(sortTemp);
    OdpsTable.dropTempTable(rankTemp);
    // sortAppendTemp is skipped when it was reassigned to sortTemp, which was already dropped.
    if (!sortAppendTemp.equalsIgnoreCase(sortTemp)) {
      OdpsTable.dropTempTable(sortAppendTemp);
    }
  }
}
