/*
 * Launches a feature-scoring MapReduce job whose reducers receive per-column type codes and
 * continuous/discrete flags computed here from table metadata. They also receive optional extra
 * bin borders, a left-open flag and optional WOE output to a given partition. calc resolves the
 * columns and encodes them, then builds output descriptors from the mode bitmask. It sizes mappers
 * and reducers from an estimated data size and blocks in syncExec, throwing on any status other
 * than SUCCESS. Parameter keys here are capitalised, and flags and mode are sent as strings.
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
import java.util.Date;
import java.util.HashMap;

public class FeatureSelection1 {
    /**
     * Overload that runs the job without an event listener.
     */
    public static void calc(String inputTableName,
            String outputTableName,
            String[] selectedColNames,
            String[] inputPartitions,
            String outputPartition,
            int nDivide,
            double defaultIVStep,
            String woe,
            String woePartition,
            String goodLabel,
            int mode,
            double[] extend,
            boolean useDefaultDistinct,
            boolean isLeftOpen) throws Exception {
        JobEventListener jel = null;
        calc(inputTableName, outputTableName, selectedColNames, inputPartitions,
             outputPartition, nDivide, defaultIVStep, woe, woePartition, goodLabel,
             mode, extend, useDefaultDistinct, isLeftOpen, jel);
    }

    /**
     * Encodes a column's Java class as the numeric code sent in ColTypes: Boolean 0, Double 1,
     * Long 2, String 3, Date 4. Any other class throws, which aborts calc before a job is built.
     */
    private static int type2Int(Class c) throws Exception {
        if (c == Boolean.class)
            return 0;
        else if (c == Double.class)
            return 1;
        else if (c == Long.class)
            return 2;
        else if (c == String.class)
            return 3;
        else if (c == Date.class)
            return 4;
        else
            throw new Exception("Unknown type. Type:" + c.toString());
    }

    public static void calc(String inputTableName,
            String outputTableName,
            String[] selectedColNames,
            String[] inputPartitions,
            String outputPartition,
            int nDivide,
            double defaultIVStep,
            String woe,
            String woePartition,
            String goodLabel,
            int mode,
            double[] extend,
            boolean useDefaultDistinct,
            boolean isLeftOpenInput,
            JobEventListener jel) throws Exception {
        OdpsTable inputTableMeta = new OdpsTable(inputTableName);
        String colTypeStr = new String();
        String isContinueStr = new String();
        // A null or empty selection falls back to all columns of the input table.
        if (selectedColNames == null || selectedColNames.length == 0)
            selectedColNames = inputTableMeta.getColNames();
        for (int i = 0; i < selectedColNames.length; i++) {
            if (i != 0) {
                colTypeStr = colTypeStr + ",";
                isContinueStr = isContinueStr + ",";
            }
            // A name absent from the table yields null here and aborts the call with that column
            // name.
            Class colType = inputTableMeta.getColClassByName(selectedColNames[i]);
            if (colType == null)
                throw new Exception("Unknown column. Column Name:" + selectedColNames[i]);

            colTypeStr = colTypeStr + String.valueOf(type2Int(colType));
            // Every column that is neither String nor Date is flagged continuous, Boolean
            // included. For example, age Long, city String and label Boolean with
            // useDefaultDistinct false give ColTypes "2,3,0" and IsColContinue "2,0,2".
            if (colType != String.class && colType != Date.class) {
                if (!useDefaultDistinct)
                    isContinueStr = isContinueStr + String.valueOf(2); // 2: user-defined continuous
                else
                    isContinueStr = isContinueStr + String.valueOf(1); // 1: continuous
            } else
                isContinueStr = isContinueStr + String.valueOf(0); // 0: discrete
        }
        // For extend [0.5, 1.0] this yields "0.5,1.0". A null or empty extend leaves extendedStr
        // null, so the ExtendedBorders key is omitted below.
        String extendedStr = null;
        if (extend != null && extend.length > 0) {
            extendedStr = new String();
            for (int i = 0; i < extend.length; i++) {
                if (i != 0)
                    extendedStr = extendedStr + ",";
                extendedStr = extendedStr + String.valueOf(extend[i]);
            }
        }
        // The boolean is sent to the job as the string "1" or "0".
        String isLeftOpen = "0";
        if (isLeftOpenInput)
            isLeftOpen = "1";
        else
            isLeftOpen = "0";

        OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, selectedColNames);

        new OdpsTable(inputTableName);

        String[] colNames = {"feature", "infoGain", "infoGainRate", "giniGain", "IV"};
        Class[] coltypes = {String.class, Double.class, Double.class, Double.class, Double.class};

        // Each bit of mode adds one metric column after "feature": 0x01 infoGain, 0x02
        // infoGainRate, 0x04 giniGain, 0x08 IV.
        int[] mark = {0x01, 0x02, 0x04, 0x08};
        ArrayList<String> colList = new ArrayList<String>();
        ArrayList<Class> colType = new ArrayList<Class>();
        colList.add(colNames[0]);
        colType.add(coltypes[0]);
        for (int i = 0; i < 4; i++) {
            if ((mode & mark[i]) != 0) {
                colList.add(colNames[i + 1]);
                colType.add(coltypes[i + 1]);
            }
        }
        String[] col = colList.toArray(new String[colList.size()]);
        Class[] types = colType.toArray(new Class[colType.size()]);
        OdpsOutputData outputTableJson;
        if (outputPartition != null && !outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName, new String[] { outputPartition }, col, types);
        } else {
            outputTableJson = new OdpsOutputData(outputTableName, col, types);
        }

        // Eight bytes per cell. Mappers are sized on three times this estimate, while reducer
        // memory below uses the unscaled value.
        long dataSize = inputTableJson.getRowSize() * inputTableJson.getColSize() * 8;
        int instanceNum = ResourceEstimator.getInstanceNum(dataSize * 3, true);

        // Up to one reducer per mapper, capped at the selected column count minus one.
        int reduceNum = Math.min(instanceNum, selectedColNames.length - 1);

        String featuresColNames = "";
        for (int i = 0; i < selectedColNames.length; ++i) {
            if (i != 0)
                featuresColNames += ",";
            featuresColNames += selectedColNames[i];
        }

        boolean writeWoe = false;
        // WOE needs a non-empty name and a nonzero nDivide; the decision is also reported to the
        // job as IsOutWoe "1" or "0".
        if (woe != null && !woe.isEmpty() && nDivide != 0 && woe != "")
            writeWoe = true;

        OdpsOutputData outputDataWoe = null;
        if (writeWoe) {
            String[] nodeNameWoe = { "var_name", "seg_var", "var_range", "population", "n_event_attr",
                    "n_nonevent_attr", "event_rate", "p_nonevent", "p_event", "woe" };
            Class[] nodeTypeWoe = { String.class, Double.class, String.class, Double.class, Double.class, Double.class,
                    Double.class, Double.class, Double.class, Double.class };
            outputDataWoe = new OdpsOutputData(woe, nodeNameWoe, nodeTypeWoe);
        }

        String jobName = "FeatureSelection1";

        HashMap hsParaMap = new HashMap();
        // Keys in this job are capitalised and must match what its executable reads.
        hsParaMap.put("InputTable", inputTableJson.toJson());

        HashMap hsParaReduce = new HashMap();
        hsParaReduce.put("OutputTableName", outputTableJson.toJson());
        hsParaReduce.put("OutputPartition", outputPartition);
        hsParaReduce.put("FeaturesColNames", featuresColNames);
        hsParaReduce.put("ColTypes", colTypeStr);
        hsParaReduce.put("IsColContinue", isContinueStr);
        hsParaReduce.put("NDivide", nDivide);
        hsParaReduce.put("DefaultIVStep", defaultIVStep);
        hsParaReduce.put("GoodLabel", goodLabel);
        hsParaReduce.put("IsLeftOpen", isLeftOpen);
        hsParaReduce.put("IsOutWoe", writeWoe ? String.valueOf(1) : String.valueOf(0));
        // The bitmask is sent as its decimal text, for example "5".
        hsParaReduce.put("ValueMode", String.valueOf(mode));
        if (extendedStr != null)
            hsParaReduce.put("ExtendedBorders", extendedStr);

        if (writeWoe) {
            // The WOE descriptor has no partition itself; woePartition is passed as given, and
            // only when WOE is written.
            hsParaReduce.put("WoeOutputTableName", outputDataWoe.toJson());
            hsParaReduce.put("WoeOutputPartition", woePartition);
        }

        // For 10,000,000 rows by 5 columns: 400,000,000 bytes, divided by one million gives 400,
        // split over 4 reducers gives 100, doubled to 200, well under the 12000 cap.
        long reduceMem = dataSize / 1000 / 1000 / reduceNum;
        reduceMem = reduceMem * 2;
        if (reduceMem > 12000)
            reduceMem = 12000;

        MRJson jsonMR = MRJsonBuilder.getContinuousFeatureSelectionMRJobJson1(jobName,
                instanceNum, 5000, reduceNum, (int) reduceMem,
                XLibExecutableJobUri.uriFeatureSelection1, hsParaMap, hsParaReduce);
        // The listener gets mappers plus reducers before the job starts.
        if (jel != null) {
            jel.setInstanceNum(instanceNum + reduceNum);
        }
        String[] calcResult = new String[1];
        // Blocks until completion; calcResult carries the job's message into the exception text.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS)
            throw new Exception("feature selection fail:" + calcResult[0]);
    }
}
