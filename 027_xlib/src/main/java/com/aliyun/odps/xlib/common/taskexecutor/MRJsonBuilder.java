/*
 * Builds job descriptions for a distributed task scheduler and returns them as JSON strings
 * wrapped in MRJson. Each builder creates a FuxiJobNode (or FuxiJobNode4RFP) and names it. It then
 * fills one or more FuxiTaskNode objects with a parameter map, instance count, executable URI, CPU
 * and memory amounts, retry count and worker class name, and registers them in the job's Tasks map
 * under string keys. FuxiPipeNode entries connect the tasks through access points written
 * taskKey:endpoint. The only shared state is the static Gson instance that serializes the finished
 * object graph. Many later builders delegate to getSMRJson, getSMapJson, getMapReduceJson or the
 * private task helper instead of repeating the setup.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * java对象生成带嵌套的json字符串的实用工具类
 * 主要用于为动态创建的task生成mrjson文件
 */
public class MRJsonBuilder {

	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Three-stage chain: the MapTask key holds DotProductTask with instanceNum1 instances, which
	 * pipes into a single CalculateVTask instance, which pipes into CalculateUTask with
	 * instanceNum2 instances. Every stage receives the same parameters string plus its own
	 * instanceCount, and CalculateVTask also carries the downstream count as reduce2InstanceCount.
	 */
	public static MRJson getSVDMRJson(String jobName, String method, String parameters,
								int instanceNum1, int instanceNum2, String executableUri) {
		// These CPU and memory amounts are applied to all three stages, so changing them here
		// changes every stage of the job.
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode dotProductTask = new FuxiTaskNode();
		// Parameters holds mixed value types, strings here and ints below; Gson writes the ints as
		// JSON numbers, not as quoted strings.
		dotProductTask.Parameters.put("parameters", parameters);
		dotProductTask.Parameters.put("instanceCount", instanceNum1);
		// The node field and the instanceCount parameter are set separately but carry the same
		// number; a change to one has to be made to the other as well.
		dotProductTask.InstanceCount = instanceNum1;
		dotProductTask.ExecutableUri = executableUri;
		dotProductTask.Resource.CPU = usageCPU;
		dotProductTask.Resource.Memory = usageMemory;
		dotProductTask.RetryTimes = 6;
		dotProductTask.TaskWorkerClassName = "DotProductTask";

		FuxiTaskNode calculateVTask = new FuxiTaskNode();
		calculateVTask.Parameters.put("parameters", parameters);
		// CalculateVTask is pinned to one instance in both the parameter and the InstanceCount
		// field, while reduce2InstanceCount passes on the instanceNum2 used by the next stage.
		calculateVTask.Parameters.put("instanceCount", 1);
		calculateVTask.Parameters.put("reduce2InstanceCount", instanceNum2);
		calculateVTask.InstanceCount = 1;
		calculateVTask.ExecutableUri = executableUri;
		calculateVTask.Resource.CPU = usageCPU;
		calculateVTask.Resource.Memory = usageMemory;
		calculateVTask.RetryTimes = 6;
		calculateVTask.TaskWorkerClassName = "CalculateVTask";

		FuxiTaskNode calculateUTask = new FuxiTaskNode();
		calculateUTask.Parameters.put("parameters", parameters);
		calculateUTask.Parameters.put("instanceCount", instanceNum2);
		calculateUTask.InstanceCount = instanceNum2;
		calculateUTask.ExecutableUri = executableUri;
		calculateUTask.Resource.CPU = usageCPU;
		calculateUTask.Resource.Memory = usageMemory;
		calculateUTask.RetryTimes = 6;
		calculateUTask.TaskWorkerClassName = "CalculateUTask";

		// The Tasks key is the name used in pipe access points, so the key MapTask holds the
		// DotProductTask worker; renaming a key means renaming the matching prefix in the pipes
		// below.
		mj.Description.Tasks.put("MapTask", dotProductTask);
		mj.Description.Tasks.put("CalculateVTask", calculateVTask);
		mj.Description.Tasks.put("CalculateUTask", calculateUTask);

		// A new Java object array holds nulls, so each slot must be assigned a FuxiPipeNode before
		// its Source or Destination is touched, or a NullPointerException follows. The array
		// length must equal the number of pipes wired below.
		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		// The two pipes chain MapTask to CalculateVTask to CalculateUTask; no Mode is set, unlike
		// the MODE_MAP_REDUCE pipes in later builders.
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toCalculateVTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "CalculateVTask:fromMapTask";
		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "CalculateVTask:toCalculateUTask";
		mj.Description.Pipes[1].Destination.AccessPoint = "CalculateUTask:fromCalculateVTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Same three-stage chain, resources and retries as getSVDMRJson, except that every stage also
	 * receives k and CalculateVTask does not receive reduce2InstanceCount.
	 */
	public static MRJson getSVDMRJson2(String jobName, String method, String parameters,
										  int instanceNum1, int instanceNum2, String executableUri, int k) {
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode dotProductTask = new FuxiTaskNode();
		dotProductTask.Parameters.put("parameters", parameters);
		dotProductTask.Parameters.put("instanceCount", instanceNum1);
		dotProductTask.Parameters.put("k", k);
		dotProductTask.InstanceCount = instanceNum1;
		dotProductTask.ExecutableUri = executableUri;
		dotProductTask.Resource.CPU = usageCPU;
		dotProductTask.Resource.Memory = usageMemory;
		dotProductTask.RetryTimes = 6;
		dotProductTask.TaskWorkerClassName = "DotProductTask";

		FuxiTaskNode calculateVTask = new FuxiTaskNode();
		calculateVTask.Parameters.put("parameters", parameters);
		calculateVTask.Parameters.put("k", k);
		calculateVTask.Parameters.put("instanceCount", 1);
		calculateVTask.InstanceCount = 1;
		calculateVTask.ExecutableUri = executableUri;
		calculateVTask.Resource.CPU = usageCPU;
		calculateVTask.Resource.Memory = usageMemory;
		calculateVTask.RetryTimes = 6;
		calculateVTask.TaskWorkerClassName = "CalculateVTask";

		FuxiTaskNode calculateUTask = new FuxiTaskNode();
		calculateUTask.Parameters.put("parameters", parameters);
		calculateUTask.Parameters.put("k", k);
		calculateUTask.Parameters.put("instanceCount", instanceNum2);
		calculateUTask.InstanceCount = instanceNum2;
		calculateUTask.ExecutableUri = executableUri;
		calculateUTask.Resource.CPU = usageCPU;
		calculateUTask.Resource.Memory = usageMemory;
		calculateUTask.RetryTimes = 6;
		calculateUTask.TaskWorkerClassName = "CalculateUTask";

		// Task keys and pipe wiring are identical to getSVDMRJson, so both variants expect the
		// same endpoint names in their workers.
		mj.Description.Tasks.put("MapTask", dotProductTask);
		mj.Description.Tasks.put("CalculateVTask", calculateVTask);
		mj.Description.Tasks.put("CalculateUTask", calculateUTask);

		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toCalculateVTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "CalculateVTask:fromMapTask";
		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "CalculateVTask:toCalculateUTask";
		mj.Description.Pipes[1].Destination.AccessPoint = "CalculateUTask:fromCalculateVTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Single-stage job with one MapTask node running TimesTask over instanceNum instances and no
	 * pipes. The boolean flag reaches the worker as the integer 1 or 0 under isBTranspose.
	 */
	public static MRJson getATBMRJson(String jobName, String method, String parameters,
										  int instanceNum, String executableUri, boolean isBTranspose) {
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode timesTask = new FuxiTaskNode();
		timesTask.Parameters.put("parameters", parameters);
		timesTask.Parameters.put("instanceCount", instanceNum);
		// The -1 start value never reaches the output, because one of the two branches below
		// always replaces it; isBTranspose true yields "isBTranspose":1 in the JSON.
		int tmp = -1;
		if (isBTranspose) {
			tmp = 1;
		} else {
			tmp = 0;
		}
		timesTask.Parameters.put("isBTranspose", tmp);
		timesTask.InstanceCount = instanceNum;
		timesTask.ExecutableUri = executableUri;
		timesTask.Resource.CPU = usageCPU;
		timesTask.Resource.Memory = usageMemory;
		timesTask.RetryTimes = 6;
		timesTask.TaskWorkerClassName = "TimesTask";

		mj.Description.Tasks.put("MapTask", timesTask);
		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Two-stage job: instanceNum MapTask workers pipe into exactly one ReduceTask worker. Both get
	 * memory 4000, CPU 100 and 6 retries, and both receive the same parameters string.
	 */
	public static MRJson getATAMRJson(String jobName, String method, String parameters,
										  int instanceNum, String executableUri) {
		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("parameters", parameters);
		mapTask.Parameters.put("instanceCount", instanceNum);
		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.Parameters.put("parameters", parameters);
		// The single reducer receives instanceCount 1, its own count, not the number of map
		// instances.
		reduceTask.Parameters.put("instanceCount", 1);
		reduceTask.InstanceCount = 1;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "ReduceTask";

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		// One pipe from MapTask's toReduceTask endpoint to ReduceTask's fromMapTask endpoint, with
		// no Mode set.
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only job whose parameters come from hsPara; a null map adds nothing. It uses the smaller
	 * CPU 50 and memory 1200 allocation and sets no worker class name.
	 */
	public static MRJson getMatrixMRJobJson(String jobName,
										int instanceNum,
										String executableUri,
										Map<String, String> hsPara)
	{
		int usageCPU = 50; 
		int usageMemory = 1200; 

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode timesTask = new FuxiTaskNode();
		
		if(hsPara != null)
		{
			for ( Map.Entry<String, String> entry : hsPara.entrySet())
			{
				timesTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		
		// Written after the copy loop, so it wins over any instanceCount supplied in hsPara:
		// hsPara {instanceCount="3"} with instanceNum 8 ends up as 8.
		timesTask.Parameters.put("instanceCount", instanceNum);
		timesTask.InstanceCount = instanceNum;
		timesTask.ExecutableUri = executableUri;
		timesTask.Resource.CPU = usageCPU;
		timesTask.Resource.Memory = usageMemory; 
		timesTask.RetryTimes = 6;

		mj.Description.Tasks.put("MapTask", timesTask);

		return new MRJson(gson.toJson(mj));
	}
	
	/**
	 * Same as getMatrixMRJobJson except that the caller picks the memory and CPU is 100; it also
	 * sets no worker class name, and hsPara may be null.
	 */
	public static MRJson getMapJobJson(String jobName,
				int instanceNum,
				int usageMemory,
				String executableUri,
				Map<String, String> hsPara)
	{
		int usageCPU = 100; 

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode timesTask = new FuxiTaskNode();
		
		if(hsPara != null)
		{
			for ( Map.Entry<String, String> entry : hsPara.entrySet())
			{
				timesTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		
		// As in getMatrixMRJobJson, this overwrites any instanceCount entry copied from hsPara.
		timesTask.Parameters.put("instanceCount", instanceNum);
		timesTask.InstanceCount = instanceNum;
		timesTask.ExecutableUri = executableUri;
		timesTask.Resource.CPU = usageCPU;
		timesTask.Resource.Memory = usageMemory; 
		timesTask.RetryTimes = 6;

		mj.Description.Tasks.put("MapTask", timesTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Two-stage job driven by method and p, both passed to each stage. The map worker is
	 * registered under the key Map1Task and the single ReduceTask worker under the key MapTask,
	 * and the pipe names follow those keys rather than the worker class names.
	 */
	public static MRJson getNormMRJson(String jobName, String method, String parameters,
										  int instanceNum, String executableUri, double p) {
		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("parameters", parameters);
		mapTask.Parameters.put("instanceCount", instanceNum);
		// p is a double, so it serializes as a JSON number; a whole value such as 2.0 prints as
		// 2.0.
		mapTask.Parameters.put("p", p);
		mapTask.Parameters.put("method", method);
		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.Parameters.put("parameters", parameters);
		reduceTask.Parameters.put("instanceCount", 1);
		reduceTask.Parameters.put("p", p);
		reduceTask.Parameters.put("method", method);
		reduceTask.InstanceCount = 1;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "ReduceTask";

		// Key swap: the MapTask worker sits under Map1Task and the ReduceTask worker under
		// MapTask. Changing either key requires changing both access points below.
		mj.Description.Tasks.put("Map1Task", mapTask);
		mj.Description.Tasks.put("MapTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "Map1Task:toMapTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "MapTask:fromMap1Task";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only table generator job. Its parameter keys are capitalized (OutputTable, TypeListStr,
	 * Count, IsHasNull, InstanceCount), a spelling that differs from the lower-case instanceCount
	 * used by most other builders.
	 */
	public static MRJson getXTableGeneratorMRJson(String jobName,
												String outputTable,
												String typeStr,
												long row,
												int instanceNum,
												String executableUri,
												int isHasNull)
	{
		int usageCPU = 100; 
		int usageMemory = 2000; 

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();

		// map task
		mapTask.Parameters.put("OutputTable", outputTable);
		mapTask.Parameters.put("TypeListStr", typeStr);
		// row is a long stored as a number under Count, and isHasNull is passed as an int flag
		// rather than a boolean.
		mapTask.Parameters.put("Count", row);
		mapTask.Parameters.put("IsHasNull", isHasNull);
		mapTask.Parameters.put("InstanceCount", instanceNum);

		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory; 
		mapTask.RetryTimes = 6;

		mapTask.TaskWorkerClassName = "MapTask";

		mj.Description.Tasks.put("MapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Training job: mapInstanceNum MapTask workers feed reduceInstanceNum ReduceTask workers
	 * through a MODE_MAP_REDUCE pipe. Each stage gets its own parameter map, and either may be
	 * null. Both use CPU 100 and memory 4000; the map retries 3 times and the reduce 5 times.
	 */
	public static MRJson getRandomForestTrainJson(
			String jobName,
			String executableUri, 
			int mapInstanceNum,
			int reduceInstanceNum,
			Map<String, String> hsParaMap,
			Map<String, String> hsParaReduce)
	{

		int usageCPU = 100; 
		int usageMemory = 4000; 

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if(hsParaMap != null)
		{
			for ( Map.Entry<String, String> entry : hsParaMap.entrySet())
			{
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		// Set after the hsParaMap copy, so it replaces any InstanceCount entry the caller
		// supplied.
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory; 
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		if(hsParaReduce != null)
		{
			for ( Map.Entry<String, String> entry : hsParaReduce.entrySet())
			{
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		// The same override applies to the reducer: reduceInstanceNum replaces any InstanceCount
		// found in hsParaReduce.
		reduceTask.Parameters.put("InstanceCount", reduceInstanceNum);

		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory; 
		reduceTask.RetryTimes = 5;

		reduceTask.TaskWorkerClassName = "ReduceTask";

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		// Mode is set here, unlike the SVD and ATA builders above, which leave it out.
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only prediction job: one MapTask node running PredictionTask. Its parameters come from
	 * hsParaMap (null allowed), and InstanceCount is then set from mapInstanceNum.
	 */
	public static MRJson getRandomForestPredictJson(
			String jobName,
			String executableUri, 
			int mapInstanceNum,
			Map<String, String> hsParaMap)
	{

		int usageCPU = 100; 
		int usageMemory = 4000; 

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if(hsParaMap != null)
		{
			for ( Map.Entry<String, String> entry : hsParaMap.entrySet())
			{
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory; 
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "PredictionTask";

		mj.Description.Tasks.put("MapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-reduce prediction job built on FuxiJobNode4RFP, with temp-file transport between stages.
	 * The child master memory is computed in two passes: a quarter of the instance total, then a
	 * term proportional to the serialized job length times the larger instance count. The result
	 * is clamped to the range 1000 to 20000.
	 */
	public static MRJson getRandomForestPredictMRJson(
			String jobName,
			String executableUri, 
			int mapInstanceNum,
			int reduceInstanceNum,
			Map<String, String> hsParaMap,
			Map<String, String> hsParaReduce)
	{
		int usageCPU = 100;
		int usageMemory = 4000; 

		// This is the only builder in the class that uses FuxiJobNode4RFP; the ChildMasterResource
		// field written below is read from it.
		FuxiJobNode4RFP mj = new FuxiJobNode4RFP();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if(hsParaMap != null)
		{
			for ( Map.Entry<String, String> entry : hsParaMap.entrySet())
			{
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);
		// These two global flags are put after the caller's entries, so they override any
		// same-named keys in hsParaMap; the reducer receives the same pair below.
		mapTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForMapperExternalSort", "true");
		mapTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForReducerMergeSortDumpFiles", "true");

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory; 
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "PredictionMapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		if(hsParaReduce != null)
		{
			for ( Map.Entry<String, String> entry : hsParaReduce.entrySet())
			{
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		reduceTask.Parameters.put("InstanceCount", reduceInstanceNum);
		reduceTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForMapperExternalSort", "true");
		reduceTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForReducerMergeSortDumpFiles", "true");

		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory; 
		reduceTask.RetryTimes = 5;

		reduceTask.TaskWorkerClassName = "PredictionReduceTask";

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		// First pass: a quarter of the total instance count, rounded up; with 100 map and 20
		// reduce instances, 120 * 0.25 = 30.
		mj.ChildMasterResource.Memory = (int)Math.ceil((mapInstanceNum+reduceInstanceNum)*0.25);

		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		// CARRIERMODE_TEMP_FILE and HandleBrokenPipe are set together here and in
		// getETRecMRJobJson; the other builders do not assign either.
		mj.Description.Pipes[0].CarrierMode = "CARRIERMODE_TEMP_FILE";
		mj.Description.HandleBrokenPipe = true;
		// SysFlagNode is an inner class, so it is created through the mj instance. It is assigned
		// before the measuring serialization below, so its fields count toward the measured
		// length.
		mj.SysFlags = mj.new SysFlagNode();

		// This serialization is used only for measuring; the job is serialized again at the end,
		// after Memory is adjusted. The measured text therefore still contains the first-pass
		// Memory value.
		String jsonStr = gson.toJson(mj);
		// Larger of the two instance counts; with 100 map and 20 reduce instances it is 100.
		int maxInstanceNum = mapInstanceNum>reduceInstanceNum?mapInstanceNum:reduceInstanceNum;
		// Adds ceil(length * maxInstanceNum / 1048576). The length-times-count product is an int
		// multiplication done before the double division, so it has to stay within int range. A
		// 6000-character JSON with 100 instances gives 600000 / 1048576 = 0.57, rounded up to 1,
		// so Memory goes from 30 to 31.
		mj.ChildMasterResource.Memory += (int)Math.ceil(jsonStr.length() * maxInstanceNum / 1024.0 /1024.0);
		// Lower bound: the 31 from the example is raised to 1000, so the child master never gets
		// less than 1000.
		if( mj.ChildMasterResource.Memory <1000)
		{
			mj.ChildMasterResource.Memory = 1000;
		}
		// Upper bound: any larger result, such as one produced by tens of thousands of instances,
		// is cut to 20000.
		if( mj.ChildMasterResource.Memory > 20000)
		{
			mj.ChildMasterResource.Memory = 20000;
		}

		// Final serialization, now carrying the clamped ChildMasterResource.Memory.
		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Converts between matrix representations selected by method: dm2kvm, kvm2dm, sm2kvm and
	 * kvm2sm pick the map worker, and only kvm2sm adds a reduce stage with two pipes. method must
	 * be non-null because equals is called on it. Any other value leaves TaskWorkerClassName
	 * unassigned here and gives a map-only job.
	 */
	public static MRJson getKvMatrixIoMRJson(String jobName, String method, String parameters,
											 int instanceNum, String executableUri) {
		int usageCPU = 100;
		int usageMemory = 2000;

		//-- reduce instance num
		int multiple = 10;
		// Reducer count is instanceNum divided by 10, rounded up: 95 gives 9 + 1 = 10, 100 gives
		// 10 + 0 = 10, and 0 gives 0.
		int reduceInstanceCount = instanceNum / multiple + ((instanceNum % multiple > 0) ? 1 : 0);
		// The cap of 20 turns 250 map instances, which would give 25 reducers, into 20 reducers.
		reduceInstanceCount = Math.min(reduceInstanceCount, 20);

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("method", method);
		mapTask.Parameters.put("parameters", parameters);

		mapTask.Parameters.put("instanceCount", instanceNum);
		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;

		// The branches compare exact, case-sensitive strings; only the first match sets the worker
		// name.
		if (method.equals("dm2kvm")) {
			mapTask.TaskWorkerClassName = "Dm2KvmMapTask";
		} else if (method.equals("kvm2dm")) {
			mapTask.TaskWorkerClassName = "Kvm2DmMapTask";
		} else if (method.equals("sm2kvm")) {
			mapTask.TaskWorkerClassName = "Sm2KvmMapTask";
		} else if (method.equals("kvm2sm")) {
			// The map side receives the same computed reducer count that the reduce node is given
			// below, so both sides see one number.
			mapTask.Parameters.put("reduceInstanceCount", reduceInstanceCount);
			mapTask.TaskWorkerClassName = "Kvm2SmMapTask";
		}
		mj.Description.Tasks.put("MapTask", mapTask);

		// Second check of the same method value. The reduce node and pipes exist only for kvm2sm,
		// so for every other method Pipes is left unassigned.
		if (method.equals("kvm2sm")) {
			FuxiTaskNode reduceTask = new FuxiTaskNode();
			reduceTask.Parameters.put("method", method);
			reduceTask.Parameters.put("parameters", parameters);
			reduceTask.Parameters.put("instanceCount", reduceInstanceCount);
			// The reducer receives the map instance count as mapInstanceCount, alongside its own
			// instanceCount.
			reduceTask.Parameters.put("mapInstanceCount", instanceNum);

			reduceTask.InstanceCount = reduceInstanceCount;
			reduceTask.ExecutableUri = executableUri;
			reduceTask.Resource.CPU = usageCPU;
			reduceTask.Resource.Memory = usageMemory;
			reduceTask.RetryTimes = 5;

			reduceTask.TaskWorkerClassName = "Kvm2SmReduceTask";

			mj.Description.Tasks.put("ReduceTask", reduceTask);

			// Two parallel pipes between the same pair of tasks, one for Nonzero data and one for
			// RowArr data; each endpoint suffix must match on both ends.
			mj.Description.Pipes = new FuxiPipeNode[2];
			mj.Description.Pipes[0] = new FuxiPipeNode();
			mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTaskNonzero";
			mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTaskNonzero";
			mj.Description.Pipes[1] = new FuxiPipeNode();
			mj.Description.Pipes[1].Source.AccessPoint = "MapTask:toReduceTaskRowArr";
			mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromMapTaskRowArr";
		}

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Single-instance write job: one WriteMapTask receives the target table, partition, column
	 * types and the data itself as string parameters, and runs as exactly one instance.
	 */
	public static MRJson getOdpsTableWriteMRJson(String jobName, String method,
												 String targetTableName, String partition, String colTypes, String data, String executableUri) {
		int usageCPU = 100;
		int usageMemory = 2000;
		int instanceNum = 1;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode timesTask = new FuxiTaskNode();

		timesTask.Parameters.put("OutputTable", targetTableName);
		timesTask.Parameters.put("TypeListStr", colTypes);
		// The data travels inside the job JSON, so its size adds directly to the serialized job
		// string.
		timesTask.Parameters.put("DataStr", data);
		timesTask.Parameters.put("instanceCount", instanceNum);
		timesTask.Parameters.put("Partition", partition);

		timesTask.InstanceCount = instanceNum;
		timesTask.ExecutableUri = executableUri;
		timesTask.Resource.CPU = usageCPU;
		timesTask.Resource.Memory = usageMemory;
		timesTask.RetryTimes = 6;

		timesTask.TaskWorkerClassName = "WriteMapTask";

		mj.Description.Tasks.put("MapTask", timesTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Feature reduction job: SampleTask map workers pipe into FeatureReduceTask reducers with
	 * MODE_MAP_REDUCE. The reducer gets memory 3000 against 2000 for the map; retries are 3 for
	 * map and 5 for reduce.
	 */
	public static MRJson getFeatureReductionJson(String jobName, String executableUri,
			int mapInstanceNum, int reduceInstanceNum, Map<String, String> hsParaMap, Map<String, String> hsParaReduce) {

		int usageCPU = 100;
		int usageMemory = 2000;
		int reduceMemory = 3000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		// Set after the caller's entries, so mapInstanceNum always wins; the reducer does the same
		// below with reduceInstanceNum.
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "SampleTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		if (hsParaReduce != null) {
			for (Map.Entry<String, String> entry : hsParaReduce.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		reduceTask.Parameters.put("InstanceCount", reduceInstanceNum);

		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = reduceMemory;
		reduceTask.RetryTimes = 5;

		reduceTask.TaskWorkerClassName = "FeatureReduceTask";

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only job running the MapTask worker with hsParaMap parameters (null allowed) and a
	 * lower-case instanceCount that overrides any caller entry.
	 */
	public static MRJson getMatrixToTableJson(String jobName, String executableUri,
			int mapInstanceNum, Map<String, String> hsParaMap) {
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("instanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "MapTask";

		mj.Description.Tasks.put("MapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Shortcut for getSMRJson with the CFMapTask and CFReduceTask workers and the default CPU 100
	 * and memory 2000.
	 */
	public static MRJson getRmseJson(String jobName, String executableUri,
			int mapInstanceNum, int reduceInstanceNum,
			Map<String, String> hsParaMap, Map<String, String> hsParaReduce) {

		return getSMRJson(jobName, executableUri, mapInstanceNum, reduceInstanceNum,
				hsParaMap, hsParaReduce, "CFMapTask", "CFReduceTask");
	}

	/**
	 * Fills in CPU 100 and memory 2000 and delegates to the full overload below.
	 */
	public static MRJson getSMRJson(String jobName, String executableUri,
			int mapInstanceNum, int reduceInstanceNum,
			Map<String, String> hsParaMap, Map<String, String> hsParaReduce,
			String mapTaskName, String reduceTaskName) {
		return getSMRJson(jobName, executableUri, mapInstanceNum, reduceInstanceNum,
				hsParaMap, hsParaReduce, mapTaskName, reduceTaskName, 100, 2000);
	}

	/**
	 * General map-reduce builder: the task keys are always MapTask and ReduceTask, while the
	 * worker classes come from mapTaskName and reduceTaskName. Parameters are copied from the
	 * optional maps, then InstanceCount overrides any caller value. Retries are 3 for map and 5
	 * for reduce, and the single pipe uses MODE_MAP_REDUCE.
	 */
	public static MRJson getSMRJson(String jobName, String executableUri,
			int mapInstanceNum, int reduceInstanceNum,
			Map<String, String> hsParaMap, Map<String, String> hsParaReduce,
			String mapTaskName, String reduceTaskName, int usageCPU, int usageMemory) {

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = mapTaskName;

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		if (hsParaReduce != null) {
			for (Map.Entry<String, String> entry : hsParaReduce.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		reduceTask.Parameters.put("InstanceCount", reduceInstanceNum);

		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 5;

		reduceTask.TaskWorkerClassName = reduceTaskName;

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only job running the CFMapTask worker, the same worker getRmseJson uses for its map
	 * stage, with a capitalized InstanceCount written after the optional caller parameters.
	 */
	public static MRJson getCFPredictJson(String jobName, String executableUri, int mapInstanceNum,
			Map<String, String> hsParaMap) {

		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "CFMapTask";

		mj.Description.Tasks.put("MapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only job with a caller-chosen worker class under the fixed key MapTask, CPU 100, memory
	 * 2000 and 3 retries. Unlike the seven-argument getSMapJson further down, it takes a
	 * String-valued map and sets its fields inline.
	 */
	public static MRJson getSMapJson(String jobName, String executableUri, int mapInstanceNum,
			Map<String, String> hsParaMap, String mapTaskName) {

		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("instanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = mapTaskName;

		mj.Description.Tasks.put("MapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Like getSMapJson, but whatever ResourceEstimator.EstKvMemoryRefMapSize returns for mapSize
	 * becomes Resource.Memory instead of a constant.
	 */
	public static MRJson getKVMSMapJson(String jobName, String executableUri, int mapInstanceNum,
            Map<String, String> hsParaMap, String mapTaskName, long mapSize) {

        int usageCPU = 100;
        int usageMemory = ResourceEstimator.EstKvMemoryRefMapSize(mapSize);

        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = jobName;

        FuxiTaskNode mapTask = new FuxiTaskNode();
        if (hsParaMap != null) {
            for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
                mapTask.Parameters.put(entry.getKey(), entry.getValue());
            }
        }
        mapTask.Parameters.put("instanceCount", mapInstanceNum);

        mapTask.InstanceCount = mapInstanceNum;
        mapTask.ExecutableUri = executableUri;
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 3;

        mapTask.TaskWorkerClassName = mapTaskName;

        mj.Description.Tasks.put("MapTask", mapTask);

        return new MRJson(gson.toJson(mj));
    }
	
	/**
	 * Two-stage job in which the map and the reduce both get the memory returned by
	 * ResourceEstimator.EstKvMemoryRefMapSize(mapSize). The wiring matches the kvm2sm branch of
	 * getKvMatrixIoMRJson, with Nonzero and RowArr pipes. Here, though, each pipe carries
	 * MODE_MAP_REDUCE and the caller names the workers.
	 */
	public static MRJson getKvmJson(String jobName, String executableUri,
			int mapInstanceNum, int reduceInstanceNum,
			Map<String, String> hsParaMap, Map<String, String> hsParaReduce,
                                    String mapTaskName, String reduceTaskName, long mapSize) {

        int usageCPU = 100;
        // One estimate is shared: the reducer below reuses this same usageMemory.
        int usageMemory = ResourceEstimator.EstKvMemoryRefMapSize(mapSize);
        

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("instanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;


		mapTask.TaskWorkerClassName = mapTaskName;

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		if (hsParaReduce != null) {
			for (Map.Entry<String, String> entry : hsParaReduce.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		reduceTask.Parameters.put("instanceCount", reduceInstanceNum);

		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 5;

		reduceTask.TaskWorkerClassName = reduceTaskName;

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);

		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTaskNonzero";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTaskNonzero";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "MapTask:toReduceTaskRowArr";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromMapTaskRowArr";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only convenience overload: it passes -1 for the reduce count and memory and null reduce
	 * parameters, which the full overload treats as having no reduce stage.
	 */
	public static MRJson getDataConvertJson(String jobName, String executableUri,
			int mapInstanceNum, int mapMem, Map<String, String> hsParaMap) {

		return getDataConvertJson(jobName, executableUri,
				mapInstanceNum, -1, mapMem, -1,
				hsParaMap, null);
	}

	/**
	 * Builds both the map and reduce nodes on every call, but registers the reducer and its pipe
	 * only when reduceInstanceNum is not -1. Any other value, including 0 or other negatives,
	 * attaches a reduce stage with that count.
	 */
	public static MRJson getDataConvertJson(String jobName, String executableUri,
			int mapInstanceNum, int reduceInstanceNum, int mapMem, int reduceMem,
			Map<String, String> hsParaMap, Map<String, String> hsParaReduce) {

		int usageCPU = 100;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("InstanceCount", mapInstanceNum);

		mapTask.InstanceCount = mapInstanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = mapMem;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = "MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		if (hsParaReduce != null) {
			for (Map.Entry<String, String> entry : hsParaReduce.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		reduceTask.Parameters.put("InstanceCount", reduceInstanceNum);

		reduceTask.InstanceCount = reduceInstanceNum;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = reduceMem;
		// Both stages retry 3 times here, unlike the 3 and 5 used by getSMRJson.
		reduceTask.RetryTimes = 3;

		reduceTask.TaskWorkerClassName = "ReduceTask";

		mj.Description.Tasks.put("MapTask", mapTask);
		// With the -1 sentinel from the short overload, the reduce node built above is discarded
		// and Pipes is left unassigned.
		if (reduceInstanceNum != -1) {
			mj.Description.Tasks.put("ReduceTask", reduceTask);

			mj.Description.Pipes = new FuxiPipeNode[1];
			mj.Description.Pipes[0] = new FuxiPipeNode();
			mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
			mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
			mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		}

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Fully parameterized two-task job: task keys and worker classes are name1 and name2, and each
	 * pipe comes from one map3 entry as name1:key to name2:value. map1, map2 and map3 are
	 * dereferenced without null checks, so all three must be non-null. No instanceCount parameter
	 * is added; the caller's maps are the only parameters.
	 */
	public static MRJson getMatrixCalcJson(String jobName,
			String name1, int cpu1, int mem1,
			Map<String, String> map1, int instanceNum1,
			String name2, int cpu2, int mem2,
			Map<String, String> map2, int instanceNum2,
			LinkedHashMap<String, String> map3, // <Map1_Out, Reduce1_In>
												// We expect this LinkedHashMap, not just
												// HashMap to guarantee the order
												// of output
			String executableUri) {

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		for (Map.Entry<String, String> entry : map1.entrySet()) {
			mapTask.Parameters.put(entry.getKey(), entry.getValue());
		}
		mapTask.InstanceCount = instanceNum1;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = cpu1;
		mapTask.Resource.Memory = mem1;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = name1;

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		for (Map.Entry<String, String> entry : map2.entrySet()) {
			reduceTask.Parameters.put(entry.getKey(), entry.getValue());
		}
		reduceTask.InstanceCount = instanceNum2;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = cpu2;
		reduceTask.Resource.Memory = mem2;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = name2;

		// Both tasks are keyed by their worker names; if name1 equals name2, the reducer replaces
		// the mapper under the shared key.
		mj.Description.Tasks.put(name1, mapTask);
		mj.Description.Tasks.put(name2, reduceTask);

		// One pipe per map3 entry, and an empty map3 gives a zero-length Pipes array. Iteration
		// order sets the indices: {toR=fromM, toR2=fromM2} yields Pipes[0] name1:toR to
		// name2:fromM and Pipes[1] name1:toR2 to name2:fromM2.
		mj.Description.Pipes = new FuxiPipeNode[map3.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : map3.entrySet()) {
			mj.Description.Pipes[i] = new FuxiPipeNode();
			// Each source takes the entry key and each destination the entry value, both prefixed
			// by their task name and a colon.
			mj.Description.Pipes[i].Source.AccessPoint = name1 + ":" + entry.getKey();
			mj.Description.Pipes[i].Destination.AccessPoint = name2 + ":" + entry.getValue();
			mj.Description.Pipes[i].Mode = "MODE_MAP_REDUCE";
			i += 1;
		}

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Single-task overload: the task key and worker class are both name, with CPU 100, memory
	 * 2000, 3 retries and a lower-case instanceCount written after the optional caller parameters.
	 */
	public static MRJson getMatrixCalcJson(String jobName, String name, int instanceNum,
			Map<String, String> hsParaMap, String executableUri) {
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		if (hsParaMap != null) {
			for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		mapTask.Parameters.put("instanceCount", instanceNum);

		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 3;

		mapTask.TaskWorkerClassName = name;

		mj.Description.Tasks.put(name, mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * First itemset-counting pass: a Cal_1 map stage feeding a Cal_1 reduce stage, each with
	 * memory 1500 and 6 retries. Both stages receive the same hsPara entries, whose values may be
	 * of any type because the map is Map<String, ?>.
	 */
	public static MRJson get1FrequentItemsetMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int reduceTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {

		int usageCPU = 100;
		int usageMemory = 1500;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		// instanceCount is written here, before the hsPara copy further down. An instanceCount
		// entry in hsPara therefore replaces it in the parameters, while the InstanceCount field
		// keeps mapTaskInstanceNum.
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "Cal_1_FrequentItemset_MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = reduceTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "Cal_1_FrequentItemset_ReduceTask";

		// Copied into both tasks after their fields are set; a null hsPara leaves only
		// instanceCount in each parameter map.
		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("Cal_1_FrequentItemset_MapTask", mapTask);
		mj.Description.Tasks.put("Cal_1_FrequentItemset_ReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "Cal_1_FrequentItemset_MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "Cal_1_FrequentItemset_ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * K-itemset pass: the map worker is Cal_K_FrequentItemset_MapTask, while the reduce stage uses
	 * the same Cal_1_FrequentItemset_ReduceTask worker and task key as
	 * get1FrequentItemsetMRJobJson. Resources, retries and parameter handling match the first-pass
	 * builder.
	 */
	public static MRJson getKFrequentItemsetMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int reduceTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {
		int usageCPU = 100;
		int usageMemory = 1500;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "Cal_K_FrequentItemset_MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = reduceTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "Cal_1_FrequentItemset_ReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("Cal_K_FrequentItemset_MapTask", mapTask);
		// The pipe endpoints toReduceTask and fromMapTask are the same as in the first pass; only
		// the map-side task-key prefix differs.
		mj.Description.Tasks.put("Cal_1_FrequentItemset_ReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "Cal_K_FrequentItemset_MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "Cal_1_FrequentItemset_ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Rule generation job: RelationRulesGenMapTask feeding RelationRulesGenReduceTask, memory 3000
	 * for both. Only one count is taken, and the reducer is given the same mapTaskInstanceNum as
	 * the mapper.
	 */
	public static MRJson getRelationRulesMRJobJson(String jobName,
			int mapTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {
		int usageCPU = 100;
		int usageMemory = 3000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "RelationRulesGenMapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		// The reducer count equals the mapper count, so 40 map instances yield 40 reduce
		// instances.
		reduceTask.InstanceCount = mapTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "RelationRulesGenReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("RelationRulesGenMapTask", mapTask);
		mj.Description.Tasks.put("RelationRulesGenReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "RelationRulesGenMapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "RelationRulesGenReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Same shape, resources and parameter order as get1FrequentItemsetMRJobJson, with the GSP_
	 * worker classes and task keys.
	 */
	public static MRJson getGSP1FrequentItemsetMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int reduceTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {

		int usageCPU = 100;
		int usageMemory = 1500;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "GSP_Cal_1_FrequentItemset_MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = reduceTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "GSP_Cal_1_FrequentItemset_ReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("GSP_Cal_1_FrequentItemset_MapTask", mapTask);
		mj.Description.Tasks.put("GSP_Cal_1_FrequentItemset_ReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "GSP_Cal_1_FrequentItemset_MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "GSP_Cal_1_FrequentItemset_ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));

	}

	/**
	 * K-pass counterpart of the GSP builder: a GSP_Cal_K map worker feeding the GSP_Cal_1 reduce
	 * worker, mirroring the non-GSP pair.
	 */
	public static MRJson getGSPKFrequentItemsetMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int reduceTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {
		int usageCPU = 100;
		int usageMemory = 1500;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "GSP_Cal_K_FrequentItemset_MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = reduceTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "GSP_Cal_1_FrequentItemset_ReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("GSP_Cal_K_FrequentItemset_MapTask", mapTask);
		mj.Description.Tasks.put("GSP_Cal_1_FrequentItemset_ReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "GSP_Cal_K_FrequentItemset_MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "GSP_Cal_1_FrequentItemset_ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Reuses the RelationRulesGenMapTask worker and key from getRelationRulesMRJobJson but pipes
	 * it into GSP_RelationRulesGenReduceTask. As there, the reducer count equals
	 * mapTaskInstanceNum.
	 */
	public static MRJson getGSPRelationRulesMRJobJson(String jobName,
			int mapTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {
		int usageCPU = 100;
		int usageMemory = 3000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "RelationRulesGenMapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = mapTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "GSP_RelationRulesGenReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("RelationRulesGenMapTask", mapTask);
		mj.Description.Tasks.put("GSP_RelationRulesGenReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "RelationRulesGenMapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "GSP_RelationRulesGenReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only job with one FiTransformTask node, memory 4000 and 6 retries. hsPara entries are
	 * copied after instanceCount and can therefore replace it.
	 */
	public static MRJson getFiTransformMRJobJson(String jobName,
			int mapTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {
		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "FiTransformTask";

		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("FiTransformTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * PrefixSpan map-reduce job with memory 3000 and 6 retries for both stages. As in the itemset
	 * builders, hsPara is applied last and shared by both stages.
	 */
	public static MRJson getPrefixSpanKFrequentItemsetMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int reduceTaskInstanceNum,
			String executableUri,
			Map<String, ?> hsPara) {
		int usageCPU = 100;
        int usageMemory = 3000;

        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = jobName ;

        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.InstanceCount = mapTaskInstanceNum;
        mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
        mapTask.ExecutableUri = executableUri;
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 6;
        mapTask.TaskWorkerClassName = "PrefixSpanMapTask";

        FuxiTaskNode reduceTask = new FuxiTaskNode();
        reduceTask.InstanceCount = reduceTaskInstanceNum;
        reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
        reduceTask.ExecutableUri = executableUri;
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 6;
        reduceTask.TaskWorkerClassName = "PrefixSpanReduceTask";
        
        if(hsPara != null)
        {
            for(Map.Entry<String, ?> entry : hsPara.entrySet())
            {
                mapTask.Parameters.put(entry.getKey(), entry.getValue());
            }
            
            for(Map.Entry<String, ?> entry : hsPara.entrySet())
            {
                reduceTask.Parameters.put(entry.getKey(), entry.getValue());
            }
        }

        mj.Description.Tasks.put("PrefixSpanMapTask", mapTask);
        mj.Description.Tasks.put("PrefixSpanReduceTask", reduceTask);
        mj.Description.Pipes = new FuxiPipeNode[1];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "PrefixSpanMapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = 
                "PrefixSpanReduceTask:fromMapTask";
        
        return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-reduce job with memory 1000 and the generic MapTask and ReduceTask workers. The shared
	 * hsPara entries are applied after instanceCount, so they can replace it.
	 */
	public static MRJson getCalMRJobJson(String jobName, int mapTaskInstanceNum,
			int reduceTaskInstanceNum, String executableUri,
			Map<String, String> hsPara) {
		int usageCPU = 100;
		int usageMemory = 1000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("instanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;

		// no retries
		mapTask.RetryTimes = 0;
		mapTask.TaskWorkerClassName = "MapTask";

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = reduceTaskInstanceNum;
		reduceTask.Parameters.put("instanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;

		// no retries
		reduceTask.RetryTimes = 0;
		reduceTask.TaskWorkerClassName = "ReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-reduce job with caller-chosen memory per stage and a capitalized InstanceCount
	 * parameter. Each task gets /SetLimit/core set to unlimited before the hsPara copy, so a
	 * caller entry with that key wins.
	 */
	public static MRJson getMinwiseHashMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int mapMem,
			int reduceTaskInstanceNum,
			int reduceMem,
			String executableUri,
			Map<String, String> hsPara) {
		int usageCPU = 100;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("InstanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = mapMem;
		mapTask.RetryTimes = 6;
		mapTask.TaskWorkerClassName = "MapTask";
		mapTask.Parameters.put("/SetLimit/core", "unlimited");

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		reduceTask.InstanceCount = reduceTaskInstanceNum;
		reduceTask.Parameters.put("InstanceCount", reduceTask.InstanceCount);
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = reduceMem;
		reduceTask.RetryTimes = 6;
		reduceTask.TaskWorkerClassName = "ReduceTask";
		reduceTask.Parameters.put("/SetLimit/core", "unlimited");

		if (hsPara != null) {
			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				reduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask", reduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";

		return new MRJson(gson.toJson(mj));
	}

	// map-only variant of the minwise hash job
	public static MRJson getMinwiseHash2U4UMRJobJson(String jobName,
			int mapTaskInstanceNum,
			int mapMem,
			String executableUri,
			Map<String, String> hsPara)
	{
		// Memory comes from mapMem and retries are 5. The task key and worker class are both
		// MinwiseHashMapTask. /SetLimit/core is set before hsPara is copied, so the caller can
		// replace it.
		int usageCPU = 100;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.InstanceCount = mapTaskInstanceNum;
		mapTask.Parameters.put("InstanceCount", mapTask.InstanceCount);
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = mapMem;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "MinwiseHashMapTask";
		mapTask.Parameters.put("/SetLimit/core", "unlimited");

		if (hsPara != null) {
			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				mapTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("MinwiseHashMapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Canopy job: canopyMapTaskCount CanopyMapTask workers pipe into exactly one CanopyReduceTask,
	 * whose memory scales with the number of mappers.
	 */
	public static MRJson getCanopyMRJobJson(String jobName,
			int canopyMapTaskCount,
			String executableUri,
			Map<String, String> hsPara) {

		int usageCPU = 100;
		int usageMemory = 3000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		//canopy:map task
		FuxiTaskNode canopyMapTask = new FuxiTaskNode();
		canopyMapTask.InstanceCount = canopyMapTaskCount;
		canopyMapTask.Parameters.put("instanceCount", canopyMapTask.InstanceCount);
		canopyMapTask.ExecutableUri = executableUri;
		canopyMapTask.Resource.CPU = usageCPU;
		canopyMapTask.Resource.Memory = usageMemory;
		canopyMapTask.RetryTimes = 6;
		canopyMapTask.TaskWorkerClassName = "CanopyMapTask";

		//canopy: reduce task
		FuxiTaskNode canopyReduceTask = new FuxiTaskNode();
		canopyReduceTask.InstanceCount = 1;
		canopyReduceTask.Parameters.put("instanceCount", canopyReduceTask.InstanceCount);
		canopyReduceTask.ExecutableUri = executableUri;
		canopyReduceTask.Resource.CPU = usageCPU;
		// Reducer memory is ten per mapper with a floor of 2000: 150 mappers give max(1500, 2000)
		// = 2000, and 500 mappers give 5000.
		canopyReduceTask.Resource.Memory = Math.max(10 * canopyMapTaskCount, 2000);
		canopyReduceTask.RetryTimes = 6;
		canopyReduceTask.TaskWorkerClassName = "CanopyReduceTask";

		// The /SetLimit/core entries are added only when hsPara is non-null, so with a null map
		// neither task gets them. They are set before the copy, so hsPara can replace them.
		if (hsPara != null) {
			canopyMapTask.Parameters.put("/SetLimit/core", "unlimited");
			canopyReduceTask.Parameters.put("/SetLimit/core", "unlimited");
			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				canopyMapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				canopyReduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("CanopyMapTask", canopyMapTask);
		mj.Description.Tasks.put("CanopyReduceTask", canopyReduceTask);
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "CanopyMapTask:toCanopyReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "CanopyReduceTask:fromCanopyMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Three-stage chain: NormDotMapTask feeds NormDotReduceTask, which feeds CalSimReduceTask,
	 * each with memory 5000, 6 retries and the same two streamline temp-file flags. All three
	 * receive the hsPara entries after their own, so the caller can override those flags.
	 */
	public static MRJson getETRecMRJobJson(String jobName,
			int normDotMapTaskCount,
			int normDotReduceTaskCount,
			int calSimReduceTaskCount,
			String executableUri,
			Map<String, String> hsPara) {
		int usageCPU = 100;
		int usageMemory = 5000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode normDotMapTask = new FuxiTaskNode();
		normDotMapTask.InstanceCount = normDotMapTaskCount;
		normDotMapTask.Parameters.put("instanceCount", normDotMapTask.InstanceCount);
		// The same pair of flags used by getRandomForestPredictMRJson, repeated on each of the
		// three stages.
		normDotMapTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForMapperExternalSort", "true");
		normDotMapTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForReducerMergeSortDumpFiles", "true");
		normDotMapTask.ExecutableUri = executableUri;
		normDotMapTask.Resource.CPU = usageCPU;
		normDotMapTask.Resource.Memory = usageMemory;
		normDotMapTask.RetryTimes = 6;
		normDotMapTask.TaskWorkerClassName = "NormDotMapTask";

		FuxiTaskNode normDotReduceTask = new FuxiTaskNode();
		normDotReduceTask.InstanceCount = normDotReduceTaskCount;
		normDotReduceTask.Parameters.put("instanceCount", normDotReduceTask.InstanceCount);
		normDotReduceTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForMapperExternalSort", "true");
		normDotReduceTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForReducerMergeSortDumpFiles", "true");
		normDotReduceTask.ExecutableUri = executableUri;
		normDotReduceTask.Resource.CPU = usageCPU;
		normDotReduceTask.Resource.Memory = usageMemory;
		normDotReduceTask.RetryTimes = 6;
		normDotReduceTask.TaskWorkerClassName = "NormDotReduceTask";

		FuxiTaskNode calSimReduceTask = new FuxiTaskNode();
		calSimReduceTask.InstanceCount = calSimReduceTaskCount;
		calSimReduceTask.Parameters.put("instanceCount", calSimReduceTask.InstanceCount);
		calSimReduceTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForMapperExternalSort", "true");
		calSimReduceTask.Parameters.put("/GlobalFlag/fuxi_streamline2_UseTempFileForReducerMergeSortDumpFiles", "true");
		calSimReduceTask.ExecutableUri = executableUri;
		calSimReduceTask.Resource.CPU = usageCPU;
		calSimReduceTask.Resource.Memory = usageMemory;
		calSimReduceTask.RetryTimes = 6;
		calSimReduceTask.TaskWorkerClassName = "CalSimReduceTask";

		if (hsPara != null) {
			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				normDotMapTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				normDotReduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : hsPara.entrySet()) {
				calSimReduceTask.Parameters.put(entry.getKey(), entry.getValue());
			}
		}

		mj.Description.Tasks.put("NormDotMapTask", normDotMapTask);
		mj.Description.Tasks.put("NormDotReduceTask", normDotReduceTask);
		mj.Description.Tasks.put("CalSimReduceTask", calSimReduceTask);
		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "NormDotMapTask:toNormDotReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "NormDotReduceTask:fromNormDotMapTask";
		// Both pipes use temp-file transport and the job sets HandleBrokenPipe and SysFlags,
		// matching the settings in getRandomForestPredictMRJson.
		mj.Description.Pipes[0].CarrierMode = "CARRIERMODE_TEMP_FILE";
		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "NormDotReduceTask:toCalSimReduceTask";
		mj.Description.Pipes[1].Destination.AccessPoint = "CalSimReduceTask:fromNormDotReduceTask";
		mj.Description.Pipes[1].CarrierMode = "CARRIERMODE_TEMP_FILE";
		mj.Description.HandleBrokenPipe = true;
		mj.SysFlags = mj.new SysFlagNode();

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Pivot job over a raw Map: each key's toString becomes a parameter name and map.get(key) its
	 * value, copied the same way to both tasks. map must be non-null with no null key, because
	 * keySet and toString are called on them. No instanceCount parameter is added; the counts go
	 * only into the InstanceCount fields.
	 */
	public static MRJson getPivotMRJson(String jobName, int instanceNum, String executableUri,
			Map map, int reduceInstanceCount) {
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		for (Object key : map.keySet()) {
			mapTask.Parameters.put(key.toString(), map.get(key));
		}
		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "PivotMapTask";
		// Task key and worker class share the name PivotMapTask, which is also the prefix of the
		// pipe source below.
		mj.Description.Tasks.put("PivotMapTask", mapTask);

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		for (Object key : map.keySet()) {
			reduceTask.Parameters.put(key.toString(), map.get(key));
		}
		reduceTask.InstanceCount = reduceInstanceCount;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 5;
		reduceTask.TaskWorkerClassName = "PivotReduceTask";
		mj.Description.Tasks.put("PivotReduceTask", reduceTask);

		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "PivotMapTask:toPivotReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "PivotReduceTask:fromPivotMapTask";

		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Map-only counterpart of getPivotMRJson: the same raw-map parameter copy, one UnPivotMapTask
	 * node and no pipes.
	 */
	public static MRJson getUnpivotMRJson(String jobName, int instanceNum, String executableUri,
			Map map) {
		int usageCPU = 100;
		int usageMemory = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		for (Object key : map.keySet()) {
			mapTask.Parameters.put(key.toString(), map.get(key));
		}
		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "UnPivotMapTask";
		mj.Description.Tasks.put("UnPivotMapTask", mapTask);

		return new MRJson(gson.toJson(mj));
	}

	public static MRJson getReSortMRJson(String jobName, int instanceNum, String executableUri,
			Map map) {
		int usageCPU = 100;
		int usageMemory = 2000;
		int reduceInstanceCount = instanceNum;
		// The reducer count is the map count capped at 20, so 8 gives 8 reducers and 50 gives 20.
		reduceInstanceCount = Math.min(reduceInstanceCount, 20);

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;

		FuxiTaskNode mapTask = new FuxiTaskNode();
		for (Object key : map.keySet()) {
			mapTask.Parameters.put(key.toString(), map.get(key));
		}
		mapTask.InstanceCount = instanceNum;
		mapTask.ExecutableUri = executableUri;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "ReSortMapTask";
		mj.Description.Tasks.put("ReSortMapTask", mapTask);

		FuxiTaskNode reduceTask = new FuxiTaskNode();
		for (Object key : map.keySet()) {
			reduceTask.Parameters.put(key.toString(), map.get(key));
		}
		reduceTask.InstanceCount = reduceInstanceCount;
		reduceTask.ExecutableUri = executableUri;
		reduceTask.Resource.CPU = usageCPU;
		reduceTask.Resource.Memory = usageMemory;
		reduceTask.RetryTimes = 5;
		reduceTask.TaskWorkerClassName = "ReSortReduceTask";
		mj.Description.Tasks.put("ReSortReduceTask", reduceTask);


		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "ReSortMapTask:toReSortReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReSortReduceTask:fromReSortMapTask";

		return new MRJson(gson.toJson(mj));
	}
	  /**
	   * Map-only job whose CPU and memory are both caller-supplied, and hsParaMap may be null.
	   * instanceCount and /SetLimit/core are put after the copy, so they override caller entries
	   * with the same keys.
	   */
	  public static MRJson getC5Json(String jobName, 
			  String executableUri, 
			  int mapInstanceNum, 
			  int mapCpu, int mapMem,
			  Map<String, String> hsParaMap) {

	        FuxiJobNode mj = new FuxiJobNode();
	        mj.Name = jobName;
	        FuxiTaskNode mapTask = new FuxiTaskNode();
	        if (hsParaMap != null) {
	            for (Map.Entry<String, String> entry : hsParaMap.entrySet()) {
	                mapTask.Parameters.put(entry.getKey(), entry.getValue());
	            }
	        }
	        mapTask.Parameters.put("instanceCount", mapInstanceNum);
	        mapTask.Parameters.put("/SetLimit/core", "unlimited");

	        mapTask.InstanceCount = mapInstanceNum;
	        mapTask.ExecutableUri = executableUri;
	        mapTask.Resource.CPU = mapCpu;
	        mapTask.Resource.Memory = mapMem;
	        mapTask.RetryTimes = 3;

	        mapTask.TaskWorkerClassName = "MapTask";
	        mj.Description.Tasks.put("MapTask", mapTask);

	        return new MRJson(gson.toJson(mj));
	    }
	  /**
	   * Map-reduce job with NaiveBayesMapTask and NaiveBayesReduceTask workers keyed by the same
	   * names. Parameters come from the raw map, which must be non-null with no null keys.
	   * /SetLimit/core is written after the copy, so here it overrides any caller value, the
	   * reverse of the minwise and canopy builders.
	   */
	  public static MRJson getNBMRJson(String jobName, int instanceNum, int reduceInstanceCount, String executableUri, Map map) {
	        int usageCPU = 100;
	        int usageMemory = 2000;

	        FuxiJobNode mj = new FuxiJobNode();
	        mj.Name = jobName;

	        FuxiTaskNode mapTask = new FuxiTaskNode();
	        for (Object key : map.keySet()) {
	            mapTask.Parameters.put(key.toString(), map.get(key));
	        }
	        mapTask.InstanceCount = instanceNum;
	        mapTask.ExecutableUri = executableUri;
	        mapTask.Resource.CPU = usageCPU;
	        mapTask.Resource.Memory = usageMemory;
	        mapTask.RetryTimes = 5;
	        mapTask.TaskWorkerClassName = "NaiveBayesMapTask";
	        mapTask.Parameters.put("/SetLimit/core", "unlimited");

	        mj.Description.Tasks.put("NaiveBayesMapTask", mapTask);

	        FuxiTaskNode reduceTask = new FuxiTaskNode();
	        for (Object key : map.keySet()) {
	            reduceTask.Parameters.put(key.toString(), map.get(key));
	        }
	        reduceTask.InstanceCount = reduceInstanceCount;
	        reduceTask.ExecutableUri = executableUri;
	        reduceTask.Resource.CPU = usageCPU;
	        reduceTask.Resource.Memory = usageMemory;
	        reduceTask.RetryTimes = 5;
	        reduceTask.TaskWorkerClassName = "NaiveBayesReduceTask";
	        reduceTask.Parameters.put("/SetLimit/core", "unlimited");

	        mj.Description.Tasks.put("NaiveBayesReduceTask", reduceTask);

	        mj.Description.Pipes = new FuxiPipeNode[1];
	        mj.Description.Pipes[0] = new FuxiPipeNode();
	        mj.Description.Pipes[0].Source.AccessPoint = "NaiveBayesMapTask:toNaiveBayesReduceTask";
	        mj.Description.Pipes[0].Destination.AccessPoint = "NaiveBayesReduceTask:fromNaiveBayesMapTask";

	        return new MRJson(gson.toJson(mj));
	    }
	  
	  /**
	   * Map-only job running NaiveBayesPredictMapTask, with the executable URI arriving as uri.
	   * Parameters follow the same raw-map rule as getNBMRJson, with /SetLimit/core applied last.
	   */
	  public static MRJson getNBPredictMRJson(String jobName, int instanceCount, String uri, Map map) {
	        int usageCPU = 100;
	        int usageMemory = 2000;

	        FuxiJobNode mj = new FuxiJobNode();
	        mj.Name = jobName;

	        FuxiTaskNode mapTask = new FuxiTaskNode();
	        for (Object key : map.keySet()) {
	            mapTask.Parameters.put(key.toString(), map.get(key));
	        }
	        mapTask.InstanceCount = instanceCount;
	        mapTask.ExecutableUri = uri;
	        mapTask.Resource.CPU = usageCPU;
	        mapTask.Resource.Memory = usageMemory;
	        mapTask.RetryTimes = 5;
	        mapTask.TaskWorkerClassName = "NaiveBayesPredictMapTask";
	        mapTask.Parameters.put("/SetLimit/core", "unlimited");

	        mj.Description.Tasks.put("NaiveBayesPredictMapTask", mapTask);

	        return new MRJson(gson.toJson(mj));
	    }
	  
	  /**
	   * Map-only job with one MultiTrupleTransMapTask node keyed by the same name, 5 retries and
	   * parameters from the non-null raw map; no instanceCount parameter is added.
	   */
	  public static MRJson getMutiTransMRJson(String jobName, int instanceNum, String executableUri, Map map) {

	        int usageCPU = 100;
	        int usageMemory = 2000;
	        FuxiJobNode mj = new FuxiJobNode();
	        mj.Name = jobName;

	        FuxiTaskNode mapTask = new FuxiTaskNode();
	        for (Object key : map.keySet()) {
	            mapTask.Parameters.put(key.toString(), map.get(key));
	        }
	        mapTask.InstanceCount = instanceNum;
	        mapTask.ExecutableUri = executableUri;
	        mapTask.Resource.CPU = usageCPU;
	        mapTask.Resource.Memory = usageMemory;
	        mapTask.RetryTimes = 5;
	        mapTask.TaskWorkerClassName = "MultiTrupleTransMapTask";

	        mj.Description.Tasks.put("MultiTrupleTransMapTask", mapTask);

	        return new MRJson(gson.toJson(mj));
	    }

	/** A map-only job of mapInstanceNum workers of class mapTaskName, with the given CPU and memory. */
	public static MRJson getSMapJson(String jobName, String executableUri, int mapInstanceNum,
			Map<String, ?> hsParaMap, String mapTaskName, int usageCPU, int usageMemory) {
		// The task is always registered under the key MapTask whatever mapTaskName is. The task
		// helper supplies 3 retries and an instanceCount that overrides the caller's.
		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;
		mj.Description.Tasks.put("MapTask", task(executableUri, mapInstanceNum, usageCPU, usageMemory, mapTaskName, hsParaMap));
		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Alias for the seven-argument getSMapJson, with the same arguments in a different order.
	 */
	public static MRJson getUpliftJson(String jobName, String executableUri, int instanceNum,
			int usageCPU, int usageMemory, String taskName, Map<String, ?> hsPara) {
		return getSMapJson(jobName, executableUri, instanceNum, hsPara, taskName, usageCPU, usageMemory);
	}

	/**
	 * Also delegates to the seven-argument getSMapJson; a Map<String, String> fits there because
	 * that parameter is typed Map<String, ?>.
	 */
	public static MRJson getSparseMapJobJson(String jobName, int instanceNum, int usageCPU,
			int usageMemory, String executableUri, String taskName, Map<String, String> hsPara) {
		return getSMapJson(jobName, executableUri, instanceNum, hsPara, taskName, usageCPU, usageMemory);
	}

	/**
	 * Uses the MapTask worker with CPU 100 and memory 2000.
	 */
	public static MRJson getAliParserMRJson(String jobName, int instanceNum, String executableUri,
			Map<String, ?> hsPara) {
		return getSMapJson(jobName, executableUri, instanceNum, hsPara, "MapTask", 100, 2000);
	}

	/**
	 * The same hsPara map feeds both stages, and each stage gets memory 2000.
	 */
	public static MRJson getSwingRecMRJobJson(String jobName, int mapInstanceNum, int reduceInstanceNum,
			String executableUri, Map<String, ?> hsPara) {
		return getMapReduceJson(jobName, executableUri, mapInstanceNum, 2000, reduceInstanceNum, 2000, hsPara, hsPara);
	}

	public static MRJson getBinaryIVMRJobJson(String jobName, int mapInstanceNum, int mapMemory,
			int reduceInstanceNum, int reduceMemory, String executableUri, Map<String, ?> hsPara) {
		// The caller sets the memory per stage, and both stages share hsPara.
		return getMapReduceJson(jobName, executableUri, mapInstanceNum, mapMemory, reduceInstanceNum,
				reduceMemory, hsPara, hsPara);
	}

	public static MRJson getReplaceWithWOEMRJobJson(String jobName, int mapInstanceNum, int mapMemory,
			int reduceInstanceNum, int reduceMemory, String executableUri, Map<String, ?> hsPara) {
		// Same delegation as getBinaryIVMRJobJson, so the same arguments produce identical JSON.
		return getMapReduceJson(jobName, executableUri, mapInstanceNum, mapMemory, reduceInstanceNum,
				reduceMemory, hsPara, hsPara);
	}

	/** Feature selection: the map and reduce tasks get their own parameters. */
	public static MRJson getFeatureSelectionMRJobJson(String jobName, int mapInstanceNum, int mapMemory,
			int reduceInstanceNum, int reduceMemory, String executableUri, Map<String, ?> hsParaMap,
			Map<String, ?> hsParaReduce) {
		// Workers are the generic MapTask and ReduceTask, and each stage gets 3 retries from the
		// task helper.
		return getMapReduceJson(jobName, executableUri, mapInstanceNum, mapMemory, reduceInstanceNum,
				reduceMemory, hsParaMap, hsParaReduce);
	}

	public static MRJson getContinuousFeatureSelectionMRJobJson(String jobName, int mapInstanceNum, int mapMemory,
			int reduceInstanceNum, int reduceMemory, String executableUri, Map<String, ?> hsParaMap,
			Map<String, ?> hsParaReduce) {
		// Delegates unchanged to getFeatureSelectionMRJobJson, so the same arguments produce
		// identical JSON.
		return getFeatureSelectionMRJobJson(jobName, mapInstanceNum, mapMemory, reduceInstanceNum, reduceMemory,
				executableUri, hsParaMap, hsParaReduce);
	}

	public static MRJson getContinuousFeatureSelectionMRJobJson1(String jobName, int mapInstanceNum, int mapMemory,
			int reduceInstanceNum, int reduceMemory, String executableUri, Map<String, ?> hsParaMap,
			Map<String, ?> hsParaReduce) {
		// Also delegates unchanged to getFeatureSelectionMRJobJson, with the same result as the
		// method above.
		return getFeatureSelectionMRJobJson(jobName, mapInstanceNum, mapMemory, reduceInstanceNum, reduceMemory,
				executableUri, hsParaMap, hsParaReduce);
	}

	/** MapTask piped to ReduceTask (MODE_MAP_REDUCE), each with its parameters. */
	private static MRJson getMapReduceJson(String jobName, String executableUri, int mapInstanceNum,
			int mapMemory, int reduceInstanceNum, int reduceMemory, Map<String, ?> hsParaMap,
			Map<String, ?> hsParaReduce) {
		// Every builder that delegates here gets CPU 100 and 3 retries on both stages; only the
		// counts, memory and parameter maps vary.
		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = jobName;
		mj.Description.Tasks.put("MapTask", task(executableUri, mapInstanceNum, 100, mapMemory, "MapTask", hsParaMap));
		mj.Description.Tasks.put("ReduceTask", task(executableUri, reduceInstanceNum, 100, reduceMemory, "ReduceTask", hsParaReduce));
		mj.Description.Pipes = new FuxiPipeNode[1];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		return new MRJson(gson.toJson(mj));
	}

	/**
	 * Builds one task node. Caller parameters are copied first (null allowed), then instanceCount
	 * from instanceNum, so the count always wins over a caller entry, then the fixed 3 retries.
	 * hsPara {instanceCount=1, mode=x} with instanceNum 16 yields parameters holding
	 * instanceCount=16 and mode=x.
	 */
	private static FuxiTaskNode task(String executableUri, int instanceNum, int usageCPU, int usageMemory,
			String workerClassName, Map<String, ?> hsPara) {
		FuxiTaskNode t = new FuxiTaskNode();
		if (hsPara != null) {
			for (Map.Entry<String, ?> entry : hsPara.entrySet()) {
				t.Parameters.put(entry.getKey(), entry.getValue());
			}
		}
		t.Parameters.put("instanceCount", instanceNum);
		t.InstanceCount = instanceNum;
		t.ExecutableUri = executableUri;
		t.Resource.CPU = usageCPU;
		t.Resource.Memory = usageMemory;
		t.RetryTimes = 3;
		t.TaskWorkerClassName = workerClassName;
		return t;
	}
}
