/*
 * Runs AliParser word segmentation over chosen text columns of an input table as a distributed MR
 * job and waits for the outcome. The full overload checks the table names, column presence and the
 * selected columns' types, and fills in default output names. It then lays out the input as the
 * selected columns followed by the append columns and records where each append column sits. From
 * that layout it builds the input and output table descriptions and packs them with the model name
 * and column counts into a parameter map. The map is turned into a job description and run, and
 * any failed check or unsuccessful job raises an exception.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Title:AliParser
 * @Description:AliParser , runs AliParser word segmentation as an MR job
 */

public class AliParser {

	/**
	 *
	 * @param inputTableName
	 *            输入表
	 * @param inputPartitions
	 *            输入表的分区list
	 * @param selectedColNames
	 *            输入表的字段名称list
	 * @param outputTableName
	 *            输出表name
	 * @param outputPartition
	 *            输出表的分区
	 * @param appendColNames
	 *            输入表附带列的字段名称list
	 * @param outputColNames
	 *            输出表的字段名称list
	 * @param paserType
	 *            分词模型名称
	 * @throws Exception
	 *             所有报错信息都会抛出
	 */
	public static void parser(String inputTableName, String[] inputPartitions,
			String[] selectedColNames, String outputTableName,
			String outputPartition, String[] appendColNames,
			String[] outputColNames, String paserType) throws Exception {
		// Same as the full overload, with no job event listener.
		parser(inputTableName, inputPartitions, selectedColNames,
				outputTableName, outputPartition, appendColNames,
				outputColNames, paserType, null);
	}

	/***
	 *
	 * @param inputTableName
	 *            输入表
	 * @param inputPartitions
	 *            输入表的分区list
	 * @param selectedColNames
	 *            输入表的字段名称list
	 * @param outputTableName
	 *            输出表name
	 * @param outputPartition
	 *            输出表的分区
	 * @param appendColNames
	 *            输入表附带列的字段名称list
	 * @param outputColNames
	 *            输出表的字段名称list
	 * @param paserType
	 *            分词模型名称
	 * @param jel
	 *            jobEventListener 可为null
	 * @throws Exception
	 *             所有报错信息都会抛出
	 */
	public static void parser(String inputTableName, String[] inputPartitions,
			String[] selectedColNames, String outputTableName,
			String outputPartition, String[] appendColNames,
			String[] outputColNames, String paserType, JobEventListener jel)
			throws Exception {
		String jobName = "aliparser_predict_mr";
		// Both table names must be non-empty before any table metadata is read.
		if (null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("AliParser predict: inputTableName is null or empty!");
		}
		if (null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("AliParser predict: outputTableName is null or empty!");
		}
		OdpsTable inTable = new OdpsTable(inputTableName);
		String[] colNames = inTable.getColNames();
		// An input table with no columns is rejected before the selected columns are compared
		// against it.
		if (null == colNames || colNames.length == 0) {
			throw new Exception("AliParser predict: inputTableName's column number is zero!");
		}

		if (null == selectedColNames || selectedColNames.length == 0) {
			throw new Exception("AliParser predict: selectedColNames's column number is zero!");
		}
		// 判断分词选择列的类型
		NLPUtil.checkType(inTable, selectedColNames);

		// 判断outputColNames是否存在
		if (null != outputColNames && outputColNames.length != 0) {
			// Given output names pair one-to-one with the selected columns, so the two counts must
			// match.
			if (outputColNames.length != selectedColNames.length) {
				throw new Exception(
						"AliWS predict: outputColNames.length not equal selectedColNames.length!");
			}
		} else {
			// Without output names, each selected column gets a suffixed name; for example, title
			// becomes title_seg.
			outputColNames = new String[selectedColNames.length];
			for (int i = 0; i < selectedColNames.length; i++) {
				outputColNames[i] = selectedColNames[i] + "_seg";
			}
		}

		List<String> inputDataColList = Arrays.asList(inTable.getColNames()); // the columns of inputTable
		List<String> featureList = Arrays.asList(selectedColNames); // selected columns
		// Every selected column must exist in the input table; order and repeats are not checked
		// here.
		if (!inputDataColList.containsAll(featureList)) {
			throw new Exception(" inputTableName column not contain selectedColNames!");
		}

		// The insertion-ordered set fixes the column order read from the input and drops repeats,
		// so a column both selected and appended appears once, at its selected position.
		Set<String> inputColSet = new LinkedHashSet<String>(); // selected columns followed by append columns
		List<String> appendList = new ArrayList<String>(); // append columns
		appendList = Arrays.asList(appendColNames);
		if (!inputDataColList.containsAll(appendList)) {
			throw new Exception(" inputTableName column not contain append column!");
		}
		inputColSet.addAll(featureList);
		inputColSet.addAll(appendList);

		List<Integer> appendID = new LinkedList<Integer>();
		inputDataColList = new ArrayList<String>();
		inputDataColList.addAll(inputColSet);

		// Each append column's id is its index in the combined order; for example, selected
		// [title, body] and append [id, title] give columns [title, body, id] and ids [2, 0].
		for (String appendColumn : appendList) {
			appendID.add(inputDataColList.indexOf(appendColumn));
		} // assign column id of each append column

		//添加输入输出属性
		OdpsInputData inputTableData = new OdpsInputData(inputTableName,inputPartitions, inputDataColList.toArray(new String[inputDataColList.size()]));
		// The job is not started when the table or the given partitions yield no rows.
		if (null == inputTableData || inputTableData.getRowSize() <= 0) {
			throw new Exception(inputTableName + " does not have data!");
		}

		String inputTableJson = inputTableData.toJson();

		OdpsOutputData outputTableJson = null;
		if (null != outputTableName && !outputTableName.isEmpty()) {

			// 输出表先是分词结果列，后是原样输出的附带列
			String[] newOutputColNames = new String[selectedColNames.length
					+ appendColNames.length];
			// Output columns are the segment names followed by the append names; the second loop
			// can offset by outputColNames.length because by now it equals
			// selectedColNames.length.
			for (int i = 0; i < selectedColNames.length; i++) {
				newOutputColNames[i] = outputColNames[i];
			}
			for (int i = 0; i < appendColNames.length; i++) {
				newOutputColNames[i + outputColNames.length] = appendColNames[i];
			}

			// Segmented columns are typed as strings, while each append column keeps its input
			// type, so two selected and two append columns give String, String, then the two
			// append columns' input types.
			Class[] colTypes = new Class[newOutputColNames.length];
			for (int i = 0; i < selectedColNames.length; i++) {
				colTypes[i] = String.class;
			}
			for (int i = 0; i < appendColNames.length; i++) {
				colTypes[i + selectedColNames.length] = inTable
						.getColClassByName(appendColNames[i]);
			}
			// A partition is passed only when one is given; otherwise the output is described
			// without one.
			if (null != outputPartition && !outputPartition.isEmpty()) {
				outputTableJson = new OdpsOutputData(outputTableName,
						new String[] { outputPartition    }, newOutputColNames,
						colTypes);
			} else {
				outputTableJson = new OdpsOutputData(outputTableName,
						  newOutputColNames, colTypes);
			}
		} else {
			throw new Exception("outputTableName is null!");
		}

		if (null == outputTableJson) {
			throw new Exception("outputTableJson is null!");
		}

		MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData,
				300 * 1024 * 1024, "aliparser");
		// The same fixed count goes into the parameter map and into the job description builder.
		int instanceCount = 4; // 指定分布式任务的Instance个数
		int usageMemory = resource.usageMemory;
		String resultTableJsonStr = outputTableJson.toJson();
		Map map = new HashMap();

		map.put("OutputTable", resultTableJsonStr); // 输出表
		map.put("analysistype", paserType); // 分词模型
		// These counts and the column lists below describe the input layout built above: segmented
		// columns first, then append columns.
		map.put("analysisColNumber", selectedColNames.length); // 进行分词操作的字段数
		map.put("signalColumnsize", appendColNames.length); // 输入表附加列数
		map.put("instanceCount", instanceCount); // instance个数
		map.put("InputTable", inputTableJson);

		// 以下信息设置是上面input表的参数
		map.put("featureColumns", XLibConstant.GSON.toJson(featureList));
		// The feature names and the append column ids are serialized as JSON arrays with the
		// shared Gson instance.
		map.put("appendColIds", XLibConstant.GSON.toJson(appendID));

		// 获取mrjar的url
		String executableUri = "package://odps_xlib_mrd_b/aliparser";
		MRJson jsonMR = MRJsonBuilder.getAliParserMRJson("aliparser_predict_mr",
				instanceCount, executableUri, map);
		String[] calcResult = new String[1];
		// calcResult is a one-element array handed to the executor, and its first element is read
		// into the failure message below; jel may be null.
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);

		// Any status other than success becomes an exception, so a normal return means the job
		// completed.
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception("aliparser_predict_mr@Run Failed : "
					+ calcResult[0]);
		}

	}
}
