/*
 * Trains or evaluates a PLSA topic model by packing table descriptions and numeric settings into
 * one '^'-separated parameter string and running it as a synchronous MPI job. The positional
 * layout is input matrix JSON, six output-table slots, then topicNum, maxIter, probThresh and
 * stopRatio, then three input-model slots. An empty slot means that table is neither written nor
 * read. The matrix entry points size the job from the input's row, column and non-zero counts,
 * while calcTriple first converts a document/word/count table to an indexed sparse matrix, runs
 * calcMatrix into temporary tables and maps indices back to the original ids.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MpiJobResult;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static entry points and no shared state, so calls from separate threads do not
 * interact through this class.
 */
public class PLSA {

    /**
     * Fits a model on an existing matrix table, with rows as documents and columns as words,
     * matching how calcTriple maps row and column indices. Only non-empty output table names get a
     * schema in the parameter string, and the call returns after the MPI job finishes or throws
     * its error text.
     */
    public static void plsa(String inputMatrix, int topicNum, int maxIter,
                            double stopRatio, double probThresh,
                            String pwzTable, String pzwTable, String pwzSortTable,
                            String pdzTable, String pzdTable,
                            String pzTable) throws Exception {
        // A stopRatio or probThresh of exactly 0 passes these checks; only negative values are
        // rejected.
        if (topicNum < 2 || topicNum > 500)
            throw new Exception("topic num must be in [2, 500]");

        if (maxIter <= 0)
            throw new Exception("maxIter must be larger than 0");

        if (stopRatio < 0)
            throw new Exception("stopRatio must be larger than 0");

        if (probThresh < 0)
            throw new Exception("probThresh must be larger than 0");

        // Each output slot below begins with this separator whether or not a table follows, so the
        // number of separators stays fixed and the job can read fields by position.
        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();
        OdpsInputData input = new OdpsInputData(inputMatrix, true);
        // An input with no rows is rejected before any job is built, because the instance sizing
        // below divides by and compares against the row count.
        if (input.getRowSize() <= 0)
            throw new Exception("");
        else
            sb.append(input.toJson());

        if (pwzSortTable == null || pwzSortTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            // Output slots are appended in this fixed order: sorted pwz, pwz, pzw, pzd, pdz, pz.
            // Reordering these blocks would shift every later field the job reads.
            OdpsOutputData outModelPwzSort = new OdpsOutputData(pwzSortTable,
                    new String[]{"topic_idx", "p_wz_idx", "p_wz_val"},
                    new Class[]{Long.class, Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPwzSort.toJson());
        }

        if (pwzTable == null || pwzTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPwz = new OdpsOutputData(pwzTable,
                    new String[]{"word_idx", "p_wz"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPwz.toJson());
        }
        if (pzwTable == null || pzwTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPzw = new OdpsOutputData(pzwTable,
                    new String[]{"word_idx", "topic_idx_list"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPzw.toJson());
        }
        // pzd is appended before pdz even though the parameters list pdz first; the slot order,
        // not the argument order, is what the job sees.
        if (pzdTable == null || pzdTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPzd = new OdpsOutputData(pzdTable,
                    new String[]{"doc_id", "p_zd"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPzd.toJson());
        }
        if (pdzTable == null || pdzTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPdz = new OdpsOutputData(pdzTable,
                    new String[]{"doc_id", "p_dz"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPdz.toJson());
        }
        if (pzTable == null || pzTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPz = new OdpsOutputData(pzTable,
                    new String[]{"p_z"},
                    new Class[]{Double.class});
            sb.append(paramSplitStr);
            sb.append(outModelPz.toJson());
        }

        // The four scalars follow the output slots. The final three separators leave the three
        // input-model slots empty, which is the layout the overload taking inputPz, inputPwz and
        // inputPdz tables fills in.
        sb.append(paramSplitStr);
        sb.append(topicNum);
        sb.append(paramSplitStr);
        sb.append(maxIter);
        sb.append(paramSplitStr);
        sb.append(probThresh);
        sb.append(paramSplitStr);
        sb.append(stopRatio);
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);

        // The environment map passed to the job sets the /SetLimit/core entry to unlimited.
        Map<String, String> mapEnv = new HashMap<String, String>();
        mapEnv.put("/SetLimit/core", "unlimited");
        // Worker count is the larger of two size estimates, floored at 8. Example: 100000 rows, 50
        // topics gives 20000000 bytes, about 19 MB, divided by 512 → 0; 5000000 non-zeros times 8
        // bytes, about 38 MB, divided by 216 → 0; the maximum 0 is raised to 8.
        int instanceNum1 = (int)((input.getRowSize() * topicNum * 4) / 1024.0/1024.0 / 512);
        int instanceNum2 = (int)((input.getNonZero() * 4 * 2) / 1024.0/1024.0 / 216);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8)
            instanceNum = 8;
        // Scales workers with topic count. Continuing the example, 50 topics gives rate 50/10+1 =
        // 6, so 8 becomes 48; 2 to 9 topics keep rate 1.
        int rate = topicNum / 10 + 1;
        if (rate < 1) rate = 1;
        instanceNum = rate * instanceNum;

        // If the scaled count exceeds the number of rows or non-zeros, the job drops to 4 workers.
        // The 2000 cap is applied only after these checks.
        if (instanceNum > input.getRowSize()) {
            instanceNum = 4;
        }
        if (instanceNum > input.getNonZero()) {
            instanceNum = 4;
        }
        if (instanceNum > 2000)
            instanceNum = 2000;

        System.out.println("instanceNum: " + instanceNum);
        String[] calcResult = new String[1];
        // Only the document term is divided by the worker count; the word-by-topic term, at 8
        // bytes per entry, is counted in full. Example: 20000 columns, 50 topics and 48 workers
        // gives 8000000 + 20000000/48 ≈ 8416666 bytes.
        long resource = 1 * input.getColSize() * topicNum * 8 + input.getRowSize() * topicNum * 4 / instanceNum;
        System.out.println("resouce: " + resource);
        // Integer division to whole gigabytes truncates, and adding one rounds up. The example
        // above becomes 0 + 1 = 1, then 1024 after the multiply below.
        resource = resource / 1024 / 1024 / 1024;
        resource += 1;
        // Anything above 20 after rounding aborts before a job is submitted.
        if (resource > 20)
            throw new Exception("need resource too large!");
        resource *= 1024;
        System.out.println("resource: " + resource);
        // The job runs synchronously with the computed worker count and per-worker resource value.
        // calcResult is a one-element out-parameter that receives the job's message text.
        Instance.TaskStatus status = MPIExecutor.syncExec("plsa_exe", sb.toString(),
                200, (int) resource, instanceNum, "package://odps_xlib_mpid_b/plsa_xlib",
                calcResult, mapEnv);
        // On any non-success status the job's message becomes the exception text.
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(calcResult[0]);
        }
    }

    /**
     * Fits a model like the matrix plsa method, but every per-word and per-document output is a
     * wide table with one Double column per topic. The sorted pwz output is not offered, and
     * probThresh is fixed. calcTriple relies on this method and passes null for outputs it does
     * not need.
     */
    public static void calcMatrix(String inputMatrix, int topicNum, int maxIter,
                                  double stopRatio,
                                  String pwzTable, String pzwTable,
                                  String pdzTable, String pzdTable,
                                  String pzTable) throws Exception {
        if (topicNum < 2 || topicNum > 500)
            throw new Exception("topic num must be in [2, 500]");

        if (maxIter <= 0)
            throw new Exception("maxIter must be larger than 0");

        if (stopRatio < 0)
            throw new Exception("stopRatio must be larger than 0");

        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();
        OdpsInputData input = new OdpsInputData(inputMatrix, true);
        if (input.getRowSize() <= 0)
            throw new Exception("");
        else
            sb.append(input.toJson());
        // This separator, with the one added by the pwz block, leaves the sorted-pwz slot empty,
        // so later slots sit at the same positions as in plsa.
        sb.append(paramSplitStr);

        if (pwzTable == null || pwzTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            // Builds the key column plus topic_0 to topic_{n-1}. Example: topicNum 3 gives
            // word_idx, topic_0, topic_1, topic_2, with types Long, Double, Double, Double.
            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "word_idx";
            for (int i = 0; i < topicNum; ++i) {
                resultColNames[1 + i] = "topic_" + i;
            }
            Class<?>[] types = new Class<?>[1 + topicNum];
            types[0] = Long.class;
            for (int i = 0; i < topicNum; i++)
                types[1 + i] = Double.class;
            OdpsOutputData outModelPwz = new OdpsOutputData(pwzTable,
                    resultColNames, types);
            sb.append(paramSplitStr);
            sb.append(outModelPwz.toJson());
        }
        if (pzwTable == null || pzwTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "word_idx";
            for (int i = 0; i < topicNum; ++i) {
                resultColNames[1 + i] = "topic_" + i;
            }
            Class<?>[] types = new Class<?>[1 + topicNum];
            types[0] = Long.class;
            for (int i = 0; i < topicNum; i++)
                types[1 + i] = Double.class;
            OdpsOutputData outModelPzw = new OdpsOutputData(pzwTable,
                    resultColNames, types);
            sb.append(paramSplitStr);
            sb.append(outModelPzw.toJson());
        }
        if (pzdTable == null || pzdTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            // Document-keyed outputs use doc_id as the key column but otherwise match the
            // word-keyed schema.
            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "doc_id";
            for (int i = 0; i < topicNum; ++i) {
                resultColNames[1 + i] = "topic_" + i;
            }
            Class<?>[] types = new Class<?>[1 + topicNum];
            types[0] = Long.class;
            for (int i = 0; i < topicNum; i++)
                types[1 + i] = Double.class;
            OdpsOutputData outModelPzd = new OdpsOutputData(pzdTable,
                    resultColNames, types);
            sb.append(paramSplitStr);
            sb.append(outModelPzd.toJson());
        }
        if (pdzTable == null || pdzTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "doc_id";
            for (int i = 0; i < topicNum; ++i) {
                resultColNames[1 + i] = "topic_" + i;
            }
            Class<?>[] types = new Class<?>[1 + topicNum];
            types[0] = Long.class;
            for (int i = 0; i < topicNum; i++)
                types[1 + i] = Double.class;
            OdpsOutputData outModelPdz = new OdpsOutputData(pdzTable,
                    resultColNames, types);
            sb.append(paramSplitStr);
            sb.append(outModelPdz.toJson());
        }
        if (pzTable == null || pzTable.isEmpty()) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPz = new OdpsOutputData(pzTable,
                    new String[]{"p_z"},
                    new Class[]{Double.class});
            sb.append(paramSplitStr);
            sb.append(outModelPz.toJson());
        }

        sb.append(paramSplitStr);
        sb.append(topicNum);
        sb.append(paramSplitStr);
        sb.append(maxIter);
        sb.append(paramSplitStr);
        // probThresh is not a parameter here; the constant 0.001 fills its slot.
        sb.append(0.001);
        sb.append(paramSplitStr);
        sb.append(stopRatio);
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);

        Map<String, String> mapEnv = new HashMap<String, String>();
        mapEnv.put("/SetLimit/core", "unlimited");
        // Worker sizing and resource limits repeat the plsa method exactly, so a change to one
        // should be made in both.
        int instanceNum1 = (int)((input.getRowSize() * topicNum * 4) / 1024.0/1024.0 / 512);
        int instanceNum2 = (int)((input.getNonZero() * 4 * 2) / 1024.0/1024.0 / 216);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8)
            instanceNum = 8;
        int rate = topicNum / 10 + 1;
        if (rate < 1) rate = 1;
        instanceNum = rate * instanceNum;
        if (instanceNum > input.getRowSize()) {
            instanceNum = 4;
        }
        if (instanceNum > input.getNonZero()) {
            instanceNum = 4;
        }
        if (instanceNum > 2000)
            instanceNum = 2000;

        System.out.println("instanceNum: " + instanceNum);
        String[] calcResult = new String[1];
        long resource = 1 * input.getColSize() * topicNum * 8 + input.getRowSize() * topicNum * 4 / instanceNum;
        System.out.println("resouce: " + resource);
        resource = resource / 1024 / 1024 / 1024;
        resource += 1;
        if (resource > 20)
            throw new Exception("need resource too large!");
        resource *= 1024;
        System.out.println("resource: " + resource);
        Instance.TaskStatus status = MPIExecutor.syncExec("plsa_exe", sb.toString(),
                200, (int) resource, instanceNum, "package://odps_xlib_mpid_b/plsa_xlib",
                calcResult, mapEnv);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(calcResult[0]);
        }
    }

    /**
     * Scores an existing model against a matrix. It runs the model-input overload of plsa for one
     * iteration with no output tables and parses the reported perplexity from the job message.
     */
    public static double plsa_perplexity(String inputMatrix,
                                         String inputPzTable,
                                         String inputPwzTable,
                                         String inputPdzTable,
                                         int topicNum) throws Exception {
        // Arguments map to topicNum, maxIter 1, stopRatio 0 and probThresh 0, followed by six
        // empty output names, so every output slot stays empty.
        String result = plsa(inputMatrix,
                inputPzTable,
                inputPwzTable,
                inputPdzTable,
                topicNum,
                1,
                0,
                0,
                "", "", "", "", "", "");
        MpiJobResult mpiJobStat = new MpiJobResult(result);
        String per = "";
        // Takes the detail of the first job entry unless it is empty, in which case the second
        // entry's detail is used.
        if (mpiJobStat.get(0).getDetail().isEmpty())
            per = mpiJobStat.get(1).getDetail();
        else
            per = mpiJobStat.get(0).getDetail();
        // The value is the third space-separated token. A detail of "a b 12.5" yields 12.5; fewer
        // than three tokens throws ArrayIndexOutOfBoundsException, and a non-numeric token throws
        // NumberFormatException.
        return Double.parseDouble(per.split(" ")[2]);
    }

    /**
     * Extends the matrix plsa method with three input-model slots so that existing pz, pwz and pdz
     * tables can seed or score the run, and returns the job's message text on success. Unlike
     * plsa, it does not reject an input with no rows.
     */
    public static String plsa(String inputMatrix,
                              String inputPzTable,
                              String inputPwzTable,
                              String inputPdzTable,
                              int topicNum, int maxIter,
                              double stopRatio, double probThresh,
                              String pwzTable, String pzwTable,
                              String pwzSortTable,
                              String pdzTable, String pzdTable,
                              String pzTable) throws Exception {
        if (topicNum < 2 || topicNum > 500)
            throw new Exception("topic num must be in [2, 500]");
        if (maxIter <= 0)
            throw new Exception("maxIter must be larger than 0");
        if (stopRatio < 0)
            throw new Exception("stopRatio must be larger than 0");
        if (probThresh < 0)
            throw new Exception("probThresh must be larger than 0");

        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();
        OdpsInputData input = new OdpsInputData(inputMatrix, true);
        sb.append(input.toJson());

        // An empty name skips a slot here. The comparison is called on the argument itself, so
        // these parameters are expected to be non-null.
        if (pwzSortTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPwzSort = new OdpsOutputData(pwzSortTable,
                    new String[]{"topic_idx", "p_wz_idx", "p_wz_val"},
                    new Class[]{Long.class, Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPwzSort.toJson());
        }
        if (pwzTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPwz = new OdpsOutputData(pwzTable,
                    new String[]{"word_idx", "p_wz"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPwz.toJson());
        }
        if (pzwTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPzw = new OdpsOutputData(pzwTable,
                    new String[]{"word_idx", "topic_idx_list"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPzw.toJson());
        }
        if (pzdTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPzd = new OdpsOutputData(pzdTable,
                    new String[]{"doc_id", "p_zd"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPzd.toJson());
        }
        if (pdzTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsOutputData outModelPdz = new OdpsOutputData(pdzTable,
                    new String[]{"doc_id", "p_dz"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPdz.toJson());
        }
        if (pzTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            // The pz output column is declared as String here, while plsa and calcMatrix declare
            // it as Double.
            OdpsOutputData outModelPz = new OdpsOutputData(pzTable,
                    new String[]{"p_z"},
                    new Class[]{String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPz.toJson());
        }

        sb.append(paramSplitStr);
        sb.append(topicNum);
        sb.append(paramSplitStr);
        sb.append(maxIter);
        sb.append(paramSplitStr);
        sb.append(probThresh);
        sb.append(paramSplitStr);
        sb.append(stopRatio);

        // Input-model slots follow the scalars in the order pz, pwz, pdz, each behind its own
        // separator. Three empty slots give the same trailing layout as plsa.
        if (inputPzTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsInputData inputPz = new OdpsInputData(inputPzTable);
            sb.append(paramSplitStr);
            sb.append(inputPz.toJson());
        }
        if (inputPwzTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsInputData inputPwz = new OdpsInputData(inputPwzTable);
            sb.append(paramSplitStr);
            sb.append(inputPwz.toJson());
        }
        if (inputPdzTable.equals("")) {
            sb.append(paramSplitStr);
        } else {
            OdpsInputData inputPdz = new OdpsInputData(inputPdzTable);
            sb.append(paramSplitStr);
            sb.append(inputPdz.toJson());
        }

        Map<String, String> mapEnv = new HashMap<String, String>();
        mapEnv.put("/SetLimit/core", "unlimited");
        // Sizing here uses 512 for both estimates and has no topic rate, no fallback to 4 and no
        // upper cap. Example: 100000 rows and 50 topics give 0, so the job uses the minimum of 8.
        int instanceNum1 = (int) (input.getRowSize() * topicNum * 4 / 1024.0 / 1024.0 / 512);
        int instanceNum2 = (int) (input.getNonZero() * 4 * 2 / 1024.0 / 1024.0 / 512);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8)
            instanceNum = 8;
        String[] calcResult = new String[1];
        // The task name and fixed resource value of 2000 differ from the other two entry points;
        // there is no size-based limit check.
        Instance.TaskStatus status = MPIExecutor.syncExec("plsa", sb.toString(),
                200, 2000, instanceNum, "package://odps_xlib_mpid_b/plsa_xlib", calcResult, mapEnv);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(calcResult[0]);
        }
        // The raw message is returned to callers such as plsa_perplexity, which parses it.
        return calcResult[0];
    }

    /**
     * Fits a model on a document/word/count triple table. It indexes the triples into a sparse
     * matrix, runs calcMatrix into temporary tables, then rewrites each requested per-word and
     * per-document result with the original ids. Temporary tables are dropped whether the run
     * succeeds or fails.
     */
    public static void calcTriple(String tripleTableName,
                                  String docColName, String wordColName, String countColName,
                                  int topicNum, int maxIter,
                                  double stopRatio, String pwzTable, String pzwTable,
                                  String pdzTable, String pzdTable,
                                  String pzTable) throws Exception {
        if (topicNum < 2 || topicNum > 500)
            throw new Exception("topic num must be in [2, 500]");

        if (maxIter <= 0)
            throw new Exception("maxIter must be larger than 0");

        if (stopRatio < 0)
            throw new Exception("stopRatio must be larger than 0");

        // The input must be in triple form, not a matrix, and have at least one row and at least
        // three columns.
        OdpsInputData input = new OdpsInputData(tripleTableName, false);
        if (input.getFormat().equals(OdpsDataFormat.MATRIX))
            throw new Exception("input is matrix, expect triple");
        if (input.getRowSize() <= 0)
            throw new Exception("there are no data in inputTable");
        if (input.getColSize() < 3)
            throw new Exception("there are no enoughColumn in inputTable");

        // Each temporary name is recorded as soon as it is allocated, so the finally block drops
        // every table created before a failure.
        List<String> tempTables = new LinkedList<String>();
        try {
            String indexTripleTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleTable);
            String indexTripleRowMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleRowMapTable);
            String indexTripleColMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleColMapTable);

            // A temporary result table is allocated only for requested outputs. Unrequested ones
            // stay null, which calcMatrix treats as an empty slot.
            String tempPWZTable = null;
            if (pwzTable != null && !pwzTable.isEmpty()) {
                tempPWZTable = XLibSession.getTempTableName();
                tempTables.add(tempPWZTable);
            }
            String tempPZWTable = null;
            if (pzwTable != null && !pzwTable.isEmpty()) {
                tempPZWTable = XLibSession.getTempTableName();
                tempTables.add(tempPZWTable);
            }
            String tempPDZTable = null;
            if (pdzTable != null && !pdzTable.isEmpty()) {
                tempPDZTable = XLibSession.getTempTableName();
                tempTables.add(tempPDZTable);
            }
            String tempPZDTable = null;
            if (pzdTable != null && !pzdTable.isEmpty()) {
                tempPZDTable = XLibSession.getTempTableName();
                tempTables.add(tempPZDTable);
            }

            // Named columns are used only when all three names are non-empty; otherwise the
            // column-less conversion overload is called.
            if (docColName != null && !docColName.isEmpty() &&
                    wordColName != null && !wordColName.isEmpty() &&
                    countColName != null && !countColName.isEmpty()) {
                DataConvert.tripleToIndexedTriple(tripleTableName, docColName, wordColName, countColName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            } else {
                DataConvert.tripleToIndexedTriple(tripleTableName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            }

            // The indexed triples are converted into the sparse matrix form that calcMatrix reads.
            String sparseMatrixTableName = XLibSession.getTempTableName();
            tempTables.add(sparseMatrixTableName);
            DataConvert.indexedTripleToSparseMatrix(indexTripleTable, sparseMatrixTableName);

            // pzTable is written directly because it has no word or document key; the four keyed
            // outputs go to temporaries and are remapped below.
            calcMatrix(sparseMatrixTableName, topicNum, maxIter, stopRatio,
                    tempPWZTable, tempPZWTable, tempPDZTable, tempPZDTable, pzTable);

            // map the indexed results back to the original word and doc ids in parallel
            List<PLMResultAppender> allAppendThread = new LinkedList<PLMResultAppender>();
            // Word-keyed results (pwz, pzw) are remapped with the column map, and document-keyed
            // results (pdz, pzd) with the row map.
            if (pwzTable != null && !pwzTable.isEmpty()) {
                PLMResultAppender pwzAppend = new PLMResultAppender();
                pwzAppend.setTempResultTable(tempPWZTable);
                pwzAppend.setValueMapTable(indexTripleColMapTable);
                pwzAppend.setOutTable(pwzTable);
                allAppendThread.add(pwzAppend);
                pwzAppend.start();
            }
            if (pzwTable != null && !pzwTable.isEmpty()) {
                PLMResultAppender pzwAppend = new PLMResultAppender();
                pzwAppend.setTempResultTable(tempPZWTable);
                pzwAppend.setValueMapTable(indexTripleColMapTable);
                pzwAppend.setOutTable(pzwTable);
                allAppendThread.add(pzwAppend);
                pzwAppend.start();
            }
            if (pdzTable != null && !pdzTable.isEmpty()) {
                PLMResultAppender pdzAppend = new PLMResultAppender();
                pdzAppend.setTempResultTable(tempPDZTable);
                pdzAppend.setValueMapTable(indexTripleRowMapTable);
                pdzAppend.setOutTable(pdzTable);
                allAppendThread.add(pdzAppend);
                pdzAppend.start();
            }
            if (pzdTable != null && !pzdTable.isEmpty()) {
                PLMResultAppender pzdAppend = new PLMResultAppender();
                pzdAppend.setTempResultTable(tempPZDTable);
                pzdAppend.setValueMapTable(indexTripleRowMapTable);
                pzdAppend.setOutTable(pzdTable);
                allAppendThread.add(pzdAppend);
                pzdAppend.start();
            }

            // Threads are joined in start order. The first one that reports a failure ends the
            // wait, rethrowing its exception, or throwing "abort!" if it reported a failure
            // without one.
            for (PLMResultAppender t : allAppendThread) {
                t.join();
                if (t.isIsException()) {
                    if (t.getReturnException() == null)
                        throw new Exception("abort!");
                    else
                        throw t.getReturnException();
                }
            }
        } catch (Exception e) {
            // Rethrows unchanged so the caller sees the original failure while the finally block
            // still runs.
            throw e;
        } finally {
            // Each drop failure is swallowed so that one table's failure does not stop the rest
            // from being dropped or replace the exception already propagating.
            for (String table : tempTables) {
                try {
                    OdpsTable.dropTempTable(table);
                } catch (Exception ex) {

                }
            }
        }

    }

}
