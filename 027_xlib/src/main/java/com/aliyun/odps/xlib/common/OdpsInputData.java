/*
 * Describes one ODPS table used as algorithm input. It checks the name, runs a remote count job to
 * get per-partition record counts and an MD5, and records which columns are used. Every
 * constructor funnels into init, which fills row, col, nonZero, type and format. With the matrix
 * flag, init may instead read those sizes from the table's "part=matrixconf" partition. After
 * construction, setSelectedColsIndex can change the column set and recomputes col and nonZero for
 * table data, and toJson passes the shape, locations and column indexes to job code as a JSON
 * string.
 */
package com.aliyun.odps.xlib.common;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class OdpsInputData {
  /**
   * The shape fields start at -1 and are set by init; for table data nonZero is simply row times
   * col.
   */
  private long row = -1;
  private long col = -1;
  private long nonZero = -1;

  /**
   * Becomes "dense", "diag" or "sparse" once init has run.
   */
  private String type = "null";
  private String tableName = null;
  /**
   * Indexes into the original table's columns; null for matrix data whose shape came from the
   * config partition.
   */
  private int[] selectedColsIndex = null;
  private String projectDBLocation = null;
  /**
   * The folder passed to the count job, kept so that toJson can hand it on.
   */
  private String cFileList = null;

  /**
   * The sum of the per-partition counts; it stays 0 when the count reports an empty table or a
   * missing partition.
   */
  private long recordCount = -1;
  /**
   * Keeps partitions in the order the count job reported them; rows of an unpartitioned table are
   * counted but not keyed.
   */
  private LinkedHashMap<String, Long> partitionCount = null;
  private String md5 = null;

  /**
   * Only init changes this; everything else treats the data as TABLE.
   */
  OdpsDataFormat format = OdpsDataFormat.TABLE;

  /**
   * 创建OdpsInputData对象
   *
   * @param inputTableName
   * @throws Exception
   */
  public OdpsInputData(String inputTableName) throws Exception {
    // Reads every column and partition as plain table data, without the matrix check.
    this(inputTableName,false);
  }

  public OdpsInputData(String inputTableName,boolean asMatrixData) throws Exception {
    init(inputTableName, null, null, asMatrixData);
  }

  /**
   * 创建OdpsInputData对象, 输入数据的partitions，选择全部列
   *
   * @param inputTableName
   * @param selectedPartitions
   * @throws Exception
   */
  public OdpsInputData(String inputTableName, String[] selectedPartitions) throws Exception {
    init(inputTableName, selectedPartitions, null, false);
  }

  /**
   * 创建OdpsInputData对象，输入数据的partition，并设置选中的column的索引，此索引是原始表中的索引
   *
   * @param inputTableName
   * @param selectedPartitions
   * @param selectedColsIndex
   * @throws Exception
   */
  public OdpsInputData(String inputTableName, String[] selectedPartitions,
      int[] selectedColsIndex) throws Exception {
    init(inputTableName, selectedPartitions, selectedColsIndex, false);
  }

  /**
   * 创建OdpsInputData对象，输入数据的partition，并设置选中的column的名称
   *
   * @param inputTableName
   * @param selectedPartitions
   * @param selectedColsName
   * @throws Exception
   */
  public OdpsInputData(String inputTableName, String[] selectedPartitions,
      String[] selectedColsName) throws Exception {
    // Column names are turned into original-table indexes here, so init only ever sees indexes.
    init(inputTableName, selectedPartitions,
        TableUtil.getSelectedColsIndex(inputTableName, selectedColsName),false);
  }

  /**
   * 初始化主要流程
   *
   * @param inputTableName
   * @param selectedPartitions
   * @param inputSelectedColsIndex
   * @param isMatrixData
   * @throws Exception
   */
  private void init(String inputTableName, String[] selectedPartitions,
      int[] inputSelectedColsIndex,boolean isMatrixData) throws Exception {
    // 检查表名是否合法
    if (TableUtil.isLegalTableName(inputTableName) == false) {
      throw new Exception(inputTableName + " is an illegal table name!");
    }

    // 检查是否为View
    OdpsTable ot = new OdpsTable(inputTableName);
    // Views are rejected before any count job is started.
    if (ot.isVirtualView()) {
      throw new Exception("do not support view yet");
    }
    String partitionsInfoStr = "";
    // Builds a comma list with a trailing comma, e.g. {"ds=1","ds=2"} gives "ds=1,ds=2,"; a null
    // or empty array gives "" and the whole table is counted.
    if (selectedPartitions != null && selectedPartitions.length > 0) {
      for (String part : selectedPartitions) {
        partitionsInfoStr += part;
        partitionsInfoStr += ",";
      }
    }

    // The name is lowercased before use; a "proj.tbl" name is counted under proj, and a bare name
    // under the session project.
    tableName = inputTableName.toLowerCase();
    String[] strs = tableName.split("\\.");
    String targetProject = "";
    if (strs.length == 2) {
      targetProject = strs[0];
    } else {
      targetProject = OdpsSession.getPROJECT_NAME();
    }

    // 通过count任务获取数据的记录数和MD5
    this.projectDBLocation = TableUtil.getTableLocation(tableName, true);
    // Each object gets a fresh count folder because getXLibCountResultFolder ends in a random
    // UUID; the project name is appended below it.
    String cFileListLocation = this.getXLibCountResultFolder() + targetProject + "/";
    String countStr = this.CountMd5Str(tableName, partitionsInfoStr, cFileListLocation);
    this.cFileList = cFileListLocation;

    partitionCount = new LinkedHashMap<String, Long>();
    recordCount = 0;

    // The count string has the form "partition,count;...;md5". For example, "ds=1,10;ds=2,5;h"
    // gives partitionCount {ds=1:10, ds=2:5}, recordCount 15 and md5 "h". An empty string or the
    // empty-table message leaves recordCount at 0 and md5 null.
    if (!"This is a empty table!".equals(countStr) && !countStr.isEmpty()) {
      String[] calcResults = countStr.split(";");
      if (calcResults.length > 0) {
        this.md5 = calcResults[calcResults.length - 1].trim();
        for (int i = 0; i < calcResults.length - 1; i++) {
          String[] partitions = calcResults[i].split(",");

          // A count field that is not a number makes Long.parseLong throw out of the constructor.
          long pCount = Long.parseLong(partitions[1]);
          // An unpartitioned table reports a blank partition name, e.g. ",7;h", which adds 7 to
          // recordCount but no map entry.
          if (!partitions[0].trim().isEmpty()) {
            partitionCount.put(partitions[0].trim(), pCount);
          }

          recordCount += pCount;
        }
      }
    }

    OdpsTable otable = new OdpsTable(tableName);
    List<Column> cols = otable.getColumns();
    // Without a selection, every column from getColumns is used, in table order.
    if (null == inputSelectedColsIndex) {
      selectedColsIndex = new int[cols.size()];
      for (int i = 0; i < cols.size(); i++) {
        selectedColsIndex[i] = i;
      }
    } else {
      List<Integer> selectedColsIndexList = new ArrayList<Integer>();
      for (int i = 0; i < inputSelectedColsIndex.length; i++) {
        // A repeated index, e.g. {0,2,0}, is rejected before anything is copied; index ranges are
        // not checked here.
        if (selectedColsIndexList.contains(inputSelectedColsIndex[i])) {
          throw new Exception("it has duplicate cols!");
        } else {
          selectedColsIndexList.add(inputSelectedColsIndex[i]);
        }
      }
      selectedColsIndex = new int[inputSelectedColsIndex.length];
      System
          .arraycopy(inputSelectedColsIndex, 0, selectedColsIndex, 0, inputSelectedColsIndex.length);
    }

    // 设置基本属性
    row = recordCount;
    // For table data the shape is records by selected columns, e.g. 15 records and 3 columns give
    // nonZero 45.
    col = selectedColsIndex.length;
    nonZero = row * col;
    type = "dense";

    //判断它是否为matrix格式输出
    if (isMatrixData) {
      // Starts as TABLE and becomes MATRIX only if the table has the single column "val" and
      // exactly one of the partition sets OdpsOutputData writes in matrix form: all four matrix
      // parts, conf with data, or conf with row.
      format = OdpsDataFormat.TABLE;
      if (cols.size() == 1 && cols.get(0).getName().equals("val")) {
        if (null != partitionCount && partitionCount.size() == 4 && partitionCount.containsKey("part=matrixcol") &&
            partitionCount.containsKey("part=matrixconf") && partitionCount.containsKey("part=matrixdata") &&
            partitionCount.containsKey("part=matrixrow")) {
          format = OdpsDataFormat.MATRIX;
        }

        if (null != partitionCount && partitionCount.size() == 2 && partitionCount.containsKey("part=matrixconf") &&
            partitionCount.containsKey("part=matrixdata") ) {
          format = OdpsDataFormat.MATRIX;
        }

        if (null != partitionCount && partitionCount.size() == 2 && partitionCount.containsKey("part=matrixconf") &&
                partitionCount.containsKey("part=matrixrow") ) {
          format = OdpsDataFormat.MATRIX;
        }
      }

      if (OdpsDataFormat.MATRIX == format) {
        // Reads the whole conf partition into memory before checking its size. Fewer than four
        // rows leaves the table-derived shape in place even though format is MATRIX.
        OdpsTableReader otr = new OdpsTableReader(otable, "part=matrixconf", 100);
        ArrayList<List<Object>> buf = new ArrayList<List<Object>>();
        List<Object> rec = null;
        while ((rec = otr.next()) != null) {
          buf.add(rec);
        }
        otr.close();

        // 配置分区依次为: 类型, 行数, 列数, 非零元素数
        if (buf.size() >= 4) {
          // Values are stored as Double, so they are unboxed and then narrowed; code 1 is dense, 2
          // is diag, and any other code is sparse.
          int enumType = (int) (double) (Double) (buf.get(0).get(0));
          if (1 == enumType) {
            this.type = "dense";
          } else if (2 == enumType) {
            this.type = "diag";
          } else {
            this.type = "sparse";
          }

          this.row = (long) (double) (Double)buf.get(1).get(0);
          this.col = (long) (double) (Double)buf.get(2).get(0);
          this.nonZero = (long) (double) (Double)buf.get(3).get(0);
          // Matrix data carries no column selection, which is why setSelectedColsIndex later
          // refuses one.
          this.selectedColsIndex = null;
        }
      } else {
        // The matrix check failed, so the data is a table. By default only columns that are
        // neither STRING nor DATETIME are kept, e.g. column types (string, double, bigint,
        // datetime) give {1, 2}.
        if (null == inputSelectedColsIndex) {
          int m = 0;
          for (int i = 0; i < cols.size(); i++) {
            if (! cols.get(i).getType().equals(OdpsType.STRING) && ! cols.get(i).getType().equals(OdpsType.DATETIME)) {
              m++;
            }
          }
          selectedColsIndex = new int[m];
          int k = 0;
          for (int i = 0; i < cols.size(); i++) {
            if (! cols.get(i).getType().equals(OdpsType.STRING) && ! cols.get(i).getType().equals(OdpsType.DATETIME)) {
              selectedColsIndex[k] = i;
              k++;
            }
          }
        } else {
          selectedColsIndex = new int[inputSelectedColsIndex.length];
          System.arraycopy(selectedColsIndex, 0, inputSelectedColsIndex, 0, inputSelectedColsIndex.length);
        }

        // 设置基本属性
        row = recordCount;
        // Recomputed because this branch may have narrowed the selection, e.g. 15 records with {1,
        // 2} give col 2 and nonZero 30.
        col = selectedColsIndex.length;
        nonZero = row * col;
        type = "dense";
      }
    }
  }

  /**
   * 获得count结果的放置的目录
   *
   * @return
   */
  private static String getXLibCountResultFolder() {
    // Builds "/xlib/count/Y/M/D/H/MIN/<uuid>/" from the local clock. Calendar months start at 0,
    // hence the +1, and the trailing UUID, with dashes turned into underscores, keeps two calls in
    // the same minute apart.
    Calendar cal = Calendar.getInstance();
    StringBuilder sbd = new StringBuilder();
    sbd.append("/xlib/count/");
    sbd.append(cal.get(Calendar.YEAR));
    sbd.append("/");
    sbd.append(cal.get(Calendar.MONTH) + 1);
    sbd.append("/");
    sbd.append(cal.get(Calendar.DAY_OF_MONTH));
    sbd.append("/");
    sbd.append(cal.get(Calendar.HOUR_OF_DAY));
    sbd.append("/");
    sbd.append(cal.get(Calendar.MINUTE));
    sbd.append("/");
    sbd.append(UUID.randomUUID().toString().replaceAll("-", "_"));
    sbd.append("/");
    return sbd.toString();
  }

  /**
   * 获得checkpoint prefix
   *
   * @return
   */
  public static String getMpiCheckpointPrefix() {
    // Returns "checkpointdir:<folder>;" with a new unique folder on each call.
    String checkpointKey = "checkpointdir";
    String checkpointDir = getXLibCountResultFolder();
    return checkpointKey + ":" + checkpointDir + ";";
  }

  /**
   * 内部函数，利用Count过程获取数据的MD5
   *
   * @param tableName
   * @param partitionsInfoStr
   * @param cFileListLocation
   * @return
   * @throws Exception
   */
  private static String CountMd5Str(String tableName, String partitionsInfoStr,
      String cFileListLocation) throws Exception {
    // Runs the "count" task synchronously; the first slot of calcResult carries either the count
    // string or the error text.
    int max_retry_time = 3;
    if (null == partitionsInfoStr) {
      partitionsInfoStr = "";
    } else {
      partitionsInfoStr = partitionsInfoStr.trim();
    }
    if (null == tableName || null == cFileListLocation || tableName.trim().length() == 0
        || cFileListLocation.trim().length() == 0) {
      throw new RuntimeException();
    }
    String cmd = "";
    // The command is "folder table", with the partition comma list appended as a third argument
    // when partitions were given.
    if (partitionsInfoStr.length() != 0) {
      cmd = cFileListLocation.trim() + " " + tableName.trim() + " " + partitionsInfoStr;
    } else {
      cmd = cFileListLocation.trim() + " " + tableName.trim();
    }

    String[] calcResult = new String[1];

    // Only the job-status failure is retried, for up to three runs in all; any other failure ends
    // the loop at once.
    for (int i = 0; i < max_retry_time; i++) {
      Instance.TaskStatus result = XLibExecutor.syncExec("count", cmd, tableName, null, calcResult);

      if (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) {
        return calcResult[0];
      } else {
        // A missing directory or partition is read as an empty result, which init turns into zero
        // records.
        if (calcResult[0].contains("Partition Function:ParseDirectory Error:Pangu directory") || calcResult[0].contains("Count fail - partition not exsit")) {
            return "";
        }
        if (calcResult[0].contains("Get fuxi job status fail")) {
          continue;
        } else {
          throw new Exception(calcResult[0]);
        }
      }
    }

    // Reached only after three job-status failures, and reports the last error text.
    throw new Exception(calcResult[0]);
  }

  /**
   * 转为json字符串
   *
   * @return
   */
  public String toJson() {
    // The JSON mirrors the shape fields but leaves out md5, the counts and format, and keeps only
    // the part after the dot of a "proj.tbl" name.
    OdpsInputDataJsonInfo sinfo = new OdpsInputDataJsonInfo();
    sinfo.row = this.row;
    sinfo.col = this.col;
    sinfo.nonZero = this.nonZero;
    sinfo.type = this.type;
    sinfo.selectedColsIndex = this.selectedColsIndex;
    sinfo.projectDBLocation = this.projectDBLocation;
    sinfo.cFileList = this.cFileList;
    if (this.tableName.contains(".")) {
      sinfo.tableName = this.tableName.split("\\.")[1];
    } else {
      sinfo.tableName = this.tableName;
    }
    return sinfo.toJson();
  }

  /**
   * 获得列的个数
   *
   * @return
   */
  public long getColSize() {
    return this.col;
  }

  /**
   * 获得行的个数
   *
   * @return
   */
  public long getRowSize() {
    return this.row;
  }

  /**
   * 设置输入中的列的索引
   *
   * @param selectedColsIndex
   * 被选中 的列的索引
   * @throws Exception
   */
  public void setSelectedColsIndex(int[] selectedColsIndex) throws Exception {
    // Only table data can be reselected; null restores all columns, and col and nonZero are
    // recomputed from the unchanged row count.
    if(format==OdpsDataFormat.TABLE) {
      if (null == selectedColsIndex) {
        OdpsTable otable = new OdpsTable(tableName);
        List<Column> cols = otable.getColumns();
        this.selectedColsIndex = new int[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
          this.selectedColsIndex[i] = i;
        }
      } else {
        // The caller's array is copied, so later writes to it do not affect this object.
        this.selectedColsIndex = new int[selectedColsIndex.length];
        System.arraycopy(selectedColsIndex, 0, this.selectedColsIndex, 0,
                selectedColsIndex.length);
      }

      col = this.selectedColsIndex.length;
      nonZero = row * col;
    }else if(format==OdpsDataFormat.MATRIX && selectedColsIndex!=null){
      // For matrix data a null selection is accepted and changes nothing, while a non-null one
      // throws.
      throw new Exception("Matrix should not set the selected cols");
    }
  }

  /**
   * 获取输入中列的索引
   *
   * @return
   */
  public int[] getSelectedColsIndex() {
    // Returns the internal array, so a caller that writes into it changes the indexes that toJson
    // sends.
    return this.selectedColsIndex;
  }

  /**
   * 获得表名字
   *
   * @return
   */
  public String getTableName() {
    return this.tableName;
  }

  /**
   * 获得表的类型(dense, diag, sparse)
   *
   * @return
   */
  public String getType() {
    return this.type;
  }

  /**
   * 获得表的内容的MD5
   *
   * @return
   */
  public String getMD5() {
    return this.md5;
  }

  /**
   * 表中非0record的数量
   *
   * @return
   */
  public long getNonZero() {
    return this.nonZero;
  }
  /**
   * 获得数据的格式
   */
  public OdpsDataFormat getFormat(){
    return this.format;
  }
  /**
   * 表中的记录数
   *
   * @return
   */
  public long getRecordCount() {
    return this.recordCount;
  }

  /**
   * 获得分区的情况，key为分区名字，value为该分区中的记录的数量
   *
   * @return
   */
  public LinkedHashMap<String, Long> getPartitionCount() {
    // Returns the internal map rather than a copy.
    return this.partitionCount;
  }

  /**
   * 内部类, 辅助OdpsInputData转json
   */
  class OdpsInputDataJsonInfo {
    /**
     * Holds only the fields meant for JSON; Gson serializes its public fields.
     */
    public long row = -1;
    public long col = -1;
    public long nonZero = -1;

    public String type = "null";
    public String tableName = null;
    public int[] selectedColsIndex = null;
    public String projectDBLocation = null;
    public String cFileList = null;

    public String toJson() {
      return XLibConstant.GSON.toJson(this);
    }
  }
}
