/*
 * Trains and applies a Naive Bayes classifier on ODPS tables. Each public method checks its
 * arguments, packs table descriptions into a parameter map and runs a MapReduce executable,
 * blocking until it finishes. train writes model rows into the model table's data partition.
 * setConfPartAndMeta then writes one configuration row into the conf partition and records the
 * model name in the table metadata. loadModel and predict read that metadata back through
 * getModelNameAndValiVersion, and predict also reads the configuration, so a model table is only
 * usable after train has fully completed.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaFormatNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NaiveBayes extends DiscriminantAnalysis {

    /**
     * Partition that receives the single configuration row written by setConfPartAndMeta; the
     * training job itself writes model rows to DATA_PARTITION.
     */
    private static final String CONF_PARTITION = "pt=conf";
    private static final String DATA_PARTITION = "pt=000000";

    /**
     * Version tag stored in the model configuration; getModelNameAndValiVersion refuses meta
     * versions whose number exceeds 2.0.
     */
    public static final String MODEL_VERSION_TWO = "v2.0";

    /**
     * predict refuses models whose configuration lists more than this many features.
     */
    private static final int MAX_FEATURE_NUMBER = 1000;
    /**
     * Upper bound on the number of model-table rows that predict will load.
     */
    private static final int MAX_MODEL_SIZE = 10000000;

    /**
     * Returns a model handle only when the table's meta names an nvbayes model; any other name,
     * including the empty string returned when meta is missing, throws.
     */
    public static NaiveBayesModel loadModel(String modelTableName) throws Exception {
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        // getModelNameAndValiVersion returns "" rather than null when the meta has no model name,
        // so this null test passes and the nvbayes comparison below rejects the table.
        String modelName = getModelNameAndValiVersion(modelTableName);
        if (null == modelName) {
            throw new Exception("modelName in meta is null !");
        }
        if (!modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.nvbayes))) {
            throw new Exception(modelTableName + "  is not Naive Bayes Model , not suport !");
        }
        if (!modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.nvbayes))) {

            throw new Exception(modelTableName + "  is not Naive Bayes Model , not suport !");
        }
        return new NaiveBayesModel(modelTableName);
    }

    /**
     * Looks up the discriminant meta and returns the model name as a string, or "" when the meta,
     * its model node or the name is absent; a version newer than 2.0 throws instead.
     */
    public static String getModelNameAndValiVersion(String modelTableName) throws Exception {
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        XLibMetaNode xmeta = DiscriminantAnalysis.getDiscriminantModelMeta(modelTableName);
        if (null != xmeta && null != xmeta.model && null != xmeta.model.name) {
            // The version is only checked when it contains "v"; the text after the first "v" is
            // parsed as a number, so "v2.0" gives 2.0 and passes, while "v2.5" gives 2.5 and
            // throws.
            if (xmeta.model.ver != null && xmeta.model.ver.contains("v")) {
                double version = Double.parseDouble(xmeta.model.ver.split("v")[1]);
                if (version > 2.0) {
                    throw new Exception("Model is generalized by a new version of xlab");
                }
            }
            return String.valueOf(xmeta.model.name);
        }
        return "";
    }

    /**
     * @param inputTableName     inputTable/inputModel Name
     * @param inputPartitions    input Partions;
     * @param featureColNames    the names of featureColumns, column type: Long,Int,Boolean,Double; they are regarded as numeric columns
     * @param labelColName       Training data label column Name
     * @param modelTableName     Name of model table
     * @return the trained NaiveBayes model
     * @throws Exception call failed
     */

    public static NaiveBayesModel train(String inputTableName, String[] inputPartitions,
            String[] featureColNames, String labelColName,
            String modelTableName) throws Exception {
        // Passes null category columns, so every feature is numeric and training uses the
        // five-column numeric-only model schema; no listener is attached.
        return NaiveBayes.train(inputTableName, inputPartitions, null, featureColNames, labelColName, modelTableName, null);
    }

    public static NaiveBayesModel train(String inputTableName, String[] inputPartitions,
            String[] featureColNames, String labelColName,
            String modelTableName, JobEventListener jel) throws Exception {
        // Same as the overload above, but progress and instance counts are reported to jel.
        return train(inputTableName, inputPartitions, null, featureColNames, labelColName, modelTableName, jel);
    }

    /**
     * @param inputTableName     inputTable/inputModel Name
     * @param inputPartitions    input Partions;
     * @param categoryColNames   the names of category columns
     * @param numericColNames    the names of numeric columns, column type: Long,Int,Boolean,Double
     * @param labelColName       Training data label column Name
     * @param modelTableName     Name of model table
     * @return the trained NaiveBayes model
     * @throws Exception call failed
     */

    public static NaiveBayesModel train(String inputTableName, String[] inputPartitions, String[] categoryColNames,
            String[] numericColNames, String labelColName, String modelTableName, JobEventListener jel) throws Exception {
        // Validation runs in order: table names, numeric column types, category column existence,
        // presence of at least one feature, label name, then label/feature overlap and duplicates,
        // so the first failing rule decides the message.
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null!");
        }
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }

        // inputTable supplies column types; inputData is only used to confirm that the input is a
        // plain table.
        OdpsTable inputTable = new OdpsTable(inputTableName);
        OdpsInputData inputData = new OdpsInputData(inputTableName, true);
        if (inputData.getFormat() != OdpsDataFormat.TABLE) {
            throw new Exception("Type of " + inputTableName + " is  not table!");
        }
        Set<String> inputColSet = new LinkedHashSet<String>();
        // check input inputCol
        if (numericColNames != null) {
            for (String numericColumn : numericColNames) {
                // Each numeric column must resolve to Double, Long, Integer or Boolean; a column
                // missing from the table yields no matching class and also throws here.
                if (inputTable.getColClassByName(numericColumn) == Double.class
                        || inputTable.getColClassByName(numericColumn) == Long.class
                        || inputTable.getColClassByName(numericColumn) == Integer.class
                        || inputTable.getColClassByName(numericColumn) == Boolean.class) {
                } else {
                    throw new Exception("numericColNames only support  numeric column in this table!");

                }
            }
        }

        if (categoryColNames != null) {
            for (String cateColumn : categoryColNames) {
                // Category columns may have any type; a null class is taken to mean the column is
                // not in the table.
                if (inputTable.getColClassByName(cateColumn) == null) {
                    throw new Exception("categoryCol only support column in this table!");

                }
            }
        }

        if ((null == categoryColNames || categoryColNames.length == 0) && (null == numericColNames || numericColNames.length == 0)) {
            throw new Exception("input columns is null!");
        }
        // Replacing null arrays with empty ones lets the list code below run without null checks.
        if (categoryColNames == null) {
            categoryColNames = new String[0];
        }
        if (numericColNames == null) {
            numericColNames = new String[0];
        }
        if (null == labelColName || labelColName.isEmpty()) {
            throw new Exception("labelColName is null!");
        }
        List<String> cateColList = Arrays.asList(categoryColNames);
        List<String> numericColList = Arrays.asList(numericColNames);

        if (cateColList.contains(labelColName) || numericColList.contains(labelColName)) {
            throw new Exception("error：labelColName is contained by featureColNames!");
        }
        // inputColSet keeps insertion order: label, then numeric columns, then category columns.
        // This order decides the read order of the input and the "columnNames" sent to the job.
        inputColSet.add(labelColName);
        inputColSet.addAll(numericColList);
        inputColSet.addAll(cateColList);
        // Duplicates shrink the set, for example numeric {a,b}, category {b}, label y gives the
        // set {y,a,b} of size 3 against an expected 4, so training stops.
        if (inputColSet.size() != cateColList.size() + numericColList.size() + 1) {
            throw new Exception("error：there are duplicate values in featureCols and labelCol!");
        }

        // The label's own column class becomes the type of the model's valLabel column.
        Class labelColType = inputTable.getColClassByName(labelColName);
        if (null == labelColType) {
            throw new Exception("type of " + labelColName + " is null!");
        }

        String[] modelTableColNames;
        Class[] modelTableType;
        // categoryColNames is non-null here, so an empty array selects the five-column
        // numeric-only schema. Otherwise seven columns are added for category values and their
        // probabilities. predict later recognises a numeric-only model by this column count of
        // five.
        if (categoryColNames == null || categoryColNames.length == 0) {
            modelTableType = new Class[]{labelColType, Double.class, String.class, Double.class,
                    Double.class};
            modelTableColNames = new String[]{"valLabel", "pLabel", "nameFeature", "mean",
                    "variance"};
        } else {
            modelTableType = new Class[]{labelColType, Double.class, String.class, Double.class,
                    Double.class, Double.class, Long.class, Boolean.class, String.class, Date.class, Double.class, Long.class};
            modelTableColNames = new String[]{"valLabel", "pLabel", "nameFeature", "mean",
                    "variance", "DoubleValue", "LongValue", "BooleanValue", "StringValue", "DateValue", "Probability", "ValueIndex"};
        }
        // Only the label and feature columns are read from the given partitions, and at least two
        // rows are required.
        OdpsInputData sourceTableData = new OdpsInputData(inputTableName, inputPartitions, inputColSet.toArray(new String[0]));
        if (sourceTableData.getRowSize() <= 1) {
            throw new Exception("there are not enough data to train");
        }
        // Calculate MapReduceInstanceNum
        double needMem = (sourceTableData.getColSize() * sourceTableData.getRowSize()) * 8L;
        int instanceCount = ResourceEstimator.getInstanceNum(needMem, true);
        // One reducer per category column plus one, capped at 20: 4 category columns give 5
        // reducers, and 30 give 20.
        int reduceInstanceCount = Math.min(cateColList.size() + 1, 20);
        Map map = new HashMap();
        map.put("instanceCount", instanceCount);
        String sourceTableJsonStr = sourceTableData.toJson();
        map.put("InputTable", sourceTableJsonStr);
        map.put("NaiveBayesCateColSize", cateColList.size());
        map.put("columnNames", XLibConstant.GSON.toJson(inputColSet));
        // The ODPS type name is remapped for the executable, bigint to long and boolean to short;
        // other names pass through unchanged.
        String labelClass = inputTable.getColTypeByName(labelColName);
        if (labelClass.equals("bigint")) { //bigint ==> long
            labelClass = "long";
        }
        if (labelClass.equals("boolean")) { //boolean ==> short
            labelClass = "short";
        }
        map.put("labelClass", labelClass);
        map.put("NumericColumnNumber", numericColList.size());
        boolean numericOnly = false;
        // NumericOnly is true exactly when the five-column schema was chosen above, so the job and
        // the output schema agree.
        if (cateColList.size() == 0) { // only numeric feature columns
            numericOnly = true;
        }
        map.put("NumericOnly", numericOnly);
        // The job writes its rows into DATA_PARTITION of the model table, using the schema chosen
        // above.
        String resultTableJsonStr = new OdpsOutputData(modelTableName, new String[]{DATA_PARTITION}, modelTableColNames,
                modelTableType).toJson();
        map.put("OutTable", resultTableJsonStr);
        map.put("dataPartName", DATA_PARTITION);
        map.put("reducerInstanceCount", reduceInstanceCount);
        String jobName = "xlabNaiveBayesTrain";
        String uri = "package://odps_xlib_mrd_b/xlab_naivebayes_exe";
        MRJson jsonMR = MRJsonBuilder.getNBMRJson(jobName, instanceCount, reduceInstanceCount, uri, map);
        // One-slot holder filled by syncExec, whose content becomes the exception message when the
        // job fails.
        String[] calcResult = new String[1];
        if (jel != null) {
            // The listener is told the combined mapper and reducer count before the blocking run
            // starts.
            jel.setInstanceNum(instanceCount + reduceInstanceCount);
        }
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new RuntimeException(calcResult[0]);
        }
        // The configuration and meta are written only after the job succeeds; without them
        // loadModel and predict reject the table.
        setConfPartAndMeta(inputColSet, labelColName, modelTableColNames, modelTableName, modelTableType);
        return new NaiveBayesModel(modelTableName);
    }

    /**
     * Removes the label from the caller's set, leaving the features in numeric-then-category
     * order. It stores their count and names as configuration text in column index 2 (nameFeature)
     * of one otherwise all-null row in CONF_PARTITION. It then records the table format and the
     * nvbayes model name in the table meta.
     */
    private static void setConfPartAndMeta(Set<String> inputColSet, String labelColName, String[] modelTableColNames, String modelTableName, Class[] modelTableType) throws Exception {
        ArrayList<Object[]> cmRecords = new ArrayList<Object[]>();
        // This mutates the set passed in by train, which is not used again afterwards.
        inputColSet.remove(labelColName);
        String strConf = DiscriminantAnalysisModelConfig.write2gson(MODEL_VERSION_TWO, inputColSet.size(), inputColSet.toArray(new String[0]));
        Object[] cobj = new Object[modelTableColNames.length];
        for (int i = 0; i < modelTableColNames.length; i++) {
            if (i == 2) {
                cobj[i] = strConf;
            } else {
                cobj[i] = null;
            }
        }
        ArrayList<TableWriterInfo> vWriterInfos = new ArrayList<TableWriterInfo>();
        cmRecords.add(cobj);
        TableWriterInfo ctableWriterInfo = new TableWriterInfo();
        ctableWriterInfo.setPartition(CONF_PARTITION);
        ctableWriterInfo.setMRecords(cmRecords);
        vWriterInfos.add(ctableWriterInfo);
        TableWriterTool.write(modelTableName, modelTableColNames, modelTableType, vWriterInfos, 0, 1);
        XLibMetaModelNode.ModelName modelName = XLibMetaModelNode.ModelName.nvbayes;
        //set model meta info
        XLibMetaNode xmeta = new XLibMetaNode();
        xmeta.format.type = XLibMetaFormatNode.FormatType.table;
        xmeta.model = new XLibMetaModelNode();
        xmeta.model.name = modelName;
        XLibMeta.setXlibMeta(modelTableName, XLibConstant.GSON.toJson(xmeta));
    }

    /**
     * @param inputTableName     name of input table
     * @param inputPartitions    name of the partition in input table (pass null if table is not partitioned)
     * @param model              model
     * @param outputTableName    name of the output table
     * @param appendColNames     names of the columns to be appended from inputTable
     * @param outputPartition    name of the partition in outputTable
     */
    public static void predict(String inputTableName, String[] inputPartitions,
            NaiveBayesModel model, String outputTableName, String[] appendColNames,
            String outputPartition)
            throws Exception {
        // A null model is rejected here because its table name is needed for delegation; the
        // listener is left null.
        if (null == model) {
            throw new Exception(" model[NaiveBayesModel] is null!");
        }
        predict(inputTableName, inputPartitions, model.getModelTableName(), outputTableName,
                appendColNames, outputPartition, null);
    }

    public static void predict(String inputTableName, String[] inputPartitions,
            String modelTableName, String outputTableName, String[] appendColNames,
            String outputPartition, JobEventListener jel) throws Exception {


        // Model identity is checked before any input or output argument, so a wrong model table
        // fails first.
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        String modelName = getModelNameAndValiVersion(modelTableName);
        if (null == modelName || modelName.isEmpty()) {
            throw new Exception("modelName in meta is null !");
        }

        if (!modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.nvbayes))) {

            throw new Exception(modelTableName + "  is not Naive Bayes Model , not suport !");
        }

        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }

        // The input must be an ordinary table and must not itself be a model table.
        String inputTableType = getTableType(inputTableName);
        if (!inputTableType.equals("table")) {
            throw new Exception("Type of " + inputTableName + " is " + inputTableType
                    + ", not table!");
        }
        if (isModelTable(inputTableName)) {
            throw new Exception(inputTableName + " is not common table!");
        }

        String modelTableType = getTableType(modelTableName);
        if (!modelTableType.equals("table")) {
            throw new Exception("Type of " + modelTableName + " is " + modelTableType
                    + ", not table!");
        }
        // A null or empty append list becomes an empty array, which yields an output holding only
        // the conclusion column.
        if (null == appendColNames || appendColNames.length <= 0) {
            appendColNames = new String[0];
        }
        checkParam(inputTableName, modelTableName, outputTableName);

        OdpsTable inTable = new OdpsTable(inputTableName);
        String[] colNames = inTable.getColNames();
        Class[] colTypes = inTable.getTypes();

        if (null == colNames || colNames.length == 0) {
            throw new Exception("inputTableName's column number is zero!");
        }

        if (null == colTypes) {
            throw new Exception("inputTableName's column type is null!");
        }

        if (isRepeat(colNames)) {
            throw new Exception("inputTableName's column is repeat!");
        }

        // The configuration is the row that setConfPartAndMeta wrote into the conf partition, and
        // it lists the feature names in training order.
        DiscriminantAnalysisModelConfig modelConf = DiscriminantAnalysisModelConfig.readByGson(modelTableName);

        if (null == modelConf) {
            throw new Exception("modelConf is null!");
        }
        if (modelConf.featuresSize <= 0) {
            throw new Exception("model feature number is zero!");
        }
        if (colNames.length < modelConf.featuresSize) {
            throw new Exception("inputTableName column number less then model feature number!");
        }
        if (modelConf.featuresList == null || modelConf.featuresList.length == 0) {
            throw new Exception("model features is null!");
        }

        String[] features = modelConf.featuresList;

        List<String> inputDataColList = Arrays.asList(colNames);
        List<String> featureList = Arrays.asList(features);
        // Every model feature must appear among the input columns by exact name; extra input
        // columns are allowed.
        if (!inputDataColList.containsAll(featureList)) {
            throw new Exception(" inputTableName column not contain model feature column!");
        }

        Set<String> inputColSet = new LinkedHashSet<String>();
        List<String> appendList = new ArrayList<String>();

        appendList = Arrays.asList(appendColNames);
        if (!(inputDataColList.containsAll(appendList))) {
            throw new Exception(" inputTableName column not contain append column!");
        }
        // Features come first, then append columns that are not already features. appendID gives
        // each append column's position in that combined order, for example features [a,b] and
        // append [c,a] give [a,b,c] and appendID [2,0].
        inputColSet.addAll(featureList);
        inputColSet.addAll(appendList);
        List<Integer> appendID = new LinkedList<Integer>();
        inputDataColList = new ArrayList<String>();
        inputDataColList.addAll(inputColSet);
        for (String appendColumn : appendList) {
            appendID.add(inputDataColList.indexOf(appendColumn));
        }

        // The feature-count limit is only checked after the column checks have passed.
        if (features.length > MAX_FEATURE_NUMBER) {
            throw new Exception("number of feature is too large, only support" + MAX_FEATURE_NUMBER + " feature !");
        }

        // Only feature and append columns are read, and an input with zero rows is rejected.
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, inputColSet.toArray(new String[0]));
        if (null == inputTableData || inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }
        String inputTableJsonStr = inputTableData.toJson();

        // Model rows are read from the data partitions returned for the model table, which keeps
        // the configuration row out of the model data.
        String[] modelDataPartitons = GetModelDataPartitons(modelTableName);
        OdpsInputData modelTableData = new OdpsInputData(modelTableName, modelDataPartitons);
        if (null == modelTableData || modelTableData.getRowSize() <= 0) {
            throw new Exception(modelTableName + " does not have data!");
        }

        if (modelTableData.getRowSize() > MAX_MODEL_SIZE) {
            throw new Exception(modelTableName + " model is too huge, it's size is more than " + MAX_MODEL_SIZE);
        }
        String modelTableJsonStr = modelTableData.toJson();
        // Output columns are the append columns prefixed "t0_" with their input types, followed by
        // one conclusion column whose type comes from getClassType on the model table.
        String[] outputColNames = new String[appendColNames.length + 1];
        Class[] outputColTypes = new Class[appendColNames.length + 1];

        for (int i = 0; i < appendColNames.length; i++) {
            outputColNames[i] = "t0_" + appendColNames[i];
            outputColTypes[i] = inTable.getColClassByName(appendColNames[i]);
        }
        // The conclusion column is named "conclusion" when nothing is appended and "t1_conclusion"
        // otherwise.
        if (appendColNames.length == 0) {
            outputColNames[appendColNames.length] = "conclusion";
        } else {
            outputColNames[appendColNames.length] = "t1_conclusion";
        }
        outputColTypes[appendColNames.length] = getClassType(modelTableName);

        OdpsTable modelTable = new OdpsTable(modelTableName);
        OdpsOutputData outputTableData = null;
        // The output partition is used only when it is non-null and non-empty; otherwise the
        // output table is written without a partition.
        if (null != outputPartition && !outputPartition.isEmpty()) {
            outputTableData = new OdpsOutputData(outputTableName,
                    new String[]{outputPartition}, outputColNames, outputColTypes);
        } else {
            outputTableData = new OdpsOutputData(outputTableName, outputColNames, outputColTypes);

        }
        if (null == outputTableData) {
            throw new Exception("outputTableJson is null!");
        }
        // The instance count comes from an estimate over both the input data and the model data.
        DiscriminantMRResourceEstimater.DiscriminantMRResource rec = DiscriminantMRResourceEstimater.calc(inputTableData, modelTableData, "table");
        if (null == rec) {
            throw new Exception(" DiscriminantMRResource is null!");
        }

        int instanceCount = rec.instanceCount;
        int usageMemory = rec.usageMemory;
        String uri = "package://odps_xlib_mrd_b/xlab_naivebayes_exe";
        if (null == uri) {
            throw new Exception(" XLibExecutableJobUri.uriNaiveBayes is null!");
        }

        Map map = new HashMap();
        map.put("instanceCount", instanceCount);
        map.put("InputTable", inputTableJsonStr);
        map.put("ModelTable", modelTableJsonStr);
        map.put("featureColumns", XLibConstant.GSON.toJson(featureList));
        map.put("appendColIds", XLibConstant.GSON.toJson(appendID));
        // The label type is read back from the model's valLabel column and remapped the same way
        // as in training, so both jobs see the same type name.
        String labelColType = modelTable.getColTypeByName("valLabel");
        if (labelColType.equals("bigint")) { //bigint ==> long
            labelColType = "long";
        }
        if (labelColType.equals("boolean")) { //boolean ==> short
            labelColType = "short";
        }
        map.put("labelColType", labelColType);
        // A model trained without category columns has the five-column schema.
        boolean numericOnly = modelTable.getColNames().length == 5;
        map.put("NumericOnly", numericOnly);
        String resultTableJsonStr = outputTableData.toJson();
        map.put("OutputTable", resultTableJsonStr);
        String jobName = "xlabNaiveBayesPredict";
        // The listener receives the mapper count before the blocking prediction run starts.
        if (jel != null) {
            jel.setInstanceNum(instanceCount);
        }
        // A single-stage prediction job is run; on failure the message placed in calcResult is
        // appended to the exception text.
        MRJson jsonMR = MRJsonBuilder.getNBPredictMRJson(jobName, instanceCount, uri, map);
        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
        }
    }
}
