/*
 * Writes a range of TableWriterInfo entries to one table, one write per entry into that entry's
 * partition, with every entry using the same column names and types.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;

import java.util.ArrayList;

public class TableWriterTool {

	/**
	 * 
	 * @param tableName
	 * @param colNames
	 * @param colTypes
	 * @param vWriterInfos
	 * @param startPt 包含
	 * @param endPt 不包括
	 * @throws Exception
	 */
	public static void write(String tableName, String[]colNames,
			Class [] colTypes,ArrayList<TableWriterInfo> vWriterInfos,int startPt,int endPt) throws Exception{
	
		// startPt is inclusive and endPt exclusive: 2 and 5 write entries 2, 3 and 4, and equal
		// bounds write nothing. Entries written before a failing one stay written.
		for(int i=startPt;i<endPt;i++){
			write(tableName,colNames,colTypes,vWriterInfos.get(i));
		}
		
	}
	
	private static void write(String tableName, String[]colNames,
			Class [] colTypes,TableWriterInfo tableWriterInfo) throws Exception{
		MTable mt=new MTable(colNames, colTypes, tableWriterInfo.getMRecords());
		boolean res=OdpsTableWriter.write(tableName, tableWriterInfo.getPartition(),mt);
		// A false return from the writer becomes an exception, which stops the loop in the range
		// method.
		if(!res){
			throw new Exception("write table error!");
		}
	}
}
