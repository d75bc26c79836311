/*
 * Runs one association-rules analysis as a pool task and reports the outcome two ways: as a
 * Boolean, and by counting down a latch shared with the other tasks of a batch.
 * AssociationRulesTools builds one instance per input table with shared thresholds; the waiting
 * caller then reads the Boolean results.
 */
package com.aliyun.odps.xlib.association;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

class AssociationRulesRunner implements Callable<Boolean> {
    String inputTableName;
    String idxColName;
    String sequenceColName;
    String itemColName;
    long minSupportCount;
    double minSupportPercent;
    double minConfidence;
    int maxItemInAssociation;
    long maxTransactionWindowLen;
    int maxRelation;
    String outputTableName;
    /**
     * Empty string when the caller supplied no frequent-itemset table names.
     */
    String frequentItemsetsTableName;
    CountDownLatch countDownLatch;

    public AssociationRulesRunner(String inputTableName, String idxColName, String sequenceColName, String itemColName,long minSupportCount,double minSupportPercent,double minConfidence,int maxItemInAssociation,long maxTransactionWindowLen,int maxRelation,String outputTableName,String frequentItemsetsTableName,CountDownLatch countDownLatch) {
        this.inputTableName=inputTableName;
        this.idxColName=idxColName;
        this.sequenceColName=sequenceColName;
        this.itemColName=itemColName;
        this.minSupportCount=minSupportCount;
        this.minSupportPercent=minSupportPercent;
        this.minConfidence=minConfidence;
        this.maxItemInAssociation=maxItemInAssociation;
        this.maxTransactionWindowLen=maxTransactionWindowLen;
        this.maxRelation=maxRelation;
        this.outputTableName=outputTableName;
        this.frequentItemsetsTableName=frequentItemsetsTableName;
        this.countDownLatch=countDownLatch;
    }

    @Override
    public Boolean call() {
        // The latch is counted down on both the failure and the success path, so the caller's
        // await returns even when analysis throws. The exception is printed and becomes false.
        try {
            AssociationRules.analysis(inputTableName,idxColName,sequenceColName,itemColName,minSupportCount,minSupportPercent,minConfidence,maxItemInAssociation,maxTransactionWindowLen,maxRelation,outputTableName,frequentItemsetsTableName);
        }
        catch (Exception ex) {
            countDownLatch.countDown();
            ex.printStackTrace();
            return false;
        }
        countDownLatch.countDown();
        return true;
    }
}
