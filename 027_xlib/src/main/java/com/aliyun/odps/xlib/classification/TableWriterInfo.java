/*
 * Carries the rows and the target partition for one table write, as consumed by TableWriterTool.
 */
package com.aliyun.odps.xlib.classification;

import java.util.ArrayList;

/**
 * Holds the records and the partition of one table write.
 *
 */
class TableWriterInfo {
	private ArrayList<Object[]> mRecords=null;
	private String partition = null;
	
	public TableWriterInfo(){
	}
	
	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public ArrayList<Object[]> getMRecords(){
		return mRecords;
	}
	
	/**
	 * Copies the rows into a new list, so later adds or removes on the caller's list do not change
	 * this one; the row arrays themselves stay shared.
	 */
	public void setMRecords(ArrayList<Object[]> mRecords){
		this.mRecords=new ArrayList<Object[]>();
		for(int i=0;i<mRecords.size();i++){
			this.mRecords.add(mRecords.get(i));
		}
	}
}
