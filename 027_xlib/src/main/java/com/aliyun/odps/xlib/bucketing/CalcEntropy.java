/*
 * Runs a single-instance map job over three columns of an input table, chosen by the feature,
 * positive and negative indexes, and waits for it through XLibExecutor. The text the job produces
 * is returned, and any non-success status becomes an exception carrying that text.
 */
package com.aliyun.odps.xlib.bucketing;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.HashMap;
import java.util.Map;

public class CalcEntropy {
	public static String exec(String inputTable,int featureIndex,int posIndex,int negIndex)
		throws Exception{
		
		OdpsInputData oi =
				new OdpsInputData(inputTable, null, new int[]{featureIndex ,posIndex,negIndex});
	
		int instanceNum = 1;
		// Memory is the product of getColSize and getRowSize times 8 bytes, in megabytes; for
		// example 3 by 10,000,000 gives 240,000,000 bytes, about 228, which the next line raises
		// to the 1000 floor.
		int mem =  (int)(oi.getColSize() * oi.getRowSize() * 8.0/(1024.0 * 1024)) ;
		mem = (mem < 1000) ? 1000 : mem;
		int cpu = 100;
		String jobName = "Bucketing_calcEntropy";
	
		Map<String, String> map = new HashMap<String, String>();
		map.put("InputTable", oi.toJson());
		map.put("InstanceCount",String.valueOf(instanceNum));
		
		MRJson jsonMR = MRJsonBuilder.getSparseMapJobJson(
					jobName , instanceNum , cpu , mem ,
			"package://odps_xlib_dbg_mr_jxy/bucketing_mr" , "MapTask" , map );
	
		// The one-element array is passed to syncExec, and its first slot is read afterwards both
		// for the error message and for the return value.
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, null);
			
		if( status.getStatus() != Instance.TaskStatus.Status.SUCCESS){
			throw new Exception("Bucketing_calc_entropy job fail!:" + calcResult[0]);
		}
				
		return calcResult[0];
	}
}
