/*
 * Batch helpers for running association rules over several tables: splitting one table by
 * expressions, analysing many tables in parallel, and merging their rule tables into one
 * partitioned table. Parallel analysis and merging follow the same pattern. There is one Callable
 * per input table on a fixed pool of threadSize threads, and a latch sized to the table count that
 * every task counts down. Each Future is then checked, the first false result throws, and the pool
 * is shut down either way.
 */
package com.aliyun.odps.xlib.association;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.Summary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AssociationRulesTools {
    /**
     * Pool size for both parallel helpers; it is a public static, so changing it affects every
     * later call in the process.
     */
    public static int threadSize=5;
    /**
     * 数据切分
     * @param tableName
     * @param selectColNames
     * @param exprClassification
     * @param exprCondition
     * @param outTables
     */
    public static void dataSpliter(String tableName,String[] selectColNames,String[] exprClassification,String exprCondition,String[] outTables) throws Exception {
        // A null or empty column list means every column of the table is selected; a null result
        // from Summary.select is reported as a failure.
        XTable xt = new XTable(tableName);
        if(selectColNames==null||selectColNames.length==0) selectColNames=xt.getColNames();
        GISS giss = Summary.select(xt,selectColNames,exprClassification,exprCondition,outTables);
        if(giss==null) throw new Exception("Job Fail!");
    }

    /**
     * 并行计算关联规则
     * @param inputTableNames
     * @param idxColName
     * @param sequenceColName
     * @param itemColName
     * @param minSupportCount
     * @param minSupportPercent
     * @param minConfidence
     * @param maxItemInAssociation
     * @param maxTransactionWindowLen
     * @param maxRelation
     * @param outputTableNames
     * @param frequentItemsetsTableNames
     * @throws Exception
     */
    public static void parallelAssociationRulesExecutor(String[] inputTableNames,String idxColName,String sequenceColName,String itemColName,long minSupportCount,double minSupportPercent,double minConfidence,int maxItemInAssociation,long maxTransactionWindowLen,int maxRelation,String[] outputTableNames,String[] frequentItemsetsTableNames) throws Exception {
        // Input and output counts must match; frequent-itemset names may be absent, but when given
        // their count must match too.
        if(inputTableNames.length!=outputTableNames.length) throw new Exception("inputTable number and outputTable number should be euqal!");
        // One latch count per input table, matched by the single countDown each runner performs.
        CountDownLatch countDownLatch = new CountDownLatch(inputTableNames.length);
        ExecutorService exec = Executors.newFixedThreadPool(threadSize);

        if(frequentItemsetsTableNames!=null&&frequentItemsetsTableNames.length!=0&&frequentItemsetsTableNames.length!=outputTableNames.length)
            throw new Exception("frequentItemsetsTableNames number and outputTable number should be euqal!");

        List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>();
        for(int i=0;i<inputTableNames.length;i++)
        {
            String frequentItemsetsTableName;
            // Table i's frequent-itemset name pairs with input table i; with no names supplied,
            // each task gets an empty string.
            if(frequentItemsetsTableNames!=null&&frequentItemsetsTableNames.length!=0) frequentItemsetsTableName=frequentItemsetsTableNames[i];
            else frequentItemsetsTableName="";

            Callable myRunner = new AssociationRulesRunner(inputTableNames[i],idxColName,sequenceColName,itemColName,minSupportCount,minSupportPercent,minConfidence,maxItemInAssociation,maxTransactionWindowLen,maxRelation,outputTableNames[i],frequentItemsetsTableName,countDownLatch);
            Future<Boolean> future = exec.submit(myRunner);
            resultList.add(future);
        }
        try {
            // Waits until every task has counted down, on success or failure, before the results
            // are inspected.
            countDownLatch.await();
            for (Future<Boolean> future : resultList) 
            {
                // The first failed table aborts with an exception; the pool is still shut down.
                if(future.get()==false) throw new Exception("AssociationRules job fail!");
            }
        } finally {
            // Runs whether or not a task failed, so the pool's threads do not outlive the call.
            exec.shutdown(); 
        }
    }

    /**
     * 合并关联表,此处不考虑结果表lifecycle
     * @param inputTableNames
     * @param outputTableName
     * @throws Exception
     */
    public static void mergeRulesTables(String[] inputTableNames,String outputTableName)throws Exception {
        if(inputTableNames==null||inputTableNames.length==0) throw new Exception("input table is empty!");

        // The merged table takes the first input's column names and types, plus a string partition
        // column named tablename.
        OdpsTable ot = new OdpsTable(inputTableNames[0]);
        List<Column> otp = new ArrayList<Column>();
        otp.add(new Column("tablename", OdpsType.STRING,""));
        OdpsTable.create(outputTableName, ot.getColNames(),ot.getTypes(),otp);

        CountDownLatch countDownLatch = new CountDownLatch(inputTableNames.length);
        ExecutorService exec = Executors.newFixedThreadPool(threadSize);

        List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>();
        for(int i=0;i<inputTableNames.length;i++) {
            // Each input lands in its own partition, with tablename set to that input's name, so
            // rows stay traceable to their source table.
            LinkedHashMap<String,String> partitionPair1 = new LinkedHashMap<String, String>();
            partitionPair1.put("tablename", inputTableNames[i]);

            OdpsTablePartition outputPartition = new OdpsTablePartition();
            outputPartition.setPartitionPair(partitionPair1);

            Callable myRunner = new MergeTableRunner(inputTableNames[i],outputTableName,outputPartition,countDownLatch);
            Future<Boolean> future = exec.submit(myRunner);
            resultList.add(future);
        }
        try {
            // Same wait-then-check sequence as the parallel analysis, with each MergeTableRunner
            // counting the latch down once.
            countDownLatch.await();
            for (Future<Boolean> future : resultList)
            {
                if(future.get()==false) throw new Exception("MergeTable job fail!");
            }
        } finally {
            exec.shutdown();
        }
    }
}
