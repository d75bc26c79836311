/*
 * Launches a feature-scoring MapReduce job and blocks until it ends. The type of the last selected
 * column sets how goodLabel is encoded, and the mode bitmask picks the metric columns of the
 * output table. An optional WOE table is described when a name is given. Mappers are sized by
 * ResourceEstimator from a ten-bytes-per-cell estimate, and reducer count and memory are derived
 * from that. Only the input table goes to the map side; everything else goes to reducers. A status
 * other than SUCCESS raises an exception with the job's message.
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

public class FeatureSelection {
    /**
     * Overload that runs the job without an event listener.
     */
    public static void calc(String inputTableName,
                            String outputTableName,
                            String[] selectedColNames,
                            String[] inputPartitions,
                            String outputPartition,
                            double defaultIVStep,
                            String woe,
                            String goodLabel,
                            int mode) throws Exception {
        JobEventListener jel = null;
        calc(inputTableName, outputTableName, selectedColNames, inputPartitions,
             outputPartition, defaultIVStep, woe, goodLabel, mode, jel);
    }

    public static void calc(String inputTableName,
                            String outputTableName,
                            String[] selectedColNames,
                            String[] inputPartitions,
                            String outputPartition,
                            double defaultIVStep,
                            String woe,
                            String goodLabel,
                            int mode,
                            JobEventListener jel) throws Exception{
        OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);

        OdpsTable input = new OdpsTable(inputTableName);
        // The last selected column is taken as the label, so selectedColNames must not be empty.
        // Its type name is mapped for the job: bigint to "long", boolean to "short".
        String goodLabelType = input.getColTypeByName(selectedColNames[selectedColNames.length - 1]);
        if("bigint".equals(goodLabelType))
            goodLabelType = "long";
        if("boolean".equals(goodLabelType))
            goodLabelType = "short";

        // Boolean labels turn goodLabel "true"/"True" into "1" and "false"/"False" into "0"; any
        // other text is sent unchanged.
        if("short".equals(goodLabelType)) {
            if("true".equals(goodLabel) || "True".equals(goodLabel))
                goodLabel = "1";
            else if("false".equals(goodLabel) || "False".equals(goodLabel))
                goodLabel = "0";
        }

        // Bits of mode add metric columns after "feature": 0x01 infoGain, 0x02 infoGainRate, 0x04
        // giniGain, 0x08 IV. For example, mode 10 gives feature, infoGainRate, IV.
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
             outputTableJson = new OdpsOutputData(outputTableName, new String[]{outputPartition},col, types);
        }else{
             outputTableJson = new OdpsOutputData(outputTableName, col, types);
        }

        // For example, 2,000,000 rows by 6 columns at ten bytes per cell gives 120,000,000.
        long dataSize = inputTableJson.getRowSize()* inputTableJson.getColSize()*10;
        int instanceNum = ResourceEstimator.getInstanceNum(dataSize, false);

        // At most one reducer per twenty mappers plus one, and never more than the selected column
        // count minus one.
        int reduceNum = Math.min(instanceNum / 20 + 1, selectedColNames.length-1);

        // Every selected column, label included, joined with commas to match the delimiter
        // parameter.
        String featuresColNames = "";
        for (int i=0; i<selectedColNames.length; ++i)
        {
            if(i != 0)
                featuresColNames += ",";
            featuresColNames += selectedColNames[i];
        }

        boolean writeWoe = false;
        // Unlike the nDivide-based variants, a non-empty name alone turns WOE output on; the WOE
        // table has no partition.
        if(woe != null && !woe.isEmpty() && woe!="")
            writeWoe = true;

        OdpsOutputData outputDataWoe = null;
        if(writeWoe){
            String[] nodeNameWoe = {"var_name","seg_var","var_range","population","n_event_attr","n_nonevent_attr","event_rate","p_nonevent","p_event","woe"};
            Class[] nodeTypeWoe = {String.class,Double.class,String.class,Double.class,Double.class,Double.class,Double.class,Double.class,Double.class,Double.class};
            outputDataWoe = new OdpsOutputData(woe, nodeNameWoe, nodeTypeWoe);
        }

        String jobName = "FeatureSelection";

        HashMap hsParaMap = new HashMap();
        hsParaMap.put("inputTable", inputTableJson.toJson());

        HashMap hsParaReduce = new HashMap();
        hsParaReduce.put("outputTable",outputTableJson.toJson());
        hsParaReduce.put("outputPartition",outputPartition);
        hsParaReduce.put("featuresColNames",featuresColNames);
        hsParaReduce.put("defaultIVStep",defaultIVStep);
        hsParaReduce.put("goodLabelType",goodLabelType);
        hsParaReduce.put("goodLabel",goodLabel);
        hsParaReduce.put("mode",mode);
        String delimiter = ",";
        hsParaReduce.put("delimiter", delimiter);
        if(writeWoe)
        {
            hsParaReduce.put("woeTable", outputDataWoe.toJson());
        }


        // With 120,000,000 bytes and 2 reducers: 120 / 2 = 60, doubled to 120 and kept below the
        // 12000 cap; integer division truncates.
        long reduceMem = dataSize/1000/1000 / reduceNum;
        reduceMem = reduceMem * 2;
        if(reduceMem > 12000)
            reduceMem = 12000;

        MRJson jsonMR = MRJsonBuilder.getFeatureSelectionMRJobJson(jobName,
                instanceNum, 3000, reduceNum, (int)reduceMem,
                XLibExecutableJobUri.uriFeatureSelection, hsParaMap, hsParaReduce);
        String[] calcResult = new String[1];
        // The listener learns the combined mapper and reducer count before launch.
        if(jel != null) {
            jel.setInstanceNum(instanceNum + reduceNum);
        }
        // Blocks until the job ends; the message left in calcResult is printed and reused in the
        // exception text.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        System.out.println("calcResult:" + calcResult[0]);
        if(status.getStatus() != Instance.TaskStatus.Status.SUCCESS)
            throw new Exception("feature selection fail:" + calcResult[0]);
    }
}
