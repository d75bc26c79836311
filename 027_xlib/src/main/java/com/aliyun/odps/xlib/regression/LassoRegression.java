/*
 * Trains and applies a Lasso regression model on ODPS tables through static entry points that
 * check inputs, collect job parameters and start distributed jobs. Training goes through
 * TrainHelper, which gathers feature, label, regularization and iteration settings into one
 * key-value parameter set. It then checks that feature and label row counts match, sets up the
 * model table with its metadata tag, and runs an MPI job. Prediction goes through PredictHelper,
 * which must load the model config before checking features, because that check needs the stored
 * format and feature list; it then sets up the output and runs a map job. When reserved columns
 * are requested, predictions go to a temporary table first and are then joined with the chosen
 * input columns into the real output table.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaFormatNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LassoRegression {

    private static final int SUPPORTED_MAX_LABEL_NUM_TRAIN = 500;
    private static final int SUPPORTED_MAX_LABEL_NUM_PREDICT = 500;
    private static final int SUPPORTED_MAX_LABEL_STR_LENGTH = 128;
    /**
     * Only this limit is enforced in setCommon: a maxIter of 10000 is accepted, while 10001 makes
     * training throw.
     */
    private static final int SUPPORTED_MAX_ITER = 10000;

    // toolkit
    public static LassoRegressionModel loadModel(String modelTableName) throws Exception {
        // check model
        if (!isLassoRegressionModel(modelTableName)) {
            throw new Exception("table " + modelTableName + " not logistic regression model");
        }

        // The model object is built only after the metadata check passes, and is built from the
        // table name alone.
        return new LassoRegressionModel(modelTableName);
    }

    /**
     * Entry point that takes a listener; features come from the matrix table when
     * featuresMatrixTableName is non-empty, and from selectedFeaturesColsName of the input table
     * otherwise.
     */
    public static void train(String inputTableName, String[] selectedInputPartitions,
                             String[] selectedFeaturesColsName, String labelColName,
                             String goodValue, String featuresMatrixTableName,
                             String modelTableName, Integer maxIter, Double epsilon,
                             String regularizedType, Double regularizedLevel, JobEventListener jel) throws Exception {
        if (goodValue == null || goodValue.isEmpty()) {
            goodValue = "";
        }

        trainImplement(inputTableName, selectedInputPartitions,
                selectedFeaturesColsName, labelColName, featuresMatrixTableName,
                modelTableName, maxIter, epsilon, regularizedType, regularizedLevel, jel);
        return;
    }

    /**
     * Reads the JSON metadata attached to the table, parses it into a node and decides from that
     * node alone, without reading any model rows.
     */
    public static boolean isLassoRegressionModel(String modelTableName) throws Exception {
        XLibMetaNode xmeta = LassoModelMetaManager.getLassoRegressionModelMeta(modelTableName);
        return LassoModelMetaManager.isLassoRegressionModel(xmeta);
    }

    /**
     * Forwards to predictImplement with the listener; reservedColsName selects input columns that
     * are copied next to each prediction in the output.
     */
    public static void predict(String inputTableName, String[] selectedInputPartitions,
                               String featuresMatrixTableName, String modelTableName,
                               String outputTableName, String outputPartition, Boolean outputProbability,
                               String labelValueToPredict, String[] reservedColsName, JobEventListener jel) throws Exception {
        predictImplement(inputTableName, selectedInputPartitions, featuresMatrixTableName,
                modelTableName, outputTableName, outputPartition, outputProbability, reservedColsName, jel);
        return;
    }

    /**
     * Dense training: features are the named columns of the input table, and no matrix table or
     * listener is used.
     */
    public static LassoRegressionModel train(String inputTableName, String[] inputPartitions,
                                             String[] featureColNames, String labelColName,
                                             String modelTableName, Integer maxIter,
                                             Double epsilon, String regularizedType, Double regularizedLevel) throws Exception {
        trainImplement(inputTableName, inputPartitions, featureColNames, labelColName, null,
                modelTableName, maxIter, epsilon, regularizedType, regularizedLevel, null);
        return new LassoRegressionModel(modelTableName);
    }

    /**
     * Sparse training: features come from the matrix table, and only the label comes from
     * labelTableName, so both must have the same row count or checkInput throws.
     */
    public static LassoRegressionModel trainSparse(String featureMatrixName, String labelTableName,
                                                   String[] labelPartitions, String labelColName,
                                                   String modelTableName, Integer maxIter,
                                                   Double epsilon, String regularizedType, Double regularizedLevel) throws Exception {
        trainImplement(labelTableName, labelPartitions, null, labelColName, featureMatrixName,
                modelTableName, maxIter, epsilon, regularizedType, regularizedLevel, null);
        return new LassoRegressionModel(modelTableName);
    }

    /**
     * Table prediction; appendColNames become the reserved columns, so a non-empty array sends the
     * results through a temporary table.
     */
    public static void predict(String inputTableName, String[] inputPartitions,
                               LassoRegressionModel model, String outputTableName, String outputPartition,
                               String[] appendColNames) throws Exception {
        predictImplement(inputTableName, inputPartitions, null, model.getModelTableName(), outputTableName,
                outputPartition, null, appendColNames, null);
        return;
    }

    /**
     * Matrix prediction has no input table and no reserved columns, so the results are written
     * straight to the output table.
     */
    public static void predictSparse(String featureMatrixName, LassoRegressionModel model,
                                     String outputTableName, String outputPartition) throws Exception {
        predictImplement(null, null, featureMatrixName, model.getModelTableName(),
                outputTableName, outputPartition, null, null, null);
        return;
    }

    /**
     * The order matters: checkInput needs both featuresData and targetData, so it runs after
     * setFeatures and setTarget.
     */
    static void trainImplement(String inputTableName, String[] selectedInputPartitions,
                               String[] selectedFeaturesColsName, String labelColName,
                               String featuresMatrixTableName, String modelTableName,
                               Integer maxIter, Double epsilon, String regularizedType, Double regularizedLevel,
                               JobEventListener jel) throws Exception {

        TrainHelper trainObj = new TrainHelper();
        trainObj.setFeatures(inputTableName, selectedInputPartitions, selectedFeaturesColsName, featuresMatrixTableName);
        trainObj.setTarget(inputTableName, selectedInputPartitions, labelColName, jel);
        trainObj.setRegularization(regularizedType, regularizedLevel);
        trainObj.setCommon(maxIter, epsilon);
        trainObj.checkInput();

        // Model table setup and metadata tagging run only after every check above has passed, so
        // invalid input leaves no tagged model table behind.
        trainObj.setModel(modelTableName);
        trainObj.run(jel);
    }

    static void predictImplement(String inputTableName, String[] selectedInputPartitions,
                                 String featuresMatrixTableName, String modelTableName,
                                 String outputTableName, String outputPartition, Boolean outputProbability,
                                 String[] reservedColsName, JobEventListener jel) throws Exception {
        // check data and set some variable

        PredictHelper predictObj = new PredictHelper();
        // setModel must come first, because setFeatures reads modelConf.format, featuresList and
        // featuresSize, which setModel loads.
        predictObj.setModel(modelTableName);
        predictObj.setFeatures(inputTableName, selectedInputPartitions, featuresMatrixTableName);
        // Both the input table and the matrix name are passed, so that reserved columns can later
        // be read back from the original input.
        predictObj.setOutput(outputTableName, outputPartition, outputProbability, inputTableName,
                selectedInputPartitions, featuresMatrixTableName, reservedColsName);
        // run starts the job and then, if requested, merges the reserved columns; an exception
        // from the job stops the merge.
        predictObj.run(jel);
    }

    /**
     * Writes and reads the metadata that marks a table as a Lasso model, stored as Gson-serialized
     * JSON.
     */
    private static class LassoModelMetaManager {
        public static void setLassoRegressionModelMeta(String modelTableName) throws Exception {
            XLibMetaNode xmeta = new XLibMetaNode();
            // The format type is always set to table here, whichever feature source was used in
            // training.
            xmeta.format.type = XLibMetaFormatNode.FormatType.table;
            xmeta.model = new XLibMetaModelNode();
            xmeta.model.name = XLibMetaModelNode.ModelName.lasso;
            XLibMeta.setXlibMeta(modelTableName, XLibConstant.GSON.toJson(xmeta));
        }

        public static XLibMetaNode getLassoRegressionModelMeta(String modelTableName) throws Exception {
            String xmetaJson = XLibMeta.getXlibMeta(modelTableName);
            return XLibConstant.GSON.fromJson(xmetaJson, XLibMetaNode.class);
        }

        public static boolean isLassoRegressionModel(XLibMetaNode xmeta) throws Exception {
            // A missing node, format, format type, model or model name counts as not a Lasso model
            // rather than as an error; only the model name then decides the result.
            if (xmeta == null || xmeta.format == null ||
                    xmeta.format.type == null || xmeta.model == null || xmeta.model.name == null) {
                return false;
            } else {
                if (xmeta.model.name == XLibMetaModelNode.ModelName.lasso) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Checks that every selected name exists in the table and has a numeric type, and throws on
     * the first name that fails.
     */
    private static void checkFeatures(String inputTableName, String[] selectedFeaturesColsName) throws Exception {
        OdpsTable featuresTable = new OdpsTable(inputTableName);
        List<Column> featuresCols = featuresTable.getColumns();
        // If the table has two columns with the same name, the later column's type is the one
        // kept.
        Map<String, OdpsType> featuresColMap = new HashMap<String, OdpsType>();
        for (int i = 0; i < featuresCols.size(); i++) {
            Column col = featuresCols.get(i);
            featuresColMap.put(col.getName(), col.getType());
        }

        // Names are matched exactly, and duplicates in the selection are each checked again rather
        // than rejected.
        for (int i = 0; i < selectedFeaturesColsName.length; i++) {
            if (!featuresColMap.containsKey(selectedFeaturesColsName[i])) {
                throw new Exception("feature " + selectedFeaturesColsName[i] + " not exist in table " + inputTableName);
            }
            OdpsType colType = featuresColMap.get(selectedFeaturesColsName[i]);
            // Boolean counts as numeric here, together with bigint and double; strings and other
            // types are rejected.
            if (colType != OdpsType.BOOLEAN && colType != OdpsType.BIGINT && colType != OdpsType.DOUBLE) {
                throw new Exception("type of feature " + selectedFeaturesColsName[i] + " not numeric(boolean|bigint|double)");
            }
        }
    }

    /**
     * Collects training parameters and runs the MPI training job; its setters must run before
     * checkInput, setModel and run, which use the data fields they fill.
     */
    private static class TrainHelper {
        /**
         * Key-value pairs handed to the executor through toKVPairString; an optional setting that
         * is left out is simply never put.
         */
        private MPIJobParametersTool paramsBd = null;

        /**
         * Set by setFeatures and setTarget; checkInput and run dereference both fields, so those
         * setters must succeed first.
         */
        private OdpsInputData featuresData = null;
        private OdpsInputData targetData = null;

        private TrainHelper() {
            paramsBd = new MPIJobParametersTool();
        }

        private void setFeatures(String inputTableName, String[] selectedInputPartitions,
                                 String[] selectedFeaturesColsName, String featuresMatrixTableName)
                throws Exception {
            // Matrix mode wins whenever a non-empty matrix table name is given, and any selected
            // column names are then ignored.
            if (featuresMatrixTableName != null && featuresMatrixTableName.length() > 0) {
                featuresData = new OdpsInputData(featuresMatrixTableName, true);
                // Matrix mode sends the serialized source, its storage type in lowercase and its
                // column count as the feature size.
                paramsBd.put("featuresTableName", featuresData.toJson());
                paramsBd.put("featuresType", featuresData.getType().toLowerCase());
                paramsBd.put("featuresSize", String.valueOf(featuresData.getColSize()));
            } else {
                // Table mode needs both an input table and at least one feature column, otherwise
                // it throws.
                if (inputTableName == null || inputTableName.length() <= 0 ||
                        selectedFeaturesColsName == null || selectedFeaturesColsName.length <= 0) {
                    throw new Exception("logistic regression train: no features");
                } else {
                    // The caller's array is lowercased in place, so the caller sees the changed
                    // names after the call.
                    for (int i = 0; i < selectedFeaturesColsName.length; i++) {
                        selectedFeaturesColsName[i] = selectedFeaturesColsName[i].toLowerCase();
                    }
                    checkFeatures(inputTableName, selectedFeaturesColsName);
                    featuresData = new OdpsInputData(inputTableName, selectedInputPartitions, selectedFeaturesColsName);
                    paramsBd.put("featuresTableName", featuresData.toJson());
                    // Builds a comma list; for example {"Age","Income"}, already lowercased,
                    // becomes "age,income". The array is known to be non-empty here, so index 0 is
                    // safe.
                    StringBuilder featuresColsNameSbd = new StringBuilder();
                    featuresColsNameSbd.append(selectedFeaturesColsName[0]);
                    for (int i = 1; i < selectedFeaturesColsName.length; i++) {
                        featuresColsNameSbd.append("," + selectedFeaturesColsName[i]);
                    }
                    paramsBd.put("featuresColsName", featuresColsNameSbd.toString());
                }
            }
            // Runs in both modes, so an empty matrix table or empty selected partitions throws.
            if (featuresData.getRowSize() <= 0) {
                throw new Exception("features table is empty");
            }
        }

        private void setTarget(String inputTableName, String[] selectedInputPartitions,
                               String labelColName, JobEventListener jel) throws Exception {
            // Both the label table and the label column are required, even in sparse mode, where
            // the label table differs from the feature table.
            if (inputTableName == null || inputTableName.length() == 0
                    || labelColName == null || labelColName.length() == 0) {
                throw new Exception("logistic regression train: no label");
            }
            // The label name is lowercased before the type lookup and is stored in that form in
            // the parameters.
            labelColName = labelColName.toLowerCase();
            XLibSession.getTempTableName();
            EmptyJobEventListener tmpJel = null;
            if (jel != null){
                tmpJel = new EmptyJobEventListener();
            }

            // The label type is compared as a lowercase type-name string, so only "double" and
            // "bigint" pass.
            String targetColType = new OdpsTable(inputTableName).getColTypeByName(labelColName);
            if (!targetColType.equals("double") &&
                    !targetColType.equals("bigint")) {
                throw new Exception("logistic regression train: only support bigint or double type.");
            }

            // The label is read from the same table and partitions that were passed in, restricted
            // to that single column.
            targetData = new OdpsInputData(inputTableName, selectedInputPartitions, new String[]{labelColName});
            paramsBd.put("targetTableName", targetData.toJson());
            paramsBd.put("targetColName", labelColName);
            paramsBd.put("targetColType", targetColType);

            // An empty label source throws even when the features are non-empty.
            if (targetData.getRowSize() <= 0) {
                throw new Exception("label table is empty");
            }
        }

        /**
         * The whole block is skipped when the type is null or empty or the level is null; for
         * example ("l3", null) passes without any error.
         */
        private void setRegularization(String regularizedType, Double regularizedLevel) throws Exception {
            if (regularizedType != null && regularizedType.length() > 0 && regularizedLevel != null) {
                if (!regularizedType.equals("l1") && !regularizedType.equals("l2")) {
                    throw new Exception("only l1 and l2 regularized logistic be supported");
                }
                // A level of zero or below keeps the type check but adds nothing, so ("l1", 0.0)
                // trains with no regularization parameters.
                if (regularizedLevel > 0.0) {
                    paramsBd.put("regularizedType", regularizedType);
                    paramsBd.put("regularizedLevel", String.valueOf(regularizedLevel));
                }
            }
        }

        private void setCommon(Integer maxIter, Double epsilon) throws Exception {
            // A null or non-positive maxIter is left out; for example 0 adds no parameter and
            // 20000 throws.
            if (maxIter != null && maxIter > 0) {
                if (maxIter > SUPPORTED_MAX_ITER) {
                    throw new Exception("maxIter should less than " + SUPPORTED_MAX_ITER);
                } else {
                    paramsBd.put("maxIter", String.valueOf(maxIter));
                }
            }
            // Epsilon is sent only when it is strictly positive, so null, 0.0 and negative values
            // are all left out.
            if (epsilon != null && epsilon > 0.0) {
                paramsBd.put("epsilon", String.valueOf(epsilon));
            }
        }

        private void checkInput() throws Exception {
            // Feature and label sources must have the same number of rows; for example 1000
            // feature rows with 999 label rows throws.
            if (featuresData.getRowSize() != targetData.getRowSize()) {
                throw new Exception("row number of features and label not equal");
            }
        }

        private void setModel(String modelTableName) throws Exception {
            if (modelTableName == null || modelTableName.length() == 0) {
                throw new Exception("no modelTableName for logistic regression train");
            }

            // Refuses to overwrite: training always needs a new table name.
            if (OdpsTable.exists(modelTableName)) {
                throw new Exception("model table " + modelTableName + " already exists");
            }

            // The model table has two partitions: "part=conf" holds the JSON config that
            // readLassoModelConfig reads from the first column, and "part=data" holds the
            // values read by PredictHelper.setModel from column index 1 ("label_1").
            String[] modelPartitions = {"part=conf", "part=data"};
            // Column 0 holds a string and column 1 a double, and these positions match how
            // readLassoModelConfig and PredictHelper.setModel read them.
            String[] modelColsName = {"model_info", "label_1"};
            Class[] modelColsClass = {String.class, Double.class};
            OdpsOutputData modelData = new OdpsOutputData(modelTableName, modelPartitions,
                    modelColsName, modelColsClass);

            // The job gets the serialized output description, which includes both partitions.
            paramsBd.put("modelTableName", modelData.toJson());

            // The metadata is written before the job runs, so from then on isLassoRegressionModel
            // accepts the table.
            LassoModelMetaManager.setLassoRegressionModelMeta(modelTableName);
        }

        private void run(JobEventListener jel) throws Exception {
            String method = "lasso";
            int cpu = 100;
            String uri = "package://odps_xlib_mpid_b/mpi_lasso_exe";
            // An empty environment map is passed to the executor.
            Map mapEnv = new HashMap();

            // Estimates the job memory in bytes. Sparse: 16 per non-zero, 800 per column and 8 per
            // row; with 5000 non-zeros, 10 columns and 1000 rows that is 80000+8000+8000=96000.
            // Dense: 8 per cell plus 800 per column; with 1000 rows and 10 columns that is
            // 80000+8000=88000.
            double needMem;
            if (featuresData.getType().equals("sparse")) {
                needMem = featuresData.getNonZero() * 16L +
                        featuresData.getColSize() * 8L * 100L +
                        featuresData.getRowSize() * 8L;
            } else {
                needMem = featuresData.getRowSize() * featuresData.getColSize() * 8L +
                        featuresData.getColSize() * 8L * 100L;
            }
            // Turns the byte estimate into an instance count and a memory value per instance.
            MPICoresCalc.Resource resource = MPICoresCalc.adaptCalc(needMem);
            // Keeps the instance count at or below the row count; for example a suggested 50
            // instances over 30 rows becomes 30.
            resource.instance = (int) Math.min(resource.instance, featuresData.getRowSize());
            // Checks the final instance count against the estimate, after the cap above has been
            // applied.
            MPICoresCalc.checkResourceValidity(resource.instance, needMem);

            String[] calcResult = new String[1];
            // calcResult is a one-slot array that the executor can fill; its text is added to the
            // error message below.
            Instance.TaskStatus s = MPIExecutor.syncExec(method, paramsBd.toKVPairString(), cpu, resource.memory,
                    resource.instance, uri, calcResult, mapEnv, jel, null);
            if (s.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("running logistic regression train failed, " + calcResult[0]);
            }
        }
    }

    /**
     * Collects prediction parameters into a map, runs the map job and, when reserved columns are
     * requested, merges them into the final output afterwards.
     */
    private static class PredictHelper {
        /**
         * Parameter map given to MRJsonBuilder; its keys include targetType, modelTableName,
         * featuresType, featuresTableName, outputTableName, outputPartition and instanceCount.
         */
        private Map map = null;
        private LassoModelConfig modelConf = null;
        private OdpsInputData featuresData = null;
        /**
         * Set by setOutput: false when no reserved columns are given, true otherwise; runReserve
         * reads it.
         */
        private Boolean toReserve = null;

        /**
         * Holds what runReserve needs to join the temporary predictions with the reserved input
         * columns and write them to the real output.
         */
        private static class ReserveMessage {
            private String originalOutputTableName = null;
            private String tmpOutputTableName = null;
            private String[] tmpOutputColsName = null;
            private String[] tmpOutputPartitions = null;
            private String originalOutputPartition = null;
            private String originalInputTableName = null;
            private String[] originalInputPartitions = null;
            private String[] toReservedColsName = null;
        }

        /**
         * Stays null unless reserved columns were requested; runReserve reads it only when
         * toReserve is true.
         */
        ReserveMessage reserveMessage = null;

        private PredictHelper() {
            map = new HashMap();
        }

        /**
         * Checks the table's metadata, loads its JSON config, and points the job at the model
         * values in "part=data".
         */
        private void setModel(String modelTableName) throws Exception {
            if (modelTableName == null || modelTableName.isEmpty()) {
                throw new Exception("no modelTableName for logistic regression predict");
            }
            if (!isLassoRegressionModel(modelTableName)) {
                throw new Exception("meta of " + modelTableName + " not logistic model");
            }
            // Loads format, featuresSize and featuresList, which setFeatures depends on.
            modelConf = LassoModelConfig.readLassoModelConfig(modelTableName);
            map.put("targetType", modelConf.targetType);

            String[] modelPartitions = {"part=data"};
            // Selects only column index 1, the double value column, and skips the config string
            // column.
            int[] modelSelectedColsIndex = {1};
            OdpsInputData modelData = new OdpsInputData(modelTableName, modelPartitions, modelSelectedColsIndex);
            // A model table whose data partition has no rows throws here, before any job starts.
            if (modelData.getRowSize() <= 0) {
                throw new Exception("model data is empty");
            }

            map.put("modelTableName", modelData.toJson());
        }

        private void setFeatures(String inputTableName, String[] selectedInputPartitions,
                                 String featuresMatrixTableName) throws Exception {
            if (featuresMatrixTableName != null && featuresMatrixTableName.length() > 0) {
                // Only the formats "table" and "matrix" are cross-checked; any other stored format
                // passes both branches.
                if (modelConf.format.equals("table")) {
                    throw new Exception("train feature is table, but predict feature is matrix");
                }
                featuresData = new OdpsInputData(featuresMatrixTableName, true);
            } else {
                if (inputTableName == null || inputTableName.length() <= 0) {
                    throw new Exception("no features data for logistic regression predict");
                }
                if (modelConf.format.equals("matrix")) {
                    throw new Exception("train feature is matrix, but predict feature is table");
                }

                // The feature list comes from the model config, not from the caller, so prediction
                // reads the same columns that training used.
                checkFeatures(inputTableName, modelConf.featuresList);
                featuresData = new OdpsInputData(inputTableName, selectedInputPartitions, modelConf.featuresList);
            }
            // Empty selected partitions throw here, before any output is created.
            if (featuresData.getRowSize() <= 0) {
                throw new Exception("features data is empty");
            }

            // More columns than the model has are allowed, but fewer throw; for example a model
            // with featuresSize 10 rejects 9 columns and accepts 12.
            if (featuresData.getColSize() < modelConf.featuresSize) {
                throw new Exception("dimension of features and model not match");
            }

            // The storage type is lowercased so the job receives values such as "sparse".
            map.put("featuresType", featuresData.getType().toLowerCase());
            map.put("featuresTableName", featuresData.toJson());
        }

        private void setOutput(String outputTableName, String outputPartition, Boolean outputProbability,
                               String inputTableName, String[] selectedInputPartitions,
                               String featuresMatrixTableName, String[] reservedColsName) throws Exception {
            // Counts output columns to enforce the limit of 1024: the reserved columns plus the
            // one prediction column.
            int outputColsCount = 0;
            if (outputTableName == null || outputTableName.isEmpty()) {
                throw new Exception("no output for logistic regression predict");
            }

            // check params
            if (reservedColsName == null || reservedColsName.length == 0) {
                // With no reserved columns, predictions go straight to the requested table.
                toReserve = false;
            } else {
                for (int i = 0; i < reservedColsName.length; i++) {
                    // The caller's array is lowercased in place before it is stored.
                    reservedColsName[i] = reservedColsName[i].toLowerCase();
                }
                toReserve = true;
                reserveMessage = new ReserveMessage();
                reserveMessage.originalOutputTableName = outputTableName;
                // Redirects the job's output to a fresh temporary table, and the real output name
                // is kept for runReserve.
                reserveMessage.tmpOutputTableName = outputTableName = XLibSession.getTempTableName();
                reserveMessage.originalOutputPartition = outputPartition;
                reserveMessage.originalInputTableName = inputTableName;
                reserveMessage.originalInputPartitions = selectedInputPartitions;
                reserveMessage.toReservedColsName = reservedColsName;

                // This branch only runs with at least one reserved column, and each one adds a
                // column.
                outputColsCount += reservedColsName.length;
            }

            String[] outputTableColsName = {"predict_value"};
            Class[] outputTableColsClass = {Double.class};

            String[] outputPartitions = null;
            // A null or empty partition means no output partitions, and outputPartitions stays
            // null.
            if (outputPartition != null && !outputPartition.isEmpty()) {
                map.put("outputPartition", outputPartition);

                outputPartitions = new String[1];
                outputPartitions[0] = outputPartition;
            }

            // When reserving, the temporary table gets the same partition, and runReserve reads
            // the prediction column back from it.
            if (toReserve) {
                reserveMessage.tmpOutputColsName = outputTableColsName;
                reserveMessage.tmpOutputPartitions = outputPartitions;
            }
            outputColsCount += outputTableColsName.length;

            // With one prediction column, at most 1023 reserved columns fit; 1024 reserved columns
            // makes 1025 in total and throws.
            if (outputColsCount > 1024) {
                throw new Exception("append too much columns for logistic-predict");
            }

            // Describes the real table or the temporary one, depending on the redirect above, with
            // one double column "predict_value".
            OdpsOutputData outputData = new OdpsOutputData(outputTableName, outputPartitions, outputTableColsName,
                    outputTableColsClass);
            map.put("outputTableName", outputData.toJson());
        }

        /**
         * Does nothing unless reserved columns were requested; it is called only after the
         * prediction job succeeds.
         */
        private void runReserve() throws Exception {
            if (!toReserve) {
                return;
            }

            // The two sources line up by position with the column lists and partition lists below:
            // first the temporary predictions, then the original input.
            String[] inputTableNames = new String[]{
                    reserveMessage.tmpOutputTableName, reserveMessage.originalInputTableName
            };
            List<String[]> inputSelectedColNamesList = new ArrayList<String[]>();
            inputSelectedColNamesList.add(reserveMessage.tmpOutputColsName);
            inputSelectedColNamesList.add(reserveMessage.toReservedColsName);

            List<String[]> inputPartitionsList = new ArrayList<String[]>();
            inputPartitionsList.add(reserveMessage.tmpOutputPartitions);
            inputPartitionsList.add(reserveMessage.originalInputPartitions);

            String outputTableName = reserveMessage.originalOutputTableName;
            String outputPartitionName = reserveMessage.originalOutputPartition;
            // Writes predict_value together with the reserved input columns into the original
            // output table and partition.
            DataTools.appendColumns(inputTableNames, inputSelectedColNamesList, inputPartitionsList, false,
                    outputTableName, outputPartitionName);

            // The temporary table is dropped only after the merge returns; if the merge throws,
            // the temporary table is not dropped.
            OdpsTable.dropTempTable(reserveMessage.tmpOutputTableName);
        }

        private void run(JobEventListener jel) throws Exception {
            String jobName = "lasso_predict";
            // Default memory per instance, in MB, unless the cap below changes it.
            int mem = 2000;
            String uri = "package://odps_xlib_mrd_b/lasso_predict_exe";

            // Estimates bytes. Sparse: 16 per non-zero, (featuresSize+1)*16 for the model and 8
            // per row. With 5000 non-zeros, featuresSize 10 and 1000 rows that is
            // 80000+176+8000=88176. Dense uses 8 per cell instead of the non-zero term.
            double needMem;
            if (featuresData.getType().equals("sparse")) {
                needMem = featuresData.getNonZero() * 16L +
                        (modelConf.featuresSize + 1) * 2 * 8 +
                        featuresData.getRowSize() * 8L;
            } else {
                needMem = featuresData.getRowSize() * featuresData.getColSize() * 8L +
                        (modelConf.featuresSize + 1) * 2 * 8 +
                        featuresData.getRowSize() * 8L;
            }

            int instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true);
            // Caps the count at 20000 and spreads the memory over it; for example 85899345920
            // bytes is 81920 MB, and divided by 20000 instances this truncates to 4 MB each.
            if (instanceCount > 20000) {
                instanceCount = 20000;
                // memory per instance in MB
                mem = (int) (needMem / 1024.0 / 1024.0 / instanceCount);
            }
            // There are never more instances than rows; for example 30 rows limit a suggested 50
            // instances to 30.
            if (featuresData.getRowSize() < instanceCount) {
                instanceCount = (int) featuresData.getRowSize();
            }
            MPICoresCalc.checkResourceValidity(instanceCount, needMem);
            // The final instance count is also passed to the job through the parameter map.
            map.put("instanceCount", instanceCount);

            // Builds a map-only job description from the name, instance count, memory, package URI
            // and parameter map.
            MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceCount, mem, uri, map);
            String[] calcResult = new String[1];
            Instance.TaskStatus s = XLibExecutor.syncExec(jsonMR, calcResult, jel);

            if (s.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new RuntimeException("running logistic regression predict failed, " + calcResult[0]);
            }

            // Runs only after a successful job, because a failed status throws above.
            runReserve();
        }
    }

    /**
     * Config parsed by Gson from the JSON in "part=conf"; its field names must match the JSON keys
     * written by the training job.
     */
    static class LassoModelConfig {
        String version;
        String format;
        /**
         * Number of feature dimensions; setFeatures in prediction requires at least this many
         * columns.
         */
        int featuresSize;
        /**
         * Column names used in training; prediction reads these same columns from the input table.
         */
        String[] featuresList;
        String targetName;
        String targetType;

        private static final long SUPPORTED_MAX_COLUMN_NUM_TRAIN = 10000000L;
        private static final long SUPPORTED_MAX_NONZERO_NUM_TRAIN = 100000000000L;
        private static final long SUPPORTED_MAX_ROW_NUM_TRAIN = 100000000000L;
        private static final long SUPPORTED_MAX_ROW_NUM_PREDICT = 10000000000L;

        /**
         * Reads one record from "part=conf", limited to the table's first column, and parses its
         * text as the config.
         */
        public static LassoModelConfig readLassoModelConfig(String modelTableName) throws Exception {
            OdpsTable modelTable = new OdpsTable(modelTableName);
            OdpsTableReader modelReader = new OdpsTableReader(modelTable, "part=conf", 1, modelTable.getColNames()[0]);
            List<Object> recData = modelReader.next();
            // The first field of the record is the config JSON, and it is turned into a string
            // before parsing.
            String modelConfJson = recData.get(0).toString();
            return XLibConstant.GSON.fromJson(modelConfJson, LassoModelConfig.class);
        }
    }
}
