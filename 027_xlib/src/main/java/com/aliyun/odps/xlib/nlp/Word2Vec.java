/*
 * Validates word2vec training options, checks the input and vocabulary tables, and runs one
 * distributed MPI job that trains word vectors. The short train overload forwards to the full one
 * with a null listener. The full one first checks and normalizes the scalar arguments and confirms
 * the word column is a String. It then builds or reuses a two-column <String, Long> vocabulary
 * table and describes each output table as JSON through the private helpers. It estimates instance
 * and sync counts from the input row count and joins every setting into one '^'-separated string
 * for MPIExecutor.syncExec.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Word2Vec类，word2vec算法调用接口<br>
 * 以MPI任务的形式分布式训练
 */
public class Word2Vec {

    /**
     * word2vec算法主函数，包括task的启动
     *
     * @param inputTableName
     *            训练文本表名
     * @param inputPartitions
     *            训练文本表分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param wordColName
     *            训练文本表分词用的列，必须为String类型
     * @param inVocabularyTableName
     *            词频表名，两列<word, count>，为空或不存在时由训练文本表统计生成
     * @param inVocabularyPartitions
     *            词频表分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param layerSize
     *            word vectors的维度，范围(0,1000]
     * @param cbow
     *            是否进行cbow算法【0表示skip-gram,1表示cbow】
     * @param window
     *            词窗大小，当前词两边的长度，范围(0,50]
     * @param minCount
     *            词的出现频率阈值，出现频率低于该值的词不参与处理，必须 >= 0
     * @param hs
     *            是否进行hierarchical softmax模型优化，必须为0或1
     * @param negative
     *            对于negative sampling模型优化，多少个负采样词【0表示否，大于0表示是】，范围[0,10]
     * @param sample
     *            对于特别高频的词，进行随机下采样的阈值
     * @param alpha
     *            模型初始学习速率
     * @param outVocabularyTableName
     *            词与频率文本表名，格式为<word, count>，为空则不输出
     * @param outVocabularyPartition
     *            词与频率文本表名的存储分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param outputTableName
     *            输出文本表名
     * @param outputPartition
     *            输出文本表分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param outClassesTableName
     *            <word , cluster>所属类别文本表名，只有classes > 0的时候才有效
     * @param outSynStartTableName
     *            输出的各个任务的切分同步ID的初始数据
     * @param classes
     *            聚类簇数，类别数，0为不进行聚类，范围[0,2000]
     * @param iterKmeans
     *            word聚类迭代次数，必须大于0
     * @param threads
     *            多线程数，超过输入数据量时为1
     * @param iterTrain
     *            单轮训练迭代次数，小于等于0时为1
     * @param synCount
     *            同步轮数，小于等于0时自动估算
     * @param synAvg
     *            每轮同步方式（0:各个任务多轮补充,1:各个任务相加取平均）
     * @param randomWindow
     *            动态分配窗口大小（0：否，1：是）
     * @throws Exception
     */
    public static void train(String inputTableName, String[] inputPartitions, String wordColName, String inVocabularyTableName,
            String[] inVocabularyPartitions, int layerSize, int cbow, int window, int minCount, int hs, int negative, double sample, double alpha,
            String outVocabularyTableName, String outVocabularyPartition, String outputTableName, String outputPartition, String outClassesTableName,
            String outSynStartTableName, int classes, int iterKmeans, int threads, int iterTrain, long synCount, int synAvg, int randomWindow) throws Exception {
        // Forwards every argument unchanged and adds a null listener.
        train(inputTableName, inputPartitions, wordColName, inVocabularyTableName, inVocabularyPartitions, layerSize, cbow, window, minCount, hs,
                negative, sample, alpha, outVocabularyTableName, outVocabularyPartition, outputTableName, outputPartition, outClassesTableName,
                outSynStartTableName, classes, iterKmeans, threads, iterTrain, synCount, synAvg, randomWindow, null);

    }

    /**
     * word2vec算法主函数，包括task的启动
     *
     * @param inputTableName
     *            训练文本表名
     * @param inputPartitions
     *            训练文本表分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param wordColName
     *            训练文本表分词用的列，必须为String类型
     * @param inVocabularyTableName
     *            词频表名，两列<word, count>，为空或不存在时由训练文本表统计生成
     * @param inVocabularyPartitions
     *            词频表分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param layerSize
     *            word vectors的维度，范围(0,1000]
     * @param cbow
     *            是否进行cbow算法【0表示skip-gram,1表示cbow】
     * @param window
     *            词窗大小，当前词两边的长度，范围(0,50]
     * @param minCount
     *            词的出现频率阈值，出现频率低于该值的词不参与处理，必须 >= 0
     * @param hs
     *            是否进行hierarchical softmax模型优化，必须为0或1
     * @param negative
     *            对于negative sampling模型优化，多少个负采样词【0表示否，大于0表示是】，范围[0,10]
     * @param sample
     *            对于特别高频的词，进行随机下采样的阈值
     * @param alpha
     *            模型初始学习速率
     * @param outVocabularyTableName
     *            词与频率文本表名，格式为<word, count>，为空则不输出
     * @param outVocabularyPartition
     *            词与频率文本表名的存储分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param outputTableName
     *            输出文本表名
     * @param outputPartition
     *            输出文本表分区，null或空为无分区，非空的时候是按照PartSpec的格式组合
     * @param outClassesTableName
     *            <word , cluster>所属类别文本表名，只有classes > 0的时候才有效
     * @param outSynStartTableName
     *            输出的各个任务的切分同步ID的初始数据
     * @param classes
     *            聚类簇数，类别数，0为不进行聚类，范围[0,2000]
     * @param iterKmeans
     *            word聚类迭代次数，必须大于0
     * @param threads
     *            多线程数，超过输入数据量时为1
     * @param iterTrain
     *            单轮训练迭代次数，小于等于0时为1
     * @param synCount
     *            同步轮数，小于等于0时自动估算
     * @param synAvg
     *            每轮同步方式（0:各个任务多轮补充,1:各个任务相加取平均）
     * @param randomWindow
     *            动态分配窗口大小（0：否，1：是）
     * @param jel
     *            JobEventListener listener
     * @throws Exception
     */
    public static void train(String inputTableName, String[] inputPartitions, String wordColName, String inVocabularyTableName,
            String[] inVocabularyPartitions, int layerSize, int cbow, int window, int minCount, int hs, int negative, double sample, double alpha,
            String outVocabularyTableName, String outVocabularyPartition, String outputTableName, String outputPartition, String outClassesTableName,
            String outSynStartTableName, int classes, int iterKmeans, int threads, int iterTrain, long synCount, int synAvg, int randomWindow,
            JobEventListener jel) throws Exception {

        // The checks run in this order, so the first bad argument decides which message the caller
        // sees. No table is opened until all of them pass.
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null or empty!");
        }
        if (null == wordColName || wordColName.isEmpty()) {
            throw new Exception("wordColName is null or empty!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null or empty!");
        }
        // Empty partition strings become null. StringBuilder.append of a null String writes the
        // four letters "null", so these reach the parameter string as that literal.
        if (null == outVocabularyPartition || outVocabularyPartition.isEmpty()) {
            outVocabularyPartition = null;
        }
        if (null == outputPartition || outputPartition.isEmpty()) {
            outputPartition = null;
        }
        if (layerSize <= 0 || layerSize > 1000) {
            throw new Exception("layerSize is error,must be (0,1000]");
        }
        if (cbow != 0 && cbow != 1) {
            throw new Exception("cbow is error,must be 0 or 1");
        }
        if (window <= 0 || window > 50) {
            throw new Exception("window is error,must be (0,50]");
        }
        if (minCount < 0) {
            throw new Exception("minCount is error,must be >= 0");
        }
        if (hs != 0 && hs != 1) {
            throw new Exception("hs is error,must be 0 or 1");
        }
        if (negative < 0 || negative > 10) {
            throw new Exception("negative is error,must be [0,10]");
        }
        // Only positivity is required here; a count above the input row count is reduced later.
        if (threads <= 0) {
            throw new Exception("threads is error, must be [1,16]");
        }
        if (classes < 0 || classes > 2000) {
            throw new Exception("classes is error, must be [0,2000]");
        }
        if (iterKmeans <= 0) {
            throw new Exception("iter is error, must be > 0");
        }
        // Unlike iterKmeans, a non-positive iterTrain is coerced to 1 rather than rejected.
        if (iterTrain <= 0) {
            iterTrain = 1;
        }
        if (synAvg != 0 && synAvg != 1) {
            throw new Exception("synAvg is error,must be 0 or 1");
        }
        if (randomWindow != 0 && randomWindow != 1) {
            throw new Exception("randomWindow is error,must be 0 or 1");
        }

        OdpsTable inTable = new OdpsTable(inputTableName);
        // isContain throws when the column is absent, so the type lookup below only runs for a
        // column that exists.
        isContain(inTable, wordColName);
        Class wordColType = inTable.getColClassByName(wordColName);
        if (null == wordColType || !wordColType.equals(String.class)) {
            throw new Exception("wordColName is not String type, not support !");
        }

        // 输入数据获取
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, new String[] { wordColName });
        // Only the word column is requested, so the row count reflects the chosen partitions of
        // that column alone.
        if (inputTableData.getRowSize() <= 0) {
            throw new Exception("inputTableData has no data !");
        }

        // 输入词表数据获取
        boolean isTempTable = false;
        // With no usable vocabulary table, counts are built from the chosen partitions of the input
        // table into an unpartitioned temp table, so the caller's vocabulary partitions are cleared.
        if (null == inVocabularyTableName || inVocabularyTableName.isEmpty() || !OdpsTable.exists(inVocabularyTableName)) {
            inVocabularyTableName = XLibSession.getTempTableName(); /* 创建临时表 */
            WordCount.calc(inputTableName, inputPartitions, wordColName, null, inVocabularyTableName, null);
            isTempTable = true;
            inVocabularyPartitions = null;
        }
        // The vocabulary table is read with all of its columns, which is why exactly two are
        // required just below.
        OdpsInputData inVocabularyData = new OdpsInputData(inVocabularyTableName, inVocabularyPartitions);
        if (inVocabularyData.getRowSize() <= 0) {
            throw new Exception("inVocabularyData has no data !");
        }
        if (inVocabularyData.getColSize() != 2) {
            throw new Exception("Cols of inVocabularyData is error, must be 2 !");
        }
        // The row data and the table schema are checked separately: the data for the column count,
        // the schema for the types, word as String and count as Long.
        OdpsTable inVocabTable = new OdpsTable(inVocabularyTableName);
        Class[] inVocabTypes = inVocabTable.getTypes();
        if (null == inVocabTypes || inVocabTypes.length != 2) {
            throw new Exception("inVocabTypes is error!");
        } else {
            if (!inVocabTypes[0].equals(String.class)) {
                throw new Exception("inVocabTypes[0] must be String!");
            }
            if (!inVocabTypes[1].equals(Long.class)) {
                throw new Exception("inVocabTypes[1] must be Long!");
            }
        }

        // 输出表数据获取
        String outputTableJson = getOutputTableJson(outputTableName, outputPartition, wordColName, layerSize);
        // Optional outputs stay null when no name is given and are then written into the parameter
        // string as "null".
        String outVocabTableJson = null;
        if (null != outVocabularyTableName && !outVocabularyTableName.isEmpty()) {
            outVocabTableJson = getOutVocabTableJson(outVocabularyTableName, outVocabularyPartition, "word", "count");
        }
        String outClassesTableJson = null;
        // The classes table is only described when clustering is requested. It is always
        // unpartitioned, with columns word and cluster_id typed String and Long.
        if (classes > 0 && null != outClassesTableName && !outClassesTableName.isEmpty()) {
            outClassesTableJson = getOutVocabTableJson(outClassesTableName, null, "word", "cluster_id");
        }
        String outSynStartTableJson = null;
        if (null != outSynStartTableName && !outSynStartTableName.isEmpty()) {
            // The sync-start table reuses the main output layout: the word column plus layerSize
            // Double columns.
            outSynStartTableJson = getOutputTableJson(outSynStartTableName, null, wordColName, layerSize);
        }

        // 参数设置
        if (threads > inputTableData.getRowSize()) {
            // The count drops straight to 1, not to the row count. For example, 3 input rows with
            // threads 8 yields 1 thread.
            threads = 1;
        }
        // One instance per started 40,000,000 rows. For example, 100,000,000 rows gives
        // 100,000,000 / 40,000,000 = 2, plus 1, so 3 instances; the cap below limits this to 200.
        int instanceCount = estimateInstanceCount(inputTableData);
        if (instanceCount > 200) {
            instanceCount = 200;
        }
        if (synCount <= 0) {
            // Estimated from the already capped instanceCount, so the per-instance row budget in
            // estimateSynCount stays within int range.
            synCount = estimateSynCount(inputTableData, instanceCount);
        }

        // The fields carry no names, so their position is the only thing that identifies each
        // value. Any insertion or reordering changes the meaning of every later field.
        String paramSplitStr = "^";
        StringBuilder sb = new StringBuilder();
        sb.append(inputTableData.toJson()).append(paramSplitStr);
        sb.append(inVocabularyData.toJson()).append(paramSplitStr);
        sb.append(outputTableJson).append(paramSplitStr);
        sb.append(outputPartition).append(paramSplitStr);
        sb.append(String.valueOf(synCount)).append(paramSplitStr);
        sb.append(String.valueOf(layerSize)).append(paramSplitStr);
        sb.append(String.valueOf(cbow)).append(paramSplitStr);
        sb.append(String.valueOf(window)).append(paramSplitStr);
        sb.append(String.valueOf(minCount)).append(paramSplitStr);
        sb.append(String.valueOf(hs)).append(paramSplitStr);
        sb.append(String.valueOf(negative)).append(paramSplitStr);
        sb.append(String.valueOf(sample)).append(paramSplitStr);
        sb.append(String.valueOf(alpha)).append(paramSplitStr);
        sb.append(outVocabTableJson).append(paramSplitStr);
        sb.append(outVocabularyPartition).append(paramSplitStr);
        sb.append(String.valueOf(threads)).append(paramSplitStr);
        sb.append(outClassesTableJson).append(paramSplitStr);
        sb.append(outSynStartTableJson).append(paramSplitStr);
        sb.append(String.valueOf(classes)).append(paramSplitStr);
        sb.append(String.valueOf(iterKmeans)).append(paramSplitStr);
        sb.append(String.valueOf(randomWindow)).append(paramSplitStr);
        sb.append(String.valueOf(iterTrain)).append(paramSplitStr);
        sb.append(String.valueOf(synAvg));

        // CPU scales at 100 per thread, so 4 threads gives 400. Memory is a fixed 8000 whatever
        // the data size.
        int planCpu = threads * 100;
        int planMemory = 8000;

        String parameters = sb.toString();

        // running start
        String method = "word2vec_xlib_mpi";
        String scriptUrl = "package://odps_xlib_mpid_b/" + method;
        String[] calcResult = new String[1];
        Map mapEnv = new HashMap();
        // calcResult is a one-slot holder whose first entry is used in the failure message. mapEnv
        // is passed empty.
        Instance.TaskStatus status = MPIExecutor.syncExec(method, parameters, planCpu, planMemory, instanceCount, scriptUrl, calcResult, mapEnv);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(method + "@Run Failed : " + calcResult[0]);
        } else {
            // The generated vocabulary table is removed only on the success branch, after the job
            // has finished using it.
            if (isTempTable) {
                OdpsTable.dropTempTable(inVocabularyTableName);
            }
        }
        // running end
    }

    /**
     * Exact, case-sensitive match via equals against the table's column names. It returns nothing
     * and signals absence, or an empty column list, by throwing.
     */
    private static void isContain(OdpsTable inTable, String wordColName) throws Exception {
        String[] inColNames = inTable.getColNames();
        if (null == inColNames || inColNames.length == 0) {
            throw new Exception("inColNames of inputTable is null!");
        } else {
            boolean isFind = false;
            for (int i = 0; i < inColNames.length; i++) {
                if (inColNames[i].equals(wordColName)) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                throw new Exception("inColNames of inputTable do not contain " + wordColName + " !");
            }
        }
    }

    /**
     * Describes a two-column String/Long table, with blank column names defaulting to word and
     * count. It serves both the vocabulary output and the word-to-cluster output.
     */
    private static String getOutVocabTableJson(String outputTableName, String outputPartition, String wordColName, String countColName) throws Exception {
        int outputCols = 2;
        Class[] outputColTypes = new Class[outputCols];
        outputColTypes[0] = String.class;
        outputColTypes[1] = Long.class;
        String[] outputColNames = new String[outputCols];
        if (null == wordColName || wordColName.isEmpty()) {
            outputColNames[0] = "word";
        } else {
            outputColNames[0] = wordColName;
        }
        if (null == countColName || countColName.isEmpty()) {
            outputColNames[1] = "count";
        } else {
            outputColNames[1] = countColName;
        }
        return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
    }

    /**
     * Builds layerSize + 1 columns: the input word column name typed String, then f0 to
     * f(layerSize-1) typed Double. For layerSize 3 this gives [word, f0, f1, f2] with types
     * [String, Double, Double, Double].
     */
    private static String getOutputTableJson(String outputTableName, String outputPartition, String wordColName, int layerSize) throws Exception {
        int outputCols = layerSize + 1;
        Class[] outputColTypes = new Class[outputCols];
        outputColTypes[0] = String.class;
        for (int i = 0; i < layerSize; i++) {
            outputColTypes[i + 1] = Double.class;
        }
        String[] outputColNames = new String[outputCols];
        outputColNames[0] = wordColName;
        for (int i = 0; i < layerSize; i++) {
            outputColTypes[i + 1] = Double.class;
            outputColNames[i + 1] = "f" + String.valueOf(i);
        }

        return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
    }

    private static int estimateInstanceCount(OdpsInputData inputTableData) {
        // Integer division happens before the +1, so any count below 40,000,000, including very
        // small inputs, yields one instance.
        return (int) (inputTableData.getRowSize() / 40000000 + 1) ;
    }

    @SuppressWarnings("unused")
    private static double estimateMem(OdpsInputData inputTableData, OdpsInputData inVocabularyData, int layerSize) {
        return inputTableData.getRowSize() * 200;
    }

    private static long estimateSynCount(OdpsInputData inputTableData, int instance) {
        // The per-sync budget is 1,200,000 rows per instance. With at most 200 instances the
        // product is at most 240,000,000, which fits in int.
        long maxRowPerSyn = 1200000 * instance;
        long rows = inputTableData.getRowSize();
        // When all rows fit in one budget, a 1000-row unit is used instead, so small inputs still
        // get several syncs. For example, 5,000 rows with 1 instance gives 5.
        if (rows <= maxRowPerSyn) {
            maxRowPerSyn = 1000;
        }
        // Ceiling division. For example, 3,000,000 rows with 1 instance gives 3,000,000 /
        // 1,200,000 = 2, remainder nonzero, so 3. And 250,000 rows gives 250, which the cap below
        // cuts to 200.
        long synCount = rows % maxRowPerSyn == 0 ? rows / maxRowPerSyn : rows / maxRowPerSyn + 1;
        if (synCount > 200) {
            synCount = 200;
        }
        return synCount;
    }

}
