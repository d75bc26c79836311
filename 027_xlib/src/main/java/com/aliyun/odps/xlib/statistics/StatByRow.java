/*
 * Computes row-wise statistics over the numeric columns chosen from an ODPS table by submitting
 * one map-only Fuxi job and waiting for it to finish. calc first validates the table and the
 * selected columns, then turns them into index positions, an input-table JSON descriptor and an
 * output-table JSON descriptor whose schema comes from the requested functions. It then packs
 * these into a job JSON and runs it synchronously. When appendColNames is given, the job writes to
 * a temporary table instead. Afterwards the chosen original columns are joined with that result
 * into the real output table, and the temporary table is dropped.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.nlp.MRResourceEstimater;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class StatByRow {
	public StatByRow(){};
	
	/**
	 * Convenience overload that delegates with a null JobEventListener.
	 */
	public static void calc(String inputTableName, 
			String[] inputPartitions,
			String[] selectedColNames,
			String[] functions, 
			String outputTableName, 
			String outputPartition,
			String[] outputColNames,
			String[] appendColNames) throws Exception{
		calc(inputTableName, inputPartitions, selectedColNames,
				functions, outputTableName, outputPartition, 
				outputColNames, appendColNames, null);
	}
	/**
	 * 统计Table每一行(不包括字符串的列，只支持double/bigint类型字段的操作)
	 *@note 支持统计一行中所有double/bigint类型字段的countTotal \count \countMissValue \colNameOfMax \max \colNameOfMin \min \mean \sum \sum2 \sum3 \median \variance \standardDeviation 
	 *@param 
	 *   	inputTableName 输入的table名字
	 *   	inputPartitions 输入table的分区信息
	 *      selectedColNames 选中要统计的列名
	 *      functions 统计函数
	 *      outputTableName 输出的table名字
	 *      outputPartition 输出table的分区信息
	 *      outputColNames 自定义输出的Table中的列名
	 *      appendColNames 自定义输出的原表中列名
	 *@throws Exception
	 **/
	public static void calc(String inputTableName, 
			String[] inputPartitions,
			String[] selectedColNames,
			String[] functions, 
			String outputTableName, 
			String outputPartition,
			String[] outputColNames,
			String[] appendColNames,
			JobEventListener jel) throws Exception{
		// The same name is the job name, the last segment of the executable URI, and the prefix of
		// the failure message.
		final String jobName = "stat_by_row_mr";
		
		//输入参数检查
		if(null==inputTableName || inputTableName.isEmpty())
			throw new Exception("inputTableName is null or empty!");
		if(null==outputTableName || outputTableName.isEmpty())
			throw new Exception("outputTableName is null or empty!");
		
		// Reads the table schema; colTypes and colNames are parallel arrays indexed by column
		// position.
		OdpsTable inTable = new OdpsTable(inputTableName);
		Class[] colTypes = inTable.getTypes();
		String[] colNames = inTable.getColNames();
		if(null == colNames || colNames.length == 0)
			throw new Exception("inputTableName's column number is zero!");
		if(null == selectedColNames || selectedColNames.length == 0)
			throw new Exception("selectedColNames's column number is zero!");
		
		// Resolves names to positions in the order given; for example, colNames {id, a, b} with
		// selectedColNames {b, a} gives {2, 1}. It throws on an unknown name or a String column.
		int[] sci = getSelectedColIndex(colNames, colTypes ,selectedColNames);
		for(int i=0;i<sci.length;i++){
			// findIndex only rejects String, so this loop rejects every remaining non-numeric
			// type: only Double (double) and Long (bigint) columns pass.
			if(colTypes[sci[i]].equals(Double.class)||colTypes[sci[i]].equals(Long.class)){}
			else{
				throw new Exception("selectedColNames's only support double or bigint!");
			}
		}		
		// 输入表JSON串
		OdpsInputData inputTableData = new OdpsInputData(inputTableName,inputPartitions,sci);
	    if(null==inputTableData || inputTableData.getRowSize() <= 0)
	    	throw new Exception(inputTableName+" does not have data!");
	        
		boolean isAppend = false;
		// Stays false and is passed through to DataTools.appendColumns below.
		boolean autoRenameCol = false;
		String tempOutputTableName = outputTableName;
		// Appending needs a second step, so the job's output goes to a fresh temporary table and
		// the final table is written later.
		if(null != appendColNames && appendColNames.length > 0){
			tempOutputTableName = XLibSession.getTempTableName();
			isAppend = true;
		}
		
		// 输出表JSON串
		String outputTableJson = getOutputTableJson(functions, tempOutputTableName, outputPartition, outputColNames);
		// Instance count and per-instance memory are estimated from the input data and logged
		// before being placed in the task node.
		MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData,0,"statbyrow");
		int instanceCount = resource.instanceCount;
		int usageMemory = resource.usageMemory;
		System.out.println("instanceCount: "+instanceCount);
		System.out.println("usageMemory: "+usageMemory);
		String executableUri = "package://odps_xlib_mrd_b/"+jobName;
        String fuxiJobJson = getFuxiJobJson(jobName, 
        				executableUri, 
        				instanceCount,
        				usageMemory,
        				inputTableData.toJson(), 
        				outputTableJson,
        				outputPartition,
        				sci,
        				selectedColNames,
        				functions); 
        MRJson jsonMR = new MRJson(fuxiJobJson);
        // One-element holder that syncExec fills with the job's message, which is reported when
        // the status is not SUCCESS.
        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if(Instance.TaskStatus.Status.SUCCESS != result.getStatus())
        	throw new Exception(jobName+"@Run Failed : " + calcResult[0]);
        
        if(isAppend){
        	// Two inputs are merged in order: the original table limited to appendColNames under
        	// inputPartitions, then the temporary result with null column and partition
        	// selections; the merged rows go to outputTableName/outputPartition.
        	String[] inputTableNames = new String[]{inputTableName,tempOutputTableName};
			List<String[]> selectCols = new ArrayList<String[]>();
			selectCols.add(appendColNames);
			selectCols.add(null);
			List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
			inputPartitionsInfos.add(inputPartitions);
			inputPartitionsInfos.add(null);
			DataTools.appendColumns(
    				inputTableNames,
    				selectCols,
    				inputPartitionsInfos,
					autoRenameCol, 
					outputTableName, 
					outputPartition);
			OdpsTable.dropTempTable(tempOutputTableName);
        }
	}
	
	/**
	 * Linear scan that returns the first column whose name equals cName, so a duplicated column
	 * name resolves to its earliest position. It throws if the match is a String column or if no
	 * name matches.
	 */
	private static int findIndex(String[] colNames, Class[] colTypes, String cName) throws Exception{
		boolean isFind = false;
		int j=0;
		for (int i = 0; i < colNames.length; i++) {
			if (colNames[i].equals(cName)) {
				isFind = true;
				j = i;
				if (colTypes[i] == String.class) {
					throw new Exception("not support string type !");
				}
				break;
			}
		}
		if(!isFind){
			throw new Exception("selectedColName "+cName + "is not in inputTable");
		}else{
			return j;
		}
	}
	
	/**
	 * Maps every selected name through findIndex; a name repeated in the selection yields the same
	 * index twice.
	 */
	private static int[] getSelectedColIndex(String[] colNames, Class[] colTypes ,String[] sci) throws Exception{
		int n = sci.length;
		int[] j = new int[n];
		for (int i = 0; i < n; i++) {
			j[i] = findIndex(colNames,colTypes,sci[i]);
		}
		return j;
	}
    
    /**
     * Builds a job with a single task stored under the key MapTask. Its parameters carry the two
     * table descriptors, the instance count, the partition, and the selected names and indices as
     * Gson JSON arrays. The indices are stringified first, so {2, 1} becomes ["2","1"].
     */
    private static String getFuxiJobJson(String jobName, String executableUri, 
            int instanceCount, int usageMemory, 
            String inputTableJson, String outputTableJson, String outputPartition,
            int[] selectedColIndex, String[] selectedColNames, String[] functions) throws Exception {     
        String taskWorkerClassName = "StatByRowMapTask";

        String MapTask = "MapTask",
               InputTableJson = "InputTableJson",
               OutputTableJson = "OutputTableJson",
               InstanceCount = "InstanceCount",
               OutputPartition = "OutputPartition",
               SelectedColNames = "SelectedColNames",
               SelectedColIndex = "SelectedColIndex",
               Functions = "Functions";
        Gson gson = XLibConstant.GSON;
        
    	// CPU is fixed at 100 while memory comes from the estimate; a failed task is retried up to
    	// 3 times.
    	int usageCPU  = 100;

        FuxiJobNode fjn = new FuxiJobNode();
        fjn.Name = jobName;

        FuxiTaskNode taskNode = new FuxiTaskNode();
        taskNode.ExecutableUri = executableUri;
        taskNode.Resource.CPU = usageCPU;
        taskNode.Resource.Memory = usageMemory;
        taskNode.RetryTimes = 3;
        taskNode.TaskWorkerClassName = taskWorkerClassName;

        taskNode.InstanceCount = instanceCount;
        taskNode.Parameters.put(InputTableJson, inputTableJson);
        taskNode.Parameters.put(OutputTableJson, outputTableJson);
        taskNode.Parameters.put(InstanceCount, instanceCount);
        taskNode.Parameters.put(OutputPartition, outputPartition);
        taskNode.Parameters.put("/SetLimit/core", "unlimited");
        String[] selectedColIndexStr = new String[selectedColIndex.length];
        for(int i=0;i<selectedColIndex.length;i++){
        	selectedColIndexStr[i] = String.valueOf(selectedColIndex[i]);
        }
        taskNode.Parameters.put(SelectedColNames, gson.toJson(selectedColNames));
        taskNode.Parameters.put(SelectedColIndex, gson.toJson(selectedColIndexStr));
        // Functions is omitted when none are requested, which pairs with getOutputTableJson
        // falling back to its fixed 14-column schema.
        if(null != functions && functions.length > 0)
        	taskNode.Parameters.put(Functions, gson.toJson(functions));
        
        fjn.Description.Tasks.put(MapTask, taskNode);

        return gson.toJson(fjn);
    }
    
    /**
     * Derives the output schema. With no functions it uses all 14 statistics in a fixed order.
     * Otherwise it uses one column per function, in the same order, typed Long for the three
     * counts, String for colNameOfMax/colNameOfMin and Double for the rest. For example,
     * {"max","colNameOfMax"} gives max:Double and colNameOfMax:String.
     */
    private static String getOutputTableJson(
    		String[] functions, 
    		String outputTableName, 
    		String outputPartition,
    		String[] outputColNames)
    				throws Exception{
    	String[] colNames;
    	Class[] colTypes;
    	if(null==outputTableName || outputTableName.isEmpty()){
			throw new Exception("outputTableName is null!");
		}else if(null==functions || functions.length==0){
			// Types here line up position by position with the default names below and with the
			// required length of custom names.
			int cols = 14;
			colTypes = new Class[cols];
			colTypes[0] = Long.class; colTypes[1] = Long.class; colTypes[2] = Long.class; 
			colTypes[3] = String.class; colTypes[4] = Double.class;
			colTypes[5] = String.class; colTypes[6] = Double.class;
			colTypes[7] = Double.class; colTypes[8] = Double.class; colTypes[9] = Double.class;
			colTypes[10] = Double.class; colTypes[11] = Double.class; colTypes[12] = Double.class;
			colTypes[13] = Double.class;
			if(null==outputColNames || outputColNames.length == 0){
				colNames = new String[cols];
				colNames[0] = "countTotal"; colNames[1] = "count"; colNames[2] = "countMissValue";
				colNames[3] = "colNameOfMax"; colNames[4] = "max"; 
				colNames[5] = "colNameOfMin"; colNames[6] = "min";
				colNames[7] = "mean"; colNames[8] = "sum"; colNames[9] = "sum2"; 
				colNames[10] = "sum3"; colNames[11] = "median"; colNames[12] = "variance";
				colNames[13] = "standardDeviation";
			}else{
				// Custom names replace the defaults as is but must number exactly 14; their types
				// stay the fixed defaults above.
				if(outputColNames.length != cols)
					throw new Exception("outputColNames is error!");
				colNames = outputColNames;
			}
		}else{
			int cols = functions.length;
			if(null==outputColNames || outputColNames.length == 0){
				colNames = new String[cols];
				colTypes = new Class[cols];
				// Function names are matched case-sensitively; any name outside the 14 supported
				// ones aborts with an exception.
				for(int i=0;i<functions.length;i++){
					if(functions[i].equals("countTotal")){
						colNames[i] = "countTotal"; colTypes[i] = Long.class;
					}else if(functions[i].equals("count")){
						colNames[i] = "count";colTypes[i] = Long.class;
					}else if(functions[i].equals("countMissValue")){
						colNames[i] = "countMissValue"; colTypes[i] = Long.class;
					}else if(functions[i].equals("colNameOfMax")){
						colNames[i] = "colNameOfMax"; colTypes[i] = String.class;
					}else if(functions[i].equals("max")){
						colNames[i] = "max"; colTypes[i] = Double.class;
					}else if(functions[i].equals("colNameOfMin")){
						colNames[i] = "colNameOfMin"; colTypes[i] = String.class;
					}else if(functions[i].equals("min")){
						colNames[i] = "min"; colTypes[i] = Double.class;
					}else if(functions[i].equals("mean")){
						colNames[i] = "mean"; colTypes[i] = Double.class;
					}else if(functions[i].equals("sum")){
						colNames[i] = "sum"; colTypes[i] = Double.class;
					}else if(functions[i].equals("sum2")){
						colNames[i] = "sum2"; colTypes[i] = Double.class;
					}else if(functions[i].equals("sum3")){
						colNames[i] = "sum3"; colTypes[i] = Double.class;
					}else if(functions[i].equals("median")){
						colNames[i] = "median"; colTypes[i] = Double.class;
					}else if(functions[i].equals("variance")){
						colNames[i] = "variance"; colTypes[i] = Double.class;
					}else if(functions[i].equals("standardDeviation")){
						colNames[i] = "standardDeviation"; colTypes[i] = Double.class;
					}else{
						throw new Exception("Error: not support function "+functions[i]);
					}
				}
			}
			else{
				// Custom names must pair one-to-one with functions; only the types are derived
				// here, with the same mapping as above.
				if(outputColNames.length != cols)
					throw new Exception("length of outputColNames must be equal to length of functions!");
				colNames = outputColNames;
				colTypes = new Class[cols];
				for(int i=0;i<functions.length;i++)
					if(functions[i].equals("countTotal")){
						colTypes[i] = Long.class;
					}else if(functions[i].equals("count")){
						colTypes[i] = Long.class;
					}else if(functions[i].equals("countMissValue")){
						colTypes[i] = Long.class;
					}else if(functions[i].equals("colNameOfMax")){
						colTypes[i] = String.class;
					}else if(functions[i].equals("max")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("colNameOfMin")){
						colTypes[i] = String.class;
					}else if(functions[i].equals("min")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("mean")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("sum")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("sum2")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("sum3")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("median")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("variance")){
						colTypes[i] = Double.class;
					}else if(functions[i].equals("standardDeviation")){
						colTypes[i] = Double.class;
					}else{
						throw new Exception("Error: not support function "+functions[i]);
					}
			}
		}
		OdpsOutputData outputTableJson = null;
		// A non-empty partition becomes a single-element partition array; null or empty writes to
		// the table without a partition.
		if(null != outputPartition && !outputPartition.isEmpty())
			outputTableJson = new OdpsOutputData(outputTableName,new String[]{outputPartition},colNames,colTypes);
		else
			outputTableJson = new OdpsOutputData(outputTableName,colNames,colTypes);
		if(null == outputTableJson)
			throw new Exception("outputTableJson is null!");
		else
			return outputTableJson.toJson();
    }
    
}
