/*
 * Converts data between the table shapes this library uses: ordinary tables, virtual views,
 * key-value string tables, name or bigint-index triples, and dense or sparse matrices. Simple
 * reshaping runs generated SQL through SQLExecutor. Bulk work packs the JSON of OdpsInputData and
 * OdpsOutputData descriptors, plus delimiters and sizes, into parameters for an MPI or MapReduce
 * package job run by MPIExecutor or XLibExecutor; any status other than SUCCESS becomes an
 * Exception carrying calcResult[0]. Name-to-index conversion first builds distinct-value map
 * tables, then joins against them. Most public overloads only fill in defaults and forward to one
 * worker, and no state is kept between calls.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.tensor.TensorUtil;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XUtil;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThread;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThreadManager;
import com.aliyun.odps.xlib.util.threads.appendThreads.AppendThread;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only static methods and no fields, so calls share nothing but the tables they name; callers
 * chain steps by passing one call's output table to the next.
 */
public class DataConvert {

	/**
	 *
	 * @param inTable:virtual view;
	 * @param outtable;
	 */
	public static void viewToTable(String inTable, String outtable, JobEventListener jel) throws Exception {
		// The view's metadata is read first, and anything that is not a virtual view is rejected
		// before an output table is created.
		OdpsTable ot=new OdpsTable(inTable);
		if(!ot.isVirtualView()){
			throw new Exception(inTable+" is not virtual view!");
		}
		List<Column> partKeys=ot.getPartitionKeys();
		StringBuilder sql=new StringBuilder();
		// A null or empty key list takes the unpartitioned branch, which needs no partition
		// clause.
		if(partKeys!=null&&!partKeys.isEmpty()){
			// The output copies the view's column names, types and partition keys, so select *
			// from the view lines up with it column for column.
			OdpsTable.create(outtable,ot.getColNames(),ot.getTypes(), partKeys);
			sql.append("insert into table ").append(outtable).append(" partition(");
			// Keys are listed by name with no values, which is a dynamic partition clause whose
			// values come from the selected rows. Every key but the last gets a trailing comma,
			// e.g. keys ds and hr give "partition(ds,hr)". The enclosing check guarantees at least
			// one key, so the read after the loop has an index to use.
			for(int i=0;i<partKeys.size()-1;i++){
				sql.append(partKeys.get(i).getName()).append(",");
			}
			sql.append(partKeys.get(partKeys.size()-1).getName()).append(")");
			sql.append(" select * from ").append(inTable).append(";");
		}else{
			OdpsTable.create(outtable,ot.getColNames(),ot.getTypes());
			sql.append("insert into table ").append(outtable).append(" select * from ").append(inTable).append(";");
		}
		// The statement uses insert into, not insert overwrite, so it adds rows to whatever the
		// output table already holds.
		SQLExecutor.execSQL(sql.toString(), jel);
	}

	/**
	 * kvWithoutMap:  string<--->key,value,key,value...
	 * @param kvMatName:  kv table
	 * @param selectCols: toKV column index;
	 * @param colDelimiter:  default:","
	 * @param valDelimiter: default:":"
	 * @param colMapTableName: out map table
	 * @param sparseMatrixName: out sparse matrix
	 * @throws Exception
	 */
	public static void KVWithoutMapToSparseMatrix(String kvMatName,int[] selectCols,
		String colDelimiter,String valDelimiter,String colMapTableName,String sparseMatrixName)throws Exception{
		// Fallback delimiters, used when the caller passes null or an empty string for either one.
		final String colSeparator=",";
		final String vSeparator=":";
		final String method="string_with_name_to_sp";
		OdpsInputData A=null;
		int selectCol=-1;
		// With column indexes given, only the listed columns are read and the first index becomes
		// the key-value column sent to the job. Without them the whole table is read and column 0
		// is used.
		if(selectCols!=null&&selectCols.length!=0){
			A=new OdpsInputData(kvMatName,null,selectCols);
			selectCol=selectCols[0];
		}else{
			A=new OdpsInputData(kvMatName);
			selectCol=0;
		}
		if(colDelimiter==null || colDelimiter.isEmpty() ){
			colDelimiter=colSeparator;
		}
		if(valDelimiter==null || valDelimiter.isEmpty() ){
			valDelimiter=vSeparator;
		}
		// B is the id-to-key table filled by the job, with a bigint id and a string key; C is the
		// matrix the job writes.
		OdpsOutputData B=new OdpsOutputData(colMapTableName,new String[]{"id","key"},new Class[]{Long.class,String.class});
		OdpsOutputData C=new OdpsOutputData(sparseMatrixName,OdpsDataFormat.MATRIX);

		// One instance per ten million cells plus one, using integer division. For example, 3
		// columns × 5,000,000 rows = 15,000,000 cells gives 1 + 1 = 2 instances, and any table
		// under ten million cells gets 1.
		int instance =(int)(A.getColSize()*A.getRowSize()/10000000+1);

		StringBuilder parameters=new StringBuilder();
		// Fields are joined with single spaces in a fixed order: the leading 1, the JSON of A, B
		// and C, both delimiters, the key-value column index and a trailing 0.
		parameters.append(1).append(" ")
				.append(A.toJson()).append(" ")
				.append(B.toJson()).append(" ")
				.append(C.toJson()).append(" ")
				.append(colDelimiter).append(" ")
				.append(valDelimiter).append(" ").
				append(selectCol).append(" ").append(0);
		// One-element array used as an out parameter; the executor places its result text in
		// element 0, and that text is quoted in the exception on failure.
		String calcResult[]=new String[1];

		Instance.TaskStatus result =MPIExecutor.syncExec(method,parameters.toString(),100,5000,instance,"package://odps_xlib_mpi_matrix/mpimatrixexe",calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("job fail:"+calcResult[0]);
		}

	}
	/**
	 * Reads every column, uses column 0, and takes the default "," and ":" delimiters.
	 */
	public static void KVWithoutMapToSparseMatrix(String kvMatName,
	                                              String colMapTableName,String sparseMatrixName)throws Exception{
		KVWithoutMapToSparseMatrix(kvMatName, (int [])null,(String) null,
				(String) null,colMapTableName, sparseMatrixName);
	}

	/**
	 *
	 * @param indexedTriple: row_number,col_number,value (bigint,bigint,bigint|double)
	 * @param rName: row_number
	 * @param cName: col_number
	 * @param vName: value
	 * @param partitions
	 * @param nrow: row size
	 * @param ncol: colsize
	 * @param sparseMatrixName
	 * @throws Exception
	 */
	public static void indexedTripleToSparseMatrix(String indexedTriple, String rName,String cName,String vName,
                                                   String[] partitions,Long nrow,Long ncol, String sparseMatrixName) throws Exception{
		// Same conversion without a job event listener.
		indexedTripleToSparseMatrix(indexedTriple,rName,cName,vName,partitions,nrow,ncol, sparseMatrixName,null);
	}

    public static void indexedTripleToSparseMatrix(String indexedTriple, String rName,String cName,String vName,
                                                   String[] partitions,Long nrow,Long ncol, String sparseMatrixName,
                                                   JobEventListener jel) throws Exception{
        // All checks below run before a job is submitted.
        if (rName == null || rName.isEmpty()||
                cName == null || cName.isEmpty()) {
            throw new Exception("rName or cName can not be empty!");
        }
        // && binds tighter than ||, so each size is checked only when given. Null means the size
        // is not given, while 0 or a negative size is an error.
        if (nrow != null && nrow <= 0 || ncol != null && ncol <= 0) {
            throw new Exception("nrow or ncol should be larger than 0");
        }
        // Refuses to write into an existing table instead of replacing it.
        if(OdpsTable.exists(sparseMatrixName)){
            throw new Exception("sparseMatrixName "+sparseMatrixName+" already exists");
        }
		OdpsTable ot = new OdpsTable(indexedTriple);
		// Type names are compared case-insensitively. A column missing from the table has a null
		// type and fails the same test.
		if (ot.getColTypeByName(rName) == null || ot.getColTypeByName(rName).compareToIgnoreCase("bigint") != 0
                || ot.getColTypeByName(cName) == null || ot.getColTypeByName(cName).compareToIgnoreCase("bigint") != 0) {
			throw new Exception("rName or cName should be bigint type");
		}
		// The value column is optional; when named, it must be bigint or double.
		if (vName != null && !vName.isEmpty() && (ot.getColTypeByName(vName) == null
                || ot.getColTypeByName(vName).compareToIgnoreCase("bigint") != 0
                && ot.getColTypeByName(vName).compareToIgnoreCase("double") != 0)) {
			throw new Exception("vName should be bigint or double type");
		}
		String[] selectedColsName = null;
        // Columns are sent to the job in the order row, column, then value when present.
        if(vName!=null && !vName.isEmpty()){
            selectedColsName = new String[] { rName, cName, vName };
        }else{
            selectedColsName = new String[] { rName, cName };
        }
		OdpsInputData oi = new OdpsInputData(indexedTriple,partitions, selectedColsName);
		OdpsOutputData outmat = new OdpsOutputData(sparseMatrixName, OdpsDataFormat.MATRIX);
		String method = "rcv_to_matrix";
        // Without a value column, the method rc_to_sp is used instead of rcv_to_matrix.
        if(vName==null || vName.isEmpty()){
            method = "rc_to_sp";
        }
		// One instance per twenty million rows, with a minimum of one. More than 2000 instances,
		// i.e. at least 40,020,000,000 rows, is rejected before submission.
		int instance = getInstanceCount4Triple(oi.getRowSize());
		if(instance>2000){
			throw new Exception("input table is too big");
		}
		StringBuilder parameters=new StringBuilder();
		parameters.append(oi.toJson()).append(" ");
		parameters.append(outmat.toJson());
        // A missing size is sent as -1, so the nrow and ncol fields are always present.
        if(nrow!=null){
            parameters.append(" ").append(nrow);
        }else{
            parameters.append(" ").append(-1);
        }
        if(ncol!=null){
            parameters.append(" ").append(ncol);
        }else{
            parameters.append(" ").append(-1);
        }
        // The value column's type name is appended only when a value column exists, so the
        // rcv_to_matrix parameter string has one more field than the rc_to_sp one.
        if(vName!=null && !vName.isEmpty()){
            parameters.append(" ").append(ot.getColTypeByName(vName));
        }
		String calcResult[] = new String[1];
		// Unlike the other MPI calls in this class, this one also forwards the listener and
		// System.out to the executor.
		Instance.TaskStatus result = MPIExecutor.syncExec(method,
                parameters.toString(), 100, 4000, instance, "package://odps_xlib_mpi_matrix/mpimatrixexe",
                calcResult,jel,System.out);
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(calcResult[0]);
		}
	}

    public static void indexedTripleToSparseMatrix(String indexedTriple, String[] partitions,Long nrow,Long ncol, String sparseMatrixName) throws Exception{
        // Takes column names by position from the table, without a listener.
        indexedTripleToSparseMatrix(indexedTriple,partitions,nrow,ncol, sparseMatrixName,null);
    }

	public static void indexedTripleToSparseMatrix(String indexedTriple, String[] partitions,Long nrow,Long ncol, String sparseMatrixName,
                                                   JobEventListener jel) throws Exception{
		OdpsTable t= new OdpsTable(indexedTriple);
		// colNames and types are read straight from the table metadata; at least a row column and
		// a column column are needed.
		if(t.colNames.length<2){
			throw new Exception("indexedTriple colnum less than 2!");
		}
		// Columns 0 and 1 must be bigint (Long), and column 2, if present, must be bigint or
		// double. Any columns after the third are ignored.
		if(t.types[0]!= Long.class || t.types[1]!= Long.class ||
                (t.colNames.length>2 && t.types[2]!= Double.class && t.types[2]!= Long.class)){
			throw new Exception("indexedTriple colnum should be 【bigint， bigint，bigint|double】");
		}

		String  rName=t.colNames[0];
		String  cName=t.colNames[1];
		String vName= null;
		if(t.colNames.length>2){
			vName=t.colNames[2];
		}
		// A two-column table passes a null vName, which selects the rc_to_sp method in the worker.
		indexedTripleToSparseMatrix(indexedTriple, rName, cName, vName, partitions, nrow, ncol, sparseMatrixName, jel);
	}



	public static void indexedTripleToSparseMatrix(String indexedTriple, String sparseMatrixName) throws Exception{
		// Whole table, no listener.
		indexedTripleToSparseMatrix(indexedTriple, sparseMatrixName, null);
	}

	public static void indexedTripleToSparseMatrix(String indexedTriple, String sparseMatrixName,
                                                   JobEventListener jel) throws Exception{
		// No partitions and no sizes, so nrow and ncol go to the job as -1.
		indexedTripleToSparseMatrix(indexedTriple, null, null, null, sparseMatrixName, jel);
	}

	/**
	 * sparseMatrix--->indexedTriple;
	 */
	public static void sparseMatrixToIndexedTriple(String sparseMatrixName,String indexedTriple)throws Exception{
		// Opened as matrix input with the second argument true, as every matrix input in this
		// class is; getNonZero below comes from this descriptor.
		OdpsInputData A = new OdpsInputData(sparseMatrixName,true);
		// Fixed output schema: two bigint indexes and a double value.
		String[] nameCols = { "row_index", "col_index","value" };
		Class[] types={Long.class,Long.class, Double.class};
		OdpsOutputData outdt=new OdpsOutputData(indexedTriple,nameCols,types);
		String method = "sp_to_rcv";
		// One instance per hundred million non-zeros, with a minimum of one; e.g. 350,000,000
		// non-zeros give 3. More than 2000 instances is rejected.
		int instance = getInstanceCount4sptorcv(A.getNonZero());
		if(instance>2000){
			throw new Exception("input table is too big");
		}
		StringBuilder parameters=new StringBuilder();
		parameters.append(A.toJson()).append(" ");
		// The third positional field is the literal "emptystr".
		parameters.append(outdt.toJson()).append(" ").append("emptystr");
		String calcResult[] = new String[1];
		Instance.TaskStatus result = MPIExecutor.syncExec(method,parameters.toString(), 100, 4000, instance,
				"package://odps_xlib_mpi_matrix/mpimatrixexe", calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(calcResult[0]);
		}
	}

	/**
	 * Same sp_to_rcv job as sparseMatrixToIndexedTriple, but the output declares string rowname
	 * and colname columns and a bigint value.
	 */
	public static void sparseMatrixToTriple(String sparseMatrixName,String triple) throws Exception{
		String method = "sp_to_rcv";
		OdpsInputData A=new OdpsInputData(sparseMatrixName,true);
		OdpsOutputData C=new OdpsOutputData(triple, new String[]{"rowname","colname","value"},new Class[]{String.class,String.class,Long.class});
		int instance=getInstanceCount4sptorcv(A.getNonZero());
		if(instance>2000){
			throw new Exception("input table is too big");
		}

		StringBuilder parameters=new StringBuilder();
		parameters.append(A.toJson()).append(" ");
		// The literal "prefix" in the third field is the only parameter difference from
		// sparseMatrixToIndexedTriple, apart from the output schema.
		parameters.append(C.toJson()).append(" ").append("prefix");

		String calcResult[]=new String[1];
		Instance.TaskStatus result =MPIExecutor.syncExec(method,
				parameters.toString(),100,4000,instance,"package://odps_xlib_mpi_matrix/mpimatrixexe",calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("job fail:"+calcResult[0]);
		}
	}

	/**
	 * rowName to rowIndex;
	 */
	public static void tripleToIndexedTriple(String triple, String rName, String cName, String vName, String indexedTriple, String rowMap, String colMap) throws Exception {
		// Forwards without a listener.
		tripleToIndexedTriple(triple, rName, cName, vName, indexedTriple, rowMap, colMap, null);
	}

	public static void tripleToIndexedTriple(String triple, String rName, String cName, String vName, String indexedTriple,
                                             String rowMap, String colMap, JobEventListener jel) throws Exception {

		// At least one map must be named. With only one, the other coordinate is left as it is and
		// must already be bigint.
		if ((rowMap == null || rowMap.isEmpty()) && (colMap == null || colMap.isEmpty())) {
			throw new Exception("rowMap and colMap are both null!");
		}
		// Index column names are the key names plus "_index", e.g. "user" gives "user_index".
		// getTripleMaps appends the same suffix when it builds the maps, so the join finds the
		// column it looks for.
		String rIndex = rName + "_index";
		String cIndex = cName + "_index";
		// With both maps, both coordinates are indexed in one two-join query. A row map alone uses
		// type 0, and a column map alone uses type 1.
		if (rowMap != null && !rowMap.isEmpty()) {
			if(colMap != null && !colMap.isEmpty()) {
				// The maps are built here from the triple, and getTripleMaps fails if either map
				// already exists, so this path cannot reuse existing maps.
				// tripleWithMapToIndexedTriple accepts existing ones.
				getTripleMaps(triple, rName, cName, rowMap, colMap, jel);
				tripleWithMapToIndexedTriple(triple,rName,cName,vName,rowMap,rName,rIndex,colMap,
						cName,cIndex,indexedTriple, jel);
			}else{
				getTripleMaps(triple, rName, rowMap, jel);
				tripleWithMapToIndexedTriple(triple, rName, cName, vName, rowMap, rName, rIndex, 0, indexedTriple, jel);
			}
		}else{
			getTripleMaps(triple,cName,colMap, jel);
			tripleWithMapToIndexedTriple(triple, rName, cName, vName, colMap, cName, cIndex, 1, indexedTriple, jel);
		}

	}

    public static void tripleToIndexedTriple(String triple, String indexedTriple,
                                             String rowMap, String colMap) throws Exception{

		// The first column is the row key, the second the column key, and an optional third the
		// value; later columns are dropped.
		OdpsTable t= new OdpsTable(triple);
		if(t.colNames.length<2){
			throw new Exception("triple colnum less than 2!");
		}
		String  rName=t.colNames[0];
		String  cName=t.colNames[1];
		String vName=null;
		if(t.colNames.length>2){
			vName=t.colNames[2];
		}
		// Forwards without a listener.
		tripleToIndexedTriple(triple,rName,cName,vName,indexedTriple,rowMap,colMap);
	}


	public static void getTripleMaps(String triple, String rName, String cName, String rowMap, String colMap)throws Exception {
		// Forwards without a listener.
		getTripleMaps(triple, rName, cName, rowMap, colMap, null);
	}

	public static void getTripleMaps(String triple, String rName,String cName,String rowMap,String colMap,
                                     JobEventListener jel) throws Exception{
		// Names and map-table existence are checked before any temporary table is made.
		if(rName==null || rName.isEmpty()||cName==null || cName.isEmpty()){
			throw new Exception("rName or cName can not be empty!");
		}
        if(OdpsTable.exists(rowMap)){
            throw new Exception("rowMap "+rowMap+" already exists");
        }
        if(OdpsTable.exists(colMap)){
            throw new Exception("colMap "+colMap+" already exists");
        }
		// Two temporary tables hold the distinct keys; their names come from the session.
		String rTmp=XLibSession.getTempTableName();
		String cTmp=XLibSession.getTempTableName();
		try {
			OdpsTable ot = new OdpsTable(triple);
			// Each temporary table has one column with the same name and Java class as the source
			// column.
			OdpsTable.create(rTmp, new String[]{rName}, new Class[]{ot.getColClassByName(rName)});
			OdpsTable.create(cTmp, new String[]{cName}, new Class[]{ot.getColClassByName(cName)});
			// insert overwrite with select distinct leaves one row per key, e.g. row keys a, b, a
			// become a, b.
			String m1 = "insert overwrite table " + rTmp + "  select distinct " + rName + " from " + triple + ";";
			String m2 = "insert overwrite table " + cTmp + "  select distinct " + cName + " from " + triple + ";";
			// Both distinct queries are submitted together through the multi-threaded executor.
			SQLExecutor.execSQLMultiThread(new String[]{m1, m2}, jel);
			String tRIndex = rName + "_index";
			String tCIndex = cName + "_index";
			// DataTools.appendID is called reflectively by name with (source, target map, index
			// column name, listener), once per map. The two calls are run through
			// OdpsUtilThreadManager.
			OdpsUtilThread ot1 = new OdpsUtilThread(DataTools.class, "appendID",
                    new Object[]{rTmp, rowMap, tRIndex, jel});
			OdpsUtilThread ot2 = new OdpsUtilThread(DataTools.class, "appendID",
                    new Object[]{cTmp, colMap, tCIndex, jel});
			OdpsUtilThreadManager.execute(new OdpsUtilThread[]{ot1, ot2});
			// The temporary tables are dropped here on success and in the catch on failure. The
			// map tables themselves are not dropped when a later step fails.
			OdpsTable.dropTempTable(rTmp);
			OdpsTable.dropTempTable(cTmp);
		}catch(Exception e){
			OdpsTable.dropTempTable(rTmp);
			OdpsTable.dropTempTable(cTmp);
			// The original exception is rethrown after the cleanup.
			throw e;
		}
	}

	public static void getTripleMaps(String triple, String rcName, String rcMap)throws Exception{
		getTripleMaps(triple, rcName, rcMap, null);
	}


	public static void getTripleMaps(String triple, String rcName, String rcMap,
                                     JobEventListener jel) throws Exception {
		// Only the single key column and the map name are checked before the temporary table is
		// made.
		if(rcName==null || rcName.isEmpty()){
			throw new Exception("rName or cName can not be empty!");
		}
        if(OdpsTable.exists(rcMap)){
			throw new Exception("rcMap "+rcMap+" already exists");
		}
		// One temporary table of distinct keys, dropped on both the success and the failure path.
		String rcTmp=XLibSession.getTempTableName();
		try {
			OdpsTable ot = new OdpsTable(triple);
			OdpsTable.create(rcTmp, new String[]{rcName}, new Class[]{ot.getColClassByName(rcName)});
			String m1 = "insert overwrite table " + rcTmp + " select distinct " + rcName + " from " + triple + ";";
			SQLExecutor.execSQL(m1,jel);
			String tRcIndex = rcName + "_index";
			// Called directly on this thread rather than through OdpsUtilThread, since there is
			// only one map to build.
			DataTools.appendID(rcTmp, rcMap, tRcIndex, jel);
			OdpsTable.dropTempTable(rcTmp);
		}catch(Exception e){
			OdpsTable.dropTempTable(rcTmp);
			throw e;
		}
	}


    /**
     *
     * @param triple
     * @param rName
     * @param cName
     * @param vName
     * @param rowMap
     * @param rKey
     * @param rIndex
     * @param colMap
     * @param cKey
     * @param cIndex
     * @param indexedTriple
     * @throws Exception
     */
    public static void tripleWithMapToIndexedTriple(String triple, String rName,String cName,String vName,
			String rowMap, String rKey,String rIndex,String colMap, String cKey,String cIndex,String indexedTriple)throws Exception{
        // Forwards without a listener.
        tripleWithMapToIndexedTriple(triple, rName, cName, vName, rowMap, rKey, rIndex, colMap, cKey, cIndex, indexedTriple,
                null);
    }

    public static void tripleWithMapToIndexedTriple(String triple, String rName,String cName,String vName, String rowMap,
												String rKey,String rIndex, String colMap, String cKey,String cIndex,String indexedTriple,
												JobEventListener jel) throws Exception{

		// All name checks and both key/index checks run before the triple's metadata is read.
		if(rName==null || rName.isEmpty()||cName==null || cName.isEmpty() ){
			throw new Exception("rName or cName can not be empty!");
		}
		if(rKey==null || rKey.isEmpty()||rIndex==null || rIndex.isEmpty() ){
			throw new Exception("rKey or rIndex can not be empty!");
		}
		if(cKey==null || cKey.isEmpty()||cIndex==null || cIndex.isEmpty() ){
			throw new Exception("cKey or cIndex can not be empty!");
		}
		OdpsTable t=null;
		// The value type is checked only when a value column is named. Bigint, double and datetime
		// are allowed here, which is wider than indexedTripleToSparseMatrix, which takes bigint or
		// double only.
		if(vName!=null) {
			t = new OdpsTable(triple);
			if (t.getColTypeByName(vName) == null || t.getColTypeByName(vName).compareToIgnoreCase("bigint") != 0
                    && t.getColTypeByName(vName).compareToIgnoreCase("double") != 0
                    && t.getColTypeByName(vName).compareToIgnoreCase("datetime") != 0) {
				throw new Exception("vName should be bigint or double or datetime");
			}
		}

        // The output must be new; it is created below with OdpsTable.create before the insert
        // runs.
        if(OdpsTable.exists(indexedTriple)){
            throw new Exception("indexedTriple "+indexedTriple+" already exists");
        }
		// Output column names are built from the triple's key names, while rIndex, cIndex, rKey
		// and cKey name columns in the maps.
		String tRIndex=rName+"_index";
		String tCIndex=cName+"_index";
		String mj1,j1,j2,mj2;
		if(vName!=null) {
			String []colNames={tRIndex, tCIndex, vName};
            // Both index columns are bigint, and the value keeps the triple's column class.
            Class[] colTypes={Long.class,Long.class,t.getColClassByName(vName)};
			OdpsTable.create(indexedTriple, colNames, colTypes);
			// j1 swaps the row key for its index by a left outer join with rowMap, carrying cName
			// and the value along. j2 wraps j1 as tr and swaps cName for its index from colMap. A
			// left outer join keeps triple rows whose key is absent from a map, giving a null
			// index. A key listed twice in a map yields two output rows.
			j1 = " SELECT r." + rIndex + " as " + tRIndex + ", " + "t." + cName + ", " + "t." + vName + "  FROM " + triple + " t LEFT OUTER JOIN " + rowMap + " r ON t." + rName + "= r." + rKey;
			j2 = "insert overwrite table " + indexedTriple + "  SELECT tr." + tRIndex + ", " + "c." + cIndex +
                    " as " + tCIndex + "  ," + "tr." + vName + " FROM (" + j1 + ") tr LEFT OUTER JOIN " + colMap +
                    " c ON tr." + cName + " = c." + cKey + ";";
			// mj1 and mj2 are the same queries with mapjoin hints on the map sides, r and c.
			mj1 = " SELECT /*+ mapjoin(r) */ r." + rIndex + " as " + tRIndex + ", " + "t." + cName + ", " +
                    "t." + vName + "  FROM " + triple + " t LEFT OUTER JOIN " + rowMap + " r ON t." + rName + "= r." + rKey;
			mj2 = "insert overwrite table " + indexedTriple + " SELECT /*+ mapjoin(c) */ tr." + tRIndex + ", " +
                    "c." + cIndex + " as " + tCIndex + "  ," + "tr." + vName + " FROM (" + mj1 + ") tr LEFT OUTER JOIN " +
                    colMap + " c ON tr." + cName + " = c." + cKey + ";";
		}
		else {
			// Without a value column, the output holds only the two index columns.
			String []colNames={tRIndex, tCIndex};
            Class[] colTypes={Long.class,Long.class};
            OdpsTable.create(indexedTriple,colNames,colTypes);
			j1 = " SELECT  r." + rIndex + " as " + tRIndex + ", " + "t." + cName + "  FROM " + triple + " t LEFT OUTER JOIN " + rowMap + " r ON t." + rName + "= r." + rKey;
			j2 = "insert overwrite table " + indexedTriple + " SELECT tr." + tRIndex + ", " + "c." + cIndex + " as " +
                    tCIndex + " FROM (" + j1 + ") tr LEFT OUTER JOIN " + colMap + " c ON tr." + cName + " = c." + cKey + ";";
			mj1 = " SELECT /*+ mapjoin(r) */ r." + rIndex + " as " + tRIndex + ", " + "t." + cName + "  FROM " +
                    triple + " t LEFT OUTER JOIN " + rowMap + " r ON t." + rName + "= r." + rKey;
			mj2 = "insert overwrite table " + indexedTriple + " SELECT /*+ mapjoin(c) */ tr."
                    + tRIndex + ", " + "c." + cIndex + " as " + tCIndex + " FROM (" + mj1 + ") tr LEFT OUTER JOIN " + colMap + " c ON tr." + cName + " = c." + cKey + ";";
		}
		// fall back to a plain join when the map join fails
		try{
			// The hinted query runs first through insert overwrite, so a plain rerun replaces
			// whatever the first attempt wrote.
			SQLExecutor.execSQL(mj2,jel);
		}catch(Exception e){
			// Only a message containing this exact map-join error text triggers the plain query. A
			// null message or any other error is rethrown unchanged.
			if(e.getMessage()!=null && e.getMessage().contains("ODPS-0123121:Mapjoin exception") ){
				SQLExecutor.execSQL(j2, jel);
			}else{
				throw e;
			}
		}
		return ;
	}


	public static void tripleWithMapToIndexedTriple(String triple, String rName, String cName, String vName,
			String rcMap, String rcKey, String rcIndex,int type,String indexedTriple) throws Exception{
		// Forwards without a listener.
		tripleWithMapToIndexedTriple(triple, rName, cName, vName, rcMap, rcKey, rcIndex, type, indexedTriple, null);
	}

	/**
	 *
	 * @param triple
	 * @param rName
	 * @param cName
	 * @param vName
	 * @param rcMap  map's colname must name:index,key
	 * @param rcKey
	 * @param rcIndex
	 * @param type  0:rowMap,1:colMap
	 * @param indexedTriple
	 * @throws Exception
	 */
	public static void tripleWithMapToIndexedTriple(String triple, String rName,String cName,String vName,
			String rcMap, String rcKey,String rcIndex, int type,String indexedTriple, JobEventListener jel) throws Exception{
		// Only this map's key and index columns are checked, since a single map is joined.
		if(rName==null || rName.isEmpty()||cName==null || cName.isEmpty() ){
			throw new Exception("rName or cName can not be empty!");
		}
		if(rcKey==null || rcKey.isEmpty()||rcIndex==null || rcIndex.isEmpty() ){
			throw new Exception("rKey or rIndex can not be empty!");
		}
		// The metadata is needed for the type checks and for the value column's class below.
		OdpsTable t= new OdpsTable(triple);
		// type 0 maps rows, so the untouched column must already be bigint. Any other type value
		// maps columns and needs a bigint row column.
		if(type==0){
			if(t.getColTypeByName(cName)==null || t.getColTypeByName(cName).compareToIgnoreCase("bigint")!=0){
				throw new Exception("cName should be bigint");
			}
		}else{
			if(t.getColTypeByName(rName)==null || t.getColTypeByName(rName).compareToIgnoreCase("bigint")!=0){
				throw new Exception("rName should be bigint");
			}
		}
		// Same value rule as the two-map form: bigint, double or datetime, checked only when vName
		// is not null.
		if(vName!=null &&( t.getColTypeByName(vName)==null ||t.getColTypeByName(vName).compareToIgnoreCase("bigint")!=0
                && t.getColTypeByName(vName).compareToIgnoreCase("double")!=0
                && t.getColTypeByName(vName).compareToIgnoreCase("datetime")!=0)){
			throw new Exception("vName should be bigint or double or datetime");
		}

        if(OdpsTable.exists(indexedTriple)){
            throw new Exception("indexedTriple "+indexedTriple+" already exists");
        }
		String tRIndex=rName+"_index";
		String tCIndex=cName+"_index";
		String mj2,j2;
		if(vName!=null) {
			// Row mapping writes (rName_index, cName, vName). For example, user and item_id with
			// type 0 give user_index, item_id, value; the column keeps its original name.
			if(type==0){
					String []colNames={tRIndex, cName, vName};
					Class[] colTypes={Long.class,Long.class,t.getColClassByName(vName)};

					OdpsTable.create(indexedTriple,colNames,colTypes);
					j2 = "insert overwrite table " + indexedTriple + " SELECT r." + rcIndex + " as " + tRIndex + ", " +
                            "t." + cName + ", " + "t." + vName + "  FROM " + triple + " t LEFT OUTER JOIN " + rcMap +
                            " r ON t." + rName + "= r." + rcKey;
					mj2 = "insert overwrite table " + indexedTriple + " SELECT /*+ mapjoin(r) */ r." + rcIndex + " as " +
                            tRIndex + ", " + "t." + cName + ", " + "t." + vName + "  FROM " + triple + " t LEFT OUTER JOIN " +
                            rcMap + " r ON t." + rName + "= r." + rcKey;
            }
			else{
					// Column mapping writes (rName, cName_index, vName), keeping the row column's
					// original name.
					String []colNames={rName,tCIndex, vName};
					Class[] colTypes={Long.class,Long.class,t.getColClassByName(vName)};
                    OdpsTable.create(indexedTriple,colNames,colTypes);
                    j2 = "insert overwrite table "+indexedTriple+ " SELECT tr." +rName+ ", " +"c."+rcIndex+" as "+tCIndex+"  ,"+"tr."+vName+" FROM "+triple+" tr LEFT OUTER JOIN "+
								rcMap+" c ON tr."+cName+" = c."+rcKey+";";
					mj2 = "insert overwrite  table "+indexedTriple+"  SELECT /*+ mapjoin(c) */ tr." +rName+ ", " +"c."+rcIndex+" as "+tCIndex+
								"  ,"+"tr."+vName+" FROM "+triple+" tr LEFT OUTER JOIN "+rcMap+" c ON tr."+cName+" = c."+rcKey+";";
			}
		}
		else {
				// Without a value, the output has only the two coordinate columns, with the same
				// naming rule.
				if(type==0) {
					String []colNames={tRIndex, cName};
					Class[] colTypes={Long.class,Long.class};
                    OdpsTable.create(indexedTriple,colNames,colTypes);
                    j2 = "insert overwrite table "+indexedTriple+ " SELECT  r."+rcIndex+" as "+tRIndex+", "+"t."+
								cName+"  FROM "+triple+" t LEFT OUTER JOIN "+rcMap+" r ON t."+
								rName+"= r."+rcKey;
					mj2 = "insert overwrite table "+indexedTriple+ " SELECT /*+ mapjoin(r) */ r."+rcIndex+" as "+tRIndex+", "+"t."+
								cName+"  FROM "+triple+" t LEFT OUTER JOIN "+rcMap+" r ON t."+
								rName+"= r."+rcKey;
                }else{
					String []colNames={rName,tCIndex};
					Class[] colTypes={Long.class,Long.class};
                    OdpsTable.create(indexedTriple,colNames,colTypes);
                    j2 = "insert overwrite table "+indexedTriple+ " SELECT tr." +rName+ ", " +"c."+rcIndex+" as "+
                            tCIndex+" FROM "+triple+" tr LEFT OUTER JOIN "+rcMap+" c ON tr."+cName+" = c."+rcKey+";";
                    mj2 = "insert overwrite table "+indexedTriple+" SELECT /*+ mapjoin(c) */ tr."
                            +rName+ ", " +"c."+rcIndex+" as "+tCIndex+" FROM "+triple+
                            " tr LEFT OUTER JOIN "+rcMap+" c ON tr."+cName+" = c."+rcKey+";";
				}
		}
		try{
			// Same map-join-first order and fallback rule as the two-map form.
			SQLExecutor.execSQL(mj2,jel);
		}catch(Exception e){
			if(e.getMessage()!=null && e.getMessage().contains("ODPS-0123121:Mapjoin exception") ){
				SQLExecutor.execSQL(j2,jel);
			}else{
				throw e;
			}
		}
		return ;
	}



	/**
	 * Reverses tripleWithMapToIndexedTriple: bigint indexes are joined back to the key values in
	 * rowMap and colMap. Nothing is submitted unless every check passes.
	 */
	public static void indexedTripleToTriple(String indexedTriple, String rName, String cName, String vName,
                                             String rowMap, String rKey, String rIndex, String colMap, String cKey, String cIndex, String triple) throws Exception {

		if (rName == null || rName.isEmpty() || cName == null || cName.isEmpty()) {
			throw new Exception("rName or cName can not be empty!");
		}
		if (rKey == null || rKey.isEmpty() || rIndex == null || rIndex.isEmpty()) {
			throw new Exception("rKey or rIndex can not be empty!");
		}
		if (cKey == null || cKey.isEmpty() || cIndex == null || cIndex.isEmpty()) {
			throw new Exception("cKey or cIndex can not be empty!");
		}
		OdpsTable ot = new OdpsTable(indexedTriple);
		// Both index columns of the input must be bigint, compared case-insensitively.
		if (ot.getColTypeByName(rName) == null || ot.getColTypeByName(rName).compareToIgnoreCase("bigint") != 0
                || ot.getColTypeByName(cName) == null || ot.getColTypeByName(cName).compareToIgnoreCase("bigint") != 0) {
			throw new Exception("rName or cName should be bigint type");
		}
		if(vName !=null && !vName.isEmpty()) {
			// The value column is optional and must be bigint or double when named.
			if (ot.getColTypeByName(vName) == null || ot.getColTypeByName(vName).compareToIgnoreCase("bigint") != 0
                    && ot.getColTypeByName(vName).compareToIgnoreCase("double") != 0) {
				throw new Exception("vName should be bigint or double type");
			}
		}

		OdpsTable or=new OdpsTable(rowMap);
		// Here the map index type is compared with compareTo, so it must read exactly "bigint" in
		// lower case.
		if(or.getColTypeByName(rIndex)==null||or.getColTypeByName(rIndex).compareTo("bigint")!=0){
			throw new Exception("rIndex should be bigint type");
		}
		OdpsTable oc=new OdpsTable(colMap);
		if(oc.getColTypeByName(cIndex)==null||oc.getColTypeByName(cIndex).compareTo("bigint")!=0){
			throw new Exception("cIndex should be bigint type");
		}

        // The output must be new.
        if(OdpsTable.exists(triple)){
            throw new Exception("triple "+triple+" already exists");
        }

		// Output key columns get suffixes, e.g. "user_index" becomes "user_index_row" and
		// "item_index" becomes "item_index_col".
		String rRealName=rName+"_row";
		String cRealName=cName+"_col";
		String mj1,j1,j2,mj2;
		if(vName!=null){
			String []colNames={rRealName, cRealName, vName};
			// Restored key columns take the class of the map key columns, so the output holds the
			// original key type rather than bigint.
			Class[] colTypes={or.getColClassByName(rKey),oc.getColClassByName(cKey),ot.getColClassByName(vName)};
            OdpsTable.create(triple,colNames,colTypes);
            // j1 joins rowMap on the index to bring back the row key, and j2 wraps it and joins
            // colMap for the column key. Indexes missing from a map come back as null keys.
            j1=" SELECT r."+rKey+" as "+rRealName+", "+"i."+
                    cName+", "+"i."+vName+"  FROM "+indexedTriple+" i LEFT OUTER JOIN "+rowMap+" r ON i."+
                    rName+"= r."+rIndex;
            j2 = "insert overwrite table "+triple+" SELECT ir." +rRealName+ ", " +"c."+cKey+
                    " as "+cRealName+" ,"+"ir."+vName+" FROM ("+j1+") ir LEFT OUTER JOIN "+colMap+" c ON ir."
                    +cName+" = c."+cIndex+";";
            mj1=" SELECT /*+ mapjoin(r) */  r."+rKey+" as "+rRealName+", "+"i."+
                    cName+", "+"i."+vName+"  FROM "+indexedTriple+" i LEFT OUTER JOIN "+rowMap+" r ON i."+
                    rName+"= r."+rIndex;
            mj2 = "insert overwrite table "+triple+" SELECT /*+ mapjoin(c) */ ir." +rRealName+ ", "
                    +"c."+cKey+" as "+cRealName+" ,"+"ir."+vName+" FROM ("+mj1+") ir LEFT OUTER JOIN "+colMap
                    +" c ON ir."+cName+" = c."+cIndex+";";
        }else{
			String []colNames={rRealName, cRealName};
			Class[] colTypes={or.getColClassByName(rKey),oc.getColClassByName(cKey)};
            OdpsTable.create(triple,colNames,colTypes);
            j1=" SELECT r."+rKey+" as "+rRealName+", "+"i."+
                    cName+"  FROM "+indexedTriple+" i LEFT OUTER JOIN "+rowMap+" r ON i."+
                    rName+"= r."+rIndex;
            j2 = "insert overwrite table "+triple+" SELECT ir." +rRealName+ ", "
                    +"c."+cKey+" as "+cRealName+" FROM ("+j1+") ir LEFT OUTER JOIN "+colMap+" c ON ir."
                    +cName+" = c."+cIndex+";";
            mj1=" SELECT /*+ mapjoin(r) */ r."+rKey+" as "+rRealName+", "+"i."+
                    cName+"  FROM "+indexedTriple+" i LEFT OUTER JOIN "+rowMap+" r ON i."+
                    rName+"= r."+rIndex;
            mj2 = "insert overwrite table "+triple+" SELECT /*+ mapjoin(c) */ ir." +rRealName+ ", "
                    +"c."+cKey+" as "+cRealName+" FROM ("+mj1+") ir LEFT OUTER JOIN "+colMap+" c ON ir."
                    +cName+" = c."+cIndex+";";
        }
		try {
			// Runs without a listener, unlike the name-to-index direction.
			SQLExecutor.execSQL(mj2);
		}catch(Exception e){
			if(e.getMessage()!=null&& e.getMessage().contains("ODPS-0123121:Mapjoin exception")){
				SQLExecutor.execSQL(j2);
			}else{
				throw e;
			}
		}
		return ;
	}

	/**
	 * Single-map reverse: type 0 restores row keys and keeps the column index, while any other
	 * type restores column keys and keeps the row index.
	 */
	public static void indexedTripleToTriple(String indexedTriple, String rName,String cName,String vName,
					String rcMap, String rcKey,String rcIndex,int type,String triple) throws Exception{

		if(rName==null || rName.isEmpty()||cName==null || cName.isEmpty() ){
			throw new Exception("rName or cName can not be empty!");
		}
		if(rcKey==null || rcKey.isEmpty()||rcIndex==null || rcIndex.isEmpty() ){
			throw new Exception("rKey or rIndex can not be empty!");
		}
		OdpsTable ot = new OdpsTable(indexedTriple);
		// Both coordinates must be bigint, even though only one is mapped.
		if(ot.getColTypeByName(rName)==null||ot.getColTypeByName(rName).compareToIgnoreCase("bigint")!=0||
				ot.getColTypeByName(cName)==null||ot.getColTypeByName(cName).compareToIgnoreCase("bigint")!=0){
			throw new Exception("rName or cName should be bigint type");
		}
		if (vName !=null && !vName.isEmpty()) {
			if (ot.getColTypeByName(vName) == null || ot.getColTypeByName(vName).compareToIgnoreCase("bigint") != 0
                    && ot.getColTypeByName(vName).compareToIgnoreCase("double") != 0) {
				throw new Exception("vName should be bigint or double type");
			}
		}

		OdpsTable or=new OdpsTable(rcMap);
		// Case-sensitive type check, as in the two-map form.
		if(or.getColTypeByName(rcIndex)==null||or.getColTypeByName(rcIndex).compareTo("bigint")!=0){
			throw new Exception("rcIndex should be bigint type");
		}

        if(OdpsTable.exists(triple)){
            throw new Exception("triple "+triple+" already exists");
        }

		String rRealName=rName+"_row";
		String cRealName=cName+"_col";
		String j2,mj2;
		if(vName!=null){
			if (type == 0) {
				// Row restore writes (rName_row, cName, vName), with the row key's class taken
				// from the map and the other classes from the input.
				String []colNames={rRealName,cName,vName};
				Class[] colTypes={or.getColClassByName(rcKey),ot.getColClassByName(cName),ot.getColClassByName(vName)};
                OdpsTable.create(triple,colNames,colTypes);
                j2 = "insert overwrite table "+triple+" SELECT r." +rcKey+ " as "+rRealName+", " +"i."+cName+", "+"i."+vName+
                        "  FROM "+indexedTriple+" i LEFT OUTER JOIN "+rcMap+" r ON i."+
                        rName+"= r."+rcIndex;
                mj2 = "insert overwrite table "+triple+" SELECT /*+ mapjoin(r) */  r." +rcKey+ " as "+rRealName+", " +"i."+cName+", "+"i."+vName+
                        "  FROM "+indexedTriple+" i LEFT OUTER JOIN "+rcMap+" r ON i."+
                        rName+"= r."+rcIndex;
            }
			else {
				// Column restore writes (rName, cName_col, vName).
				String []colNames={rName,cRealName,vName};
				Class[] colTypes={ot.getColClassByName(rName),or.getColClassByName(rcKey),ot.getColClassByName(vName)};
                OdpsTable.create(triple,colNames,colTypes);
                j2="insert overwrite table "+triple+ " SELECT ir." +rName+ ", " +"c."+rcKey+" as "+cRealName+" ,"+"ir."+vName+" FROM "+indexedTriple+" ir LEFT OUTER JOIN "+
                        rcMap+" c ON ir."+cName+" = c."+rcIndex+";";
                mj2 = "insert overwrite table "+triple+" SELECT /*+ mapjoin(c) */ ir." +rName+ ", " +
                        "c."+rcKey+" as "+cRealName+" ,"+"ir."+vName+" FROM "+indexedTriple+" ir LEFT OUTER JOIN "+rcMap+
                        " c ON ir."+cName+" = c."+rcIndex+";";
            }
		}
		else {
			if (type == 0) {
				// Same two layouts without the value column.
				String []colNames={rRealName,cName};
				Class[] colTypes={or.getColClassByName(rcKey),ot.getColClassByName(cName)};
                OdpsTable.create(triple,colNames,colTypes);
                j2 = "insert overwrite table "+triple+" SELECT r." +rcKey+ " as "+rRealName+", " +"i."+cName+"  FROM "+
                        indexedTriple+" i LEFT OUTER JOIN "+rcMap+" r ON i."+rName+"= r."+rcIndex;
                mj2 = "insert overwrite table "+triple+" SELECT /*+ mapjoin(r) */ r." +rcKey+ " as "+rRealName+", " +"i."+cName+"  FROM "+
                        indexedTriple+" i LEFT OUTER JOIN "+rcMap+" r ON i."+rName+"= r."+rcIndex;
            }
			else {
				String []colNames={rName,cRealName};
				Class[] colTypes={ot.getColClassByName(rName),or.getColClassByName(rcKey)};
                OdpsTable.create(triple,colNames,colTypes);

                j2="insert overwrite table "+triple+ " SELECT ir." +rName+ ", " +"c."+rcKey+" as "+cRealName+
                        " FROM "+indexedTriple+" ir LEFT OUTER JOIN "+rcMap+" c ON ir."+cName+" = c."+rcIndex+";";
                mj2 = "insert overwrite table "+triple+"  SELECT /*+ mapjoin(c) */ ir." +rName+ ", " +
                        "c."+rcKey+" as "+cRealName+" FROM "+indexedTriple+" ir LEFT OUTER JOIN "+rcMap+
                        " c ON ir."+cName+" = c."+rcIndex+";";
            }
		}
		try {
			// Map join first, plain join only on the map-join error text, no listener.
			SQLExecutor.execSQL(mj2);
		}catch(Exception e){
			if(e.getMessage()!=null&& e.getMessage().contains("ODPS-0123121:Mapjoin exception")){
				SQLExecutor.execSQL(j2);
			}else{
				throw e;
			}
		}
		return ;
	}

	public static void indexedTripleToTriple(String indexedTriple, String rowMap, String colMap, String triple) throws Exception{
		// Index and value columns are taken by position: first the row index, second the column
		// index, and an optional third the value.
		OdpsTable t= new OdpsTable(indexedTriple);
		if(t.colNames.length<2){
			throw new Exception("triple colnum less than 2!");
		}
		String rName= t.colNames[0];
		String cName=t.colNames[1];
		String vName=null;
		if(t.colNames.length>2){
			vName=t.colNames[2];
		}

		if((rowMap == null || rowMap.isEmpty()) &&(colMap == null || colMap.isEmpty())){
			throw new Exception("rowMap and colMap are both null!");
		}else{
			// Empty strings stand in for the absent map's column names; each is passed on only in
			// a branch where its map exists.
			String rIndex="";
			String rKey="";
			if(rowMap != null&& !rowMap.isEmpty()){
				OdpsTable r=new OdpsTable(rowMap);
				if(r.colNames.length<2){
					throw  new Exception("rowMap colnum less than 2!");
				}
				// In a map, the first column is read as the index and the second as the key.
				rIndex=r.colNames[0];
				rKey=r.colNames[1];
			}

			String cIndex="";
			String cKey="";
			if(colMap != null&& !colMap.isEmpty()){
				OdpsTable c=new OdpsTable(colMap);
				if(c.colNames.length<2){
					throw  new Exception("colMap colnum less than 2!");
				}
				cIndex=c.colNames[0];
				cKey=c.colNames[1];
			}

			// Same dispatch as tripleToIndexedTriple: both maps, row map alone as type 0, or
			// column map alone as type 1.
			if(rowMap != null &&!rowMap.isEmpty()){
				if(colMap != null&& !colMap.isEmpty()){
					indexedTripleToTriple(indexedTriple, rName, cName, vName, rowMap, rKey,
                            rIndex, colMap, cKey, cIndex, triple);
				}
				else{
					indexedTripleToTriple(indexedTriple, rName, cName, vName, rowMap, rKey, rIndex, 0, triple);
				}

			}else{
				indexedTripleToTriple(indexedTriple, rName, cName, vName, colMap, cKey, cIndex, 1, triple);

			}
		}
	}

	/**
	 * Chains tripleToIndexedTriple into a temporary indexed triple, then runs
	 * indexedTripleToSparseMatrix on it. The maps named by the caller are new outputs and remain
	 * after the call.
	 */
	public static void tripleToSparseMatrix(String triple,String sparseMatrixName,String rowMap,String colMap)throws Exception{
		OdpsTable t= new OdpsTable(triple);
		if(t.colNames.length<2){
			throw new Exception("triple colmnu less than 2");
		}
		String rName=t.colNames[0];
		String cName=t.colNames[1];
		String vName=null;
		if(t.colNames.length>2){
			vName=t.colNames[2];
		}
		String indexedTriple="";
		// The second step re-reads the temporary table by position, so its first two columns must
		// come out bigint. A datetime value column passes the first step but fails the second
		// step's type check.
		try{
			indexedTriple= XLibSession.getTempTableName();
			tripleToIndexedTriple(triple,rName,cName,vName,indexedTriple,rowMap,colMap);
			indexedTripleToSparseMatrix(indexedTriple, sparseMatrixName);
		}catch(Exception e){
			// The temporary table is dropped on failure before the exception is rethrown, and
			// after success below.
			OdpsTable.dropTempTable(indexedTriple);
			throw e;
		}
		OdpsTable.dropTempTable(indexedTriple);
	}


	private static int getInstanceCount4Triple(long rowNumber) {
		// Rows per MPI instance for triple input; e.g. 45,000,000 rows give 2, and anything under
		// 20,000,000 gives 1.
		int ROW_NUMBER_PER_NODE = 20 * 1000000;
		return (int) Math.max(rowNumber / ROW_NUMBER_PER_NODE, 1);
	}

	private static int getInstanceCount4sptorcv(long size) {
		// Non-zeros per instance for sparse-to-triple jobs; e.g. 250,000,000 give 2.
		int ROW_NUMBER_PER_NODE = 100 *1000000;
		return (int) Math.max(size / ROW_NUMBER_PER_NODE, 1);
	}

	/**
	 * calculate distinct values of selected columns
	 *
	 * @param inputTable
	 * @param selectColsName
	 * @param outMapTable
	 * @throws Exception
	 *
	 */
	public static void getColsMap(String inputTable,
			String[] selectColsName, String[] outMapTable)
			throws Exception {
		// The output list must be non-empty. selectColsName may be empty, and then means every
		// column.
		if (inputTable == null || outMapTable == null
				|| outMapTable.length == 0) {
			throw new Exception(
					"Input or out map table is null in get cols map.");
		}

		OdpsTable inputTableMeta = new OdpsTable(inputTable);
		if(selectColsName ==null || selectColsName.length==0)
		    selectColsName = inputTableMeta.getColNames();

		// One output map per selected column, matched by position.
		if (selectColsName.length != outMapTable.length) {
			throw new Exception(
					"The size of select col is not equal to out map table.");
		}

		// Types are looked up once, so each temporary table gets its column's class.
		Class[] selectColsType = new Class[selectColsName.length];
		for (int i = 0; i < selectColsName.length; i++) {
			selectColsType[i] = inputTableMeta
					.getColClassByName(selectColsName[i]);
		}
		String[] distinctTmpTable = new String[outMapTable.length];
		// One temporary table per column holds that column's distinct values.
		for (int i = 0; i < outMapTable.length; i++) {
			distinctTmpTable[i] = XLibSession.getTempTableName();

			OdpsTable.create(distinctTmpTable[i],
					new String[] { selectColsName[i] },
					new Class[] { selectColsType[i] });
		}
		String sqls[] = new String[selectColsName.length];

		// Each statement reads "insert overwrite table <tmp> select distinct <col> from <input>;".
		for (int i = 0; i < selectColsName.length; i++) {
			StringBuilder sbd = new StringBuilder();
			sbd.append("insert overwrite table");
			sbd.append(" ");
			sbd.append(distinctTmpTable[i]);
			sbd.append(" ");
			sbd.append("select distinct");
			sbd.append(" ");
			sbd.append(selectColsName[i]);
			sbd.append(" ");
			sbd.append("from");
			sbd.append(" ");
			sbd.append(inputTable);
			sbd.append(";");
			sqls[i] = sbd.toString();
		}

		// All distinct queries are submitted together.
		SQLExecutor.execSQLMultiThread(sqls);

		AppendThread[] appendThreads = new AppendThread[selectColsName.length];

		for (int i = 0; i < selectColsName.length; i++) {
			String idName = selectColsName[i] + "_index";
			// Each AppendThread reads one temporary distinct table and writes outMapTable[i] with
			// an index column named col + "_index"; multiTuple2IndexedMultiTuple relies on that
			// name.
			appendThreads[i] = new AppendThread(distinctTmpTable[i], null, null, outMapTable[i], null, idName, null);
		}
		OdpsUtilThreadManager.execute(appendThreads);
	}

    /**
	 * calculate distinct values of selected columns
	 *
	 * @param inputTable
	 * @param selectColsName
	 * @param outMapTable
	 * @throws Exception
	 *
	 */
	private static void getColsMapToOneTable(String inputTable,
            String[] selectColsName, String outMapTable)
            throws Exception {
        // Unlike getColsMap, all selected columns share one output table.
        if (inputTable == null || outMapTable == null) {
            throw new Exception(
                    "Input or out map table is null in get cols map.");
        }
        OdpsTable inputTableMeta = new OdpsTable(inputTable);
        if (selectColsName == null || selectColsName.length == 0)
            selectColsName = inputTableMeta.getColNames();

        // Adding the selected names to the set of table columns grows the set only when a name is
        // not a column. For example, columns {a, b} with selection {a, c} give {a, b, c}, size 3 >
        // 2, and throw. Repeated names do not trip the check.
        Set<String> orignCols = new HashSet<String>();
        orignCols.addAll(Arrays.asList(inputTableMeta.getColNames()));
        orignCols.addAll(Arrays.asList(selectColsName));
        if (orignCols.size() > inputTableMeta.getColNum()) {
            throw new Exception("selectColsName not all in inputTable");
        }

        Class[] selectColsType = new Class[selectColsName.length];
        for (int i = 0; i < selectColsName.length; i++) {
            selectColsType[i] = inputTableMeta
                    .getColClassByName(selectColsName[i]);
        }

        // One typed value column per supported type; generateTensorMapSql fills the one matching
        // each selected column and leaves the rest null.
        Class[] resultClasses = new Class[] {String.class,Long.class,Double.class,Date.class,Boolean.class};
        String[] resultColNames = new String[] {"StringValue","LongValue","DoubleValue","DateValue","BooleanValue"};
        String[] partitonNames = new String[selectColsName.length];
        String[] partitonTypes = new String[selectColsName.length];

        for (int i = 0; i < partitonNames.length; i++) {
        	// The partition value for selected column i is "mode" plus XUtil.formatInt(i, 6), so
        	// each column's position in selectColsName decides its partition.
        	partitonNames[i] = "p='mode" + XUtil.formatInt(i, 6) + "'";
        	partitonTypes[i] = "string";
        }

        // Partitioned on a single string column, p.
        OdpsTable.createWithPartition(outMapTable,resultColNames,resultClasses, new String[] {"p"}, new String[] {"string"});

        String sqls[] = new String[selectColsName.length];
        for (int i = 0; i < selectColsName.length; i++) {
            generateTensorMapSql(outMapTable, partitonNames, i, selectColsName, inputTable, sqls, selectColsType[i]);
        }

        // The per-column inserts write different partitions and are submitted together.
        SQLExecutor.execSQLMultiThread(sqls);

    }


    private static void generateTensorMapSql(String outMapTable, String[] partitonNames, int i,
            String[] selectColsName, String inputTable, String[] sqls, Class type) {
        // number of leading null columns before the value column of this type
        int nullNumber = 0;
        // Offset of the value column in the order String, Long, Double, Date, Boolean used by
        // getColsMapToOneTable. A class not listed keeps 0 and lands in the string column.
        if (type == Double.class || type == double.class) {
        	nullNumber = 2;
        } else if (type == Long.class || type == long.class) {
            nullNumber = 1;
        } else if (type == Date.class) {
            nullNumber = 3;
        } else if (type == Boolean.class || type == boolean.class) {
        	nullNumber = 4;
        } else if (type == String.class) {
        	nullNumber = 0;
        }

        StringBuilder sbd = new StringBuilder();
        sbd.append("insert overwrite table");
        sbd.append(" ");
        sbd.append(outMapTable);
        sbd.append(" PARTITION (");
        sbd.append(partitonNames[i]);
        sbd.append(")  select ");

        // Null fillers before and after the column make five values. For example, a Long column
        // age gives "select  null,age , null, null, null," before the trailing comma is removed.
        for (int j = 0; j < nullNumber; j++) {
            sbd.append(" null,");
        }
        sbd.append(selectColsName[i]).append(" ,");
        for (int j = nullNumber + 1; j < 5; j++) {
            sbd.append(" null,");
        }
        // Drops the single trailing comma, whether it follows a null filler or the column itself,
        // as for Boolean, where no filler follows.
        sbd.deleteCharAt(sbd.length() - 1);
        // Distinct values are taken in a subquery aliased foo, so each partition holds one row per
        // distinct value.
        sbd.append("  from ( select distinct( ").append(selectColsName[i]).append(") as ")
                .append(selectColsName[i]).append(" from ").append(inputTable).append(" ) foo");
        sbd.append(" ");

        System.out.println(sbd.toString());
        // Written into the caller's array at index i; nothing is returned.
        sqls[i] = sbd.toString();
    }

	/**
	 *
	 * @param inputTable
	 * @param selectColsName
	 * @param inputSelectedMapColsName
	 * @param inputMapTable
	 * @param mapSelectedColNames
	 * @param outIndexMultiTuple
	 * @throws Exception
	 */
	public static void multiTuple2IndexedMultiTupleWithMap(String inputTable, String[] selectColsName,
		String[] inputSelectedMapColsName, String[] inputMapTable, String[] mapSelectedColNames, String outIndexMultiTuple)
        throws Exception {

		// The select list may be empty, which means every input column.
		if (inputTable == null || inputMapTable == null|| outIndexMultiTuple == null ||
                inputTable.length() == 0 || inputMapTable.length == 0 || outIndexMultiTuple.length() == 0) {
			throw new Exception("Input is empty in multi tuple to indexed.");
		}

		OdpsTable inputTableMeta = new OdpsTable(inputTable);
        if(selectColsName ==null || selectColsName.length==0)
            selectColsName = inputTableMeta.getColNames();

		/**
		 * check parameter
		 *
		 */
		if(mapSelectedColNames.length/2 != inputMapTable.length) {
			// mapSelectedColNames holds one pair per map table, with the key name at 2i and the
			// index name at 2i+1, so it must be twice as long as the map list.
			throw new Exception("The size of map col is not equal to map table.");
		}
		// There must be one input column to look up per map table.
		if(inputSelectedMapColsName.length != inputMapTable.length) {
			throw new Exception("The size of select input col is not equal to map table.");
		}

		/**
		 * create result table
		 *
		 */
		String[] resultColNames = new String[selectColsName.length + inputMapTable.length];
		// Result layout: one index column per map first, named and typed from that map's index
		// column, then the selected input columns.
		Class[] resultColTypes = new Class[selectColsName.length + inputMapTable.length];

		int index = 0;

		for(int i=0; i<inputMapTable.length; i++) {
			resultColNames[index] = mapSelectedColNames[i*2+1];
			resultColTypes[index] = new OdpsTable(inputMapTable[i]).getColClassByName(mapSelectedColNames[i*2+1]);
			index++;
		}

		for(int i=0; i<selectColsName.length; i++) {
			resultColNames[index] = selectColsName[i];
			resultColTypes[index] = inputTableMeta.getColClassByName(selectColsName[i]);
			index++;
		}

		OdpsTable.create(outIndexMultiTuple, resultColNames, resultColTypes);

		/**
		 * generate select sql
		 *
		 */
		String[] resultColNames4Append = new String[selectColsName.length + inputMapTable.length];

		// Starts as the names read from the input, the looked-up columns followed by the selected
		// ones; slot i is renamed after its join.
		index = 0;
		for(int i=0; i<inputMapTable.length; i++) {
			resultColNames4Append[index] = inputSelectedMapColsName[i];
			index++;
		}

		for(int i=0; i<selectColsName.length; i++) {
			resultColNames4Append[index] = selectColsName[i];
			index++;
		}

		String sql = "";

		// Each round wraps the previous query as a and joins map i as b, replacing column i with
		// the map's index. For example, maps on u and v with pairs [u, u_index, v, v_index] and
		// selection {x} give "select b.u_index, a.v, a.x from in a left outer join m0 b on a.u =
		// b.u", then "select a.u_index, b.v_index, a.x from (...) a left outer join m1 b on a.v =
		// b.v".
		for(int i=0; i<inputSelectedMapColsName.length; i++) {
			StringBuilder sbd = new StringBuilder();

			sbd.append("select ");

			for(int j=0; j<resultColNames4Append.length; j++) {
				if(j != 0) {
					sbd.append(", ");
				}
				if(j == i) {
					sbd.append("b.");
					sbd.append(mapSelectedColNames[i*2 + 1]);
				}
				else {
					sbd.append("a.");
					sbd.append(resultColNames4Append[j]);
				}
			}

			sbd.append(" ");

			// The first round reads the input table directly; later rounds nest the query built so
			// far.
			if(i == 0) {
				sbd.append("from ");
				sbd.append(inputTable);
			}
			else {
				sbd.append("from (");
				sbd.append(sql);
				sbd.append(")");
			}

			sbd.append(" ");
			sbd.append("a left outer join");
			sbd.append(" ");
			sbd.append(inputMapTable[i]);
			sbd.append(" ");
			sbd.append("b on a.");
			sbd.append(inputSelectedMapColsName[i]);
			sbd.append(" ");
			sbd.append("=");
			sbd.append(" ");
			sbd.append("b.");
			sbd.append(mapSelectedColNames[i*2]);
			sql = sbd.toString();
			// Renaming slot i lets later rounds select the new index column from the wrapped query
			// by its name.
			resultColNames4Append[i] = mapSelectedColNames[i*2 + 1];
		}

		// Left outer joins keep every input row, and a value missing from its map gives a null
		// index.
		sql = "insert overwrite table " + outIndexMultiTuple + " " + sql;

		// Prints the full statement to standard output before running it.
		System.out.println(sql);
		SQLExecutor.execSQL(sql);
	}

	/**
	 *
	 * @param inputTable
	 * @param appendColsName
	 * @param mapColsName
	 * @param outMapTable
	 * @param outIndexMultiTuple
	 * @throws Exception
	 */
	public static void multiTuple2IndexedMultiTuple(String inputTable, String[] appendColsName, String[] mapColsName,
	String[] outMapTable, String outIndexMultiTuple) throws Exception {

		/**
		 * get map table
		 */
		getColsMap(inputTable, mapColsName, outMapTable);

		/**
		 * map multi tuple to indexed multi tuple
		 */
		String[] outMapTableColNames = new String[outMapTable.length * 2];

		// getColsMap filled in its own copy of a null or empty array, so the default has to be
		// applied again here.
		if(mapColsName ==null || mapColsName.length==0)
			mapColsName = new OdpsTable(inputTable).getColNames();

		// Pairs are (column, column + "_index"), the name getColsMap gave each map's index column,
		// e.g. city pairs with city_index.
		for(int i=0; i<mapColsName.length; i++) {
			outMapTableColNames[i*2] = mapColsName[i];
			outMapTableColNames[i*2 + 1] = mapColsName[i] + "_index";
		}

		// appendColsName becomes the carried columns, and mapColsName the columns looked up in the
		// maps.
		multiTuple2IndexedMultiTupleWithMap(inputTable, appendColsName, mapColsName, outMapTable, outMapTableColNames, outIndexMultiTuple);
	}



    /**
	 *
	 * @param inputTable
	 * @param appendColsName
	 * @param mapColsName
	 * @param outMapTable
	 * @param outIndexMultiTuple
	 * @throws Exception
	 */
	public static void tupleToIndexedTupleWithMap(String inputTable, String appendColsName, String[] mapColsName,
            String outMapTable, String outIndexMultiTuple) throws Exception {
        //get distinct mapping values
	    getColsMapToOneTable(inputTable,mapColsName,outMapTable);

	    //do mapping to generate indexed value
	    tupleWithMapToIndexedTuple(inputTable, appendColsName, mapColsName, outMapTable, outIndexMultiTuple);

	}

	/**
	 * append columns for input table
	 *
	 * @param inputTable
	 * @param appendColsName
	 * @param mapColsName
	 * @param inputMapTable
	 * @param outIndexMultiTuple
	 * @throws Exception
	 */
	public static void tupleWithMapToIndexedTuple(String inputTable, String appendColsName, String[] mapColsName,
			String inputMapTable, String outIndexMultiTuple) throws Exception {
		// The map table is then checked for the five-column layout that getColsMapToOneTable
		// writes.
		if (inputTable == null || inputMapTable == null|| outIndexMultiTuple == null || outIndexMultiTuple.length() == 0) {
			throw new Exception("Input is empty in multi tuple to indexed.");
		}

		OdpsTable inputMapOT = new OdpsTable(inputMapTable);

		// At least five columns are needed, with types string, bigint, double, datetime and
		// boolean in that order, compared exactly.
		if (inputMapOT.getColNum() < 5) {
			throw new Exception("Input MapTable is illegal.");
		}

		if (!(inputMapOT.getColTypeByName(inputMapOT.getColNames()[0])).equals("string")) {
			throw new Exception("Input MapTable is illegal.");
		}

		if (!(inputMapOT.getColTypeByName(inputMapOT.getColNames()[1])).equals("bigint")) {
			throw new Exception("Input MapTable is illegal.");
		}

		if (!(inputMapOT.getColTypeByName(inputMapOT.getColNames()[2])).equals("double")) {
			throw new Exception("Input MapTable is illegal.");
		}

		if (!(inputMapOT.getColTypeByName(inputMapOT.getColNames()[3])).equals("datetime")) {
			throw new Exception("Input MapTable is illegal.");
		}

		if (!(inputMapOT.getColTypeByName(inputMapOT.getColNames()[4])).equals("boolean")) {
			throw new Exception("Input MapTable is illegal.");
		}

		OdpsTable inputTableMeta = new OdpsTable(inputTable);
        // Null or empty means every input column is mapped.
        if(mapColsName ==null || mapColsName.length==0)
            mapColsName = inputTableMeta.getColNames();

		// TensorUtil.getModRanks reads the map table given the count of mapped columns; its long
		// array goes to the job as JSON under ModRanksStr.
		long[] modRanks = TensorUtil.getModRanks(inputMapTable, mapColsName.length);

		// Input and output columns are the mapped columns followed by appendColsName. Mapped
		// columns become bigint, and the appended one keeps its class.
		String[] inputCols = new String[mapColsName.length + 1];
		String[] rcolNames = new String[mapColsName.length + 1];
		Class[] rcolTypes = new Class[mapColsName.length + 1];

		for (int i = 0; i < mapColsName.length; i++) {
			inputCols[i] = mapColsName[i];
			rcolNames[i] = mapColsName[i];
			rcolTypes[i] = Long.class;
		}

		inputCols[mapColsName.length] = appendColsName;
		rcolNames[mapColsName.length] = appendColsName;
		rcolTypes[mapColsName.length] = inputTableMeta.getColClassByName(appendColsName);

		OdpsInputData analysisTable = new OdpsInputData(inputTable, null, inputCols);

		OdpsOutputData resultTable = new OdpsOutputData(outIndexMultiTuple, null, rcolNames, rcolTypes);

		OdpsInputData mapTable = new OdpsInputData(inputMapTable);

		// Estimated bytes at 8 per cell, e.g. 1,000,000 rows × 4 columns = 32,000,000, from which
		// ResourceEstimator picks the instance count.
		long dataSize = analysisTable.getRowSize() * analysisTable.getColSize() * 8;

		int instanceCount = ResourceEstimator.getInstanceNum(dataSize, true);

		// Job parameters by name; the instance count is also passed to the JSON builder.
		Map map = new HashMap();
		map.put("instanceCount", instanceCount);
		map.put("InputTable", analysisTable.toJson());
		map.put("OutputTable", resultTable.toJson());
		map.put("MapTable", mapTable.toJson());
		map.put("ModRanksStr", XLibConstant.GSON.toJson(modRanks));

		Map mapEnv = new HashMap();
		mapEnv.put("/SetLimit/core", "unlimited");

		String uri = "package://odps_xlib_mpid_b/giga_tensor_trans";
		String[] calcResult = new String[1];

		MRJson jsonMR = MRJsonBuilder.getMutiTransMRJson("mutiltrans", instanceCount, uri, map);

		// On failure, the status name is prefixed to calcResult[0] in the message.
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);

		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(status.getStatus() + calcResult[0]);
		}
	}


	public static void indexedKVToDenseMatrix(String kvMatTableName,String matTableName, String colDelimiter, String valDelimiter) throws Exception{
	    // No column selection and plain delimiters rather than ASCII codes.
	    indexedKVToDenseMatrix(kvMatTableName,null,matTableName,colDelimiter,valDelimiter);
	}

	public static void indexedKVToDenseMatrix(String kvMatTableName,String[] kvMatColsName,String matTableName, String colDelimiter, String valDelimiter) throws Exception{
	    indexedKVToDenseMatrix(kvMatTableName, kvMatColsName, matTableName, colDelimiter, valDelimiter, false);
	}

	public static void indexedKVToDenseMatrix(String kvMatTableName, String[] kvMatColsName, String[] kvMatPartitions,
                                              String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
	    // Column names are turned into indexes here, because KVToMatrix works on indexes only.
	    int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		// A null map table name tells KVToMatrix that the keys are already indexes.
		KVToMatrix(kvMatTableName, kvMatCols, kvMatPartitions, null, matTableName, "dense",
                colDelimiter, valDelimiter, isascii);
	}

	public static void indexedKVToDenseMatrix(String kvMatTableName,String[] kvMatColsName, String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, null, null, matTableName, "dense",
                colDelimiter, valDelimiter, isascii);
	}

	/**
	 * Sparse counterpart of indexedKVToDenseMatrix, with the same defaults.
	 */
	public static void indexedKVToSparseMatrix(String kvMatTableName,String matTableName, String colDelimiter, String valDelimiter) throws Exception{
	    indexedKVToSparseMatrix(kvMatTableName, null, matTableName, colDelimiter, valDelimiter);
	}

	public static void indexedKVToSparseMatrix(String kvMatTableName,String[] kvMatColsName,String matTableName,
											   String colDelimiter, String valDelimiter) throws Exception{
		indexedKVToSparseMatrix(kvMatTableName, kvMatColsName, matTableName, colDelimiter, valDelimiter, false);
	}

	public static void indexedKVToSparseMatrix(String kvMatTableName, String[] kvMatColsName, String[] kvMatPartitions,
                                               String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, kvMatPartitions, null, matTableName, "sparse",
                colDelimiter, valDelimiter, isascii);
	}

	public static void indexedKVToSparseMatrix(String kvMatTableName,String[] kvMatColsName, String matTableName,
											   String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, null, null, matTableName, "sparse",
                colDelimiter, valDelimiter, isascii);
	}

	/**
	 * With a map table, keys are looked up in it instead of being read as indexes.
	 */
	public static void KVToDenseMatrix(String kvMatTableName,String mapTableName,
                                       String matTableName, String colDelimiter, String valDelimiter) throws Exception{
	    KVToDenseMatrix(kvMatTableName, null, mapTableName, matTableName, colDelimiter, valDelimiter);
	}

	public static void KVToDenseMatrix(String kvMatTableName,String[] kvMatColsName,String mapTableName,
									   String matTableName, String colDelimiter, String valDelimiter) throws Exception{
		KVToDenseMatrix(kvMatTableName, kvMatColsName, mapTableName, matTableName, colDelimiter, valDelimiter, false);
	}

	public static void KVToDenseMatrix(String kvMatTableName, String[] kvMatColsName, String[] kvMatPartitions,
			String mapTableName,String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		// Same as the indexed form, but passes the map table through.
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, kvMatPartitions, mapTableName, matTableName, "dense",
                colDelimiter, valDelimiter, isascii);
	}

	public static void KVToDenseMatrix(String kvMatTableName, String[] kvMatColsName, String mapTableName,
									   String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, null, mapTableName, matTableName, "dense",
                colDelimiter, valDelimiter, isascii);
	}

	public static void KVToSparseMatrix(String kvMatTableName,String mapTableName,
                                        String matTableName, String colDelimiter, String valDelimiter) throws Exception{
	    KVToSparseMatrix(kvMatTableName, null, mapTableName, matTableName, colDelimiter, valDelimiter);
	}

	public static void KVToSparseMatrix(String kvMatTableName,String[] kvMatColsName, String mapTableName,
										String matTableName, String colDelimiter, String valDelimiter) throws Exception{
		KVToSparseMatrix(kvMatTableName, kvMatColsName, mapTableName, matTableName, colDelimiter, valDelimiter, false);
	}

	public static void KVToSparseMatrix(String kvMatTableName, String[] kvMatColsName, String[] kvMatPartitions,
			String mapTableName,String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, kvMatPartitions, mapTableName, matTableName, "sparse",
                colDelimiter, valDelimiter, isascii);
	}

	public static void KVToSparseMatrix(String kvMatTableName, String[] kvMatColsName, String mapTableName,
										String matTableName, String colDelimiter, String valDelimiter, boolean isascii) throws Exception{
		int[] kvMatCols = TableUtil.getSelectedColsIndex(kvMatTableName, kvMatColsName);
		KVToMatrix(kvMatTableName, kvMatCols, null, mapTableName, matTableName, "sparse",
                colDelimiter, valDelimiter, isascii);
	}

	/**
	 *
	 * @param kvMatTableName
	 * @param kvMatCols
	 * @param mapTableName
	 * @param matTableName
	 * @param type
	 * @throws Exception
	 */
	private static void KVToMatrix(String kvMatTableName, int[] kvMatCols, String[] kvMatPartitions,
			String mapTableName, String matTableName, String type, String colDelimiter, String valDelimiter,
                                   boolean isAscii) throws Exception {
		// Table names and type must be non-empty; type is checked against dense and sparse further
		// down.
		if(kvMatTableName == null || kvMatTableName.isEmpty() || matTableName == null || matTableName.isEmpty()||
                type == null || type.isEmpty()) {
			throw new Exception("Invalid parameters.");
		}

        // With isAscii, the delimiters are decimal character codes, so an empty one cannot fall
        // back to a default; e.g. "9" means tab and "44" means ','.
        if (colDelimiter == null || colDelimiter.isEmpty()) {
			if (isAscii) {
				throw new Exception("Argument is contradictory.");
			}
            colDelimiter = ",";
        }
        if (valDelimiter == null || valDelimiter.isEmpty()) {
			if (isAscii) {
				throw new Exception("Argument is contradictory.");
			}
            valDelimiter = ":";
        }
		if (isAscii) {
			// Integer.valueOf throws NumberFormatException for text that is not a decimal number.
			colDelimiter = String.valueOf((char)Integer.valueOf(colDelimiter).intValue());
			valDelimiter = String.valueOf((char)Integer.valueOf(valDelimiter).intValue());
		}
        // After conversion, both delimiters must be one character and differ from each other.
        if (colDelimiter.length() !=1 || valDelimiter.length() != 1||colDelimiter.equals(valDelimiter)) {
            throw new Exception("ColDelimiter and valDelimiter must be a character type and they must be different.");
        }
        // Digits, '.', '-', 'e' and 'E' are refused because they can occur inside numbers such as
        // -1.5e3.
        String invalidSep = "0123456789.-eE";
        if (invalidSep.indexOf(colDelimiter) != -1 || invalidSep.indexOf(valDelimiter) != -1) {
            throw new Exception("Delimiter has invalid value.");
        }

        if (!type.equals("dense") && !type.equals("sparse")) {
			throw new Exception("Matrix type should be dense or sparse.");
		}

		OdpsInputData kvMatTable = null;
		// A null column list reads every column; partitions may be null.
		if (kvMatCols==null)
			kvMatTable = new OdpsInputData(kvMatTableName, kvMatPartitions);
		else
			kvMatTable = new OdpsInputData(kvMatTableName, kvMatPartitions, kvMatCols);
		if (kvMatTable.getRowSize()<=0) {
			throw new Exception("Key-value table is empty.");
		}

		// Without a map, "PlaceHolder" fills the map field and the map size is guessed at 40000
		// keys per column, e.g. 3 columns give 120,000.
		String mapTableJson = "PlaceHolder";
		long mapTableRowSize = kvMatTable.getColSize()*40000;
		if (mapTableName != null) {
			OdpsTable mapTableMeta = new OdpsTable(mapTableName);
			// The map must have exactly two columns, typed string and bigint in either order.
			if(mapTableMeta.getColNum() != 2) {
				throw new Exception("Columns number of map not equal 2!");
			}

			Class[] coltypes = mapTableMeta.getDataColTypes();
	        if (!((coltypes[0] == String.class && coltypes[1] == Long.class) ||
                    (coltypes[0] == Long.class && coltypes[1] == String.class))) {
				throw new Exception("Columns type of map not (string,bigint) or (bigint, string)");
			}

			OdpsInputData mapTable = new OdpsInputData(mapTableName);
			if(mapTable.getColSize() != 2) {
				throw new Exception("Columns number of map not equal 2!");
			}
			if (mapTable.getRowSize()<=0) {
				throw new Exception("Map table is empty.");
			}
			// At most 50,000,000 map rows; the real row count then replaces the guessed size.
			if (mapTable.getRowSize() > 50000000L) {
				throw new Exception("Map-size too large! support-max-size: 50,000,000, and yours: "
						+ String.valueOf(mapTable.getRowSize()));
			}

			mapTableJson = mapTable.toJson();
			mapTableRowSize = mapTable.getRowSize();
		}

		OdpsOutputData outMatrix = new OdpsOutputData(matTableName, OdpsDataFormat.MATRIX);

        // Delimiters go to the job as decimal char codes, e.g. ',' as 44 and ':' as 58.
        char colDelimiterChar = colDelimiter.charAt(0);
        char valDelimiterChar = valDelimiter.charAt(0);

		// Positional fields: key-value table JSON, map JSON or placeholder, column delimiter code,
		// value delimiter code, output matrix JSON.
		StringBuilder mrJobParaSB = new StringBuilder();
		mrJobParaSB.append(kvMatTable.toJson());
		mrJobParaSB.append(" ");
		mrJobParaSB.append(mapTableJson);
        mrJobParaSB.append(" ");
        mrJobParaSB.append(String.valueOf((int)colDelimiterChar));
        mrJobParaSB.append(" ");
        mrJobParaSB.append(String.valueOf((int)valDelimiterChar));
		mrJobParaSB.append(" ");
		mrJobParaSB.append(outMatrix.toJson());

		int mrJobManagedInstNum = 2;
		double needMem = 0;
        String method = null;
		// Ten million rows per instance, then raised to at least 15000; e.g. 50,000,000 rows give
		// 5, which becomes 15000.
		int maxInstanceNum = (int)(kvMatTable.getRowSize()/(10*1000000));
		maxInstanceNum = Math.max(maxInstanceNum, 15000);
        MRJson jobJson = null;
        if (type.equals("dense")) {
            method = "kvm2dm";
            // Byte estimate of rows × map size × 8, e.g. 1,000 rows × 120,000 × 8 = 960,000,000.
            needMem = kvMatTable.getRowSize()*mapTableRowSize*8;
            // The estimator result plus 2, capped by maxInstanceNum, raised to at least 10, then
            // capped by the row count; e.g. 4 rows give 4 instances.
            mrJobManagedInstNum = Math.min(ResourceEstimator.CalcMpiInstancesNum(needMem, true)+2, maxInstanceNum);
            mrJobManagedInstNum = Math.max(mrJobManagedInstNum, 10);
			mrJobManagedInstNum = (int)Math.min(kvMatTable.getRowSize(), mrJobManagedInstNum);

			Map<String, String> hsParaMap = new HashMap();
			hsParaMap.put("method", method);
			hsParaMap.put("parameters", mrJobParaSB.toString());
			// HasMapTable is set only when there is no map; with a map, the key is absent.
			if(mapTableName == null) {
				hsParaMap.put("HasMapTable", String.valueOf(false));
			}

			// MAX_MAP_COUNT caps the count after the row-count limit.
			if(mrJobManagedInstNum > XLibConstant.MAX_MAP_COUNT) {
				mrJobManagedInstNum = XLibConstant.MAX_MAP_COUNT;
			}

            jobJson = MRJsonBuilder.getKVMSMapJson("mr_kv2matrix", "package://odps_xlib_mrd_b/kv_matrix_mr",
                    mrJobManagedInstNum, hsParaMap, "Kvm2DmMapTask", mapTableRowSize);
        } else if (type.equals("sparse")) {
            method = "kvm2sm";
            needMem = kvMatTable.getRowSize()*mapTableRowSize*8;
            mrJobManagedInstNum = Math.min(ResourceEstimator.CalcMpiInstancesNum(needMem, true)+2, maxInstanceNum);
            mrJobManagedInstNum = Math.max(mrJobManagedInstNum, 10);
			mrJobManagedInstNum = (int)Math.min(kvMatTable.getRowSize(), mrJobManagedInstNum);
			// One reducer per ten mappers plus one, at most 20; e.g. 57 mappers give 6, and 300
			// give 20.
			int reduceIntanceNum = mrJobManagedInstNum/10;
			reduceIntanceNum = reduceIntanceNum + 1;
			reduceIntanceNum = Math.min(reduceIntanceNum, 20);

			Map<String, String> hsParaMap = new HashMap();
			hsParaMap.put("method", method);
			hsParaMap.put("parameters", mrJobParaSB.toString());
			hsParaMap.put("reduceInstanceCount", String.valueOf(reduceIntanceNum));
			if (mapTableName == null) {
				hsParaMap.put("HasMapTable", String.valueOf(false));
			}

			// The reduce side gets the same method and parameters plus the mapper count.
			Map<String, String> hsParaReduce = new HashMap();
			hsParaReduce.put("method", method);
			hsParaReduce.put("parameters", mrJobParaSB.toString());
			hsParaReduce.put("mapInstanceCount", String.valueOf(mrJobManagedInstNum));
			if (mapTableName == null) {
				hsParaReduce.put("HasMapTable", String.valueOf(false));
			}

			if(mrJobManagedInstNum > XLibConstant.MAX_MAP_COUNT) {
				mrJobManagedInstNum = XLibConstant.MAX_MAP_COUNT;
			}
			if(reduceIntanceNum > 20000) {
				reduceIntanceNum = 20000;
			}
            jobJson = MRJsonBuilder.getKvmJson("mr_kv2matrix", "package://odps_xlib_mrd_b/kv_matrix_mr",
                    mrJobManagedInstNum, reduceIntanceNum,
                    hsParaMap, hsParaReduce, "Kvm2SmMapTask", "Kvm2SmReduceTask", mapTableRowSize);
        } else {
			throw new Exception("Unsupport matrix.");
		}

		String[] calcResult = new String[1];
		// Runs with no listener; on failure, calcResult[0] is appended to the message.
		Instance.TaskStatus result = XLibExecutor.syncExec(jobJson, calcResult, null);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("Key-value to matrix failed! Reason:" + calcResult[0]);
		}
	}

	public static void KVToTriple(String kvTableName, int[] selectedColsIndex, String colSeparator,
                                  String vSeparator, boolean trim, String outputTriple) throws Exception{
		// Reads all partitions.
		KVToTriple(kvTableName, null, selectedColsIndex,colSeparator,vSeparator,trim,outputTriple);
	}

	public static void KVToTriple(String kvTableName, String[] selectedPartitions, int[] selectedColsIndex,String colSeparator, String vSeparator,
            boolean trim, String outputTriple)throws Exception{
		// colSeparator is required; vSeparator is optional and decides the output layout.
		if(colSeparator==null || colSeparator.isEmpty()){
			throw new Exception("colSeparator is Empty!");
		}
		OdpsOutputData odd=null;
		// Without a value separator, the output holds (row_idx, key); with one, it adds a double
		// value column.
		if(vSeparator==null || vSeparator.isEmpty()){
		 	odd=new OdpsOutputData(outputTriple,new String[]{"row_idx","key"}, new Class[]{Long.class, String.class});
		}else{
			odd=new OdpsOutputData(outputTriple,new String[]{"row_idx","key","value"}, new Class[]{Long.class, String.class,Double.class});
		}
		String jobName = "extractkv";
		Map map = new HashMap();
		OdpsInputData inputTableJson = null;
		// A null or empty index list reads every column.
		if(selectedColsIndex !=null && selectedColsIndex.length!=0) {
			 inputTableJson = new OdpsInputData(kvTableName, selectedPartitions, selectedColsIndex);
		}
		else {
			 inputTableJson = new OdpsInputData(kvTableName, selectedPartitions);
		}
		map.put("inputtable", inputTableJson.toJson());
		map.put("outputtable", odd.toJson());
		// trim true is sent as "0" and false as "1".
		int trimValue = trim? 0 : 1;
		map.put("trimstr", String.valueOf(trimValue));
		map.put("colseparator", colSeparator);
		// A null value separator is sent as an empty string.
		map.put("vseparator", vSeparator==null ? "":vSeparator);

		// One instance per million cells plus one, capped at 5000; e.g. 2 columns × 3,500,000 rows
		// = 7,000,000 cells give 8.
		int instanceNum = (int)(inputTableJson.getColSize()*inputTableJson.getRowSize()/1000000 + 1);
		if (instanceNum > 5000) {
			instanceNum = 5000;
		}

		map.put("instanceCount", String.valueOf(instanceNum));

		MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName,instanceNum, 2000,
				"package://odps_xlib_mr_matrix/extract_kv", map);
		String[] calcResult = new String[1];
		Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);

		if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("extractKV job fail:"+calcResult[0]);
		}
	}

	/**
	 * convert dense or sparse matrix to kv table
	 * @param matTableName
	 * @param kvMatTableName
	 * @throws Exception
	 */
	public static void matrixToIndexedKV(String matTableName, String kvMatTableName) throws Exception{
        // Runs the conversion twice: a dry run to learn how many key-value columns the output
        // needs, then the real run with that count.
        matrixToIndexedKV(matTableName,kvMatTableName,matrixToIndexedKVDryRun(matTableName));
	}

    public static void matrixToIndexedKV(String matTableName, String kvMatTableName, int kvTableColNum) throws Exception{
        // Default "," and ":" delimiters, not ASCII codes.
        matrixToIndexedKV(matTableName,kvMatTableName,null,null,false,kvTableColNum);
    }

	public static void matrixToIndexedKV(String matTableName, String kvMatTableName,
										 String colDelimiter, String valDelimiter, boolean isAscii) throws Exception{
        matrixToIndexedKV(matTableName, kvMatTableName, colDelimiter, valDelimiter, isAscii,
                matrixToIndexedKVDryRun(matTableName, colDelimiter, valDelimiter, isAscii));
	}

	public static void matrixToIndexedKV(String matTableName, String kvMatTableName,
            String colDelimiter, String valDelimiter, boolean isAscii, int kvTableColNum) throws Exception{
		// No map table and no map column list, which marks the output as indexed key-value.
		matrixToKV(matTableName, kvMatTableName, null, null, colDelimiter, valDelimiter, isAscii, kvTableColNum, false);
	}

	/**
	 * convert dense or sparse matrix to kv table
	 * @param matTableName
	 * @param kvMatTableName
	 * @param mapTableName
	 * @param mapSelectedCols
	 * @throws Exception
	 */
	public static void matrixToKV(String matTableName, String kvMatTableName, String mapTableName,
			String[] mapSelectedCols) throws Exception{
		// Map column names become indexes before both the dry run and the real run.
		matrixToKV(matTableName, kvMatTableName, mapTableName, mapSelectedCols,
                matrixToKVDryRun(matTableName, mapTableName, TableUtil.getSelectedColsIndex(mapTableName, mapSelectedCols)));
	}

	public static void matrixToKV(String matTableName, String kvMatTableName, String mapTableName,
                                  String[] mapSelectedCols, int kvTableColNum) throws Exception{
        matrixToKV(matTableName, kvMatTableName, mapTableName, mapSelectedCols, null, null, false, kvTableColNum);
    }

	public static void matrixToKV(String matTableName, String kvMatTableName, String mapTableName,
			String[] mapSelectedCols, String colDelimiter, String valDelimiter, boolean isAscii) throws Exception{
		matrixToKV(matTableName, kvMatTableName, mapTableName, mapSelectedCols, colDelimiter, valDelimiter, isAscii,
                matrixToKVDryRun(matTableName, mapTableName, TableUtil.getSelectedColsIndex(mapTableName, mapSelectedCols),
                        colDelimiter, valDelimiter, isAscii));
	}

	public static void matrixToKV(String matTableName, String kvMatTableName, String mapTableName,
			String[] mapSelectedCols, String colDelimiter, String valDelimiter, boolean isAscii, int kvTableColNum) throws Exception{
		matrixToKV(matTableName, kvMatTableName, mapTableName,
                TableUtil.getSelectedColsIndex(mapTableName, mapSelectedCols), colDelimiter, valDelimiter, isAscii,
                kvTableColNum, false);
	}

    private static int matrixToIndexedKVDryRun(String matTableName) throws Exception{
        // Dry runs pass no output name and -1 as the column count; matrixToKV skips the checks
        // that need them.
        return matrixToIndexedKVDryRun(matTableName,null,null,false);
    }

    private static int matrixToIndexedKVDryRun(String matTableName, String colDelimiter, String valDelimiter,
                                               boolean isAscii) throws Exception{
        return matrixToKV(matTableName, null, null, null, colDelimiter, valDelimiter, isAscii, -1, true);
    }

	private static int matrixToKVDryRun(String matTableName, String mapTableName, int[] mapSelectedCols) throws Exception{
		return matrixToKVDryRun(matTableName,mapTableName,mapSelectedCols,null,null,false);
	}

	private static int matrixToKVDryRun(String matTableName, String mapTableName, int[] mapSelectedCols,
										String colDelimiter, String valDelimiter, boolean isAscii) throws Exception{
		return matrixToKV(matTableName, null, mapTableName, mapSelectedCols, colDelimiter,
				valDelimiter, isAscii, -1, true);
	}

	/**
	 * convert dense or sparse matrix to kv table
	 * @param matTableName
	 * @param kvMatTableName
	 * @param mapTableName
	 * @param mapSelectedCols
	 * @throws Exception
	 */
	private static int matrixToKV(String matTableName, String kvMatTableName, String mapTableName,
			int[] mapSelectedCols, String colDelimiter, String valDelimiter, boolean isAscii,
                                  int kvTableColNum, boolean isDryrun) throws Exception{
		// The key-value table name is required only for a real run.
		if(matTableName == null || matTableName.isEmpty() || ((kvMatTableName == null || kvMatTableName.isEmpty()) && (!isDryrun))) {
			throw new Exception("No mat or no kv.");
		}

		boolean isIndexKV = false;
		// No map table means keys are written as indexes; passing map columns without a map table
		// is refused.
		if(mapTableName == null || mapTableName.isEmpty()) {
			if(mapSelectedCols != null) {
				throw new Exception("Argument is contradictory about map table.");
			}
			isIndexKV = true;
		}

		// Same delimiter rules as KVToMatrix: defaults "," and ":", ASCII codes when isAscii, one
		// distinct character each, and none of 0-9 . - e E.
		if (colDelimiter == null || colDelimiter.isEmpty()) {
			if (isAscii) {
				throw new Exception("Argument is contradictory.");
			}
			colDelimiter = ",";
		}
		if (valDelimiter == null || valDelimiter.isEmpty()) {
			if (isAscii) {
				throw new Exception("Argument is contradictory.");
			}
			valDelimiter = ":";
		}
		if (isAscii) {
			colDelimiter = String.valueOf((char) Integer.valueOf(colDelimiter).intValue());
			valDelimiter = String.valueOf((char) Integer.valueOf(valDelimiter).intValue());
		}
		if (colDelimiter.length() !=1 || valDelimiter.length() != 1||colDelimiter.equals(valDelimiter)) {
			throw new Exception("ColDelimiter and valDelimiter must be a character type and they must be different.");
		}
		String invalidSep = "0123456789.-eE";
		if (invalidSep.indexOf(colDelimiter) != -1 || invalidSep.indexOf(valDelimiter) != -1) {
			throw new Exception("Delimiter has invalid value.");
		}

		// A real run needs between 1 and MAX_TABLE_COLUMN_NUM output columns. A dry run skips
		// this, since finding the count is its purpose.
		if((!isDryrun) && (kvTableColNum <=0 ||kvTableColNum > XLibConstant.MAX_TABLE_COLUMN_NUM)) {
			throw new Exception("Key-value table column number is error.");
		}

		// The matrix descriptor supplies the row count, column count, non-zeros and dense or
		// sparse type.
		OdpsInputData matTable = new OdpsInputData(matTableName, true);
		if(matTable.getRowSize() <= 0) {
			throw new Exception("Matrix is empty.");
		}

		// Default map size when keys are indexes; it is replaced by the map's row count otherwise.
		long mapSize = 40000;
		String mapTableJson = "Placeholder";
		if(!isIndexKV) {
			OdpsInputData mapTable = new OdpsInputData(mapTableName, null, mapSelectedCols);
			// The selected map columns must be exactly two, non-empty, at most 50,000,000 rows,
			// and typed string and bigint in either order.
			if(mapTable.getColSize() != 2) {
				throw new Exception("Columns number of map are not equal 2.");
			}
			if(mapTable.getRowSize()<=0) {
				throw new Exception("Map table is empty.");
			}
			if (mapTable.getRowSize() > 50000000L) {
				throw new Exception("Map-size too large! support-max-size: 50,000,000, and yours: "
						+ String.valueOf(mapTable.getRowSize()));
			}

			OdpsTable mapTableMeta = new OdpsTable(mapTableName);
			Class[] coltypes = mapTableMeta.getDataColTypes();
			// Types are read at the selected column positions, not at 0 and 1.
			if (!((coltypes[mapTable.getSelectedColsIndex()[0]] == String.class && coltypes[mapTable.getSelectedColsIndex()[1]] == Long.class) ||
					(coltypes[mapTable.getSelectedColsIndex()[0]] == Long.class && coltypes[mapTable.getSelectedColsIndex()[1]] == String.class))) {
				throw new Exception("Columns type of map not (string,bigint)");
			}

			mapTableJson = mapTable.toJson();
			mapSize = mapTable.getRowSize();
		}

		String kvTableJson = "Placeholder";
		if(!isDryrun) {
			// Output columns are all strings named col0, col1, ..., e.g. a count of 3 gives col0,
			// col1, col2. A dry run sends "Placeholder" instead.
			String[] colsName = new String[kvTableColNum];
			Class[] types = new Class[kvTableColNum];
			for (int i = 0; i < kvTableColNum; i++) {
				colsName[i] = "col" + i;
				types[i] = String.class;
			}
			OdpsOutputData kvTable = new OdpsOutputData(kvMatTableName, colsName, types);
			kvTableJson = kvTable.toJson();
		}

		int mrJobManagedInstNum = 2;
		double needMem = 0;
		String method = null;
		String taskName = null;
		if(matTable.getType().equals("dense")){
			method = "dm2kvm";
			taskName = "Dm2KvmMapTask";

			// The dense estimate is rows × columns × 8 bytes. The instance count is the estimator
			// result plus 2, never more than the row count.
			needMem = matTable.getRowSize()*matTable.getColSize()*8;
			mrJobManagedInstNum = (int)Math.min(ResourceEstimator.CalcMpiInstancesNum(needMem, true)+2, matTable.getRowSize());
		}
		else if(matTable.getType().equals("sparse")){
			method = "sm2kvm";
			taskName = "Sm2KvmMapTask";

			// The sparse estimate is 16 bytes per non-zero plus 8 per row, e.g. 1,000 rows and
			// 50,000 non-zeros give 808,000.
			needMem = matTable.getNonZero()*16 + matTable.getRowSize()*8;
			mrJobManagedInstNum = (int)Math.min(ResourceEstimator.CalcMpiInstancesNum(needMem, true)+2, matTable.getRowSize());
		}
		else{
			throw new Exception("Unsupport matrix.");
		}

		char colDelimiterChar = colDelimiter.charAt(0);
		char valDelimiterChar = valDelimiter.charAt(0);

		// Positional fields: matrix JSON, map JSON or placeholder, the two delimiter codes, then
		// key-value table JSON or placeholder.
		StringBuilder sbp = new StringBuilder();
		sbp.append(matTable.toJson());
		sbp.append(" ");
		sbp.append(mapTableJson);
		sbp.append(" ");
		sbp.append((int)colDelimiterChar);
		sbp.append(" ");
		sbp.append((int)valDelimiterChar);
		sbp.append(" ");
		sbp.append(kvTableJson);

		Map<String, String> hsParaMap = new HashMap<String, String>();
		hsParaMap.put("method", method);
		hsParaMap.put("parameters", sbp.toString());
		// The dry-run flag and column count travel as map entries, and the same package job is
		// used for both runs.
		hsParaMap.put("KVTableColNum", String.valueOf(kvTableColNum));
		hsParaMap.put("IsDryRun", String.valueOf(isDryrun));
		hsParaMap.put("HasMapTable", String.valueOf(!isIndexKV));

		if(mrJobManagedInstNum > XLibConstant.MAX_MAP_COUNT) {
			mrJobManagedInstNum = XLibConstant.MAX_MAP_COUNT;
		}

		MRJson jobJson = MRJsonBuilder.getKVMSMapJson("mr_matrix2kv",
                "package://odps_xlib_mrd_b/kv_matrix_mr",
                mrJobManagedInstNum, hsParaMap, taskName, mapSize);

		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExec(jobJson, calcResult, null);
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("Matrix to key-value failed! Reason:" + calcResult[0]);
		}

		// a dry run returns the largest column count reported by the instances
		int ret = -1;
		if(isDryrun) {
			// In a dry run, calcResult[0] holds one number per instance separated by '^'. Their
			// count must equal the instance count, and the largest value wins; e.g. "3^7^5" from 3
			// instances gives 7. A real run returns -1.
			String[] results = calcResult[0].split("\\^");
			if (results.length != mrJobManagedInstNum) {
				throw new Exception("Job result is error.");
			}
			int sInsValue = -1;
			for (int i = 0; i < mrJobManagedInstNum; i++) {
				// Integer.valueOf throws NumberFormatException on a part that is not a whole
				// number.
				sInsValue = Integer.valueOf(results[i]);
				if (ret < sInsValue) {
					ret = sInsValue;
				}
			}
		}
		return ret;
	}

	public static void tableToSparseMatrix(String inputTable, String[] inputPartitions, int[] selectedColIndex, String outputTable) throws Exception{
	    // type 0 reads an ordinary table; denseMatrixToSparseMatrix passes 1 for a dense matrix.
	    toSparse(inputTable, inputPartitions, selectedColIndex, 0, outputTable, null);
	}

	public static void tableToSparseMatrix(String inputTable, String[] inputPartitions, int[] selectedColIndex,
                                           String outputTable, JobEventListener jel) throws Exception{
		toSparse(inputTable, inputPartitions, selectedColIndex, 0, outputTable, jel);
	}

	public static void denseMatrixToSparseMatrix(String inputTable, int[] selectedColIndex, String outputTable) throws Exception{
	    toSparse(inputTable,null,selectedColIndex,1,outputTable,null);
	}

	public static void denseMatrixToSparseMatrix(String inputTable, int[] selectedColIndex,
                                                 String outputTable, JobEventListener je) throws Exception{
		toSparse(inputTable,null,selectedColIndex,1,outputTable,je);
	}

	public static void sparseMatrixToTable(String inputTable, int[] selectedColIndex, String outputTable,
                                          String outputPartition) throws Exception{
	    // type 0 writes an ordinary table; sparseMatrixToDenseMatrix passes 1 for a dense matrix.
	    fromSparse(inputTable, selectedColIndex, 0, outputTable, outputPartition, null);
	}

	public static void sparseMatrixToTable(String inputTable, int[] selectedColIndex, String outputTable,
                                           String outputPartition, JobEventListener je) throws Exception{
		fromSparse(inputTable, selectedColIndex, 0, outputTable, outputPartition, je);
	}

	public static void sparseMatrixToDenseMatrix(String inputTable, int[] selectedColIndex, String outputTable) throws Exception{
	    fromSparse(inputTable,selectedColIndex,1,outputTable,null,null);
	}

	public static void sparseMatrixToDenseMatrix(String inputTable, int[] selectedColIndex,
                                                 String outputTable, JobEventListener je) throws Exception{
		fromSparse(inputTable,selectedColIndex,1,outputTable,null,je);
	}

	public static void tableToDenseMatrix(String inputTable, String[] inputPartitions, int[] selectedColIndex,
                                          String outputTable) throws Exception{
	    // type 0 builds a dense matrix from a table; denseMatrixToTable passes 1 to go back.
	    tableInverseDense(inputTable,inputPartitions,selectedColIndex,0,outputTable,null,null);
	}

	public static void tableToDenseMatrix(String inputTable, String[] inputPartitions, int[] selectedColIndex,
                                          String outputTable, JobEventListener je) throws Exception{
		tableInverseDense(inputTable,inputPartitions,selectedColIndex,0,outputTable,null,je);
	}

	public static void denseMatrixToTable(String inputTable, int[] selectedColIndex, String outputTable,
                                          String outputPartition) throws Exception{
	    tableInverseDense(inputTable,null,selectedColIndex,1,outputTable,outputPartition,null);
	}

	public static void denseMatrixToTable(String inputTable, int[] selectedColIndex, String outputTable,
                                          String outputPartition, JobEventListener je) throws Exception{
		tableInverseDense(inputTable,null,selectedColIndex,1,outputTable,outputPartition,je);
	}

	private static void toSparse(String inputTable, String[] inputPartitions, int[] selectedColIndex, int type,
                                 String outputTable, JobEventListener jel) throws Exception {
		if(inputTable==null||inputTable.isEmpty()||outputTable==null||outputTable.isEmpty()){
			throw new Exception("inputTable or outputTable is empty!");
		}
		OdpsInputData oj=null;
		String selCols = "";
		// For a table, the selection lives in the descriptor. Each selected index must be in range
		// and not string or datetime; booleans are accepted.
		if(type==0){
			oj=new OdpsInputData(inputTable,inputPartitions,selectedColIndex);
			if(oj.getFormat()!=OdpsDataFormat.TABLE){
				throw new Exception(inputTable+" is not table");
			}
			int[] select=oj.getSelectedColsIndex();
			OdpsTable oi=new OdpsTable(inputTable);
			for(int i=0;i<select.length;i++){
				if (select[i]<0||select[i]>=oi.getColNum()){
					throw new Exception("Column "+select[i]+" out of bound [0,"+oi.getColNum()+"]");
				}
				Class tmp=oi.getTypes()[select[i]];
				if( tmp==String.class||tmp==Date.class){
					throw new Exception("Column "+oi.colNames[select[i]]+" should be double or int or boolean！");
				}

			}
		}else{
			oj=new OdpsInputData(inputTable,true);
			if(oj.getFormat()!=OdpsDataFormat.MATRIX){
				throw new Exception(inputTable+" is not denseMatrix");
			}

			if(selectedColIndex != null && selectedColIndex.length != 0) {
				for(int i = 0; i < selectedColIndex.length; i++) {
					if(selectedColIndex[i] < 0 || selectedColIndex[i] >= (int) oj.getColSize()) {
						throw new Exception("selectedColIndex is out of bound");
					} else if(i == 0) {
						selCols += selectedColIndex[i];
					} else {
						selCols += ("," + selectedColIndex[i]);
					}
				}
			}
		}
		// Both kinds of input must report the dense type.
		if(!oj.getType().equalsIgnoreCase("dense")){
			throw new Exception("input can not be matrix");
		}
		if(oj.getRowSize()<=0 || oj.getColSize()<=0){
			throw new Exception("input table is empty!");
		}
		OdpsOutputData outmat=new OdpsOutputData(outputTable,"sparse",OdpsDataFormat.MATRIX);
		// Limit of 100 × 2^40 bytes, compared with 8 bytes per cell.
		double maxSize=100l*1024*1024*1024*1024;
		double allSize=oj.getColSize()*oj.getRowSize()*8.0;
		if (maxSize <= allSize)
			throw new Exception("the table is more than 100T, not support yet");
		// Mappers are sized on twice the cell bytes and capped at MAX_MAP_COUNT.
		int mapInstanceNum=ResourceEstimator.getInstanceNum(oj.getColSize()*oj.getRowSize()*8.0*2.0,false);
		if(mapInstanceNum>XLibConstant.MAX_MAP_COUNT){
			mapInstanceNum=XLibConstant.MAX_MAP_COUNT;
		}
        // Mapper memory in MB is three times the cell bytes plus 8 per row, shared over the
        // mappers, plus 100, with a floor of 1000. For example, 1,000,000 rows × 100 columns on 10
        // mappers give 230 + 100 = 330, which is raised to 1000.
        int mapMem=(int)Math.ceil((oj.getColSize()*oj.getRowSize()*8.0*3.0+oj.getRowSize()*8.0)/(mapInstanceNum*1024.0*1024))+100;
        if(mapMem<1000){
            mapMem=1000;
        }
		// Reducer memory in MB is 8 bytes per row over the mapper count, plus 100, with a floor of
		// 512.
		int reduceMem=(int)Math.ceil(oj.getRowSize()*8.0/mapInstanceNum/1024.0/1024)+100;
		if(reduceMem<512){
			reduceMem=512;
		}
		HashMap hm=new HashMap();
		hm.put("inputTable", oj.toJson());
		hm.put("outputTable",outmat.toJson());
		// selectedCols is sent only for matrix input; table input carries its selection in the
		// input JSON.
		hm.put("type",type);
		if (type!=0){
			hm.put("selectedCols",selCols);
		}
		HashMap hr=new HashMap();
		hr.put("outputTable",outmat.toJson());

		String calcResult[]=new String[1];
		String jobName = "to_sparse";
		if(type == 0) {
			jobName = "table2sparse";
		} else {
			jobName = "dense2sparse";
		}
		MRJson jsonMR = null;

		// With a single mapper, the shorter builder is used with no reducer settings. Otherwise
		// reducers equal mappers, and the listener is told twice the mapper count.
		if(mapInstanceNum == 1) {//don't need reduce
			if(jel!=null){
				jel.setInstanceNum(mapInstanceNum);
			}
			jsonMR = MRJsonBuilder.getDataConvertJson(jobName, "package://odps_xlib_mrd_b/to_sparse", mapInstanceNum, mapMem, hm);
		} else {
            jsonMR = MRJsonBuilder.getDataConvertJson(jobName, "package://odps_xlib_mrd_b/to_sparse",
                    mapInstanceNum, mapInstanceNum, mapMem, reduceMem, hm, hr);
			if(jel!=null){
				jel.setInstanceNum(mapInstanceNum+mapInstanceNum);
			}
		}

		// The listener is passed to the executor as well.
		Instance.TaskStatus result =XLibExecutor.syncExec(jsonMR, calcResult, jel);
		final boolean isSuccess = result.getStatus()==Instance.TaskStatus.Status.SUCCESS;
		if(!isSuccess){
			throw new Exception(calcResult[0]);
		}
		return ;
	}

	private static void fromSparse(String inputTable, int[] selectedColIndex, int type,String outputTable,
                                   String outputPartition,JobEventListener jel) throws Exception{
		if(inputTable==null||inputTable.isEmpty()||outputTable==null||outputTable.isEmpty()){
			throw new Exception("inputTable or outputTable is empty!");
		}
		// Only sparse, non-empty matrices are accepted.
		OdpsInputData oj=new OdpsInputData(inputTable,true);
		String selCols="";
		long rows=oj.getRowSize();
		long cols=oj.getColSize();
		if(oj.getType().compareToIgnoreCase("sparse")!=0){
			throw new Exception("input table is not sparse!");
		}
		if(oj.getRowSize()<=0 || oj.getColSize()<=0){
			throw new Exception("input table is empty!");

		}

		// Selected indexes must be within the column count; they are joined with commas for the
		// reducers.
		if(selectedColIndex != null && selectedColIndex.length != 0) {
			for(int i = 0; i < selectedColIndex.length; i++) {
				if(selectedColIndex[i] < 0 || selectedColIndex[i] >= (int) cols) {
					throw new Exception("selectedColIndex is out of bound");
				} else if(i == 0) {
					selCols += selectedColIndex[i];
				} else {
					selCols += ("," + selectedColIndex[i]);
				}
			}
		}

		// Null means every column; otherwise the output width is the selection length.
		int realCols=selectedColIndex==null?(int)cols:selectedColIndex.length;

		int perSize=1024*1024*512;
		// One mapper per 512 MiB of row data at 8 bytes per row plus one. For example, 100,000,000
		// rows give 800,000,008 / 536,870,912 ≈ 1.49, rounded up to 2.
		int mapInstanceNum= (int) Math.ceil((rows+1)* 8.0/perSize);
		if(mapInstanceNum>XLibConstant.MAX_MAP_COUNT){
			mapInstanceNum=XLibConstant.MAX_MAP_COUNT;
		}
        // Mapper memory in MB is that byte count over the mappers, plus 100, with a floor of 1000.
        int mapMem=(int)Math.ceil((rows+1l)*8.0/(mapInstanceNum*1024.0*1024))+100;
        if(mapMem<1000){
            mapMem=1000;
        }

        // Input bytes count 16 per non-zero plus 8 per row plus one; output bytes count 8 per
        // output cell. The larger of the two drives the reducer sizing.
        double insize=oj.getNonZero()*8l*2+(rows+1)*8.0;
		double outsize=rows*realCols*8l;
        double bigsize = insize>outsize?insize:outsize;

		double maxOutSize=  Double.MAX_VALUE;
		if(outsize>maxOutSize){
			throw new Exception("the sparse table is over big, stop doing");
		}

        // One slot per 100 MiB of the larger size, plus the mapper count, caps the estimator's
        // reducer count; 20000 caps it further.
        double pointSize=1024*1024*100;
        int point= (int) (bigsize/pointSize)+mapInstanceNum;

		int reduceInstanceNum= ResourceEstimator.getInstanceNum(bigsize,false);

        if(reduceInstanceNum>point){
            reduceInstanceNum=point;
        }
		if(reduceInstanceNum>20000){
			reduceInstanceNum=20000;
		}
        // Reducer memory in MB covers input, output and 8 bytes per slot over the reducers, plus
        // 100, with a floor of 1000.
        int reduceMem=(int)Math.ceil((insize+outsize+point*8.0)/reduceInstanceNum/1024.0/1024)+100;
        if(reduceMem<1000){
            reduceMem=1000;
        }

		OdpsOutputData out=null;

		// A blank partition string counts as no partition.
		if(outputPartition!=null){
			if(outputPartition.trim().isEmpty()){
				outputPartition=null;
			}
		}
		// Table output has realCols double columns named col0, col1, ..., optionally in one
		// partition; dense output takes no partition.
		if (type==0){
			String nameCols[]=new String[realCols];
			for(int i=0;i<realCols;i++){
				nameCols[i]="col"+String.valueOf(i);
			}
			Class types[]=new Class[realCols];
			for(int i=0;i<realCols;i++){
				types[i]=Double.class;
			}
			out=new OdpsOutputData(outputTable,outputPartition==null?null:new String[]{outputPartition},nameCols,types);
		}else{
			if(outputPartition != null) {
				throw new Exception("tableToDenseMatrix can not output into partition!");
			}
			out=new OdpsOutputData(outputTable,OdpsDataFormat.MATRIX);
		}

		// Mappers get the input and sizes; reducers get the input, output, selection, type and
		// partition.
		HashMap hm=new HashMap();
		hm.put("inputTable",oj.toJson());
		hm.put("selectedColsSize",realCols);
		hm.put("reduceInstanceNum",reduceInstanceNum);

		HashMap hr=new HashMap();
		hr.put("inputTable",oj.toJson());
		hr.put("outputTable",out.toJson());
		hr.put("selectedCols",selCols);
		hr.put("type",type);
		if(outputPartition != null){
			hr.put("outputPartition",outputPartition);
		}
		if(jel!=null){
			jel.setInstanceNum(mapInstanceNum+reduceInstanceNum);
		}
		String calcResult[]=new String[1];
		String jobName = "from_sparse";
		if(type == 0) {
			jobName = "sparse2table";
		} else {
			jobName = "sparse2dense";
		}
		// Map and reduce job using the counts and memory figures computed above.
		MRJson jsonMR = MRJsonBuilder.getDataConvertJson(jobName, "package://odps_xlib_mrd_b/from_sparse",
				mapInstanceNum,reduceInstanceNum, mapMem, reduceMem,hm, hr);
		if(jel!=null){
			jel.setInstanceNum(mapInstanceNum);
		}
		Instance.TaskStatus result =XLibExecutor.syncExec(jsonMR, calcResult, jel);

		final boolean isSuccess = result.getStatus()==Instance.TaskStatus.Status.SUCCESS;
		if(!isSuccess){
			throw new Exception(" "+calcResult[0]);
		}
		return ;
	}

	private static void tableInverseDense(String inputTable, String[] inputPartitions, int[] selectedColIndex, int type,
                                          String outputTable, String outputPartition, JobEventListener jel) throws Exception{

		// A blank output partition counts as none, before the per-type checks read it.
		if(inputTable==null||inputTable.isEmpty()||outputTable==null||outputTable.isEmpty()){
			throw new Exception("inputTable or outputTable is empty!");
		}
		if(outputPartition != null) {
			if(outputPartition.trim().isEmpty()) {
				outputPartition = null;
			}
		}
		OdpsInputData oj=null;
		String selCols="";
		// Table to dense: no output partition is allowed, and the selected columns follow the same
		// range and type rules as in toSparse.
		if(type==0){
			if(outputPartition!=null){
				throw new Exception("tableToDenseMatrix can not output into partition!");
			}
			oj=new OdpsInputData(inputTable,inputPartitions,selectedColIndex);
			if(oj.getFormat()!=OdpsDataFormat.TABLE){
				throw new Exception(inputTable+" is not table");
			}
			int[] select=oj.getSelectedColsIndex();
			OdpsTable oi=new OdpsTable(inputTable);
			for(int i=0;i<select.length;i++){
				if (select[i]<0||select[i]>=oi.getColNum()){
					throw new Exception("Column "+select[i]+" out of bound [0,"+oi.getColNum()+"]");
				}
				Class tmp=oi.getTypes()[select[i]];
				if( tmp==String.class||tmp==Date.class){
					throw new Exception("Column "+oi.colNames[select[i]]+" should be double or bigint or boolean！");
				}
			}
		}else{
			// Dense to table: input partitions are refused, and selected indexes are checked and
			// joined with commas.
			if(inputPartitions!=null){
				throw new Exception("denseMatrixToTable can not select inputPartitions!");
			}
			oj=new OdpsInputData(inputTable,true);
			if(oj.getFormat()!=OdpsDataFormat.MATRIX){
				throw new Exception(inputTable+" is not denseMatrix");
			}

			if(selectedColIndex != null && selectedColIndex.length != 0) {
				for(int i = 0; i < selectedColIndex.length; i++) {
					if(selectedColIndex[i] < 0 || selectedColIndex[i] >= (int) oj.getColSize()) {
						throw new Exception("Column index " + selectedColIndex[i] + " out of bound [0," + oj.getColSize()+"]");
					} else if(i == 0) {
						selCols += selectedColIndex[i];
					} else {
						selCols += ("," + selectedColIndex[i]);
					}
				}
			}
		}
		if(!oj.getType().equalsIgnoreCase("dense")){
			throw new Exception("input can not be matrix");
		}

		if(oj.getRowSize()<=0 || oj.getColSize()<=0){
			throw new Exception("input table is empty!");
		}

		OdpsOutputData outmat=null;
		// Table input writes a dense matrix; matrix input writes a table of double columns col0,
		// col1, ... in an optional partition.
		if(type==0){
			outmat=new OdpsOutputData(outputTable,"dense",OdpsDataFormat.MATRIX);
		}else{
			int realCols = selectedColIndex == null ? (int)oj.getColSize() : selectedColIndex.length;
			String nameCols[]=new String[realCols];
			for(int i = 0; i < realCols; i++){
				nameCols[i]="col" + String.valueOf(i);
			}
			Class types[]=new Class[realCols];
			for(int i=0;i<realCols;i++){
				types[i]=Double.class;
			}
			outmat=new OdpsOutputData(outputTable,outputPartition==null?null:new String[]{outputPartition},nameCols,types);
		}

		double maxSize=100l*1024*1024*1024*1024;
		double allSize=oj.getColSize()*oj.getRowSize()*8.0;
		if (maxSize <= allSize)
			throw new Exception("the table is more than 100T, not support yet");
		// Mappers are sized on the cell bytes once, not doubled as in toSparse, and capped at
		// MAX_MAP_COUNT.
		int mapInstanceNum= ResourceEstimator.getInstanceNum(oj.getColSize()*oj.getRowSize()*8.0,false);
		if(mapInstanceNum>XLibConstant.MAX_MAP_COUNT){
			mapInstanceNum=XLibConstant.MAX_MAP_COUNT;
		}
		// Mapper memory in MB is the cell bytes over the mappers, plus 200, with a floor of 1000.
		int mapMem=(int)Math.ceil((oj.getColSize()*oj.getRowSize()*8.0)/(mapInstanceNum*1024.0*1024))+200;
		if(mapMem<1000){
			mapMem=1000;
		}
		HashMap hm=new HashMap();
		hm.put("inputTable", oj.toJson());
		hm.put("outputTable",outmat.toJson());
		hm.put("type",type);
		if (type!=0){
			hm.put("selectedCols",selCols);
		}
		if(outputPartition != null){
			hm.put("outputPartition",outputPartition);
		}
		if(jel!=null){
			jel.setInstanceNum(mapInstanceNum);
		}
		String calcResult[]=new String[1];
		String jobName = "";

		if(type == 0) {
			jobName = "table2dense";
		} else {
			jobName = "dense2table";
		}
		// Map-only job: no reducer count or reducer parameters are passed.
		MRJson jsonMR = MRJsonBuilder.getDataConvertJson(jobName, "package://odps_xlib_mrd_b/table_inverse_dense",  mapInstanceNum, mapMem, hm);

		Instance.TaskStatus result =XLibExecutor.syncExec(jsonMR, calcResult, jel);

		final boolean isSuccess = result.getStatus()==Instance.TaskStatus.Status.SUCCESS;
		if(!isSuccess){
			throw new Exception(calcResult[0]);
		}
		return ;
	}
}
