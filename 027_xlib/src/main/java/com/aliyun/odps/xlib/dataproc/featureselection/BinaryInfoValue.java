/*
 * Builds and runs a MapReduce job whose output rows hold, per selected column, the counts tp, tn,
 * fp, fn, the class totals and iv/ig values. calc builds input and output table descriptors, sizes
 * mappers with getInstanceNum and reducers at one per twenty mappers plus one, and packs every
 * setting as a string parameter. It then blocks in XLibExecutor.syncExec until the job ends and
 * throws if the status is not SUCCESS.
 */
package com.aliyun.odps.xlib.dataproc.featureselection;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.HashMap;
import java.util.Map;

public class BinaryInfoValue {
    public static void calc(String inputTableName,
                            String[] selectedColNames,
                            String[] inputPartitions,
                            String actionOfNull,
                            String delimiter,
                            String goodValue,
                            String outputTableName,
                            String outputPartition
    ) throws Exception {
        OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);

        String[] colNames = {"col", "tp", "tn", "fp", "fn", "total_pos", "total_neg", "iv", "ig"};
        Class[] coltypes = {String.class, Long.class, Long.class, Long.class, Long.class, Long.class, Long.class, Double.class, Double.class};

        OdpsOutputData outputTableJson;
        // An empty partition string is treated like null, so the output table is written without a
        // partition.
        if(outputPartition!=null&&!outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName, new String[]{outputPartition}, colNames, coltypes);
        }else{
            outputTableJson = new OdpsOutputData(outputTableName,  colNames, coltypes);
        }

        int instanceNum = getInstanceNum(inputTableJson.getRowSize());
        String jobName = "BinaryInfoValue";

        Map map = new HashMap();
        map.put("inputTableJson", inputTableJson.toJson());
        map.put("outputTableJson", outputTableJson.toJson());
        map.put("outputPartition", outputPartition);
        map.put("actionOfNull", actionOfNull);
        // The same reducer count is passed to the job builder below; for example, 6 mappers give 1
        // reducer and 15000 give 751.
        map.put("reducerInstanceCount", String.valueOf(instanceNum / 20 + 1));
        // 1024 * 4000 is 4,096,000, computed as a long because of the l suffix.
        map.put("writeBlockSize", String.valueOf(1024 * 4000l));
        map.put("delimiter", delimiter);
        map.put("goodValue", goodValue);

        MRJson jsonMR = MRJsonBuilder.getBinaryIVMRJobJson(jobName,
                instanceNum,
                3000,
                instanceNum / 20 + 1,
                3000,
                "package://odps_xlib_mrd_b/xlab_binary_iv_exe",
                map);
        // One-slot out-parameter handed to syncExec; its content is printed and put into the
        // failure message.
        String[] calcResult = new String[1];
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);
        System.out.println("calcResult:" + calcResult[0]);
        if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("etrec fail:" + calcResult[0]);
        }
    }

    /**
     * Under 100,000 rows the result is always 2. Otherwise it is one mapper per million rows plus
     * one, clamped to 20000 by min and then to 15000. For example, 5,000,000 rows give 6, and
     * 50,000,000,000 rows give 50001, then 20000, then 15000.
     */
    private static int getInstanceNum(long rowNum){
        int instance = (int)Math.min(rowNum / 1000000 + 1, 20000l);
        if(rowNum < 100000)
        {
            return 2;
        }
        if(instance > 15000)
        {
            instance = 15000;
        }
        return instance;
    }
}
