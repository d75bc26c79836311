/*
 * Builds a SummaryResultTable on a separate thread from the stored arguments. getResult returns it
 * after the thread has been joined. If construction throws, the exception is printed and the
 * result is left null.
 */
package com.aliyun.odps.xlib.statistics;

class SummaryResultThread extends Thread {
	// 每个线程一片数据的统计结果集
	public SummaryResultTable srt;
	public String[] exprStat;
	public String srtTableName = null;
	public String srtString;
	public int largeK;
	public int smallK;
	public int maxColNum;

	public SummaryResultThread(String[] exprStat, String srtTableName, 
								String srtString,int large_k,
			int small_k, int maxColNum) {
		this.exprStat = exprStat;
		this.srtTableName = srtTableName;
		this.srtString = srtString;
		this.largeK = large_k;
		this.smallK = small_k;
		this.maxColNum = maxColNum;
	}

	SummaryResultTable getResult() {
		return srt;
	}

	public void run() {
		try{
	    	 srt = new SummaryResultTable(exprStat, 
					srtTableName, srtString,
					largeK, smallK,maxColNum);
		}catch(Exception ex){
	    	ex.printStackTrace();
	    	srt = null;
	    }
	}
}
