/*
 * Validates the arguments of a canopy clustering run over double columns of a table, then packs
 * table descriptors and thresholds into a string map and submits it as a synchronous MapReduce
 * job. train checks the columns and the t1/t2 thresholds and builds the input and center-table
 * descriptors. It sizes the job with getInstanceCount4Canopy from column count times row count,
 * and throws if the job is too large or does not end in SUCCESS.
 */
package com.aliyun.odps.xlib.cluster;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.HashMap;
import java.util.Map;

public class Canopy {
    /**
     * Resource location of the job package, handed to MRJsonBuilder together with the parameter
     * map.
     */
    static final String uri = "package://odps_xlib_mrd_a/mr_canopy";

    public static void train(String inputTableName,
                             String[] inputColNames,
                             String[] selectedPartitions,
                             KMeans.DistanceType distanceType,
                             double t1,
                             double t2,
                             String centerTableName) throws Exception {
        OdpsTable ot = new OdpsTable(inputTableName);

        // 未指定列时使用全部列
        if (inputColNames == null || inputColNames.length == 0) {
            inputColNames = ot.getColNames();
        }

        for (int i = 0; i < inputColNames.length; i++){
            // Every chosen column must report Double as its class; any other class fails the call
            // before anything is submitted.
            if (ot.getColClassByName(inputColNames[i]) != Double.class) {
                throw new Exception("selectedCols only support double type!");
            }
        }

        // Euclidean and a null distanceType both leave 0; cityblock maps to 1 and cosine to 2.
        int distanceMethodValue = 0;
        if (distanceType == KMeans.DistanceType.cityblock) {
            distanceMethodValue = 1;
        } else if (distanceType == KMeans.DistanceType.cosine) {
            distanceMethodValue = 2;
        }

        // Negative thresholds are refused and t1 must strictly exceed t2: t1=3, t2=1 passes,
        // t1=t2=2 throws, and t2=0 is allowed.
        if (t1 < 0 || t2 < 0) {
            throw new Exception("t1 and t2 should be greater than 0.0!");
        } else if (t1 <= t2) {
            throw new Exception("t1 should be greater than t2!");
        }

        OdpsInputData inputTableJson = new OdpsInputData(inputTableName,
                selectedPartitions, inputColNames);

        // The center table copies the input column names and types each one as Double, matching
        // the type check above.
        Class[] inputColTypes = new Class[inputColNames.length];
        for(int i = 0; i < inputColTypes.length; i++) {
            inputColTypes[i] = Double.class;
        }
        OdpsOutputData outputCenterTable = new OdpsOutputData(
                centerTableName, inputColNames, inputColTypes);

        String jobName = "canopy";
        Map map = new HashMap();

        map.put("mtablemeta4r", inputTableJson.toJson());
        map.put("mtablemeta4center", outputCenterTable.toJson());
        map.put("mdistancemethodvalue", String.valueOf(distanceMethodValue));
        map.put("mt1", String.valueOf(t1));
        map.put("mt2", String.valueOf(t2));
        map.put("mcol4r", String.valueOf(inputColNames.length));
        // Job size comes from columns times rows; above 2000 instances the call stops before
        // submission.
        int instance = getInstanceCount4Canopy(inputTableJson.getColSize()*inputTableJson.getRowSize());
        if (instance > 2000) {
            throw new Exception("input table is too big!");
        }
        MRJson jsonMR = MRJsonBuilder.getCanopyMRJobJson(jobName, instance,
                uri, map);

        String[] calcResult = new String[1];
        // calcResult is a one-slot array whose first entry is printed after the call and, on any
        // status other than SUCCESS, put into the thrown message.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult);

        System.out.println("calcResult:" + calcResult[0]);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("Canopy fail:" + calcResult[0]);
        }
    }

    /**
     * Maps a cell count to an instance count in tiers with integer division and floors: 5,000,000
     * gives 1, 30,000,000 gives max(4, 3)=4, 500,000,000 gives max(10, 25)=25, 5,000,000,000 gives
     * max(50, 50)=50, and 30,000,000,000 gives 300.
     */
    private static int getInstanceCount4Canopy(long nonZeroNumber) {
        int NUMBER_PER_NODE = 100000000;
        if (nonZeroNumber <= NUMBER_PER_NODE / 10) {
            return 1;
        } else if (nonZeroNumber <= NUMBER_PER_NODE && nonZeroNumber > NUMBER_PER_NODE / 10) {
            return (int) Math.max(4, nonZeroNumber / (NUMBER_PER_NODE / 10));
        } else if (nonZeroNumber <= NUMBER_PER_NODE * 10 && nonZeroNumber > NUMBER_PER_NODE) {
            return (int) Math.max(10, nonZeroNumber / (NUMBER_PER_NODE / 5));
        } else if (nonZeroNumber <= (long) NUMBER_PER_NODE * 100 && nonZeroNumber > NUMBER_PER_NODE * 10) {
            return (int) Math.max(50, nonZeroNumber / (NUMBER_PER_NODE / 1));
        } else {
            return (int) (nonZeroNumber / (NUMBER_PER_NODE / 1));
        }
    }

}
