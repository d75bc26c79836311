/*
 * Runs one Summary.calcByClasses computation on a background thread, so that several table slices
 * can be summarised in parallel. The caller constructs the thread with the table, partitions and
 * expressions, starts it and joins it, then reads getResult. Because any exception is printed and
 * leaves the result null, the caller must treat null as failure.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.XTable;

import java.util.ArrayList;

class SummaryJobThread extends Thread {
	// 每个线程一片数据的统计结果集
	public XTable xtable;
	public String exprCondition;
	public String[] exprStat;
	public String[] partitionInfos2 = null;
	public int id;
	public GISS giss;
	public JobEventListener jel;

	/**
	 * @param id
	 *            线程序号
	 */
	public SummaryJobThread(XTable xtable, 
	                        ArrayList<OdpsTablePartition> partitionInfos,
			                String exprCondition, 
			                String[] exprStat, 
			                int id, JobEventListener jel) {
		this.xtable = xtable;
		this.exprCondition = exprCondition;
		this.id = id;
		this.exprStat = exprStat;
		this.jel = jel;
		// The partition objects are converted to strings once, so run uses the same field
		// whichever constructor was called.
		partitionInfos2 = OdpsTablePartition.toString(partitionInfos);
	}
	
	public SummaryJobThread(XTable xtable, 
	                        String[] partitionInfos2,
			                String exprCondition, 
			                String[] exprStat, 
			                int id, JobEventListener jel) {
		this.xtable = xtable;
		this.partitionInfos2 = partitionInfos2;
		this.exprCondition = exprCondition;
		this.id = id;
		this.exprStat = exprStat;
		this.jel = jel;
	}

	/**
	 * The value is complete only after run has finished, so read it after join.
	 */
	GISS getResult() {
		return giss;
	}

	public void run() {
		try{
	    	// The class expressions are fixed to the single constant "1" and forwarded unchanged,
	    	// together with the condition and listener.
	    	giss = Summary.calcByClasses(xtable, partitionInfos2, exprStat, new String[] { "1" }, exprCondition, jel);
		}catch(Exception ex){
	    	ex.printStackTrace();
	    	giss = null;
	    }
	}
}
