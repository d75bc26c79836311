/*
 * Launches a feature-scoring MapReduce job and waits for it to finish. The type of the last
 * selected column decides how goodLabel is sent. The mode bitmask decides which metric columns the
 * output table gets, and a WOE table is added when a name and a nonzero nDivide are given. Mapper
 * count comes from ResourceEstimator on an estimated data size, and reducer count and memory are
 * derived from it. Map parameters carry only the input table, all other settings go to the
 * reducers, and a status other than SUCCESS raises an exception carrying the job's message.
 */
package com.aliyun.odps.xlib.dataproc.featureselection;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutableJobUri;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.util.ArrayList;
import java.util.HashMap;

public class ContinuousFeatureSelection {
    /**
     * Convenience overload that runs the same job with no event listener.
     */
    public static void calc(String inputTableName,
                            String outputTableName,
                            String[] selectedColNames,
                            String[] inputPartitions,
                            String outputPartition,
                            int binarySplit,
                            int nDivide,
                            double defaultIVStep,
                            String woe,
                            String goodLabel,
                            int mode) throws Exception {
        JobEventListener jel = null;
        calc(inputTableName, outputTableName, selectedColNames, inputPartitions, outputPartition,
             binarySplit, nDivide, defaultIVStep, woe, goodLabel, mode, jel);
    }

    public static void calc(String inputTableName,
                            String outputTableName,
                            String[] selectedColNames,
                            String[] inputPartitions,
                            String outputPartition,
                            int binarySplit,
                            int nDivide,
                            double defaultIVStep,
                            String woe,
                            String goodLabel,
                            int mode,
                            JobEventListener jel) throws Exception {

        OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);

        OdpsTable input = new OdpsTable(inputTableName);
        // The last entry of selectedColNames is read as the label column, so the array needs at
        // least one entry. Its table type is renamed for the job: bigint becomes "long" and
        // boolean becomes "short".
        String goodLabelType = input.getColTypeByName(selectedColNames[selectedColNames.length - 1]);
        if("bigint".equals(goodLabelType))
            goodLabelType = "long";
        if("boolean".equals(goodLabelType))
            goodLabelType = "short";

        // For a boolean label, goodLabel "true" or "True" becomes "1" and "false" or "False"
        // becomes "0"; other spellings such as "TRUE" pass through unchanged.
        if("short".equals(goodLabelType)) {
            if("true".equals(goodLabel) || "True".equals(goodLabel))
                goodLabel = "1";
            else if("false".equals(goodLabel) || "False".equals(goodLabel))
                goodLabel = "0";
        }

        // Each bit of mode enables one metric column, in order: 0x01 infoGain, 0x02 infoGainRate,
        // 0x04 giniGain, 0x08 IV. The "feature" column always comes first, so mode 5 yields
        // feature, infoGain, giniGain, and mode 15 yields all five columns.
        int []mark = {0x01, 0x02, 0x04, 0x08};
        String []colNames = {"feature", "infoGain", "infoGainRate", "giniGain", "IV"};
        Class []coltypes = {String.class, Double.class, Double.class, Double.class, Double.class};

        ArrayList<String> colList = new ArrayList<String>();
        ArrayList<Class> colType  = new ArrayList<Class>();
        colList.add(colNames[0]);
        colType.add(coltypes[0]);
        for(int i=0;i<4;i++){
            if((mode&mark[i]) !=0){
                colList.add(colNames[i+1]);
                colType.add(coltypes[i+1]);
            }
        }
        String[]  col  = colList.toArray(new String[colList.size()]);
        Class[] types = colType.toArray(new Class[colType.size()]);
        OdpsOutputData outputTableJson;
        if(outputPartition!=null&&!outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName,new String[]{outputPartition}, col, types);
        }else{
            outputTableJson = new OdpsOutputData(outputTableName,col, types);
        }

        // Size estimate of ten bytes per cell; for example, 10,000,000 rows by 11 columns gives
        // 1,100,000,000.
        long dataSize = inputTableJson.getRowSize()* inputTableJson.getColSize()*10;
        int instanceNum = ResourceEstimator.getInstanceNum(dataSize, true);

        // One reducer per twenty mappers plus one, but never more than the number of selected
        // columns minus one.
        int reduceNum = Math.min(instanceNum / 20 + 1, selectedColNames.length-1);

        // Comma-joined list of every selected column, label included, matching the delimiter
        // parameter sent below.
        String featuresColNames = "";
        for (int i=0; i<selectedColNames.length; ++i)
        {
            if(i != 0)
                featuresColNames += ",";
            featuresColNames += selectedColNames[i];
        }

        boolean writeWoe = false;
        // WOE output needs a non-empty table name and a nonzero nDivide; the WOE table is
        // described without a partition.
        if(woe != null && !woe.isEmpty() && nDivide!=0 && woe!="")
            writeWoe = true;

        OdpsOutputData outputDataWoe = null;
        if(writeWoe){
            String[] nodeNameWoe = {"var_name","seg_var","var_range","population","n_event_attr","n_nonevent_attr","event_rate","p_nonevent","p_event","woe"};
            Class[] nodeTypeWoe = {String.class,Double.class,String.class,Double.class,Double.class,Double.class,Double.class,Double.class,Double.class,Double.class};
            outputDataWoe = new OdpsOutputData(woe, nodeNameWoe, nodeTypeWoe);
        }

        String jobName = "ContinuousFeatureSelection";

        HashMap hsParaMap = new HashMap();
        hsParaMap.put("inputTable", inputTableJson.toJson());

        // Reducer-side parameters; the key names must match what the job executable reads.
        HashMap hsParaReduce = new HashMap();
        hsParaReduce.put("outputTable",outputTableJson.toJson());
        hsParaReduce.put("outputPartition",outputPartition);
        hsParaReduce.put("featuresColNames",featuresColNames);
        hsParaReduce.put("binarySplit", binarySplit);
        hsParaReduce.put("nDivide", nDivide);
        hsParaReduce.put("defaultIVStep",defaultIVStep);
        hsParaReduce.put("goodLabelType",goodLabelType);
        hsParaReduce.put("goodLabel",goodLabel);
        hsParaReduce.put("mode",mode);
        String delimiter = ",";
        hsParaReduce.put("delimiter", delimiter);
        if(writeWoe) {
            hsParaReduce.put("woeTable", outputDataWoe.toJson());
        }

        // The estimate is divided by one million, split across reducers, doubled and capped at
        // 12000, with integer division truncating at each step. For 1,100,000,000 bytes and 3
        // reducers: 1100 / 3 = 366, then 732.
        long reduceMem = dataSize/1000/1000 / reduceNum;
        reduceMem = reduceMem * 2;
        if(reduceMem > 12000)
            reduceMem = 12000;

        MRJson jsonMR = MRJsonBuilder.getContinuousFeatureSelectionMRJobJson(jobName,
                instanceNum, 3000, reduceNum, (int)reduceMem,
                XLibExecutableJobUri.uriFeatureSelection, hsParaMap, hsParaReduce);
        // Gives the listener the total instance count, mappers plus reducers, before the job
        // starts.
        if(jel != null) {
            jel.setInstanceNum(instanceNum + reduceNum);
        }
        String[] calcResult = new String[1];
        // Blocks until the job ends; calcResult supplies the text for the exception below.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS)
            throw new Exception("feature selection fail:" + calcResult[0]);
    }
}
