/*
 * Wraps a table as a distributed matrix and runs linear-algebra operations on it as remote jobs.
 * Each instance holds an input descriptor, desc, built from a table name plus an optional
 * partition and column selection; size, type, nonzero count and format are all read from it. The
 * static operations check shapes, estimate memory in bytes from nonzeros and dimensions, derive
 * and clamp an instance count, and serialize descriptors as JSON or key-value parameters. They
 * then run a blocking MPI or map/reduce job through one of the syncExec overloads and wrap the
 * output table in a new OdpsMatrix. Results with no explicit table name go to generated temp
 * tables, which are recorded in one shared static list that reserve later prunes.
 */
package com.aliyun.odps.xlib.matrix;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.MpiJobResult;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataGenerator;
import com.aliyun.odps.xlib.session.XLibSession;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OdpsMatrix{
    /**
     * Several operations share this MPI package URI; each job picks its routine by the method name
     * passed to syncExec, such as "transpose", "mul" or "norm2".
     */
    private static String uriMPITranspose = "package://odps_xlib_mpid_b/mpi_matrix_calc";
    private static String uriMPIMul = "package://odps_xlib_mpid_b/mpi_matrix_calc";
    /**
     * Map/reduce executable URIs, one per operation; add, sub, scalar mul and div all go through
     * uriMRAxAddBy.
     */
    private static String uriMRMul = "package://odps_xlib_mrd_b/mul_exe";
    private static String uriMPINorm = "package://odps_xlib_mpid_b/mpi_matrix_calc";
    private static String uriMRNorm = "package://odps_xlib_mrd_b/norm_exe";
    private static String uriMRDot = "package://odps_xlib_mrd_b/dot_exe";
    private static String uriMRTrace = "package://odps_xlib_mrd_b/trace_exe";
    private static String uriMRAxAddBy = "package://odps_xlib_mrd_b/ax_add_by_exe";
    private static final String ERROR_PREFIX = "Error:";
    private static final String WARN_PREFIX = "Warn:";
    /**
     * Descriptor of the backing table. Every getter reads it, and initImpl rebuilds it, so it
     * always reflects the last table this object was pointed at.
     */
    public OdpsInputData desc = null;
    /**
     * The selection arrays are kept so that update and saveTo can rebuild desc with the same
     * partitions and columns.
     */
    private String[] selectedPartitions = null;
    private String[] selectedColsName = null;
    private int[] selectedColsIndex = null;
    /**
     * Temp table names created in this JVM, shared by all instances; read and changed only through
     * the synchronized operateTempMatrixTableNameList.
     */
    private static List<String> tempMatrixTableNameList = new LinkedList<String>();

    private enum Operation{
        ADD, DELETE, DROP
    }

    /**
     * Single synchronized entry point for the shared temp list, so concurrent ADD, DELETE and DROP
     * calls never interleave. ADD appends names, duplicates included. DELETE removes one
     * occurrence of each given name. DROP deletes every tracked table not in the given list, then
     * resets the tracked list to exactly the given names.
     */
    private static synchronized void operateTempMatrixTableNameList(List<String> myTempMatrixTableNameList, Operation op) throws Exception{
        if(op == Operation.ADD){
            for(int i = 0; i < myTempMatrixTableNameList.size(); i++){
                tempMatrixTableNameList.add(myTempMatrixTableNameList.get(i));
            }
        }else if(op == Operation.DELETE){
            for(int i = 0; i < myTempMatrixTableNameList.size(); i++){
                tempMatrixTableNameList.remove(myTempMatrixTableNameList.get(i));
            }
        }else{
            // This is the live static list, not a copy, so removeAll strips the kept names from
            // the shared list before the remaining names are passed for deletion.
            List<String> dropTempMatriNameList = tempMatrixTableNameList;
            dropTempMatriNameList.removeAll(myTempMatrixTableNameList);
            if (dropTempMatriNameList != null && !dropTempMatriNameList.isEmpty()) {
                XLibSession.deleteAllTempTables(dropTempMatriNameList);
            }
            // The tracked list is replaced, so names passed to DROP become tracked afterwards even
            // if they were never registered by getTempMatrixName.
            tempMatrixTableNameList = new LinkedList<String>();
            tempMatrixTableNameList.addAll(myTempMatrixTableNameList);
        }
    }

    /**
     * Takes a fresh name from the session and registers it in the shared list, so a later reserve
     * call can drop the table unless it is kept.
     */
    private static String getTempMatrixName() throws Exception{
        List<String> myTempMatrixNameList = new ArrayList<String>();
        myTempMatrixNameList.add(XLibSession.getTempTableName());
        operateTempMatrixTableNameList(myTempMatrixNameList, Operation.ADD);
        return myTempMatrixNameList.get(0);
    }

    /**
     * Keeps only the tables backing the given matrices and deletes every other tracked temp table.
     * The HashSet removes duplicates when several matrices share one table. Example: tracked {t1,
     * t2, t3} and matrices on t2 and t2 leave the kept list [t2]; t1 and t3 are deleted.
     */
    public static void reserve(List<OdpsMatrix> myTempMatrixList) throws Exception{
        Set myset = new HashSet();
        for (int i = 0; i < myTempMatrixList.size(); i++) {
            myset.add(myTempMatrixList.get(i).getTableName());
        }
        List<String> myTempMatrixNameList = new ArrayList<String>(); //把set对象转换成List对象
        for (Object obj : myset)
            myTempMatrixNameList.add((String)obj);
        operateTempMatrixTableNameList(myTempMatrixNameList,Operation.DROP);
    }

    /**
     * Stops tracking one name, so a later reserve call will not delete that table; saveTo calls it
     * after renaming a temp table.
     */
    private static void deleteTempMatrixName(String tempTableName) throws Exception{
        List<String> myTempMatrixNameList = new ArrayList<String>();
        myTempMatrixNameList.add(tempTableName);
        operateTempMatrixTableNameList(myTempMatrixNameList,Operation.DELETE);
    }

    /**
     * Whole-table constructor: with no selection, initImpl builds the descriptor from the table
     * name alone.
     */
    public OdpsMatrix(String tableName) throws Exception {
        initImpl(tableName, null, null, null);
    }
    public OdpsMatrix(String tableName, String[] selectedPartitions, String[] selectedColsName) throws Exception {
        init(tableName, selectedPartitions, selectedColsName);
    }

    /**
     * Copies each non-empty selection array and counts how many were given; a null or zero-length
     * array is stored as null, meaning "no selection" for that part.
     */
    private void setSelectInfoImpl(String[] mySelectedPartitions, String[] mySelectedColsName, int[] mySelectedColsIndex) throws Exception{
        int check = 0;
        if (mySelectedPartitions != null && mySelectedPartitions.length > 0) { //dw分区信息
            selectedPartitions = mySelectedPartitions.clone();
            check++;
        } else {
            selectedPartitions = null;
        }

        if (mySelectedColsName != null && mySelectedColsName.length > 0) { //列名
            selectedColsName = mySelectedColsName.clone();
            check++;
        } else {
            selectedColsName = null;
        }

        if (mySelectedColsIndex != null && mySelectedColsIndex.length > 0) { //列号
            selectedColsIndex = mySelectedColsIndex.clone();
            check++;
        } else {
            selectedColsIndex = null;
        }

        if (check == 3){ //selectedColsName和selectedColsIndex不可同时存在
            throw new Exception("selectedColsName and selectedColsIndex can not exist togather"); 
        }
    }

    private void setSelectInfo(String[] mySelectedPartitions, String[] mySelectedColsName) throws Exception{
        setSelectInfoImpl(mySelectedPartitions, mySelectedColsName, null);
    }

    private void setSelectInfo(String[] mySelectedPartitions, int[] mySelectedColsIndex) throws Exception{
        setSelectInfoImpl(mySelectedPartitions, null, mySelectedColsIndex);
    }

    private void init(String tableName, String[] selectedPartitions, String[] selectedColsName) throws Exception {
        initImpl(tableName, selectedPartitions, selectedColsName, null);
    }

    private void init(String tableName, String[] selectedPartitions, int[] selectedColsIndex) throws Exception {
        initImpl(tableName, selectedPartitions, null, selectedColsIndex);
    }

    /**
     * Builds desc in one of three ways. With no partitions and no columns it uses the table-only
     * descriptor. With column indexes it uses the index form, which takes priority over names.
     * Otherwise it uses the name form, which also covers a partition-only selection with null
     * column names.
     */
    private void initImpl(String tableName, String[] selectedPartitions, String[] selectedColsName, int[] selectedColsIndex) throws Exception {
        setSelectInfoImpl(selectedPartitions, selectedColsName, selectedColsIndex);
        if(((selectedPartitions == null || selectedPartitions.length == 0)
                   && (selectedColsName == null || selectedColsName.length == 0))
                && (selectedColsIndex == null || selectedColsIndex.length == 0)){
            desc = new OdpsInputData(tableName, true);
        }else{
            if (selectedColsIndex != null && selectedColsIndex.length != 0){
                desc = new OdpsInputData(tableName, selectedPartitions, selectedColsIndex);
            }else{
                desc = new OdpsInputData(tableName, selectedPartitions, selectedColsName);
            }
        }
    }

    /**
     * Decides between matrix and plain table from the descriptor format; getDataFormat and svd
     * branch on this.
     */
    public boolean isMatrixFormat() {
        return OdpsDataFormat.MATRIX == desc.getFormat();
    }

    /**
     * Maps the descriptor to a display label. A matrix whose type is exactly "dense" gives
     * "DenseMatrix", any other matrix type gives "SparseMatrix", and a non-matrix gives "Table".
     */
    public String getDataFormat() {
        if(isMatrixFormat())
        {
            if( 0 == getMatrixType().compareTo("dense"))
            {
                return "DenseMatrix";
            }
            else
            {
                return "SparseMatrix";
            }

        }
        return "Table";
    }

    public String getMatrixType() {
        return desc.getType();
    }


    public long getNonZero(){
        return desc.getNonZero();
    }

    public long getRowSize() {
        return desc.getRowSize();
    }
    public long getColSize() {
        return desc.getColSize();
    }

    public String getJsonDesc() {
        return desc.toJson();
    }

    /**
     * Private, so callers outside the class identify a matrix only through getJsonDesc; used by
     * saveTo and reserve.
     */
    private String getTableName() {
        return desc.getTableName();
    }

    /**
     * Re-reads the descriptor of the same table with the stored selection, picking up size or
     * nonzero changes after the table is rewritten.
     */
    private void update() throws Exception{
        initImpl(desc.getTableName(), selectedPartitions, selectedColsName, selectedColsIndex);
    }

    /**
     * Saving onto its own table name is rejected. A temp-backed matrix is renamed in place and
     * removed from tracking so reserve will not drop it. Any other table is copied by scalar
     * multiplication by 1 into the target table. In both cases this object is then re-pointed at
     * the new table.
     */
    public void saveTo(String tableName) throws Exception {
        if (tableName == null || tableName.equals(getTableName()))
            throw new Exception("invalid table name");

        if (XLibSession.isInTempTableNameList(getTableName())) {
            OdpsTable.rename(getTableName(), tableName);
            deleteTempMatrixName(getTableName());
            initImpl(tableName, selectedPartitions, selectedColsName, selectedColsIndex);
        } else {
            OdpsMatrix mat = mul(this, 1, tableName);
            // The copy's stored selection is null because mul builds it with the single-argument
            // constructor, so this object ends up describing the whole target table.
            initImpl(tableName, mat.selectedPartitions, mat.selectedColsName, mat.selectedColsIndex);
        }
    }

    /**
     * Runs one MPI routine with a fixed CPU value of 100 and the caller's memory and instance
     * count. The executor writes its output into calcResult[0], which is returned on success and
     * put into the message on failure.
     */
    private static String syncExec(String method, String parameters, int memory, int nInstances, String uri) throws Exception{
        String[] calcResult = new String[1];
        Instance.TaskStatus status = MPIExecutor.syncExec(method, parameters, 100, memory, nInstances, uri, calcResult);
        if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS){
            throw new Exception("running " + method + " failed, " + calcResult[0]);
        }
        return calcResult[0];
    }

    /**
     * Runs a single-stage map job. A random UUID with dashes replaced by underscores gives a
     * unique job name, and memory is fixed at 2000 per instance. The executor fills calcResult[0].
     */
    private static String syncExec(String method, Map paramsmap, int instanceCount, String uri) throws Exception{
        String jobName = method + "_" + UUID.randomUUID().toString().replaceAll("-", "_");

        int mem = 2000;
        MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceCount, mem, uri, paramsmap);
        String[] calcResult = new String[1];
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, null);
        if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS){
            throw new RuntimeException("running " + method + " failed, " + calcResult[0]);
        }
        return calcResult[0];
    }

    /**
     * Runs a two-stage job: task name1 with map1 on instanceNum1 workers feeds task name2 with
     * map2 on instanceNum2 workers. map3 pairs the receiving and sending channel names in
     * insertion order. CPU and memory are fixed at 100 and 2000 for both stages.
     */
    private static String syncExec(String method, String name1, Map map1, int instanceNum1, 
                                    String name2, Map map2, int instanceNum2, 
                                    LinkedHashMap<String,String> map3, String uri) throws Exception{
        String jobName = method + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
        
        int cpu = 100;
        int mem = 2000;
        MRJson jsonMR = MRJsonBuilder.getMatrixCalcJson(
                                jobName,
                                name1, cpu, mem, map1, instanceNum1,
                                name2, cpu, mem, map2, instanceNum2, map3, uri);
        String[] calcResult = new String[1];
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, null);
        if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS){
            throw new RuntimeException("running " + method + " failed, " + calcResult[0]);
        }
        return calcResult[0];
    }


    /**
     * print subfunction
     * @param output
     */
    public void subPrint(PrintWriter output) {
        output.print("rowSize : " + String.valueOf(getRowSize()) + "\n");
        output.print("colSize : " + String.valueOf(getColSize()) + "\n");
        output.print("nonZero : " + String.valueOf(getNonZero()) + "\n");
        output.print("matType : " + getMatrixType() + "\n");
        output.print("dataFormat : " + getDataFormat() + "\n");
        // Flush is needed because print wraps System.out in a new PrintWriter that is never
        // closed.
        output.flush();
    }

    /**
     * print to String
     */
     public String repr() {
         // Captures subPrint's output in memory, so repr returns the same text that print writes
         // to the console.
         CharArrayWriter cw= new CharArrayWriter();
         PrintWriter pw= new PrintWriter(cw, true);
         subPrint(pw);
         return cw.toString();
     }

    /**
     * print screen
     */
     public void print() {
         subPrint(new PrintWriter(System.out, true));
     }

    public static OdpsMatrix rand(long m, long n) throws Exception{
        return rand(m, n, null);
    }

    /**
     * Defaults to a tracked temp table when no name is given. n is cast to int for the dense
     * generator, so column counts above Integer.MAX_VALUE wrap.
     */
    public static OdpsMatrix rand(long m, long n, String tableName) throws Exception{
        if (tableName == null || tableName.isEmpty())
            tableName = getTempMatrixName();
        DataGenerator.randomDenseMatrix(tableName, m, (int)n);
        return new OdpsMatrix(tableName);
    }

    public static OdpsMatrix rand(long m, long n, double sparsity) throws Exception{
        return rand(m, n, sparsity, null);
    }

    /**
     * Sparse variant: sparsity goes straight to the generator, and the result is read back as a
     * whole-table matrix.
     */
    public static OdpsMatrix rand(long m, long n, double sparsity, String tableName) throws Exception{
        if (tableName == null || tableName.isEmpty())
            tableName = getTempMatrixName();
        DataGenerator.randomSparseMatrix(tableName, m, n, sparsity);
        return new OdpsMatrix(tableName);
    }

    public static OdpsMatrix transpose(OdpsMatrix a) throws Exception{
        return transpose(a, null);
    }

    /**
     * Memory estimate in bytes. For sparse input it is 8 per row plus 56 per nonzero, from the row
     * pointer, two CSR copies and three CSC arrays. For dense input it is 32 per element. Example:
     * sparse 1000 rows with 10000 nonzeros gives 8000 + 320000 + 240000 = 568000.
     */
    public static OdpsMatrix transpose(OdpsMatrix a, String tableNameB) throws Exception{
        if((a.getRowSize() <= 0 || a.getColSize() <= 0)){
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        String method = "transpose";

        MPIJobParametersTool paramsBd = new MPIJobParametersTool();

        double needMem = 0;
        if( a.getMatrixType().equals("sparse") ){
            needMem = 8*a.getRowSize()+2*16*a.getNonZero()+3*8*a.getNonZero(); //rowptr, double csr, int csc
            paramsBd.put("typeA", "sparse");
        }else{
            needMem = 4*8*a.getRowSize()*a.getColSize();
            paramsBd.put("typeA", "dense");
        }
        // adaptCalc proposes memory and instance count. The count is then capped by both
        // dimensions, so each worker gets at least one row and one column; for example, a 3-row
        // matrix runs on at most 3 instances.
        MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);

        if(a.desc.getRowSize() < res.instance){
            res.instance = (int)a.desc.getRowSize();
        }

        if(a.desc.getColSize() < res.instance){
            res.instance = (int)a.desc.getColSize();
        }

        // Runs after clamping, so the final instance count is the one checked against the
        // estimate.
        MPICoresCalc.checkResourceValidity(res.instance, needMem);

        if (tableNameB == null || tableNameB.isEmpty())
            tableNameB = getTempMatrixName();

        OdpsOutputData dataB = new OdpsOutputData(tableNameB, OdpsDataFormat.MATRIX);
        paramsBd.put("A", a.getJsonDesc());
        paramsBd.put("B", dataB.toJson());

        // The returned detail string is ignored; the transposed matrix is read back from the
        // output table.
        syncExec(method, paramsBd.toKVPairString(), res.memory, res.instance, uriMPITranspose);
        OdpsMatrix B = new OdpsMatrix(tableNameB);
        return B;
    }


    public static OdpsMatrix mul(OdpsMatrix a, OdpsMatrix b) throws Exception{
        return mul(a, b, null);
    }

    /**
     * Checks both operands are non-empty and conformable (a.cols == b.rows) before any table name
     * is reserved, so a failed check leaves no temp name registered.
     */
    public static OdpsMatrix mul(OdpsMatrix a, OdpsMatrix b, String tableNameC) throws Exception{
        if(a.getRowSize() <= 0 || a.getColSize() <= 0)
        {
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        if(b.getRowSize() <= 0 || b.getColSize() <= 0)
        {
            throw new Exception(ERROR_PREFIX + "matrix b is empty");
        }

        if(a.getColSize() != b.getRowSize())
            throw new Exception(ERROR_PREFIX + "column number of a not equal with row number of b");

        // Size of b in bytes: 16 per nonzero for sparse, 8 for dense. Example: dense b with
        // 100,000,000 nonzeros is 800,000,000 bytes, above 536,870,912, so the MPI path runs;
        // 10,000,000 nonzeros, 80,000,000 bytes, stays on map/reduce.
        double memB = 0;
        if( b.desc.getType().equals("sparse") ){
            memB = b.getNonZero()*16;
        }else{
            memB = b.getNonZero()*8;
        }

        if (tableNameC == null || tableNameC.isEmpty())
            tableNameC = getTempMatrixName();

        if( memB > 512 * 1024 * 1024 ){
            return mulMPIImpl(a, b, tableNameC);
        }else{
            return mulMRImpl(a, b, tableNameC);
        }

    }

    /**
     * MPI multiply. The estimate counts b twice for the per-element product buffer and C as dense
     * rows(a) × cols(b) × 8 bytes. Instances are capped by the row counts of both a and b.
     */
    private static OdpsMatrix mulMPIImpl(OdpsMatrix a, OdpsMatrix b, String tableNameC) throws Exception{
        String method = "mul";
        MPIJobParametersTool paramsBd = new MPIJobParametersTool();
        paramsBd.put("A", a.desc.toJson());
        paramsBd.put("typeA", a.desc.getType().toLowerCase());
        paramsBd.put("B", b.desc.toJson());
        paramsBd.put("typeB", b.desc.getType().toLowerCase());

        OdpsOutputData dataC = new OdpsOutputData(tableNameC, OdpsDataFormat.MATRIX);
        paramsBd.put("C", dataC.toJson());

        double memA = 0;
        if( a.desc.getType().equals("sparse") ){
            memA = a.desc.getNonZero()*16;
        }else{
            memA = a.desc.getNonZero()*8;
        }

        double memB = 0;
        if( b.desc.getType().equals("sparse") ){
            memB = b.desc.getNonZero()*16;
        }else{
            memB = b.desc.getNonZero()*8;
        }
        // Row and column sizes are longs, so this product is computed in long before widening to
        // double.
        double memC = a.desc.getRowSize()*b.desc.getColSize()*8;

        double needMem = 1*memA + 2*memB + 1*memC; //one more memB for calc C(i,j)=A(i,a_k(:)).*B(b_k(:),j)

        MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);

        if(a.desc.getRowSize() < res.instance){
            res.instance = (int)a.desc.getRowSize();
        }

        if(b.desc.getRowSize() < res.instance){
            res.instance = (int)b.desc.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(res.instance, needMem);

        syncExec(method, paramsBd.toKVPairString(), res.memory, res.instance, uriMPIMul);
        OdpsMatrix C = new OdpsMatrix(tableNameC);
        return C;
    }

    /**
     * Map/reduce multiply: the same estimate with b counted once, instance count from
     * ResourceEstimator, capped only by a's row count.
     */
    private static OdpsMatrix mulMRImpl(OdpsMatrix a, OdpsMatrix b, String tableNameC) throws Exception{
        String method = "mul_exe";

        Map map = new HashMap();
        map.put("A", a.desc.toJson());
        map.put("typeA", a.desc.getType().toLowerCase());
        map.put("B", b.desc.toJson());
        map.put("typeB", b.desc.getType().toLowerCase());
        OdpsOutputData dataC = new OdpsOutputData(tableNameC, OdpsDataFormat.MATRIX);
        map.put("C", dataC.toJson());

        double memA = 0;
        if( a.desc.getType().equals("sparse") ){
            memA = a.desc.getNonZero()*16;
        }else{
            memA = a.desc.getNonZero()*8;
        }

        double memB = 0;
        if( b.desc.getType().equals("sparse") ){
            memB = b.desc.getNonZero()*16;
        }else{
            memB = b.desc.getNonZero()*8;
        }

        double memC = a.desc.getRowSize()*b.desc.getColSize()*8;

        double needMem = 1*memA + 1*memB + 1*memC;

        // The second argument is passed as true in every map/reduce sizing call here.
        int nInstances = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

        if(a.desc.getRowSize() < nInstances){
            nInstances = (int)a.desc.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(nInstances, needMem);

        syncExec(method, map, nInstances, uriMRMul);
        OdpsMatrix C = new OdpsMatrix(tableNameC);
        return C;
    }

    /**
     * Dispatches on type. The 2-norm of a real matrix (more than one column) goes to the MPI
     * routine. Every other case, including "2" on a column vector, goes to map/reduce, which
     * checks the type string itself.
     */
    public static double norm(OdpsMatrix a, String type) throws Exception{
        if(a.getRowSize() <= 0 || a.getColSize() <= 0){
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        if(type == null || type.isEmpty()){
            throw new Exception(ERROR_PREFIX + "norm type is empty");
        }

        if(a.desc.getColSize() > 1 && type.equals("2")){
            return norm2MPIImpl(a);
        }else{
            return normMRImpl(a, type);
        }
    }

    /**
     * The MPI result holds at least one entry; the first entry's detail is used unless it is
     * empty, in which case the second entry's detail is returned.
     */
    private static String extractResultFromMpiResultJson(String jsonStr)
    {
        MpiJobResult mpiJobStat = new MpiJobResult(jsonStr);
        if(mpiJobStat.get(0).getDetail().isEmpty())
        {
            return mpiJobStat.get(1).getDetail();
        }
        return mpiJobStat.get(0).getDetail();
    }

    /**
     * MPI 2-norm: memory is just the storage of A, and instances are capped by its row count. The
     * extracted detail must parse as a double, or Double.valueOf throws NumberFormatException.
     */
    private static double norm2MPIImpl(OdpsMatrix a) throws Exception{
        String method = "norm2";

        MPIJobParametersTool paramsBd = new MPIJobParametersTool();
        paramsBd.put("A", a.desc.toJson());
        paramsBd.put("typeA", a.desc.getType());

        double needMem = 0;
        if( a.desc.getType().equals("sparse") ){
            needMem = a.desc.getNonZero()*16;
        }else{
            needMem = a.desc.getNonZero()*8;
        }

        MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);

        if(a.desc.getRowSize() < res.instance){
            res.instance = (int)a.desc.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(res.instance, needMem);

        String result = syncExec(method, paramsBd.toKVPairString(), res.memory, res.instance, uriMPINorm);
        return Double.valueOf(extractResultFromMpiResultJson(result));
    }

    /**
     * Two-stage norm: a map stage computes partial values and a single reducer, instanceNum2 = 1,
     * combines them into the scalar returned as the job result.
     */
    private static double normMRImpl(OdpsMatrix a, String type) throws Exception{
        String method = "norm";
        String name1 = "NormMapTask";
        String name2 = "NormReduceTask";

        int instanceNum2 = 1;

        Map map1 = new HashMap();
        Map map2 = new HashMap();
        LinkedHashMap<String,String> map3 = new LinkedHashMap<String,String>();

        // "inf", "fro" and "-inf" are matched case-insensitively and normalized to "Inf", "fro"
        // and "-Inf" for the job.
        if(type.equalsIgnoreCase("inf")){
            map1.put("normType", "Inf");    //infinity norm, fro norm
        }else if(type.equalsIgnoreCase("fro")){
            map1.put("normType", "fro");
        }else if(type.equalsIgnoreCase("-inf")){
            map1.put("normType", "-Inf");
        }else{
            // Otherwise type must be a positive integer p without a leading zero. Examples: "3" is
            // accepted for a vector, "03" and "1.5" are rejected, and "3" on a 5-column matrix is
            // rejected because only p = 1 is allowed for matrices.
            for(int i=0; i < type.length(); i++) {
                if(!Character.isDigit(type.charAt(i))){
                    throw new Exception(ERROR_PREFIX + "invalid normType, only fro,Inf,-Inf,p be supported, p=1,2,3,...");
                }
            }
            if(type.charAt(0) == '0'){ //filter 00
                throw new Exception(ERROR_PREFIX + "invalid normType, only fro,Inf,-Inf,p be supported, p=1,2,3,...");
            }
            // Integer.valueOf throws NumberFormatException for a digit string longer than int
            // range, such as "99999999999".
            int p = Integer.valueOf(type);
            if(a.getColSize() != 1 && p != 1){
                throw new Exception(ERROR_PREFIX + "invalid normType, only Inf,p=1 be supported for matrix");
            }

            map1.put("normType", type);
        }
        map1.put("A", a.desc.toJson());
        map1.put("typeA", a.desc.getType());

        int instanceNum1 = 0;

        double needMem = 0;
        if( a.desc.getType().equals("sparse") ){
            needMem = a.desc.getNonZero()*16;
        }else{
            needMem = a.desc.getNonZero()*8;
        }

        // Map instances come from the estimated storage of A and are capped by its row count; the
        // count is also sent to the map tasks as "instanceCount".
        instanceNum1 = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

        if(a.desc.getRowSize() < instanceNum1){
            instanceNum1 = (int)a.desc.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(instanceNum1, needMem);

        map1.put("instanceCount", instanceNum1);
        // Connects the map stage's output channel to the reduce stage's input channel.
        map3.put("toNormReduceTask","fromNormMapTask");

        String result = syncExec(method, name1, map1, instanceNum1, name2, map2, instanceNum2, map3, uriMRNorm);
        return Double.valueOf(result);
    }

    /**
     * Dot product of two column vectors of equal length. Each operand is validated before any job
     * is submitted.
     */
    public static double dot(OdpsMatrix a, OdpsMatrix b) throws Exception {
        if (a.getRowSize() <= 0 || a.getColSize() <= 0) {
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        if (b.getRowSize() <= 0 || b.getColSize() <= 0) {
            throw new Exception(ERROR_PREFIX + "matrix b is empty");
        }

        if (a.getColSize() != 1) {
            throw new Exception(ERROR_PREFIX + "matrix a is not a vector, column should equal with 1");
        }

        if (b.getColSize() != 1) {
            throw new Exception(ERROR_PREFIX + "matrix b is not a vector, column should equal with 1");
        }

        if (a.getRowSize() != b.getRowSize()) {
            throw new Exception(ERROR_PREFIX + "row number of matrix a and b not equal");
        }

        String method = "dot";
        String name1 = "DotMapTask";
        String name2 = "DotReduceTask";

        int instanceNum1 = 0;
        int instanceNum2 = 1;

        Map map1 = new HashMap();
        Map map2 = new HashMap();
        LinkedHashMap<String,String> map3 = new LinkedHashMap<String,String>();

        map1.put("x", a.desc.toJson());
        map1.put("y", b.desc.toJson());
        map1.put("typeX", a.desc.getType());
        map1.put("typeY", b.desc.getType());

        // Memory is the sum of both vectors' storage: 16 bytes per sparse nonzero, 8 per dense
        // element. Example: two dense 1000-element vectors give 16000 bytes.
        double needMem = 0;
        if (a.desc.getType().equals("sparse")) {
            needMem += a.desc.getNonZero() * 16;
        } else {
            needMem += a.desc.getNonZero() * 8;
        }
        if (b.desc.getType().equals("sparse")) {
            needMem += b.desc.getNonZero() * 16;
        } else {
            needMem += b.desc.getNonZero() * 8;
        }

        // The map instance count is capped by both row counts, so no worker is assigned an empty
        // range of rows.
        instanceNum1 = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

        if(a.desc.getRowSize() < instanceNum1){
            instanceNum1 = (int)a.desc.getRowSize();
        }

        if(b.desc.getRowSize() < instanceNum1){
            instanceNum1 = (int)b.desc.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(instanceNum1, needMem);

        map1.put("instanceCount", instanceNum1);
        map3.put("toDotReduceTask", "fromDotMapTask");

        // The single reducer's output is the dot product as text; it is parsed as a double.
        String result = syncExec(method, name1, map1, instanceNum1, name2, map2, instanceNum2, map3, uriMRDot);
        return Double.valueOf(result);
    }

    /**
     * Trace of a square matrix, computed by a map stage over rows and one reducer. It has the same
     * sizing and channel wiring as norm and dot.
     */
    public static double trace(OdpsMatrix a) throws Exception {
        if (a.getRowSize() <= 0 || a.getColSize() <= 0) {
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        if (a.getRowSize() != a.getColSize()) {
            throw new Exception(ERROR_PREFIX + "matrix must be square");
        }

        String method = "trace";
        String name1 = "TraceMapTask";
        String name2 = "TraceReduceTask";

        int instanceNum1 = 0;
        int instanceNum2 = 1;

        Map map1 = new HashMap();
        Map map2 = new HashMap();
        LinkedHashMap<String,String> map3 = new LinkedHashMap<String,String>();


        map1.put("A", a.desc.toJson());
        map1.put("typeA", a.desc.getType());

        double needMem = 0;
        if( a.desc.getType().equals("sparse") ){
            needMem += a.desc.getNonZero()*16;
        }else{
            needMem += a.desc.getNonZero()*8;
        }

        instanceNum1 = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

        if(a.desc.getRowSize() < instanceNum1){
            instanceNum1 = (int)a.desc.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(instanceNum1, needMem);

        map1.put("instanceCount", instanceNum1);
        map3.put("toTraceReduceTask","fromTraceMapTask");

        String result = syncExec(method, name1, map1, instanceNum1, name2, map2, instanceNum2, map3, uriMRTrace);
        return Double.valueOf(result);
    }

    /**
     * add, sub, scalar mul and div all reduce to C = x·A + y·B. add uses x = y = 1 and sub uses y
     * = -1.
     */
    public static OdpsMatrix add(OdpsMatrix a, OdpsMatrix b, String tableNameC) throws Exception{
        return axAddby(a, 1, b, 1, tableNameC);
    }

    public static OdpsMatrix add(OdpsMatrix a, OdpsMatrix b) throws Exception{
        return add(a, b, null);
    }

    public static OdpsMatrix sub(OdpsMatrix a, OdpsMatrix b, String tableNameC) throws Exception{
        return axAddby(a, 1, b, -1, tableNameC);
    }

    public static OdpsMatrix sub(OdpsMatrix a, OdpsMatrix b) throws Exception{
        return sub(a, b, null);
    }

    /**
     * Scalar multiply passes b = null, so axAddby computes C = x·A with no second operand.
     */
    public static OdpsMatrix mul(OdpsMatrix a, double x, String tableNameC) throws Exception{
        return axAddby(a, x, null, 1, tableNameC);
    }

    public static OdpsMatrix mul(OdpsMatrix a, double x) throws Exception{
        return mul(a, x, null);
    }

    /**
     * Only an exact zero is rejected; division becomes multiplication by 1/x, so a tiny x can give
     * an infinite factor.
     */
    public static OdpsMatrix div(OdpsMatrix a, double x, String tableNameC) throws Exception{
        if(x == 0){
            throw new Exception(ERROR_PREFIX + "div zero");
        }
        return mul(a, 1/x, tableNameC);
    }

    public static OdpsMatrix div(OdpsMatrix a, double x) throws Exception{
        return div(a, x, null);
    }

    /**
     * At least one operand is needed. Emptiness is checked on rows only, and dimensions are
     * compared only when both operands exist. Both-sparse inputs use the two-stage job, since the
     * result's nonzero layout must be gathered; every other mix uses the single map job.
     */
    private static OdpsMatrix axAddby(OdpsMatrix a, double x, OdpsMatrix b, double y, String tableNameC) throws Exception {
        if(a == null && b == null){
            throw new Exception(ERROR_PREFIX + "matrix a and b can not be null togather");
        }
        if (a != null && a.desc.getRowSize() <= 0) {
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        if(b != null && b.desc.getRowSize() <= 0) {
            throw new Exception(ERROR_PREFIX + "matrix b is empty");
        }

        if (tableNameC == null || tableNameC.isEmpty())
            tableNameC = getTempMatrixName();
        
        if(a != null && b != null){
            if (a.getRowSize() != b.getRowSize() || a.getColSize() != b.getColSize()) 
                throw new Exception(ERROR_PREFIX + "dimension of matrix a and b not match");
        }

        if( a != null && a.getMatrixType().equals("sparse") && b != null && b.getMatrixType().equals("sparse")){
            return axAddbyImpl2(a, x, b, y, tableNameC);
        }else{
            return axAddbyImpl1(a, x, b, y, tableNameC);
        }
    }

    /**
     * Single map job for any mix that includes a dense or missing operand. Memory is the inputs'
     * storage plus a dense output of rowC × colC × 8 bytes. Example: dense 1000×100 A alone gives
     * 800000 + 800000 = 1.6 MB.
     */
    private static OdpsMatrix axAddbyImpl1(OdpsMatrix a, double x, OdpsMatrix b, double y, String tableNameC) throws Exception{
        String method = "ax_add_by";

        double needMem = 0;
        long minRows = 0, rowC = 0, colC = 0;

        Map map = new HashMap();
        if(a!=null){
            map.put("A", a.getJsonDesc());
            map.put("typeA", a.getMatrixType());
            map.put("x", x);
            minRows = a.getRowSize();
            if( a.getMatrixType().equals("sparse") ){
                needMem += a.getNonZero()*16;
            }else{
                needMem += a.getNonZero()*8;
            }
            rowC = a.getRowSize();
            colC = a.getColSize();
        }

        if(b!=null){            
            map.put("B", b.getJsonDesc());
            map.put("typeB", b.getMatrixType());
            map.put("y", y);
            // minRows stays 0 only when a was absent, so b's row count is taken directly;
            // otherwise the smaller count wins.
            if(minRows == 0){ //when a!=null, minRows = a.getRowSize()
                minRows = b.getRowSize();
            }else{
                minRows = Math.min(minRows, b.getRowSize());
            }
            if( b.getMatrixType().equals("sparse") ){
                 needMem += b.getNonZero()*16;
            }else{
                needMem += b.getNonZero()*8;
            }
            // When both operands exist, their dimensions match, so b's values overwrite a's
            // without changing the result size.
            rowC = b.getRowSize();
            colC = b.getColSize();
        }

        needMem += rowC*colC*8;

        OdpsOutputData dataC = new OdpsOutputData(tableNameC, OdpsDataFormat.MATRIX);
        map.put("C", dataC.toJson());

        int nInstances = ResourceEstimator.CalcMpiInstancesNum(needMem, true);
        // Capping by row count keeps each worker on at least one row.
        if(minRows < nInstances){
            nInstances = (int)minRows;
        }

        MPICoresCalc.checkResourceValidity(nInstances, needMem);

        syncExec(method, map, nInstances, uriMRAxAddBy);
        OdpsMatrix C = new OdpsMatrix(tableNameC);
        return C;
    }

    /**
     * Two-stage add for two sparse matrices. Map tasks combine rows, and reducers collect per-task
     * nonzero counts and row arrays, which arrive on the two channels wired in map3, before
     * writing C.
     */
    private static OdpsMatrix axAddbyImpl2(OdpsMatrix a, double x, OdpsMatrix b, double y, String tableNameC) throws Exception{
        String method = "ax_add_by";
        String name1 = "SmXAddSmYMapTask";
        String name2 = "SmXAddSmYReduceTask";

        Map map1 = new HashMap();
        Map map2 = new HashMap();
        LinkedHashMap<String,String> map3 = new LinkedHashMap<String,String>();

        OdpsOutputData dataC = new OdpsOutputData(tableNameC, OdpsDataFormat.MATRIX);
        map1.put("A", a.getJsonDesc());
        map1.put("x", x);
        map1.put("B", b.getJsonDesc());
        map1.put("y", y);
        map1.put("C", dataC.toJson());

        // Only input nonzeros are counted, 16 bytes each; the sparse output is not estimated here.
        double needMem = a.getNonZero()*16 + b.getNonZero()*16;

        int instanceNum1 = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

        if(a.getRowSize() < instanceNum1){
            instanceNum1 = (int)a.getRowSize();
        }

        if(b.getRowSize() < instanceNum1){
            instanceNum1 = (int)b.getRowSize();
        }

        // Reducers are one tenth of the mappers, at most 20 and at least 1. Examples: 35 mappers
        // give 3 reducers, 250 give 20, and 7 give 0, raised to 1.
        int instanceNum2 = instanceNum1/10; 
        if(instanceNum2 > 20){
            instanceNum2 = 20;
        }
        if(instanceNum2 == 0){
            instanceNum2 = 1;
        }
        
        MPICoresCalc.checkResourceValidity(instanceNum1, needMem);
        
        map1.put("instanceCount", instanceNum1);
        map1.put("reduceInstanceCount", instanceNum2);

        // Each stage is told both its own and the other stage's instance count, and only the
        // reducers receive the output descriptor.
        map2.put("instanceCount", instanceNum2);
        map2.put("mapInstanceCount", instanceNum1);
        map2.put("C", dataC.toJson());

        map3.put("toReduceTaskNonzero", "fromMapTaskNonzero");
        map3.put("toReduceTaskRowArr", "fromMapTaskRowArr");

        syncExec(method, name1, map1, instanceNum1, name2, map2, instanceNum2, map3, uriMRAxAddBy);
        OdpsMatrix C = new OdpsMatrix(tableNameC);
        return C;
    }

    /**
     * Named-table form with the default tolerance 1e-6.
     */
    public static OdpsMatrix[] svd(OdpsMatrix A, String nameU, String nameS, String nameV, int k) throws Exception {
        return svd(A, nameU, nameS, nameV, k, 1e-6);
    }

    public static OdpsMatrix[] svd(OdpsMatrix a, int k) throws Exception{
        return svd(a, null, null, null, k);
    }

    public static OdpsMatrix[] svd(OdpsMatrix a, int k, double tol) throws Exception{
        return svd(a, null, null, null, k, tol);
    }

    public static OdpsMatrix[] svd(OdpsMatrix a, String tableNameU, String tableNameS, String tableNameV) throws Exception{
        // k = -1 means "no rank given": svd then chooses full map/reduce SVD for a plain table, or
        // k = min(rows, cols) for matrix-format input.
        return svd(a, tableNameU, tableNameS, tableNameV, -1);
    }

    public static OdpsMatrix[] svd(OdpsMatrix a) throws Exception{
        return svd(a, null, null, null);
    }

    /**
     * Reserves a temp name for each missing output table before dispatching. A plain table with no
     * rank goes to the full map/reduce SVD. Everything else goes to the partial MPI SVD, with a
     * default rank and a negative tolerance replaced by 1e-6.
     */
    public static OdpsMatrix[] svd(OdpsMatrix a, String tableNameU, String tableNameS, String tableNameV, int k, double tol) throws Exception{
        if (a.getRowSize() <= 0) {
            throw new Exception(ERROR_PREFIX + "matrix a is empty");
        }

        if (tableNameU == null || tableNameU.isEmpty())
            tableNameU = getTempMatrixName();
        if (tableNameS == null || tableNameS.isEmpty())
            tableNameS = getTempMatrixName();
        if (tableNameV == null || tableNameV.isEmpty())
            tableNameV = getTempMatrixName();

        if(!a.isMatrixFormat() && k <= 0){
            return svdMRImpl(a, tableNameU, tableNameS, tableNameV);
        }else{
            if ( k <= 0) 
                k = (int)Math.min(a.getRowSize(), a.getColSize());
            if ( tol < 0) 
                tol = 1e-6;
            return svdMPIImpl(a, tableNameU, tableNameS, tableNameV, k, tol);
        }
    }

    /**
     * Rank must be at most 1024 and at most min(rows, cols). Single-column dense input and types
     * other than "dense" or "sparse" are rejected as not implemented. The estimate is the input
     * storage plus 80·cols·k bytes of working space plus 8·(rows + cols) bytes for vectors.
     */
    private static OdpsMatrix[] svdMPIImpl(OdpsMatrix A, String nameU, String nameS, String nameV, int k, double tol) throws Exception {
        OdpsInputData aDesc = A.desc;
        if ( k > 1024 ) {
            throw new Exception("singular num cannot bigger than " + Integer.toString(1024));
        }
        if (k > Math.min(aDesc.getRowSize(), aDesc.getColSize())) {
            throw new Exception("singular num is larger than the matrix size!");
        }
        double needMem;
        if (aDesc.getType().compareTo("dense") == 0 && aDesc.getColSize() > 1) {
            needMem = aDesc.getRowSize() * aDesc.getColSize() * 8.0 + aDesc.getColSize() * 8 * k * 10.0 + (aDesc.getRowSize() + aDesc.getColSize()) * 8.0;
        } else if (aDesc.getType().compareTo("sparse") == 0) {
            needMem = aDesc.getNonZero() * 16.0 + aDesc.getColSize() * 8 * k * 10.0 + (aDesc.getRowSize() + aDesc.getColSize()) * 8.0;
        } else {
            throw new Exception("Not implemented!");
        }
        MPICoresCalc.Resource res = MPICoresCalc.adaptCalc(needMem);
        // Raises the instance count so each worker holds at most about 800 MB of the rows × k
        // block. Example: 10,000,000 rows and k = 100 give 8e9 bytes ≈ 7629 MB, divided by 800 ≈
        // 9.5, giving 9 + 1 = 10 instances.
        res.instance = Math.max(res.instance, (int)((double)A.getRowSize() * k * 8.0 / 1024.0 / 1024.0 / 800.0) + 1);
        
        // Then capped by the row count, which can undo the raise above for matrices with few rows.
        if (A.getRowSize() < res.instance) {
            res.instance = (int)A.getRowSize();
        }

        MPICoresCalc.checkResourceValidity(res.instance, needMem);

        // Refuses to overwrite; the check runs after sizing but before any output table is
        // generated.
        if(OdpsTable.existsAnyTable(new String[]{nameU, nameS, nameV})) {
            throw new Exception("some result table exists!");
        }
        OdpsOutputData U = OdpsOutputData.generateOdpsNumberTable(k, nameU);
        OdpsOutputData S = OdpsOutputData.generateOdpsNumberTable(k, nameS);
        OdpsOutputData V = OdpsOutputData.generateOdpsNumberTable(k, nameV);
        // Parameters are positional, joined by single spaces: A, U, S and V descriptors, then k
        // and tol.
        StringBuilder sb = new StringBuilder();
        sb.append(A.getJsonDesc());
        sb.append(" "); sb.append(U.toJson());
        sb.append(" "); sb.append(S.toJson());
        sb.append(" "); sb.append(V.toJson());
        sb.append(" "); sb.append(k);
        sb.append(" "); sb.append(tol);
        boolean printDetail = true;
        String[] calcResult = new String[1];
        // The sparse routine is the default, and dense input switches to the dense routine.
        String func = "partial_svd_sm";
        if (A.desc.getType().equals("dense")) {
            func = "partial_svd_dm";
        }
        Instance.TaskStatus status = MPIExecutor.syncExec(func, sb.toString(), 100, res.memory, res.instance, "package://odps_xlib_mpi_matrix/mpimatrixexe", calcResult);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("Error:running partial_svd failed, " + calcResult[0]) ;
        }
        OdpsMatrix[] result = new OdpsMatrix[3];
        result[0] = new OdpsMatrix(nameU);
        result[1] = new OdpsMatrix(nameS);
        result[2] = new OdpsMatrix(nameV);
        return result;
    }

    /**
     * Full SVD over a plain table. Each output table is generated with width equal to A's column
     * count. Both stage instance counts come from the dense size rows × cols × 8, with the boolean
     * flag as the only difference between them.
     */
    private static OdpsMatrix[] svdMRImpl(OdpsMatrix A, String nameU, String nameS, String nameV) throws Exception {
        OdpsOutputData U = OdpsOutputData.generateOdpsNumberTable((int)A.desc.getColSize(), nameU);
        OdpsOutputData S = OdpsOutputData.generateOdpsNumberTable((int)A.desc.getColSize(), nameS);
        OdpsOutputData V = OdpsOutputData.generateOdpsNumberTable((int)A.desc.getColSize(), nameV);
        String parameters = "";
        parameters += A.getJsonDesc(); parameters += " ";
        parameters += U.toJson(); parameters += " ";
        parameters += S.toJson(); parameters += " ";
        parameters += V.toJson();
        long row = A.getRowSize();
        long col = A.getColSize();
        int instanceNum1 = ResourceEstimator.getInstanceNum(row * col * 8, false);
        int instanceNum2 = ResourceEstimator.getInstanceNum(row * col * 8, true);
        
        MRJson jsonMR = MRJsonBuilder.getSVDMRJson(
                "svd_" + UUID.randomUUID().toString().replaceAll("-", "_"),
                "", parameters, instanceNum1, instanceNum2,
                "package://odps_xlib_mr_matrix/svd_task_worker");
        // This overload returns no detail string, so a failure carries only a fixed message.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("Error:running full svd failed");
        }
        OdpsMatrix[] result = new OdpsMatrix[3];
        result[0] = new OdpsMatrix(nameU);
        result[1] = new OdpsMatrix(nameS);
        result[2] = new OdpsMatrix(nameV);
        return result;
    }
}
