/*
 * Builds and synchronously runs distributed jobs that fill a table, a dense matrix or a sparse
 * matrix with random values. Callers give sizes and optional per-column settings, either as
 * DataColConfig objects or as string maps that colDistStr2Conf parses into them. The short
 * overloads all lead into one full method per output kind. Each full method checks the sizes
 * against MAXNONZERO and the settings, estimates an instance count from an eight-bytes-per-value
 * data size, caps it at 20000, describes the output as OdpsOutputData, and wraps that with the
 * serialized column settings into job JSON from a getFuxiJobJson overload. XLibExecutor.syncExec
 * then blocks until the job ends, and any status other than SUCCESS is thrown as an Exception
 * carrying the executor's message.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.Arrays;
import java.util.Map;

public class DataGenerator {
	/**
	 * Equals 2^40 = 1,099,511,627,776, which the error messages report as 1024G. Tables and dense
	 * matrices compare rows * cols against it, while sparse matrices compare the requested
	 * non-zero count.
	 */
	final static long MAXNONZERO = 1024L * 1024 * 1024 * 1024;//最大的非零数

	/**
	 * 随机生成表格数据
	 * @param tableName  输出表名
	 * @param rows 	输出行数
	 * @param cols 	输出列数
	 * @throws Exception  输出参数不合法
	 */
	public static void randomTable(String tableName, long rows, int cols) throws Exception {
		// Passing null names and null settings lets the full method generate names col0..colN-1
		// and give every column a default DataColConfig.
		randomTable(tableName, rows, cols, null, null);
	}

	/**
	 * 随机生成表格数据： 可以指定列名及每列的生成控制信息
	 * @param tableName		输出表名
	 * @param rows 		输出行数
	 * @param cols 		输出列数
	 * @param nameCols 	列名
	 * @param colsConf 	列配置
	 * @throws Exception  输出参数不合法
	 */
	public static void randomTable(String tableName, long rows, int cols,
			String[] nameCols, DataColConfig[] colsConf) throws Exception {
		// Uses no partition and no listener, so the output description gets no partition array and
		// no instance count is reported.
		randomTable(tableName, null, rows, cols, nameCols, colsConf, null);
	}

	String concateStringArray(String[] strs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(strs[i]);
		}
		return sb.toString();
	}

	/**
	 * Parses one column's string settings into conf in place. A null map leaves conf unchanged.
	 * The optional "null_per" and "type" keys are applied before the method is chosen, so they
	 * also take effect for every method below. The map's "method" is matched case-insensitively
	 * and picks exactly one setter. "param" is split on commas, and each piece is trimmed and read
	 * with Double.valueOf, so a non-numeric piece throws NumberFormatException.
	 */
	static void colDistStr2Conf(Map<String, String> colConfStr, DataColConfig conf) throws Exception {
		if (colConfStr == null) {
			return;
		}

		// Both keys must be present with non-null values, because every branch below reads
		// "method" and all except "function" split "param".
		if (!colConfStr.containsKey("method") || colConfStr.get("method") == null ||
				!colConfStr.containsKey("param") || colConfStr.get("param") == null) {
			throw new Exception("Column config's parameters error. It must have method and param keys.");
		}

		if (colConfStr.containsKey("null_per")) {
			conf.setNullPercent(Double.valueOf(colConfStr.get("null_per")));
		}

		if (colConfStr.containsKey("type")) {
			conf.setDataType(TypeConvert.stringToClass(colConfStr.get("type")));
		}

		// uniform (min, max)
		if (colConfStr.get("method").equalsIgnoreCase("uniform")) {
			String[] paramStr = colConfStr.get("param").split(",");
			if (paramStr.length != 2) {
				throw new Exception("Column config's parameters error. Distribution: uniform: " + colConfStr.get("param"));
			}

			double[] param = new double[2];
			param[0] = Double.valueOf(paramStr[0].trim());
			param[1] = Double.valueOf(paramStr[1].trim());

			conf.setDistribution(DataColConfig.CreateMethod.UniformDist, param);
			return;
		}

		// uniform_open (min, max)
		if (colConfStr.get("method").equalsIgnoreCase("uniform_open")) {
			String[] paramStr = colConfStr.get("param").split(",");
			if (paramStr.length != 2) {
				throw new Exception("Column config's parameters error. Distribution: uniform_open: " +
						colConfStr.get("param"));
			}

			double[] param = new double[2];
			param[0] = Double.valueOf(paramStr[0].trim());
			param[1] = Double.valueOf(paramStr[1].trim());

			conf.setDistribution(DataColConfig.CreateMethod.UniformDist_OpenInterval, param);
			return;
		}

		// gauss (mean, stddev)
		if (colConfStr.get("method").equalsIgnoreCase("gauss")) {
			String[] paramStr = colConfStr.get("param").split(",");
			if (paramStr.length != 2) {
				throw new Exception("Column config's parameters error. Distribution: gauss:" +
						colConfStr.get("param"));
			}

			double[] param = new double[2];
			param[0] = Double.valueOf(paramStr[0].trim());
			param[1] = Double.valueOf(paramStr[1].trim());

			conf.setDistribution(DataColConfig.CreateMethod.GaussDist, param);
			return;
		}

		// poisson (lambda)
		if (colConfStr.get("method").equalsIgnoreCase("poisson")) {
			String[] paramStr = colConfStr.get("param").split(",");
			if (paramStr.length != 1) {
				throw new Exception("Column config's parameters error. Distribution: poisson:" +
						colConfStr.get("param"));
			}

			double[] param = new double[1];
			param[0] = Double.valueOf(paramStr[0].trim());

			conf.setDistribution(DataColConfig.CreateMethod.PoissonDist, param);
			return;
		}

		// weight_set ((value, weight))
		if (colConfStr.get("method").equalsIgnoreCase("weight_set")) {
			String[] paramStr = colConfStr.get("param").split(",");
			// Values come in (value, weight) pairs, so an odd count is rejected. An empty param
			// also fails here, because splitting "" yields one element.
			if (paramStr.length % 2 != 0) {
				throw new Exception("Column config's parameters error. Distribution: weight_set:" +
						colConfStr.get("param"));
			}

			// Pieces are paired in order; for example "1,0.2,2,0.8" becomes {{1,0.2},{2,0.8}}.
			int paramPair = paramStr.length / 2;
			double[][] weightSet = new double[paramPair][];
			for (int i = 0; i < paramPair; i++) {
				weightSet[i] = new double[2];
				weightSet[i][0] = Double.valueOf(paramStr[i * 2].trim());
				weightSet[i][1] = Double.valueOf(paramStr[i * 2 + 1].trim());
			}

			conf.setWeightSet(weightSet);
			return;
		}

		// function
		if (colConfStr.get("method").equalsIgnoreCase("function")) {
			// The expression text is kept as a trimmed string and is not split. The table
			// generator later prepares it with the column names.
			conf.setFuncStr(colConfStr.get("param").trim());
			return;
		}

		// Reached only when "method" matches none of the six names above.
		throw new Exception("Unsupport method.");
	}

	/**
	 * The settings array may be null, which keeps the default column settings. Otherwise each map
	 * gets its own fresh DataColConfig. A null map inside the array leaves that column's default
	 * in place, and a bad map stops the whole call before any job is built.
	 */
	public static void randomTable(String tableName, String partition, long rows, int cols,
			String[] nameCols, Map<String, String>[] colConfStrs) throws Exception {
		DataColConfig[] colsConf = null;
		if (colConfStrs != null) {
			colsConf = new DataColConfig[colConfStrs.length];
			for (int i = 0; i < colConfStrs.length; i++) {
				colsConf[i] = new DataColConfig();
				colDistStr2Conf(colConfStrs[i], colsConf[i]);
			}
		}
		randomTable(tableName, partition, rows, cols, nameCols, colsConf, null);
	}

	/**
	 * 随机生成表格数据
	 * @param tableName			输出表名
	 * @param partition 		输出表的分区名(null or empty则不指定分区)
	 * @param rows 				输出行数
	 * @param cols 				输出列数
	 * @param nameCols 			列名
	 * @param colsConf 			列配置
	 * @throws Exception  		输出参数不合法
	 */
	public static void randomTable(String tableName, String partition, long rows, int cols,
			String[] nameCols, DataColConfig[] colsConf, JobEventListener jel) throws Exception {
		// Only this table path lowercases the name; the matrix paths pass the caller's name
		// through unchanged.
		tableName = tableName.toLowerCase();	//均使用小写表名
		if (cols <= 0 || rows <= 0 || cols > XLibConstant.MAX_TABLE_COLUMN_NUM) {
			throw new Exception("parameters error!");
		}

		// rows is a long, so the product is computed in long arithmetic. For example, 2^30 rows
		// with 1025 columns exceeds 2^40 and is rejected.
		if (rows * cols > MAXNONZERO) {
			throw new Exception("Random data too is large. Max scale is: " + String.valueOf(1024) + "G.");
		}

		// Default names are generated only after cols has been checked. A caller-supplied array
		// must still match cols exactly.
		if(null == nameCols){
			nameCols = new String[cols];
			for (int i = 0; i < cols; i++) {
				nameCols[i] = "col" + Integer.toString(i);
			}
		}

		if(cols != nameCols.length){
			throw new Exception("Column size and column name size are not equal!");
		}

		if(null == colsConf){
			colsConf = new DataColConfig[cols];
			for (int i = 0; i < cols; i++) {
				colsConf[i] = new DataColConfig();
			}
		}

		if(colsConf.length != cols){
			throw new Exception("Every column must have type of the generator!");
		}

		// Joins each column's serialized settings with '#', in column order, so three columns give
		// "a#b#c". The job reads these positionally as "colsConfig".
		String strColsType = new String();
		for (int i = 0; i < colsConf.length; i++) {
			// Before a function column is serialized, it receives the full name list and a copy of
			// the names from column 0 through itself. For i = 2 that copy is {col0, col1, col2}.
			if (colsConf[i].getMethod() == DataColConfig.CreateMethod.Function) {
				colsConf[i].serializeFunc(nameCols,
						Arrays.copyOf(nameCols, i + 1));
			}
			strColsType += colsConf[i].Serialize();
			if (i != colsConf.length - 1) {
				strColsType += "#";
			}
		}

		// Every column is selected in its natural order. Each column's Java type comes from its
		// config and goes into the output description.
		Class[] types = new Class[cols];
		int[] selectedColsIndex = new int[cols];
		for (int i = 0; i < cols; i++) {
			types[i] = colsConf[i].getDataType();
			selectedColsIndex[i] = i;
		}

		// Assumes 8 bytes per value, so 1,000,000 rows by 10 columns estimates 80,000,000 bytes. A
		// negative instance count from the estimator is treated as an error, and larger counts are
		// capped at 20000.
		long dataSize = cols * rows * 8;
		int instanceNum = ResourceEstimator.getInstanceNum(dataSize, false);
		if(instanceNum < 0) {
			throw new Exception("Calculate instance num error.");
		}
		if(instanceNum > 20000){
			instanceNum = 20000;
		}

		OdpsOutputData desc = null;
		// The two branches differ only in the partition array. An empty, non-null partition still
		// becomes a one-element array here, but getFuxiJobJson leaves it out of the task
		// parameters.
		if (partition != null) {
			desc = new OdpsOutputData(tableName, new String[] { partition }, nameCols,
					types);
			desc.row = rows;
			desc.col = cols;
			desc.nonZero = rows * cols;
			desc.type = "dense";
		} else {
			desc = new OdpsOutputData(tableName, null, nameCols, types);
			desc.row = rows;
			desc.col = cols;
			desc.nonZero = rows * cols;
			desc.type = "dense";
		}

		// The listener learns the instance count before the job starts, because syncExec receives
		// the same listener.
		if (jel != null) {
			jel.setInstanceNum(instanceNum);
		}

		String tableType = "table";
		MRJson jsonMR = new MRJson(getFuxiJobJson("table_random_generator",
				desc.toJson(), strColsType, rows, cols, tableType, instanceNum,
				partition));
		// The one-element array is filled by syncExec and used only as the exception message when
		// the status is not SUCCESS.
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(calcResult[0]);
		}
	}

	/**
	 * 随机生成稠密矩阵
	 * @param tableName 	输出表名
	 * @param rows 			输出行数
	 * @param cols 			输出列数
	 * @throws Exception  	输出参数不合法
	 */
	public static void randomDenseMatrix(String tableName, long rows, int cols) throws Exception {
		randomDenseMatrix(tableName, rows, cols, null, null);
	}

	/**
	 * A null map means no custom settings, so the full method falls back to a default
	 * DataColConfig.
	 */
	public static void randomDenseMatrix(String tableName, long rows, int cols, Map<String, String> colConfStr) throws Exception {
		DataColConfig dcc = null;
		if (colConfStr != null) {
			dcc = new DataColConfig();
			colDistStr2Conf(colConfStr, dcc);
		}
		randomDenseMatrix(tableName, rows, cols, dcc, null);
	}

	/**
	 * 随机生成稠密矩阵
	 * @param tableName 	输出表名
	 * @param rows 			输出行数
	 * @param cols 			输出列数
	 * @param colsType 		列类型配置信息
	 * @throws Exception  	输出参数不合法
	 */
	public static void randomDenseMatrix(String tableName, long rows, int cols, DataColConfig colsType, JobEventListener jel) throws Exception {
		// Unlike randomTable, there is no upper bound on cols and no name lowercasing. Instead,
		// this path refuses to overwrite an existing table.
		if (cols <= 0 || rows <= 0) {
			throw new Exception("parameters error!");
		}
		if (rows * cols > MAXNONZERO) {
			throw new Exception("Random data too is large. Max scale is: " + String.valueOf(1024) + "G.");
		}

		if(OdpsTable.exists(tableName)){
			throw new Exception("table: " + tableName +" has exsited!");
		}

		// A default config is still subject to the Double check below. Only double-valued,
		// non-function settings can describe matrix cells.
		if(null == colsType){
			colsType = new DataColConfig();
		}

		if(colsType.getDataType() != Double.class) {
			throw new Exception("col type must be double!");
		}

		if (colsType.getMethod() == DataColConfig.CreateMethod.Function) {
			throw new Exception("Unsupport function method.");
		}

		String strColsType = colsType.Serialize();

		// Uses the same sizing rule as tables: 8 bytes for every one of rows * cols cells, capped
		// at 20000 instances.
		long dataSize = cols * rows * 8;
		int instanceNum = ResourceEstimator.getInstanceNum(dataSize, false);
		if(instanceNum < 0) {
			throw new Exception("Calculate instance num error.");
		}
		if(instanceNum > 20000){
			instanceNum = 20000;
		}

		// The matrix format carries no column names or types. Row and column counts travel in this
		// description and also as separate task parameters.
		OdpsOutputData outmat = new OdpsOutputData(tableName, OdpsDataFormat.MATRIX);
		outmat.row = rows;
		outmat.col = cols;
		outmat.nonZero = rows * cols;
		outmat.type = "dense";

		String tableType = "matrix";
		MRJson jsonMR = new MRJson(getFuxiJobJson("dense_matrix_generator",
				outmat.toJson(), strColsType, rows, cols, tableType,
				instanceNum));

		if (jel != null) {
			jel.setInstanceNum(instanceNum);
		}

		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(calcResult[0]);
		}
	}

	/**
	 * 随机生成稀疏矩阵
	 * @param tableName 	输出表名
	 * @param rows 			输出行数
	 * @param cols 			输出列数
	 * @param density 		数据密度[0-1]
	 * @throws Exception  	输出参数不合法
	 */
	public static void randomSparseMatrix(String tableName, long rows, long cols,
										  double density) throws Exception {
		// The product is cast to long with truncation, so density 0.01 on 1000 rows by 500 columns
		// requests 5000 non-zeros. Density itself is not range-checked.
		randomSparseMatrix(tableName, rows, cols,
				(long) (density * cols * rows));
	}

	/**
	 * 随机生成稀疏矩阵
	 * @param tableName 	输出表名
	 * @param rows 			输出行数
	 * @param cols 			输出列数
	 * @param nonZero 		数据非零个数
	 * @throws Exception  	输出参数不合法
	 */
	public static void randomSparseMatrix(String tableName, long rows,
										  long cols, long nonZero) throws Exception {
		// Passes a fresh default config rather than null, so it goes through the same Double and
		// function checks.
		randomSparseMatrix(tableName, rows, cols, nonZero, new DataColConfig(), null);
	}

	/**
	 * As with dense matrices, a null map becomes a null config, which the full method replaces
	 * with a default.
	 */
	public static void randomSparseMatrix(String tableName, long rows,
			long cols, long nonZero, Map<String, String> colConfStr) throws Exception {
		DataColConfig dcc = null;
		if (colConfStr != null) {
			dcc = new DataColConfig();
			colDistStr2Conf(colConfStr, dcc);
		}
		randomSparseMatrix(tableName, rows, cols, nonZero, dcc, null);
	}

	/**
	 * 随机生成稀疏矩阵
	 * @param tableName 	输出表名
	 * @param rows 			输出行数
	 * @param cols 			输出列数
	 * @param nonZero 		数据非零个数
	 * @param colsType 		列类型配置信息
	 * @throws Exception  	输出参数不合法
	 */
	public static void randomSparseMatrix(String tableName, long rows,
			long cols, long nonZero, DataColConfig colsType, JobEventListener jel) throws Exception {
		if (cols <= 0 || rows <= 0) {
			throw new Exception("parameters error!");
		}
		// Only the non-zero count is limited, not rows * cols, so a very large but nearly empty
		// matrix passes this check.
		if (nonZero > MAXNONZERO) {
			throw new Exception("Random data too is large. Max scale is: " + String.valueOf(1024) + "G.");
		}

		if(OdpsTable.exists(tableName)){
			throw new Exception("table: " + tableName +" has exsited!");
		}

		if(null == colsType){
			colsType = new DataColConfig();
		}

		if(colsType.getDataType() != Double.class) {
			throw new Exception("col type must be double!");
		}

		// The size estimate counts only non-zero values at 8 bytes each, so rows and cols do not
		// affect the instance count.
		long dataSize = nonZero * 8;
		int instanceNum = ResourceEstimator.getInstanceNum(dataSize, false);
		if(instanceNum < 0) {
			throw new Exception("Calculate instance num error.");
		}

		OdpsOutputData outmat = new OdpsOutputData(tableName, OdpsDataFormat.MATRIX);
		outmat.row = rows;
		outmat.col = cols;
		outmat.nonZero = nonZero;
		outmat.type = "sparse";

		if (colsType.getMethod() == DataColConfig.CreateMethod.Function) {
			throw new Exception("Unsupport function method.");
		}

		if(instanceNum > 20000){
			instanceNum = 20000;
		}
		String strColsType = colsType.Serialize();

		// This overload sends no separate row, col or type parameters. The sparse job gets its
		// shape only from the output description JSON.
		MRJson jsonMR = new MRJson(getFuxiJobJson("sparse_matrix_generator",
				outmat.toJson(), instanceNum, strColsType));

		if (jel != null) {
			jel.setInstanceNum(instanceNum);
		}

		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
			throw new Exception(calcResult[0]);
		}
	}

	/**
	 * Builds a one-task job named jobName that runs TableRandomGeneratorTask with 50 CPU units and
	 * 2000 memory per instance and up to 3 retries. The output description goes under
	 * "tableConfig", and the serialized column settings go under "colsConfig".
	 */
	private static String getFuxiJobJson(String jobName, String parameters, String colsConf,
			long row, int col, String tableType, int instanceNum, String partition) {
		int usageCPU = 50;
		int usageMemory = 2000;

		FuxiJobNode rg = new FuxiJobNode();
		rg.Name = jobName;

		FuxiTaskNode generatorRTask = new FuxiTaskNode();
		generatorRTask.Parameters.put("tableConfig",
				parameters);
		generatorRTask.Parameters.put("instanceNum",
				instanceNum);
		generatorRTask.Parameters.put("row", row);
		generatorRTask.Parameters.put("col", col);
		generatorRTask.Parameters.put("colsConfig", colsConf);
		generatorRTask.Parameters.put("TableType", tableType);
		// Both null and empty partitions mean no partition parameter, so the job writes to the
		// table without naming a partition.
		if (partition != null && !partition.isEmpty()) {
			generatorRTask.Parameters.put("OutputPartition", partition);
		}
		generatorRTask.InstanceCount = instanceNum;
		generatorRTask.ExecutableUri = "package://odps_xlib_mrd_b/random_generator";
		generatorRTask.Resource.CPU = usageCPU;
		generatorRTask.Resource.Memory = usageMemory;
		generatorRTask.RetryTimes = 3;
		generatorRTask.TaskWorkerClassName = "TableRandomGeneratorTask";

		// The single task is registered under the key "MapTask". The job node is then serialized
		// with the shared Gson instance into the string that MRJson wraps.
		rg.Description.Tasks.put("MapTask", generatorRTask);
		return XLibConstant.GSON.toJson(rg);
	}

	/**
	 * Identical to the overload above except that it never adds an "OutputPartition" parameter.
	 * The dense-matrix path uses it with table type "matrix".
	 */
	private static String getFuxiJobJson(String jobName, String parameters, String colsConf,
			long row, int col, String tableType, int instanceNum) {
		int usageCPU = 50;
		int usageMemory = 2000;

		FuxiJobNode rg = new FuxiJobNode();
		rg.Name = jobName;

		FuxiTaskNode generatorRTask = new FuxiTaskNode();
		generatorRTask.Parameters.put("tableConfig",
				parameters);
		generatorRTask.Parameters.put("instanceNum",
				instanceNum);
		generatorRTask.Parameters.put("row", row);
		generatorRTask.Parameters.put("col", col);
		generatorRTask.Parameters.put("colsConfig", colsConf);
		generatorRTask.Parameters.put("TableType", tableType);
		generatorRTask.InstanceCount = instanceNum;
		generatorRTask.ExecutableUri = "package://odps_xlib_mrd_b/random_generator";
		generatorRTask.Resource.CPU = usageCPU;
		generatorRTask.Resource.Memory = usageMemory;
		generatorRTask.RetryTimes = 3;
		generatorRTask.TaskWorkerClassName = "TableRandomGeneratorTask";

		rg.Description.Tasks.put("MapTask", generatorRTask);
		return XLibConstant.GSON.toJson(rg);
	}

	/**
	 * Sparse variant: it runs RandomSparseMatrixTask with 100 CPU units and 900 memory per
	 * instance. The output description goes under "dataFiles" instead of "tableConfig", and the
	 * task gets no row, col or table type parameters.
	 */
	private static String getFuxiJobJson(String jobName, String parameters, int instanceNum, String colsConf) {
		int usageCPU = 100;
		int usageMemory = 900;

		FuxiJobNode rg = new FuxiJobNode();
		rg.Name = jobName;

		FuxiTaskNode generatorRTask = new FuxiTaskNode();
		generatorRTask.Parameters.put("dataFiles", parameters);
		generatorRTask.Parameters.put("instanceNum", instanceNum);
		generatorRTask.Parameters.put("colsConfig", colsConf);
		generatorRTask.InstanceCount = instanceNum;
		generatorRTask.ExecutableUri = "package://odps_xlib_mrd_b/random_generator";
		generatorRTask.Resource.CPU = usageCPU;
		generatorRTask.Resource.Memory = usageMemory;
		generatorRTask.RetryTimes = 3;
		generatorRTask.TaskWorkerClassName = "RandomSparseMatrixTask";
		rg.Description.Tasks.put("MapTask", generatorRTask);

		return XLibConstant.GSON.toJson(rg);
	}
}
