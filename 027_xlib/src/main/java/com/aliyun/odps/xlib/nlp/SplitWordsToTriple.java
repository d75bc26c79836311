/*
 * Builds and runs a two-stage job whose output table has three columns: the document, a word and a
 * Long count. calc validates its arguments, reads the input schema, checks every word column's
 * type, selects the word and document columns and estimates one instance count and memory size,
 * which both stages share. getFuxiMRJobJson divides the settings between the stages. The map task
 * gets the input table and the document column's name and index. The reduce task gets the output
 * table, partition, document type and separator. A single MODE_MAP_REDUCE pipe links the map
 * task's output port to the reduce task's input port. Any status from XLibExecutor.syncExec other
 * than SUCCESS is rethrown with the executor's message.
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

public class SplitWordsToTriple
{
  /**
   * 分词结果转三元组：Map读入数据并按分隔符拆分词列，<br />
   * Reduce统计每个文档下每个词的出现次数，<br />
   * 输出 (文档, word, count) 三列。<br />
   * 
   * @throws Exception
   */
  public static void calc(String inputTableName, String[] inputPartitions, 
		  String docColName, String[] wordColNames, String separator,
		  String outputTableName, String outputPartition) throws Exception
  {
	  calc(inputTableName, inputPartitions, docColName, wordColNames, separator,
			  outputTableName, outputPartition, null);
  }

  /**
   * 分词结果转三元组：Map读入数据并按分隔符拆分词列，<br />
   * Reduce统计每个文档下每个词的出现次数，<br />
   * 输出 (文档, word, count) 三列。<br />
   * 
   * @throws Exception
   */
  public static void calc(String inputTableName, String[] inputPartitions, 
		  String docColName, String[] wordColNames, String separator,
		  String outputTableName, String outputPartition, JobEventListener jel) throws Exception
  {
	  String jobName = "nlp_split_words_triple_mr";
	  //检查所有输入的合法性：表格等
		if (null == inputTableName || inputTableName.isEmpty())
			throw new Exception("inputTableName is null or empty!");
		if (null == docColName || docColName.isEmpty())
			throw new Exception("docColName is null or empty!");
		// Any number of word columns is accepted, but a null or empty array is rejected before the
		// table is opened.
		if (null == wordColNames || wordColNames.length == 0)
			throw new Exception("wordColNames's column number is zero!");
		if (null == outputTableName || outputTableName.isEmpty())
			throw new Exception("outputTableName is null or empty!");
		// A null separator passes; only a separator longer than one character is rejected.
		if (null != separator && separator.length() > 1)
			throw new Exception("separator only support char !");

		OdpsTable inTable = new OdpsTable(inputTableName);
		Class[] colTypes = inTable.getTypes();
		String[] colNames = inTable.getColNames();

		//检查wordColNames的类型，如果不是strings则抱错
	  	if (null == colNames || colNames.length == 0)
			throw new Exception("inputTableName's column number is zero!");
	  	// Every listed word column must pass the type check; the document column's type is only
	  	// recorded.
	  	NLPUtil.checkType(inTable, wordColNames);
	  	
		// Element 0 of the result is read below as the document column's index into the table's
		// full type list, and the whole array limits which columns OdpsInputData reads.
		int[] selectedColIndex = NLPUtil.getColIndex(colNames, wordColNames, docColName);
		if(null == selectedColIndex || selectedColIndex.length == 0)
			throw new Exception("selectedColIndex's column number is zero!");
		
		OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, selectedColIndex);
		long rowSize = inputTableData.getRowSize();
		if (null == inputTableData || rowSize <= 0)
			throw new Exception(inputTableName + " does not have data!");

		int docColIndex = selectedColIndex[0];
		Class docColType = colTypes[docColIndex];
		DocInfo docInfo = new DocInfo();

        // The name and the fixed index 0 reach the map task as DocColName and DocColIndex. Because
        // 0 is not -1, the DocColIndex entry is always written.
        docInfo.setDocColName(docColName);
		docInfo.setDocColIndex(0);
		// When the table reports no type, setDocColType is not called, so DocColType keeps
		// whatever DocInfo holds by default.
		if (docColType != null)
			docInfo.setDocColType(NLPUtil.getStringType(docColType));
		// The "split" mode selects the estimate. The resulting instance count is used for both the
		// map and the reduce task, and the memory for both as well.
		MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, "split");
		int instanceCount = resource.instanceCount;
        int usageMemory = resource.usageMemory;

		String inputTableJson = inputTableData.toJson();
		String outputTableJson = getOutputTableJson(outputTableName, outputPartition, docColType, docColName);
		MRJson jsonMR = getFuxiMRJobJson(jobName, instanceCount, usageMemory, 
				inputTableJson, outputTableJson, outputPartition, docInfo, separator);
		  
		
		// One-element out array; only the failure path reads calcResult[0] for the error message.
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) 
			throw new Exception(jobName + "@Run Failed : " + calcResult[0]);

	    return;
  }
  
  /**
   * Column 0 takes the document column's name and the type read from the table. Columns 1 and 2
   * are a string "word" column and a Long "count" column.
   */
  private static String getOutputTableJson(String outputTableName, String outputPartition, Class docColType, String docColName) throws Exception
  {
	  int outputCols = 3;
	  Class[] outputColTypes = new Class[outputCols];
	  outputColTypes[0] = docColType;
	  outputColTypes[1] = String.class;
	  outputColTypes[2] = Long.class;
	  
	  String[] outputColNames = new String [outputCols];
	  outputColNames[0] = docColName;
	  outputColNames[1] = "word";
	  outputColNames[2] = "count";
	  
	  return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
  }
  
/**
 * Registers two tasks and one pipe between them. Parameters are split by stage, and the separator
 * goes to the reduce task rather than the map task, so moving a setting between stages means
 * moving its Parameters entry.
 */
private static MRJson getFuxiMRJobJson(String jobName, int instanceCount, int usageMemory,
								String inputTableJson,
							  	String outputTableJson,
							  	String outputPartition,
							  	DocInfo docInfo, 
							  	String separator) throws Exception{
	final String	InputTableJson	=	"InputTableJson";	
    final String	OutputTableJson	=	"OutputTableJson";	
	final String	OutputPartition	=	"OutputPartition";	
    final String	InstanceCount	=	"InstanceCount";	
	final String	DocColName	=	"DocColName";	
	final String	DocColIndex	=	"DocColIndex";	
	final String	DocColType	=	"DocColType";
    final String	Separator	=	"Separator";

	FuxiJobNode mj = new FuxiJobNode();
	mj.Name = jobName;

	Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	String executableUri = "package://odps_xlib_mrd_b/nlp_split_words_triple_mr";
	int usageCPU = 100;
	
    // the first task to run in MR
	FuxiTaskNode mapTask = new FuxiTaskNode();
	String mapTaskName = "SplitWordsToTripleMapTask";
	int mapInstanceNum = instanceCount;

	// -1 marks an unset index, and the entry is then left out. On calc's path the index is 0, so
	// it is written as the string "0".
	if (docInfo.getDocColIndex() != -1)
		mapTask.Parameters.put(DocColIndex, String.valueOf(docInfo.getDocColIndex()));
	mapTask.Parameters.put(DocColName, docInfo.getDocColName());
	mapTask.Parameters.put(InputTableJson, inputTableJson);
	mapTask.Parameters.put(InstanceCount, mapInstanceNum);
	
	mapTask.InstanceCount = mapInstanceNum;
	mapTask.ExecutableUri = executableUri;
	mapTask.Resource.CPU = usageCPU;
	mapTask.Resource.Memory = usageMemory;
	mapTask.RetryTimes = 3;
	mapTask.TaskWorkerClassName = mapTaskName;
	
    // the second task to run in MR
	FuxiTaskNode reduceTask = new FuxiTaskNode();		
	String reduceTaskName = "SplitWordsToTripleReduceTask";
	// The reduce count equals the map count because both come from the same estimate.
	int reduceInstanceNum = instanceCount;

	reduceTask.Parameters.put(OutputTableJson, outputTableJson);
	reduceTask.Parameters.put(OutputPartition, outputPartition);
	reduceTask.Parameters.put(InstanceCount, reduceInstanceNum);
	reduceTask.Parameters.put(DocColType, docInfo.getDocColType());
	reduceTask.Parameters.put(Separator, separator);
	
	reduceTask.InstanceCount = reduceInstanceNum;
	reduceTask.ExecutableUri = executableUri;
	reduceTask.Resource.CPU = usageCPU;
	reduceTask.Resource.Memory = usageMemory;
	reduceTask.RetryTimes = 3;
	reduceTask.TaskWorkerClassName = reduceTaskName;

	mj.Description.Tasks.put("MapTask", mapTask);
	mj.Description.Tasks.put("ReduceTask", reduceTask);

	// a pipeline for MR 
	mj.Description.Pipes = new FuxiPipeNode[1];
	mj.Description.Pipes[0] = new FuxiPipeNode();
	// The text before each colon matches a task key registered above ("MapTask", "ReduceTask"), so
	// renaming a task key means updating these access points to keep them in step.
	mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
	mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
	mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

	// only one MR pipeline in the FuxiJob
	return new MRJson(gson.toJson(mj));
}  

}
