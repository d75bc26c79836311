/*
 * Trains and applies a two-class kernel SVM on ODPS tables. Training checks either dense feature
 * columns or a sparse feature matrix, and it also checks the label column. A per-call TrainHelper
 * gathers every setting as key/value parameters, writes the model table schema and kernel-svm
 * meta, and then runs a synchronous MPI job sized from the row count. Prediction checks the model
 * meta, then reads the model config and the model's part=data partition. It submits a two-stage
 * map/reduce job described as JSON. When append columns are given, results land in a temporary
 * table that is joined with input columns and then dropped.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaFormatNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static. Training state lives in a TrainHelper created for each call, so separate
 * calls share only the constants below.
 */
public class KernelSVM 
{
	// max instances number for svm train
    private static final int MAX_MPI_INSTANCES = 2000;

    // max memory for instance should not exceed this value (unit M)
    private static final int MAX_MPI_INSTANCE_MEMORY = 10000;
	
	// max length of a label string
	private static final int SVM_SUPPORTED_MAX_LABEL_STRING_LEN = 6400;
	
	// predict map task name
    private static final String MapTask = "MapTask";

    // kernel-svm predict model name
    private static final String ModelName = "ModelName";
    // input table
    private static final String InputTableJson = "InputTableJson";
    // model table
    private static final String ModelTableJson = "ModelTableJson";
    // output table
    private static final String OutputTableJson = "OutputTableJson";
    // total instances
    private static final String InstanceCount = "InstanceCount";
    // input table type
    private static final String InputTableType = "InputTableType";
    // target type
    private static final String TargetType = "TargetType";
    // target value
    private static final String TargetValues = "targetValues";
    // target index for each target value
    private static final String TargetIndexs = "targetIndexs";
    // output table partition
    private static final String OutputPartition = "OutputPartition";

    // kernel svm predication job name
    private static final String KernelSvmPredictJobName = "kernelsvm_predict_mr";
    /**
     * getFuxiJobJson uses this job name when the prediction input type is "sparse" and uses the
     * dense name above otherwise.
     */
    private static final String KernelSvmPredictSparseJobName = "kernelsvm_predict_sparse_mr";
    
	// SvmTablePredict task workerclass name
	private static final String SvmTablePredictTaskWorkerClassName = "SvmPredictTask";
	
	
	// max Iterations
	private static final long MaxIters = 2000000;
	
	/**
	 * Load a kernel svm model table, checking its meta first.
	 * 
	 * @param modelTableName
	 * @return
	 * @throws Exception
	 */
	public static KernelSVMModel loadModel(String modelTableName) throws Exception {
		
		// check if model is svm model
		if (!isKernelSVMModel(modelTableName))
			throw new Exception(modelTableName + " is not a kernelsvm model");
		
		// The model object is built only after the table's meta has been confirmed as kernel-svm.
		return new KernelSVMModel(modelTableName);
	}
	
	/**
	 * Get kernel-svm model meta and check it according to meta.
	 * 
	 * @param modelTableName
	 * @return
	 * @throws Exception
	 */
	public static boolean isKernelSVMModel(String modelTableName) throws Exception {
		// This parses the meta JSON stored on the table into an XLibMetaNode.
		XLibMetaNode xmeta = KernelSVMModelMetaManager.getKernelSVMModelMeta(modelTableName);
		// The check returns false, rather than throwing, when the meta or any of the fields it
		// needs is null.
		return KernelSVMModelMetaManager.isKernelSVMModel(xmeta);
	}

    /**
     * training a svm model table.
     * <p> features and label are read from the same data table
     * <p> label col datatype should be one of: boolean, bigint, double, string
     * <p> features type only support double and bigint
     *
     * @param dataTableName          input data table
     * @param selectedPartitions     selected partitions
     * @param featureColNames        features cols name
     * @param labelColName           label col name
     * @param modelTableName         result model table
     * @return KernelSVMModel
     * @throws Exception
     * @see KernelSVMModel
     */
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
                                       String labelColName, String modelTableName) throws Exception {
        // This overload passes null for cost; setTarget later replaces a null cost with 1.0.
        return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName, null);
    }

    /**
     * training a svm model table.
     * <p> features and label are read from the same data table
     * <p> label col datatype should be one of: boolean, bigint, double, string
     * <p> features type only support double and bigint
     *
     * @param dataTableName          input data table
     * @param selectedPartitions     selected partitions
     * @param featureColNames        features cols name
     * @param labelColName           label col name
     * @param modelTableName         result model table
     * @param cost					 cost parameter for svm
     * @return KernelSVMModel
     * @throws Exception
     * @see KernelSVMModel
     */
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
                                       String labelColName, String modelTableName, Double cost) throws Exception {
        // A null max_iters is later replaced by KernelSVMItersEstimater's estimate from the label
        // row count.
        return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName, cost, null);
    }
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
                                       String labelColName, String modelTableName, Double cost, Long max_iters) throws Exception {
    	// A null kernel_type becomes "rbf" in setCommon.
    	return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName, cost, max_iters, null);
	}
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
									   String labelColName, String modelTableName, Double cost, Long max_iters, String kernel_type) throws Exception {
		// A null gamma becomes 1.0 in setCommon.
		return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName, cost, max_iters, kernel_type, null);
	}
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
									   String labelColName, String modelTableName, Double cost, Long max_iters, String kernel_type, 
									   Double gamma) throws Exception {
		// A null coef0 becomes 0.0 in setCommon.
		return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName, cost, max_iters, kernel_type, gamma, null);
	}
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
									   String labelColName, String modelTableName, Double cost, Long max_iters, String kernel_type, 
									   Double gamma, Double coef0) throws Exception {
		// A null degree becomes 2 in setCommon.
		return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName, cost, max_iters, kernel_type, gamma, coef0, null);
	}
    public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
									   String labelColName, String modelTableName, Double cost, Long max_iters, String kernel_type, 
									   Double gamma, Double coef0, Integer degree) throws Exception {
		// Passing a null matrix name selects the dense-table path in setFeatures, where features
		// and label come from the same table and partitions.
		return trainImplement(dataTableName, selectedPartitions, featureColNames, null, labelColName, modelTableName, cost, max_iters, 
				kernel_type, gamma, coef0, degree, null);
	}
    
	public static KernelSVMModel train(String dataTableName, String[] selectedPartitions, String[] featureColNames,
            String labelColName, String modelTableName, Double cost, Long max_iters, String kernel_type, 
            Double gamma, Double coef0, Integer degree, JobEventListener jel) throws Exception {
		// This is the same as the overload above, except that the listener reaches the MPI
		// training job in run.
		return trainImplement(dataTableName, selectedPartitions, featureColNames, null, labelColName, modelTableName, cost, max_iters, 
				kernel_type, gamma, coef0, degree, jel);
	}
    
   /**
    * training a svm model table from a sparse feature matrix.
    * 
    * @param featureMatrixName
    * @param labelTableName
    * @param labelPartitions
    * @param labelColName
    * @param modelTableName
    * @return KernelSVMModel
    * @throws Exception
    */
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
    		                                  String[] labelPartitions, String labelColName, String modelTableName) throws Exception {
    	// The sparse overloads fill trailing parameters with null, and these get the same defaults
    	// as in dense training.
    	return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, null);
    }
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
                                          String[] labelPartitions, String labelColName, String modelTableName, Double cost) throws Exception {
    	return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, cost, null);
	}
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
            String[] labelPartitions, String labelColName, String modelTableName, Double cost,
            Long max_iters) throws Exception {
    	return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, cost, max_iters, null);
	}
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
			   String[] labelPartitions, String labelColName, String modelTableName, Double cost,
			   Long max_iters, String kernel_type) throws Exception {
    	return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, cost, max_iters, kernel_type, null);
	}
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
			   String[] labelPartitions, String labelColName, String modelTableName, Double cost,
			   Long max_iters, String kernel_type, Double gamma) throws Exception {
    	return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, cost, max_iters, kernel_type, gamma, null);
	}
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
			   String[] labelPartitions, String labelColName, String modelTableName, Double cost,
			   Long max_iters, String kernel_type, Double gamma, Double coef0) throws Exception {
    	return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, cost, max_iters, kernel_type, gamma, coef0, null);
	}
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
			   String[] labelPartitions, String labelColName, String modelTableName, Double cost,
			   Long max_iters, String kernel_type, Double gamma, Double coef0, Integer degree) throws Exception {
    	// For sparse input, the label table serves as the input table, and the feature column list
    	// is null because features come from the matrix.
    	return trainImplement(labelTableName, labelPartitions, null, featureMatrixName, labelColName, modelTableName, cost, max_iters, kernel_type, gamma,
    			coef0, degree, null);
	}
    public static KernelSVMModel trainSparse(String featureMatrixName, String labelTableName,
			   String[] labelPartitions, String labelColName, String modelTableName, Double cost,
			   Long max_iters, String kernel_type, Double gamma, Double coef0, Integer degree, JobEventListener jel) throws Exception {
    	// The listener is forwarded only to the MPI job; setTarget always receives null, so the
    	// label summary runs without a listener.
    	return trainImplement(labelTableName, labelPartitions, null, featureMatrixName, labelColName, modelTableName, cost, max_iters, kernel_type, gamma,
    			coef0, degree, jel);
	}
    
    private static KernelSVMModel trainImplement(String inputTableName, String[] inputSelectedPartitions,
            String[] featuresColsName, String featuresMatrixTableName, String labelColName, String modelTableName, 
            Double cost, Long max_iters, String kernel_type, Double gamma, Double coef0, Integer degree, JobEventListener jel) throws Exception {
    	// The helper holds the parameter builder and both data descriptors for this single
    	// training call.
    	TrainHelper trainObj = new TrainHelper();
    	
    	// The order matters here: checkInput needs both featuresData and targetData, setModel
    	// needs isFeaturesFormatMatrix from setFeatures, and run needs every parameter already
    	// put.
    	trainObj.setFeatures(inputTableName, inputSelectedPartitions, featuresColsName, featuresMatrixTableName);
    	trainObj.setTarget(inputTableName, inputSelectedPartitions, labelColName, cost, max_iters, null);
    	trainObj.setCommon(kernel_type, gamma, coef0, degree);
    	trainObj.checkInput();
    	// In the dense case, setModel receives the same array that setFeatures lowercased in
    	// place, so the model column names are lowercase.
    	trainObj.setModel(modelTableName, featuresColsName);
    	trainObj.run(jel);

    	// The model is returned without a second meta check, because setModel already wrote the
    	// kernel-svm meta.
    	return new KernelSVMModel(modelTableName);
	}
    
    /**
     * This collects training parameters step by step and then launches the MPI training job; each
     * instance is meant for one train call.
     */
    private static class TrainHelper
    {
    	/**
    	 * This is the key/value parameter set that is finally serialized by toKVPairString and
    	 * handed to the MPI executable.
    	 */
    	private MPIJobParametersTool paramsBd = null;
    	/**
    	 * This is null until setFeatures runs; it then selects the model schema in setModel and
    	 * the MPI method in run.
    	 */
    	private Boolean isFeaturesFormatMatrix = null;
    	
        /**
         * This describes the feature data (table columns or a sparse matrix), and its row size
         * drives the instance and memory estimates.
         */
        private OdpsInputData featuresData = null;
        /**
         * This describes the label column; checkInput compares its row count with the feature row
         * count.
         */
        private OdpsInputData targetData = null;
        
        private TrainHelper()
        {
        	// The parameter builder is created up front so each setter can add its keys to it.
        	paramsBd = new MPIJobParametersTool();
        }

    	/**
    	 * Either a sparse matrix or dense table columns supply the features; a non-empty matrix
    	 * name takes precedence over the column list.
    	 */
    	private void setFeatures(String inputTableName, String[] selectedInputPartitions,
				String[] selectedFeaturesColsName, String featuresMatrixTableName) throws Exception
    	{
    		// This flag starts false and is set to true only when a matrix name is given.
    		isFeaturesFormatMatrix = false;
    		if ((featuresMatrixTableName != null) && (featuresMatrixTableName.length() > 0))
    		{
	    		isFeaturesFormatMatrix = true;
	    		// The second argument asks OdpsInputData to describe the matrix table as a whole;
	    		// only the "sparse" type is accepted.
	    		featuresData = new OdpsInputData(featuresMatrixTableName, true);
	    		
	    		if (!featuresData.getType().equals("sparse"))
	    			throw new Exception("only sparse matrix and table be supported");
	    		
	    		// For sparse input, the MPI job gets the matrix descriptor and the column count
	    		// instead of column names.
	    		paramsBd.put("inTableX", featuresData.toJson());
	    		paramsBd.put("featuresColsSize", String.valueOf(featuresData.getColSize()));
    		}
    		else
    		{
        		// The dense path needs a table name and at least one feature column; otherwise
        		// training stops with "no features".
        		if ((inputTableName == null) || (inputTableName.length() <= 0) ||
        			(selectedFeaturesColsName == null) || (selectedFeaturesColsName.length <= 0))
        			throw new Exception("no features");
        		
        		// This lowercases the caller's array in place, so the caller sees the changed
        		// names and later steps use lowercase names.
        		for (int i = 0; i < selectedFeaturesColsName.length; i++)
        			selectedFeaturesColsName[i] = selectedFeaturesColsName[i].toLowerCase();
        		
        		//check if input is empty
        		OdpsTable inTable = new OdpsTable(inputTableName);
        		// An empty table is rejected before any column type lookup.
        		if (inTable.getRecordCount() <= 0)
        			throw new Exception("This is an empty table!");
        		
        	    // features type can only be double or bigint
        		Class[] colTypes = inTable.getTypes();
        		// The indexes point into colTypes, so each selected feature is checked against its
        		// own column type.
        		int[] inputSelectedColsIndex = TableUtil.getSelectedColsIndex(inputTableName, selectedFeaturesColsName);
        		for (int i = 0; i < inputSelectedColsIndex.length; i++)
        		{
        			// Any type other than double or bigint rejects the whole training call at the
        			// first such column.
        			String featureColType = TypeConvert.classToString(colTypes[inputSelectedColsIndex[i]]);
        			if (!featureColType.equals("double") && !featureColType.equals("bigint"))
        				throw new Exception(featureColType + " datatype for features is not supported, only double and bigint are supported");
        		}
        		
        		// This descriptor covers only the selected feature columns within the selected
        		// partitions.
        		featuresData = new OdpsInputData(inputTableName, selectedInputPartitions, selectedFeaturesColsName);
        		paramsBd.put("inTableX", featuresData.toJson());
        		// The names are joined with commas and no spaces, for example {"age","income"}
        		// becomes "age,income"; the array is known to be non-empty here.
        		StringBuilder featuresColsNameSbd = new StringBuilder();
        		featuresColsNameSbd.append(selectedFeaturesColsName[0]);
        		for (int i = 1; i < selectedFeaturesColsName.length; i++)
        			featuresColsNameSbd.append("," + selectedFeaturesColsName[i]);
        		paramsBd.put("featuresColsName", featuresColsNameSbd.toString());
    		}
    	}

    	/**
    	 * Validates the label column through a summary table, turns its two distinct values into
    	 * strings, and derives the solver parameters sigma, max_iters and rForPack.
    	 */
    	private void setTarget(String inputTableName, String[] selectedInputPartitions,
    			String labelColName, Double cost, Long max_iters, JobEventListener jel) throws Exception
    	{
    		// Both the table name and the label column are required.
    		if ((inputTableName == null) || (inputTableName.length() == 0) ||
    			(labelColName == null) || (labelColName.length() == 0))
    			throw new Exception("no label");
    		
    		// The lowercased label name is used both for the summary lookup and for the
    		// targetColName parameter.
    		labelColName = labelColName.toLowerCase();
    		
    		// The summary is written to a session temporary table, which is dropped once the
    		// frequency map has been read.
    		String tmpSrtTableName = XLibSession.getTempTableName();
			EmptyJobEventListener tmpJel = null;
			// A listener passed in here is replaced by an EmptyJobEventListener, so the summary
			// job's events are not forwarded to the caller.
			if (jel != null)
				tmpJel = new EmptyJobEventListener();
    		// Only the label column is summarized; its counts of missing, NaN and infinite values
    		// and its frequency map are used below.
    		SummaryResultTable srt = Summary.calc(inputTableName, selectedInputPartitions,
    				new String[] { labelColName }, tmpSrtTableName, tmpJel);
    		
    		// all of the label values are considered as string
			
    		SummaryResultCol src = srt.col(labelColName);
    		
    		// label column with null value not allowed
    		long invalidValsNum = src.countMissValue + src.countNanValue +
    				src.countNegativInfinity + src.countPositiveInfinity;
    		// A single null, NaN, +inf or -inf label value rejects training.
    		if (invalidValsNum > 0)
    			throw new Exception("label column with null,nan,inf,-inf not supported in kernel svm");
    		
    		// The summary's Java class is mapped to a type name, and that name chooses how the
    		// frequency keys are read below.
    		String targetColType = TypeConvert.classToString(src.dataType);
    		// datetime not supported
    		if (targetColType.equals("datetime"))
    			throw new Exception("datetime for targetColType not supported, only boolean,bigint,double,string be supported");
    		
			// The frequency map is read before the temp table is dropped; its keys are the
			// distinct label values.
			Map targetValsMap = src.getFrequencyMap();
			OdpsTable.dropTempTable(tmpSrtTableName);
    		if (targetValsMap == null)
    			throw new Exception("invalid label");
    		// Exactly two distinct labels are required. For example, {yes, no} passes, while {a,
    		// b, c} or a column holding a single value throws.
    		if (targetValsMap.size() != 2)
    			throw new Exception("distinct values in label column should equal with 2 for kernel svm");
    		
			// This has two entries in map iteration order, and that order is how the labels reach
			// the MPI job.
			String [] targetValsStr = new String[targetValsMap.size()];
			int i = 0;
			Iterator it = targetValsMap.entrySet().iterator();
			// These keys are cast to Boolean: true becomes "1" and false becomes "0", and the type
			// is reported to the job as "boolean".
			if (targetColType.equalsIgnoreCase("boolean") || targetColType.equalsIgnoreCase("short"))
			{
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					Boolean targetVal = (Boolean)entry.getKey();
					if (targetVal)
						targetValsStr[i] = "1";
					else targetValsStr[i] = "0";
					i++;
				}
				// The job receives "boolean" even when the summary type name was "short".
				targetColType = "boolean";
			}
			else if (targetColType.equalsIgnoreCase("int"))
			{
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					Integer targetVal = (Integer)entry.getKey();
					targetValsStr[i] = String.valueOf(targetVal);
					i++;
				}
				// Int labels are sent as "bigint", just like long labels.
				targetColType = "bigint";
			}
			else if (targetColType.equalsIgnoreCase("bigint") || targetColType.equalsIgnoreCase("long"))
			{
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					Long targetVal = (Long)entry.getKey();
					targetValsStr[i] = String.valueOf(targetVal);
					i++;
				}
				// Both "bigint" and "long" are normalized to "bigint" for the job.
				targetColType = "bigint";
			}
			else if (targetColType.equalsIgnoreCase("double"))
			{
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					Double targetVal = (Double)entry.getKey();
					targetValsStr[i] = String.valueOf(targetVal);
					i++;
				}
			}
			else if (targetColType.equalsIgnoreCase("datetime"))
			{
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					Date targetVal = (Date)entry.getKey();
					targetValsStr[i] = String.valueOf(targetVal);
					i++;
				}
			}
			else if (targetColType.equalsIgnoreCase("string"))
			{
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					String targetVal = (String)entry.getKey();
					// Each string label may be at most SVM_SUPPORTED_MAX_LABEL_STRING_LEN
					// characters; a longer label rejects training.
					if (targetVal.length() > SVM_SUPPORTED_MAX_LABEL_STRING_LEN)
						throw new Exception("kernel-svm: length of label string is too long, longger than " + SVM_SUPPORTED_MAX_LABEL_STRING_LEN);
					targetValsStr[i] = String.valueOf(targetVal);
					i++;
				}
			}
    		
    		// The label descriptor uses the same table and partitions as the summary, so its row
    		// count can be checked against the features.
    		this.targetData = new OdpsInputData(inputTableName, selectedInputPartitions,
    				new String[] { labelColName });
    		
    		// The total row count taken from the summary is used for sigma and for the iteration
    		// estimate.
    		long mCount = src.count;
    		// An explicit cost must be positive; null defaults to 1.0.
    		if ((cost != null) && (cost <= 0))
    			throw new Exception("cost should be larger than 0");
    		if (cost == null)
    			cost = 1.0;
    		// Sigma is the inverse of cost times the row count; for example, cost 1.0 with 1000
    		// rows gives 0.001. Larger tables or larger cost give a smaller sigma.
    		double sigma = 1.0 / (cost * mCount);
    		// When no iteration count is given, it is estimated from the row count, for example
    		// 10000 for 1000 rows.
    		if (max_iters == null)
    			max_iters = KernelSVM.KernelSVMItersEstimater(mCount);

    		// The interval grows with max_iters; for example, 10000 iterations fall in (1000,
    		// 10000] and give 50, while 250000 give 200.
    		long rForPack; // smo step intervals
    		if (max_iters <= 10)
    			rForPack = 1;
    		else if ((max_iters > 10) && (max_iters <= 100))
    			rForPack = 10;
    		else if ((max_iters > 100) && (max_iters <= 1000))
    			rForPack = 20;
    		else if ((max_iters > 1000) && (max_iters <= 10000))
    			rForPack = 50;
    		else if ((max_iters > 10000) && (max_iters <= 100000))
    			rForPack = 100;
    		else if ((max_iters > 100000) && (max_iters <= 500000))
    			rForPack = 200;
    		else if ((max_iters > 500000) && (max_iters <= 1000000))
    			rForPack = 400;
    		else if ((max_iters > 1000000) && (max_iters <= 5000000))
    			rForPack = 800;
    		else rForPack = 1000;

    		// The label descriptor, name and normalized type tell the MPI job where to read labels
    		// and how to parse them.
    		paramsBd.put("inTableY", targetData.toJson());

    		paramsBd.put("targetColName", labelColName);
    		paramsBd.put("targetColType", targetColType);
    		// The two label strings are serialized as a JSON array and then encoded with
    		// myBase64Encoding, so arbitrary label text fits in one parameter value.
    		paramsBd.put("targetVals", MPIJobParametersTool.myBase64Encoding(XLibConstant.GSON.toJson(targetValsStr)));

    		
    		// All numeric settings are passed to the job as decimal strings.
    		paramsBd.put("sigma", String.valueOf(sigma));
    		paramsBd.put("max_iters", String.valueOf(max_iters));
    		paramsBd.put("rForPack", String.valueOf(rForPack));
    	}

    	/**
    	 * Validates and defaults the kernel settings, then stores them as parameters; every value
    	 * is resolved before storing, so the job always receives all four.
    	 */
    	private void setCommon(String kernel_type, Double gamma, Double coef0, Integer degree) throws Exception
    	{
    		// Only "poly", "rbf" and "sigmoid" are accepted; the comparison is case-sensitive, so
    		// "RBF" is rejected.
    		if ((kernel_type != null) && 
    			!(kernel_type.equals("poly") || kernel_type.equals("rbf") || kernel_type.equals("sigmoid")))
    			throw new Exception("kernel type " + kernel_type + " is not supported.");
    		// A null kernel type defaults to "rbf".
    		if (kernel_type == null)
    			kernel_type = "rbf";
    		paramsBd.put("kernel_type", kernel_type);

    		if (gamma == null)
    			gamma = 1.0;
    		// Gamma is checked after defaulting, so only an explicit value of zero or less can
    		// fail.
    		if (gamma <= 0)
    			throw new Exception("gamma should be larger than 0.");
    		paramsBd.put("gamma", String.valueOf(gamma));
    		
    		if (coef0 == null)
    			coef0 = 0.0;
    		// Coef0 accepts any value, including negatives.
    		paramsBd.put("coef0", String.valueOf(coef0)); // no limitation for coef0

    		if (degree == null)
    			degree = 2;
    		if ((degree <= 0))
    			throw new Exception("degree should be larger than 0.");
    		// The degree is sent as a double string, so the default 2 becomes "2.0".
    		paramsBd.put("degree", String.valueOf((double) degree));
    	}
    	
    	/**
    	 * This must run after setFeatures and setTarget, since it reads both descriptors.
    	 */
    	private void checkInput() throws Exception
    	{
    		// For dense input both descriptors come from the same table and partitions; for sparse
    		// input this catches a matrix whose row count differs from the label table.
    		if (featuresData.getRowSize() != targetData.getRowSize())
    			throw new Exception("row number of features and label not equal");
    	}

    	/**
    	 * Declares the model output table's partitions and columns for the MPI job and writes the
    	 * kernel-svm meta; a missing name rejects training.
    	 */
    	private void setModel(String modelTableName, String[] selectedFeaturesColsName) throws Exception
    	{
    		if ((modelTableName != null) && (modelTableName.length() != 0))
    		{    	
    			// The schema depends on the feature format that setFeatures recorded.
    			if(!isFeaturesFormatMatrix){
	                // Both layouts use two partitions, part=conf and part=data; prediction later
	                // reads only part=data.
	                String[] modelPartitions = new String[] { "part=conf", "part=data" };
	                // The dense model has one column more than there are features: a leading
	                // string column followed by one double per feature.
	                String[] modelColsName = new String[selectedFeaturesColsName.length + 1];
	                Class[] modelColsClass = new Class[selectedFeaturesColsName.length + 1];
	
	                for (int i = 0; i < selectedFeaturesColsName.length + 1; i++) {
	                    if (i == 0) {
	                        // Column 0 is the string model_info column.
	                        modelColsName[i] = "model_info";
	                        modelColsClass[i] = String.class;
	                    } else {
	                        // Column i holds feature i-1, under its lowercased name.
	                        modelColsName[i] = selectedFeaturesColsName[i - 1];
	                        modelColsClass[i] = Double.class;
	                    }
	                }

	                OdpsOutputData modelData = new OdpsOutputData(modelTableName, modelPartitions, modelColsName, modelColsClass);
	                paramsBd.put("outTable", modelData.toJson());
    			}else{

	                // The sparse model stores both model_info and SVs as string columns, because
	                // no feature names are known.
	                String[] modelPartitions = new String[] { "part=conf", "part=data" };
	                String[] modelColsName = new String[] { "model_info","SVs" };
	                Class[] modelColsClass = new Class[] { String.class,String.class };
	
	                OdpsOutputData modelData = new OdpsOutputData(modelTableName, modelPartitions, modelColsName, modelColsClass);
	                paramsBd.put("outTable", modelData.toJson());
    			}
                
                // The meta is written here, before run starts the job, so the table carries
                // kernel-svm meta even if the job later fails.
                KernelSVMModelMetaManager.setKernelSVMModelMeta(modelTableName);
    		}
    		else
    			throw new Exception("no modelTableName for kernel svm train");
    	}
    	
    	/**
    	 * Sizes the MPI job from the feature data, then runs it synchronously and throws if it
    	 * does not succeed.
    	 */
    	private void run(JobEventListener jel) throws Exception
    	{
    		// call mpi
    		String method;
    		// The method name tells the MPI executable whether the features are table columns or a
    		// sparse matrix.
    		if(!isFeaturesFormatMatrix)
    			method = "kernelSvm_train_table";
    		else 
    			method = "kernelSvm_train_sparse";
            // These are starting values; instance and memory are recomputed below.
            int cpu = 100;
            int memory = 4000;  // 4G
            int instance = 4;
            String uri = "";

    		// The instance count comes from the feature row count; for example, 1000 rows give 16
    		// instances and 100000 rows give 256.
    		instance = KernelSVMTrainInstanceEstimater(featuresData.getRowSize());
    		// There are never more instances than rows; for example, 50 rows estimate 2 instances,
    		// which stays 2.
    		if (featuresData.getRowSize() < instance)
    			instance = (int)featuresData.getRowSize();
    		
            // Dense, row * col * 8bytes * 2
            // Sparse, non zero * 8bytes * 2
    		uri = "package://odps_xlib_mpid_b/mpi_kernelsvmtrain_exe";
        	double needMem;
            // For dense data the need is rows times columns times 8 bytes times 2, in MB; for
            // example, 100000 rows by 100 columns come to about 152 MB.
            if (!isFeaturesFormatMatrix) {
            	needMem = featuresData.getRowSize() *
            			featuresData.getColSize() * 8 * 2 / 1024 / 1024;
            } else {
            	// For sparse data, only the count of non-zero entries enters the estimate.
            	needMem = featuresData.getNonZero() * 8L * 2L / 1024L / 1024L;
            }
            // Memory per instance is at least 4000 MB; above that it is the total need divided by
            // the instance count.
            memory = (int) Math.max(4000, needMem / instance);

            // A per-instance need of 10000 MB or more stops training before the job is submitted.
            if (memory >= MAX_MPI_INSTANCE_MEMORY) {
                throw new Exception(memory + "too large memory usage for mpi job !");
            }
            
            Map mapEnv = new HashMap<String, String>();
            // This environment entry is passed to the executor together with the job; the key and
            // value go through unchanged.
            mapEnv.put("/SetLimit/core", "unlimited");

            String[] calcResult = new String[1];
            // This call blocks until the job ends; calcResult[0] receives the job's message, which
            // is used in the failure text.
            Instance.TaskStatus status = MPIExecutor.syncExec(method, paramsBd.toKVPairString(),
            		cpu, memory, instance, uri, calcResult, mapEnv, jel, null);
            // Any status other than SUCCESS becomes an exception that carries the job's message.
            if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("running kernel svm train failed, " + calcResult[0]);
            }
    	}
    }
    
    /**
     * Estimates the SMO iteration count as k times the row count, where k is piecewise linear in
     * log10 of the row count and shrinks as the table grows.
     */
    private static long KernelSVMItersEstimater(long mCount)
    {
    	long maxIterATmp;
    	
    	// A count of 0 gives negative infinity, which falls into the first branch and produces 0
    	// iterations.
    	double logM = Math.log10(mCount);
    	
    	double k;
    	// The pieces meet at every decade: k is 10 at 1e3, 1 at 1e4, 0.5 at 1e5, 0.25 at 1e6,
    	// 0.125 at 1e7 and 1/64 at 1e8. So 1e5 rows give 50000 iterations.
    	if (logM <= 3)
    		k = 10;
    	else if ((logM > 3) && (logM <= 4))
    		k = -9 * logM + 37;
    	else if ((logM > 4) && (logM <= 5))
    		k = -0.5 * logM + 3;
    	else if ((logM > 5) && (logM <= 6))
    		k = -0.25 * logM + 1.75;
    	else if ((logM > 6) && (logM <= 7))
    		k = -0.125 * logM + 1;
    	else if ((logM > 7) && (logM <= 8))
    		k = -0.109375 * logM + 0.890625;
    	else k = 1.0 / 64;
    	// Truncation toward zero; for example, 5000 rows give log10 of about 3.70 and k of about
    	// 3.7, so roughly 18500 iterations.
    	maxIterATmp = (long)(k * mCount);
    	
    	// The result is capped at MaxIters; for example, 2e8 rows would give 3125000, which is cut
    	// to 2000000.
    	return Math.min(maxIterATmp, MaxIters);
    }

    /**
     * Maps the row count to an MPI instance count through a piecewise linear function of
     * log10(rows).
     */
    private static int KernelSVMTrainInstanceEstimater(long rowSize)
    {
    	// A row count of 0 or 1 gives a log of at most 0, so the first branch applies.
    	double logRowSize = Math.log10(rowSize);
    	
    	double k;
    	// The pieces meet at every decade: 2 at 1e2, 16 at 1e3, 64 at 1e4, 256 at 1e5, 512 at 1e6,
    	// 1024 at 1e7 and 2000 at 1e8. Larger tables stay at MAX_MPI_INSTANCES.
    	if (logRowSize <= 2)
    		k = 2;
    	else if ((logRowSize > 2) && (logRowSize <= 3))
    		k = 14 * logRowSize - 26;
    	else if ((logRowSize > 3) && (logRowSize <= 4))
    		k = 48 * logRowSize - 128;
    	else if ((logRowSize > 4) && (logRowSize <= 5))
    		k = 192 * logRowSize - 704;
    	else if ((logRowSize > 5) && (logRowSize <= 6))
    		k = 256 * logRowSize - 1024;
    	else if ((logRowSize > 6) && (logRowSize <= 7))
    		k = 512 * logRowSize - 2560;
    	else if ((logRowSize > 7) && (logRowSize <= 8))
    		k = 976 * logRowSize - 5808;
    	else k = MAX_MPI_INSTANCES;
    	
    	// The fraction is dropped; for example, 5000 rows give 48×3.699−128 ≈ 49.55, so 49
    	// instances.
    	return (int)k;
    }
    
    
    /**
     * predict table.
     *
     * @param inputTableName     predict table name
     * @param inputPartitions    partitions
     * @param model svm model
     * @param outputTableName    result table name
     * @param appendColNames     append col names
     * @param outputPartition    result partition
     * @throws Exception
     */
    public static void predict(String inputTableName, String[] inputPartitions,
			KernelSVMModel model, String outputTableName, String [] appendColNames, String outputPartition)
            throws Exception {
    	// A model object contributes only its table name; its meta is checked again inside
    	// predictTable.
    	predictTable(inputTableName,  inputPartitions, model.getModelTableName(),
    			outputTableName, appendColNames, outputPartition, null);
    }
    
    /**
     * predict table.
     *
     * @param inputTableName     predict table name
     * @param inputPartitions    partitions
     * @param modelTableName     kernel svm model table
     * @param outputTableName    result table name
     * @param appendColNames     append col names
     * @param outputPartition    result partition
     * @throws Exception
     */
    public static void predict(String inputTableName, String[] inputPartitions,
			String modelTableName, String outputTableName, String [] appendColNames, String outputPartition)
            throws Exception {
    	// Dense-table prediction; passing a null or empty appendColNames writes results straight
    	// to outputTableName.
    	predictTable(inputTableName,  inputPartitions, modelTableName,
    			outputTableName, appendColNames, outputPartition, null);
    }
    
    public static void predict(String inputTableName, String[] inputPartitions,
			KernelSVMModel model, String outputTableName, String [] appendColNames, String outputPartition, JobEventListener jel)
            throws Exception {
    	predictTable(inputTableName,  inputPartitions, model.getModelTableName(),
    			outputTableName, appendColNames, outputPartition, jel);
    }
    
    public static void predict(String inputTableName, String[] inputPartitions,
			String modelTableName, String outputTableName, String [] appendColNames, String outputPartition, JobEventListener jel)
            throws Exception {
    	predictTable(inputTableName,  inputPartitions, modelTableName,
    			outputTableName, appendColNames, outputPartition, jel);
    }
    
    /**
     * Sparse prediction takes no partitions or append columns; the whole matrix table is scored.
     */
    public static void predictSparse(String featureMatrixName, KernelSVMModel model, String outputTableName, String outputPartition)
            throws Exception {
    	predictSparse(featureMatrixName, model, outputTableName, outputPartition, null);
    }
    
    public static void predictSparse(String featureMatrixName, String modelTableName, String outputTableName, String outputPartition)
            throws Exception {
    	predictSparse(featureMatrixName, modelTableName, outputTableName, outputPartition, null);
    }
    
    public static void predictSparse(String featureMatrixName, KernelSVMModel model, String outputTableName, String outputPartition, JobEventListener jel)
    		throws Exception {
    	predictSparse(featureMatrixName, model.getModelTableName(), outputTableName, outputPartition, jel);
    }
    
    public static void predictSparse(String featureMatrixName, String modelTableName, String outputTableName, String outputPartition, JobEventListener jel)
            throws Exception {
    	// All sparse overloads end here with the listener, or null.
    	predictSparseMatrix(featureMatrixName, modelTableName, outputTableName, outputPartition, jel);
    }

    
    /**
     * Checks the arguments, the model meta and the sparse input, then builds and synchronously
     * runs the map/reduce predict job.
     */
    private static void predictSparseMatrix(String inputTableName, 
    			String modelTableName, String outputTableName, String outputPartition, JobEventListener jel) throws Exception
    {
    	if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null!");
        }
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        if (null == outputPartition || outputPartition.isEmpty()) {
            // A missing output partition defaults to "pt=0001", so getOutputTableJson is always
            // reached with a non-empty partition.
            outputPartition = "pt=0001";
        }
        
        // check if model is svm model
        if (!isKernelSVMModel(modelTableName)) {
            throw new Exception("meta of tableName " + modelTableName + " is not kernel-svm model");
        }
        
        // check if is a sparse matrix
        String inputTableType = getTableType(inputTableName);
        // A dense matrix, a plain table or an unknown format (empty type string) is rejected here.
        if (!inputTableType.equals("sparse")) {
            throw new Exception("Type of " + inputTableName + " is " + inputTableType + ", not sparse!");
        }
    	
    	OdpsTable inTable = new OdpsTable(inputTableName);
        String[] colNames = inTable.getColNames();
        if (null == colNames || colNames.length == 0) {
            throw new Exception("inputTableName's column number is zero!");
        }
        
        // get modelConf info from model table
        KernelSvmModelConfig modelConf = KernelSvmModelConfig.readKernelSvmModelConfig(modelTableName);
        if (null == modelConf) {
            throw new Exception("modelConf is null!");
        }
        // The model's type name is converted into the name the reduce task expects, for example
        // "boolean" becomes "short".
        String targetType = convertType(modelConf.targetType);
        
        // sparse input
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, true);
        if (null == inputTableData || inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }
        
        // The matrix may have more columns than the model was trained on, but not fewer.
        if (inputTableData.getColSize() < modelConf.featuresSize) {
			throw new Exception("dimension of features and model not match");
		}
        
        String inputTableJson = inputTableData.toJson();
        // Only the part=data partition of the model is read; its row count is used as svNum.
        OdpsInputData modelTableData = 
                new OdpsInputData(modelTableName, new String[] {"part=data"});
        if (null == modelTableData || modelTableData.getRowSize() <= 0) {
            throw new Exception(modelTableName + " has not data!");
        }
        String modelTableJson = modelTableData.toJson();

        // output table
        String outputTableJson = getOutputTableJson(outputTableName, modelConf.targetName, modelConf.targetType, outputPartition);

        // Instance count, memory and group count come from the estimator, based on the input and
        // model sizes and the "sparse" layout.
        KernelSVMMRResourceEstimater.KernelSVMMRResource rec = 
        		KernelSVMMRResourceEstimater.calc(inputTableData, modelTableData, "sparse");
        if (null == rec) {
            throw new Exception("KernelSVMMRResource is null");
        }
        int instanceCount = rec.instanceCount;
        int usageMemory = rec.usageMemory;
        int groupNum = rec.groupNum;

        // Reducers equal groups, so one reducer serves each group.
        int reducerNum = groupNum; // Instances count for second round
        // This equals 1 whenever groupNum is non-zero, because reducerNum was just set to
        // groupNum.
        int OneGroupReducerNum = reducerNum / groupNum;
		// The number of map instances per group uses integer division; for example, 20 instances
		// in 4 groups give 5.
		int k = instanceCount / groupNum; // Instances count in one group for first round	        
		
        // The model row count is sent to the job as svNum.
        long svNum = modelTableData.getRowSize();

		KernelSvmModelConfig.KernelSvmTargetValue [] targetValues = modelConf.targetValueList;
		// do predict
        if (null == targetValues) {
            throw new Exception("targetValues is null!");
        }
        
        String kernel_type = modelConf.kernelType;
        String gamma = String.valueOf(modelConf.gamma);
        String coef0 = String.valueOf(modelConf.coef0);
        String degree = String.valueOf(modelConf.degree);

        String reducerNumStr = String.valueOf(reducerNum); //Instances count for second round
        String OneGroupReducerNumStr = String.valueOf(OneGroupReducerNum);
        String kStr = String.valueOf(k);
        String svNumStr = String.valueOf(svNum);
        
        // Every numeric setting is passed as a string; getFuxiJobJson picks the sparse worker
        // classes from the input descriptor's type.
        String fuxiJobJson = getFuxiJobJson(instanceCount, usageMemory, inputTableJson,
        		modelTableJson, outputTableJson, inputTableType,
        		kernel_type, gamma, coef0, degree,
        		targetType, targetValues, outputPartition, reducerNumStr, OneGroupReducerNumStr, kStr, svNumStr);

        MRJson jsonMR = new MRJson(fuxiJobJson);
        Map mapEnv = new HashMap<String, String>();

        String[] calcResult = new String[1];
        // This blocks until the job finishes; calcResult[0] receives the message used if the job
        // does not succeed.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("running kernel svm predict failed, " + calcResult[0]);
        }
    }
    
    /**
     * predict table.
     *
     * @param inputTableName     predict table name
     * @param inputPartitions    partitions
     * @param modelTableName     kernel-svm model table
     * @param outputTableName    result table name
     * @param appendColNames     append col names
     * @param outputPartition    result partitions
     * @throws Exception
     */
    private static void predictTable(String inputTableName, String[] inputPartitions,
			String modelTableName, String outputTableName, String [] appendColNames, String outputPartition, JobEventListener jel)
			throws Exception {
        // check if input is empty
        if (null == inputTableName || inputTableName.isEmpty()) {
            // A missing input, model or output table name fails before any table is opened.
            throw new Exception("inputTableName is null!");
        }
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        if (null == outputPartition || outputPartition.isEmpty()) {
            // A missing output partition defaults to "pt=0001".
            outputPartition = "pt=0001";
        }
        
        // check if model is svm model
        if (!isKernelSVMModel(modelTableName)) {
            throw new Exception("meta of tableName " + modelTableName + " is not kernel-svm model");
        }
        
        // check if input is table
        String inputTableType = getTableType(inputTableName);
        if (!inputTableType.equals("table")) {
            throw new Exception("Type of " + inputTableName + " is " + inputTableType + ", not table!");
        }
        
        // get output temp table name
        String tempOutputTableName = outputTableName;
        boolean isAppend = false;
        // With append columns, prediction writes to a temporary table first, and the final output
        // is built from it after the job.
        if (null != appendColNames && appendColNames.length > 0) {
        	isAppend = true;
        	tempOutputTableName = XLibSession.getTempTableName();
        }
        
        // Column names and types are used to locate the model's features in the input and to check
        // that they are numeric.
        OdpsTable inTable = new OdpsTable(inputTableName);
        String[] colNames = inTable.getColNames();
        Class[] colTypes = inTable.getTypes();
        if (null == colNames || colNames.length == 0) {
            throw new Exception("inputTableName's column number is zero!");
        }
        if (null == colTypes) {
            throw new Exception("colTypes is null!");
        }
        
        // get modelConf info from model table
        KernelSvmModelConfig modelConf = KernelSvmModelConfig.readKernelSvmModelConfig(modelTableName);
        if (null == modelConf) {
            throw new Exception("modelConf is null!");
        }
        
        // get feature ColIds and check it's number type
        int []featureColIds = getFeatureColIds(modelConf, colNames);
        if (null == featureColIds) {
            throw new Exception("featureColIds is null!");
        }
        // Each feature column must have class Double or Long; any other type rejects prediction.
        if (!isNumber(colTypes, featureColIds)) {
        	throw new Exception("feature data only support Double or Bigint!");
        }

        // dense input
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, featureColIds);

        // An empty input (no rows in the chosen partitions) is rejected before the job is built.
        if (null == inputTableData || inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }
        
        // The converted name goes to the reduce task, while the output schema below uses the
        // model's own type name.
        String targetType = convertType(modelConf.targetType);
        
        String inputTableJson = inputTableData.toJson();
        // As in the sparse path, the row count of part=data is passed as svNum.
        OdpsInputData modelTableData = 
                new OdpsInputData(modelTableName, new String[] {"part=data"});
        if (null == modelTableData || modelTableData.getRowSize() <= 0) {
            throw new Exception(modelTableName + " has not data!");
        }
        
        String modelTableJson = modelTableData.toJson();
        // output table
        String outputTableJson = getOutputTableJson(tempOutputTableName, modelConf.targetName, modelConf.targetType, outputPartition);

        // This is the same estimator as the sparse path, but with the "table" layout.
        KernelSVMMRResourceEstimater.KernelSVMMRResource rec = 
        		KernelSVMMRResourceEstimater.calc(inputTableData, modelTableData, "table");
        if (null == rec) {
            throw new Exception("KernelSVMMRResource is null");
        }
        int instanceCount = rec.instanceCount;
        int usageMemory = rec.usageMemory;
        int groupNum = rec.groupNum;
        // One reducer per group; OneGroupReducerNum is 1 whenever groupNum is non-zero.
        int reducerNum = groupNum; // Instances count for second round
        int OneGroupReducerNum = reducerNum / groupNum;
		// These are map instances per group, with integer division; for example, 9 instances in 2
		// groups give 4.
		int k = instanceCount / groupNum; // Instances count in one group for first round
		
        long svNum = modelTableData.getRowSize();
        
		KernelSvmModelConfig.KernelSvmTargetValue [] targetValues = modelConf.targetValueList;

		// do predict
        if (null == targetValues) {
            throw new Exception("targetValues is null!");
        }
        
        String kernel_type = modelConf.kernelType;
        String gamma = String.valueOf(modelConf.gamma);
        String coef0 = String.valueOf(modelConf.coef0);
        String degree = String.valueOf(modelConf.degree);
        
        String reducerNumStr = String.valueOf(reducerNum); //Instances count for second round
        String OneGroupReducerNumStr = String.valueOf(OneGroupReducerNum);
        String kStr = String.valueOf(k);
        String svNumStr = String.valueOf(svNum);
        
        // The dense input descriptor leads getFuxiJobJson to the dense worker classes and the
        // dense executable.
        String fuxiJobJson = getFuxiJobJson(instanceCount, usageMemory, inputTableJson,
        	modelTableJson, outputTableJson, inputTableType,
        	kernel_type, gamma, coef0, degree,
        	targetType, targetValues, outputPartition, reducerNumStr, OneGroupReducerNumStr, kStr, svNumStr);

        MRJson jsonMR = new MRJson(fuxiJobJson);
        Map mapEnv = new HashMap<String, String>();
       
        String[] calcResult = new String[1];
        // The call blocks; on failure the temporary output table, if any, is not merged.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("running kernel svm predict failed, " + calcResult[0]);
        }
        
        // The merge runs only after a successful predict, so the output table never gets a partial
        // merge from a failed job.
        if(isAppend) {
        	// add append cols to output table, then drop the temp table
	    	String[] inputTableNames = new String[] {inputTableName, tempOutputTableName};
	    	// The first table contributes only the append columns, and null for the second table
	    	// selects all of its prediction columns.
	    	List<String[]> selectCols = new ArrayList<String[]>();
	    	selectCols.add(appendColNames);
	    	selectCols.add(null);
	        // The input partitions apply to the original table; the temporary table has no
	        // partition filter.
	        List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
	        inputPartitionsInfos.add(inputPartitions);
	        inputPartitionsInfos.add(null);
	        boolean autoRenameCol = true;
	        // With autoRenameCol set to true, clashing column names, such as an input column named
	        // conclusion, get renamed instead of failing.
	        DataTools.appendColumns(inputTableNames, selectCols, inputPartitionsInfos, autoRenameCol,
	        	outputTableName, outputPartition);
	        // The temporary prediction table is dropped once its columns have been copied.
	        OdpsTable.dropTempTable(tempOutputTableName);
        }
    }

    /**
     * Map a column type name to the type name used by the predict job.
     *
     * @param type
     * @return
     * @throws Exception
     */
    private static String convertType(String type) throws Exception {
        // Comparison ignores case. For example, "BOOLEAN" maps to "short", "INT" and "bigint" map
        // to "long", "float" maps to "double", and "date" maps to "datetime". Any other type name
        // throws.
        if (type.compareToIgnoreCase("short") == 0) {
            return "short";
        } else if (type.compareToIgnoreCase("boolean") == 0) {
            return "short";
        } else if (type.compareToIgnoreCase("date") == 0) {
            return "datetime";
        } else if (type.compareToIgnoreCase("DATETIME") == 0) {
            return "datetime";
        } else if (type.compareToIgnoreCase("long") == 0) {
            return "long";
        } else if (type.compareToIgnoreCase("BIGINT") == 0) {
            return "long";
        } else if (type.compareToIgnoreCase("INT") == 0) {
            return "long";
        } else if (type.compareToIgnoreCase("float") == 0) {
            return "double";
        } else if (type.compareToIgnoreCase("double") == 0) {
            return "double";
        } else if (type.compareToIgnoreCase("string") == 0) {
            return "string";
        } else {
            throw new Exception("" + type + " not support yet");
        }
    }

    /**
     * Get the data type of a table: table, sparse, dense or empty.
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    private static String getTableType(String tableName) throws Exception {
        // The table is described as a whole, so format and matrix type come from the table itself
        // and not from selected columns.
        OdpsInputData inputData = new OdpsInputData(tableName, true);
        if (inputData.getFormat() == OdpsDataFormat.TABLE) {
            return "table";
        } else if ((inputData.getFormat() == OdpsDataFormat.MATRIX) && ("sparse".equals(inputData.getType()))) {
            return "sparse";
        } else
        if ((inputData.getFormat() == OdpsDataFormat.MATRIX) && ("dense".equals(inputData.getType()))) {
            return "dense";
        }else {
            // An unknown format yields an empty string, and both predict paths reject it.
            return "";
        }
    }

    /**
     * Check that all selected columns are Double or Long.
     *
     * @param colTypes
     * @param featureColIds
     * @return
     * @throws Exception
     */
    private static boolean isNumber(Class[] colTypes, int[] featureColIds) throws Exception {
    	// The result stays true only if every selected column is Double or Long.
    	boolean res = true;
    	// Fewer column types than feature indexes means the index list cannot match this table, so
    	// an exception is thrown.
    	if (colTypes.length < featureColIds.length) {
			throw new Exception("colTypes.length < featureColIds.length");
		}
    	for (int i = 0; i < featureColIds.length; i++) { 
    		// Classes are compared by identity, so a boxed Integer column counts as non-numeric.
    		if (colTypes[featureColIds[i]] != Double.class 
					&& colTypes[featureColIds[i]] != Long.class) {
    			res = false;
    			break;
    		}
    	}
		return res;
    }

    /**
     * Build the output table description as json.
     *
     * @param outputTableName
     * @param targetName
     * @param targetType
     * @param outputPartition
     * @return
     * @throws Exception
     */
    private static String getOutputTableJson(String outputTableName, String targetName,
                                         String targetType, String outputPartition) throws Exception {
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        // The output has two columns: conclusion, typed like the model's label, and predict_values
        // as a double.
        String[] colNames = new String[]{"conclusion", "predict_values"};
        // The model's own type name is used here, not the converted name sent to the reduce task.
        Class[] colTypes = new Class[]{TypeConvert.stringToClass(targetType), Double.class};
        OdpsOutputData outputTableJson = null;
        // A partitioned output is declared when a partition is given, otherwise an unpartitioned
        // one.
        if (null != outputPartition && !outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName, 
            		new String[]{outputPartition}, colNames, colTypes);
        } else {
            outputTableJson = new OdpsOutputData(outputTableName, colNames, colTypes);
        }
        if (null == outputTableJson) {
            throw new Exception("outputTableJson is null");
        }
        return outputTableJson.toJson();
    }

    /**
     * Build the fuxi map-reduce job description for prediction as json.
     *
     * @param instanceCount
     * @param usageMemory
     * @param inputTableJson
     * @param modelTableJson
     * @param outputTableJson
     * @param inputTableType
     * @param kernel_type
     * @param gamma
     * @param coef0
     * @param degree
     * @param targetType
     * @param targetValues
     * @param outputPartition
     * @param reducerNum
     * @param OneGroupReducerNum
     * @param k
     * @param svNum
     * @return
     * @throws Exception
     */
    private static String getFuxiJobJson(int instanceCount, int usageMemory,
    		String inputTableJson, String modelTableJson, String outputTableJson, String inputTableType,
    		String kernel_type, String gamma, String coef0, String degree,
    		String targetType, KernelSvmModelConfig.KernelSvmTargetValue[] targetValues, String outputPartition,
    		String reducerNum, String OneGroupReducerNum, String k, String svNum) throws Exception {
    	// Map and reduce tasks each request 100 CPU units and the estimator's memory.
    	int usageCPU = 100;
		FuxiJobNode fjn = new FuxiJobNode();
		FuxiTaskNode mapTaskNode = new FuxiTaskNode();
		
		// The input descriptor is parsed back from JSON only to read its type, which picks the
		// worker classes and the executable.
		OdpsInputData inputTableConf = XLibConstant.GSON.fromJson(inputTableJson, OdpsInputData.class);
		String mapTaskWorkerClassName;
		String reduceTaskWorkerClassName;
		// Sparse input uses the sparse job name, worker classes and executable; any other type
		// uses the dense ones.
		if (inputTableConf.getType().equals("sparse"))
		{
			mapTaskWorkerClassName = "KernelSVMPredictionSparseMapTask";
			reduceTaskWorkerClassName = "KernelSVMPredictionSparseReduceTask";
			fjn.Name = KernelSvmPredictSparseJobName;
	        mapTaskNode.ExecutableUri = "package://odps_xlib_mrd_b/kernelsvm_predict_sparse_exe";
		}
		else
		{
			mapTaskWorkerClassName = "KernelSVMPredictionMapTask";
			reduceTaskWorkerClassName = "KernelSVMPredictionReduceTask";
			fjn.Name = KernelSvmPredictJobName;
	        String uritest = "package://odps_xlib_mrd_b/kernelsvm_predict_exe";
	        mapTaskNode.ExecutableUri = "package://odps_xlib_mrd_b/kernelsvm_predict_exe";
		}
		mapTaskNode.Resource.CPU = usageCPU;
		mapTaskNode.Resource.Memory = usageMemory;
		// A failed map or reduce instance may be retried up to 3 times.
		mapTaskNode.RetryTimes = 3;

		mapTaskNode.TaskWorkerClassName = mapTaskWorkerClassName;
		mapTaskNode.InstanceCount = instanceCount;

		// The map stage gets the input and model descriptors, the instance count and the kernel
		// settings it needs to compute kernel values.
		mapTaskNode.Parameters.put("inTable", inputTableJson);
		mapTaskNode.Parameters.put("modelTable", modelTableJson);
		mapTaskNode.Parameters.put("InstanceNum", instanceCount);

		// Parameters for kernel-svm
		mapTaskNode.Parameters.put("kernel_type", kernel_type);
		mapTaskNode.Parameters.put("gamma", gamma);
		mapTaskNode.Parameters.put("coef0", coef0);
		mapTaskNode.Parameters.put("degree", degree);

		// Grouping parameters tell map instances how they are split into groups and how many
		// reducers consume them.
		mapTaskNode.Parameters.put("ReducerNum", reducerNum);
		mapTaskNode.Parameters.put("OneGroupReducerNum", OneGroupReducerNum);
		mapTaskNode.Parameters.put("k", k);
		mapTaskNode.Parameters.put("svNum", svNum);
		
		// An empty label list is rejected before any reduce task is built.
		if (targetValues.length == 0)
			throw new Exception("targetValues number is zero!");
		String [] targetValsStr = new String[targetValues.length];
		String [] targetIndexsStr = new String[targetValues.length];
		// The value and index arrays keep the same order, so entry i of one matches entry i of the
		// other.
		for (int i = 0; i < targetValues.length; i++)
		{
			targetValsStr[i] = targetValues[i].targetValue;
			targetIndexsStr[i] = String.valueOf(targetValues[i].targetIndex);
		}
		
		// The reduce task uses the same executable family as the map task, chosen by the same type
		// test.
		FuxiTaskNode reduceTaskNode = new FuxiTaskNode();

		if (inputTableConf.getType().equals("sparse"))
		{
			reduceTaskNode.ExecutableUri = "package://odps_xlib_mrd_b/kernelsvm_predict_sparse_exe";
		}
		else
		{
			reduceTaskNode.ExecutableUri = "package://odps_xlib_mrd_b/kernelsvm_predict_exe";
		}
		reduceTaskNode.Resource.CPU = usageCPU;
		reduceTaskNode.Resource.Memory = usageMemory;
		reduceTaskNode.RetryTimes = 3;
		reduceTaskNode.TaskWorkerClassName = reduceTaskWorkerClassName;
		// The reducer count is parsed back from the string argument, so it must be a decimal
		// integer.
		reduceTaskNode.InstanceCount = Integer.parseInt(reducerNum);
		
		// The label values and their indexes are sent as JSON arrays; the reducer also gets the
		// output table, partition and converted label type.
		reduceTaskNode.Parameters.put(TargetValues, XLibConstant.GSON.toJson(targetValsStr));          
		reduceTaskNode.Parameters.put(TargetIndexs, XLibConstant.GSON.toJson(targetIndexsStr));          
		reduceTaskNode.Parameters.put("outTable", outputTableJson);
		reduceTaskNode.Parameters.put("outputPartition", outputPartition);
		reduceTaskNode.Parameters.put("targetType", targetType);

		// Tasks are keyed by name, and the pipe below refers to these same names.
		fjn.Description.Tasks.put(MapTask, mapTaskNode);
		fjn.Description.Tasks.put("ReduceTask", reduceTaskNode);
		
		
		// A single pipe connects the stages, so map output flows only to the reduce task.
		fjn.Description.Pipes = new FuxiPipeNode[1];
		fjn.Description.Pipes[0] = new FuxiPipeNode();
		
		// The source access point is the MapTask name joined by a colon to toReduceTask, which
		// matches the map task's key.
		fjn.Description.Pipes[0].Source.AccessPoint = MapTask + ":" + "toReduceTask";
		fjn.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		
		return XLibConstant.GSON.toJson(fjn);
    }

    /**
     * Find the index of a feature in the column names, or -1.
     *
     * @param colNames
     * @param feature
     * @return
     */
    private static int getMatchIdx(String[] colNames, String feature) {
        // This is a linear scan with exact, case-sensitive comparison; the first match wins, so
        // with duplicate column names the earlier index is used.
        for (int i = 0; i < colNames.length; i++) {
            if (feature.equals(colNames[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get the input column indexes of the model features.
     *
     * @param modelConf
     * @param colNames
     * @return
     * @throws Exception
     */
    private static int[] getFeatureColIds(KernelSvmModelConfig modelConf, String[] colNames) throws Exception {
        // Returns one input column index per model feature, in the model's feature order.
        int[] featureColIds = null;
        // get feature colIds first
        if (modelConf.featuresSize <= 0) {
            throw new Exception("model feature number is zero!");
        }
        // An input with fewer columns than the model has features cannot supply all of them, so it
        // is rejected.
        if (colNames.length < modelConf.featuresSize) {
            throw new Exception("inputTableName column number less then model feature number!");
        }
        
        String[] featuresList = null;
        // without feature names, take the first columns
        if (null == modelConf.featuresList || modelConf.featuresList.length == 0) {
        	// Without stored names, features are taken by position: a model with 3 features reads
        	// columns 0, 1 and 2.
        	featureColIds = new int[modelConf.featuresSize];
            for (int i = 0; i < modelConf.featuresSize; i++) {
            	featureColIds[i] = i;
            }
        } else {
        	// With stored names, each feature is looked up by name, and any missing name rejects
        	// prediction.
        	featuresList = modelConf.featuresList;
        	featureColIds = new int[modelConf.featuresSize];
            boolean isMatch = true;
            // The search runs twice for each found name: once to test for a match and once to
            // store the index.
            for (int i = 0; i < featuresList.length; i++) {
                if (getMatchIdx(colNames, featuresList[i]) == -1) {
                    isMatch = false;
                    break;
                } else {
                	featureColIds[i] = getMatchIdx(colNames, featuresList[i]); 
                }
            }
            if (!isMatch) {
                throw new Exception(" inputTableName column not contain model feature column!");
            }
        }
        // The indexes follow the model's feature order, not the input table's column order.
        return featureColIds;
    }
    
    
    /**
     * Reads and writes the JSON meta that marks a table as a kernel-svm model; loadModel and both
     * predict paths rely on it.
     */
    private static class KernelSVMModelMetaManager {
    	
        /**
         * Called by training before the MPI job runs, so the meta is in place before the model
         * data is written.
         */
        public static void setKernelSVMModelMeta(String modelTableName) throws Exception {
        	
        	// set meta data for kernel svm model
            XLibMetaNode xmeta = new XLibMetaNode();
            // The meta records a table format and the kernelsvm model name, and the check below
            // needs both.
            xmeta.format.type = XLibMetaFormatNode.FormatType.table;
            xmeta.model = new XLibMetaModelNode();
            xmeta.model.name = XLibMetaModelNode.ModelName.kernelsvm;
            // The meta node is serialized with the shared GSON instance and stored on the model
            // table.
            XLibMeta.setXlibMeta(modelTableName, XLibConstant.GSON.toJson(xmeta));
        }
        
        /**
		 * get kernel svm model meta.
		 *
		 * @param modelTableName
		 * @return
		 * @throws Exception
		 */
		public static XLibMetaNode getKernelSVMModelMeta(String modelTableName) throws Exception {
			// The stored JSON is parsed back into the same node type that setKernelSVMModelMeta
			// wrote.
			String xmetaJson = XLibMeta.getXlibMeta(modelTableName);
			return XLibConstant.GSON.fromJson(xmetaJson, XLibMetaNode.class);
		}
		
		/**
		 * check model table is kernel svm model
		 *
		 * @param xmeta
		 * @return
		 * @throws Exception
		 */
		public static boolean isKernelSVMModel(XLibMetaNode xmeta) throws Exception {
			// Missing meta, format, format type, model or model name all count as not kernel-svm.
			if (null == xmeta || null == xmeta.format || null == xmeta.format.type ||
					null == xmeta.model || null == xmeta.model.name) {
				return false;
			}
			// Enum constants are compared by identity, so only the kernelsvm model name passes.
			if (xmeta.model.name == XLibMetaModelNode.ModelName.kernelsvm) {
				return true;
			}
			return false;
		}

    }
}
