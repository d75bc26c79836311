/*
 * Runs frequent-itemset mining and rule generation over a table as a chain of synchronous
 * distributed jobs. analysis checks the input and output tables. It then chooses unordered
 * association mining when no sequence column is given, or sequence mining when the sequence column
 * is of datetime or bigint type. The mining methods convert the input into indexed temp tables and
 * a sparse matrix, then compute level-1 frequent sets and grow higher levels into partitions of
 * one temp table. They then generate rules and map item indexes back through the column map into
 * the frequent-itemset table. Each job description string comes from AssociationRulesJobJsonGen
 * and runs through XLibExecutor, and a non-success status aborts with the job's result text.
 */
package com.aliyun.odps.xlib.association;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.matrix.OdpsMatrix;
import com.aliyun.odps.xlib.session.XLibSession;

/**
 * Holds only static members; every method takes table names and writes its results into named
 * tables instead of returning them.
 */
public class AssociationRules {

    /**
     * Rule table schema for association mining: the name at index i pairs with the type at index
     * i, so both arrays must change together when a column is added or moved.
     */
    public static String nameCols4Ass[] = {"relations", "lift", "support_by_percent", "confidence_by_percent", "transaction_count", "rule"};
    public static Class types4Ass[] = {Long.class, Double.class, Double.class, Double.class, Long.class, String.class};

    /**
     * Sequence-mode rule table schema, paired the same way with types3Seq: chain_length replaces
     * relations and there is no lift column. Used by both sequence methods.
     */
    public static String nameCols4Seq[] = {"chain_length", "support_by_percent", "confidence_by_percent", "transaction_count", "rule"};
    public static Class types3Seq[] = {Long.class, Double.class, Double.class, Long.class, String.class};

    // 入口函数
    public static void analysis(String inputTableName,
                                String idxColName, String sequenceColName, String itemColName,
                                long minSupportCount,
                                double minSupportPercent,
                                double minConfidence,
                                int maxItemInAssociation,
                                long maxTransactionWindowLen,
                                int maxRelation,
                                String outputTableName,
                                String frequentItemsetsTableName) throws Exception {
        // Passes a null listener, so progress messages reach only standard output through
        // showInfo.
        AssociationRules.analysis(inputTableName, idxColName, sequenceColName, itemColName,
                minSupportCount, minSupportPercent, minConfidence, maxItemInAssociation, maxTransactionWindowLen,
                maxRelation, outputTableName, frequentItemsetsTableName, null);

    }

    // 带回调函数
    public static void analysis(String inputTableName,
                                String idxColName, String sequenceColName, String itemColName,
                                long minSupportCount,
                                double minSupportPercent,
                                double minConfidence,
                                int maxItemInAssociation,
                                long maxTransactionWindowLen,
                                int maxRelation,
                                String outputTableName,
                                String frequentItemsetsTableName,
                                JobEventListener jel) throws Exception {
        // Both result tables must be absent before any work starts; since this runs before any
        // temp table name is drawn, a rejected call creates nothing.
        if (OdpsTable.exists(outputTableName) || OdpsTable.exists(frequentItemsetsTableName)) {
            throw new Exception("Output table exists!");
        }

        OdpsTable inputTable = new OdpsTable(inputTableName);
        // getColTypeByName gives null for an unknown column, which is reported apart from a wrong
        // type; the id column and the item column must both be string typed.
        String idxType = inputTable.getColTypeByName(idxColName);
        if (idxType == null) {
            throw new Exception(idxColName + " does not exist!");
        } else if (!idxType.equals("string")) {
            throw new Exception("idx col should be string type!");
        }

        String itemType = inputTable.getColTypeByName(itemColName);
        if (itemType == null) {
            throw new Exception(itemColName + " does not exist!");
        } else if (!itemType.equals("string")) {
            throw new Exception("item col should be string type!");
        }

        // A null or empty sequence column selects unordered mining, which takes no window or
        // relation limits; otherwise the column must exist and be datetime or bigint before
        // sequenceAnalysis runs.
        if (sequenceColName == null || sequenceColName.isEmpty()) {
            AssociationRules.associationAnalysis(inputTableName, idxColName, itemColName, minSupportCount, minSupportPercent, minConfidence,
                    maxItemInAssociation, outputTableName, frequentItemsetsTableName, jel);
        } else {
            if (inputTable.getColTypeByName(sequenceColName) == null) {
                throw new Exception(sequenceColName + " does not exist!");
            }
            if (inputTable.getColTypeByName(sequenceColName).equals("datetime")
                    || inputTable.getColTypeByName(sequenceColName).equals("bigint")) {
                AssociationRules.sequenceAnalysis(inputTableName, idxColName, sequenceColName, itemColName, minSupportCount, minSupportPercent, minConfidence,
                        maxItemInAssociation, maxTransactionWindowLen, maxRelation, outputTableName, frequentItemsetsTableName, jel);
            } else
                throw new Exception("sequence col should be string datetime or bigint type!");
        }
    }

    /**
     * Sends the message to the listener when one is given and always prints it, so callers without
     * a listener still get a console log.
     */
    private static void showInfo(String message, JobEventListener jel) {
        if (jel != null) {
            jel.setMessage(message);
        }
        System.out.println(message);
    }

    /**
     * Mines unordered frequent itemsets level by level and derives rules from them. Steps run in a
     * fixed order because each reads tables the previous one wrote: indexed triples, sparse
     * matrix, level 1, levels 2 and up, rules, then the index-to-item transform.
     */
    public static void associationAnalysis(String inputTableName,
                                           String idxColName, String itemColName,
                                           long minSupportCount,
                                           double minSupportPercent,
                                           double minConfidence,
                                           int maxItemInAssociation,
                                           String outputTableName,
                                           String frequentItemsetsTableName,
                                           JobEventListener jel
    ) throws Exception {

        //中间临时表
        String rctable = XLibSession.getTempTableName();
        // All temp table names are drawn before the try block, so the catch can drop every one of
        // them even when a step fails before creating some.
        String rmaptable = XLibSession.getTempTableName();
        String cmaptable = XLibSession.getTempTableName();
        String sparsetable = XLibSession.getTempTableName();
        String fiTable = XLibSession.getTempTableName();

        try {

            // 1. 将输入数据转换成稀疏矩阵
            showInfo("数据导入", jel);
            long tmpTime = System.currentTimeMillis();
            OdpsInputData inputData = new OdpsInputData(inputTableName);
            // An empty input is rejected before any conversion job is launched.
            if (inputData.getRowSize() <= 0) {
                throw new Exception("input table is empty!");
            }
            // With a listener present, the conversion gets a fresh EmptyJobEventListener rather
            // than the caller's one, so the caller sees only the stage messages from showInfo;
            // without a listener the overload without one is used.
            if (jel != null) {
                DataConvert.tripleToIndexedTriple(inputTableName, idxColName, itemColName, null,
                        rctable, rmaptable, cmaptable, new EmptyJobEventListener());
            } else {
                DataConvert.tripleToIndexedTriple(inputTableName, idxColName, itemColName, null,
                        rctable, rmaptable, cmaptable);
            }
            // The three indexed tables get a lifecycle of 3 so the platform can reclaim them on
            // its own; the sparse matrix table gets none here and relies on the drop at the end.
            OdpsTable.setLifeCycle(rctable, 3);
            OdpsTable.setLifeCycle(rmaptable, 3);
            OdpsTable.setLifeCycle(cmaptable, 3);
            if (jel != null) {
                DataConvert.indexedTripleToSparseMatrix(rctable, sparsetable, new EmptyJobEventListener());
            } else {
                DataConvert.indexedTripleToSparseMatrix(rctable, sparsetable);
            }

            showInfo("数据导入完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            OdpsMatrix inputSparse = new OdpsMatrix(sparsetable);
            // A positive support count wins; the percentage is used only when the count is zero or
            // negative. It is applied to the sparse matrix row count and floored, with a minimum
            // of 1: 0.05 over 1000 rows gives 50, while 0.0005 over 1000 rows gives 0.5, cast to 0
            // and raised to 1.
            if (minSupportCount <= 0 && minSupportPercent > 0) {
                minSupportCount = (Math.max((long) (minSupportPercent * inputSparse.getRowSize()), 1));
            }
            // Reached when both the count and the percentage are zero or negative.
            if (minSupportCount <= 0) {
                throw new Exception("para minSupport error!");
            }
            // A negative limit means no cap on itemset size; a limit of 0 or 1 makes the loop
            // below run no pass, so only level 1 is computed.
            if (maxItemInAssociation < 0) {
                maxItemInAssociation = Integer.MAX_VALUE;
            }
            // 2. 计算 n 频繁项集
            //计算1频繁项集
            showInfo("计算(1)频繁项集", jel);
            tmpTime = System.currentTimeMillis();

            // Level k is stored in partition frequentitemset=k of one temp table, as an itemset
            // string and a support count; later steps read either one level or every partition at
            // once.
            String outputPartition = "frequentitemset=1";
            OdpsOutputData outputTable = new OdpsOutputData(fiTable, new String[]{outputPartition}, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});
            //生成作业配置
            String jobJson = AssociationRulesJobJsonGen.Get1FreTableJobJson(inputSparse, outputTable, outputPartition, minSupportCount, jel);

            // syncExec blocks until the job ends and stores the job's result text in the single
            // slot of this array, which is logged and put into the error message on failure.
            String[] calcResult = new String[1];
            Instance.TaskStatus status = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
            System.out.println("calcResult:" + calcResult[0]);
            if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("cal 1 frequentitemset job fail:" + calcResult[0]);
            }

            showInfo("计算1频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            //计算k频繁项集
            for (int k = 2; k <= maxItemInAssociation; ++k) {
                showInfo("计算(" + k + ")频繁项集", jel);
                tmpTime = System.currentTimeMillis();

                String inputPartition = "frequentitemset=" + String.valueOf(k - 1);
                String outputPartition1 = "frequentitemset=" + String.valueOf(k);

                OdpsInputData inputfiTable = new OdpsInputData(fiTable, new String[]{inputPartition});
                // The output descriptor is built before the emptiness check, so on the breaking
                // pass it exists but no job writes through it.
                outputTable = new OdpsOutputData(fiTable, new String[]{outputPartition1},
                        new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});

                showInfo("计算(" + k + ")频繁项集 , （" + (k - 1) + "）频繁项集大小：" + inputfiTable.getRowSize(), jel);
                if (inputfiTable.getRowSize() <= 0) {
                    break;
                }

                // Each pass hands the job the sparse matrix, the level k-1 rows and the same
                // support threshold used for level 1.
                jobJson = AssociationRulesJobJsonGen.GetFFreTableJobJson(inputSparse, inputfiTable, outputTable, outputPartition1, minSupportCount, jel);

                calcResult = new String[1];
                status = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
                System.out.println("calcResult:" + calcResult[0]);
                if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                    throw new Exception("cal (" + k + ") frequentitemset job fail:" + calcResult[0]);
                }

                showInfo("计算(" + k + ")频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);
            }

            //3、关联规则生成
            OdpsInputData inputFi = new OdpsInputData(fiTable);//频繁项集中间表
            OdpsInputData inputCMap = new OdpsInputData(cmaptable);//列映射表

            showInfo("关联规则生成", jel);
            tmpTime = System.currentTimeMillis();

            OdpsOutputData outputRL = new OdpsOutputData(outputTableName, nameCols4Ass, types4Ass);
            // The sparse matrix row count goes to the rule job with the itemsets and the column
            // map; minConfidence is passed to the job rather than applied in this class.
            jobJson = AssociationRulesJobJsonGen.GetRelationRulesJobJson(inputFi, inputCMap, inputSparse.getRowSize(), outputRL, minConfidence, jel);
            calcResult = new String[1];
            Instance.TaskStatus resultB = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
            System.out.println("calcResult:" + calcResult[0]);
            if (resultB.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("relation rules gen job fail:" + calcResult[0]);
            }

            showInfo("关联规则生成完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            //4、转换频繁项集表(通过列映射表，将index对应回item)
            showInfo("转换频繁项集", jel);
            tmpTime = System.currentTimeMillis();
            OdpsTable myFiTable = new OdpsTable(fiTable);
            // The result table gets exactly the partitions present in the temp table, and their
            // count is passed to the transform job.
            String partitionArray[] = myFiTable.listPartitions().toArray(new String[0]);
            OdpsOutputData outputTable1 = new OdpsOutputData(frequentItemsetsTableName, partitionArray, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});

            jobJson = AssociationRulesJobJsonGen.GetFiTransformJobJson(inputFi, inputCMap, outputTable1, partitionArray.length, jel);

            calcResult = new String[1];
            Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("transform frequentitemset job fail:" + calcResult[0]);
            }

            showInfo("转换频繁项集完成，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            // 5、删除无用的临时表
            OdpsTable.dropTempTables(new String[]{rctable, rmaptable, cmaptable, sparsetable, fiTable});
        } catch (Exception ex) {
            // 5、删除临时表
            OdpsTable.dropTempTables(new String[]{rctable, rmaptable, cmaptable, sparsetable, fiTable});
            // Temp tables are dropped on both the success and the failure path; the original
            // exception is rethrown after cleanup so the caller still sees which step failed.
            throw ex;
        }


    }


    // 序列模式分析
    public static void sequenceAnalysis(String inputTableName,
                                        String idxColName, String sequenceColName, String itemColName,
                                        long minSupportCount,
                                        double minSupportPercent,
                                        double minConfidence,
                                        int maxItemInAssociation,
                                        long maxTransactionWindowLen,
                                        int maxRelation,
                                        String outputTableName,
                                        String frequentItemsetsTableName,
                                        JobEventListener jel
    ) throws Exception {

        // 临时表
        String rctable = XLibSession.getTempTableName();
        // Sequence mining needs one more temp table than association mining, the time table
        // written by RCV_To_SP; all six names are drawn before the try so the catch can drop them.
        String rmaptable = XLibSession.getTempTableName();
        String cmaptable = XLibSession.getTempTableName();
        String sparsetable = XLibSession.getTempTableName();
        String timetable = XLibSession.getTempTableName();
        String fiTable = XLibSession.getTempTableName();

        // Negative limits mean unbounded for itemset size, window length and relation count; they
        // are normalized before the try and so apply to every job below.
        if (maxItemInAssociation < 0) {
            maxItemInAssociation = Integer.MAX_VALUE;
        }
        if (maxTransactionWindowLen < 0) {
            maxTransactionWindowLen = Long.MAX_VALUE;
        }
        if (maxRelation < 0) {
            maxRelation = Integer.MAX_VALUE;
        }

        try {

            // 1. 将输入数据转换成稀疏矩阵
            showInfo("数据导入", jel);
            long tmpTime = System.currentTimeMillis();
            OdpsInputData inputData = new OdpsInputData(inputTableName);
            if (inputData.getRowSize() <= 0) {
                throw new Exception("input table is empty!");
            }

            // Unlike association mining, the sequence column is passed into the triple conversion,
            // so the indexed triples carry the ordering values.
            if (jel != null) {
                DataConvert.tripleToIndexedTriple(inputTableName, idxColName, itemColName, sequenceColName, rctable, rmaptable, cmaptable, new EmptyJobEventListener());
            } else {
                DataConvert.tripleToIndexedTriple(inputTableName, idxColName, itemColName, sequenceColName, rctable, rmaptable, cmaptable);
            }
            OdpsTable.setLifeCycle(rctable, 3);
            OdpsTable.setLifeCycle(rmaptable, 3);
            OdpsTable.setLifeCycle(cmaptable, 3);

            // RCV_To_SP writes both the sparse matrix and the time table from the indexed triples;
            // the GSP jobs read the two together.
            if (jel != null) {
                AssociationRulesDataConvert.RCV_To_SP(rctable, sparsetable, timetable, new EmptyJobEventListener());
            } else {
                AssociationRulesDataConvert.RCV_To_SP(rctable, sparsetable, timetable);
            }
            showInfo("数据导入完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            OdpsMatrix inputSparse = new OdpsMatrix(sparsetable);
            OdpsInputData inputTime = new OdpsInputData(timetable); // 日期
            // Same support rule as association mining: a positive count wins, otherwise the
            // percentage of sparse matrix rows, floored and at least 1.
            if (minSupportCount <= 0 && minSupportPercent > 0) {
                minSupportCount = (Math.max((long) (minSupportPercent * inputSparse.getRowSize()), 1));
            }
            if (minSupportCount <= 0) {
                throw new Exception("para minSupport error!");
            }

            // 2. 计算 n 频繁项集

            //计算1频繁项集
            showInfo("计算1频繁项集", jel);
            tmpTime = System.currentTimeMillis();
            String outputPartition = "frequentitemset=1";
            OdpsOutputData outputTable = new OdpsOutputData(fiTable, new String[]{outputPartition}, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});

            // Unlike the association level-1 job, this one also receives the time table and the
            // window length.
            String jobJson = AssociationRulesJobJsonGen.GetGSP1FreTableJobJson(inputSparse, inputTime, outputTable, outputPartition, minSupportCount, maxTransactionWindowLen, jel);

            String[] calcResult = new String[1];
            Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("cal 1 frequentitemset job fail:" + calcResult[0]);
            }
            showInfo("计算1频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            //计算k频繁项集
            for (int k = 2; maxItemInAssociation == 1 ? k <= maxRelation : true; ++k) {
                showInfo("计算(" + k + ")频繁项集", jel);
                tmpTime = System.currentTimeMillis();

                String inputPartition = "frequentitemset=" + String.valueOf(1);
                String inputPartition2 = "frequentitemset=" + String.valueOf(k - 1);
                String outputPartition1 = "frequentitemset=" + String.valueOf(k);

                // Each pass reads both the level-1 partition and the level k-1 partition, so level
                // 1 must stay in place for the whole loop; at k=2 both descriptors name the same
                // partition.
                OdpsInputData inputFi1Table = new OdpsInputData(fiTable, new String[]{inputPartition});
                OdpsInputData inputLastFiTable = new OdpsInputData(fiTable, new String[]{inputPartition2});
                outputTable = new OdpsOutputData(fiTable, new String[]{outputPartition1}, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});

                showInfo("计算(" + k + ")频繁项集 , （" + (k - 1) + "）频繁项集大小：" + inputLastFiTable.getRowSize(), jel);
                if (inputLastFiTable.getRowSize() <= 0) {
                    break;
                }
                // maxRelation and maxItemInAssociation are also passed into the job, besides
                // steering the loop condition.
                jobJson = AssociationRulesJobJsonGen.GetGSPFFreTableJobJson(inputSparse, inputTime, inputLastFiTable, inputFi1Table, outputTable, outputPartition1, maxRelation, maxItemInAssociation, minSupportCount, maxTransactionWindowLen, jel);

                calcResult = new String[1];
                result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
                System.out.println("calcResult:" + calcResult[0]);
                if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                    throw new Exception("cal (" + k + ") frequentitemset job fail:" + calcResult[0]);
                }

                showInfo("计算(" + k + ")频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);
            }

            //3、关联规则生成
            OdpsInputData inputFi = new OdpsInputData(fiTable);//频繁项集中间表
            OdpsInputData inputCMap = new OdpsInputData(cmaptable);//列映射表
            showInfo("关联规则生成", jel);
            tmpTime = System.currentTimeMillis();
            // Rules use the sequence schema, and GetGSPRelationRulesJobJson builds the rule job
            // instead of the association rule builder.
            OdpsOutputData outputRL = new OdpsOutputData(outputTableName, nameCols4Seq, types3Seq);
            jobJson = AssociationRulesJobJsonGen.GetGSPRelationRulesJobJson(inputFi, inputCMap, inputSparse.getRowSize(), outputRL, minConfidence, jel);

            calcResult = new String[1];
            Instance.TaskStatus resultB = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
            System.out.println("calcResult:" + calcResult[0]);
            if (resultB.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("relation rules gen job fail:" + calcResult[0]);
            }
            showInfo("关联规则生成完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            //4、转换频繁项集表(通过列映射表，将index对应回item)
            System.out.println("转换频繁项集");
            tmpTime = System.currentTimeMillis();
            OdpsTable myFiTable = new OdpsTable(fiTable);
            String partitionArray[] = myFiTable.listPartitions().toArray(new String[0]);
            OdpsOutputData outputTable1 = new OdpsOutputData(frequentItemsetsTableName, partitionArray, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});
            jobJson = AssociationRulesJobJsonGen.GetFiTransformJobJson(inputFi, inputCMap, outputTable1, partitionArray.length, jel);

            calcResult = new String[1];
            result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, jel);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("transform frequentitemset job fail:" + calcResult[0]);
            }
            showInfo("转换频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ", jel);

            // Same cleanup on success and failure as associationAnalysis, with the time table
            // added.
            OdpsTable.dropTempTables(new String[]{rctable, rmaptable, cmaptable, sparsetable, timetable, fiTable});
        } catch (Exception ex) {
            OdpsTable.dropTempTables(new String[]{rctable, rmaptable, cmaptable, sparsetable, timetable, fiTable});
            throw ex;
        }

    }


    /**
     * Sequence mining variant without a listener: it computes levels 1 and 2 with the GSP jobs,
     * then one PrefixSpan job built from those two levels, then rules and the itemset transform.
     * analysis never calls it, so its column types and output tables are not checked, and unlike
     * sequenceAnalysis it does not test for an empty input table.
     */
    public static void sequenceAnalysis4PrefixSpan(String inputTableName,
                                                   String idxColName, String sequenceColName, String itemColName,
                                                   long minSupportCount,
                                                   double minSupportPercent,
                                                   double minConfidence,
                                                   int maxItemInAssociation,
                                                   long maxTransactionWindowLen,
                                                   int maxRelation,
                                                   String outputTableName,
                                                   String frequentItemsetsTableName
    ) throws Exception {

        // 临时表
        String rctable = XLibSession.getTempTableName();
        String rmaptable = XLibSession.getTempTableName();
        String cmaptable = XLibSession.getTempTableName();
        String sparsetable = XLibSession.getTempTableName();
        String timetable = XLibSession.getTempTableName();
        String fiTable = XLibSession.getTempTableName();

        // Negative limits are normalized to unbounded, as in sequenceAnalysis.
        if (maxItemInAssociation < 0) {
            maxItemInAssociation = Integer.MAX_VALUE;
        }
        if (maxTransactionWindowLen < 0) {
            maxTransactionWindowLen = Long.MAX_VALUE;
        }
        if (maxRelation < 0) {
            maxRelation = Integer.MAX_VALUE;
        }

        try {
            // 1. 将输入数据转换成稀疏矩阵
            System.out.println("数据格式导入开始。。。。。。。。");
            long tmpTime = System.currentTimeMillis();
            // The conversion overloads without a listener are always used, since this method has
            // none.
            DataConvert.tripleToIndexedTriple(inputTableName, idxColName, itemColName, sequenceColName,
                    rctable, rmaptable, cmaptable);
            OdpsTable.setLifeCycle(rctable, 3);
            OdpsTable.setLifeCycle(rmaptable, 3);
            OdpsTable.setLifeCycle(cmaptable, 3);
            AssociationRulesDataConvert.RCV_To_SP(rctable, sparsetable, timetable);

            System.out.println("数据格式导入完毕，执行RCV_To_SP耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ");

            OdpsMatrix inputSparse = new OdpsMatrix(sparsetable);
            OdpsInputData inputTime = new OdpsInputData(timetable); // 日期
            if (minSupportCount <= 0 && minSupportPercent > 0) {
                minSupportCount = (Math.max((long) (minSupportPercent * inputSparse.getRowSize()), 1));
            }
            if (minSupportCount <= 0) {
                throw new Exception("para minSupport error!");
            }

            // 2. 计算 n 频繁项集
            //计算1频繁项集
            System.out.println("计算1频繁项集。。。。。。。。");
            tmpTime = System.currentTimeMillis();
            String outputPartition = "frequentitemset=1";
            OdpsOutputData outputTable = new OdpsOutputData(fiTable, new String[]{outputPartition}, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});

            // Every job builder and executor call in this method receives a null listener.
            String jobJson = AssociationRulesJobJsonGen.GetGSP1FreTableJobJson(inputSparse, inputTime, outputTable, outputPartition, minSupportCount, maxTransactionWindowLen, null);

            String[] calcResult = new String[1];
            Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, null);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("cal 1 frequentitemset job fail:" + calcResult[0]);
            }
            System.out.println("计算1频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ");

            //计算2频繁项集
            int k = 2;
            System.out.println("计算(" + k + ")频繁项集。。。。。。。。");
            tmpTime = System.currentTimeMillis();

            String inputPartition = "frequentitemset=" + String.valueOf(1);
            String inputPartition2 = "frequentitemset=" + String.valueOf(k - 1);
            String outputPartition1 = "frequentitemset=" + String.valueOf(k);

            OdpsInputData inputFi1Table = new OdpsInputData(fiTable, new String[]{inputPartition});
            OdpsInputData inputLastFiTable = new OdpsInputData(fiTable, new String[]{inputPartition2});
            outputTable = new OdpsOutputData(fiTable, new String[]{outputPartition1}, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});

            showInfo("计算(" + k + ")频繁项集 , （" + (k - 1) + "）频繁项集大小：" + inputLastFiTable.getRowSize(), null);
            // An empty level 1 ends the method here, so level 2, the PrefixSpan job, rule
            // generation and the itemset transform do not run and this method writes neither
            // result table.
            if (inputLastFiTable.getRowSize() <= 0) {
                return;
            }
            jobJson = AssociationRulesJobJsonGen.GetGSPFFreTableJobJson(inputSparse, inputTime, inputLastFiTable, inputFi1Table, outputTable, outputPartition1, maxRelation, maxItemInAssociation, minSupportCount, maxTransactionWindowLen, null);

            calcResult = new String[1];
            result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, null);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("cal (" + k + ") frequentitemset job fail:" + calcResult[0]);
            }

            System.out.println("计算(" + k + ")频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ");

            //计算频繁项集
            k = k + 1;
            System.out.println("计算频繁项集。。。。。。。。");
            tmpTime = System.currentTimeMillis();
            // These partition specs are fixed literals: the job reads levels 1 and 2 and writes
            // one partition whose value is the letter k rather than a number, so all output of
            // this stage lands in that single partition.
            String inputPartition1 = "frequentitemset=1";
            inputPartition2 = "frequentitemset=2";
            String outputPartition2 = "frequentitemset=k";

            OdpsOutputData output = new OdpsOutputData(fiTable, new String[]{outputPartition2}, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});
            inputFi1Table = new OdpsInputData(fiTable, new String[]{inputPartition1});
            OdpsInputData inputFi2Table = new OdpsInputData(fiTable, new String[]{inputPartition2});

            // The PrefixSpan job gets the sparse matrix, the time table, both stored levels and
            // every limit, but unlike the GSP builders it takes no listener argument.
            jobJson = AssociationRulesJobJsonGen.GetPrefixSpanJobJson(inputSparse, inputTime, inputFi1Table, inputFi2Table, output, outputPartition2, maxRelation, maxItemInAssociation, minSupportCount, maxTransactionWindowLen);

            calcResult = new String[1];
            result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, null);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("cal frequentitemset job fail!:" + calcResult[0]);
            }
            System.out.println("计算频繁项集完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ");


            //3、关联规则生成
            OdpsInputData inputFi = new OdpsInputData(fiTable);//频繁项集中间表
            OdpsInputData inputCMap = new OdpsInputData(cmaptable);//列映射表

            System.out.println("关联规则生成。。。。。。。。");
            tmpTime = System.currentTimeMillis();

            OdpsOutputData outputRL = new OdpsOutputData(outputTableName, nameCols4Seq, types3Seq);
            jobJson = AssociationRulesJobJsonGen.GetGSPRelationRulesJobJson(inputFi, inputCMap, inputSparse.getRowSize(), outputRL, minConfidence, null);
            calcResult = new String[1];
            Instance.TaskStatus resultB = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, null);
            System.out.println("calcResult:" + calcResult[0]);
            if (resultB.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("relation rules gen job fail!:" + calcResult[0]);
            }

            System.out.println("关联规则生成完毕，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ");


            //4、转换频繁项集表(通过列映射表，将index对应回item)
            System.out.println("转换频繁项集。。。。。。。。");
            tmpTime = System.currentTimeMillis();
            OdpsTable myFiTable = new OdpsTable(fiTable);
            // The listed partitions include the one named with the letter k, and the result table
            // receives the same set.
            String partitionArray[] = myFiTable.listPartitions().toArray(new String[0]);
            OdpsOutputData outputTable1 = new OdpsOutputData(frequentItemsetsTableName, partitionArray, new String[]{"ItemSet", "SupportCount"}, new Class[]{String.class, Long.class});
            jobJson = AssociationRulesJobJsonGen.GetFiTransformJobJson(inputFi, inputCMap, outputTable1, partitionArray.length, null);

            calcResult = new String[1];
            result = XLibExecutor.syncExec(new MRJson(jobJson), calcResult, null);
            System.out.println("calcResult:" + calcResult[0]);
            if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("transform frequentitemset job fail:" + calcResult[0]);
            }

            System.out.println("转换频繁项集，耗时 : " + (System.currentTimeMillis() - tmpTime) / (float) 1000 + " 秒 ");
            // Temp tables are dropped here on success and, through the catch, after any exception
            // thrown in the try before it is rethrown.
            OdpsTable.dropTempTables(new String[]{rctable, rmaptable, cmaptable, sparsetable, timetable, fiTable});
        } catch (Exception ex) {
            OdpsTable.dropTempTables(new String[]{rctable, rmaptable, cmaptable, sparsetable, timetable, fiTable});
            throw ex;
        }

    }


}
