/*
 * Runs a hashing MapReduce job over a sparse-matrix table and writes the result as a matrix table.
 * The public entry checks k and randomType, trims and lower-cases the type, and then dispatches.
 * "random" goes to a job with k mappers, a reducer stage and a fresh seed. "2u" and "4u" go to a
 * job built without reducer settings, with a fixed seed and the window size passed through. Both
 * paths reject non-sparse input, derive mapper memory from the column count clamped to 1000–15000
 * MB, block in XLibExecutor.syncExec, and throw when the status is not SUCCESS.
 */
package com.aliyun.odps.xlib.dataproc.hash;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class WTAHash {
	public static void WTAHashing(String inputSparseMatrixName, int k, int windowSize, String randomType,
			String outputSparseMatrixName) throws Exception {
		if(k <= 0) {
			throw new Exception("k should be greater than 0!");
		}
		
		// Only null is rejected here; an empty or blank string becomes "" after trimming and is
		// then rejected as an illegal type.
		if(randomType == null) {
			throw new Exception("RandomType is empty!");
		}
		
		randomType = randomType.trim().toLowerCase();
		
		if("random".equals(randomType)) {
			// The random path ignores windowSize and always passes bbit 0.
			WTAHashing4random(inputSparseMatrixName, k, 0, outputSparseMatrixName);
		} else if ("2u".equals(randomType) || "4u".equals(randomType)) {
			WTAHashing2U4U(inputSparseMatrixName, k, windowSize, randomType, outputSparseMatrixName);
		} else {
			throw new Exception("Illegal randomType:" + randomType + "!");
		}
		
	}

	/**
	 * Builds the k-mapper job. The reducer count is estimated from nonzeros × 8 bytes, memory is
	 * derived from the column count, and k is sent as both perCount and perGroup. Each call draws
	 * a new random seed, so repeated runs on the same input need not match.
	 */
	private static void WTAHashing4random(String inputSparseMatrixName,
			int k, int bbit, String outputSparseMatrixName) throws Exception {
		//输入参数
		OdpsInputData inputTableJson = new OdpsInputData(inputSparseMatrixName, true);
		if(!inputTableJson.getType().equals("sparse")) {
			throw new Exception("Input table is not sparse matrix!");
		}

		//输出参数
		OdpsOutputData outputTableJson = new OdpsOutputData(outputSparseMatrixName, OdpsDataFormat.MATRIX);
				
		//计算实例个数
		//map个数为k,reduce个数按照8个字节的非零数据量估计
		int mapCount = k;
		int reduceCount = ResourceEstimator.getInstanceNum(inputTableJson.getNonZero() * 8.0, false);
				
		//根据实例进行资源估计
		//mapper MEM = 8*特征列数*2
		//reduce MEM = 8*(k+2)*特征列数
		int mapMem = (int) Math.ceil(inputTableJson.getColSize() * 8L * 2.0 / 1024.0 / 1024.0) + 1000;
		// Worked example with 1,000,000 columns and k = 10: map memory is ceil(16,000,000 /
		// 1,048,576) = 16, plus 1000, giving 1016 MB. Reduce memory is ceil(96,000,000 /
		// 1,048,576) = 92, plus 1000, giving 1092 MB.
		int reduceMem = (int) Math.ceil(inputTableJson.getColSize() * 8L * (k+2) / 1024.0 / 1024.0) + 1000;
		
		if(mapMem < 1000) {
			mapMem = 1000;
		}
		
		if(reduceMem < 1000) {
			reduceMem = 1000;
		}
				
		// Both values are capped at 15000 MB. With k = 100, the reduce formula reaches the cap
		// once the column count exceeds about 18 million.
		if(mapMem > 15000) {
			mapMem = 15000;
		}
		
		if(reduceMem > 15000) {
			reduceMem = 15000;
		}
		
		//=============================Run MR Job====================//
		String jobName = "bbit_minwise_hashing";
		Map map = new HashMap();
		map.put("inputTable", inputTableJson.toJson());
		
		map.put("outputTable", outputTableJson.toJson());
		
		map.put("perCount", String.valueOf(k));
		map.put("perGroup", String.valueOf(k));
		map.put("bbit", String.valueOf(bbit));
		
		map.put("reduceCount", String.valueOf(reduceCount));
		
		// The seed comes from a new, unseeded Random, so it differs from call to call and is sent
		// to the job as a string.
		int seed = (new Random()).nextInt();
		
		map.put("seed", String.valueOf(seed));
		
		MRJson jsonMR = MRJsonBuilder.getMinwiseHashMRJobJson(jobName, mapCount, mapMem, reduceCount, reduceMem, "package://odps_xlib_dbg_db/mr_wta_hash", map);
		
		String[] calcResult = new String[1];
		
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		
		if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("bbit_minwise_hashing job fail!:" + calcResult[0]);
		}		
	}

	/**
	 * Builds the 2U/4U job. The mapper count comes from nonzeros × 8 bytes, and there are no
	 * reducer settings. windowSize is sent under both the bbit and windowSize keys, randomType
	 * under hashType, and the seed is fixed at 1, so every run uses the same seed.
	 */
	private static void WTAHashing2U4U(String inputSparseMatrixName, int k,
			int windowSize, String randomType, String outputSparseMatrixName) throws Exception {
		//输入参数
		OdpsInputData inputTableJson = new OdpsInputData(inputSparseMatrixName, true);
		if(!inputTableJson.getType().equals("sparse")) {
			throw new Exception("Input table is not sparse matrix!");
		}

		//输出参数
		OdpsOutputData outputTableJson = new OdpsOutputData(outputSparseMatrixName, OdpsDataFormat.MATRIX);
				
		//计算实例个数
		//map个数按照8个字节的非零数据量估计
		int mapCount = ResourceEstimator.getInstanceNum(inputTableJson.getNonZero() * 8.0, false);
		
		// Caps the estimated mapper count at XLibConstant.MAX_MAP_COUNT however large the input
		// is.
		if(mapCount > XLibConstant.MAX_MAP_COUNT) {
			mapCount = XLibConstant.MAX_MAP_COUNT;
		}
		
		//根据实例进行资源估计
		//mapper MEM = 8*特征列数*2
		int mapMem = (int) Math.ceil(inputTableJson.getColSize() * 8L * 2.0 / 1024.0 / 1024.0) + 1000;
				
		if(mapMem < 1000) {
			mapMem = 1000;
		}
				
		if(mapMem > 15000) {
			mapMem = 15000;
		}
		
		//=============================Run MR Job====================//
		String jobName = "wta_hashing";
		Map map = new HashMap();
		map.put("inputTable", inputTableJson.toJson());
		
		map.put("outputTable", outputTableJson.toJson());
		
		map.put("perCount", String.valueOf(k));
		map.put("perGroup", String.valueOf(k));
		map.put("bbit", String.valueOf(windowSize));
		map.put("windowSize", String.valueOf(windowSize));
		map.put("hashType", randomType);
		
		
		
		int seed = 1;
		
		map.put("seed", String.valueOf(seed));
		
		MRJson jsonMR = MRJsonBuilder.getMinwiseHash2U4UMRJobJson(jobName, mapCount, mapMem, "package://odps_xlib_dbg_db/mr_wta_hash", map);
		
		String[] calcResult = new String[1];
		
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		
		// As in the random path, the first entry of the result array carries the job's message
		// into the exception.
		if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("wta_hashing job fail!:" + calcResult[0]);
		}
		
		
	}	
}
