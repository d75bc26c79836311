/*
 * Runs a recommendation job over an item table and writes one row per entry of a computed matrix
 * A, pairing two item ids with an s value and an a value. Parameters.check validates the arguments
 * and fills defaults. optStock then runs three stages in a fixed order over temporary tables from
 * one TempTableManage. prepareData turns the key-value string column into a square sparse matrix S
 * indexed by item position. runOptStock hands S and the f, c, v, rho columns to an MPI executable
 * that writes A. postProcess joins A back to S values and item ids. The temporary tables are
 * dropped whether the stages succeed or throw.
 */
package com.aliyun.odps.xlib.recommendation;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.HashMap;
import java.util.Map;

public class SCRecommend {

  /**
   * Package path of the MPI executable that runOptStock passes to MPIExecutor.syncExec.
   */
  static final String uri = "package://odps_xlib_mpid_b/mpiscrecexe";
  /**
   * Upper bound on the number of rows read from the f, c, v, rho columns; runOptStock rejects
   * larger inputs before sizing the job.
   */
  static final int MAX_ITEM_NUM = 100000000;

  /**
   * Holds the validated settings. Each optional field keeps the default written here unless check
   * receives a non-null value for it.
   */
  private static class Parameters {
    /**
     * Inclusive upper bound for maxIter; check accepts values from 1 up to 100000.
     */
    static final int MAX_ITER_LIMIT = 100000;
    String inputTableName;
    String outputTableName;
    String[] selectColNames;
    String[] selectPartitions;
    String colDelimiter = ",";  // item-value pairs in selectedColumn delimiter
    String valDelimiter = ":";  // value delimiter of item-value pair
    // addition related params
    double beta = 0.01;
    /**
     * Must end up greater than 0, whether it keeps this default or is replaced by the caller's
     * value.
     */
    int L = 10000;
    /**
     * Has no default; check throws if the caller passes null.
     */
    int maxIter;            //  the number of iterations to stop task
    double p = 1.0;
    double q = 1.0;
    boolean stopSwitch = true;  //  stop condition
    boolean toNormalizeC = true;   //  flag whether to normalize c
    double epsilon = 1.0E-14;    //  the threshold to stop task

    /**
     * Fails on the first bad argument with a plain Exception that carries a message. The input and
     * output table names are required, and so is maxIter. The output table must not already exist,
     * because mergeASIndexTriple creates it. All six selected columns must have the exact types
     * listed, in order, so a wrong column order fails here and not later inside the MPI job.
     */
    static Parameters check(String inputTableName, String[] selectColNames, String[] selectPartitions,
                            String colDelimiter, String valDelimiter,
                            Double beta, Integer L, Integer maxIter,
                            Double p, Double q, Boolean stopSwitch, Boolean toNormalizeC, Double epsilon,
                            String outputTableName) throws Exception {
      Parameters paramObj = new Parameters();

      if (inputTableName != null && !inputTableName.isEmpty()) {
        paramObj.inputTableName = inputTableName;
      } else {
        throw new Exception ("no inputTableName");
      }
      if (outputTableName != null && !outputTableName.isEmpty()) {
        // This is checked before any temporary table is allocated, so an existing output table
        // costs no intermediate work.
        if (OdpsTable.exists(outputTableName)) {
          throw new Exception("outputTableName already exist");
        }
        paramObj.outputTableName = outputTableName;
      } else {
        throw new Exception ("no outputTableName");
      }

      OdpsTable inputTable = new OdpsTable(inputTableName);
      // With null, every input column is used, so the input table must then have exactly six
      // columns in the expected order.
      if (selectColNames == null) {
        paramObj.selectColNames = inputTable.getColNames();
      } else {
        paramObj.selectColNames = selectColNames;
      }
      if (paramObj.selectColNames.length != 6) {
        throw new Exception("length of selectColNames not equal with 6");
      }
      // Column order is item id, f, c, v, rho, s. Positions 0 and 5 go to prepareData, and
      // positions 1 to 4 go to runOptStock.
      if (!inputTable.getColTypeByName(paramObj.selectColNames[0]).equals("string")) {
        throw new Exception("column type of item-id should be string");
      }
      if (!inputTable.getColTypeByName(paramObj.selectColNames[1]).equals("bigint")) {
        throw new Exception("column type of f should be bigint");
      }
      if (!inputTable.getColTypeByName(paramObj.selectColNames[2]).equals("double")) {
        throw new Exception("column type of c should be double");
      }
      if (!inputTable.getColTypeByName(paramObj.selectColNames[3]).equals("bigint")) {
        throw new Exception("column type of v should be bigint");
      }
      if (!inputTable.getColTypeByName(paramObj.selectColNames[4]).equals("double")) {
        throw new Exception("column type of rho should be double");
      }
      if (!inputTable.getColTypeByName(paramObj.selectColNames[5]).equals("string")) {
        throw new Exception("column type of s should be string");
      }
      // Partitions may stay null and are passed through unchanged to every read of the input
      // table.
      paramObj.selectPartitions = selectPartitions;
      if (colDelimiter != null) {
        paramObj.colDelimiter = colDelimiter;
      }
      if (valDelimiter != null) {
        paramObj.valDelimiter = valDelimiter;
      }

      if (beta != null) {
        paramObj.beta = beta;
      }
      // The range test runs after the optional override, so it covers both the default and the
      // caller's value.
      if (paramObj.beta <= 0) {
        throw new Exception("beta should great than 0");
      }

      if (L != null) {
        paramObj.L = L;
      }
      if (paramObj.L <= 0) {
        throw new Exception("L should great than 0");
      }

      if (maxIter == null) {
        throw new Exception("maxIter have no default");
      } else {
        paramObj.maxIter = maxIter;
      }
      if (paramObj.maxIter <= 0) {
        throw new Exception("maxIter should great than 0");
      }
      if (paramObj.maxIter > Parameters.MAX_ITER_LIMIT) {
        throw new Exception("maxIter should less than " + Parameters.MAX_ITER_LIMIT);
      }

      // p, q, stopSwitch, toNormalizeC and epsilon have no range checks and reach the MPI job as
      // given.
      if (p != null) {
        paramObj.p = p;
      }

      if (q != null) {
        paramObj.q = q;
      }

      if (stopSwitch != null) {
        paramObj.stopSwitch = stopSwitch;
      }

      if (toNormalizeC != null) {
        paramObj.toNormalizeC = toNormalizeC;
      }

      if (epsilon != null) {
        paramObj.epsilon = epsilon;
      }

      return paramObj;
    }



  }

  /**
   * Allocates seven temporary table names from XLibSession when constructed. The three optStock
   * stages share these names, and drop removes all of them in one call.
   */
  private static class TempTableManage {
    String tmpMapTableName;
    String tmpMatSTableName;
    String tmpMatATableName;
    String tmpSHalfTripleTableName;
    String tmpSMiddleIndexTripleTableName;
    String tmpSIndexTripleTableName;
    String tmpAIndexTripleTableName;

    TempTableManage() {
      tmpMapTableName = XLibSession.getTempTableName();
      tmpMatSTableName = XLibSession.getTempTableName();
      tmpMatATableName = XLibSession.getTempTableName();
      tmpSHalfTripleTableName = XLibSession.getTempTableName();
      tmpSMiddleIndexTripleTableName = XLibSession.getTempTableName();
      tmpSIndexTripleTableName = XLibSession.getTempTableName();
      tmpAIndexTripleTableName = XLibSession.getTempTableName();
    }

    /**
     * optStock calls this on both the failure path and the success path, so each temporary name is
     * dropped once per run.
     */
    void drop() throws Exception {
      OdpsTable.dropTempTable(tmpMapTableName);
      OdpsTable.dropTempTable(tmpMatSTableName);
      OdpsTable.dropTempTable(tmpMatATableName);
      OdpsTable.dropTempTable(tmpSHalfTripleTableName);
      OdpsTable.dropTempTable(tmpSMiddleIndexTripleTableName);
      OdpsTable.dropTempTable(tmpSIndexTripleTableName);
      OdpsTable.dropTempTable(tmpAIndexTripleTableName);
    }

    void print() {
      System.out.println("tmpMapTableName: " + tmpMapTableName);
      System.out.println("tmpMatSTableName: " + tmpMatSTableName);
      System.out.println("tmpMatATableName: " + tmpMatATableName);
      System.out.println("tmpSHalfTripleTableName: " + tmpSHalfTripleTableName);
      System.out.println("tmpSMiddleIndexTripleTableName: " + tmpSMiddleIndexTripleTableName);
      System.out.println("tmpSIndexTripleTableName: " + tmpSIndexTripleTableName);
      System.out.println("tmpAIndexTripleTableName: " + tmpAIndexTripleTableName);
    }
  }

  /**
   * Only reorders the arguments into optStock's order; here outputTableName and maxIter come right
   * after the input table name.
   */
  public static void optStock4Py(
                                  String inputTableName, String outputTableName, Integer maxIter,
                                  String[] inputPartitions, String[] inputColNames, String colDelimiter,
                                  String valDelimiter, Double beta, Integer L,
                                  Double p, Double q, Boolean stopSwitch, Boolean toNormalizeC, Double epsilon) throws Exception {
    optStock(inputTableName, inputColNames, inputPartitions,
              colDelimiter,
              valDelimiter,
              beta,
              L,
              maxIter,
              p,
              q,
              stopSwitch,
              toNormalizeC,
              epsilon,
              outputTableName);
  }

  /**
   * Validates the arguments first, so nothing is created for invalid input. It then runs
   * prepareData, runOptStock and postProcess in sequence. Each stage reads the temporary tables
   * written by the one before it.
   */
  public static void optStock(
                                String inputTableName, String[] selectColNames, String[] selectPartitions,
                                String colDelimiter,
                                String valDelimiter,
                                Double beta,
                                Integer L,
                                Integer maxIter,
                                Double p,
                                Double q,
                                Boolean stopSwitch,
                                Boolean toNormalizeC,
                                Double epsilon,
                                String outputTableName
                                ) throws Exception {

    Parameters paramObj = Parameters.check(inputTableName, selectColNames, selectPartitions,
                                            colDelimiter,
                                            valDelimiter,
                                            beta,
                                            L,
                                            maxIter,
                                            p,
                                            q,
                                            stopSwitch,
                                            toNormalizeC,
                                            epsilon,
                                            outputTableName);

    TempTableManage tmpTableManage = new TempTableManage();
    try {
      // Only the item-id and s column names are passed; from them prepareData builds the
      // id-to-index map and the sparse S matrix.
      prepareData(paramObj.inputTableName, new String[]{paramObj.selectColNames[0], paramObj.selectColNames[5]}, paramObj.selectPartitions, paramObj.colDelimiter, paramObj.valDelimiter, tmpTableManage.tmpMapTableName, tmpTableManage.tmpSHalfTripleTableName, tmpTableManage.tmpSMiddleIndexTripleTableName, tmpTableManage.tmpSIndexTripleTableName, tmpTableManage.tmpMatSTableName);
      // Passes f, c, v and rho by name, in that order, and fixes the thread count at 16. That
      // count also sets the resource figure of 100 * 16 = 1600 in runOptStock.
      runOptStock(tmpTableManage.tmpMatSTableName, paramObj.inputTableName, paramObj.selectPartitions, new String[]{paramObj.selectColNames[1], paramObj.selectColNames[2], paramObj.selectColNames[3], paramObj.selectColNames[4]}, paramObj.beta, paramObj.L, paramObj.maxIter, paramObj.p, paramObj.q, paramObj.stopSwitch, paramObj.toNormalizeC, paramObj.epsilon, 16, tmpTableManage.tmpMatATableName);
      // Reads the map, the cleaned S triples and the A matrix, and writes the final output table,
      // which is not a temporary table.
      postProcess(paramObj.selectColNames[0], tmpTableManage.tmpSIndexTripleTableName, tmpTableManage.tmpMapTableName, tmpTableManage.tmpMatATableName, tmpTableManage.tmpAIndexTripleTableName, paramObj.outputTableName);
    } catch (Exception ex) {
      // be sure drop intermediate tables
      tmpTableManage.drop();
      // Rethrows the caught exception after cleanup so the caller sees why the stage failed.
      throw ex;
    }
    tmpTableManage.drop();
  }

  /**
   * Copies the indexed S triples into a new table with the same three column names and types. Only
   * rows whose first two columns, the row and column indices, are both non-null are kept.
   * indexedTripleToSparseMatrix therefore receives only fully indexed entries.
   */
  private static void removeNullInIndexdTriple(String outputSMiddleIndexTripleTableName, String outputSIndexTripleTableName) throws Exception {
    OdpsTable it1 = new OdpsTable(outputSMiddleIndexTripleTableName);
    String[] colNames = it1.getColNames();
    Class[] colTypes = new Class[]{it1.getColClassByName(colNames[0]), it1.getColClassByName(colNames[1]), it1.getColClassByName(colNames[2])};
    // The target table is created first because the SQL that follows is an insert overwrite into
    // an existing table.
    OdpsTable.create(outputSIndexTripleTableName, colNames, colTypes);
    String js = new StringBuilder()
            .append("insert overwrite table ")
            .append(outputSIndexTripleTableName)
            .append(" SELECT * FROM ")
            .append(outputSMiddleIndexTripleTableName)
            .append(" WHERE ")
            .append(colNames[0])
            .append(" IS NOT NULL")
            .append(" AND ")
            .append(colNames[1])
            .append(" IS NOT NULL;")
            .toString();
    SQLExecutor.execSQL(js);
  }

  // selectedColNames[0] item id, selectedColNames[1] value; output map table, indexed table
  private static void prepareData(
                                  String inputTableName,
                                  String[] selectColNames,
                                  String[] selectPartitions,
                                  String colDelimiter, String valDelimiter,
                                  String outputMapTableName, String outputSHalfTripleTableName, String outputSMiddleIndexTripleTableName, String outputSIndexTripleTableName,
                                  String outputAMatrixTableName) throws Exception {

    // Name of the index column that appendID adds to the map table; tripleWithMapToIndexedTriple
    // later looks it up under the same name.
    String indexColName = "item_id_index";
    // Builds the map table from the item-id column across the selected partitions, giving each row
    // an index under indexColName.
    DataTools.appendID(inputTableName, new String[]{selectColNames[0]}, selectPartitions, outputMapTableName, null, indexColName, null);
    OdpsTable inputTable = new OdpsTable(inputTableName);
    String[] inputTableColNames = inputTable.getColNames();
    int selectColIndex = 0;
    // KVToTriple takes column positions, not names, so the s column name is converted to its
    // position in the input table's column list.
    while (selectColIndex < inputTableColNames.length && !inputTableColNames[selectColIndex].equals(selectColNames[1])) {
      selectColIndex += 1;
    }

    // split the key-value column selectColNames[1] into triples
    DataConvert.KVToTriple(inputTableName, selectPartitions, new int[]{selectColIndex}, colDelimiter, valDelimiter, true, outputSHalfTripleTableName);
    // The column names are read back from the table KVToTriple produced, and its first three
    // columns are used as key, sub-key and value.
    String[] sHalfTripleColNames = (new OdpsTable(outputSHalfTripleTableName)).getColNames();
    // map item ids in the triples to their indices
    DataConvert.tripleWithMapToIndexedTriple(outputSHalfTripleTableName, sHalfTripleColNames[0], sHalfTripleColNames[1], sHalfTripleColNames[2], outputMapTableName, selectColNames[0], indexColName, 1, outputSMiddleIndexTripleTableName);
    removeNullInIndexdTriple(outputSMiddleIndexTripleTableName, outputSIndexTripleTableName);
    // The map's row count sets both dimensions of S, so S is square. For example, a map table with
    // 3 rows gives a 3 x 3 matrix.
    long dim = (new OdpsInputData(outputMapTableName)).getRowSize();
    // convert indexed triple to sparse matrix
    DataConvert.indexedTripleToSparseMatrix(outputSIndexTripleTableName, null, dim, dim, outputAMatrixTableName, null);
  }

  /**
   * Converts A from sparse-matrix form back to index triples, then merges them with the S triples
   * and the item map into the output table.
   */
  private static void postProcess(String itemIdColName, String sIndexTripleTableName, String mapTableName, String matATableName, String outputAIndexTripleTableName, String outputQuadrupleTableName) throws Exception {
    // convert sparse matrix to indexed triple
    DataConvert.sparseMatrixToIndexedTriple(matATableName, outputAIndexTripleTableName);
    // merge s and a indexed triple
    // outputQuadrupleTableName has src id, dst id, s_value, a_value
    mergeASIndexTriple(itemIdColName, sIndexTripleTableName, outputAIndexTripleTableName, mapTableName, outputQuadrupleTableName);
  }

  /**
   * idSuffix is the item-id column name and only shapes the output column names. For example, a
   * column named item gives src_item and dst_item.
   */
  private static void mergeASIndexTriple(String idSuffix, String sIndexTripleTableName, String aIndexTripleTableName,
                                         String mapTableName, String outputQuadrupleTableName) throws Exception {

    OdpsTable sIndexTripleTable = new OdpsTable(sIndexTripleTableName);
    OdpsTable aIndexTripleTable = new OdpsTable(aIndexTripleTableName);
    OdpsTable mapTable = new OdpsTable(mapTableName);
    String[] sIndexTripleColNames = sIndexTripleTable.getColNames();
    String[] aIndexTripleColNames = aIndexTripleTable.getColNames();
    String[] mapColNames = mapTable.getColNames();

    // Output schema: two string item ids, then the S value and the A value as doubles.
    String[] colNames = new String[]{"src_" + idSuffix, "dst_" + idSuffix, "s_value", "a_value"};
    Class[] colTypes = new Class[]{String.class, String.class, Double.class, Double.class};
    OdpsTable.create(outputQuadrupleTableName, colNames, colTypes);

    // join a triples with s triples on row and column index
    String j1 = new StringBuilder().append(" SELECT b.")
            .append(sIndexTripleColNames[0])
            .append(" AS ")
            .append("src_index")
            .append(",")

            .append(" b.")
            .append(sIndexTripleColNames[1])
            .append(" AS ")
            .append("dst_index")
            .append(",")

            .append(" b.")
            .append(sIndexTripleColNames[2])
            .append(" AS ")
            .append(colNames[2])
            .append(",")

            .append(" a.")
            .append(aIndexTripleColNames[2])
            .append(" AS ")
            .append(colNames[3])
            .append(" from ")
            .append(aIndexTripleTableName)
            .append(" a LEFT OUTER JOIN ")
            .append(sIndexTripleTableName)
            .append(" b")
            .append(" ON b.")
            .append(sIndexTripleColNames[0])
            .append("=a.")
            .append(aIndexTripleColNames[0])
            .append(" AND b.")
            .append(sIndexTripleColNames[1])
            .append("=a.")
            .append(aIndexTripleColNames[1])
            .toString();

    // replace src_index by its item id through the map table
    String j2 = new StringBuilder().append(" SELECT c.")
            .append(mapColNames[1])
            .append(" AS ")
            .append(colNames[0])
            .append(",")

            .append(" ab.dst_index as dst_index,")
            .append(" ab.")
            .append(colNames[2])
            .append(" as ")
            .append(colNames[2])
            .append(",")

            .append(" ab.")
            .append(colNames[3])
            .append(" as ")
            .append(colNames[3])

            .append(" from (")
            .append(j1)
            .append(") ab LEFT OUTER JOIN ")
            .append(mapTableName)
            .append(" c")
            .append(" ON ab.src_index=c.")
            .append(mapColNames[0])
            .toString();

    // replace dst_index by its item id through the map table
    String j3 = new StringBuilder().append(" SELECT abc.")
            .append(colNames[0])
            .append(" AS ")
            .append(colNames[0])
            .append(",")

            .append(" d.")
            .append(mapColNames[1])
            .append(" AS ")
            .append(colNames[1])
            .append(",")

            .append(" abc.")
            .append(colNames[2])
            .append(" as ")
            .append(colNames[2])
            .append(",")

            .append(" abc.")
            .append(colNames[3])
            .append(" AS ")
            .append(colNames[3])

            .append(" from (")
            .append(j2)
            .append(") abc LEFT OUTER JOIN ")
            .append(mapTableName)
            .append(" d")
            .append(" ON abc.dst_index=d.")
            .append(mapColNames[0])
            .toString();

    // j3 wraps j2, which wraps j1. j1 joins A triples to S triples on matching row and column
    // index, with A on the left so each A entry yields a row. j2 maps src_index to an item id
    // through map column 0 (index) and column 1 (id). j3 does the same for dst_index. For example,
    // A entry (0, 2, 0.5) with S value 1.0 becomes (id of index 0, id of index 2, 1.0, 0.5).
    String j4 = "insert overwrite table " + outputQuadrupleTableName + j3 + ";";
    SQLExecutor.execSQL(j4, null);
  }

  /**
   * Checks the item count, opens S and A as job inputs and outputs, and encodes every setting as a
   * key-value string. It then sizes memory and instance count from S and runs the MPI executable
   * synchronously. It returns only when the job finishes, throwing unless the final status is
   * SUCCESS.
   */
  private static void runOptStock(String sMatrixName,
                                  String fcvrhoTableName, String[] fcvrhoPartitions, String[] fcvrhoColNames,
                                  double beta,
                                  long l,
                                  long loop,
                                  double p,
                                  double q,
                                  boolean stopSwitch,
                                  boolean toNormalizeC,
                                  double epsilon,
                                  int nThread,
                                  String aMatrixName) throws Exception {
    // FCVRhoTableName check: item size
    OdpsInputData fcvrhoTableJson = new OdpsInputData(fcvrhoTableName, fcvrhoPartitions, fcvrhoColNames);
    // Rejects an empty selection before any resource sizing; the row count is bounded to between 1
    // and MAX_ITEM_NUM.
    if (fcvrhoTableJson.getRowSize() <= 0) {
      throw new Exception("inputTable is empty");
    }
    if (fcvrhoTableJson.getRowSize() > MAX_ITEM_NUM) {
      throw new Exception("too much item, should less or equal than " + MAX_ITEM_NUM);
    }

    OdpsInputData sMatrixTableJson = new OdpsInputData(sMatrixName, true);
    OdpsOutputData aMatrixTableJson = new OdpsOutputData(aMatrixName, OdpsDataFormat.MATRIX);

    // Every setting travels to the executable as a string under these fixed keys, serialized by
    // toKVPairString.
    MPIJobParametersTool paramsBd = new MPIJobParametersTool();
    paramsBd.put("fcvrhoTableName", fcvrhoTableJson.toJson());
    paramsBd.put("sMatrixTableName", sMatrixTableJson.toJson());
    paramsBd.put("aMatrixTableName", aMatrixTableJson.toJson());
    paramsBd.put("beta", String.valueOf(beta));
    paramsBd.put("L", String.valueOf(l));
    paramsBd.put("loop", String.valueOf(loop));
    paramsBd.put("p", String.valueOf(p));
    paramsBd.put("q", String.valueOf(q));
    paramsBd.put("stopSwitch", String.valueOf(stopSwitch));
    paramsBd.put("toNormalizeC", String.valueOf(toNormalizeC));
    paramsBd.put("epsilon", String.valueOf(epsilon));
    paramsBd.put("nthread", String.valueOf(nThread));
    String[] calcResult = new String[1];
    // Estimated bytes to hold S: 8 per row plus one, and 24 per non-zero. For example, 1,000,000
    // rows with 10,000,000 non-zeros gives 8,000,008 + 240,000,000 = 248,000,008 bytes, about 236
    // MB.
    double needMem = ((sMatrixTableJson.getRowSize() + 1L) * 8L + sMatrixTableJson.getNonZero() * 8L * 3L);
    // adaptCalc proposes an instance count and memory for the estimate; the lines below reshape
    // that proposal.
    MPICoresCalc.Resource resource = MPICoresCalc.adaptCalc(needMem);
    // limit instance
    resource.instance = (int)Math.min(resource.instance, sMatrixTableJson.getRowSize());
    // Validity is checked against the count before it is reduced below.
    MPICoresCalc.checkResourceValidity(resource.instance, needMem);
    // spread the work over fewer instances
    resource.instance = resource.instance / 5 + 1;
    // per-instance share plus 2048 MB headroom
    resource.memory = (int)(needMem / resource.instance / 1024.0 / 1024.0) + 2048;
    // Caps per-instance memory at 30720 MB and instead raises the instance count to cover needMem
    // at that size; more than 2000 instances is rejected as too large. The recomputed count drops
    // the 2048 headroom and rounds up, so it is at least 1.
    if (resource.memory > 30720) {
      resource.memory = 30720;
      // For example, a needMem of 100 GB is 102400 MB; 102400 / 30720 = 3.33, which rounds up to 4
      // instances of 30720 MB.
      resource.instance = (int)Math.ceil(needMem / 1024.0 / 1024.0 / resource.memory);
      if (resource.instance > 2000) {
        throw new Exception("inputTable is too large, nonZero:" + sMatrixTableJson.getNonZero());
      }
    }
    // extra memory per row
    resource.memory = (int)(resource.memory + (sMatrixTableJson.getRowSize()) * 8L * 25L / 1024L / 1024L);
    Map mapEnv = new HashMap<>();
    // Memory at this point includes an extra 200 bytes per S row (8 * 25), converted to MB. For
    // example, 1,000,000 rows adds 190 MB. The call blocks until the job ends, runs under the task
    // name sc_rec and uses an empty environment map.
    Instance.TaskStatus result = MPIExecutor.syncExec("sc_rec", paramsBd.toKVPairString(), 100*nThread, resource.memory, resource.instance,
                            uri, null, mapEnv);
    System.out.println("calcResult:" + calcResult[0]);
    // Any final status other than SUCCESS becomes an exception, which makes optStock drop the
    // temporary tables and rethrow.
    if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
      throw new Exception("job did not succeed, Status:" + result.getStatus());
    }
  }

}
