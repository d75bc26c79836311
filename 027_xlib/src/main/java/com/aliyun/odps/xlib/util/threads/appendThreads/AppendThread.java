/*
 * Runs DataTools.appendID for one input table on its own thread, using the table, column,
 * partition and id-column settings captured at construction. Any Exception is stored on the thread
 * instead of propagating. A caller must therefore join the thread and then call
 * ThreadWithMessage.throwMessage, as OdpsUtilThreadManager.execute does.
 */
package com.aliyun.odps.xlib.util.threads.appendThreads;

import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.dataproc.DataTools;

public class AppendThread extends ThreadWithMessage {

	String inputTable;
	String[] selectedColName;
	String[] inputPartitions;
	String outputTable;
	String outputPartition;
	String idName;
	JobEventListener jel;

	public AppendThread(String inputTable, String[] selectedColName,
			String[] inputPartitions, String outputTable,
			String outputPartition, String idName, JobEventListener jel) {
		this.inputTable = inputTable;
		this.selectedColName = selectedColName;
		this.inputPartitions = inputPartitions;
		this.outputTable = outputTable;
		this.outputPartition = outputPartition;
		this.idName = idName;
		this.jel = jel;
	}

	@Override
	public void run() {
		try {
			DataTools.appendID(inputTable, selectedColName, inputPartitions,
					outputTable, outputPartition, idName, jel);
		} catch (Exception ex) {
			this.setIsException(true);
			this.setReturnException(ex);
		}

	}
}
