/*
 * Splits an input table at random into several outputs by running one map task on the cluster. The
 * k-way overload gives equal shares to partitions "k=0" through "k=(k-1)" of a single table and
 * passes them to the full overload. The array overloads check that factors, names and partitions
 * line up, and that each factor lies strictly between 0 and 1 and the factors sum to 1. Factors,
 * partition specs and output table descriptions are then packed into task parameters. The job
 * description is turned into JSON and run synchronously, and a cancelled or failed status becomes
 * an exception.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

public class DataDeclustering {

	public static void exec(String inputTableName, int k, String outputTableName, JobEventListener jel)
			throws Exception {
		// For k = 4 each factor is 0.25 and the partitions are k=0 through k=3. k = 1 gives factor
		// 1.0, which the range check rejects; k = 0 gives a total of 0, which the sum check
		// rejects.
		double[] factors = new double[k];
		String[] outputTableNames = new String[k];
		String[] outputTablePartitions = new String[k];

		for (int i = 0; i < k; i++) {
			factors[i] = 1.0 / k;
			outputTableNames[i] = outputTableName;
			outputTablePartitions[i] = "k=" + i;
		}

		exec(inputTableName, factors, outputTableNames, outputTablePartitions, jel);
	}

	public static void exec(String inputTableName, double[] factors, String[] outputTableNames, JobEventListener jel)
			throws Exception {
		exec(inputTableName, factors, outputTableNames, null, jel);
	}

	public static void exec(String inputTableName, double[] factors, String[] outputTableNames,
			String[] outputTablePartitions, JobEventListener jel) throws Exception {

		if (outputTableNames.length != factors.length) {
			throw new Exception("outputTableNames.length != factors.length");
		}
		if (outputTablePartitions != null && outputTableNames.length != outputTablePartitions.length) {
			throw new Exception("outputTableNames.length != outputTablePartitions.length");
		}
		double totalFactor = 0.0;
		for (int i = 0; i < factors.length; i++) {
			if (factors[i] <= 0 || factors[i] >= 1) {
				throw new Exception("factor error!");
			}
			totalFactor += factors[i];
		}
		// The tolerance absorbs rounding, so three factors of 1.0/3 pass.
		if (Math.abs(1 - totalFactor) > 0.00000001) {
			throw new Exception("totalFactor must equal with 1!");
		}

		String factorStr = "";
		String outputPartitionStr = "";

		for (int i = 0; i < factors.length; i++) {
			factorStr += String.valueOf(factors[i]);
			if (factors.length != i) {
				factorStr += ",";
			}
		}
		// Null or blank partitions become empty items between commas, e.g. {"k=0", null, "k=2"}
		// gives "k=0,,k=2"; with no partition array the string stays empty.
		for (int i = 0; (outputTablePartitions != null && i < outputTablePartitions.length); i++) {
			outputPartitionStr += ((outputTablePartitions[i] != null && !outputTablePartitions[i].trim().isEmpty()) ? String
					.valueOf(outputTablePartitions[i].trim()) : "");
			if (outputTablePartitions.length - 1 != i) {
				outputPartitionStr += ",";
			}
		}

		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "data_partition";

		FuxiTaskNode mapTask = new FuxiTaskNode();

		OdpsInputData oid = new OdpsInputData(inputTableName);
		// An input table with no rows is rejected before any job is built.
		if (oid.getRowSize() <= 0) {
			throw new Exception(inputTableName + " is empty!");
		}
		// Supplies the column names and types given to every output table.
		OdpsTable ot = new OdpsTable(inputTableName);

		mapTask.Parameters.put("InputTable", oid.toJson());

		mapTask.Parameters.put("randomFactorList", factorStr);
		mapTask.Parameters.put("outputTablePartitionList", outputPartitionStr);

		String outputTableList = "";
		for (int i = 0; i < outputTableNames.length; i++) {
			OdpsOutputData ood = null;
			// Outputs without a partition spec are described only by table name and schema.
			if (outputTablePartitions == null || outputTablePartitions[i] == null
					|| outputTablePartitions[i].trim().isEmpty()) {
				ood = new OdpsOutputData(outputTableNames[i], ot.getColNames(), ot.getTypes());
			} else {
				ood = new OdpsOutputData(outputTableNames[i], new String[] { outputTablePartitions[i].trim() },
						ot.getColNames(), ot.getTypes());
			}

			outputTableList += ood.toJson();
			if (i != outputTableNames.length) {
				outputTableList += " ";
			}
		}
		mapTask.Parameters.put("outputTableList", outputTableList);

		// Sizes the input at 8 bytes per cell (columns times rows).
		long dataSize = oid.getColSize() * oid.getRowSize() * 8L;
		// The same instance count goes into the parameters, the task field and the listener.
		int instanceCount = ResourceEstimator.getInstanceNum(dataSize, false);
		mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));

		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 2;
		mapTask.TaskWorkerClassName = "DataPartitionMapTask";

		mj.Description.Tasks.put("MapTask", mapTask);

		// This array is passed to syncExec, and its first element goes into the failure message.
		String[] calcResult = new String[1];

		String json = XLibConstant.GSON.toJson(mj);

		if (jel != null) {
			jel.setInstanceNum(instanceCount);
		}
		
		Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult, jel);

		// Cancellation is checked before the general non-success case, so it gets its own message.
		if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
			throw new Exception("job is cancelled");
		} else if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception("job is failed " + calcResult[0]);
		}
	}
}
