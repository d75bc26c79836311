/*
 * Holt-Winters training and forecasting run as distributed jobs on R worker tasks. train checks
 * and defaults the smoothing and seasonal options and packs them into one '|'-separated string. It
 * then hands that string to RWrapper, which writes groupid, model and modelinfo columns. predict
 * reads a table with those three columns and runs a map-only job that writes seq and value rows
 * per group. No state is shared between calls; predict only depends on the model table that train
 * wrote.
 */
package com.aliyun.odps.xlib.timeseries;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

public class HoltWinter {
    /**
     * Converts each non-null numeric option with toString and delegates to the String overload, so
     * a null stays null and is defaulted or rejected there. For example, alpha -1.0 becomes
     * "-1.0", which the String overload then maps to the "NULL" token.
     */
    public static void train(String inputTableName, String[] inputPartitions, String groupColName, String seqColName, String valueColName, Integer preiod,
                    Double alpha, Double beta, Double gamma, String seasonal, Double optimStartAlpha, Double optimStartBeta,
                    Double optimStartGamma, String outputTableName) throws Exception{
        train(inputTableName, inputPartitions, groupColName, seqColName, valueColName, preiod == null?null:preiod.toString(),
                        alpha == null?null:alpha.toString(), beta == null?null:beta.toString(), gamma == null?null:gamma.toString(), seasonal,
                        optimStartAlpha == null?null:optimStartAlpha.toString(), optimStartBeta == null?null:optimStartBeta.toString(),
                        optimStartGamma == null?null:optimStartGamma.toString(),outputTableName);
    }

    public static void train(String inputTableName, String[] inputPartitions, String groupColName, String seqColName, String valueColName, String preiod,
                    String alpha, String beta, String gamma, String seasonal, String optimStartAlpha, String optimStartBeta,
                    String optimStartGamma, String outputTableName) throws Exception {
        //check input
        if(null == inputTableName || inputTableName.isEmpty()){
            throw new Exception("Input table is empty.");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("Output table is empty.");
        }
        //check param
        if (null == preiod || preiod.isEmpty()) {
            // A missing period defaults to "2". Otherwise the text is only checked to parse as an
            // integer and is passed on unchanged, e.g. "12".
            preiod = "2";
        } else {
            try {
                Integer.valueOf(preiod);
            } catch (NumberFormatException nfex) {
                throw new Exception("Illegal preiod. preiod:" + preiod);
            }
        }
        
        if (null == alpha || alpha.isEmpty()) {
            throw new Exception("Alpha should not be false");
        } else {
            try {
                // Exactly -1 (written "-1" or "-1.0") is replaced by the literal "NULL" token. Any
                // other number keeps its original text in the parameter string.
                if (Double.valueOf(alpha)==-1) {
                    alpha = "NULL";
                }
            } catch (NumberFormatException nfex) {
                throw new Exception("Illegal alpha. alpha:" + alpha);
            }
        }
        
        // Unlike alpha, which is required, a missing beta (and below, a missing gamma) is sent as
        // the token "FALSE" rather than a number.
        if (null == beta || beta.isEmpty()){
            beta = "FALSE";
        }else {
            try {
                if (Double.valueOf(beta)==-1) {
                    beta = "NULL";
                }
            } catch (NumberFormatException nfex) {
                throw new Exception("Illegal beta. beta:" + beta);
            }
        }

        if (null == gamma || gamma.isEmpty()) {
            gamma = "FALSE";
        } else {
            try {
                if (Double.valueOf(gamma)==-1) {
                    gamma = "NULL";
                }
            } catch (NumberFormatException nfex) {
                throw new Exception("Illegal gamma. gamma:" + gamma);
            }
        }
        
    
        if (null == seasonal || seasonal.isEmpty()){
            seasonal = "additive";
        }
        // Lowercasing means input such as "Additive" passes the check and is sent to the worker as
        // "additive".
        seasonal = seasonal.toLowerCase();
        if (0 != seasonal.compareToIgnoreCase("additive") && 0 != seasonal.compareToIgnoreCase("multiplicative")){
            throw new Exception("Illegal seasonal.");
        }
        
        // Optimiser start values default to 0.3, 0.1 and 0.1. A supplied value is only checked to
        // parse as a double and keeps its original text.
        if (null == optimStartAlpha || optimStartAlpha.isEmpty())
            optimStartAlpha = "0.3";
        else {
            try {
                Double.valueOf(optimStartAlpha);
            } catch (NumberFormatException nfex) {
                throw new Exception("Illegal optimStartAlpha. optimStartAlpha:" + optimStartAlpha);
            }
        }
        
        if (null == optimStartBeta || optimStartBeta.isEmpty())
            optimStartBeta = "0.1";
        else {
            try {
                Double.valueOf(optimStartBeta);
            } catch (NumberFormatException nfex) {
                throw new Exception("Illegal optimStartBeta. optimStartBeta:" + optimStartBeta);
            }
        }
        
        if (null == optimStartGamma || optimStartGamma.isEmpty())
                optimStartGamma = "0.1";
            else {
                try {
                    Double.valueOf(optimStartGamma);
                } catch (NumberFormatException nfex) {
                    throw new Exception("Illegal optimStartGamma. optimStartGamma:" + optimStartGamma);
                }
            }

        // Fixed at 2 and always sent as the last field.
        Integer startPeriod = 2;
        
        // Parameters passed to the R worker, separated by '|'
        StringBuilder sbd = new StringBuilder();
        // Field order is
        // alpha|beta|gamma|seasonal|optimStartAlpha|optimStartBeta|optimStartGamma|period|startPeriod.
        // With alpha "0.5" and every other option left empty, this yields
        // "0.5|FALSE|FALSE|additive|0.3|0.1|0.1|2|2".
        sbd.append(String.valueOf(alpha));
        sbd.append("|");
        sbd.append(String.valueOf(beta));
        sbd.append("|");
        sbd.append(String.valueOf(gamma));
        sbd.append("|");
        sbd.append(seasonal);
        sbd.append("|");
        sbd.append(String.valueOf(optimStartAlpha));
        sbd.append("|");
        sbd.append(String.valueOf(optimStartBeta));
        sbd.append("|");
        sbd.append(String.valueOf(optimStartGamma));
        sbd.append("|");
        sbd.append(String.valueOf(preiod));
        sbd.append("|");
        sbd.append(String.valueOf(startPeriod));

        // Columns are read in the order group, sequence, value.
        OdpsInputData oid = new OdpsInputData(inputTableName, inputPartitions,
                        new String[] { groupColName, seqColName, valueColName });
        String[] colsName = {"groupid", "model", "modelinfo"};
        // The output groupid column takes the type of the input group column, so predict can read
        // it back with the same type.
        Class[] types = {new OdpsTable(inputTableName).getColClassByName(groupColName), String.class, String.class};
        OdpsOutputData ood = new OdpsOutputData(outputTableName,
                null, colsName, types);
        // The R method name and the job name are both "holtwinter_train". The input row count
        // drives the instance estimate inside RWrapper.
        RWrapper.exec("holtwinter_train", sbd.toString(), oid.toJson(), ood.toJson(), "holtwinter_train", oid.getRowSize());
    }

    /**
     * Forecasts predictstep values per model row as a single map task. outputPartition may be null
     * or empty to write without a partition.
     */
    public static void predict(String modelTableName, String predictresultTableName, int predictstep, String outputPartition) throws Exception {
        int usageCPU = 100;
        int usageMemory = 2048;

        OdpsInputData oid = new OdpsInputData(modelTableName, null, new String[] { "groupid", "modelinfo", "model" });
        String[] colsName = {"groupid", "seq", "value"};
        Class[] types = {new OdpsTable(modelTableName).getColClassByName("groupid"), Long.class, Double.class};
        OdpsOutputData ood;
        String[] outputPartitions = new String[1];
        outputPartitions[0] = outputPartition;
        // The partition is used only when non-empty. Otherwise the task receives an empty
        // "outputPartition" parameter.
        if(null != outputPartition && !outputPartition.isEmpty()) {
            ood = new OdpsOutputData(predictresultTableName,
                    outputPartitions, colsName, types);
        } else {
            outputPartition = "";
            ood = new OdpsOutputData(predictresultTableName, colsName, types);
        }
        // The size estimate is rows × steps × 100 × 8 × 3, computed in long through 100L. For
        // example, 1,000 model rows and 10 steps give 24,000,000. The instance count is capped at
        // 20,000.
        int instanceCount = ResourceEstimator.getInstanceNum(oid.getRowSize() * predictstep * 100L * 8L * 3L, true);
        if(instanceCount > 20000) {
            instanceCount = 20000;
        }
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "holtwinter_predict";
        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.Parameters.put("InputTable", oid.toJson());
        mapTask.Parameters.put("OutputTable", ood.toJson());
        mapTask.Parameters.put("InstanceCount", String.valueOf(instanceCount));
        mapTask.Parameters.put("outputPartition", outputPartition);
        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = "package://odps_xlib_mrd_c/rworker2";
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        // A single retry, compared with five for the training tasks.
        mapTask.RetryTimes = 1;
        mapTask.TaskWorkerClassName = "HoltWinterPredictMapTask";
        mapTask.Parameters.put("/SetLimit/core", "unlimited");
        // The step count is passed to the worker as a decimal string.
        mapTask.Parameters.put("predictNumberStr",predictstep + "");
        mj.Description.Tasks.put("MapTask", mapTask);
        String[] calcResult = new String[1];

        String json = XLibConstant.GSON.toJson(mj);
        // syncExec is given the job serialised with Gson and the one-element calcResult array. Its
        // status decides the outcome, and calcResult[0] is quoted in the failure message.
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);

        // Cancellation gets its own message. Every other non-SUCCESS status is reported as a
        // failure.
        if (Instance.TaskStatus.Status.CANCELLED == result.getStatus()) {
            throw new Exception("job is cancelled");
        } else if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception("job is failed " + calcResult[0]);
        }
    }
}
