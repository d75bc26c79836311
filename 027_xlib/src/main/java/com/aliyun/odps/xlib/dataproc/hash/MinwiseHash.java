/*
 * Validates the parameters of b-bit minwise hashing over a sparse matrix table and submits one
 * synchronous MapReduce job that writes the hashed output matrix. The public method normalises the
 * random type and hands off to one of two private builders. The "random" builder runs one map per
 * hash with a reduce stage and a fresh random seed. The "2u"/"4u" builder sizes its maps from the
 * input, passes the hash type along and uses seed 1. Both throw with the job's message when the
 * job does not succeed.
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

public class MinwiseHash {
	/**
	 * bBitMinwiseHashing
	 * 
	 * @param inputSparseMatrixName
	 *            input sparse matrix name
	 * @param k
	 *            hash count
	 * @param bbit
	 *            number of bits kept per hash value
	 * @param randomType
	 *            'random','2U','4U'
	 * @param outputSparseMatrixName
	 *            output sparse matrix name
	 * @throws Exception
	 */
	public static void bBitMinwiseHashing(String inputSparseMatrixName, int k,
			int bbit, String randomType, String outputSparseMatrixName)
			throws Exception {
		// k is sent as both perCount and perGroup and, on the random path, becomes the map count,
		// so it must be at least 1.
		if (k <= 0) {
			throw new Exception("k should be greater than 0!");
		}
		// Accepts bbit from 1 to 64 inclusive.
		if (bbit <= 0 || bbit > 64) {
			throw new Exception("b should be greater than 0 and less than 64!");
		}
		// Null is rejected before the next line trims and lower-cases the value.
		if (randomType == null) {
			throw new Exception("RandomType is empty!");
		}
		// Normalising first lets " Random " or "2U" match; the lower-cased form, e.g. "2u", is
		// what reaches the 2U/4U builder as its hash type.
		randomType = randomType.trim().toLowerCase();
		if ("random".equals(randomType)) {
			bBitMinwiseHashing4random(inputSparseMatrixName, k, bbit,
					outputSparseMatrixName);
		} else if ("2u".equals(randomType) || "4u".equals(randomType)) {
			bBitMinwiseHashing2U4U(inputSparseMatrixName, k, bbit, randomType,
					outputSparseMatrixName);
		} else {
			throw new Exception("Illegal randomType:" + randomType + "!");
		}
	}

	@SuppressWarnings("rawtypes")
	private static void bBitMinwiseHashing4random(String inputSparseMatrixName,
			int k, int bbit, String outputSparseMatrixName) throws Exception {
		OdpsInputData inputTableJson = new OdpsInputData(
				inputSparseMatrixName, true);
		// Only input whose descriptor type is exactly "sparse" is accepted.
		if (!inputTableJson.getType().equals("sparse")) {
			throw new Exception("Input table is not sparse matrix!");
		}
		OdpsOutputData outputTableJson = new OdpsOutputData(
				outputSparseMatrixName, OdpsDataFormat.MATRIX);

		// One map instance per hash function: k = 200 gives 200 mappers whatever the input size.
		int mapCount = k;
		int reduceCount = ResourceEstimator.getInstanceNum(inputTableJson
				.getNonZero() * 8.0, false);

		// Map memory in MB is colSize * 16 bytes plus a 1000 MB base, e.g. 1,048,576 columns give
		// 16 + 1000 = 1016. Reduce memory uses colSize * 8 * (k + 2) bytes, so with k = 100 the
		// same matrix needs 816 + 1000 = 1816. Both are then clamped to 1000..15000.
		int mapMem = (int) Math.ceil(inputTableJson.getColSize() * 8L
				* 2.0 / 1024.0 / 1024.0) + 1000;
		int reduceMem = (int) Math.ceil(inputTableJson.getColSize()
				* 8L * (k + 2) / 1024.0 / 1024.0) + 1000;
		if (mapMem < 1000)
			mapMem = 1000;
		if (reduceMem < 1000)
			reduceMem = 1000;
		if (mapMem > 15000)
			mapMem = 15000;
		if (reduceMem > 15000)
			reduceMem = 15000;

		String jobName = "bbit_minwise_hashing";
		Map map = new HashMap();
		map.put("inputTable", inputTableJson.toJson());
		map.put("outputTable", outputTableJson.toJson());
		map.put("perCount", String.valueOf(k));
		map.put("perGroup", String.valueOf(k));
		map.put("bbit", String.valueOf(bbit));
		map.put("reduceCount", String.valueOf(reduceCount));
		// A new seed on every call, so two runs over the same input can yield different hashes.
		int seed = new Random().nextInt();
		map.put("seed", String.valueOf(seed));

		MRJson jsonMR = MRJsonBuilder.getMinwiseHashMRJobJson(jobName, mapCount,
				mapMem, reduceCount, reduceMem,
				"package://odps_xlib_mrd_b/mr_minwise_hash", map);

		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("bbit_minwise_hashing job fail!:"
					+ calcResult[0]);
		}
	}

	@SuppressWarnings("rawtypes")
	private static void bBitMinwiseHashing2U4U(String inputSparseMatrixName,
			int k, int bbit, String randomType, String outputSparseMatrixName)
			throws Exception {
		OdpsInputData inputTableJson = new OdpsInputData(
				inputSparseMatrixName, true);
		if (!inputTableJson.getType().equals("sparse")) {
			throw new Exception("Input table is not sparse matrix!");
		}
		OdpsOutputData outputTableJson = new OdpsOutputData(
				outputSparseMatrixName, OdpsDataFormat.MATRIX);
		// Unlike the random path, the map count follows the input size (8 bytes per non-zero)
		// rather than k, and is capped at XLibConstant.MAX_MAP_COUNT.
		int mapCount = ResourceEstimator.getInstanceNum(inputTableJson
				.getNonZero() * 8.0, false);
		if (mapCount > XLibConstant.MAX_MAP_COUNT)
			mapCount = XLibConstant.MAX_MAP_COUNT;
		int mapMem = (int) Math.ceil(inputTableJson.getColSize() * 8L
				* 2.0 / 1024.0 / 1024.0) + 1000;
		if (mapMem < 1000)
			mapMem = 1000;
		if (mapMem > 15000)
			mapMem = 15000;

		String jobName = "bbit_minwise_hashing";
		Map map = new HashMap();
		map.put("inputTable", inputTableJson.toJson());
		map.put("outputTable", outputTableJson.toJson());
		map.put("perCount", String.valueOf(k));
		map.put("perGroup", String.valueOf(k));
		map.put("bbit", String.valueOf(bbit));
		map.put("hashType", randomType);
		// A fixed seed, so repeated runs with the same arguments pass the job the same seed.
		int seed = 1;
		map.put("seed", String.valueOf(seed));
		MRJson jsonMR = MRJsonBuilder.getMinwiseHash2U4UMRJobJson(jobName,
				mapCount, mapMem, "package://odps_xlib_mrd_b/mr_minwise_hash",
				map);
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("bbit_minwise_hashing job fail!:"
					+ calcResult[0]);
		}
	}
}
