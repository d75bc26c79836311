/*
 * Runs a map-only MapReduce job that reads the chosen columns of an input table and the var_name,
 * var_range and woe columns of a second table, and writes an output table with the chosen columns
 * typed as Double. The shorter overload passes a null listener to the full one. The full one
 * builds the three table descriptors, estimates the mapper count from the input size, packs all
 * settings into a parameter map and blocks in XLibExecutor.syncExec until the job ends. Any status
 * other than SUCCESS becomes an Exception.
 */
package com.aliyun.odps.xlib.dataproc.featureselection;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutableJobUri;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplaceWithWOE {
	
	public static void calc(String inputTableName, String woeTableName, String outputTableName,
			String[] selectedColNames, String[] inputPartitions, String outputPartition) throws Exception {
		JobEventListener jel = null;
		calc(inputTableName, woeTableName, outputTableName, selectedColNames, inputPartitions, outputPartition, jel);
	}

	@SuppressWarnings("rawtypes")
	public static void calc(String inputTableName, String woeTableName, String outputTableName,
			String[] selectedColNames, String[] inputPartitions, String outputPartition, JobEventListener jel) throws Exception {
		OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);
		
		String[] woeSelectedColNames = {"var_name", "var_range", "woe"};
		// The WOE table is given no partition list, and only these three columns are requested
		// from it.
		OdpsInputData woeTableJson = new OdpsInputData(woeTableName, null, woeSelectedColNames);
		
		ArrayList colList = new ArrayList();
		ArrayList colType = new ArrayList();
		// Each output column keeps its input name and is declared Double, so the output schema has
		// exactly as many columns as selectedColNames, in the same order.
		for(int i = 0; i < selectedColNames.length; i++) {
			colList.add(selectedColNames[i]);
			colType.add(Double.class);
		}
		
		String[] col = (String[]) colList.toArray(new String[colList.size()]);
		Class[] types = (Class[]) colType.toArray(new Class[colType.size()]);
		OdpsOutputData outputTableJson;
		// A null or empty outputPartition selects the constructor without a partition argument.
		if(outputPartition != null && !outputPartition.isEmpty()) {
			outputTableJson = new OdpsOutputData(outputTableName, new String[]{outputPartition}, col, types);
		} else {
			outputTableJson = new OdpsOutputData(outputTableName, col, types);
		}
		
		//计算实例个数
		long dataSize = inputTableJson.getRowSize() * inputTableJson.getColSize() * 10L;
		
		// Example: 1,000 rows × 5 columns × 10 gives 50,000, and the estimator turns that into the
		// instance count, which is also used as the mapper count below.
		int instanceNum = ResourceEstimator.getInstanceNum(dataSize, true);

	
		//选择特征列
		String featuresColNames = "";
		// Joins the names with commas, e.g. {a, b, c} becomes "a,b,c", which matches the delimiter
		// entry put into the map below.
		for(int i=0; i<selectedColNames.length; i++) {
			if(i != 0) {
				featuresColNames = featuresColNames + ",";	
			}
			featuresColNames += selectedColNames[i];
		}
		
		//MR参数
		String jobName = "ReplaceWithWOE";
		
		int mapNum = instanceNum;
		int mapMem = 3000;
		
		// No reducers and no reducer memory, so the job runs its mappers only.
		int reduceNum = 0;
		int reduceMem = 0;
		
		HashMap hsParaMap = new HashMap();
		hsParaMap.put("inputTable", inputTableJson.toJson());
		hsParaMap.put("woeTable", woeTableJson.toJson());
		hsParaMap.put("outputTable", outputTableJson.toJson());
		hsParaMap.put("featuresColNames", featuresColNames);
		hsParaMap.put("outputPartition", outputPartition);
		String delimiter = ",";
		hsParaMap.put("delimiter", delimiter);
		
		
		MRJson jsonMR = MRJsonBuilder.getReplaceWithWOEMRJobJson(jobName, mapNum, mapMem, reduceNum, reduceMem, XLibExecutableJobUri.uriFeatureSelection, hsParaMap);
		
		//============wait for complete===========//
		if(jel != null) {
			// The listener receives the mapper count before the job is started.
			jel.setInstanceNum(instanceNum);
		}
				
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult,jel);
		
		// The one-slot array is handed to syncExec as an out-parameter, and its first entry is
		// appended to the failure message.
		if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS){
			throw new Exception("replace with woe fail:" + calcResult[0]);
		}

	}
}
