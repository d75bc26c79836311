/*
 * Runs swing item recommendation as a single-instance MR job and waits for its status. The
 * caller's input table is wrapped as given, and the output is always three string columns:
 * item_id, swing_rec_items and adamic_rec_items. The top-N count, the user behavior bounds and the
 * two delimiters reach the job through a parameter map. The job's result message is printed, and
 * if the job does not succeed it is raised in an exception.
 */
package com.aliyun.odps.xlib.recommendation;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title: SwingRecommend
 * @Description: SwingRecommend , runs the swing recommendation as an MR job
 */

public class SwingRecommend {
	private final static String DeFaultItemValueDelimiter = ",";
	private final static String DeFaultItemDelimiter = ":";
	/**
	 * Package location of the MR executable, passed to the job description builder.
	 */
	private final static String uri = "package://odps_xlib_mrd_a/mr_swingrec";

	/**
	 * Runs the swing recommendation job and writes item_id, swing_rec_items
	 * and adamic_rec_items to the output table.
	 *
	 * @throws Exception
	 *             if the job does not succeed
	 */
	public static void runSwingRec(String inputTableName,
			String[] inputPartitions, String[] inputColNames, int topN,
			int minUserBehavior, int maxUserBehavior, String outputTableName,
			String outputPartition, String itemValueDelimiter,
			String itemDelimiter) throws Exception {

		OdpsInputData inputTable = new OdpsInputData(inputTableName,
				inputPartitions, inputColNames);
		OdpsOutputData outputTable;
		if (outputPartition != null && !outputPartition.isEmpty()) {
			// A given partition spec is trimmed and lowercased, so " Pt=A " becomes "pt=a", both
			// in the output description and in the map.
			outputPartition = outputPartition.trim().toLowerCase();
			outputTable = new OdpsOutputData(outputTableName,
					new String[] { outputPartition }, new String[] { "item_id",
					"swing_rec_items", "adamic_rec_items" }, new Class[] {
							String.class, String.class, String.class });
		} else {
			// Without a partition, the map gets an empty string rather than null.
			outputPartition = "";
			outputTable = new OdpsOutputData(outputTableName, new String[] {
					"item_id", "swing_rec_items", "adamic_rec_items" },
					new Class[] { String.class, String.class, String.class });
		}
		String jobName = "swing_rec";
		Map map = new HashMap();
		map.put("inputtablejson", inputTable.toJson());
		map.put("topn", String.valueOf(topN)); // top N
		map.put("outputtablejson", outputTable.toJson()); // 输出表
		map.put("outputpartition", outputPartition);
		map.put("mitemdelimiter", itemDelimiter);
		map.put("mitemvaluedelimiter", itemValueDelimiter);
		// topn is stored as a string, while the behavior bounds are stored as integers.
		map.put("minuserbehavior", minUserBehavior);
		map.put("maxuserbehavior", maxUserBehavior);
		map.put("/SetLimit/core", "unlimited");
		// One value fills both count arguments of the builder.
		int instance = 1;

		MRJson jsonMR = MRJsonBuilder.getSwingRecMRJobJson(jobName, instance,
				instance, uri, map);
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
		// The message is printed before the status check, so it appears on success too.
		System.out.println("calcResult:" + calcResult[0]);
		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("swing rec fail:" + calcResult[0]);
		}
	}
}
