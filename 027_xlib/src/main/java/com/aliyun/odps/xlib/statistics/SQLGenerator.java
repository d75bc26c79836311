/*
 * Builds the text of ODPS SQL statements that write aggregate, top-N or distinct results into a
 * result table with INSERT OVERWRITE; nothing here runs the SQL. Each static method assembles one
 * statement in a local StringBuilder, so the methods share no state and may be called in any
 * order. Overloads that take a list of partitions turn each partition's condition into an
 * OR-joined WHERE clause. Every statement ends with a semicolon, and column names, function names
 * and filters are copied into the text as given.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;

import java.util.ArrayList;

class SQLGenerator {

  // each entry of comandFuncList is {function, column}; results are aliased as function_column
  public static String generateGroupby(OdpsTable table, String[] groupedCols,
      ArrayList<String[]> comandFuncList, String resultTableName) throws Exception {
    StringBuilder sb = new StringBuilder();
    int n = comandFuncList.size();
    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT ");
    for (int i = 0; i < groupedCols.length; i++) {
      String colname = groupedCols[i];
      sb.append(colname);
      if (i != groupedCols.length - 1) {
        sb.append(", ");
      }
    }

    for (int i = 0; i < n; i++) {
      // Each aggregate is preceded by a comma, which joins it to the grouped columns already
      // written; the grouped-column loop itself adds no trailing comma.
      sb.append(",");

      String func = comandFuncList.get(i)[0];
      String col = comandFuncList.get(i)[1];
      // Sample variance as SUM(x*x)/(n-1) - SUM(x)^2/(n-1)/n. For x = 1, 2, 3: 14/2 - 36/2/3 = 7 -
      // 6 = 1. The CASE returns 0 when only one value is counted, so the n-1 divisors are never
      // zero.
      if (func.toLowerCase().equals("var")) {
        sb.append("case when ").append("count(").append(col).append(")=1 then 0 ")
            .append("else ").append("SUM(").append(col).append("*").append(col).append(
                ")/(COUNT(").append(col).append(")-1)-SUM(").append(col).append(")*SUM(")
            .append(col).append(")/(COUNT(").append(col).append(")-1)/COUNT(").append(col)
            .append(")");
      } else if (func.toLowerCase().equals("count")) {
        // COUNT is written as func(*), so it counts every row in the group, including rows where
        // col is null; col is used only in the alias.
        sb.append(func).append("(*)");
      } else {
        sb.append(func).append("(").append(col).append(")");
      }
      // The variance branch left its CASE open, so it must be closed with END before the alias.
      if (func.toLowerCase().equals("var")) {
        sb.append(" end as ");
      } else {
        sb.append(" as ");
      }
      // The alias is the function name as given, an underscore and the column, e.g.
      // {"avg","price"} gives avg_price.
      sb.append(func);
      sb.append("_");
      sb.append(col);
    }
    sb.append(" FROM ").append(table.getTableName());
    sb.append(" GROUP BY ");
    sb.append(groupedCols[0]);
    for (int i = 1; i < groupedCols.length; i++) {
      sb.append(", ");
      sb.append(groupedCols[i]);
    }
    sb.append(";");

    return sb.toString();
  }

  /**
   * Same statement shape, with an optional WHERE filter placed before GROUP BY, and no aliases on
   * the aggregates. A null filter omits the WHERE clause.
   */
  public static String generateGroupby(OdpsTable table, String filter, String[] groupedCols,
      ArrayList<String[]> comandFuncList, String resultTableName) {
    StringBuilder sb = new StringBuilder();

    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT ");
    for (int i = 0; i < groupedCols.length; i++) {
      String colname = groupedCols[i];
      sb.append(colname);
      if (i != groupedCols.length - 1) {
        sb.append(", ");
      }
    }

    for (int i = 0; i < comandFuncList.size(); i++) {
      sb.append(",");
      // \todo func and col num should be consistent
      String func = comandFuncList.get(i)[0];
      String col = comandFuncList.get(i)[1];
      // Here only the exact uppercase string "VAR" selects the variance formula, and the formula
      // is written without the single-row CASE. A lowercase "var" falls through to the generic
      // branch and is written as var(col).
      if (func.equals("VAR")) {
        sb.append("SUM(").append(col).append("*").append(col).append(")/(COUNT(")
            .append(col).append(")-1)-SUM(").append(col).append(")*SUM(").append(col)
            .append(")/(COUNT(").append(col).append(")-1)/COUNT(").append(col)
            .append(")");
      } else if (func.toLowerCase().equals("count")) {
        sb.append(func).append("(*)");
      } else {
        sb.append(func).append("(").append(col).append(")");
      }
    }
    sb.append(" FROM ");
    sb.append(table.getTableName());
    if (filter != null) {
      sb.append(" where ");
      sb.append(filter);
    }
    sb.append(" GROUP BY ");
    sb.append(groupedCols[0]);
    for (int i = 1; i < groupedCols.length; i++) {
      sb.append(", ");
      sb.append(groupedCols[i]);
    }
    sb.append(";");

    return sb.toString();
  }

  /**
   * Selects every column of the table, in getColNames order, sorts by the key columns and keeps
   * the first N rows. The table must have at least one column, because the last name is appended
   * outside the loop.
   */
  public static String generateTopN(OdpsTable table, int N, String[] keyColNames,
      String[] monotonicity, String resultTableName) {
    StringBuilder sb = new StringBuilder();

    String[] colsName = table.getColNames();

    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT ");
    for (int i = 0; i < colsName.length - 1; i++) {
      sb.append(colsName[i]).append(",");
    }
    sb.append(colsName[colsName.length - 1]);
    sb.append(" FROM ").append(table.getTableName());
    sb.append(" order by ");
    for (int i = 0; i < keyColNames.length; i++) {
      sb.append(keyColNames[i]);
      sb.append(" ");
      // monotonicity is read in step with keyColNames and must be at least as long. "+" gives asc
      // and any other value gives desc, so keys {a,b} with {"+","-"} produce "order by a asc,b
      // desc".
      if (monotonicity[i].equals("+")) {
        sb.append("asc");
      } else {
        sb.append("desc");
      }
      if (i != keyColNames.length - 1) {
        sb.append(",");
      }
    }
    sb.append(" LIMIT ");
    sb.append(N);
    sb.append(";");

    return sb.toString();
  }

  /**
   * Top-N restricted to the given partitions. partitionInfos must not be empty, because its first
   * element is read without a check.
   */
  public static String generateTopN(OdpsTable table,
      ArrayList<OdpsTablePartition> partitionInfos, int N, String[] keyColNames,
      String[] monotonicity, String resultTableName) {
    StringBuilder sb = new StringBuilder();

    String[] colsName = table.getColNames();

    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT ");
    for (int i = 0; i < colsName.length - 1; i++) {
      sb.append(colsName[i]).append(",");
    }
    sb.append(colsName[colsName.length - 1]);
    sb.append(" FROM ").append(table.getTableName());
    sb.append(" WHERE ");
    // The partition conditions are joined with OR, so a row from any listed partition qualifies,
    // and the sort and LIMIT run over all of them together.
    sb.append(partitionInfos.get(0).getPatitionCondition());
    for (int i = 1; i < partitionInfos.size(); i++) {
      sb.append(" OR ");
      sb.append(partitionInfos.get(i).getPatitionCondition());
    }
    sb.append(" order by ");
    for (int i = 0; i < keyColNames.length; i++) {
      sb.append(keyColNames[i]);
      sb.append(" ");
      if (monotonicity[i].equals("+")) {
        sb.append("asc");
      } else {
        sb.append("desc");
      }
      if (i != keyColNames.length - 1) {
        sb.append(",");
      }
    }
    sb.append(" LIMIT ");
    sb.append(N);
    sb.append(";");

    return sb.toString();
  }

  /**
   * Group-by over the listed partitions, with the WHERE clause built from OR-joined partition
   * conditions. Both partitionInfos and groupedCols must be non-empty.
   */
  public static String generateGroupby(OdpsTable table,
      ArrayList<OdpsTablePartition> partitionInfos, String[] groupedCols,
      ArrayList<String[]> comandFuncList, String resultTableName) {
    StringBuilder sb = new StringBuilder();

    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT ");
    for (int i = 0; i < groupedCols.length; i++) {
      String colname = groupedCols[i];
      sb.append(colname);
      if (i != groupedCols.length - 1) {
        sb.append(", ");
      }
    }

    int n = comandFuncList.size();
    for (int i = 0; i < n; i++) {
      sb.append(",");
      // \todo func and col num should be consistent
      String func = comandFuncList.get(i)[0];
      String col = comandFuncList.get(i)[1];
      if (func.equals("VAR")) {
        sb.append("SUM(").append(col).append("*").append(col).append(")/(COUNT(")
            .append(col).append(")-1)-SUM(").append(col).append(")*SUM(").append(col)
            .append(")/(COUNT(").append(col).append(")-1)/COUNT(").append(col)
            .append(")");
      } else if (func.toLowerCase().equals("count")) {
        sb.append(func).append("(*)");
      } else {
        sb.append(func).append("(").append(col).append(")");
      }
    }

    sb.append(" FROM ");
    sb.append(table.getTableName());

    sb.append(" WHERE ");
    sb.append(partitionInfos.get(0).getPatitionCondition());
    for (int i = 1; i < partitionInfos.size(); i++) {
      sb.append(" OR ");
      sb.append(partitionInfos.get(i).getPatitionCondition());
    }


    sb.append(" GROUP BY ");
    sb.append(groupedCols[0]);
    for (int i = 1; i < groupedCols.length; i++) {
      sb.append(", ");
      sb.append(groupedCols[i]);
    }
    sb.append(";");

    return sb.toString();
  }

  /**
   * Writes into one partition of the result table. The partition text goes into PARTITION(...), is
   * added as a column at the end of the SELECT list, and is added to the GROUP BY. This is the
   * only partitioned overload that skips the WHERE clause when partitionInfos is null or empty.
   */
  public static String generateGroupby(OdpsTable table,
      ArrayList<OdpsTablePartition> partitionInfos, String[] groupedCols,
      ArrayList<String[]> comandFuncList, String resultTableName, String partition) {
    StringBuilder sb = new StringBuilder();

    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" partition(");
    sb.append(partition);
    sb.append(") ");
    sb.append(" SELECT ");
    for (int i = 0; i < groupedCols.length; i++) {
      String colname = groupedCols[i];
      sb.append(colname);
      if (i != groupedCols.length - 1) {
        sb.append(", ");
      }
    }

    for (int i = 0; i < comandFuncList.size(); i++) {
      sb.append(",");
      // \todo func and col num should be consistent
      String func = comandFuncList.get(i)[0];
      String col = comandFuncList.get(i)[1];
      if (func.equals("VAR")) {
        sb.append("SUM(").append(col).append("*").append(col).append(")/(COUNT(")
            .append(col).append(")-1)-SUM(").append(col).append(")*SUM(").append(col)
            .append(")/(COUNT(").append(col).append(")-1)/COUNT(").append(col)
            .append(")");
      } else if (func.toLowerCase().equals("count")) {
        sb.append(func).append("(*)");
      } else {
        sb.append(func).append("(").append(col).append(")");
      }
    }
    // The partition expression is selected and grouped on as well, so the statement carries it
    // through the aggregation.
    sb.append(",");
    sb.append(partition);

    sb.append(" FROM ");
    sb.append(table.getTableName());
    if (partitionInfos != null && !partitionInfos.isEmpty()) {
      sb.append(" WHERE ");
      sb.append(partitionInfos.get(0).getPatitionCondition());
      for (int i = 1; i < partitionInfos.size(); i++) {
        sb.append(" OR ");
        sb.append(partitionInfos.get(i).getPatitionCondition());
      }
    }

    sb.append(" GROUP BY ");
    sb.append(groupedCols[0]);
    for (int i = 1; i < groupedCols.length; i++) {
      sb.append(", ");
      sb.append(groupedCols[i]);
    }
    sb.append(", ");
    sb.append(partition);
    sb.append(";");

    return sb.toString();
  }

  /**
   * Writes the distinct combinations of groupedCols from the whole table.
   */
  public static String generateDistinct(OdpsTable table, String[] groupedCols, String resultTableName) {
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT DISTINCT ");
    for (int i = 0; i < groupedCols.length; i++) {
      String colname = groupedCols[i];
      sb.append(colname);
      if (i != groupedCols.length - 1) {
        sb.append(", ");
      }
    }
    sb.append(" FROM ").append(table.getTableName());
    sb.append(";");
    return sb.toString();
  }

  /**
   * Distinct combinations within the OR-joined partitions. The list must be non-empty.
   */
  public static String generateDistinct(OdpsTable table,
      ArrayList<OdpsTablePartition> partitionInfos, String[] groupedCols,
      String resultTableName) {
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT OVERWRITE TABLE ");
    sb.append(resultTableName);
    sb.append(" SELECT DISTINCT ");
    for (int i = 0; i < groupedCols.length; i++) {
      String colname = groupedCols[i];
      sb.append(colname);
      if (i != groupedCols.length - 1) {
        sb.append(", ");
      }
    }
    sb.append(" FROM ").append(table.getTableName());
    sb.append(" WHERE ");
    sb.append(partitionInfos.get(0).getPatitionCondition());
    for (int i = 1; i < partitionInfos.size(); i++) {
      sb.append(" OR ");
      sb.append(partitionInfos.get(i).getPatitionCondition());
    }
    sb.append(";");
    return sb.toString();
  }
}
