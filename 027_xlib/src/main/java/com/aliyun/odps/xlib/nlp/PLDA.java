/*
 * Trains a topic model over a document-word matrix. calcTriple takes a row/column/value triple
 * table and converts it with DataConvert into an indexed triple table with row and column map
 * tables, then into a sparse matrix. It runs calc on that matrix into temporary tables, then
 * starts one PLMResultAppender thread per requested result to pair indices with the original row
 * or column values in the final tables. calc validates parameters, describes each output table and
 * encodes everything as a '^'-delimited argument string. It then runs the lda program through
 * MPIExecutor, with instance count and memory estimated from the data. Every temp table calcTriple
 * allocates is dropped in its finally block, on success or failure.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.LinkedList;
import java.util.List;

public class PLDA {

    /**
     * Requires topicNum in [2, 500] and at least one total iteration; calc additionally checks
     * that burnInIterations is positive and below totalIterations. Theta, phi, pzw and pdz results
     * are produced only when their names are non-empty, while pzTableName is passed straight to
     * calc without a mapping step.
     */
    public static void calcTriple(String tableName, String tripleRowName, String tripleColName, String valueColName,
                                  double alpha, double beta, int topicNum, int burnInIterations, int totalIterations,
                                  String outTableName, String phiTableName, String thetaTableName, String pzTableName, String pzwTableName, String pdzTableName) throws Exception {

        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (totalIterations <= 0) {
            throw new Exception("maxIter must be larger than 0");
        }

        // An empty input is rejected before any temp table is allocated, so this failure leaves
        // nothing to drop.
        OdpsInputData input = new OdpsInputData(tableName, true);
        if (input.getRowSize() <= 0) {
            throw new Exception("there are no data in inputTable");
        }
        // Each temp table name is recorded as soon as it is obtained, so the finally block can
        // drop it even if a later step fails.
        List<String> tempTables = new LinkedList<String>();
        try {
            String indexTripleTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleTable);

            String indexTripleRowMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleRowMapTable);

            String indexTripleColMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleColMapTable);

            String tempOutTable = XLibSession.getTempTableName();
            tempTables.add(tempOutTable);

            // Temp tables for optional results are allocated only when that result was requested;
            // otherwise null reaches calc, which then leaves that table out of the job.
            String tempThetaTable = null;
            if (thetaTableName != null && !thetaTableName.isEmpty()) {
                tempThetaTable = XLibSession.getTempTableName();
                tempTables.add(tempThetaTable);
            }
            String tempPhiTable = null;
            if (phiTableName != null && !phiTableName.isEmpty()) {
                tempPhiTable = XLibSession.getTempTableName();
                tempTables.add(tempPhiTable);
            }
            String tempPzwTable = null;
            if (pzwTableName != null && !pzwTableName.isEmpty()) {
                tempPzwTable = XLibSession.getTempTableName();
                tempTables.add(tempPzwTable);
            }
            String tempPdzTable = null;
            if (pdzTableName != null && !pdzTableName.isEmpty()) {
                tempPdzTable = XLibSession.getTempTableName();
                tempTables.add(tempPdzTable);
            }

            // If any of the three column names is null or empty, the overload without column names
            // is used; all three must be non-empty to select columns explicitly.
            if (tripleRowName == null || tripleRowName.isEmpty() || tripleColName == null ||
                    tripleColName.isEmpty() || valueColName == null || valueColName.isEmpty()) {
                DataConvert.tripleToIndexedTriple(tableName, indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            } else {
                DataConvert.tripleToIndexedTriple(tableName, tripleRowName, tripleColName, valueColName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            }

            String sparseMatrixTableName = XLibSession.getTempTableName();
            tempTables.add(sparseMatrixTableName);
            // calc accepts only sparse input, so the indexed triples are reshaped before training.
            DataConvert.indexedTripleToSparseMatrix(indexTripleTable, sparseMatrixTableName);

            // Results land in temp tables whose first column holds indices; pz is written directly
            // to pzTableName.
            calc(sparseMatrixTableName, alpha, beta, topicNum, burnInIterations, totalIterations, tempOutTable,
                    tempThetaTable, tempPhiTable, pzTableName, tempPzwTable, tempPdzTable);

            List<PLMResultAppender> allAppendThread = new LinkedList<PLMResultAppender>();

            // The model, phi and pzw results are keyed by word index and use the column map table;
            // theta and pdz are keyed by document index and use the row map table.
            PLMResultAppender outAppend = new PLMResultAppender();
            outAppend.setTempResultTable(tempOutTable);
            outAppend.setValueMapTable(indexTripleColMapTable);
            outAppend.setOutTable(outTableName);
            allAppendThread.add(outAppend);
            // Each appender starts immediately, so the merges into the final tables run
            // concurrently.
            outAppend.start();

            if (thetaTableName != null && !thetaTableName.isEmpty()) {
                PLMResultAppender tempThetaAppend = new PLMResultAppender();
                tempThetaAppend.setTempResultTable(tempThetaTable);
                tempThetaAppend.setValueMapTable(indexTripleRowMapTable);
                tempThetaAppend.setOutTable(thetaTableName);
                allAppendThread.add(tempThetaAppend);
                tempThetaAppend.start();
            }
            if (phiTableName != null && !phiTableName.isEmpty()) {
                PLMResultAppender tempPhiAppend = new PLMResultAppender();
                tempPhiAppend.setTempResultTable(tempPhiTable);
                tempPhiAppend.setValueMapTable(indexTripleColMapTable);
                tempPhiAppend.setOutTable(phiTableName);
                allAppendThread.add(tempPhiAppend);
                tempPhiAppend.start();
            }
            if (pzwTableName != null && !pzwTableName.isEmpty()) {
                PLMResultAppender tempPzwAppend = new PLMResultAppender();
                tempPzwAppend.setTempResultTable(tempPzwTable);
                tempPzwAppend.setValueMapTable(indexTripleColMapTable);
                tempPzwAppend.setOutTable(pzwTableName);
                allAppendThread.add(tempPzwAppend);
                tempPzwAppend.start();
            }
            if (pdzTableName != null && !pdzTableName.isEmpty()) {
                PLMResultAppender tempPdzAppend = new PLMResultAppender();
                tempPdzAppend.setTempResultTable(tempPdzTable);
                tempPdzAppend.setValueMapTable(indexTripleRowMapTable);
                tempPdzAppend.setOutTable(pdzTableName);
                allAppendThread.add(tempPdzAppend);
                tempPdzAppend.start();
            }

            // Threads are joined in start order. The first thread found to have failed ends the
            // method with its stored exception, or with a generic abort when none was stored.
            for (PLMResultAppender t : allAppendThread) {
                t.join();
                if (t.isIsException()) {
                    if (t.getReturnException() == null) {
                        throw new Exception("abort!");
                    } else {
                        throw t.getReturnException();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Drop failures are swallowed, so one table that cannot be dropped neither stops the
            // remaining drops nor replaces the exception already in flight.
            for (String table : tempTables) {
                try {
                    OdpsTable.dropTempTable(table);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Same as the full overload, without the pzw and pdz outputs.
     */
    public static void calc(String tableName, double alpha, double beta, int topicNum, int burnInIterations, int totalIterations,
                            String outTableName, String thetaTableName, String phiTableName, String pzTableName) throws Exception {
        calc(tableName, alpha, beta, topicNum, burnInIterations, totalIterations,
                outTableName, thetaTableName, phiTableName, pzTableName, null, null);
    }


    public static void calc(String tableName, double alpha, double beta,
                           int topicNum, int burnInIterations, int totalIterations,
                           String outTableName,
                           String thetaTableName,
                           String phiTableName,
                           String pzTableName,
                           String pzwTableName,
                           String pdzTableName
    ) throws Exception {


        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }

        if (burnInIterations <= 0) {
            throw new Exception("burn in iterators must larger than 0!");
        }
        if (totalIterations <= 0) {
            throw new Exception("total iterator must larger than 0!");
        }
        // Burn-in must be strictly below the total; for example, 100 burn-in with 300 total
        // passes, while 300 with 300 fails.
        if (burnInIterations >= totalIterations) {
            throw new Exception("burnInIterations  must less than totalIterations!");
        }

        OdpsInputData oid = new OdpsInputData(tableName, true);
        // Only a sparse-matrix table is accepted; calcTriple produces one through DataConvert.
        if (!oid.getType().equals("sparse")) {
            throw new Exception("input must be sparse matrix!");
        }

        // Model table schema: a Long wordId followed by topic_0 to topic_(k-1), all Long, so 3
        // topics give 4 columns.
        String[] colNames = new String[topicNum + 1];
        Class[] types = new Class[topicNum + 1];
        colNames[0] = "wordId";
        types[0] = Long.class;
        for (int i = 0; i < topicNum; i++) {
            colNames[i + 1] = "topic_" + String.valueOf(i);
            types[i + 1] = Long.class;
        }

        OdpsOutputData ood = new OdpsOutputData(outTableName, colNames, types);

        // Theta and pdz are keyed by a Long docId, phi and pzw by a Long wordId; all their topic
        // columns are Double, and each table is described only when named.
        OdpsOutputData ood_theta = null;
        if (thetaTableName != null && !thetaTableName.isEmpty()) {
            String[] colNames_theta = new String[topicNum + 1];
            Class[] types_theta = new Class[topicNum + 1];
            colNames_theta[0] = "docId";
            types_theta[0] = Long.class;
            for (int i = 0; i < topicNum; i++) {
                colNames_theta[i + 1] = "topic_" + String.valueOf(i);
                types_theta[i + 1] = Double.class;
            }

            ood_theta = new OdpsOutputData(thetaTableName, colNames_theta, types_theta);
        }

        OdpsOutputData ood_phi = null;
        if (phiTableName != null && !phiTableName.isEmpty()) {
            String[] colNames_phi = new String[topicNum + 1];
            Class[] types_phi = new Class[topicNum + 1];
            colNames_phi[0] = "wordId";
            types_phi[0] = Long.class;
            for (int i = 0; i < topicNum; i++) {
                colNames_phi[i + 1] = "topic_" + String.valueOf(i);
                types_phi[i + 1] = Double.class;
            }

            ood_phi = new OdpsOutputData(phiTableName, colNames_phi, types_phi);
        }

        OdpsOutputData ood_pz = null;
        if (pzTableName != null && !pzTableName.isEmpty()) {
            String[] colNames_pz = new String[1];
            Class[] types_pz = new Class[1];
            // pz has a single Double column and no id column.
            colNames_pz[0] = "pz";
            types_pz[0] = Double.class;

            ood_pz = new OdpsOutputData(pzTableName, colNames_pz, types_pz);
        }

        OdpsOutputData ood_pzw = null;
        if (pzwTableName != null && !pzwTableName.isEmpty()) {
            String[] colNames_pzw = new String[topicNum + 1];
            Class[] types_pzw = new Class[topicNum + 1];
            colNames_pzw[0] = "wordId";
            types_pzw[0] = Long.class;
            for (int i = 0; i < topicNum; i++) {
                colNames_pzw[i + 1] = "topic_" + String.valueOf(i);
                types_pzw[i + 1] = Double.class;
            }

            ood_pzw = new OdpsOutputData(pzwTableName, colNames_pzw, types_pzw);
        }


        OdpsOutputData ood_pdz = null;
        if (pdzTableName != null && !pdzTableName.isEmpty()) {
            String[] colNames_pdz = new String[topicNum + 1];
            Class[] types_pdz = new Class[topicNum + 1];
            colNames_pdz[0] = "docId";
            types_pdz[0] = Long.class;
            for (int i = 0; i < topicNum; i++) {
                colNames_pdz[i + 1] = "topic_" + String.valueOf(i);
                types_pdz[i + 1] = Double.class;
            }

            ood_pdz = new OdpsOutputData(pdzTableName, colNames_pdz, types_pdz);
        }

        String[] calcResult = new String[1];

        // Arguments are flag/value pairs joined with '^', with each table passed as its JSON
        // description. Optional tables contribute a flag only when they were described above.
        StringBuilder sb = new StringBuilder();
        sb.append("--num_topics^").append(String.valueOf(topicNum)).append("^");
        sb.append("--alpha^").append(String.valueOf(alpha)).append("^");
        sb.append("^--beta^").append(String.valueOf(beta)).append("^");
        sb.append("^--training_data^").append(oid.toJson()).append("^");
        sb.append("^--model_table^").append(ood.toJson()).append("^");
        if (ood_theta != null) {
            sb.append("^--theta_table^").append(ood_theta.toJson()).append("^");
        }
        if (ood_phi != null) {
            sb.append("^--phi_table^").append(ood_phi.toJson()).append("^");
        }
        if (ood_pz != null) {
            sb.append("^--pz_table^").append(ood_pz.toJson()).append("^");
        }
        if (ood_pzw != null) {
            sb.append("^--pzw_table^").append(ood_pzw.toJson()).append("^");
        }
        if (ood_pdz != null) {
            sb.append("^--pdz_table^").append(ood_pdz.toJson()).append("^");
        }
        sb.append("^--burn_in_iterations^").append(String.valueOf(burnInIterations)).append("^");
        sb.append("^--total_iterations^").append(String.valueOf(totalIterations)).append("^");

        // 按数据规模和主题数估算实例数
        int instanceNum1 = (int) (oid.getRowSize() * (topicNum) * 4 / 1024.0 / 1024.0 / 512);
        int instanceNum2 = (int) (oid.getNonZero() * 4 * 2 / 1024.0 / 1024.0 / 216.0);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        // For example, 1,000,000 rows and 100 topics give instanceNum1 = 4e8 / 1048576 / 512 ≈
        // 0.75, truncated to 0. If instanceNum2 is also below 8, the floor of 8 applies.
        if (instanceNum < 8) instanceNum = 8;


        // Instances scale with topic count: 100 topics give rate 11, which turns the floor of 8
        // into 88.
        int rate = topicNum / 10 + 1;
        if (rate < 1) {
            rate = 1;
        }
        instanceNum = instanceNum * rate;

        // A scaled count above the number of rows or of nonzero entries drops to 4, and any count
        // above 2000 is capped; the 88 above is kept only if there are at least 88 rows and 88
        // nonzeros.
        if (instanceNum > oid.getRowSize()) {
            instanceNum = 4;
        }
        if (instanceNum > oid.getNonZero()) {
            instanceNum = 4;
        }
        if (instanceNum > 2000) {
            instanceNum = 2000;
        }
        System.out.println("instanceNum: " + instanceNum);

        // 估算每个实例所需内存，先换算为GB，再换算为MB
        long resource = oid.getColSize() * (topicNum) * 8 + oid.getRowSize() * (topicNum) * 4 / instanceNum;
        System.out.println("resouce: " + resource);
        // Only the row term is divided by instanceNum. For example, 100,000 columns at 100 topics
        // give 8e7 bytes, plus 4e8 / 88 ≈ 4.5e6 bytes. That is about 0.08 GB, which truncates to
        // 0, then becomes 1 GB and finally 1024 MB; a raw estimate of 20 GB or more is rejected.
        resource = resource / (1024 * 1024 * 1024) + 1;
        if (resource > 20) {
            throw new Exception("need resource too large!");
        }

        resource = resource * 1024;
        System.out.println("resource: " + resource);


        // Runs the lda program with CPU value 100, memory in MB and the estimated instance count;
        // calcResult receives the executor's message used in the failure exception.
        Instance.TaskStatus status = MPIExecutor.syncExec("lda", sb.toString(),
                100, (int) resource, instanceNum,
                "package://odps_xlib_mpid_a/lda", calcResult);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("running cpi failed. " + calcResult[0]);
        }
    }
}
