/*
 * Trains and applies a linear support vector regression model on ODPS tables. The train overloads
 * fill in defaults (cost 100, epsilon 0.0001, tau 0.1, null listener) and reach trainImplement,
 * which drives TrainHelper through setFeatures, setTarget, setCommon, checkInput and setModel to
 * collect job parameters, then calls run to submit a synchronous MPI job sized from the data.
 * Features are either named double/bigint columns of one table, or a sparse matrix whose labels
 * sit in a separate table. setModel tags the model table with svr meta through
 * SVRModelMetaManager, and loadModel and both predict paths refuse any table without that tag.
 * Prediction reads coefficients from the model's data partition, builds a Fuxi map-task job JSON
 * and runs it; for table input it can append chosen input columns to the predictions by way of a
 * temp table.
 */
package com.aliyun.odps.xlib.regression;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * linear 支持向量机回归
 * 目标列是double、bigint类型；特征列是 double、bigint 类型
 */
public class LinearSVR {
	//mpi最大instance数量
	private static final int MAX_MPI_INSTANCES = 2000;
	/**
	 * 支持的目标值列数据类型的最大char个数
	 */
	private static final int SVR_SUPPORTED_MAX_LABEL_STRING_LEN = 6400;
	//<<<<<<<<<<< LinearSVR Predict >>>>>>>>>>>>>>
	private static final String MapTask = "MapTask";
	/**
	 * This key and the keys below name the entries getFuxiJobJson puts into the prediction task's
	 * Parameters map; the ModelName entry is always set to svr.
	 */
	private static final String ModelName = "ModelName";
	private static final String InputTableJson     = "InputTableJson";
	private static final String ModelTableJson     = "ModelTableJson";
	private static final String OutputTableJson    = "OutputTableJson";
	private static final String InstanceCount      = "InstanceCount";
	private static final String InputTableType     = "InputTableType";
	private static final String TargetType     = "TargetType";
	private static final String OutputPartition     = "OutputPartition";
	/**
	 * Used as the Fuxi job node name and as the prefix of the failure message in both predict
	 * paths.
	 */
	private static final String SvrPredictJobName = "svr_predict_mr";
	/**
	 * Worker class name that getFuxiJobJson assigns to the prediction task node, for table and
	 * sparse input alike.
	 */
	private static final String SvrTablePredictTaskWorkerClassName
	                                 = "SvrPredictTask";
	/**
	 * <p>
	 * 根据表名，读入线性支持向量机模型
	 * </p>
	 */
	public static LinearSVRModel loadModel( String modelTableName ) throws Exception {
		// Rejects any table whose stored meta lacks the svr marker, so a model object is only
		// built over a table tagged by setSVRModelMeta.
		if( !isSVRModel( modelTableName ) ){
			throw new Exception( modelTableName + " is not a svr model" );
		}
		return new LinearSVRModel( modelTableName );
	}
	/**
	 * <p>
	 * 判断是否为线性支持向量回归模型
	 * </p>
	 */
	public static boolean isSVRModel(String modelTableName) throws Exception {
		// Reads the meta JSON stored with the table and parses it with Gson; isSVRModel returns
		// false when the meta, or any field it needs, is absent.
		XLibMetaNode xmeta = SVRModelMetaManager.getSVRModelMeta( modelTableName );
		return SVRModelMetaManager.isSVRModel( xmeta );
	}
	/**
	 * <p>
	 * 线性支持向量机回归, 默认的cost为100, 默认的epsilon为0.0001, 默认的tau为0.1
	 * </p>
	 * 
	 * @param dataTableName 输入数据表
	 * @param selectedPartitions 输入数据表的分区
	 * @param featureColNames 特征列列名数组
	 * @param labelColName  label列名
	 * @param modelTableName 输出模型表
	 * @return 返回svr模型
	 */
	public static LinearSVRModel train(
			String dataTableName,
			String[] selectedPartitions,
			String[] featureColNames,
			String labelColName,
			String modelTableName
			) throws Exception {
		// Fills in cost 100; the chain of overloads then adds epsilon 0.0001, tau 0.1 and a null
		// listener before reaching trainImplement.
		return train( dataTableName, selectedPartitions, featureColNames,
				labelColName, modelTableName, 100.0
		);
	}
	/**
	 * <p>
	 * 线性支持向量机回归, 默认epsilon为0.0001
	 * </p>
	 * <p>
	 * 示例用法
	 * </p>
	 * <p>
	 * LinearSVR.train( dataTableName, trainPartitions, featureColNames, labelColName
	 *                , modelTableName, 10.0 );
	 * </p>
	 */
	public static LinearSVRModel train(
			String dataTableName,
			String[] selectedPartitions,
			String[] featureColNames,
			String labelColName,
			String modelTableName,
			Double cost
			) throws Exception {
		// Adds epsilon 0.0001 and passes on; tau still defaults to 0.1 further down the chain.
		return train( dataTableName, selectedPartitions, featureColNames,
				labelColName, modelTableName, cost, 0.0001
		);
	}
	/**
	 * <p>
	 * 线性支持向量机回归
	 * </p>
	 * <p>
	 * 
	 * 用户设定的输入数据表
	 * 要求有一个 double or bigint 类型的列为目标列
	 * 目标列的名字 labelColName 由用户指定的
	 * 其余任意多个特征列由用户任意指定名字,并可以任意指定列的顺序
	 * 特征列支持double和bigint数据类型
	 * table的format:
	 * [required] features1, double or bigint,
	 * [required] features2, double or bigint,
	 * [required] features3, double or bigint,
	 * [required] label, double or bigint
	 * 
	 * </p>
	 */
	public static LinearSVRModel train(
			String dataTableName,
			String[] selectedPartitions,
			String[] featureColNames,
			String labelColName,
			String modelTableName,
			Double cost,
			Double epsilon
			) throws Exception {
		// Adds tau 0.1; the next overload adds the null listener.
		return train( dataTableName, selectedPartitions, featureColNames,
				labelColName, modelTableName, cost, epsilon, 0.1
		);
	}
	/**
	 * <p>
	 * 线性支持向量机回归
	 * </p>
	 */
	public static LinearSVRModel train(
			String dataTableName,
			String[] selectedPartitions,
			String[] featureColNames,
			String labelColName,
			String modelTableName,
			Double cost,
			Double epsilon,
			Double tau
			) throws Exception {
		return train( dataTableName, selectedPartitions, featureColNames,
				labelColName, modelTableName,
				cost, epsilon, tau, null
		);
	}
	/**
	 * <p>
	 * 线性支持向量机回归
	 * </p>
	 */
	public static LinearSVRModel train(
			String dataTableName,
			String[] selectedPartitions,
			String[] featureColNames,
			String labelColName,
			String modelTableName,
			Double cost,
			Double epsilon,
			Double tau,
			JobEventListener jel
			) throws Exception {
		// Dense path: the same table supplies features and label, and the feature-matrix name is
		// null, so setFeatures reads the named columns.
		return trainImplement( dataTableName, selectedPartitions, featureColNames,
				null, labelColName, modelTableName, cost, epsilon, tau, jel
		);
	}
	/**
	 * <p>
	 * 线性支持向量机回归, 默认cost为100
	 * </p>
	 */
	public static LinearSVRModel trainSparse(
			String featureMatrixName,
			String labelTableName,
			String[] labelPartitions,
			String labelColName,
			String modelTableName
			) throws Exception {
		// The sparse overloads default in the same order as the dense ones: cost 100, then epsilon
		// 0.0001, then tau 0.1, then a null listener.
		return trainSparse( featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, 100.0 );
	}
	/**
	 * <p>
	 * 线性支持向量机回归, 默认epsilon为0.0001
	 * </p>
	 */
	public static LinearSVRModel trainSparse(
			String featureMatrixName,
			String labelTableName,
			String[] labelPartitions,
			String labelColName,
			String modelTableName,
			Double cost
			) throws Exception {
		return trainSparse( featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName, cost, 0.0001 );
	}
	/**
	 * <p>
	 * 线性支持向量机回归, 默认tau为0.1
	 * </p>
	 */
	public static LinearSVRModel trainSparse(
			String featureMatrixName,
			String labelTableName,
			String[] labelPartitions,
			String labelColName,
			String modelTableName,
			Double cost,
			Double epsilon
			) throws Exception {
		return trainSparse( featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName,
				            cost, epsilon, 0.1 );
	}
	/**
	 * <p>
	 * 线性支持向量机,特征数据为 稀疏矩阵(sparse)格式,列名任意
	 * </p>
	 */
	public static LinearSVRModel trainSparse(
			String featureMatrixName,
			String labelTableName,
			String[] labelPartitions,
			String labelColName,
			String modelTableName,
			Double cost,
			Double epsilon,
			Double tau
			) throws Exception {
		return trainSparse( featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName,
				            cost, epsilon, tau, null );
	}
	/**
	 * <p>
	 * 线性支持向量机,特征数据为 稀疏矩阵(sparse)格式,列名任意
	 * </p>
	 */
	public static LinearSVRModel trainSparse(
			String featureMatrixName,
			String labelTableName,
			String[] labelPartitions,
			String labelColName,
			String modelTableName,
			Double cost,
			Double epsilon,
			Double tau,
			JobEventListener jel
			) throws Exception {
		// The label table takes the input-table slot and the feature column names are null; the
		// non-empty featureMatrixName is what switches setFeatures into sparse mode.
		return trainImplement( labelTableName, labelPartitions, null,
				featureMatrixName, labelColName, modelTableName, cost, epsilon, tau, jel
		);
	}
	/**
	 * <p>
	 * 支持向量机回归实现
	 * </p>
	 */
	private static LinearSVRModel trainImplement(
			String inputTableName,
			String[] inputSelectedPartitions,
			String[] featuresColsName,
			String  featuresMatrixTableName,
			String  labelColName,
			String  modelTableName,
			Double cost,        //惩罚因子
			Double epsilon,     //容忍误差
			Double tau,         //正则项
			JobEventListener jel
			) throws Exception {
		//check input, setup parameters
		TrainHelper trainObj = new TrainHelper();
		// Order matters: setFeatures and setTarget fill featuresData and targetData, which
		// checkInput compares, and setModel writes the svr meta only after every input check has
		// passed.
		trainObj.setFeatures( inputTableName, inputSelectedPartitions, featuresColsName
				, featuresMatrixTableName );
		// The target is always read from inputTableName, which for sparse training is the label
		// table; a null listener is passed here.
		trainObj.setTarget( inputTableName, inputSelectedPartitions, labelColName, null );
		trainObj.setCommon( cost, epsilon, tau );
		trainObj.checkInput();
		trainObj.setModel( modelTableName );
		//run train
		trainObj.run( jel );
		//return model
		return new LinearSVRModel( modelTableName );
	}

	
	/**
	 * 线性支持向量机回归模型,实现保存和读取SVR模型的元信息
	 * 元信息中有是否是svr模型的标记
	 * </p>
	 */
	private static class SVRModelMetaManager {
		/**
		 * <p>
		 * 保存svr元信息
		 * </p>
		 */
		public static void setSVRModelMeta( String  modelTableName ) throws Exception {
			// Builds a meta node with table format and model name svr, serialises it with Gson and
			// stores it with the model table; isSVRModel later checks exactly these fields.
			XLibMetaNode xmeta = new XLibMetaNode();
			//model type
			xmeta.format.type = XLibMetaFormatNode.FormatType.table;
			//model info
			xmeta.model = new XLibMetaModelNode();
			xmeta.model.name = XLibMetaModelNode.ModelName.svr;
			//write
			XLibMeta.setXlibMeta( modelTableName, XLibConstant.GSON.toJson( xmeta ) );
		}
		/**
		 * <p>
		 * 读取svr元信息
		 * </p>
		 */
		public static XLibMetaNode getSVRModelMeta( String modelTableName )
				throws Exception {
			// Returns whatever Gson yields for the stored string; isSVRModel treats a null result
			// as not a model.
			String xmetaJson = XLibMeta.getXlibMeta( modelTableName );
			return XLibConstant.GSON.fromJson( xmetaJson, XLibMetaNode.class );
		}
		/**
		 * <p>
		 * 是否为线性支持向量机回归模型
		 * </p>
		 */
		public static boolean isSVRModel( XLibMetaNode xmeta ) throws Exception {
			// Every reference on the path to the name is checked before the name is compared, so a
			// partial or foreign meta yields false rather than an exception.
			if( xmeta == null ||
					xmeta.format == null || xmeta.format.type == null ||
					xmeta.model == null || xmeta.model.name == null
					)
				return false;
			// Compares the enum by identity; any model name other than svr is rejected.
			if( xmeta.model.name != XLibMetaModelNode.ModelName.svr )
				return false;
			return true;
		}
	}
	/**
	 * 线性支持向量机回归模型
	 * 帮助类
	 * 需要先分别调用 setFeatures, setTarget, setCommon, checkInput, setModel
	 * 最后调用run
	 * </p>
	 */
	private static class TrainHelper {
		/**
		 * Collects every key-value parameter of the training job; run turns it into the string
		 * passed to the MPI executor.
		 */
		private MPIJobParametersTool paramsBd = null;
		/**
		 * Set by setFeatures: true for sparse matrix input, false for column input. run picks the
		 * executable and memory formula from it and unboxes it, so setFeatures must run first.
		 */
		private Boolean isFeaturesFormatMatrix = null;
		/**
		 * Feature input descriptor; checkInput compares its row count with targetData's, and its
		 * sizes drive the estimate in run.
		 */
		private OdpsInputData featuresData = null;
		/**
		 * Label input descriptor, filled by setTarget and read by checkInput.
		 */
		private OdpsInputData targetData = null;
		/**
		 * 构造训练帮助类
		 */
		private TrainHelper() {
			paramsBd = new MPIJobParametersTool();
		}

		/**
		 * <p>
		 * featuresColsSize featuresRowSize inTableX featuresColName featuresColType
		 * </p>
		 */
		private void setFeatures(String inputTableName
				, String[] selectedInputPartitions
				, String[] selectedFeaturesColsName, String featuresMatrixTableName) throws Exception {
			// Defaults to column mode; only a non-empty matrix table name switches to sparse mode.
			isFeaturesFormatMatrix = false;
			//check format
			if(featuresMatrixTableName != null && featuresMatrixTableName.length() > 0){
				//check supported
				isFeaturesFormatMatrix = true;
				// Only a sparse matrix is accepted here; its column count is passed as
				// featuresColsSize, while column mode passes feature names instead.
				featuresData = new OdpsInputData(featuresMatrixTableName, true);
				if( !featuresData.getType().equals("sparse") ){
					throw new Exception("only sparse matrix and table be supported");
				}
				paramsBd.put("inTableX", featuresData.toJson());
				paramsBd.put("featuresColsSize", String.valueOf(featuresData.getColSize()));
			}else {
				//check input
				if( inputTableName == null || inputTableName.length() <= 0 ||
						selectedFeaturesColsName == null || selectedFeaturesColsName.length <= 0) {
					// Column mode needs both a table name and at least one feature name.
					throw new Exception("no features");
				}
				//to lower case
				for(int i = 0; i < selectedFeaturesColsName.length; ++i)
					selectedFeaturesColsName[i] = selectedFeaturesColsName[i].toLowerCase();
				//check supported type
				OdpsTable inTable = new OdpsTable(inputTableName);
				// The names were lowercased in place above, so the caller's array changes too; an
				// empty table is rejected before any type check.
				if( inTable.getRecordCount() <= 0 ) {
					throw new Exception("This is an empty table!");
				}
				// Each selected column's type must map to double or bigint; for example, a string
				// feature column throws with string named in the message.
				Class[] colTypes = inTable.getTypes();
				int[] inputSelectedColsIndex =
					TableUtil.getSelectedColsIndex(inputTableName, selectedFeaturesColsName);
				for(int i = 0; i < inputSelectedColsIndex.length; ++i) {
					String featureColType = TypeConvert.classToString( colTypes[inputSelectedColsIndex[i]] );
					if( !featureColType.equals("double") &&  !featureColType.equals("bigint")
							) {
						throw new Exception( featureColType +  " datatype for features is not supported, only double and bigint are supported");
					}
				}
				//save input
				featuresData = new OdpsInputData(inputTableName,
						selectedInputPartitions, selectedFeaturesColsName);
				// Feature names are joined with commas, so {x1, x2, x3} becomes x1,x2,x3; the
				// first name is appended outside the loop, which relies on the non-empty check
				// above.
				paramsBd.put("inTableX", featuresData.toJson());
				StringBuilder featuresColsNameSbd = new StringBuilder();
				featuresColsNameSbd.append(selectedFeaturesColsName[0]);
				for( int i = 1; i < selectedFeaturesColsName.length; ++i)
					featuresColsNameSbd.append("," + selectedFeaturesColsName[i]);
				paramsBd.put("featuresColsName", featuresColsNameSbd.toString());
			}
		}
		/**
		 * <p>
		 * 目标列 inTableY targetColName targetColType
		 * 不支持datetime、boolean、string
		 * </p>
		 */
		private void setTarget(String inputTableName, String[] selectedInputPartitions,
				String targetColName, JobEventListener jel) throws Exception {
			//check input
			if( inputTableName == null || inputTableName.length() == 0
					|| targetColName == null || targetColName.length() == 0) {
				// The label needs both a table and a column name; the name is lowercased like the
				// feature names.
				throw new Exception("no label");
			}
			//to lower case
			targetColName = targetColName.toLowerCase();
			//check supported type
			String tmpSrtTableName = XLibSession.getTempTableName();
			// A summary of the label column is written to a fresh temp table. An
			// EmptyJobEventListener is created only when jel is non-null, and trainImplement
			// passes null, so Summary.calc gets a null listener.
			EmptyJobEventListener tmpJel = null;
			if(jel != null) {
				tmpJel = new EmptyJobEventListener();
			}
			SummaryResultTable srt = Summary.calc(inputTableName, selectedInputPartitions,
					new String[]{ targetColName }, tmpSrtTableName, tmpJel);
			// Null, NaN, +inf and -inf counts are summed; any non-zero total rejects the label
			// column.
			SummaryResultCol src = srt.col(targetColName);
			//check label column contains no null, nan, inf, -inf
			long invalidValsNum = src.countMissValue
					+  src.countNanValue + src.countNegativInfinity + src.countPositiveInfinity;
			if( invalidValsNum > 0 )
				throw new Exception( "label column with null,nan,inf,-inf not supported in linear svr");
			//get format
			String targetColType = TypeConvert.classToString( src.dataType );
			//check type
			if( targetColType.equals("datetime") ||  targetColType.equals("boolean")
					||  targetColType.equals("string"))
			{
				// Only datetime, boolean and string are rejected by name; the type string from the
				// summary is passed on as targetColType.
				throw new Exception("datetime, bool or string for targetColType are not supported, only bigint and double be supported");
			}
			//save input
			targetData = new OdpsInputData(inputTableName,
					selectedInputPartitions,
					new String[] {targetColName});
			// The label descriptor, name and type go to the job; checkInput later compares
			// targetData's row count with featuresData's.
			paramsBd.put("inTableY", targetData.toJson());
			paramsBd.put("targetColName", targetColName);
			paramsBd.put("targetColType", targetColType);
		}
		/**
		 * cost epsilon tau
		 */
		private void setCommon( Double cost, Double epsilon, Double tau ) throws Exception {
			//cost
			if( cost != null &&   cost <= 0 ) {
				// Zero or a negative cost throws; a null cost skips the check and is stored as the
				// string null by String.valueOf.
				throw new Exception( "penalty parameters should be larger than 0" );
			}
			paramsBd.put("cost", String.valueOf( cost ));
			//epsilon
			if( ( epsilon != null && ( epsilon <= 0 ) )
					|| ( epsilon != null && ( epsilon >= 1 ) ) )
				throw new Exception( "epsilon should be larger than 0 and smaller than 1");
			// Epsilon must lie strictly between 0 and 1, so 0.0001 passes while 1.0 throws; as
			// with cost, null skips the check.
			paramsBd.put("epsilon", String.valueOf( epsilon ));
			//tau
			if( tau != null && ( tau < 0 ) )
				throw new Exception( "tau should be larger than 0");
			// Tau may be zero; only negative values throw.
			paramsBd.put("tau", String.valueOf( tau ));
		}
		/**
		 * 检查输入数据,特征和目标行数要相等
		 */
		private void checkInput() throws Exception {
			// Both descriptors must already be set, so setFeatures and setTarget have to run
			// first; for sparse training this compares matrix rows with label-table rows.
			if( this.featuresData.getRowSize() != this.targetData.getRowSize() )
				throw new Exception("row number of features and label not equal");
		}
		/**
		 * 输出表
		 */
		private void setModel( String modelTableName ) throws Exception {
			//check model
			if(modelTableName == null || modelTableName.length() == 0) {
				throw new Exception("no modelTableName for linear svr train");
			}
			//save model
			String[] modelPartitions = new String[] { "part=conf", "part=data" };
			String[] modelColsName = new String[] { "model_info", "coeff" };
			Class[]  modelColsClass = new Class[] { String.class, Double.class };
			OdpsOutputData modelData = new OdpsOutputData( modelTableName, modelPartitions,
					modelColsName, modelColsClass
			);
			paramsBd.put("outTable", modelData.toJson());
			// The tag written here is what loadModel, isSVRModel and both predict paths check.
			SVRModelMetaManager.setSVRModelMeta( modelTableName );
		}

		/**
		 * 估算所需instance数量,提交mpi训练任务
		 */
		private void run( JobEventListener jel ) throws Exception {
			// Defaults are 4 instances, 100 CPU and 4000 memory; both branches below overwrite the
			// instance count.
			String method = "svr_train";
			int instance = 4;
			int cpu = 100;
			int memory = 4000;
			String uri1 = "package://odps_xlib_mpid_b/mpi_svr_table_exe";
			String uri2 = "package://odps_xlib_mpid_b/mpi_svr_sparse_exe";
			String uri;
			//estimate
			double memForM = 1024 * 1024.0;
			double needMem;
			int myMem;
			// Sparse estimate in bytes is 24 per non-zero, 64 per column and 40 per row, divided
			// by 1440 MB per instance. For example, 50,000,000 non-zeros, 1,000,000 columns and
			// 2,000,000 rows give 1,344,000,000 bytes, about 1281.7 MB; 1281.7/1440 truncates to
			// 0, plus 1 is 1, and the floor raises it to 2.
			if(isFeaturesFormatMatrix) {
				uri = uri2;
				needMem = this.featuresData.getNonZero() * 8 * 3 +
						this.featuresData.getColSize() * 8 * 8 + //internal
						this.featuresData.getRowSize() * 8 * 5;  //need store some tmp value
				//estimate instance count
				myMem = 1440;
				// Instance count is the truncated MB-per-instance ratio plus one, clamped to the
				// range 2 to MAX_MPI_INSTANCES.
				instance = Math.min(Math.max((int)(needMem / memForM / myMem) + 1, 2), MAX_MPI_INSTANCES);
			} else {
				uri = uri1;
				// Dense estimate in bytes is 8 per cell, 64 per column and 32 per row, at 1600 MB
				// per instance. For example, 10,000,000 rows by 200 columns give 16,320,012,800
				// bytes, about 15,564 MB; 15,564/1600 is about 9.73, which truncates to 9, plus 1
				// gives 10 instances.
				needMem = this.featuresData.getRowSize() * this.featuresData.getColSize() * 8 +
						this.featuresData.getColSize() * 8 * 8 + //internal
						this.featuresData.getRowSize() * 8 * 4;  //need store some tmp value
				//estimate instance count
				myMem = 1600;//reserved some memory for system
				instance = Math.min(Math.max((int)(needMem / memForM / myMem) + 1, 2), MAX_MPI_INSTANCES);
			}
			//训练数据行数小于有效instance时，将instance设为行数
			if(featuresData.getRowSize() < instance)
				instance = (int)featuresData.getRowSize();
			//run
			Map mapEnv = new HashMap();
			String[] calcResult = new String[1];
			//synchronized call
			Instance.TaskStatus status = MPIExecutor.syncExec( method, paramsBd.toKVPairString(),
					cpu, memory, instance, uri, calcResult, mapEnv, jel, null
			);
			// syncExec blocks until the job ends; any status other than SUCCESS throws with
			// calcResult[0] appended.
			if( status.getStatus() != Instance.TaskStatus.Status.SUCCESS ) {
				throw new Exception("running linear svr train failed, " +
						calcResult[0]);
			}
		}
	}
	/**
	 * <p>
	 * 使用向量回归模型对odps table数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predict( String inputTableName, String[] inputPartitions,
			LinearSVRModel model, String outputTableName,
			String[] appendColNames,
			String outputPartition) throws Exception {
		// Delegates with a null listener; model.getModelTableName is called, so model must be
		// non-null.
		predictTable( inputTableName, inputPartitions, model.getModelTableName(),
				outputTableName, appendColNames, outputPartition, null
		);
	}
	/**
	 * <p>
	 * 使用向量回归模型对odps table数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predict( String inputTableName, String[] inputPartitions,
			String modelTableName, String outputTableName,
			String[] appendColNames,
			String outputPartition) throws Exception {
		predictTable( inputTableName, inputPartitions,
				modelTableName, outputTableName, appendColNames, outputPartition, null
		);
	}
	/**
	 * <p>
	 * 使用向量回归模型对odps table数据预测<br>
	 * 输入数据目标列可无
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predict( String inputTableName, String[] inputPartitions,
			LinearSVRModel model, String outputTableName,
			String[] appendColNames,
			String outputPartition,
			JobEventListener jel) throws Exception {
		predictTable( inputTableName, inputPartitions, model.getModelTableName(),
				outputTableName, appendColNames, outputPartition, jel
		);
	}
	/**
	 * <p>
	 * 使用向量回归模型对odps table数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predict( String inputTableName, String[] inputPartitions,
			String modelTableName, String outputTableName,
			String[] appendColNames,
			String outputPartition,
			JobEventListener jel) throws Exception {
		predictTable( inputTableName, inputPartitions,
				modelTableName, outputTableName, appendColNames, outputPartition, jel
		);
	}
	/**
	 * <p>
	 * 使用支持向量机回归模型对sparse matrix数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predictSparse( String featureMatrixName,
			LinearSVRModel model, String outputTableName, String outputPartition
			) throws Exception {
		// Every predictSparse overload ends in predictSparseMatrix; the overloads without a
		// listener pass null.
		predictSparse(featureMatrixName, model, outputTableName, outputPartition, null);
	}
	/**
	 * <p>
	 * 使用向量回归模型对sparse matrix数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predictSparse( String featureMatrixName,
			String modelTableName, String outputTableName, String outputPartition
			) throws Exception {
		predictSparse(featureMatrixName, modelTableName, outputTableName, outputPartition, null);
	}
	/**
	 * <p>
	 * 使用支持向量机回归模型对sparse matrix数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predictSparse( String featureMatrixName,
			LinearSVRModel model, String outputTableName,
			String outputPartition, JobEventListener jel
			) throws Exception {
		predictSparse(featureMatrixName, model.getModelTableName(), outputTableName, outputPartition, jel);
	}
	/**
	 * <p>
	 * 使用向量回归模型对sparse matrix数据预测<br>
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	public static void predictSparse( String featureMatrixName,
			String modelTableName, String outputTableName,
			String outputPartition, JobEventListener jel
			) throws Exception {
		predictSparseMatrix(featureMatrixName, modelTableName, outputTableName, outputPartition, jel);
	}
	/**
	 * <p>
	 * 使用向量回归模型对odps table数据预测<br>
	 * 输入数据目标列可无
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	private static void predictTable( String inputTableName,
			String[] inputPartitions,
			String modelTableName,
			String outputTableName,
			String[] appendColNames,
			String outputPartition,
			JobEventListener jevdt)
		throws Exception {

		// Each of the three names must be non-null and non-empty; these checks run before any
		// table is opened.
		if(null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("inputTableName is null!");
		}

		if(null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}

		if(null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}

		/// model meta
		if( !isSVRModel( modelTableName ) ) {
			throw new Exception( "meta of tableName " 
			  + modelTableName + " is not linear-svr model" );
		}

		// Only a plain table is accepted here. A matrix yields sparse or dense and an unknown
		// format yields an empty string; both fail with the type shown in the message.
		String inputTableType = getTableType(inputTableName); 
		if (!inputTableType.equals("table")) {
			throw new Exception( "Type of " + inputTableName + " is " + inputTableType
					             + ", not table!" );
		}
		//添加append列时，先将计算结果写到临时表
		String tempOutputTableName = outputTableName;
		// When append columns are requested, the job writes predictions to a temp table that is
		// later merged with the chosen input columns into outputTableName; otherwise it writes
		// straight to outputTableName.
		boolean isAppend = false;
		if(null != appendColNames && appendColNames.length > 0) {
			//调用函数，获得临时表名
			tempOutputTableName = XLibSession.getTempTableName();
			isAppend = true;
		}
		OdpsTable inTable = new OdpsTable(inputTableName);
		String[] colNames = inTable.getColNames();
		Class[] colTypes = inTable.getTypes();
		if(null == colNames || colNames.length == 0) {
			throw new Exception("inputTableName's column number is zero!");
		}
		if(null == colTypes) {
			throw new Exception("colTypes is null!");
		}

		/// model data and table
		LinearSvrModelConfig modelConf = 
				LinearSvrModelConfig.readLinearSvrModelConfig( modelTableName );
		if(null == modelConf) {
			throw new Exception("modelConf is null!");
		}
		// Maps the model's features to input column positions; isNumber then requires each of
		// those columns to be Double or Long.
		int[] featureColIds = getFeatureColIds(modelConf, colNames);
		if(null == featureColIds) {
			throw new Exception("featureColIds is null!");
		}
		//特征只支持double、bigint
		if( !isNumber(colTypes, featureColIds) ) {
			throw new Exception("feature data only support Double or Bigint!");
		}

		// The input descriptor is restricted to the feature column indexes; an empty selection
		// throws.
		OdpsInputData inputTableData = new OdpsInputData(inputTableName, 
				inputPartitions, featureColIds);
		if ( null == inputTableData || inputTableData.getRowSize() <= 0 ) {
			throw new Exception(inputTableName + " does not have data!");
		}
		// The model's target type is normalised (BIGINT becomes long, for example) and sent as
		// TargetType; an unknown type throws from convertType.
		String targetType = convertType(modelConf.targetType);
		String inputTableJson = inputTableData.toJson();


		// Coefficients come from column 1 (coeff) of the part=data partition that setModel
		// declared.
		OdpsInputData modelTableData = 
				new OdpsInputData(modelTableName, new String[] { "part=data" }, new int[] { 1 });
		if ( null == modelTableData || modelTableData.getRowSize() <= 0 ) {
			throw new Exception(modelTableName + " has not data!");
		}
		String modelTableJson = modelTableData.toJson();

		// Output goes to the temp table when appending; its single column is predict_values, of
		// type double.
		String outputTableJson =
				getOutputTableJson( tempOutputTableName, modelConf.targetName, modelConf.targetType, outputPartition );

		// Instance count and per-instance memory come from LinearSVRMRResourceEstimater, called
		// with the table type here.
		LinearSVRMRResourceEstimater.LinearSVRMRResource rec = 
				LinearSVRMRResourceEstimater.calc(inputTableData, modelConf, "table");
		if (null == rec ) {
			throw new Exception("LinearSVRMRResource is null");
		}
		int instanceCount = rec.instanceCount;
		int usageMemory = rec.usageMemory;
		// Builds the job description JSON, wraps it in MRJson and runs it synchronously; a
		// non-success status throws with the job name and calcResult[0].
		String fuxiJobJson = getFuxiJobJson(instanceCount, usageMemory, inputTableJson,
				modelTableJson, outputTableJson, inputTableType, targetType, outputPartition );
		MRJson jsonMR = new MRJson(fuxiJobJson);
		String jobName = SvrPredictJobName;
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jevdt);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(jobName + " Failed : " + calcResult[0]);
		}
		// The merge takes appendColNames from the input over inputPartitions and every column of
		// the temp table (null selection and partitions), with automatic renaming on; the temp
		// table is dropped after appendColumns returns.
		if(isAppend) {
			//append
			String[] inputTableNames = new String[2];
			inputTableNames[0] = inputTableName;
			inputTableNames[1] = tempOutputTableName;
			List<String[]> selectCols = new ArrayList<String[]>();
			selectCols.add(appendColNames);
			selectCols.add(null);
			List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
			inputPartitionsInfos.add(inputPartitions);
			inputPartitionsInfos.add(null);
			boolean autoRenameCol = true;
			DataTools.appendColumns(inputTableNames, selectCols, inputPartitionsInfos,
					autoRenameCol,
					outputTableName, outputPartition
			);
			//清理临时表
			OdpsTable.dropTempTable(tempOutputTableName);
		}
	}
	/**
	 * <p>
	 * 使用支持向量回归模型对sparse matrix进行预测<br>
	 * 输入数据目标列可无
	 * 结果输出列名，自动命名
	 * </p>
	 *
	 */
	private static void predictSparseMatrix( String inputTableName,
			String modelTableName,
			String outputTableName,
			String outputPartition,
			JobEventListener jevdt)
		throws Exception {

		// Runs the same name and meta checks as predictTable, but there is no append step, so
		// results go straight to outputTableName.
		if(null == inputTableName || inputTableName.isEmpty()) {
			throw new Exception("inputTableName is null!");
		}

		if(null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}

		if(null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}

		/// model meta
		if( !isSVRModel( modelTableName ) ) {
			throw new Exception( "meta of tableName " 
			  + modelTableName + " is not linear-svr model" );
		}

		// Only a sparse matrix passes; table, dense or unknown input throws.
		String inputTableType = getTableType(inputTableName); 
		if (!inputTableType.equals("sparse")) {
			throw new Exception( "Type of " + inputTableName + " is " + inputTableType
					             + ", not sparse!" );
		}
		OdpsTable inTable = new OdpsTable(inputTableName);
		String[] colNames = inTable.getColNames();
		if(null == colNames || colNames.length == 0) {
			throw new Exception("inputTableName's column number is zero!");
		}

		/// model data and table
		LinearSvrModelConfig modelConf = 
				LinearSvrModelConfig.readLinearSvrModelConfig( modelTableName );
		if(null == modelConf) {
			throw new Exception("modelConf is null!");
		}
		String targetType = convertType(modelConf.targetType);

		// The matrix must have at least as many columns as the model has features, and extra
		// columns are allowed; for a 100-feature model, 120 columns pass while 80 throw.
		OdpsInputData inputTableData = new OdpsInputData(inputTableName, true);
		if ( null == inputTableData || inputTableData.getRowSize() <= 0 ) {
			throw new Exception(inputTableName + " does not have data!");
		}
		//check dimension
		if( inputTableData.getColSize() < modelConf.featuresSize ) {
			throw new Exception("dimension of features and model not match");
		}
		String inputTableJson = inputTableData.toJson();

		// Coefficient reading and output setup match predictTable; only the estimater's type
		// argument differs (sparse).
		OdpsInputData modelTableData = 
				new OdpsInputData(modelTableName, new String[] { "part=data" }, new int[] { 1 });
		if ( null == modelTableData || modelTableData.getRowSize() <= 0 ) {
			throw new Exception(modelTableName + " has not data!");
		}
		String modelTableJson = modelTableData.toJson();
		//output
		String outputTableJson =
				getOutputTableJson(outputTableName, modelConf.targetName, modelConf.targetType, outputPartition);

		LinearSVRMRResourceEstimater.LinearSVRMRResource rec = 
				LinearSVRMRResourceEstimater.calc(inputTableData, modelConf, "sparse");
		if (null == rec ) {
			throw new Exception("LinearSVRMRResource is null");
		}
		int instanceCount = rec.instanceCount;
		int usageMemory = rec.usageMemory;
		String fuxiJobJson = getFuxiJobJson(instanceCount, usageMemory, inputTableJson,
				modelTableJson, outputTableJson, inputTableType, targetType, outputPartition );
		MRJson jsonMR = new MRJson(fuxiJobJson);
		String jobName = SvrPredictJobName;
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jevdt);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(jobName + " Failed :  " + calcResult[0]);
		}
	}
	/**
	 * 转换odps table 类型到idt 类型
	 * 例如 bigint, int 全部转换成long
	 */
	private static String convertType( String type ) throws Exception {
		// Case-insensitive mapping of a stored type name: INT and BIGINT become long, float
		// becomes double, boolean becomes short and date becomes datetime; anything else throws.
		if( type.compareToIgnoreCase( "short" ) == 0 ) { return "short"; }
		else if( type.compareToIgnoreCase( "boolean" ) == 0 ) { return "short"; }
		else if( type.compareToIgnoreCase( "date" ) == 0 ) { return "datetime"; }
		else if( type.compareToIgnoreCase( "DATETIME" ) == 0 ) { return "datetime"; }
		else if( type.compareToIgnoreCase( "long" ) == 0 ) { return "long"; }
		else if( type.compareToIgnoreCase( "BIGINT" ) == 0 ) { return "long"; }
		else if( type.compareToIgnoreCase( "INT" ) == 0 ) { return "long"; }
		else if( type.compareToIgnoreCase( "float" ) == 0 ) { return "double"; }
		else if( type.compareToIgnoreCase( "double" ) == 0 ) { return "double"; }
		else if( type.compareToIgnoreCase( "string" ) == 0 ) { return "string"; }
		else {
			throw new Exception( "" + type + " not support yet" );
		}
	}
	/**
	 * Classifies a name by the format its data descriptor reports: table, sparse or dense matrix,
	 * or an empty string for anything else.
	 */
	private static String getTableType(String tableName) throws Exception {
		OdpsInputData inputData = new OdpsInputData(tableName, true);
		if(inputData.getFormat() == OdpsDataFormat.TABLE) {
			return "table";
		} else if(inputData.getFormat() == OdpsDataFormat.MATRIX && "sparse".equals(inputData.getType())) {
			return "sparse";
		} else if(inputData.getFormat() == OdpsDataFormat.MATRIX && "dense".equals(inputData.getType())) {
			return "dense";
		} else {
			return "";
		}
	}

	/**
	 * Returns false at the first feature column whose class is neither Double nor Long; it throws
	 * only when more ids than types are given.
	 */
	private static boolean isNumber(Class[] colTypes, int[] featureColIds)
		throws Exception {
		boolean res  = true;
		if(colTypes.length < featureColIds.length) {
			throw new Exception( "colTypes.length < featureColIds.length" );
		}
		for(int i = 0; i < featureColIds.length; i++) {
			if(   !(colTypes[ featureColIds[i] ] ==  Double.class)
				&& !(colTypes[ featureColIds[i] ] ==  Long.class) 
			) {
				res = false;
				break;
			}
		}
		return res;	
	}

	/**
	 * Builds the one-column output descriptor (predict_values, double), partitioned only when
	 * outputPartition is non-empty.
	 */
	private static String getOutputTableJson(String outputTableName, String targetName, 
			String targetType, String outputPartition) throws Exception {
		if(null == outputTableName || outputTableName.isEmpty()) {
			throw new Exception("outputTableName is null!");
		}
		String[] colNames = new String[] { "predict_values" };
		Class[] colTypes = new Class[] { Double.class };
		OdpsOutputData outputTableJson = null; 
		if(null != outputPartition && !outputPartition.isEmpty()) {
			outputTableJson = new OdpsOutputData(outputTableName,
					new String[] { outputPartition }, colNames, colTypes);
		} else {
			outputTableJson = new OdpsOutputData(outputTableName, colNames, colTypes);
		}		

		if(null == outputTableJson) {
			throw new Exception("outputTableJson is null");
		}
		return outputTableJson.toJson();
	}

	/**
	 * Assembles a single map task with fixed 100 CPU and 3 retries, the caller's memory and
	 * instance count, and all table JSON and type strings as parameters under the key constants
	 * above.
	 */
	private static String getFuxiJobJson(int instanceCount, int usageMemory,
			String inputTableJson, String modelTableJson, String outputTableJson,
			String inputTableType, String targetType, String outputPartition) throws Exception {
		int usageCPU = 100;
		String taskWorkerClassName = SvrTablePredictTaskWorkerClassName;
		FuxiJobNode fjn = new FuxiJobNode();
		fjn.Name = SvrPredictJobName;
		FuxiTaskNode taskNode = new FuxiTaskNode();
		taskNode.ExecutableUri = "package://odps_xlib_mrd_b/svr_predict_mr";
		taskNode.Resource.CPU = usageCPU;
		taskNode.Resource.Memory = usageMemory;
		taskNode.RetryTimes = 3;
		taskNode.TaskWorkerClassName = taskWorkerClassName;
		taskNode.InstanceCount = instanceCount;
		taskNode.Parameters.put(InputTableJson, inputTableJson);
		taskNode.Parameters.put(ModelTableJson, modelTableJson);
		taskNode.Parameters.put(OutputTableJson, outputTableJson);
		// The instance count is both the task's own instance count and a parameter passed to each
		// worker.
		taskNode.Parameters.put(InstanceCount, instanceCount);
		taskNode.Parameters.put(InputTableType, inputTableType);
		taskNode.Parameters.put(TargetType, targetType);
		taskNode.Parameters.put(OutputPartition, outputPartition);
		taskNode.Parameters.put(ModelName, "svr");
		fjn.Description.Tasks.put(MapTask, taskNode);
		return XLibConstant.GSON.toJson(fjn);
	}

	/**
	 * Linear search with exact, case-sensitive equals; returns the first matching index, or -1
	 * when none matches.
	 */
	private static int getMatchIdx(String[] colNames, String feature) {
		for(int i = 0; i < colNames.length; i++) {
			if(feature.equals(colNames[i])) {
				return i;
			}
		}
		return -1;
	}

	private static int[] getFeatureColIds(LinearSvrModelConfig modelConf, String[] colNames) 
		throws Exception {
		int[] featureColIds = null;
		// The model must report at least one feature, and the input must have at least that many
		// columns.
		if(modelConf.featuresSize <= 0) {
			throw new Exception("model feature number is zero!");
		}
		if(colNames.length < modelConf.featuresSize) {
			throw new Exception("inputTableName column number less then model feature number!");
		}
		// Without stored feature names, the first featuresSize columns are used by position;
		// featuresSize 3 gives {0, 1, 2}.
		if(modelConf.featuresList == null || modelConf.featuresList.length == 0) {
			//模型存储的不是已知的features，直接取前modelConf.featuresSize个
			featureColIds = new int[modelConf.featuresSize];
			for(int i = 0; i < modelConf.featuresSize; i++) {
				featureColIds[i] = i;
			}
		} else {
			// With stored names, each is found by exact name and its index kept in model order:
			// columns {id, x1, x2} with features {x2, x1} give {2, 1}. Any name not found throws.
			String[] featuresList = modelConf.featuresList;
			featureColIds = new int[modelConf.featuresSize];
			boolean isMatch = true;
			for(int i = 0; i < featuresList.length; i++) {
				if(getMatchIdx(colNames, featuresList[i]) == -1) {
					isMatch = false;
					break;
				} else {
					featureColIds[i] = getMatchIdx(colNames, featuresList[i]);
				}
			}
			if(!isMatch) {
				throw new Exception(" inputTableName column not contain model feature column!");
			}
		}
		return featureColIds;
	}

}
