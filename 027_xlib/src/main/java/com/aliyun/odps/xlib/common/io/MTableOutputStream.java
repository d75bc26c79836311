/*
 * Appends records to an MTable, whose existing rows the constructor clears, so writing always
 * starts from an empty table. close and flush do nothing.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.xlib.common.table.MTable;

import java.util.ArrayList;

public class MTableOutputStream {
	private MTable mt;
	
	public MTableOutputStream(MTable mtable){
		mt = mtable;
		mt.clearData();
	}
	
	public void close(){
		
	}
	
	public ArrayList getRecordTemplate(){
		ArrayList r = new ArrayList();
		for(int i=0; i<mt.getColumnCount();i++){
			r.add(null);
		}
		return r;
	}
	
	public void flush(){
		
	}
	
	public void write(ArrayList rec){
		mt.append(rec.toArray());
	}
	
	public void write(Object[] recArray){
		mt.append(recArray);
	}
}
