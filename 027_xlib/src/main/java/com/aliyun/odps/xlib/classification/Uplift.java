/*
 * Trains, applies and scores uplift random-forest models held in ODPS tables. Each public entry
 * point validates its inputs, puts table descriptors and parameters into a map, and submits one
 * job through MRJsonBuilder.getUpliftJson and XLibExecutor.syncExec. A job that does not end in
 * SUCCESS becomes an exception carrying calcResult[0]. Training creates a model table with
 * "p=param" and "p=model" partitions and tags it with uplift metadata. UpliftModel later requires
 * that tag and reads the training options back, and predict and importance use those options to
 * bound treeNum.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Uplift {
    /**
     * Training rejects any input with more rows than this before a job is submitted.
     */
    private static final int MAX_DATA_ROW = 10000000;


    public enum SplitMethodOption {
        ED,
        Chisq,
        KL,
        L1,
        Int
    }
    /**
     * Holds the training parameters; GSON serializes it into "trainParam" and UpliftModel
     * deserializes it from the model's param partition. For the int fields, -1 means unset and is
     * skipped by checkOption.
     */
    public static class UpliftOption {
        String[] mFeatures;
        boolean[] mIsNumeric;
        String mLabel;
        String mTreatment;
        int mTry = -1;
        int mTree = 100;
        SplitMethodOption mSplitMethod;
        int mMaxDepth = -1;
        /**
         * Unlike the int fields, the -1 default is not treated as unset: checkOptionC rejects it,
         * so every caller must supply a value.
         */
        double mFaction = -1;		// must be in (0.0, 1.0]
        int mMinSplit = -1;
        int mMinBucket_ct0 = -1;
        int mMinBucket_ct1 = -1;
    }


    /**
     * Range-checks every option, then checks names. mtry is bounded by the feature count, so with
     * 5 features it must be 1 to 5 unless it is -1.
     */
    public static void checkOptionC(UpliftOption up) throws Exception {
        checkOption("mtry", up.mTry, 1, up.mFeatures.length);
        checkOption("ntree", up.mTree, 1, 1000);
        checkOption("interaction.depth", up.mMaxDepth, 1, Integer.MAX_VALUE);
        if (up.mFaction <= 0 || up.mFaction > 1 ){
            throw new Exception("invalid parameters: bag.fraction (" + up.mFaction + ") should be (" + 0 + " , " + 1 + "].");
        }
        checkOption("minsplit", up.mMinSplit, 1, Integer.MAX_VALUE);
        checkOption("minbucket_ct0", up.mMinBucket_ct0, 1, Integer.MAX_VALUE);
        checkOption("minbucket_ct1", up.mMinBucket_ct1, 1, Integer.MAX_VALUE);

        // The label is added to the set first, so the treatment equal to the label, a feature
        // equal to the label, or a repeated feature all throw the same error.
        HashSet<String> hs = new HashSet<String>();
        hs.add(up.mLabel);
        if( hs.contains(up.mTreatment) ){
            throw new Exception("invalid parameters: Feature has duplicate or Label or treatment is in Feature!");
        }
        for(String m :up.mFeatures) {
            if (hs.contains(m)) {
                throw new Exception("invalid parameters: Feature has duplicate or Label or treatment is in Feature!");
            }
            hs.add(m);
        }
    }

    /**
     * Both bounds are inclusive and -1 always passes. For example, ntree 0 throws "ntree (0)
     * should be [1 , 1000]".
     */
    private static void checkOption(String option, int value, int low, int high) throws Exception {
        if (value != -1) {
            if (value < low || value > high) {
                throw new Exception("invalid parameters: " + option + " (" + value
                        + ") should be [" + low + " , " + high + "].");
            }
        }
    }





    /**
     * Packs loose arguments into an UpliftOption and delegates to the option-based overload.
     */
    @SuppressWarnings("rawtypes")
    public static UpliftModel rfTrain(String inputTableName, String[] inputPartitions, String[] features, boolean[] isNumeric,
                                      String label, String treatment, int mtry, int tree, String splitMethod,int maxDepth, double  fraction,
                                      int minSplit,int minBucket_ct0,int minBucket_ct1, String modelTableName, JobEventListener jel)
            throws Exception {
        UpliftOption option = new UpliftOption();
        option.mFeatures = features;
        option.mIsNumeric = isNumeric;
        option.mLabel = label;
        option.mTreatment = treatment;
        option.mTry = mtry;
        option.mTree = tree;
        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not
        // exactly an enum constant, such as "ed" or "chisq".
        option.mSplitMethod = SplitMethodOption.valueOf(splitMethod);
        option.mMaxDepth = maxDepth;
        option.mFaction = fraction;
        option.mMinSplit = minSplit;
        option.mMinBucket_ct0 =  minBucket_ct0;
        option.mMinBucket_ct1 = minBucket_ct1;

        return rfTrain(inputTableName,inputPartitions,option,modelTableName,jel);
    }

    /**
     * Runs its steps in this order: table names, options, model table must not exist, column
     * types, row cap, output descriptor, metadata, memory estimate, then the job. Any step can
     * throw before the job runs.
     */
    @SuppressWarnings("rawtypes")
    public static UpliftModel rfTrain(String inputTableName, String[] inputPartitions, UpliftOption option, String modelTableName,
                                      JobEventListener jel)
            throws Exception {
        if (inputTableName == null || inputTableName.isEmpty()
                || modelTableName == null || modelTableName.isEmpty()) {
            throw new Exception(
                    "Parameter should have input table name, model table name");
        }

        checkOptionC(option);
        if( OdpsTable.exists(modelTableName)){
            throw new Exception("model table name (" + modelTableName + ")  exist" );
        }

        // Selected columns are the features followed by the label at index n and the treatment at
        // index n+1. The isNumeric array below must line up with these positions.
        String[] inputSelectColNames = new String[option.mFeatures.length+2];
        System.arraycopy(option.mFeatures, 0, inputSelectColNames, 0, option.mFeatures.length);
        inputSelectColNames[option.mFeatures.length] = option.mLabel;
        inputSelectColNames[option.mFeatures.length+1] = option.mTreatment;

        // mIsNumeric needs one entry per feature. Label and treatment are forced numeric, so they
        // must be double, long or boolean columns.
        boolean[] isNumeric = new boolean[option.mIsNumeric.length+2];
        System.arraycopy(option.mIsNumeric, 0, isNumeric, 0, option.mIsNumeric.length);
        isNumeric[option.mIsNumeric.length] =true;
        isNumeric[option.mIsNumeric.length+1] =true;



        OdpsTable inputTableMeta = new OdpsTable(inputTableName);
        //check column types: numeric: double, long, boolean; discrete: string, boolean, long
        for (int i = 0; i < inputSelectColNames.length; i++) {
            // Numeric columns must be Double, Long or Boolean. Discrete columns reject only Double
            // and Date, so any other column class passes.
            if (isNumeric[i]) {
                if (
                        inputTableMeta.getColClassByName(inputSelectColNames[i]) != Double.class
                                && inputTableMeta.getColClassByName(inputSelectColNames[i]) != Long.class
                                && inputTableMeta.getColClassByName(inputSelectColNames[i]) != Boolean.class) {
                    throw new Exception("Feature " + inputSelectColNames[i] + "["
                            + inputTableMeta.getColTypeByName(inputSelectColNames[i])
                            + "] is continuous. Column type shoule be double, long, boolean.");
                }
            } else if ( inputTableMeta.getColClassByName(inputSelectColNames[i]) == Double.class
                || inputTableMeta.getColClassByName(inputSelectColNames[i]) == Date.class) {
                throw new Exception("Featue " + inputSelectColNames[i] + "["
                        + inputTableMeta.getColTypeByName(inputSelectColNames[i])
                        + "] is discrete. Column type should be string, boolean, long");
            }
        }


        OdpsInputData trainSS = new OdpsInputData(inputTableName,inputPartitions,
                inputSelectColNames);

        if (trainSS.getRowSize() > MAX_DATA_ROW) {
            throw new Exception("Table " + inputTableName + " is over "
                    + MAX_DATA_ROW + " rows. not support yet");
        }

        // The model table has a single string column "col0".
        String[] colNames = new String[1];
        Class[] colTypes = new Class[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            colNames[i] = "col" + i;
            colTypes[i] = String.class;
        }

        String[] partitions = new String[]{"p=param","p=model"};
        OdpsOutputData modelSS = new OdpsOutputData(modelTableName, partitions, colNames, colTypes);

        // The metadata tag is written before the job runs. The UpliftModel constructor at the end
        // requires it and throws without it.
        setXLibMeta(option, modelTableName);

        // These keys are the parameters read by UpliftTrainTask.
        HashMap hm = new HashMap();
        String optionPara = XLibConstant.GSON.toJson(option);
        hm.put("inputTable",trainSS.toJson());
        hm.put("modelTable", modelSS.toJson());
        hm.put("trainParam", optionPara);



        int cpu = 100;
        int instanceCount = 1;
        // Estimates memory in MB as rows × cols × 20 bytes, then adds 2 per tree. For example,
        // 1,000,000 rows × 12 columns gives 240,000,000 / 1048576 ≈ 228, plus 200 for 100 trees is
        // 428, which the floor below raises to 1000.
        int mem = (int) (trainSS.getRowSize() * trainSS.getColSize() * 10L * 2L / 1024.0 / 1024.0) +  2* option.mTree;
        int MAX_MEM = 20480;
        if (mem < 1000) {
            mem = 1000;
        }
        // Over the ceiling the job is refused rather than clamped. For example, 10,000,000 rows ×
        // 120 columns needs about 22,888 MB, which throws.
        if( mem > MAX_MEM ){
            throw new Exception("Data is over 20G not support yet.");
        }
        if (jel != null) {
            jel.setInstanceNum(instanceCount);
        }

        String jobName = "uplift_rf_train";

        String[] calcResult = new String[1];
        MRJson jsonMR = MRJsonBuilder.getUpliftJson(jobName, "package://odps_xlib_mrd_c/rworker2",instanceCount,
                cpu, mem,"UpliftTrainTask",hm);

        Instance.TaskStatus result = null;
        // Blocks until the job ends. calcResult[0] is read as the failure reason.
        result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception("upliftRF train failed! Reason:" + calcResult[0]);
        }

        // Reloads the new table, which reads back the metadata and the param partition.
        return new UpliftModel(modelTableName);
    }


    /**
     * Tags the model table's metadata with model name uplift, which is what the UpliftModel
     * constructor checks for.
     */
    private static void setXLibMeta(UpliftOption optionC, String modelTableName) throws Exception {
        XLibMetaNode xmeta = new XLibMetaNode();
        xmeta.model = new XLibMetaModelNode();
        xmeta.model.name = XLibMetaModelNode.ModelName.uplift;
        String json = XLibConstant.GSON.toJson(xmeta);
        XLibMeta.setXlibMeta(modelTableName, json);
    }


    /**
     * Without appended columns, the job writes the two prediction columns straight into the output
     * table, optionally into a partition. With appended columns, it writes to a temp table, and
     * DataTools.appendColumns then merges the chosen input columns with the predictions into the
     * caller's table and partition.
     */
    public static void predict(String inputTableName, String[] inputPartitions, String[] appendColNames, UpliftModel model, String outputTableName, String outputPartition, int treeNum, JobEventListener jel)
            throws Exception {
        if (inputTableName == null || inputTableName.isEmpty()
                || outputTableName == null || outputTableName.isEmpty()
                || model.getModelTableName() == null
                || model.getModelTableName().isEmpty()) {
            throw new Exception(
                    "Input table, output table or model table is empty!");
        }
        // A treeNum above the model's tree count is rejected. For example, a 100-tree model with
        // treeNum 150 throws.
        if( treeNum > model.option.mTree) {
            throw new Exception("treeNum is out of range(0," + model.option.mTree +"]");
        }

        // Once output is redirected, this keeps the caller's target table. Because it is set only
        // after all checks pass, the catch block drops outputTableName only when that name is the
        // temp table.
        String predictOutputTableOld = null;

        OdpsTable tableAMeta = new OdpsTable(inputTableName);

        // These are the two prediction column names written by the job. Appended columns may not
        // reuse them.
        String LABELCOLNAME = "pr_y1_ct1";
        String PROBABILITYCOLNAME = "pr_y1_ct0";

        try {
            if (appendColNames != null && appendColNames.length != 0 ) {
                if( ! TableUtil.isTableContainCols(tableAMeta,appendColNames) ) {
                    throw new Exception(
                            "Appended columns is not in input table.");
                }

                if (TableUtil.isStrArrayContainStr(appendColNames, LABELCOLNAME) || TableUtil.isStrArrayContainStr(appendColNames, PROBABILITYCOLNAME)) {
                    throw new Exception("Appended column name conflicts with prediction column name. Prediction column name is "
                            + LABELCOLNAME + " or " + PROBABILITYCOLNAME + ".");
                }

                // The two prediction columns count toward the 1024-column limit. For example, 1023
                // appended columns gives 1025, which throws.
                if (appendColNames.length + 2 > 1024) {
                    throw new Exception("The number of appended column is out of max column limit.");
                }

                //write predictions to a temp table first
                predictOutputTableOld = outputTableName;
                outputTableName = XLibSession.getTempTableName();
            }

            // Only the model's feature columns are read from the input.
            OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputPartitions, model.option.mFeatures);
            OdpsInputData modelTableJson = new OdpsInputData(model.getModelTableName());
            if (inputTableJson.getRowSize() <= 0) {
                throw new Exception("input table is emtpy");
            }

            OdpsOutputData outputTableJson = null;
            String[] outColNames = null;

            // The partition is used here only on the direct path. On the append path the temp
            // table is unpartitioned and the partition goes to appendColumns instead.
            if (appendColNames == null || appendColNames.length == 0) {
                outColNames = new String[]{LABELCOLNAME,PROBABILITYCOLNAME};
                if (outputPartition == null || outputPartition.trim().isEmpty()) {
                    outputTableJson = new OdpsOutputData(outputTableName, outColNames, new Class[]{Double.class, Double.class});
                } else {
                    outputPartition = outputPartition.trim();
                    outputTableJson = new OdpsOutputData(outputTableName, new String[]{outputPartition}, outColNames, new Class[]{Double.class, Double.class});
                }
            } else {
                outColNames = new String[]{LABELCOLNAME, PROBABILITYCOLNAME};
                outputTableJson = new OdpsOutputData(outputTableName, outColNames, new Class[]{Double.class, Double.class});
            }

            // The instance count starts from ResourceEstimator on rows × cols × 10, is tripled
            // above 1000 rows, and is capped at 20000.
            int mapInstanceNum = ResourceEstimator.getInstanceNum(inputTableJson.getRowSize()
                    * inputTableJson.getColSize() * 10.0, false);

            if( inputTableJson.getRowSize() > 1000)
                mapInstanceNum *= 3;
            mapInstanceNum = mapInstanceNum > 20000 ? 20000 : mapInstanceNum;
            int cpu = 100;
            // Memory per instance is ceil(cols × rows × 20 / (instances × 1 MB)) + 200 + 5 per
            // tree, clamped to [4000, 13312]. For example, a small input with 100 trees gives
            // about 700, which is raised to 4000.
            int mem = (int) Math.ceil(inputTableJson.getColSize()
                    * inputTableJson.getRowSize() * 2L * 10.0
                    / (mapInstanceNum * 1024.0 * 1024.0)) + 200;
            mem += model.option.mTree*5;
            if(mem < 4000) {
                mem = 4000;
            }
            int max_mem = 13 * 1024;
            if( mem > max_mem ) {
                mem = max_mem;
            }
            if (jel != null) {
                jel.setInstanceNum(mapInstanceNum);
            }

            HashMap hm = new HashMap();
            hm.put("modelTable",modelTableJson.toJson());
            hm.put("inputTable", inputTableJson.toJson());
            hm.put("treeNum",treeNum);
            hm.put("outputTable",outputTableJson.toJson());
            // The partition key is sent only on the direct path, matching the descriptor built
            // above.
            if((appendColNames == null || appendColNames.length == 0) && !(outputPartition ==null || outputPartition.isEmpty()) )
                hm.put("outputTablePartition",outputPartition);

            String jobName = "uplift_rf_predict";
            MRJson jsonMR = MRJsonBuilder.getUpliftJson(jobName, "package://odps_xlib_mrd_c/rworker2",mapInstanceNum,
                    cpu,mem,"UpliftPredictTask",hm);

            String[] calcResult = new String[1];
            Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);

            boolean isSuccess = (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) ? true
                    : false;
            if( !isSuccess ) {
                throw new Exception(" " + calcResult[0]);
            }

            // The lists are positional: the input table with its partitions and appended names
            // comes first, then the temp table with no partition and the prediction columns.
            if(appendColNames != null && appendColNames.length != 0) {
                //append columns into odps table
                String[] appendInputTables = new String[]{inputTableName, outputTableName};
                List<String[]> allAppendNames = new ArrayList<String[]>();
                allAppendNames.add(appendColNames);
                allAppendNames.add(outColNames);
                List<String[]> inputPartitionsList = new ArrayList<String[]>();
                inputPartitionsList.add( inputPartitions );
                inputPartitionsList.add( null );

                DataTools.appendColumns(appendInputTables, allAppendNames, inputPartitionsList, false, predictOutputTableOld, outputPartition, jel);
                // The temp table is dropped only after the append succeeds.
                OdpsTable.dropTempTable(outputTableName);
            }
        } catch(Exception ex) {
            // The temp table is cleaned up on any failure after redirection, and the original
            // exception is rethrown.
            if(appendColNames != null && appendColNames.length != 0 && predictOutputTableOld != null){
                OdpsTable.dropTempTable(outputTableName);
            }
            throw ex;
        }
    }


    /**
     * Runs a single-instance 4000 MB job that writes one (feature, importance) row set, using up
     * to treeNum trees and optionally normalizing.
     */
    public static void importance(UpliftModel model, String outputTableName,
                               String outputPartition, int treeNum, boolean isNormalize, JobEventListener jel)
            throws Exception {
        if (outputTableName == null || outputTableName.isEmpty()
                || model.getModelTableName() == null
                || model.getModelTableName().isEmpty()) {
            throw new Exception("output table or model table is empty!");
        }
        if( treeNum > model.option.mTree) {
            throw new Exception("treeNum is out of range(0," + model.option.mTree +"]");
        }

        String[] colNames           = new String[]{"feature",
                "importance"};
        Class [] colTypes         = new Class[]{String.class,
                Double.class};
        String[] outPartition = null;
        // The output descriptor gets a partition only if the name is non-empty. The map below
        // always carries the raw value, even null or empty.
        if (outputPartition != null && !outputPartition.isEmpty()) {
            outPartition = new String[]{outputPartition};
        }

        OdpsOutputData outputTableData = new OdpsOutputData(outputTableName, outPartition, colNames, colTypes);
        OdpsInputData  modelTableJson = new OdpsInputData(model.getModelTableName());

        //estimate resource
        int mapInstanceNum = 1;
        int cpu = 100;
        int mem = 4000;
        if (jel != null) {
            jel.setInstanceNum(mapInstanceNum);
        }

        HashMap hm = new HashMap();
        hm.put("modelTable", modelTableJson.toJson());
        hm.put("outputTable",outputTableData.toJson());
        hm.put("outputTablePartition",outputPartition);
        hm.put("treeNum",treeNum);
        hm.put("isNormalize", isNormalize);


        String jobName = "uplift_rf_importance";
        MRJson jsonMR = MRJsonBuilder.getUpliftJson(jobName, "package://odps_xlib_mrd_c/rworker2",mapInstanceNum,
                cpu,mem,"UpliftVarImportanceTask",hm);

        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);

        boolean isSuccess = (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) ? true
                : false;

        if( !isSuccess ) {
            throw new Exception(" " + calcResult[0]);
        }
    }

    /**
     * Throws if the table lacks the uplift metadata tag.
     */
    public static UpliftModel loadModel(String tableName) throws Exception {
        return new UpliftModel(tableName);
    }
}
