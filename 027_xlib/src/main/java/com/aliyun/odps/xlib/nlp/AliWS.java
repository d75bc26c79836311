package com.aliyun.odps.xlib.nlp;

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
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Word segmentation over string columns of a table, run as a single map-only job.
 */
public class AliWS {

	/**
	 * The predict function for AliWS.
	 * 
	 * @param inputTableName
	 *            the name of input table
	 * @param inputPartitions
	 *            selected partitions of input table, could be null
	 * @param selectedColNames
	 *            names of selected colmuns of input Table to do segment(should
	 *            be String type)
	 * @param mParameters
	 *            the parameters of AliWS
	 * @param outputTableName
	 *            the name of output table
	 * @param outputPartition
	 *            the partition of output table, could be null
	 * @param appendColNames
	 *            need to append to output table, could be null
	 * @param outputColNames
	 *            String[], this column's name size equal to selectedColNames'
	 *            column's name size, if null, then the selected column names
	 *            with suffix "_seg" are used, else use the input param
	 * @throws Exception
	 */
	public static void segment(String inputTableName, String[] inputPartitions,
			String[] selectedColNames, Map<String, String> mParameters,
			String outputTableName, String outputPartition,
			String[] appendColNames, String[] outputColNames) throws Exception {

		// Same as the full overload with no job event listener.
		segment(inputTableName, inputPartitions, selectedColNames, mParameters,
				outputTableName, outputPartition, appendColNames,
				outputColNames, null);
	}

	/**
	 * The predict function for AliWS.
	 * 
	 * @param inputTableName
	 *            the name of input table
	 * @param inputPartitions
	 *            selected partitions of input table, could be null
	 * @param selectedColNames
	 *            names of selected colmuns of input Table to do segment(should
	 *            be String type)
	 * @param mParameters
	 *            the parameters of AliWS
	 * @param outputTableName
	 *            the name of output table
	 * @param outputPartition
	 *            the partition of output table, could be null
	 * @param appendColNames
	 *            need to append to output table, could be null
	 * @param outputColNames
	 *            String[], this column's name size equal to selectedColNames'
	 *            column's name size, if null, then the selected column names
	 *            with suffix "_seg" are used, else use the input param
	 * @throws Exception
	 */
	public static void segment(String inputTableName, String[] inputPartitions,
			String[] selectedColNames, Map<String, String> mParameters,
			String outputTableName, String outputPartition,
			String[] appendColNames, String[] outputColNames,
			JobEventListener jel) throws Exception {
		//jel:@description:jel can be used to get jobId which used to getResult
		String jobName = "aliws_predict_mr";
		if (null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("AliWS predict: inputTableName is null or empty!");
		}
		if (null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("AliWS predict: outputTableName is null or empty!");
		}
		// Runs first because it may rewrite path-like entries in mParameters before they are
		// copied into the job.
		checkParameters(mParameters);
		OdpsTable inTable = new OdpsTable(inputTableName);
		String[] colNames = inTable.getColNames();
		if ((null == colNames) || (colNames.length == 0)) {
			throw new Exception("AliWS predict: inputTableName's column number is zero!");
		}
		if ((null == selectedColNames) || (selectedColNames.length == 0)) {
			throw new Exception("AliWS predict: selectedColNames's column number is zero!");
		}
		// check if selectcolnames' type is string
		NLPUtil.checkType(inTable, selectedColNames);
		
		// Default output names append "_seg" per selected column, e.g. "title" becomes
		// "title_seg"; given names must match the selected count one to one.
		if( (null == outputColNames) || (outputColNames.length == 0) ) {
			outputColNames = new String[selectedColNames.length];
			for(int i = 0 ;  i < selectedColNames.length ; i++ ) {
				outputColNames[i] = selectedColNames[i] + "_seg";
			}
			
		} else {
			if (outputColNames.length != selectedColNames.length) {
				throw new Exception("AliWS predict: outputColNames.length not equal selectedColNames.length!");
			}
		}
		OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);
		// An empty input is refused rather than launching a job that writes nothing.
		if ((null == inputTableData) || inputTableData.getRowSize() <= 0) {
			throw new Exception(inputTableName +" does not have data!");
		}
		String inputTableJson = inputTableData.toJson();
		// when appending, write the segment result to a temp table first
		boolean autoRenameCol = false;  // Append Cols do not create new copy table
		String tempOutputTableName = outputTableName;
		boolean isAppend = false; // 是否append
		// With columns to append, the job writes to a temp table first, then a second step joins
		// the input's append columns with the segmented result into the real output.
		if (null != appendColNames && appendColNames.length > 0) {
			tempOutputTableName = XLibSession.getTempTableName();
			isAppend = true;
		}
		String outputTableJson = getOutputTableJson(tempOutputTableName, outputColNames,
				outputPartition);
		// do some estimate to fulfill with the resource
		MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(
				inputTableData, 
				314572800, // 300 MB
				"aliws");
		int instanceCount = resource.instanceCount;
		int usageMemory = resource.usageMemory;
		// set parameters
		String executableUri = "package://odps_xlib_mrd_b/" + jobName;
		String fuxiJobJson = getFuxiJobJson(mParameters, jobName, executableUri,
				instanceCount, usageMemory, inputTableJson, outputTableJson,
				outputPartition);

		MRJson jsonMR = new MRJson(fuxiJobJson);
		// A one-element array lets the executor hand back its result message for the error text.
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
		}
		if (isAppend) {
			
			String[] inputTableNames = {inputTableName, tempOutputTableName};
			List<String[]> selectCols = new ArrayList<String[]>();
			selectCols.add(appendColNames);
			// Null selection and partitions for the temp table mean all its columns and no
			// partition filter.
			selectCols.add(null);
			List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
			inputPartitionsInfos.add(inputPartitions);
			inputPartitionsInfos.add(null);
	
			DataTools.appendColumns(inputTableNames, selectCols, inputPartitionsInfos,
					autoRenameCol, outputTableName, outputPartition);
			// The temp table is dropped only on success; if the append step throws, it is left
			// behind.
			OdpsTable.dropTempTable(tempOutputTableName);
		}
	}
	
	/**
	 * check if string is an integer
	 * @param str the string to check
	 * @return true if the string parses as an int
	 */
	private static boolean isInteger(String str) {                        
	    try  
	    {  
	        Integer.parseInt(str);                      
	        return true;  
	    }  
	    catch(NumberFormatException e)  
	    {  
	        return false;                      
	    }
	}
	
	/**
	 * validate parameters
	 * @param mParameters
	 * @throws Exception
	 */
	private static void checkParameters(Map<String, String> mParameters)
			throws Exception {

		// Checks known keys against their allowed values; unknown keys pass through to the job
		// unchanged. A null map skips all checks.
		if (mParameters != null) {
			Set<Entry<String, String>> entrySet = mParameters.entrySet();//entry set
			Iterator<Entry<String, String>> it = entrySet.iterator();
			while (it.hasNext()) {// has next
				Entry<String, String> entry = it.next();
				String key = entry.getKey();//get key
				String value = entry.getValue();//get value
				// Throws NullPointerException if a known key maps to a null value.
				if (key.equals("Tokenizer")  && !value.equals("TAOBAO_CHN") ) {
					throw new Exception(key + " is invalid, it's value should be TAOBAO_CHN!");
				}
				if (key.equals("Language") && !value.equals("Chinese")) {
					throw new Exception(key + " is invalid, it's value should be Chinese!");
				}
				if (key.equals("SegmentAlgorithm")
						&& (!value.equals("CRF") && !value.equals("UNIGRAM"))) {
					throw new Exception(key + " is invalid, it's value should be one of [CRF, UNIGRAM]!");
				}
				
				if (key.equals("EnablePersonNameRetrieval") && (!value.equals("0")
						&& !value.equals("1") && !value.equals("2"))) {
					throw new Exception(key + " is invalid, it's value should be one of [0,1,2]!");
				}
				if (key.equals("SegTokenType") && (!value.equals("1")
						&& !value.equals("2") && !value.equals("3"))) {
					throw new Exception(key + " is invalid, it's value should be one of [1,2,3]!");
				}
				// Must parse as an int and be zero or more; e.g. "-1" and "abc" are both rejected.
				if (key.equals("NumberSplitLength")) {
					if (!isInteger(value)) {
						throw new Exception(value + " is invalid, it's value should be Integer !");
					}
					if (Integer.valueOf(value) < 0) {
						throw new Exception(value + " is invalid, it's value should be >= 0 !");
					}
				}
				if (key.equals("Enable") || key.equals("Enable")
						|| key.equals("EnableDfa")|| key.equals("EnablePerson")
						|| key.equals("EnableOrgnization")|| key.equals("EnableCorrect")
						|| key.equals("EnablePos")|| key.equals("EnableTelephoneRetrieval")
						|| key.equals("EnableTimeRetrieval")|| key.equals("EnableDateRetrieval")
						|| key.equals("EnableNumberLetterRetrieval") 
						|| key.equals("EnableChnNumMerge")|| key.equals("EnableNumMerge")
						|| key.equals("EnableChnTimeMerge")|| key.equals("EnableChnDateMerge")
						|| key.equals("EnableCrossSemanticRetrieval")
						|| key.equals("EnableNormalizedOutput")
						|| key.equals("EnableSemanticTagOutput") ) {
					// These switches accept only the exact lowercase strings "true" or "false".
					if (!value.equals("true") && !value.equals("false")) {
						throw new Exception(key + " is invalid, it's value should be true or false !");
					}
				}
				
				// Any caller value for these path keys is overwritten with fixed paths, and
				// EnableOrgnization is forced to "false" after its true/false check. Replacing the
				// value of an existing key is not a structural change, so iteration continues.
				if (key.equals("ConfPath")) {
					mParameters.put(key, "./AliTokenizer.conf");
				}
				if (key.equals("DataDir")) {
					mParameters.put(key, "/usr/local/libdata/AliWS/data/data_taobao");
				}
				if (key.equals("EnableOrgnization")) {
					mParameters.put(key, "false");
				}
				if (key.equals("UserDict")) {
					mParameters.put(key, "/usr/local/libdata/AliWS/data/data_taobao/ws-usr.dict");
				}
				if (key.equals("CorrectDict")) {
					mParameters.put(key, "/usr/local/libdata/AliWS/data/data_taobao/ws-correct.dict");
				}
				if (key.equals("CrossSemanticDict")) {
					mParameters.put(key, "/usr/local/libdata/AliWS/data/data_taobao/ws-cross-semantic-retrieval.dict");
				}
			}
		}
		
	}
	
	/**
	 * generate a Json of Fuxi Job
	 * 
	 * @param mParameters
	 *            the Paramets of algorithm
	 * @param jobName
	 *            the Name of Fuxi Job
	 * @param executableUri
	 *            the Uri of algorithm
	 * @param instanceCount
	 *            the count of Instance
	 * @param usageMemory
	 *            the Memory
	 * @param idx1InputTableJson
	 *            the Json of inputTable
	 * @param idx2OutputTableJson
	 *            the Json of Output Table
	 * @param outputPartition
	 *            the Partition of output Table
	 * @return the Json of the Fuxi Job
	 * @throws Exception
	 */
	private static String getFuxiJobJson(Map<String, String> mParameters,
			String jobName, String executableUri, int instanceCount,
			int usageMemory, String idx1InputTableJson,
			String idx2OutputTableJson, String outputPartition)
			throws Exception {
		String taskWorkerClassName = "AliwsMapTask";
		String MapTask= "MapTask";
		String InputTableJson= "InputTableJson";
		String OutputTableJson= "OutputTableJson";
		String InstanceCount= "InstanceCount";
		String OutputPartition= "OutputPartition";
		Gson gson = XLibConstant.GSON;
		// Each instance requests 100 CPU units and up to 3 retries.
		int usageCPU = 100;
		FuxiJobNode fjn = new FuxiJobNode();//new fuxi job model
		fjn.Name = jobName;// set the job name
		FuxiTaskNode taskNode = new FuxiTaskNode();
		taskNode.ExecutableUri = executableUri;// set the executable url
		taskNode.Resource.CPU = usageCPU;// set the CPU
		taskNode.Resource.Memory = usageMemory;// set the Memory
		taskNode.RetryTimes = 3;// set the RetryTimes
		taskNode.TaskWorkerClassName = taskWorkerClassName;// set the TaskWorkerClassName
		taskNode.InstanceCount = instanceCount;// set the Instance count
		taskNode.Parameters.put(InputTableJson, idx1InputTableJson);// set the InputTableJson
		taskNode.Parameters.put(OutputTableJson, idx2OutputTableJson);// set the OutputTableJson
		taskNode.Parameters.put(InstanceCount, instanceCount);// set the Instance count
		taskNode.Parameters.put(OutputPartition, outputPartition);// set partition
		// Fixed settings are put first, so a caller parameter with the same key replaces them in
		// the loop below.
		taskNode.Parameters.put("/SetLimit/core", "unlimited");//dump core
		
		
		if(mParameters != null){//traverse the map
			Set<Entry<String, String>> entrySet = mParameters.entrySet();
			Iterator<Entry<String, String>> it = entrySet.iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				taskNode.Parameters.put(key, value);
			}
		}
		// The single task is stored under the key "MapTask".
		fjn.Description.Tasks.put(MapTask, taskNode);
		return gson.toJson(fjn);
	}

	/**
	 * generate the Json of the output table, all columns typed as String
	 * @param outputTableName
	 * @param inputColNames
	 * @param outputPartition
	 * @return the Json of the output table
	 * @throws Exception
	 */
	private static String getOutputTableJson(String outputTableName,
			String[] inputColNames, String outputPartition) throws Exception {
		// check the parameters
		if (null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}

		// Every output column is typed String, regardless of the input column types.
		String[] colNames = inputColNames;
		// set the type of ouput, set it all string TYPE
		Class[] colTypes = new Class[colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			colTypes[i] = String.class;
		}

		OdpsOutputData outputTableJson = null;
		// A null or empty partition writes the table without a partition.
		if ((null != outputPartition) && (!outputPartition.isEmpty())) {
			outputTableJson = new OdpsOutputData(outputTableName,
					new String[] { outputPartition }, colNames, colTypes);
		} else {
			outputTableJson = new OdpsOutputData(outputTableName, colNames,
					colTypes);
		}
		if (null == outputTableJson) {
			throw new Exception("outputTableJson is null!");
		}
		return outputTableJson.toJson();
	}

	
}
