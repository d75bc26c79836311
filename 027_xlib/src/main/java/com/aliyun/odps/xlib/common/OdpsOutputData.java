/*
 * Prepares an output table for an algorithm: it validates the name and partitions, creates the
 * table or checks an existing one, and records the output shape for job code. In table form,
 * target partitions may go into an existing table with matching columns and types, but those
 * partitions must not exist yet; without partitions the table must be new. In matrix form the
 * schema is fixed to one double column "val", partitioned by "part" into the four matrix
 * partitions that OdpsInputData recognizes. toJson passes the result on to the job.
 */
package com.aliyun.odps.xlib.common;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.List;

public class OdpsOutputData {
  /**
   * row and nonZero stay -1 here; col is set only for table output.
   */
  public long row = -1;
  public long col = -1;
  public long nonZero = -1;

  public String type = "null";
  private String tableName = null;
  private int[] selectedColsIndex = null;
  private String projectDBLocation = null;
  private String cFileList = null;
  /**
   * Full partition specs such as "ds=1/hr=2", in the order the caller gave them.
   */
  public String[] targetPartitions = null;

  /**
   * False only when partitions are being added to a table that already exists.
   */
  private boolean isTableCreated = true;

  /**
   * Returns the partition key names shared by all specs, e.g. {"ds=1/hr=2", "ds=3/hr=4"} gives
   * {"ds", "hr"}. Every spec needs the same keys in the same order; a blank spec, a different key
   * count or name, or a part without exactly one "=" throws. Both null and an empty array give
   * null, since keys is only set inside the loop.
   */
  static String[] getPartitionKeys(String[] partitions) throws Exception {
    if (partitions == null) {
      return null;
    }
    String keys[] = null;
    for(int i=0; i<partitions.length; i++) {
      if (partitions[i] == null || partitions[i].isEmpty()) {
        throw new Exception("Partitions is not avilable.");
      }
      String p[] = partitions[i].split("/");
      if (i == 0) {
        keys = new String[p.length];
      } else if (p.length != keys.length){
        throw new Exception("Partitions is not avilable.");
      }
      for (int j=0; j<p.length; j++) {
        String str[] = p[j].split("=");
        // Both "ds" and "ds=1=2" fail here.
        if (str.length != 2) {
          throw new Exception("Partition is not key-value pair.");
        }
        if (i == 0) {
          keys[j] = str[0];
        } else if (!keys[j].equals(str[0])) {
          throw new Exception("Partition key: " + keys[j] + "is not avilable.");
        }
      }
    }
    return keys;
  }
  /**
   * 创建一个输出的OdpsOutputData
   *
   * @param tableName
   * @param colsName
   * @param types
   * @throws Exception
   */
  public OdpsOutputData(String tableName, String[] colsName, Class[] types) throws Exception {
    // No partitions are given, so the table must not exist yet.
    init(tableName, null, colsName, types, null,OdpsDataFormat.TABLE);
  }

  /**
   *
   * @param tableName
   * @param targetPartitions
   * @param colsName
   * @param types
   * @throws Exception
   */
  public OdpsOutputData(String tableName, String[] targetPartitions, String[] colsName, Class[] types) throws Exception {
    init(tableName, targetPartitions, colsName, types, null, OdpsDataFormat.TABLE);
  }
  /**
   * 创建一个输出的OdpsOutputData
   *
   * @param tableName
   * @throws Exception
   */
  public OdpsOutputData(String tableName,OdpsDataFormat format) throws Exception {
    // With MATRIX the schema is fixed; with TABLE there are no columns, so init fails either way.
    init(tableName,null,null,null,null,format);
  }

  /**
   * 创建一个输出的OdpsOutputData
   *
   * @param tableName
   * @throws Exception
   */
  public OdpsOutputData(String tableName,String type,OdpsDataFormat format) throws Exception {
    // The type string is stored only for MATRIX output; table output is always "dense".
    init(tableName,null,null,null,type,format);
  }

  public String getTableName(){
    return tableName;
  }

  /**
   * 初始化主要流程
   *
   * @param tableName
   * @throws Exception
   */
  private void init(String tableName, String[] targetPartitions, String[] colsName, Class[] types, String type,
      OdpsDataFormat format) throws Exception {
    // 检查表名是否合法
    if (TableUtil.isLegalTableName(tableName) == false) {
      throw new Exception(tableName + " is an illegal table name!");
    }
    // Partition specs are validated before any table is looked up or created.
    String[] partitionKeys = getPartitionKeys(targetPartitions);
    tableName = tableName.toLowerCase();
    if(null==type){
      type = "null";
    }
    //判断表中是否有对应的partition
    if(OdpsDataFormat.TABLE == format && null!= targetPartitions && targetPartitions.length>0) {
      // Requested names are trimmed before comparison, so " ds=1" matches an existing "ds=1".
      if (OdpsTable.exists(tableName)) {
        List<String> pts = new OdpsTable(tableName).listPartitions();
        for (String pt : targetPartitions) {
          if (pts.contains(pt.trim())) {
            throw new RuntimeException("Partition " + pt + " of table " + tableName + " is already exists!");
          }
        }
        // The table exists and none of the partitions do, so its schema is checked instead of a
        // new table being created.
        isTableCreated = false;
      }
    }else {
      // Reached for matrix output and for unpartitioned output, both of which need a new table.
      if (OdpsTable.exists(tableName)) {
        throw new RuntimeException("Table " + tableName + " is already exists!");
      }
    }

    //设置Matrix输出格式数据
    if(OdpsDataFormat.MATRIX == format){
      // Overrides any caller columns; these four partitions are the ones OdpsInputData looks for
      // to detect a matrix.
      colsName = new String[]{"val"};
      types = new Class[]{Double.class};
      partitionKeys = new String[]{"part"};
      targetPartitions = new String[]{"part=matrixcol","part=matrixconf","part=matrixdata","part=matrixrow"};
    }

    this.tableName = tableName;
    this.targetPartitions = targetPartitions;

    // The location is looked up after lowercasing, with false where OdpsInputData passes true.
    this.projectDBLocation = TableUtil.getTableLocation(this.tableName, false);

    // 创建表
    if (isTableCreated) {
      // Column names and types must pair up one to one, e.g. two names with one type are rejected.
      if (null == colsName || null == types || colsName.length != types.length) {
        throw new RuntimeException("Table parameters are wrong!");
      }

      ArrayList<Column> otp = new ArrayList<Column>();
      if (null != partitionKeys && partitionKeys.length > 0) {
        for (String pName : partitionKeys) {
          // Partition columns are always STRING and lowercased.
          otp.add(new Column(pName.toLowerCase(), OdpsType.STRING, ""));
        }
      }
      OdpsTable.create(tableName, colsName, types, otp);
    } else {
      OdpsTable otable = new OdpsTable(tableName);
      //检查colsName和types是否能和原始表保持一致
      String[] colNamesOrigin = otable.getColNames();
      Class[] typesOrigin = otable.getTypes();
      // Names are compared position by position, ignoring case, so the column order must match the
      // existing table.
      if (colNamesOrigin.length != colsName.length) {
        throw new Exception("Table " + tableName + " have " + colNamesOrigin.length
            + " columns. but output partition only have " + colsName.length
            + " columns. Colnames must be same!");
      }

      for (int i = 0; i < colNamesOrigin.length; i++) {
        if (!colNamesOrigin[i].toLowerCase().equals(colsName[i].toLowerCase())) {
          throw new Exception("colnames must be same with table colnames!");
        }
      }

      if (types.length != typesOrigin.length) {
        throw new Exception("col types must be same with table col types!");
      }
      for (int i = 0; i < typesOrigin.length; i++) {
        // Both sides go through the type-name round trip, so double.class and Double.class count
        // as the same type.
        if (TypeConvert.stringToClass(TypeConvert.classToString(types[i])) != typesOrigin[i]) {
          throw new Exception("col types must be same with table col types!");
        }
      }
    }


    // Matrix output keeps the caller's type string, or "null", and no column selection; table
    // output selects every column in order.
    if(OdpsDataFormat.MATRIX == format){
      this.type = type;
    }else {
      int n = colsName.length;
      this.type = "dense";
      selectedColsIndex = new int[n];
      for (int i = 0; i < n; i++) {
        selectedColsIndex[i] = i;
      }
      col = n;
    }
  }

  /**
   * 返回json字符串
   *
   * @return
   */
  public String toJson() {
    // As for input data, only the part after the dot of "proj.tbl" is sent; target partitions are
    // included as well.
    OdpsOutputDataJsonInfo sinfo = new OdpsOutputDataJsonInfo();
    sinfo.row = this.row;
    sinfo.col = this.col;
    sinfo.nonZero = this.nonZero;
    sinfo.type = this.type;
    sinfo.selectedColsIndex = this.selectedColsIndex;
    sinfo.projectDBLocation = this.projectDBLocation;
    sinfo.cFileList = this.cFileList;
    sinfo.targetPartitions = this.targetPartitions;
    if (this.tableName.contains(".")) {
      sinfo.tableName = this.tableName.split("\\.")[1];
    } else {
      sinfo.tableName = this.tableName;
    }
    return sinfo.toJson();
  }

  /**
   * 创建表，生成column由double组成的表
   *
   * @param colNum
   * @param tableName
   * @throws Exception
   */
  public static OdpsOutputData generateOdpsNumberTable(int colNum, String tableName)
      throws Exception {
    // colNum 3 gives columns col0, col1 and col2, all double; colNum 0 gives empty arrays.
    String[] nameCols = new String[colNum];
    for (int i = 0; i < colNum; i++) {
      nameCols[i] = "col" + String.valueOf(i);
    }
    Class[] types = new Class[colNum];
    for (int i = 0; i < colNum; i++) {
      types[i] = Double.class;
    }
    // The table is unpartitioned, so this throws if it already exists.
    return new OdpsOutputData(tableName, nameCols, types);
  }

  /**
   * 内部类, 辅助OdpsOutputData转json
   */
  class OdpsOutputDataJsonInfo {
    /**
     * Mirrors the JSON fields, which Gson serializes from its public fields.
     */
    public long row = -1;
    public long col = -1;
    public long nonZero = -1;

    public String type = "null";
    public String tableName = null;
    public int[] selectedColsIndex = null;
    public String projectDBLocation = null;
    public String cFileList = null;
    public String[] targetPartitions = null;

    public String toJson() {
      return XLibConstant.GSON.toJson(this);
    }
  }
}
