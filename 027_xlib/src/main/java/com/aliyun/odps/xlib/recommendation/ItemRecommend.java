/*
 * Builds item-to-item recommendations by running two synchronous MapReduce jobs on ODPS. etrec
 * validates its arguments and runs prepareData, which turns the (user, item[, value]) input into a
 * temporary table with the user in the first column and strings in the rest. It then runs runETRec
 * on that table to write item_id and rec_items rows. The temporary table name links the two jobs,
 * and it is dropped in a finally block whether either job succeeds or fails. The input row count
 * from prepareData is passed on as nonZeroNum and sets the instance count of the second job.
 */
package com.aliyun.odps.xlib.recommendation;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.HashMap;
import java.util.Map;

public class ItemRecommend {
	private static final String DeFaultItemValueDelimiter = ",";
	private static final String DeFaultItemDelimiter = ":";
	/**
	 * Variable names compiled with the user-defined norm expression; DotVals and SimVals do the
	 * same for the dot and similarity expressions.
	 */
	private static final String NomVals[] = new String[]{"valueI", "size"};
	private static final String DotVals[] = new String[]{"valueJ", "valueI", "size"};
	private static final String SimVals[] = new String[]{"sumNormI", "sumNormJ", "sumDotIJ"};
	
	/**
	 * Used when etrec receives a null similarity type.
	 */
	private static final SimilarityType DeFaultSimilarityType = SimilarityType.wbcosine;
	
	public static enum SimilarityType {
	   jaccard, wbcosine, asymcosine, userdefined
	}
	
	public static void etrec(
			String inputTableName,
			String[] inputPartitions,
			String[] inputColNames, //user, item, value
			String outputTableName,
			String outputPartition, 
			String operator,
			int minUserBehavior,
			int maxUserBehavior,
			int topN,
			String itemValueDelimiter,
			String itemDelimiter,
			boolean isAscii,
			SimilarityType similarityType,
			String normExpression, //for user defined		
			String dotExpression, //for user defined
			String similarityExpression, //for user defined
			double alpha, //for asymcosine
			double localWeight //for asymcosine
			) throws Exception {
		// A null or empty delimiter falls back to the default, except in ASCII mode, where a
		// numeric code has to be given explicitly.
		if(itemValueDelimiter == null || itemValueDelimiter.isEmpty()) {
			if(isAscii) {
				throw new Exception("Argument is contradictory.");
			} else {
				itemValueDelimiter = DeFaultItemValueDelimiter;
			}
		} 
		
		if(itemDelimiter == null || itemDelimiter.isEmpty()) {
			if(isAscii) {
				throw new Exception("Argument is contradictory.");
			} else {
				itemDelimiter = DeFaultItemDelimiter;
			}
		}
		
		if(isAscii) {
			// In ASCII mode each delimiter is a decimal character code, so "44" becomes ","; a
			// non-numeric value throws NumberFormatException.
			itemValueDelimiter = String.valueOf((char)(Integer.valueOf(itemValueDelimiter).intValue()));
			itemDelimiter = String.valueOf((char)(Integer.valueOf(itemDelimiter).intValue()));
		} else {
			// In plain mode each delimiter must be exactly one character, such as the defaults ","
			// and ":".
			if(itemValueDelimiter.length() != 1) {
				throw new Exception("The length of itemValueDelimiter must be 1.");
			}
			if(itemDelimiter.length() != 1) {
				throw new Exception("The length of itemDelimiter must be 1.");
			}
		}
		
		// The name is obtained before the try block so that the finally clause can drop the table
		// even if prepareData throws.
		String tempTableName = XLibSession.getTempTableName();
		
		// An empty or missing column list means all columns of the input table, which must then
		// number 2 or 3.
		if(inputColNames == null || 0 == inputColNames.length) {
			 OdpsTable inputTableMeta = new OdpsTable(inputTableName);
			 inputColNames = inputTableMeta.getColNames();
		}
		
        if(inputColNames == null || (inputColNames.length != 3 && inputColNames.length != 2)) {
            throw new Exception("The size of input column names must be 2 or 3.");
        }				

		// Both bounds must be at least 2 here. The rule that min is below max is checked only
		// later, in runETRec, after the prepare job has already run.
		if(minUserBehavior < 2) {
			throw new Exception("Min user behavior must be greater or equal than 2.");
		}
		
        if(maxUserBehavior < 2) {
            throw new Exception("Max user behavior must be greater than 2.");
        }
        
		if(maxUserBehavior > 100000) {
			throw new Exception("Max user behavior must be less than 100000.");
		}
		
		
		if(topN <= 0 || topN > 10000) {
			throw new Exception("TopN should between 1 to 10000.");
		}
		
		if(null == similarityType) {
			similarityType = DeFaultSimilarityType;
		}

		// The user-defined type needs all three expressions. The serializedCreate results are
		// discarded here; runETRec repeats the same calls and passes their output to the job.
		if(SimilarityType.userdefined == similarityType) {
            if(normExpression == null || normExpression.isEmpty() ||
                    dotExpression == null || dotExpression.isEmpty() ||
                    similarityExpression == null || similarityExpression.isEmpty()) {
                    throw new Exception("userdefined expression should not be empty.");
            }
            LogicFuncUtil.serializedCreate(normExpression, ItemRecommend.NomVals);
            LogicFuncUtil.serializedCreate(dotExpression, ItemRecommend.DotVals);
            LogicFuncUtil.serializedCreate(similarityExpression, ItemRecommend.SimVals);
	    }		
				
		try{			
			// The min and max user behavior values become the item list length limits of the
			// prepare job. The returned row count is later used to size the second job.
			long nonZeroNum = prepareData(inputTableName, inputPartitions, inputColNames, 
			        tempTableName, operator, minUserBehavior, maxUserBehavior, itemValueDelimiter, itemDelimiter);			

			OdpsTable tempTableMeta = new OdpsTable(tempTableName);
			// The prepared table needs its user column plus at least one item column.
			if(tempTableMeta.getColNum() < 2) {
				throw new Exception("Prepare data error.");
			}
			
			
			// Column 0 holds the user and is skipped, so with 1024 prepared columns the job reads
			// the 1023 names col1 to col1023.
			String[] colNames = new String[tempTableMeta.getColNum() - 1];
			for(int i = 1; i < tempTableMeta.getColNum(); i++) {
				colNames[i - 1] = tempTableMeta.getColNames()[i];
			}
			
            runETRec(tempTableName, null, colNames, 
                    minUserBehavior, maxUserBehavior, topN, 
                    nonZeroNum, /*total nonZeroNum*/
                    outputTableName, outputPartition, 
                    itemValueDelimiter, itemDelimiter,
                    similarityType,
                    normExpression,
                    dotExpression,
                    similarityExpression,
                    alpha,
                    localWeight);
		} catch (Exception ex) {
			// Exceptions are rethrown unchanged; only the temporary table cleanup is added.
			throw ex;
		} finally {
			OdpsTable.dropTempTable(tempTableName);
		}

	}
	
	/**
	 * Maps the operator name to the numeric code sent to the reduce task, ignoring case and
	 * surrounding spaces, so " MAX " gives 4. A null name throws NullPointerException at trim.
	 */
	private static int string2Operator(String operatorStr) throws Exception {
		operatorStr = operatorStr.trim().toLowerCase();
		if(operatorStr.equals("add")) {
			return 1;
		}
		else if(operatorStr.equals("mul")) {
			return 2;
		}
		else if(operatorStr.equals("min")) {
		    return 3;
		}
        else if(operatorStr.equals("max")) {
            return 4;
        }
		else {
			throw new Exception("Unsupport operator.");
		}	
	}
	
	/* 
	 * Prepare Data for processing later,which will combine input rows with same user & item into one row.
	 * Input table should like (user, item, value) or (user, item),the value col type must be Long or Double. 
	 * Output table is (user,item1,item2,..) 
	 * Return value is the input row count.
	 * Note : the value filling is 1.0, the number of output cols is 1024.
	 */
	public static long prepareData(String inputTableName, String[] inputPartitions,
			String[] inputColNames, String outputTableName, 
			String operator, long minItemListLength, 
			long maxItemListLength, String itemValueDelimiter, 
			String itemDelimiter) throws Exception {
		
		//check input
		if(inputTableName == null || inputTableName.isEmpty()) {
			throw new Exception("Input table name can not be empty.");
		}
		
		// Unlike etrec, only a null list, not an empty one, falls back to the table's columns.
		if(inputColNames == null) {
			OdpsTable inputTableMeta = new OdpsTable(inputTableName);
			inputColNames = inputTableMeta.getColNames();
		}
		
		if(inputColNames == null ||
				(inputColNames.length != 3 && inputColNames.length != 2)) {
			throw new Exception("The number of input column must be 2 or 3.");
		}
		
		if(outputTableName == null || outputTableName.isEmpty()) {
			throw new Exception("Output table name can not be empty.");
		}
		
		if(maxItemListLength <= 0) {
			throw new Exception("Item list length must be greate than 0.");
		}
		
		// A minimum of 0 is accepted here, although etrec already requires at least 2.
		if(minItemListLength < 0) {
			throw new Exception("Min item list length must be greate or equal than 0.");
		}
		// Value written for each item, which matters when the input has no value column.
		double defaultValueD = 1.0;
        defaultValueD = 1.0;
		//get table meta from input table
		OdpsTable inputTableMeta = new OdpsTable(inputTableName);
		
		Class userType = inputTableMeta.getColClassByName(inputColNames[0]);
		Class itemType = inputTableMeta.getColClassByName(inputColNames[1]);
		// The type string holds only the user and item types. The optional value column is only
		// checked to be Long or Double.
		String inputColTypesStr = "";				
		inputColTypesStr += TypeConvert.classToString4Job(userType);
		inputColTypesStr += ",";
		inputColTypesStr += TypeConvert.classToString4Job(itemType);
		if(inputColNames.length == 3) {			
			Class valueType = inputTableMeta.getColClassByName(inputColNames[2]);
			if(valueType != Double.class && valueType != Long.class) {
				throw new Exception("Value type must be numberic.");
			}
		}

	    OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, inputColNames);	    
		// An empty input fails before any job is submitted.
		if(inputTableJson.getRowSize() <= 0) {
			throw new Exception("Input table is empty in prepare.");
		}
		
		
		// The output width is fixed: col0 takes the user column's type, and col1 to col1023 are
		// String.
		final int OUTCOLNUM = 1024;		
		String[] outputColNames = new String[OUTCOLNUM];
		Class[] outputColTypes = new Class[OUTCOLNUM];
		
		for(int i = 0; i < OUTCOLNUM; i++) {
			outputColNames[i] = "col" + String.valueOf(i);
			if(i == 0) {
				outputColTypes[i] = userType;
			}
			
			else {
				outputColTypes[i] = String.class;
			}
		}		
		OdpsOutputData outputTableJson = new OdpsOutputData(outputTableName, 
				outputColNames, outputColTypes);
		
		//get mapTaskNum & reduceTaskNum
		double dataSize = inputTableJson.getRowSize() * inputTableJson.getColSize() * 8L * 2L;
		int mapInstanceNum = ResourceEstimator.getInstanceNum(dataSize, false);
		// Map count is capped at 20000, and the reducer count equals the map count.
		if(mapInstanceNum > 20000) {
			mapInstanceNum = 20000;
		}
		int reduceInstanceNum = mapInstanceNum; 

		// The same hash flag goes to both the map and reduce tasks.
		int isUsingHash = 1; 
		
		
		HashMap hm = new HashMap();
		HashMap hr = new HashMap();
		
		hm.put("InputTable", inputTableJson.toJson());
		hm.put("HashType",String.valueOf(0));
		hm.put("IsTrim",String.valueOf(1));
		hm.put("ValueFilling", String.valueOf(defaultValueD));
		hm.put("IsUsingHash",String.valueOf(isUsingHash));		
		
		hr.put("OutputTable",outputTableJson.toJson());
		hr.put("OutColNum", OUTCOLNUM);
		hr.put("ColTypes",inputColTypesStr);
		hr.put("ItemDelimiter",itemDelimiter);
		hr.put("ItemValueDelimiter",itemValueDelimiter);
		hr.put("DefaultValue", String.valueOf(defaultValueD));
		hr.put("Operator", String.valueOf(string2Operator(operator)));
		hr.put("MaxItemListLength", String.valueOf(maxItemListLength));
		// The second limit is 20 times the maximum, so 1000 gives 20000.
		hr.put("MaxItemListLengthL", String.valueOf(maxItemListLength * 20));
		hr.put("MinItemListLength", String.valueOf(minItemListLength));
		hr.put("IsUsingHash",String.valueOf(isUsingHash));
		
		
		MRJson mrJson = MRJsonBuilder.getSMRJson("item_recommend_prepare",
				"package://odps_xlib_mrd_a/etrec_prepare_mr",
				mapInstanceNum,
				reduceInstanceNum,
				hm,
				hr,
				"UserItemMapTask",
				"UserItemReduceTask");

		//run job
		String[] calcResult = new String[1];
		// Blocks until the job ends; calcResult[0] receives the job message used in the failure
		// text.
		Instance.TaskStatus result = XLibExecutor.syncExec(mrJson, calcResult);
		boolean isSuccess = result.getStatus() == Instance.TaskStatus.Status.SUCCESS; 		
		
		if(isSuccess) {
			// The result is the input row count, not a count produced by the job.
			return inputTableJson.getRowSize();
		} else {
			throw new Exception("Prepare data fail: " + calcResult[0]);
		}
		
	}	
	
	/**
	 * Convenience overload: it uses wbcosine, empty expressions, zero alpha and localWeight, and
	 * nonZeroNum -1, so the instance count is estimated from the row count.
	 */
	@SuppressWarnings("unchecked")
	public static void runETRec(String inputTableName, 
			String[] inputPartitions,
			String[] inputColNames,
			int minUserBehavior, 
			int maxUserBehavior, 
			int topN, 
			String outputTableName,			 
			String outputPartition,
			String itemValueDelimiter,
			String itemDelimiter
			) throws Exception
	{
	    runETRec(inputTableName, inputPartitions, inputColNames,
	            minUserBehavior,
	            maxUserBehavior,
	            topN,
	            -1L,
	            outputTableName,
	            outputPartition,
	            itemValueDelimiter,
	            itemDelimiter,
	            SimilarityType.wbcosine,
	            "", "", "", 0.0, 0.0);
	    
	}
	
	public static void runETRec(
			String inputTableName, 
			String[] inputPartitions, 
			String[] inputColNames,
			int minUserBehavior, 
			int maxUserBehavior, 
			int topN, 
			long nonZeroNum,
			String outputTableName, 
			String outputPartition,
			String itemValueDelimiter, 
			String itemDelimiter,
			SimilarityType similarityType,
			String normExpression, //for user defined
			String dotExpression,//for user defined
			String similarityExpression,//for user defined
			double alpha,//for asymcosine
			double localWeight//for asymcosine
			) throws Exception {

        OdpsInputData inputTable = new OdpsInputData(inputTableName, 
            inputPartitions, inputColNames);
    		
	    if(inputTable.getRowSize() <= 0) {
	        throw new Exception("Input user vector is empty!");
	    }
	    
		// The minimum must be strictly below the maximum, so 2 and 2 are rejected.
		if(minUserBehavior < 0 || maxUserBehavior < 0 || minUserBehavior >= maxUserBehavior) {
		    throw new Exception("Para minUserBehavior or maxUserBehavior is error!");
		}
		if(topN <= 0 || topN > 10000) {
			throw new Exception("Para topN should between 1 to 10000!");
		}
		
		//output table
        OdpsOutputData outputTable = null;
        // With no partition the job gets an empty partition string. Otherwise the partition spec
        // is trimmed and lowercased before use in both the table descriptor and the map.
        if (outputPartition == null || outputPartition.isEmpty()) {
            outputPartition = "";
            outputTable = new OdpsOutputData(outputTableName,
                new String[] { "item_id", "rec_items" },
                new Class[] { String.class, String.class });
        } else {
            outputPartition = outputPartition.trim().toLowerCase();
            outputTable = new OdpsOutputData(outputTableName,
                new String[] { outputPartition },
                new String[] { "item_id", "rec_items" },
                new Class[] { String.class, String.class });
        }
        
		//jobparam
		String jobName = "etrec";
		//Map json
        Map map = new HashMap();
        map.put("inputtablejson", inputTable.toJson());
        map.put("minuserbehavior", String.valueOf(minUserBehavior));
        map.put("maxuserbehavior", String.valueOf(maxUserBehavior));
        map.put("topn", String.valueOf(topN));
        map.put("outputtablejson", outputTable.toJson());
        map.put("outputpartition", outputPartition);
        map.put("mitemdelimiter", itemDelimiter);
        map.put("mitemvaluedelimiter", itemValueDelimiter);
        // The enum value itself goes into the map, not its string form, unlike the other entries.
        map.put("msimilaritytype", similarityType);
        
        // Serialized expressions are sent only for the user-defined type, and alpha and
        // localWeight only for asymcosine.
        if(SimilarityType.userdefined == similarityType) {
            map.put("mexpr4nor", LogicFuncUtil.serializedCreate(normExpression, ItemRecommend.NomVals));
            map.put("mexpr4dot", LogicFuncUtil.serializedCreate(dotExpression, ItemRecommend.DotVals));
            map.put("mexpr4sim", LogicFuncUtil.serializedCreate(similarityExpression, ItemRecommend.SimVals));
        }
        if(SimilarityType.asymcosine == similarityType) {
            map.put("malpha", String.valueOf(alpha));
            map.put("mlocalWeight", String.valueOf(localWeight));
        }
        
        // unknown count: estimate from the row count
        if(nonZeroNum < 0) {
            // For example, 50,000 rows give an estimate of 500,000.
            nonZeroNum = inputTable.getRowSize() * 10;
        }
        
        // The same number is passed for all three instance counts of the job.
        int instance = getETRecInstanceNum(nonZeroNum);
        
	    MRJson jsonMR = MRJsonBuilder.getETRecMRJobJson(jobName, instance, instance, instance, "package://odps_xlib_mrd_a/mr_etrec", map);
	
	    String[] calcResult = new String[1];
	    Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR,calcResult);
	    // The job message is printed to standard output even when the job succeeds.
	    System.out.println("calcResult:" + calcResult[0]);
	    if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
	    	throw new Exception("etrec fail:" + calcResult[0]);
	    }
	}
	
	private static int getETRecInstanceNum(long nonZero) {
		// Base count is one instance per million non-zeros plus one, capped at 20000. Smaller
		// bases are scaled up. 3,000,000 gives base 4, times 5, which is 20. 60,000,000 gives 61,
		// times 4, which is 244. 200,000,000 gives 201, times 3, which is 603. 700,000,000 gives
		// 701, times 2, which is 1402. Bases of 1000 or more stay unchanged.
		int instance = (int)Math.min(nonZero/ 1000000L + 1, 20000L);

		// Below 100,000 non-zeros a single instance is used, while exactly 100,000 gives base 1,
		// times 5, which is 5.
		if(nonZero < 100000) {
			instance = 1;
		} else if(instance < 50) {
			instance = instance * 5;
		} else if(instance < 100) {
			instance = instance * 4;
		} else if(instance < 500) {
			instance = instance * 3;
		} else if(instance < 1000) {
			instance = instance * 2;
		}
		
		return instance;
	}

}
