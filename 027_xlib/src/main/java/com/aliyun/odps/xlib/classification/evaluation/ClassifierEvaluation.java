/*
 * Measures how well predicted labels match true labels. evaluate and weightedEvaluate first join
 * the chosen columns of the reference and target tables side by side into a temporary compare
 * table with DataTools.appendTable. They then run SQL on it to count matches and totals, to build
 * a confusion matrix, or to sum weights per label pair. The compare table is dropped whether the
 * SQL succeeds or fails, and the error is rethrown. precision instead checks its inputs and runs a
 * MapReduce job whose single text result is parsed as a double.
 */
package com.aliyun.odps.xlib.classification.evaluation;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.TableUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassifierEvaluation {
	public static void evaluate(String realTagTableName,String realTagColName,String predictedTagTableName,String predictedTagColName) throws Exception{
		// This form fills only the totals table, in a temporary table that is dropped afterwards,
		// and builds no confusion matrix.
		String totalCountTableName=XLibSession.getTempTableName();
		evaluate(realTagTableName, realTagColName, predictedTagTableName, predictedTagColName, totalCountTableName, null);
		OdpsTable.dropTempTable(totalCountTableName);
	}
	/**
	 * labelColName为null时使用对应表的第一列
	 * @param referenceTableName 存放真实标记的表名
	 * @param referenceLabelColName 真实标记所在列的列名
	 * @param targetTableName 存放预测标记的表名
	 * @param targetLabelColName 预测标记所在列的列名
	 * @param totalOutputTableName if不为null,输出预测成功的总数量和总数量
	 * @param detailOutputTableName if不为null,输出预测结果的混淆矩阵
	 * @throws Exception 
	 */
	public static void evaluate(String referenceTableName,String referenceLabelColName,String targetTableName,String targetLabelColName, 
			String totalOutputTableName, String detailOutputTableName ) throws Exception{
		//check参数
		if(null!=totalOutputTableName && OdpsTable.exists(totalOutputTableName)){
			// Both output tables are checked before any table is created, so a name clash stops
			// the call before any work is done.
			throw new Exception("Table "+totalOutputTableName+" already exists");
		}
		if(null!=detailOutputTableName && OdpsTable.exists(detailOutputTableName)){
			throw new Exception("Table "+detailOutputTableName+ " already exists");
		}
		
		// A null column name falls back to the first column of that table.
		if(null==referenceLabelColName){
			OdpsTable t=new OdpsTable(referenceTableName);
			referenceLabelColName=t.getColNames()[0];
		}
		if(null==targetLabelColName){
			OdpsTable t=new OdpsTable(targetTableName);
			targetLabelColName=t.getColNames()[0];
		}
		
		String compareTableName=XLibSession.getTempTableName();//获取临时表名
		try{
		DataTools.appendTable(referenceTableName, new String []{referenceLabelColName}, targetTableName, new String []{targetLabelColName}, compareTableName);
		OdpsTable ot=new OdpsTable(compareTableName);
		// The appended table puts the reference label first and the target label second, so both
		// names are read by position instead of being rebuilt.
		String realTagColNameAfterAppend=ot.colNames[0];
		targetLabelColName=ot.colNames[1];
		
		if(null != totalOutputTableName){
			String colNames[] = {"item", "cnt"};
			Class  colTypes[] = {String.class, Long.class};
			OdpsTable.create(totalOutputTableName, colNames, colTypes);
			//计算预测成功的数量
			String sql="insert overwrite table "+totalOutputTableName+" select 'equal',count("+realTagColNameAfterAppend+") from "
					+compareTableName+" where "+realTagColNameAfterAppend+"="+targetLabelColName+";";
			//计算总数量
			sql+="insert into table "+totalOutputTableName+" select 'total',count("+realTagColNameAfterAppend+") from "+compareTableName+";";
			// The overwrite runs first and clears the table; the append then adds a second row.
			// With 10 rows of which 7 match, the table holds ('equal', 7) and ('total', 10). SQL
			// count skips null labels.
			SQLExecutor.execSQL(sql);
			
			// Reads the two count rows back; a count that is not an integer makes parseLong throw.
			OdpsTableInputStream oti=new OdpsTableInputStream(totalOutputTableName);
			ArrayList r=oti.getRecordTemplate();
			oti.read(r);
			Long.parseLong(String.valueOf(r.get(1)));
			
			oti.read(r);
			Long.parseLong(String.valueOf(r.get(1)));
						
			oti.close();
		}
		if(null != detailOutputTableName){
			OdpsTable t=new OdpsTable(compareTableName);
			Class realTagColType=t.getColClassByName(realTagColNameAfterAppend);
			Class predictedTagColType=t.getColClassByName(targetLabelColName);
			// The first output column keeps the caller's reference label name, while the second
			// takes the name of the appended target column.
			String colNames[] = {referenceLabelColName, targetLabelColName, "cnt"};
			Class  colTypes[] = {realTagColType, predictedTagColType, Long.class};
			OdpsTable.create(detailOutputTableName, colNames, colTypes);
			//计算混淆矩阵
			String sql="insert overwrite table "+detailOutputTableName+" select "+realTagColNameAfterAppend
					+", "+targetLabelColName+", count("+targetLabelColName+") from "+compareTableName+" group by "
					+realTagColNameAfterAppend+", "+targetLabelColName+";";
			SQLExecutor.execSQL(sql);
		}
		OdpsTable.dropTempTable(compareTableName);
		}catch(Exception e){
			OdpsTable.dropTempTable(compareTableName);
			throw e;
		}
	}
	
	/**
	 * 计算加权后的预测概率
	 * @param referenceTableName 存放真实标记的表名
	 * @param referenceLabelColName 真实标记所在列的列名
	 * @param referenceWeightColName 权重所在列的列名
	 * @param targetTableName 存放预测标记的表名
	 * @param targetProbilityColName 预测概率所在列的列名
	 * @param detailOutputTableName if不为null,输出预测结果的混淆矩阵
	 * @throws Exception
	 */
	public static void weightedEvaluate(String referenceTableName,String referenceLabelColName,String referenceWeightColName,String targetTableName,String targetProbilityColName, 
			String detailOutputTableName ) throws Exception{
		//check参数
		if(null != detailOutputTableName && OdpsTable.exists(detailOutputTableName)){
			throw new Exception("Table "+detailOutputTableName+ " already exists");
		}
		
		String compareTableName=XLibSession.getTempTableName();//获取临时表名
		try{
		if(null==referenceLabelColName){
			OdpsTable t=new OdpsTable(referenceTableName);
			referenceLabelColName=t.getColNames()[0];
		}
		
		// A weight column is required here; unlike the label columns, it has no first-column
		// fallback.
		if(null==referenceWeightColName){
			throw new Exception("referenceWeightColName is empty!");
		}
		
		if(null==targetProbilityColName){
			OdpsTable t=new OdpsTable(targetTableName);
			targetProbilityColName=t.getColNames()[0];
		}
		
		DataTools.appendTable(referenceTableName, new String []{referenceLabelColName,referenceWeightColName}, 
			targetTableName, new String []{targetProbilityColName}, compareTableName);
		new OdpsTable(compareTableName);
		// The compare table's names are formed from the prefixes left_ for reference columns and
		// right_ for target columns.
		String realTagColNameAfterAppend="left_"+referenceLabelColName;
		String weightTagColNameAfterAppend="left_"+referenceWeightColName;
		targetProbilityColName="right_"+targetProbilityColName;
		
		if(null != detailOutputTableName){
			OdpsTable t=new OdpsTable(compareTableName);
			Class realTagColType=t.getColClassByName(realTagColNameAfterAppend);
			Class predictedTagColType=t.getColClassByName(targetProbilityColName);
			String colNames[] = {referenceLabelColName, targetProbilityColName, "cnt"};
			// The cnt column takes the weight column's type, because it holds sums of weights and
			// not row counts.
			Class  colTypes[] = {realTagColType, predictedTagColType, t.getColClassByName(weightTagColNameAfterAppend)};
			OdpsTable.create(detailOutputTableName, colNames, colTypes);
			//计算加权的混淆矩阵
			String sql="insert overwrite table "+detailOutputTableName+" select "+realTagColNameAfterAppend
					+", "+targetProbilityColName+", sum("+weightTagColNameAfterAppend+") from "+compareTableName+" group by "
					+realTagColNameAfterAppend+", "+targetProbilityColName+";";
			SQLExecutor.execSQL(sql);
		}
		OdpsTable.dropTempTable(compareTableName);
		}catch(Exception e){
			OdpsTable.dropTempTable(compareTableName);
			throw e;
		}
	}
	
	public static double precision(String referenceTableName,String[] referencePartitions,String referenceLabelColName,String referenceWeightColName, 
			String targetTableName,String[] targetPartitions,String targetLabelColName, JobEventListener jel) throws Exception{
		 //A工程，用于标识算法
	    String projectName = "odps_xlib_mrd_b";    
	    //MR资源名等定义
	    String classFullName = "precision_mr";
	    String resURL = "package://" + projectName + "/" + classFullName;
	    
	    
	    //判空，判决抛异常
	    if(null == referenceTableName ||referenceTableName.isEmpty() || 
	    		null == referenceLabelColName || referenceLabelColName.isEmpty() ||
	    		null == targetTableName || targetTableName.isEmpty() || 
	    		null == targetLabelColName || targetLabelColName.isEmpty()){
	    	
	    	throw new Exception("invalid params. params value should not be emtpy");
	    }
	    
	    OdpsTable referenceMeta = new OdpsTable(referenceTableName);
	    OdpsTable targetMeta = new OdpsTable(targetTableName);
	    
	    // The two label columns must map to the same Java class, so a string label cannot be
	    // compared with a numeric one.
	    if(referenceMeta.getColClassByName(referenceLabelColName) != targetMeta.getColClassByName(targetLabelColName)){
	    	throw new Exception("Between the type of referenceLabel and the type of targetLabel must be consistent.");
	    }
	    
	    OdpsInputData referenceTableJson = new OdpsInputData(referenceTableName,referencePartitions,new String[]{referenceLabelColName});
	    OdpsInputData weightTableJson = null;
	    if(null != referenceWeightColName && !referenceWeightColName.isEmpty()){
	    	Class type = referenceMeta.getColClassByName(referenceWeightColName);
	    	// The weight column, when one is given, must be Double or Long, or the call fails
	    	// here.
	    	if(type == Double.class || type == Long.class){
	    		
	    	}else{
	    		throw new Exception("Weight supports only numeric types.");
	    	}
	    }
	    OdpsInputData targetTableJson = new OdpsInputData(targetTableName,targetPartitions,new String[]{targetLabelColName});
	    
	    // Rows are paired by position across the two tables, so their counts must match.
	    if(referenceTableJson.getRowSize()!=targetTableJson.getRowSize()){
	    	throw new Exception("The number of rows between referenceTable and target table must be equal.");
	    }
	    //MR参数指定
	    int instanceNum = ResourceEstimator.getInstanceNum(referenceTableJson.getRowSize()*referenceTableJson.getColSize(),false);
	    instanceNum = instanceNum > 20000?20000:instanceNum;
	    //设置instanceNum
	    if(null!=jel){
	    	// The listener is told the estimated instance count plus one.
	    	jel.setInstanceNum(instanceNum+1);
	    }
	    HashMap hm=new HashMap();
	    hm.put("LeftTable", referenceTableJson.toJson()); //referenceLabelColumn must be set
	    hm.put("RightTable",  targetTableJson.toJson());
	    
	    if(null != referenceWeightColName && !referenceWeightColName.isEmpty()){
	    	// LeftTable was serialized before this call, so it keeps the label column selection;
	    	// only WeightTable carries the weight column.
	    	referenceTableJson.setSelectedColsIndex(TableUtil.getSelectedColsIndex(referenceMeta, new String[]{referenceWeightColName}));
	    	hm.put("WeightTable", referenceTableJson.toJson()); //referenceWeight must be set
	    }
	    
	    MRJson jsonMR=MRJsonBuilder.getSMRJson(classFullName,resURL,instanceNum,1, hm, null, "PrecisionMapTask", "PrecisionReduceTask",100,800);
	    
	    String[] calcResult = new String[1];
	    // Runs the job to completion; calcResult[0] receives the job's text output, which becomes
	    // the error message on failure.
	    Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult,jel);
	    if(result.getStatus() == Instance.TaskStatus.Status.SUCCESS){
	    	
	    }else{
	    	throw new Exception(" "+calcResult[0]);
	    }
	  // On success the output must be numeric text, or Double.valueOf throws
	  // NumberFormatException.
	  return Double.valueOf(calcResult[0]);
	}
    
    
   
}
