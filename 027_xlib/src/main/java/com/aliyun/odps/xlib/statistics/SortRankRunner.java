/*
 * Callable that runs OdpsTableSort.sort_rank once with the table names, column indexes, rank count
 * and tie and rounding settings it was built with. The caller shares one CountDownLatch among
 * several runners and waits on it. call counts the latch down exactly once, whether the sort
 * succeeds or throws, and returns true or false to match. A failure therefore never leaves the
 * waiting thread blocked, and the stack trace is printed rather than rethrown.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

class SortRankRunner implements Callable<Boolean> {

  String inputTableName;
  String[] inputTablePartitionListStr;
  String sortedTableName;
  String rankTableName;
  int[] sortColIndex;
  int[] idColIndex;
  int[] groupColIndex;
  int rankNum;
  OdpsTableSort.RoundMode roundMode;
  OdpsTableSort.Ties ties;
  CountDownLatch countDownLatch;

  public SortRankRunner(String inputTableName, String[] inputTablePartitionListStr,
      int[] idColIndex, int[] groupColIndex, int[] sortColIndex, int rankNum,
      OdpsTableSort.RoundMode roundMode, OdpsTableSort.Ties ties, String sortedTableName,
      String rankTableName, CountDownLatch countDownLatch) {
    this.inputTableName = inputTableName;
    this.sortColIndex = sortColIndex;
    this.inputTablePartitionListStr = inputTablePartitionListStr;
    this.sortedTableName = sortedTableName;
    this.rankTableName = rankTableName;
    this.idColIndex=idColIndex;
    this.groupColIndex=groupColIndex;
    this.rankNum=rankNum;
    this.roundMode=roundMode;
    this.ties=ties;
    this.countDownLatch = countDownLatch;
  }

  @Override
  public Boolean call() throws Exception {
    try{
      // The final argument is passed as null.
      OdpsTableSort.sort_rank(inputTableName, inputTablePartitionListStr, idColIndex, groupColIndex, sortColIndex, rankNum, roundMode,ties,
                            sortedTableName, rankTableName,null);
    }catch(Exception ex){
      // The latch is counted down before returning false, so the waiter is released on failure as
      // well as on success.
      countDownLatch.countDown();
      ex.printStackTrace();
      return false;
    }
    countDownLatch.countDown();
    return true;
  }

}
