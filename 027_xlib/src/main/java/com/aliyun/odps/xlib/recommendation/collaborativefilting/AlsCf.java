/*
 * Trains, applies and recommends from a two-mode tensor factorization model over (user, item,
 * value) triples, delegating training and scoring to GigaTensor. recommend chains several SQL
 * steps, each writing a new temporary table from XLibSession: it builds every user-item index
 * pair, joins both index columns back to real user and item values through appended-ID maps, and
 * scores the pairs with predict. It then keeps the top-n items per user and folds them into one
 * string per user. isModel and loadModel check a table's xlib metadata before wrapping it as an
 * AlsCfModel.
 */
package com.aliyun.odps.xlib.recommendation.collaborativefilting;

import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.dataproc.DataColConfig;
import com.aliyun.odps.xlib.dataproc.DataGenerator;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.TopStatPara;
import com.aliyun.odps.xlib.tensor.GigaTensor;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.Date;

public class AlsCf {

  public static AlsCfModel train(String inputTripleTableName, String[] inputPartitions,
                                 String[] inputColNames, int coreRank,
                                 int maxIterNumber, double tol,
                                 String modelTableName) throws Exception {
    // The three names must be in the order user, item, value: the first two become the tensor
    // modes and the third the value column. A null array or any other length throws before any
    // training runs.
    if (inputColNames == null || inputColNames.length != 3) {
      throw new Exception("");
    } else {
      GigaTensor.train(inputTripleTableName,
              new String[]{inputColNames[0], inputColNames[1]},
              inputColNames[2], coreRank, maxIterNumber, tol, modelTableName);
    }
    // The constructor reloads the tensor parameters from the table that training just wrote, so
    // the returned model reflects the stored table.
    return new AlsCfModel(modelTableName);
  }

  public static void predict(AlsCfModel alsCfModel, String predictTableName,
                             String[] inputPartitions, String outputTable,
                             String outputPartition) throws Exception {
    GigaTensor.predict(alsCfModel.getModelTableName(), predictTableName,
            inputPartitions, outputTable, outputPartition);
  }

  public static void recommend(AlsCfModel alsCfModel,
                               String recommendUserTableName,
                               String userColName, int topn,
                               String outputTable) throws Exception {
    // get user count from the user table
    OdpsTable userTable = new OdpsTable(recommendUserTableName);
    // Every row of the user table counts as one user, so the grid gets one block of itemNum rows
    // per row here.
    long userNum = userTable.getRecordCount();

    // The item count is the rank of the second mode stored with the model, not a count over any
    // table.
    long itemNum = alsCfModel.getModRanks()[1];
    String itemType = alsCfModel.cp.modColTypes[1];

    // get user*item index table
    String tmpIndexTuple = XLibSession.getTempTableName();
    // The grid has userNum * itemNum rows; for example 1000 users and 500 items give 500000 index
    // pairs to score.
    generateIndexTuple(tmpIndexTuple, userNum, itemNum);

    /*
     * users and items are addressed through id maps; joining the index
     * tuples with the maps brings back the original column values.
     */

    // get user map
    String userMap = XLibSession.getTempTableName();
    // Grid rows whose user index finds no equal append_userid value drop out of the inner join in
    // joinWithMap.
    DataTools.appendID(recommendUserTableName, new String[]{userColName}, null,
            userMap, null, "append_userid", null);

    // get item map
    String itemMap = XLibSession.getTempTableName();
    // Item values come from the model table's p=mode000001 partition, read from the column that
    // holds values of the item's stored type.
    DataTools.appendID(alsCfModel.getModelTableName(),
            new String[]{getItemColName(itemType)},
            new String[]{"p=mode000001"},
            itemMap, null,
            "append_itemid", null);

    String joinUserMap = XLibSession.getTempTableName();
    joinWithMap(tmpIndexTuple, "userid1", userMap, "append_userid", joinUserMap);

    String joinItemMap = XLibSession.getTempTableName();
    joinWithMap(joinUserMap, "itemid1", itemMap, "append_itemid", joinItemMap);
    // The joined item values sit in a type-named column such as longvalue, and predict needs them
    // under the item column name used in training.
    renameCol(joinItemMap, getItemColName(itemType), alsCfModel.cp.modColnames[1]);

    String predictTable = XLibSession.getTempTableName();
    AlsCf.predict(alsCfModel, joinItemMap, null, predictTable, null);

    String topStatTable = XLibSession.getTempTableName();
    TopStatPara topStatPara = new TopStatPara();
    // Judging by the columns read later, the output holds group_<user>, object_<item> and
    // sum_tensor_yval_0, and keeps topn items per user ranked by the summed predicted value.
    topStatPara.SetParameters(
            "1",
            new String[]{alsCfModel.cp.modColnames[1]},
            new String[]{alsCfModel.cp.modColnames[0]},
            new String[]{"tensor_yval"},
            new String[]{"sum"},
            topn,
            0);
    OrderStat.topStatOneGroup(predictTable, null, topStatPara, topStatTable, null);

    // The result has one row per user, with a recommend column such as "i3:0.92 i7:0.85".
    groupByUnoin(topStatTable,
            "group_" + alsCfModel.cp.modColnames[0],
            new String[]{"object_" + alsCfModel.cp.modColnames[1], "sum_tensor_yval_0"},
            alsCfModel.cp.modColnames[0],
            "recommend",
            outputTable);
  }

  // check whether is an AlsCf Model or not
  public static boolean isModel(String tableName) throws Exception {
    // A missing table raises an exception instead of returning false.
    if (!OdpsTable.exists(tableName)) {
      throw new Exception(tableName + " does not exist!");
    }
    String json = XLibMeta.getXlibMeta(tableName);
    XLibMetaNode xlibMeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
    // Any model name in the metadata other than gigatensor gives false.
    return xlibMeta.model.name == XLibMetaModelNode.ModelName.gigatensor;
  }

  // load als cf Model
  public static AlsCfModel loadModel(String modelTableName) throws Exception {
    if (!isModel(modelTableName)) {
      throw new Exception("model is not cf als model!");
    }
    return new AlsCfModel(modelTableName);
  }

  // generate tuple of user*item index: user is the 1st mod, item is the 2nd mod
  static void generateIndexTuple(String outputTableName, long userNum, long itemNum) throws Exception {
    DataColConfig userColConf = new DataColConfig();
    userColConf.setDataType(Long.class);
    // The -0.5 offset makes the Long conversion land on floor(row / itemNum): with itemNum 3, rows
    // 0..2 give 0, rows 3..5 give 1.
    userColConf.setFuncStr("#row/" + String.valueOf(itemNum) + "-0.5");

    DataColConfig itemColConf = new DataColConfig();
    itemColConf.setDataType(Long.class);
    // Modulo itemNum, so each user's rows cycle through the item ids 0..itemNum-1.
    itemColConf.setFuncStr("#row%" + String.valueOf(itemNum));

    // The two column formulas are evaluated per generated row, so the values are deterministic
    // despite the method name.
    DataGenerator.randomTable(outputTableName, userNum * itemNum, 2,
            new String[]{"userid1", "itemid1"},
            new DataColConfig[]{userColConf, itemColConf});
  }

  // join index tuple table with idMap
  static void joinWithMap(String indexTuple,
                          String joinColName,
                          String mapTableName,
                          String joinColName2,
                          String outTuple) throws Exception {
    // The inner join with select * keeps the index columns and all map columns. CREATE TABLE AS
    // requires that outTuple does not exist yet.
    StringBuilder sbd = new StringBuilder();
    sbd.append("create table ");
    sbd.append(outTuple);
    sbd.append(" as select * from \n");
    sbd.append(indexTuple);
    sbd.append(" a ");
    sbd.append(" join ");
    sbd.append(mapTableName);
    sbd.append(" b ");
    sbd.append(" on a.");
    sbd.append(joinColName);
    sbd.append("=b.");
    sbd.append(joinColName2);
    SQLExecutor.execSQL(sbd.toString(), null);
  }

  static void groupByUnoin(String inputTableName,
                           String groupColName,
                           String[] UnionColNames,
                           String colName1,
                           String colName2,
                           String outputTable) throws Exception {
    // Only the first two entries of UnionColNames are used. Each group's pairs are joined as
    // col0:col1 with a single space between them.
    StringBuilder sbd = new StringBuilder();
    sbd.append("create table ");
    sbd.append(outputTable);
    sbd.append(" as select ");
    sbd.append(groupColName);
    sbd.append(" as ");
    sbd.append(colName1);
    sbd.append(", WM_CONCAT(\" \", concat(");
    sbd.append(UnionColNames[0]);
    sbd.append(", ");
    sbd.append("':'");
    sbd.append(", ");
    sbd.append(UnionColNames[1]);
    sbd.append(")) as ");
    sbd.append(colName2);
    sbd.append(" from ");
    sbd.append(inputTableName);
    sbd.append(" group by ");
    sbd.append(groupColName);
    SQLExecutor.execSQL(sbd.toString(), null);
  }

  static void renameCol(String tableName, String originColName, String colName) throws Exception {
    StringBuilder sbd = new StringBuilder();
    sbd.append("ALTER TABLE ");
    sbd.append(tableName);
    sbd.append(" CHANGE COLUMN ");
    sbd.append(originColName);
    sbd.append(" RENAME TO ");
    sbd.append(colName);
    SQLExecutor.execSQL(sbd.toString(), null);
  }

  /**
   * Maps the model's stored type name to the value column that holds it; any type other than
   * Double, String, Long or Date falls through to booleanvalue.
   */
  static String getItemColName(String type) throws Exception {
    Class typeClass = TypeConvert.stringToClass(type);
    if (typeClass == Double.class) {
      return "doublevalue";
    } else if (typeClass == String.class) {
      return "stringvalue";
    } else if (typeClass == Long.class) {
      return "longvalue";
    } else if (typeClass == Date.class) {
      return "datevalue";
    } else {
      return "booleanvalue";
    }
  }
}
