/*
 * Trains topic models (PLSA and LDA) over sparse document-word matrices by running a packaged MPI
 * executable and blocking until it finishes. Each matrix entry point checks its parameters, then
 * packs caret-separated fields into one argument string: a JSON descriptor of the input, a JSON
 * schema for each requested output table, and the scalar settings. It then sizes the job from the
 * input's row, column and non-zero counts and calls MPIExecutor.syncExec, whose first result
 * string becomes the exception message on failure. The triple entry points first turn a triple
 * table into an indexed triple and then a sparse matrix, both in temp tables. They run the matrix
 * entry point and hand each result table to a PLMResultAppender thread together with the row or
 * column map table. Every temp table is dropped at the end.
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
 * Has no fields and only static methods, so separate calls share no in-memory state, only the
 * tables they name.
 */
public class ProbabilisticLanguageModeling {


    /**
     * PLSA稀疏矩阵模型的训练接口
     *
     * @param inputMatrix   输入的稀疏矩阵表，多个表用“,”分隔
     * @param topicNum      隐变量对应的主题数目
     * @param maxIter       最大迭代次数
     * @param stopRatio     提前终止的条件（Perplexity两个迭代的差值，最小为0）
     * @param probThresh    词到主题的映射过滤阈值（如果要过滤掉小概率主题，调大该值）
     * @param pwzSortTable  输出的按主题概率排序的词概率表 p(w|z)，包含三列：topic编号，词index，词对应的概率
     * @param pwzTable      输出的词到主题的概率映射表，词与主题概率构成map的文本串
     * @param pzwTable      输出的主题到词的概率映射表，主题与词概率共同构成
     * @param pdzTable      输出的文档到主题表，文档与主题概率构成map串
     * @param pzdTable      输出的每篇文档到各主题概率表，文档是矩阵每行
     * @param pzTable       输出的主题概率表，word中的map形式
     */
    public static void plsa(String inputMatrix,
                            int topicNum,
                            int maxIter, double stopRatio,
                            double probThresh,
                            String pwzTable,
                            String pzwTable,
                            String pwzSortTable,
                            String pdzTable,
                            String pzdTable,
                            String pzTable) throws Exception {
        // The bound of 500 topics also limits the wide output schemas, which hold one topic column
        // plus an index column.
        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (maxIter <= 0) {
            throw new Exception("maxIter must be larger than 0");
        }
        if (stopRatio < 0) {
            throw new Exception("stopRatio must be larger than 0");
        }
        if (probThresh < 0) {
            throw new Exception("probThresh must be larger than 0");
        }

        // Fields are joined with "^" by position. Each optional slot still gets its separator when
        // it is empty, so later fields keep their positions.
        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();

        OdpsInputData input = new OdpsInputData(inputMatrix, true);
        // Fails with an empty message when the input has no rows. The sizing below divides by the
        // instance count, which it compares against the row count.
        if (input.getRowSize() <= 0) {
            throw new Exception("");
        }
        // The input descriptor is the first field. The six output slots come next, each as a
        // separator followed by a schema or by nothing.
        sb.append(input.toJson());

        // First output slot: one row per (topic, word) entry, with the probability held as a
        // string.
        if (pwzSortTable != null && !pwzSortTable.isEmpty()) {
            OdpsOutputData outModelPwzSort = new OdpsOutputData(pwzSortTable,
                    new String[]{"topic_idx", "p_wz_idx", "p_wz_val"},
                    new Class[]{Long.class, Long.class, String.class});

            sb.append(paramSplitStr);
            sb.append(outModelPwzSort.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        // Second slot: one row per word, with its topic probabilities packed into one string
        // column.
        if (pwzTable != null && !pwzTable.isEmpty()) {
            OdpsOutputData outModelPwz = new OdpsOutputData(pwzTable,
                    new String[]{"word_idx", "p_wz"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPwz.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        if (pzwTable != null && !pzwTable.isEmpty()) {
            OdpsOutputData outModelPzw = new OdpsOutputData(pzwTable,
                    new String[]{"word_idx", "topic_idx_list"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPzw.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        // The pzd slot comes before the pdz slot in the string, in the opposite order to the
        // parameter list. Keep this order when you add or swap slots.
        if (pzdTable != null && !pzdTable.isEmpty()) {
            OdpsOutputData outModelPzd = new OdpsOutputData(pzdTable,
                    new String[]{"doc_id", "p_zd"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPzd.toJson());
        } else {
            sb.append(paramSplitStr);
        }
        if (pdzTable != null && !pdzTable.isEmpty()) {
            OdpsOutputData outModelPdz = new OdpsOutputData(pdzTable,
                    new String[]{"doc_id", "p_dz"},
                    new Class[]{Long.class, String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPdz.toJson());
        } else {
            sb.append(paramSplitStr);
        }
        // Sixth and last output slot: a single string column with no index column.
        if (pzTable != null && !pzTable.isEmpty()) {
            OdpsOutputData outModelPz = new OdpsOutputData(pzTable,
                    new String[]{"p_z"},
                    new Class[]{String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPz.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        // The scalar fields follow in a fixed order: topic count, max iterations, probability
        // threshold, stop ratio.
        sb.append(paramSplitStr);
        sb.append(topicNum);
        sb.append(paramSplitStr);
        sb.append(maxIter);
        sb.append(paramSplitStr);

        sb.append(probThresh);

        sb.append(paramSplitStr);
        sb.append(stopRatio);

        // The three trailing separators leave empty the three prior-model input slots. The
        // string-returning plsa overload fills those slots with descriptors of existing pz, pwz
        // and pdz tables.
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);

        // This single entry in the environment map is passed unchanged to the executor.
        Map mapEnv = new HashMap();
        mapEnv.put("/SetLimit/core", "unlimited");

        // First estimate is rows × topics × 4 bytes per 512 MiB, truncated. For example, 1,000,000
        // rows and 100 topics give about 381 MiB, so 0 instances.
        int instanceNum1 = (int) (input.getRowSize() * topicNum * 4 / 1024.0 / 1024.0 / 512.0);
        // Second estimate is non-zeros × 8 bytes per 216 MiB. 10,000,000 non-zeros give about 76
        // MiB, so 0 here as well; the larger of the two estimates is taken.
        int instanceNum2 = (int) (input.getNonZero() * 4 * 2 / 1024.0 / 1024.0 / 216.0);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8) instanceNum = 8;
        // The count is scaled by one step per 10 topics. With 100 topics the rate is 11, so the
        // floor of 8 becomes 88. The topic check keeps the rate at 1 or more, so the guard below
        // never fires.
        int rate = (topicNum / 10) + 1;
        if (rate < 1) rate = 1;
        instanceNum *= rate;
        // A tiny input with fewer rows or non-zeros than the computed count falls back to 4
        // instances. The cap of 2000 applies last.
        if (instanceNum > input.getRowSize()) instanceNum = 4;
        if (instanceNum > input.getNonZero()) instanceNum = 4;
        if (instanceNum > 2000) instanceNum = 2000;
        System.out.println("instanceNum: " + instanceNum);

        String[] calcResult = new String[1];

        // The per-instance memory estimate is a full column × topic table at 8 bytes plus this
        // instance's share of the row × topic table at 4 bytes. With 50,000 columns, 1,000,000
        // rows, 100 topics and 88 instances it comes to about 44.5 million bytes.
        long resource = input.getColSize() * topicNum * 8 + input.getRowSize() * topicNum * 4 / instanceNum;
        System.out.println("resouce: "+ resource);

        // Integer division turns the estimate into whole gigabytes and adds one. 44.5 million
        // bytes gives 0 + 1 = 1, and an exact multiple still gains one extra unit.
        resource = resource / 1024 / 1024 / 1024 + 1;
        // Anything above 20 units stops here before a job is submitted, so the value passed on
        // stays at or below 20 × 1024 = 20480.
        if (resource > 20) {
            throw new Exception("need resource too large!");
        }
        resource = resource * 1024;
        System.out.println("resource: "+ resource);

        // Blocks until the job ends. The executor writes its result text into calcResult[0], and
        // the resource value is narrowed to int.
        Instance.TaskStatus status = MPIExecutor.syncExec("plsa_exe"
                , sb.toString()
                , 200
                , (int)resource
                , instanceNum
                , "package://odps_xlib_mpid_b/plsa_xlib"
                , calcResult
                , mapEnv);

        // On any status other than SUCCESS the job's own result text becomes the exception
        // message. A successful run returns nothing, since the output goes to the named tables.
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(calcResult[0]);
        }


    }

    /**
     * PLSA稀疏矩阵模型的训练接口，输出表中每个主题占一列
     *
     * @param inputMatrix   输入的稀疏矩阵表，多个表用“,”分隔
     * @param topicNum      隐变量对应的主题数目
     * @param maxIter       最大迭代次数
     * @param stopRatio     提前终止的条件（Perplexity两个迭代的差值，最小为0）
     * @param pwzTable      输出的词到主题的概率表，每个主题一列
     * @param pzwTable      输出的主题到词的概率表，每个主题一列
     * @param pdzTable      输出的文档到主题表，每个主题一列
     * @param pzdTable      输出的每篇文档到各主题概率表，文档是矩阵每行
     * @param pzTable       输出的主题概率表
     */
    public static void plsaWide(String inputMatrix,
                            int topicNum,
                            int maxIter, double stopRatio,
                            String pwzTable,
                            String pzwTable,
                            String pdzTable,
                            String pzdTable,
                            String pzTable) throws Exception {
        // Unlike plsa there is no probability-threshold parameter. A fixed value is sent in that
        // field instead.
        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (maxIter <= 0) {
            throw new Exception("maxIter must be larger than 0");
        }
        if (stopRatio < 0) {
            throw new Exception("stopRatio must be larger than 0");
        }

        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();

        OdpsInputData input = new OdpsInputData(inputMatrix, true);
        if (input.getRowSize() <= 0) {
            throw new Exception("");
        }
        sb.append(input.toJson());

        // This separator stands for the empty sort-table slot, so the four wide output slots and
        // pz line up with the same positions as in plsa.
        sb.append(paramSplitStr);

        // Wide layout: an index column, then one Double column per topic, named topic_0 to
        // topic_{n-1}. With 3 topics the columns are word_idx, topic_0, topic_1, topic_2.
        if (pwzTable != null && !pwzTable.isEmpty()) {

            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "word_idx";
            int i;
            for (i=0; i<topicNum; i++){
                resultColNames[1+i] = "topic_" + i;
            }

            Class[] types = new Class[1 + topicNum];
            types[0] = Long.class;
            for (i=0; i<topicNum; i++) types[1+i] = Double.class;

            OdpsOutputData outModelPwz = new OdpsOutputData(pwzTable,
                    resultColNames,
                    types);
            sb.append(paramSplitStr);
            sb.append(outModelPwz.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        if (pzwTable != null && !pzwTable.isEmpty()) {

            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "word_idx";
            int i;
            for (i=0; i<topicNum; i++){
                resultColNames[1+i] = "topic_" + i;
            }

            Class[] types = new Class[1 + topicNum];
            types[0] = Long.class;
            for (i=0; i<topicNum; i++) types[1+i] = Double.class;

            OdpsOutputData outModelPzw = new OdpsOutputData(pzwTable,
                    resultColNames,
                    types);
            sb.append(paramSplitStr);
            sb.append(outModelPzw.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        // As in plsa, the pzd slot is written before the pdz slot, and both use doc_id as the
        // index column.
        if (pzdTable != null && !pzdTable.isEmpty()) {

            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "doc_id";
            int i;
            for (i=0; i<topicNum; i++){
                resultColNames[1+i] = "topic_" + i;
            }

            Class[] types = new Class[1 + topicNum];
            types[0] = Long.class;
            for (i=0; i<topicNum; i++) types[1+i] = Double.class;

            OdpsOutputData outModelPzd = new OdpsOutputData(pzdTable,
                    resultColNames,
                    types);
            sb.append(paramSplitStr);
            sb.append(outModelPzd.toJson());
        } else {
            sb.append(paramSplitStr);
        }
        if (pdzTable != null && !pdzTable.isEmpty()) {

            String[] resultColNames = new String[1 + topicNum];
            resultColNames[0] = "doc_id";
            int i;
            for (i=0; i<topicNum; i++){
                resultColNames[1+i] = "topic_" + i;
            }

            Class[] types = new Class[1 + topicNum];
            types[0] = Long.class;
            for (i=0; i<topicNum; i++) types[1+i] = Double.class;

            OdpsOutputData outModelPdz = new OdpsOutputData(pdzTable,
                    resultColNames,
                    types);
            sb.append(paramSplitStr);
            sb.append(outModelPdz.toJson());
        } else {
            sb.append(paramSplitStr);
        }
        // The pz output keeps the single string column even in the wide variant.
        if (pzTable != null && !pzTable.isEmpty()) {
            OdpsOutputData outModelPz = new OdpsOutputData(pzTable,
                    new String[]{"p_z"},
                    new Class[]{String.class});
            sb.append(paramSplitStr);
            sb.append(outModelPz.toJson());
        } else {
            sb.append(paramSplitStr);
        }

        sb.append(paramSplitStr);
        sb.append(topicNum);
        sb.append(paramSplitStr);
        sb.append(maxIter);
        sb.append(paramSplitStr);

        // A fixed threshold fills the field that plsa takes from probThresh.
        sb.append(0.001);

        sb.append(paramSplitStr);
        sb.append(stopRatio);

        sb.append(paramSplitStr);
        sb.append(paramSplitStr);
        sb.append(paramSplitStr);

        Map mapEnv = new HashMap();
        mapEnv.put("/SetLimit/core", "unlimited");

        // Instance and memory sizing is the same as in plsa, including the fallback to 4 and the
        // limit of 20 units.
        int instanceNum1 = (int) (input.getRowSize() * topicNum * 4 / 1024.0 / 1024.0 / 512.0);
        int instanceNum2 = (int) (input.getNonZero() * 4 * 2 / 1024.0 / 1024.0 / 216.0);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8) instanceNum = 8;
        int rate = (topicNum / 10) + 1;
        if (rate < 1) rate = 1;
        instanceNum *= rate;
        if (instanceNum > input.getRowSize()) instanceNum = 4;
        if (instanceNum > input.getNonZero()) instanceNum = 4;
        if (instanceNum > 2000) instanceNum = 2000;
        System.out.println("instanceNum: " + instanceNum);

        String[] calcResult = new String[1];

        long resource = input.getColSize() * topicNum * 8 + input.getRowSize() * topicNum * 4 / instanceNum;
        System.out.println("resouce: "+ resource);

        resource = resource / 1024 / 1024 / 1024 + 1;
        if (resource > 20) {
            throw new Exception("need resource too large!");
        }
        resource = resource * 1024;
        System.out.println("resource: "+ resource);

        Instance.TaskStatus status = MPIExecutor.syncExec("plsa_exe"
                , sb.toString()
                , 200
                , (int)resource
                , instanceNum
                , "package://odps_xlib_mpid_b/plsa_xlib"
                , calcResult
                , mapEnv);

        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(calcResult[0]);
        }


    }

    /**
     * Runs the string-returning plsa overload with one iteration, a zero stop ratio, a zero
     * threshold and no output tables. The three model tables are passed as the prior-model inputs,
     * and the perplexity is read from the job's result text.
     */
    public static double plsa_perplexity(String inputMatrix,
                                         String inputPzTable,
                                         String inputPwzTable,
                                         String inputPdzTable,
                                         int topicNum) throws Exception {
        // Every output table name is empty, so each output slot is written as a bare separator and
        // no table is created.
        String result = plsa(inputMatrix, inputPzTable, inputPwzTable, inputPdzTable
                , topicNum, 1, 0, 0
                , "", "", "", "", "", "");
        MpiJobResult mpiJobStat = new MpiJobResult(result);
        String per = "";
        // Reads the detail of the first entry in the job result, or of the second entry when the
        // first detail is empty.
        if (mpiJobStat.get(0).getDetail().isEmpty()){
            per = mpiJobStat.get(1).getDetail();
        } else {
            per = mpiJobStat.get(0).getDetail();
        }
        // Returns the third space-separated token as a double. Fewer than three tokens makes the
        // index fail, and a non-numeric token makes parseDouble throw.
        return Double.parseDouble(per.split(" ")[2]);
    }


    /**
     * Same argument layout as plsa, but it also fills the three trailing slots with descriptors of
     * existing pz, pwz and pdz tables and returns the job's result text. Table names are compared
     * with equals(""), so each must be non-null, and an empty string skips that slot.
     */
    public static String plsa(String inputMatrix,
                              String inputPzTable,
                              String inputPwzTable,
                              String inputPdzTable,
                              int topicNum,
                              int maxIter, double stopRatio,
                              double probThresh,
                              String pwzTable,
                              String pzwTable,
                              String pwzSortTable,
                              String pdzTable,
                              String pzdTable,
                              String pzTable) throws Exception {
        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (maxIter <= 0) {
            throw new Exception("maxIter must be larger than 0");
        }
        if (stopRatio < 0) {
            throw new Exception("stopRatio must be larger than 0");
        }
        if (probThresh < 0) {
            throw new Exception("probThresh must be larger than 0");
        }

        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();

        // Unlike the void overloads, this one does not reject an input with no rows.
        OdpsInputData input = new OdpsInputData(inputMatrix, true);
        sb.append(input.toJson());

        // The output slot order matches plsa exactly, pzd before pdz, so the two overloads send
        // the same field positions to the executable.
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

        // The three input-model slots come after the stop ratio, in the order pz, pwz, pdz. These
        // descriptors are built without the extra flag used for the main input.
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

        Map mapEnv = new HashMap();
        mapEnv.put("/SetLimit/core", "unlimited");

        // The sizing is simpler than in the other methods. Both estimates divide by 512 MiB, there
        // is no topic scaling, no fallback to 4 and no cap, only the floor of 8.
        int instanceNum1 = (int) (input.getRowSize() * topicNum * 4 / 1024.0 / 1024.0 / 512.0);
        int instanceNum2 = (int) (input.getNonZero() * 4 * 2 / 1024.0 / 1024.0 / 512.0);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8) instanceNum = 8;

        String[] calcResult = new String[1];
        // This call uses the job name "plsa" and a fixed memory value of 2000 rather than one
        // computed from the input.
        Instance.TaskStatus status = MPIExecutor.syncExec("plsa"
                , sb.toString()
                , 200
                , 2000
                , instanceNum
                , "package://odps_xlib_mpid_b/plsa_xlib"
                , calcResult
                , mapEnv);

        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(calcResult[0]);
        }

        // On success the same calcResult slot holds the job's output text, which plsa_perplexity
        // parses.
        return calcResult[0];
    }

    /**
     * Runs LDA over a sparse matrix. A required model table holds per-word Long values for each
     * topic. Optional theta (per document), phi (per word) and pz tables hold Double values.
     */
    public static void plda(String tableName
            , double alpha
            , double beta
            , int topicNum
            , int burnInIterations
            , int totalIterations
            , String outTableName
            , String thetaTableName
            , String phiTableName
            , String pzTableName) throws Exception {
        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (burnInIterations <= 0) {
            throw new Exception("burn in iterators must larger than 0!");
        }

        if (totalIterations <= 0) {
            throw new Exception("total iterator must larger than 0!");
        }
        // Burn-in must be at least 1 and strictly below the total. For example, 10 and 10 are
        // rejected, and 9 and 10 are accepted.
        if (burnInIterations >= totalIterations) {
            throw new Exception("burnInIterations  must less than totalIterations!");
        }

        OdpsInputData oid = new OdpsInputData(tableName, true);
        // Only an input whose descriptor type is "sparse" is accepted.
        if (!oid.getType().equals("sparse"))
            throw new Exception("input must be sparse matrix!");

        // The model table's schema is wordId plus one Long column per topic. Its name is not
        // checked, so it is always built and sent.
        String[] colNames = new String[topicNum + 1];
        Class[] types = new Class[topicNum + 1];
        colNames[0] = "wordId";
        types[0] = Long.class;
        for (int i = 0; i < topicNum; ++i) {
            colNames[i + 1] = "topic_" + String.valueOf(i);
            types[i + 1] = Long.class;
        }
        OdpsOutputData ood = new OdpsOutputData(outTableName, colNames, types);

        // Each optional table stays null when its name is null or empty, and its flag is then left
        // out of the argument string entirely.
        OdpsOutputData ood_theta = null;
        if (null != thetaTableName && !thetaTableName.isEmpty()) {
            String[] colNames_theta = new String[topicNum + 1];
            Class[] types_theta = new Class[topicNum + 1];
            colNames_theta[0] = "docId";
            types_theta[0] = Long.class;
            for (int i = 0; i < topicNum; ++i) {
                colNames_theta[i + 1] = "topic_" + String.valueOf(i);
                types_theta[i + 1] = Double.class;
            }
            ood_theta = new OdpsOutputData(thetaTableName, colNames_theta, types_theta);
        }

        OdpsOutputData ood_phi = null;
        if (null != phiTableName && !phiTableName.isEmpty()) {
            String[] colNames_phi = new String[topicNum + 1];
            Class[] types_phi = new Class[topicNum + 1];
            colNames_phi[0] = "wordId";
            types_phi[0] = Long.class;
            for (int i = 0; i < topicNum; ++i) {
                colNames_phi[i + 1] = "topic_" + String.valueOf(i);
                types_phi[i + 1] = Double.class;
            }
            ood_phi = new OdpsOutputData(phiTableName, colNames_phi, types_phi);
        }
        OdpsOutputData ood_pz = null;
        if (null != pzTableName && !pzTableName.isEmpty()) {
            String[] colNames_pz = new String[1];
            Class[] types_pz = new Class[1];
            colNames_pz[0] = "pz";
            types_pz[0] = Double.class;
            ood_pz = new OdpsOutputData(pzTableName, colNames_pz, types_pz);
        }
        String[] calcResult = new String[1];
        StringBuilder sb = new StringBuilder();
        // Arguments are sent as flag/value pairs. The first two pairs are joined by one caret.
        // Every later pair starts with an extra caret, so those pairs are joined by "^^", as in
        // "--alpha^0.1^^--beta^0.01^".
        sb.append("--num_topics^").append(String.valueOf(topicNum)).append("^");
        sb.append("--alpha^").append(String.valueOf(alpha)).append("^");
        sb.append("^--beta^").append(String.valueOf(beta)).append("^");
        sb.append("^--training_data^").append(oid.toJson()).append("^");
        sb.append("^--model_table^").append(ood.toJson()).append("^");

        // The optional flags follow the same leading-caret pattern, so leaving one out does not
        // shift the other flags.
        if (ood_theta != null) {
            sb.append("^--theta_table^").append(ood_theta.toJson()).append("^");
        }
        if (ood_phi != null) {
            sb.append("^--phi_table^").append(ood_phi.toJson()).append("^");
        }
        if (ood_pz != null) {
            sb.append("^--pz_table^").append(ood_pz.toJson()).append("^");
        }

        sb.append("^--burn_in_iterations^").append(String.valueOf(burnInIterations)).append("^");
        sb.append("^--total_iterations^").append(String.valueOf(totalIterations)).append("^");

        // The sizing rules are the same as in plsa. The input here is the validated sparse matrix
        // descriptor.
        int instanceNum1 = (int) (oid.getRowSize() * topicNum * 4 / 1024.0 / 1024.0 / 512.0);
        int instanceNum2 = (int) (oid.getNonZero() * 4 * 2 / 1024.0 / 1024.0 / 216.0);
        int instanceNum = Math.max(instanceNum1, instanceNum2);
        if (instanceNum < 8) instanceNum = 8;
        int rate = (topicNum / 10) + 1;
        if (rate < 1) rate = 1;
        instanceNum *= rate;
        if (instanceNum > oid.getRowSize()) instanceNum = 4;
        if (instanceNum > oid.getNonZero()) instanceNum = 4;
        if (instanceNum > 2000) instanceNum = 2000;
        System.out.println("instanceNum: " + instanceNum);

        long resource = oid.getColSize() * topicNum * 8 + oid.getRowSize() * topicNum * 4 / instanceNum;
        System.out.println("resouce: "+ resource);

        resource = resource / 1024 / 1024 / 1024 + 1;
        if (resource > 20) {
            throw new Exception("need resource too large!");
        }
        resource = resource * 1024;
        System.out.println("resource: "+ resource);

        // Uses a different package and job name from PLSA, a value of 100 in place of 200, and the
        // overload without an environment map.
        Instance.TaskStatus status = MPIExecutor.syncExec("lda"
                , sb.toString()
                , 100
                , (int)resource
                , instanceNum
                , "package://odps_xlib_mpid_a/lda"
                , calcResult);
        // The failure message is prefixed with fixed text before the job's result text.
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("running cpi failed. " + calcResult[0]);
        }

    }


    /**
     * PLSA模型的训练接口
     *
     * @param tripleTableName        输入的三元组表
     * @param docColName             三元组中doc属性的列名
     * @param wordColName            三元组中word属性的列名
     * @param countColName           三元组中词频属性的列名
     * @param topicNum               隐变量对应的主题数目
     * @param maxIter                最大迭代次数
     * @param stopRatio              提前终止的条件（Perplexity两个迭代的差值，最小为0）
     * @param pwzTable               输出的词到主题的概率表(可以为空)
     * @param pzwTable               输出的主题到词的概率表(可以为空)
     * @param pdzTable               输出的文档到主题表(可以为空)
     * @param pzdTable               输出的每篇文档到各主题概率表，文档是矩阵每行(可以为空)
     * @param pzTable                输出的主题概率表 (可以为空)
     */
    public static void plsaTriple(String tripleTableName, String docColName, String wordColName, String countColName, int topicNum, int maxIter, double stopRatio,
                            String pwzTable, String pzwTable, String pdzTable, String pzdTable, String pzTable
    ) throws Exception {
        // The range checks come before any table work, so invalid arguments create no temp tables.
        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (maxIter <= 0) {
            throw new Exception("maxIter must be larger than 0");
        }
        if (stopRatio < 0) {
            throw new Exception("stopRatio must be larger than 0");
        }

        OdpsInputData input = new OdpsInputData(tripleTableName, true);
        // A matrix-format input is rejected because the triple conversion below expects doc, word
        // and count columns.
        if (input.getFormat().equals(OdpsDataFormat.MATRIX)) {
            throw new Exception("input is matrix, expect triple");
        }
        if (input.getRowSize() <= 0) {
            throw new Exception("there are no data in inputTable");
        }

        // Fewer than three columns cannot hold a triple. This reuses the empty-table message.
        if (input.getColSize() < 3) {
            throw new Exception("there are no data in inputTable");
        }
        // Every temp table name is recorded here as soon as it is allocated, so the finally block
        // drops it even when a later step fails.
        List<String> tempTables = new LinkedList<String>();
        try {

            // The indexed triple table and its two map tables are always needed. The row map is
            // used by the document-side outputs and the column map by the word-side outputs.
            String indexTripleTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleTable);

            String indexTripleRowMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleRowMapTable);

            String indexTripleColMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleColMapTable);

            // A temp table is allocated for an output only when the caller asked for that output.
            // Otherwise null is passed on, and plsaWide skips the slot.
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

            // The named-column overload is used only when all three column names are non-empty.
            // Otherwise the overload without column names is used.
            if (docColName != null && !docColName.isEmpty() && wordColName != null && !wordColName.isEmpty()
                    && countColName != null && !countColName.isEmpty()) {
                DataConvert.tripleToIndexedTriple(tripleTableName, docColName, wordColName, countColName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            } else {
                DataConvert.tripleToIndexedTriple(tripleTableName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            }

            //plsa的输入矩阵表
            String sparseMatrixTableName =  XLibSession.getTempTableName();
            tempTables.add(sparseMatrixTableName);
            // The indexed triple becomes the sparse matrix that plsaWide reads.
            DataConvert.indexedTripleToSparseMatrix(indexTripleTable, sparseMatrixTableName);

            // pzTable is passed through directly because it has no index column to map back. The
            // other four outputs go to temp tables first.
            plsaWide(sparseMatrixTableName, topicNum, maxIter, stopRatio,
                    tempPWZTable,
                    tempPZWTable,
                    tempPDZTable,
                    tempPZDTable,
                    pzTable);

            // Each appender is a thread started right away, so the requested outputs are written
            // in parallel.
            List<PLMResultAppender> allAppendThread = new LinkedList<PLMResultAppender>();

            // Word-side results (pwz, pzw) are paired with the column map table, and document-side
            // results (pdz, pzd) with the row map table.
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

            // Joins in start order and rethrows the first failure found. If a thread fails without
            // recording an exception, a generic "abort!" exception is thrown.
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
            // Drop errors are swallowed, so one failed drop neither stops the remaining drops nor
            // replaces an exception already being thrown.
            for (String table : tempTables) {
                try {
                    OdpsTable.dropTempTable(table);
                } catch (Exception ex) {
                }
            }
        }

    }


    /**
     * PLDA三元组输入的训练接口
     *
     * @param tableName    输入的三元组表
     * @param topicNum     主题数目
     * @param burnInIterations  burn-in迭代轮数
     * @param totalIterations   总迭代轮数
     * @param outTableName  输出表名
     */

    public static void pldaTriple(String tableName
            , double alpha
            , double beta
            , int topicNum
            , int burnInIterations
            , int totalIterations
            , String outTableName
            , String thetaTableName
            , String phiTableName
            , String pzTableName
            , String tripleRowName
            , String tripleColName
            , String valueColName) throws Exception {
        // Only the topic range and total iterations are checked here. The burn-in rules and the
        // sparse-type check happen inside plda.
        if (topicNum < 2 || topicNum > 500) {
            throw new Exception("topic num must be in [2, 500]");
        }
        if (totalIterations <= 0) {
            throw new Exception("maxIter must be larger than 0");
        }

        // Rejects an empty input table before any temp table is allocated.
        OdpsInputData input = new OdpsInputData(tableName, true);
        if (input.getRowSize() <= 0) {
            throw new Exception("there are no data in inputTable");
        }

        List<String> tempTables = new LinkedList<String>();
        try {

            // As in plsaTriple, each temp name is registered right away so the finally block can
            // drop it.
            String indexTripleTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleTable);

            String indexTripleRowMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleRowMapTable);

            String indexTripleColMapTable = XLibSession.getTempTableName();
            tempTables.add(indexTripleColMapTable);

            // The model output is always produced, so its temp table is allocated without a check.
            // Theta and phi are allocated only when requested.
            String tempOutTable = XLibSession.getTempTableName();
            tempTables.add(tempOutTable);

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

            // Uses the named-column conversion only when all three column names are non-empty.
            if (tripleRowName != null && !tripleRowName.isEmpty() && tripleColName != null && !tripleColName.isEmpty()
                    && valueColName != null && !valueColName.isEmpty()) {
                DataConvert.tripleToIndexedTriple(tableName, tripleRowName, tripleColName, valueColName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            } else {
                DataConvert.tripleToIndexedTriple(tableName,
                        indexTripleTable, indexTripleRowMapTable, indexTripleColMapTable);
            }

            //plda的输入矩阵表
            String sparseMatrixTableName =  XLibSession.getTempTableName();
            tempTables.add(sparseMatrixTableName);
            // The sparse matrix built here is the only input plda sees.
            DataConvert.indexedTripleToSparseMatrix(indexTripleTable, sparseMatrixTableName);

            // pzTableName goes straight to plda because the pz table has no index to map. Theta
            // and phi receive their temp names or null.
            plda(sparseMatrixTableName
                    , alpha
                    , beta
                    , topicNum
                    , burnInIterations
                    , totalIterations
                    , tempOutTable
                    , tempThetaTable
                    , tempPhiTable
                    , pzTableName);

            // The model result and phi are paired with the column map, which they share as
            // word-indexed tables, and theta with the row map.
            List<PLMResultAppender> allAppendThread = new LinkedList<PLMResultAppender>();
            PLMResultAppender outAppend = new PLMResultAppender();
            outAppend.setTempResultTable(tempOutTable);
            outAppend.setValueMapTable(indexTripleColMapTable);
            outAppend.setOutTable(outTableName);
            allAppendThread.add(outAppend);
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

            // Waits for the appenders in start order and rethrows the first recorded failure, or
            // "abort!" when none was recorded.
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
            // Every registered temp table is dropped on both success and failure, and any drop
            // error is ignored.
            for (String table : tempTables) {
                try {
                    OdpsTable.dropTempTable(table);
                } catch (Exception ex) {
                }
            }
        }

    }
}
