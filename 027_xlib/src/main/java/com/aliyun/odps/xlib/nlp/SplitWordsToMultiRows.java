/*
 * Turns a segmented-text table into one row per word. calc checks its arguments and the input
 * schema, selects the document and word columns, and sizes the job from the input's row data.
 * getOutputTableJson supplies the two-column output layout, and getFuxiMRJobJson puts every
 * setting into one task's parameter map and serializes the job to JSON. The job is handed to
 * XLibExecutor.syncExec, and any status other than SUCCESS is rethrown, so a normal return means
 * the job succeeded.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SplitWordsToMultiRows
{
  
  /**
   * 分词结果拆成多行：只有Map任务，读入数据后按分隔符拆分词列，<br />
   * 每个词与文档列一起输出为一行，不进行排序和合并。<br />
   * 
   * @throws Exception
   */
  public static void calc(String inputTableName, String[] inputPartitions, 
		  String docColName, String wordColName, String separator,
		  String outputTableName, String outputPartition) throws Exception
  {
	  // Passes a null listener, so both overloads share the same validation and job setup.
	  calc(inputTableName, inputPartitions, docColName, wordColName, separator,
			  outputTableName, outputPartition, null);
  }
  
  /**
   * 分词结果拆成多行：只有Map任务，读入数据后按分隔符拆分词列，<br />
   * 每个词与文档列一起输出为一行，不进行排序和合并。<br />
   * 
   * @throws Exception
   */
  public static void calc(String inputTableName, String[] inputPartitions, 
		  String docColName, String wordColName, String separator,
		  String outputTableName, String outputPartition, JobEventListener jel) throws Exception
  {
	  
	String jobName = "nlp_split_words_multirows_mr";
	  
	//检查所有输入的合法性：表格等
	if (null == inputTableName || inputTableName.isEmpty())
		throw new Exception("inputTableName is null or empty!");
	if (null == docColName || docColName.isEmpty())
		throw new Exception("docColName is null or empty!");
	if (null == wordColName || wordColName.isEmpty())
		throw new Exception("wordColName is null or empty!");
	if (null == outputTableName || outputTableName.isEmpty())
		throw new Exception("outputTableName is null or empty!");
	// A null separator passes this check; a separator longer than one character is rejected, as
	// the exception message states.
	if (null != separator && separator.length() > 1)
		throw new Exception("separator only support char !");

	OdpsTable inTable = new OdpsTable(inputTableName);
	Class[] colTypes = inTable.getTypes();
	String[] colNames = inTable.getColNames();

  	//检查wordColName的类型，如果不是strings则抱错
  	if (null == colNames || colNames.length == 0)
		throw new Exception("inputTableName's column number is zero!");
  	// Only the word column's type is checked; the document column may have any type, which is why
  	// its type is carried into the job below.
  	NLPUtil.checkType(inTable, new String[]{wordColName});
  	
	// The same index array limits which columns OdpsInputData reads, and element 0 is later read
	// as the document column's position in the table's full type list.
	int[] selectedColIndex = NLPUtil.getColIndex(colNames, docColName, wordColName);
	if(null == selectedColIndex || selectedColIndex.length == 0)
		throw new Exception("selectedColIndex's column number is zero!");
	
	OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, selectedColIndex);
	long rowSize = inputTableData.getRowSize();
	// A row count of zero or less aborts before any resources are estimated or a job is built.
	if (null == inputTableData || rowSize <= 0)
		throw new Exception(inputTableName + " does not have data!");

	int docColIndex = selectedColIndex[0];
	Class docColType = colTypes[docColIndex];
	DocInfo docInfo = new DocInfo();

	// An unknown document type falls back to "string". This matches the String.class fallback in
	// getOutputTableJson, so the declared type and the output column agree.
	if (docColType != null)
		docInfo.setDocColType(NLPUtil.getStringType(docColType));
	else
		docInfo.setDocColType("string");

	// The "splitmulti" mode selects the estimate. Its instance count becomes the task's scheduled
	// count, and its memory becomes each instance's memory.
	MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, "splitmulti");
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
   * Column 0 keeps the document column's name and its type, or String when the type is unknown;
   * column 1 is a string column named "word".
   */
  private static String getOutputTableJson(String outputTableName, String outputPartition, Class docColType, String docColName) throws Exception
  {
	  int outputCols = 2;
	  Class[] outputColTypes = new Class[outputCols];
	  if (null == docColType)
		{	outputColTypes[0] = String.class;	}
	  else
		{	outputColTypes[0] = docColType;	}
	  outputColTypes[1] = String.class;
	  
	  String[] outputColNames = new String [outputCols];
	  outputColNames[0] = docColName;
	  outputColNames[1] = "word";
	  
	  return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
  }
  
/**
 * Registers a single task under "MapTask" and adds no pipes, so no reduce stage follows. Each
 * value the worker needs goes into the task's Parameters map under the key strings declared below.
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
	final String	DocColType	=	"DocColType";
    final String	Separator	=	"Separator";

	FuxiJobNode mj = new FuxiJobNode();
	mj.Name = jobName;

	Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	String executableUri = "package://odps_xlib_mrd_b/nlp_split_words_multirows_mr";
	int usageCPU = 100;
	
    // the only task to run in MR
	FuxiTaskNode mapTask = new FuxiTaskNode();
	String mapTaskName = "SplitWordsToMultiRowsMapTask";
	// One variable feeds both the InstanceCount parameter and the scheduled instance count, so the
	// two cannot differ.
	int mapInstanceNum = instanceCount;

	mapTask.Parameters.put(InputTableJson, inputTableJson);
	mapTask.Parameters.put(InstanceCount, mapInstanceNum);
	mapTask.Parameters.put(DocColType, docInfo.getDocColType());
	mapTask.Parameters.put(OutputTableJson, outputTableJson);
	mapTask.Parameters.put(OutputPartition, outputPartition);

	mapTask.Parameters.put(Separator, separator);
	
	mapTask.InstanceCount = mapInstanceNum;
	mapTask.ExecutableUri = executableUri;
	mapTask.Resource.CPU = usageCPU;
	mapTask.Resource.Memory = usageMemory;
	mapTask.RetryTimes = 3;
	mapTask.TaskWorkerClassName = mapTaskName;
	mj.Description.Tasks.put("MapTask", mapTask);

	return new MRJson(gson.toJson(mj));
}  

}
