/*
 * Produces distinct-value and frequency tables. For table-backed input it first creates the result
 * table with the needed schema, then runs SQL built by SQLGenerator to fill it. In-memory MTable
 * input is deduplicated in process: a sorted copy is streamed and each row is compared with the
 * previous one. getFreq reuses a frequency table already held in a SummaryResultTable and falls
 * back to a COUNT group-by only when none was computed.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.TableUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

public class FreqStat {

  public static OdpsTable unique(String tableName, String keyColName, String resultTableName) throws Exception {
    return unique(tableName, new String[] { keyColName }, resultTableName, null).getOdpsTable();
  }

  public static void unique(String tableName, String[] keyColName, String resultTableName) throws Exception {
    unique(tableName, keyColName, resultTableName, null);
  }

  public static XTable unique(String tableName, String[] keyColNames, String resultTableName, JobEventListener jel)
      throws Exception {
    return unique(tableName, null, keyColNames, resultTableName,jel);
  }

  public static XTable unique(String tableName,
      ArrayList<OdpsTablePartition> partitionInfos,
      String[] keyColNames, String resultTableName,
      JobEventListener jel) throws Exception {
    OdpsTable otable = new OdpsTable(tableName);
    for (String keyColName : keyColNames) {
      TableUtil.getSelectedColsIndex(otable, keyColName);
    }

    Class[] keyColTypes = new Class[keyColNames.length];
    for (int i = 0; i < keyColNames.length; ++i) {
      keyColTypes[i] = otable.getColClassByName(keyColNames[i]);
    }
    // The result table is created with the key columns and their source types before the SQL runs,
    // so it exists when the generated statement executes.
    OdpsTable.create(resultTableName, keyColNames, keyColTypes);

    String sql = "";
    // A null partition list selects the statement over the whole table; otherwise the listed
    // partitions are passed to the generator.
    if (partitionInfos == null) {
      sql = SQLGenerator.generateDistinct(otable, keyColNames, resultTableName);
    } else {
      sql = SQLGenerator.generateDistinct(otable, partitionInfos, keyColNames, resultTableName);
    }
    SQLExecutor.execSQL(sql, jel);
    return new XTable(new OdpsTable(resultTableName));
  }

  /**
   * Sorts a clone, so the caller's table keeps its row order, then emits each key tuple once in
   * sorted order. For example, sorted keys a, a, b give the output rows a and b.
   */
  public static XTable unique(MTable mt, String[] keyColNames, String resultTableName, JobEventListener jel)
      throws Exception {
    int[] idxGroup = new int[keyColNames.length]; // 排序列
    // 找到排序列在列名中的索引
    for(int i = 0; i < keyColNames.length; i++) {
      idxGroup[i] = OrderStat.findIndexFromName(mt,keyColNames[i]);
    }

    String[] colNames = mt.getColNames();
    Class[] colTypes = mt.getColTypes();

    Class[] colTypesKey = new Class[idxGroup.length];
    for (int i = 0; i < idxGroup.length; ++i) {
      colTypesKey[i] = colTypes[idxGroup[i]];
    }

    // Order 1 for every key column is given to both the sort and the comparator. Rows with equal
    // keys therefore sit next to each other and compare as equal.
    int[] sortOrders = new int[keyColNames.length]; // 各排序列的排序方式
    for (int i = 0; i < sortOrders.length; i++) {
      sortOrders[i] = 1;
    }

    ArrayList record = new ArrayList(); // 从输入表读到的一条记录
    // The indexes in idxGroup point into the full row, which is why the full colTypes is passed
    // rather than colTypesKey.
    Record_Comparator rc = new Record_Comparator(idxGroup,colTypes,sortOrders); // 设置比较器
    MTable mt_clone = mt.clone();
    OrderStat.sortMTable(mt_clone, keyColNames, sortOrders); // 对 mt_clone 中的数据进行排序

    XTable xtOut = new XTable(MTable.creatMTable(keyColNames, colTypesKey));
    MTableInputStream xis = new MTableInputStream(mt_clone);
    MTableOutputStream xos = new MTableOutputStream(xtOut.getMTable());

    // The first row has nothing to compare with, so its key is written unconditionally.
    xis.read(record);
    ArrayList recordOut = new ArrayList();
    // 写入输出表第一条记录
    for(int i : idxGroup){
      recordOut.add(record.get(i));
    }
    xos.write(recordOut);

    // A fresh list is allocated so that the next read does not fill the list lastRecord refers to.
    ArrayList lastRecord = record;
    record = new ArrayList();
    recordOut = new ArrayList();
    // 逐行读出输入表的记录，调用 write 方法
    while(xis.read(record)){
      // When write reports a duplicate, lastRecord stays the first row of that key and the same
      // list is handed to the next read.
      if(write(xos, lastRecord, record, idxGroup,rc)){
        lastRecord = record;
        record = new ArrayList();
      }
    }

    xis.close();
    xos.close();

    return xtOut;
  }

  /**
   * Projects record onto the key indexes and writes it only when rc finds it different from
   * lastRecord. The return value tells the caller whether record became the new reference row.
   */
  private static boolean write(MTableOutputStream xos, ArrayList lastRecord, ArrayList record, int[] idx,
      Record_Comparator rc) throws IOException, Exception {
    // 只有 lastRecord 与当前 record 不等，才写入输出表中
    if(rc.compare(lastRecord,record)==0)
      return false;
    ArrayList recordOut = new ArrayList();

    for(int i = 0 ; i < idx.length ; i++){
      recordOut.add(record.get(idx[i]));
    }

    xos.write(recordOut);

    return true;
  }

  public static XTable getFreq(XTable xt,
      SummaryResultTable srt, String colName) throws Exception {
    return getFreq(xt, srt, colName, null);
  }

  public static XTable getFreq(XTable xt,
      SummaryResultTable srt, String colName, JobEventListener jel) throws Exception {
    return getFreq(xt, null, srt, colName, jel);
  }

  public static XTable getFreq(XTable xt,
      ArrayList<OdpsTablePartition> partitionInfos,
      SummaryResultTable srt, String colName, JobEventListener jel) throws Exception {
    // srt is consulted only when one is given. If the column's summary already holds frequencies,
    // that table is returned in memory without any SQL.
    int idx = srt == null ? -1 : srt.findIndex(colName);
    if (srt != null && srt.src[idx].hasFreq()) {
      MTable mt = srt.src[idx].getFrequencyTable();
      return new XTable(mt);
    }
    else{
      // Without cached frequencies only table-backed input is handled; any other input throws an
      // Exception with no message.
      if(xt.isOdpsTable()){
        String resultTableName = XLibSession.getTempTableName();
        String[] myNames = new String[] { colName };
        ArrayList<String[]> funcList = new ArrayList<String[]>();
        // Each funcList entry pairs an aggregate name with its column, here COUNT over the grouped
        // column itself.
        String[] t = new String[2];
        t[0] = "COUNT";
        t[1] = colName;
        funcList.add(t);
        String sql = "";
        if (partitionInfos == null) {
          sql = SQLGenerator.generateGroupby(xt.getOdpsTable(),
              myNames, funcList, resultTableName);
        } else {
          sql = SQLGenerator.generateGroupby(xt.getOdpsTable(),
              partitionInfos, myNames, funcList, resultTableName);
        }

        OdpsTable otable = xt.getOdpsTable();
        // 结果表结构：原列及其计数列
        String[] colNames = new String[2];
        colNames[0] = colName;
        colNames[1] = "count";
        Class[] colTypes = new Class[2];
        colTypes[0] = otable.getColClassByName(colName);
        colTypes[1] = Long.class;
        // The result table must exist before the statement runs. The count column is typed Long
        // whatever the value column's type.
        OdpsTable.create(resultTableName, colNames, colTypes);
        SQLExecutor.execSQL(sql, jel);
        return new XTable(new OdpsTable(resultTableName));
      }
      else{
        throw new Exception();
      }
    }
  }

  /**
   * Writes a summary column's cached frequency table to outTableName and returns true. It returns
   * false without writing when no frequencies were computed.
   */
  public static Boolean getFreq(SummaryResultTable srt, String colName,
      String outTableName) throws Exception {
    if (srt.col(colName).hasFreq()) {
      MTable mt = srt.col(colName).getFrequencyTable();
      OdpsTableWriter.write(outTableName, mt);
      return true;
    } else {
      return false;
    }
  }

  public static XTable getFreq(String tableName,
      String colName, String resultTableName) throws Exception {
    return getFreq(tableName, colName, resultTableName, System.out);
  }

  public static XTable getFreq(String tableName,
      String colName, String resultTableName, PrintStream ps) throws Exception {
    return getFreq(tableName, colName, resultTableName, null, ps);
  }

  public static XTable getFreq(String tableName,
      String colName, String resultTableName, String filter, PrintStream ps) throws Exception {
	// The column name is lowercased before it is used in the SQL, the result schema and the type
	// lookup.
	colName = colName.toLowerCase();
    String[] myNames = new String[] { colName };
    ArrayList<String[]> funcList = new ArrayList<String[]>();
    String[] t = new String[2];
    t[0] = "COUNT";
    t[1] = colName;
    funcList.add(t);
    String sql = SQLGenerator.generateGroupby(
        new OdpsTable(tableName), filter, myNames, funcList, resultTableName);

    JobEventListener jel = null;
    OdpsTable otable = new OdpsTable(tableName);
    // 结果表结构：原列及其计数列
    String[] colNames = new String[2];
    colNames[0] = colName;
    colNames[1] = "count";
    Class[] colTypes = new Class[2];
    colTypes[0] = otable.getColClassByName(colName);
    colTypes[1] = Long.class;
    // This check comes after the SQL is generated but before the result table is created, so an
    // unknown column creates no table.
    if (colTypes[0] == null) {
      throw new Exception("Column Name [" + colName + "] not exist!");
    }
    OdpsTable.create(resultTableName, colNames, colTypes);

    SQLExecutor.execSQL(sql, ps, jel);
    return new XTable(new OdpsTable(resultTableName));
  }
}
