/*
 * Thread that builds a SummaryResultTable from its constructor arguments and holds the result
 * until it is read.
 */
package com.aliyun.odps.xlib.statistics;

class SRTThread extends Thread {
  
  private SummaryResultTable srt;
  private final String[] exprStat;
  private final String statResultTable;
  private final String srtString;
  private final int i;
  
  public SRTThread(String[] exprStat, String statResultTable, String srtString, int i) {
    this.i = i;
    this.exprStat = exprStat;
    this.statResultTable = statResultTable;
    this.srtString = srtString;
    this.srt = null;
  }

  /**
   * Returns null until run has finished successfully, so callers should join the thread first.
   */
  SummaryResultTable getResult(){
    return srt;
  }
  
  @Override
  public void run() {
    try {
      srt=new SummaryResultTable(exprStat, statResultTable, srtString);
    } catch (Exception ex) {
    }
  }
  
}
