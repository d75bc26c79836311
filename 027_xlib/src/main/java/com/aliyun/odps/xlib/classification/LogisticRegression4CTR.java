/*
 * Trains a logistic regression model on ODPS by running two native jobs in sequence. train first
 * checks the table names. getScale then runs a one-reducer MapReduce job over column 2 of the
 * input and reads back two counts. calcMemInfo[0] serves as the feature count and both counts go
 * into a memory estimate. Those counts, the optional training settings and JSON descriptions of
 * the input, model and resume tables are joined with '^' into one argument string. getPlanResource
 * turns the estimate into an instance count and per-instance memory for the MPI job, which is
 * rerun on a few known failure messages.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.HashMap;
import java.util.Map;

public class LogisticRegression4CTR {
	/**
	 * Package path of the executable that getScale runs as its MapReduce job.
	 */
	private static final String CTR_CALC_MEM_URI = "package://odps_xlib_mpid_c/calmemexe";
	/**
	 * Package path of the executable that train runs through MPIExecutor.
	 */
	private static final String CTR_LR_URI = "package://odps_xlib_mpid_c/mpilrexe";
	
	/**
	 * Computes one map instance per 10,000,000 units of dataSize, rounded down then plus one, and
	 * capped at 10000. For example, 25,000,000 gives 2+1=3 and 0 gives 1.
	 */
	private static int getInstanceCount(long dataSize) throws Exception {
		int NUMBER_PER_NODE = 10*1000*1000;
		int count = (int)(dataSize/10000000)+1; 
		if (count > 10000) {
			count = 10000;
		}
		return count;
	}

	/**
	 * Runs the scan job synchronously and parses the first two comma-separated fields of its
	 * output as longs. Any status other than SUCCESS throws with the job's message. Output with
	 * fewer than two fields fails in the split indexing.
	 */
	private static long[] getScale(String inputTableName,
			                       String[] inputPartitions,
			                       String[] colNames,
			                       String colSeparator) throws Exception {
		OdpsInputData inputTable = new OdpsInputData(inputTableName, inputPartitions, colNames);
		
		String jobName = "calmem";
		Map<String, String> map = new HashMap<String, String>();
		map.put("inputTableJson", inputTable.toJson());
		map.put("colSeparator", colSeparator);
		// Sizes the map side by rows times selected columns; train passes a single column, so this
		// is effectively the row count.
		int mapInsCount = getInstanceCount(inputTable.getRowSize()*inputTable.getColSize());
		int reduceInsCount = 1;
		MRJson jsonMR = MRJsonBuilder.getCalMRJobJson(jobName, mapInsCount, reduceInsCount, CTR_CALC_MEM_URI, map);
		// Single-slot array used as an out parameter: syncExec stores the job's result or error
		// text in element 0.
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		System.out.println("calcResult:" + calcResult[0]);
		
		if (status.getStatus() == Instance.TaskStatus.Status.SUCCESS) {
			long[] scale = new long[2];
			scale[0] = Long.valueOf(calcResult[0].split(",")[0]);
			scale[1] = Long.valueOf(calcResult[0].split(",")[1]);
			return scale;
		} else {
			throw new Exception("cal 1 frequentitemset job fail:" + calcResult[0]);
		}
	}
	
	/**
	 * Value passed with -i: 1200 below 2,000,000 features and 1800 from there on.
	 */
	private static int getCheckpointInterval(long featureSize) {
		if (featureSize < 2000000) {
			return 1200;
		} else {
			return 1800;
		}
	}
	
	/**
	 * Instance count and per-instance memory handed together to MPIExecutor.syncExec.
	 */
	private static class PlanResource {
		public int instances;
		public int memory;
	}
	
	// 请调用这个函数,确保memory是1000的倍数
	private static PlanResource getPlanResource(double needMem) {
		// Converts the byte estimate to GB and picks a per-instance tier of 2 to 45 GB by size.
		// Instances are floor(GB/tier)+1, plus one more. For example, 50 GB uses tier 2, giving
		// 25+1+1=27 instances at 7000 memory; 500 GB uses tier 10, giving 52 instances at 15000.
		PlanResource resource = new PlanResource();
		int calcMemInGB;

		final double MEM_1M = 1024 * 1024;
		final double MEM_1G = MEM_1M * 1024;
		double needMemInGB = needMem / MEM_1G;
		
		if (needMemInGB < 100) {
			calcMemInGB = 2;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		}  else if (needMemInGB < 1024) {
			calcMemInGB = 10;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		} else if (needMemInGB < 8192) {
			calcMemInGB = 25;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		} else if (needMemInGB < 15360) {
			calcMemInGB = 30;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		} else if (needMemInGB < 20480) {
			calcMemInGB = 35;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		} else if (needMemInGB < 30720) {
			calcMemInGB = 40;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		} else {
			calcMemInGB = 45;
			resource.instances = (int)(needMemInGB / calcMemInGB) + 1;
		}
		resource.instances += 1;
		// Memory is tier*1000 plus a fixed 5000, so it is always a multiple of 1000, as the
		// comment above the method requires.
		resource.memory = calcMemInGB *1000 + 5000;
		return resource;
	}
	
	/**
	 * Takes modelTableName before inputPartitions and reorders them for the main train, leaving
	 * resumeModelTableName in its own slot.
	 */
	public static void train4py(String inputTableName,
			String modelTableName,
			String[] inputPartitions,
			String resumeModelTableName,
			Double tolerance,
			String regularizedType,
			Double regularizedCoefficient,
			Integer lbfgsMem) throws Exception {
		train(inputTableName, inputPartitions, resumeModelTableName, modelTableName, tolerance, regularizedType, regularizedCoefficient, lbfgsMem);
	}
	
	
	/**
	 * Passes null partitions to the main train.
	 */
	public static void train(String inputTableName,
			String resumeModelTableName,
			String modelTableName,
			Double tolerance,
			String regularizedType,
			Double regularizedCoefficient,
			Integer lbfgsMem) throws Exception {
		
		train(inputTableName, null, resumeModelTableName, modelTableName, tolerance, regularizedType, regularizedCoefficient, lbfgsMem);
	}
		
	
	/**
	 * Lowercases each name before its existence check. The model table must not exist yet, and the
	 * resume table is checked only when non-empty.
	 */
	public static void train(String inputTableName,
			                 String[] inputPartitions,
			                 String resumeModelTableName,
			                 String modelTableName,
			                 Double tolerance,
			                 String regularizedType,
			                 Double regularizedCoefficient,
			                 Integer lbfgsMem) throws Exception {
		if (null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("no inputTableName");
		}
		inputTableName = inputTableName.toLowerCase();
		
		if (null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("no modelTableName");
		}
		modelTableName = modelTableName.toLowerCase();
		
		if (!OdpsTable.exists(inputTableName)) {
			throw new Exception("inputTableName " + inputTableName + " not exist");
		}
		if (OdpsTable.exists(modelTableName)) {
			throw new Exception("modelTableName " + modelTableName + " already exist");
		}
		if (null != resumeModelTableName && resumeModelTableName.length() > 0) {
			resumeModelTableName = resumeModelTableName.toLowerCase();
			if (!OdpsTable.exists(resumeModelTableName)) {
				throw new Exception("resumeModelTableName " + resumeModelTableName + " not exist");
			}
		}
		
		OdpsTable inputTable = new OdpsTable(inputTableName);
	    // Measures only the input table's third column (index 2), splitting its values on commas.
	    long[] calcMemInfo = getScale(inputTableName.toLowerCase(), inputPartitions, new String[]{inputTable.getColNames()[2]}, ",");
	    if (null == calcMemInfo || calcMemInfo.length != 2) {
	    	throw new Exception("getScale returned invalid calcMemInfo(is null or size not equal with 2)");
	    }
		
		String method = "xlib_ctr_lr";
		String paramSplitStr = "^";
		StringBuilder paramsSbd = new StringBuilder();
		
		// -t : trainForOdps with MPI
		// -s : -s Feature_Number_Count 
		// -g : numThreads
		// -i : checkPointInterval 
		// -1 : L1 Regularized
		// -2 : L2 Regularized
		// -e : tolerance
		// -L : lbfgsMem
		// -r : -r Resume_Model_Table_Info
		// -m : -m Model_Table_Info
		paramsSbd.append("-t");

		// The feature count from getScale is capped here, before it feeds -s, -i and the memory
		// estimate.
		if (calcMemInfo[0] > 220000000) {
			throw new Exception("too much features for ctr lr, now only support 220000000");
		}
		// Sends the scanned count plus one, e.g. 999 becomes 1000; the checkpoint choice below
		// uses the same +1 value.
		paramsSbd.append(paramSplitStr + "-s" + paramSplitStr + String.valueOf(calcMemInfo[0] + 1));//-s cmd must good for tool

		// 每个节点使用的线程数,不能大于节点cpu个数
		int numThreads = 16;
		// Requests 100 CPU units per thread, so 16 threads ask for 1600.
		int cpu = 100*numThreads;
		paramsSbd.append(paramSplitStr + "-g" + paramSplitStr + numThreads);
		
		int checkPointInterval = getCheckpointInterval(calcMemInfo[0] + 1);
		paramsSbd.append(paramSplitStr + "-i" + paramSplitStr + checkPointInterval);
		
		// Adds a regularization flag only for type "1" or "2" with a positive coefficient; any
		// other type adds nothing.
		if (null != regularizedType && regularizedType.length() > 0 && null != regularizedCoefficient && regularizedCoefficient > 0) {
			if (regularizedType.equals("1")) {
				paramsSbd.append(paramSplitStr + "-1" + paramSplitStr + regularizedCoefficient);
			} else if (regularizedType.equals("2")) {
				paramsSbd.append(paramSplitStr + "-2" + paramSplitStr + regularizedCoefficient);
			}
		} 
		
		// Zero, negative or null tolerance leaves -e out of the arguments; lbfgsMem below is
		// handled the same way.
		if (null != tolerance && tolerance > 0) {
			paramsSbd.append(paramSplitStr + "-e" + paramSplitStr + tolerance);
		}
		
		if (null != lbfgsMem && lbfgsMem > 0) {
			paramsSbd.append(paramSplitStr + "-L" + paramSplitStr + lbfgsMem);
		}
		
		// A resume table must have rows; its JSON description follows -r.
		if (null != resumeModelTableName && resumeModelTableName.length() > 0) {
			OdpsInputData resumeModelData = new OdpsInputData(resumeModelTableName);
			if (resumeModelData.getRowSize() <= 0) {
				throw new Exception("resumeModelTableName " + resumeModelTableName + " is empty table");
			}
			paramsSbd.append(paramSplitStr + "-r" + paramSplitStr + resumeModelData.toJson());
		} 
	
		// 模型
		OdpsOutputData modelData = new OdpsOutputData(modelTableName, 
							   						  new String[] {"coeff_idx", "coeff_val"}, 
							   						  new Class[]{long.class, double.class});
		// The model table is described with two columns, a long coeff_idx and a double coeff_val,
		// and passed after -m.
		paramsSbd.append(paramSplitStr + "-m" + paramSplitStr + modelData.toJson());
		
		// 训练输入数据(其他行)
		OdpsInputData inputData1 = new OdpsInputData(inputTableName, inputPartitions, new int[]{1});
		// Column 1 is read on its own, and an empty input is rejected here.
		if (inputData1.getRowSize() <= 0) {
			throw new Exception("inputTableName " + inputTableName + " is empty table");
		}
		String json1 = inputData1.toJson();
		
		// 训练输入数据(整形的Feature IDX)
		OdpsInputData inputData2 = new OdpsInputData(inputTableName, inputPartitions, new int[]{0,2,3,4});
		String json2 = inputData2.toJson();
		// The last argument holds both input JSONs, column 1 first and then columns 0, 2, 3 and 4,
		// separated by '|'.
		paramsSbd.append(paramSplitStr + json1 + "|" + json2);
		
		// if will OOM, change needMem to larger
		long lineCount = inputData1.getRowSize();
		// Estimates bytes as 20 per input row, plus 4 per calcMemInfo[1], plus 16 per thread per
		// feature. For example, 1,000,000 rows, calcMemInfo[1]=10,000,000 and 1,000,000 features
		// give 316,000,000 bytes (about 0.29 GB), which becomes 2 instances at 7000.
		double needMem = lineCount * 20 + calcMemInfo[1] * 4 + calcMemInfo[0] * numThreads * 8 * 2; 
		PlanResource resource = getPlanResource(needMem);
		if (resource.instances > 9998) {
			 throw new RuntimeException("number of processes should less than 9998");
		}
		// The checkpoint prefix is prepended to the argument string on every attempt.
		String ckPrefix = OdpsInputData.getMpiCheckpointPrefix(); 

		// 失败且错误信息属于以下几种时重试,最多 maxRetryTime 次
		final int maxRetryTime = 10;
		final String retryExceptionMessage1 = "ODPS-0532215: Unknown exception";
		final String retryExceptionMessage2 = "ODPS-0520215: Failover retry over";
		final String retryExceptionMessage3 = "ODPS-0532315: ";
		
		Map<String, String> mapEnv = new HashMap<String, String>();
		String[] calcResult = new String[1];
		int curRetryTime = 0;
		Instance.TaskStatus status = null;
		// Reruns only while the status is FAILED and the message contains one of the three texts.
		// The count check ends the loop after at most 10 runs, each with the same arguments and an
		// empty environment map.
		while (true) {   
			status = MPIExecutor.syncExec(method, ckPrefix + paramsSbd.toString(),
						                  cpu, resource.memory, resource.instances, CTR_LR_URI, calcResult, mapEnv);
			if(status.getStatus() != Instance.TaskStatus.Status.FAILED) {
				break;
			}
			if(calcResult[0].indexOf(retryExceptionMessage1) == -1 
					&& calcResult[0].indexOf(retryExceptionMessage2) == -1
					&& calcResult[0].indexOf(retryExceptionMessage3) == -1) {
				break;
			}
			if(++curRetryTime >= maxRetryTime) {
				break;
			}
		}
		
		// Any final status other than SUCCESS, whether from the last failure or any other
		// non-FAILED status, throws with the last message.
		if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("Job fail:" + calcResult[0]);
		} else {
     		System.out.println(calcResult[0]);
			return;
		}
 	}
}
