/*
 * Counts words in an input table by building a two-task map-reduce job description and running it
 * to completion. calc checks the table and column names, reads the input table's schema and row
 * count, and picks the count column's type. It then sizes the job from a resource estimate, builds
 * the output schema with getOutputTableJson and assembles the job with getFuxiMRJobJson. The job
 * is serialized with Gson and passed to XLibExecutor.syncExec, which blocks until the job ends;
 * any status other than SUCCESS becomes an exception carrying the executor's message.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class WordCount {

	public static void calc(String inputTableName, String inputPartitions[], String wordColName,
			String countColName, String outputTableName, String outputPartition) throws Exception {
		// Delegates with a null listener, so no job events are reported to a caller.
		calc(inputTableName, inputPartitions, wordColName, countColName, outputTableName,
				outputPartition, null);
	}

	public static void calc(String inputTableName, String inputPartitions[], String wordColName,
			String countColName, String outputTableName, String outputPartition, JobEventListener jel)
			throws Exception {

		String jobName = "nlp_word_count_mr";

		if (null == inputTableName || inputTableName.isEmpty())
			throw new Exception("inputTableName is null or empty!");

		if (null == wordColName || wordColName.isEmpty())
			throw new Exception("wordColName is null or empty!");

		if (null == outputTableName || outputTableName.isEmpty())
			throw new Exception("outputTableName is null or empty!");

		OdpsTable inTable = new OdpsTable(inputTableName);
		// colTypes is indexed by table column position, which is why the count column's type is
		// looked up through selectedColIndex below.
		Class colTypes[] = inTable.getTypes();
		String colNames[] = inTable.getColNames();

		if (null == colNames || colNames.length == 0)
			throw new Exception("inputTableName's column number is zero!");

		// index[0] is the word column index, index[1] is the count column index
		int selectedColIndex[] = NLPUtil.getColIndex(colNames, wordColName, countColName);
		if (null == selectedColIndex || selectedColIndex.length == 0)
			throw new Exception("selectedColIndex's column number is zero!");

		OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions,
				selectedColIndex);
		long rowSize = inputTableData.getRowSize();
		if (null == inputTableData || rowSize <= 0)
			throw new Exception(inputTableName + " does not have data!");

		Class countColType;
		// Without a count column, counts are emitted as Long; otherwise the output keeps the input
		// count column's type, which the reduce task receives as CountColType.
		if (null == countColName || countColName.isEmpty())
			countColType = Long.class;
		else {
			int countColIndex = selectedColIndex[1];
			countColType = colTypes[countColIndex];
		}

		MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, "wordcount");
		// Caps the estimated instance count at 10000 regardless of the estimate.
		int instanceCount = resource.instanceCount > 10000 ? 10000 : resource.instanceCount;
		int usageMemory = resource.usageMemory;
		String inputTableJson = inputTableData.toJson();
		String outputTableJson = getOutputTableJson(outputTableName, outputPartition, wordColName,
				countColType, countColName);

		MRJson jsonMR;
		jsonMR = getFuxiMRJobJson(jobName, instanceCount, usageMemory, inputTableJson,
				outputTableJson, outputPartition, countColType);

		// submit and wait to finish the mr job
		String calcResult[] = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus())
			throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
	}

	private static String getOutputTableJson(String outputTableName, String outputPartition,
			String wordColName, Class countColType, String countColName) throws Exception {
		// The output schema always has two columns: the word as String, then the count, named
		// after countColName or "count" when none is given.
		int outputCols = 2;
		Class outputColTypes[] = new Class[outputCols];
		outputColTypes[0] = String.class;
		outputColTypes[1] = countColType;
		String outputColNames[] = new String[outputCols];
		outputColNames[0] = wordColName;
		if (null == countColName || countColName.isEmpty())
			outputColNames[1] = "count";
		else
			outputColNames[1] = countColName;
		return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes,
				outputPartition);
	}

	private static MRJson getFuxiMRJobJson(String jobName, int instanceCount, int usageMemory,
			String inputTableJson, String outputTableJson, String outputPartition,
			Class countColType) throws Exception {

		final String InputTableJson = "InputTableJson";
		final String OutputTableJson = "OutputTableJson";
		final String OutputPartition = "OutputPartition";
		final String InstanceCount = "InstanceCount";
		final String CountColType = "CountColType";

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;
		// HTML escaping is off, so characters such as < > = inside the nested table JSON strings
		// are written literally rather than as unicode escapes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();

		String executableUri = "package://odps_xlib_mrd_b/nlp_word_count_mr";
		int usageCPU = 100;

		// configure map task
		FuxiTaskNode mapTask = new FuxiTaskNode();
		String mapTaskName = "WordCountMapTask";
		// Map and reduce share the same executable URI, CPU and memory settings; only
		// TaskWorkerClassName and the parameters differ between the two tasks.
		int mapInstanceNum = instanceCount;
		mapTask.Parameters.put(InputTableJson, inputTableJson);
		mapTask.Parameters.put(InstanceCount, mapInstanceNum);
		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = mapTaskName;

		// configure reduce task
		FuxiTaskNode reduceTask = new FuxiTaskNode();
		String reduceTaskName = "WordCountReduceTask";
		// One reducer per 20 mappers plus one, so 10000 mappers give 501 reducers and 19 or fewer
		// give 1; this count is also passed in the task's parameters.
		int reduceInstanceNum = instanceCount / 20 + 1;
		reduceTask.Parameters.put(OutputTableJson, outputTableJson);
		reduceTask.Parameters.put(OutputPartition, outputPartition);
		reduceTask.Parameters.put(InstanceCount, reduceInstanceNum);
		String countColTypeStr = NLPUtil.getStringType(countColType);
		reduceTask.Parameters.put(CountColType, countColTypeStr);
		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = reduceTaskName;

		// configure map reduce job
		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);
		// A single pipe in map-reduce mode links the map task's toReduceTask output to the reduce
		// task's fromMapTask input; the task names in the access points must match the keys put
		// into Tasks above.
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		return new MRJson(gson.toJson(mj));
	}
}
