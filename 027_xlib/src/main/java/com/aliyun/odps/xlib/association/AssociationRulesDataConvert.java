/*
 * Converts an ODPS table of row, column, value and sequence records into a sparse matrix table
 * plus a sequence table, using one MPI job that the caller waits on. The three-argument overload
 * passes a null listener to the full one. The full overload rejects an empty input, describes all
 * three tables as JSON, sizes the job from the input's cell count through getInstanceCount, and
 * throws when the job does not end in SUCCESS.
 */
package com.aliyun.odps.xlib.association;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;

public class AssociationRulesDataConvert {

    static String packagePath = "package://odps_xlib_mpi_matrix/mpimatrixexe";

    /**
     * @param rcTableName            输入表名 schema:[row=1,column=2,value=3,seq=long]
     * @param sparseMatrixName       转换后得到的稀疏矩阵名 schema:[idx=long,row=1,column=2,value=3,size=6]
     * @param timeTableName          返回的时序表名,[idx,seq]
     * @throws Exception
     */
    public static void RCV_To_SP(String rcTableName,String sparseMatrixName,String timeTableName) throws Exception
    {
        RCV_To_SP(rcTableName,sparseMatrixName,timeTableName,null);
    }

    /**
     * @param rcTableName            输入表名 schema:[row=1,column=2,value=3,seq=long]
     * @param sparseMatrixName       转换后得到的稀疏矩阵名 schema:[idx=long,row=1,column=2,value=3,size=6]
     * @param timeTableName          返回的时序表名,[idx,seq]
     * @throws Exception
     */
    public static void RCV_To_SP(String rcTableName,String sparseMatrixName,String timeTableName,JobEventListener jel) throws Exception
    {
        final String method = "rcv_to_sp";

        OdpsInputData rcTable = new OdpsInputData(rcTableName);
        // An input with no rows is rejected before any output table object is built or any job is
        // started.
        if(rcTable.getRowSize()<=0)throw new Exception("input table is empty!");

        OdpsOutputData sparseMatrix = new OdpsOutputData(sparseMatrixName, OdpsDataFormat.MATRIX);
        OdpsOutputData timeTable = new OdpsOutputData(timeTableName, new String[]{"sequence"}, new Class[]{Long.class});

        // The instance count is driven by rows times columns of the input, not by rows alone.
        int instance=getInstanceCount(rcTable.getRowSize()*rcTable.getColSize());

        // The job receives the three table descriptions as one space-separated string, in input,
        // matrix, sequence-table order.
        StringBuilder parameters= new StringBuilder();
        parameters.append(rcTable.toJson()); parameters.append(" ");
        parameters.append(sparseMatrix.toJson()); parameters.append(" ");
        parameters.append(timeTable.toJson());

        // One-element array that is read after the call to put the job's message into the failure
        // exception.
        String [] calcResult=new String[1];
        Instance.TaskStatus result = MPIExecutor.syncExec(method, parameters.toString(), 100, 4000, instance, packagePath, calcResult,jel,System.out);
        if(result.getStatus()!= Instance.TaskStatus.Status.SUCCESS)
        {
            throw new Exception("job fail:"+calcResult[0]);
        }
    }

    /**
     * Maps a cell count to a worker count in bands. Up to 10,000,000 gives 1. Up to 100,000,000
     * gives at least 4, e.g. 50,000,000 / 10,000,000 = 5. Up to 1,000,000,000 gives at least 10,
     * e.g. 500,000,000 / 20,000,000 = 25. Up to 10,000,000,000 gives at least 50. Beyond that it
     * is one per 100,000,000, capped at 1000.
     */
    private static int getInstanceCount(long dataSize)
    {
        final int NUMBER_PER_NODE=100000000;
        if(dataSize<=10000000)return 1;

        if(dataSize <= 100000000*1L && dataSize > 10000000*1L)
            return (int)Math.max(4, dataSize/(NUMBER_PER_NODE/10));

        if(dataSize <= 1000000000*1L && dataSize > 100000000*1L)
            return (int)Math.max(10, dataSize/(NUMBER_PER_NODE/5));

        if(dataSize <= 10000000000L && dataSize > 1000000000*1L)
            return (int)Math.max(50, dataSize/(NUMBER_PER_NODE));

        return (int)Math.min(dataSize/(NUMBER_PER_NODE),1000);
    }
}
