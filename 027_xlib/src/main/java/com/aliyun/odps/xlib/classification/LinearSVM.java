/*
 * Trains and applies binary linear SVM models on ODPS data by building job parameters and
 * submitting distributed jobs. Every training overload ends in trainImplement, which drives a
 * TrainHelper through setFeatures, setTarget, setCommon, checkInput, setModel and run in that
 * order; the helper gathers key/value parameters for an MPI training job that fills the model
 * table. Every prediction overload ends in predictTable (row tables, with optional copied columns)
 * or predictSparseMatrix (sparse matrices). Both read the model's config and coefficient
 * partition, size the job, and submit a Fuxi map job described by getFuxiJobJson. A table counts
 * as a model only if it carries the xlib meta record that setModel writes through
 * SVMModelMetaManager.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaFormatNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinearSVM {
    /**
     * Upper bound on MPI instances for a training job; run clamps its memory-based instance
     * estimate to this value.
     */
    private static final int MAX_MPI_INSTANCES = 2000;
    /**
     * Longest label string setTarget accepts in a string label column; a longer distinct value
     * aborts training before any job is submitted.
     */
    private static final int SVM_SUPPORTED_MAX_LABEL_STRING_LEN = 6400;
    /**
     * Key under which getFuxiJobJson registers the single prediction task in the job description's
     * task map.
     */
    private static final String MapTask = "MapTask";
    private static final String ModelName = "ModelName";

    /**
     * These strings are parameter keys in the prediction task's Parameters map. The job receives
     * its inputs by these exact names, so renaming a value changes what the executable reads.
     */
    private static final String RawTableName = "RawTableName";
    private static final String InputTableJson = "InputTableJson";
    private static final String ModelTableJson = "ModelTableJson";
    private static final String OutputTableJson = "OutputTableJson";
    private static final String InstanceCount = "InstanceCount";
    private static final String InputTableType = "InputTableType";
    private static final String TargetType = "TargetType";
    private static final String TargetValues = "TargetValues";
    private static final String TargetIndexs = "TargetIndexs";
    private static final String OutputPartition = "OutputPartition";

    /**
     * Name given to the Fuxi prediction job and used as the prefix of the failure message when
     * prediction does not succeed.
     */
    private static final String SvmPredictJobName = "svm_predict_mr";
    private static final String SvmTablePredictTaskWorkerClassName = "SvmPredictTask";

    /**
     * 读取模型文件存入SVMModel对象
     *
     * @param modelTableName
     *            模型表名
     * @return SVMModel模型类对象
     * @throws Exception
     */
    public static LinearSVMModel loadModel(String modelTableName) throws Exception {
        // The meta check runs before the model object is built, so a table without svm meta fails
        // here instead of later in prediction.
        if (!isSVMModel(modelTableName)) {
            throw new Exception(modelTableName + " is not a svm model");
        }
        return new LinearSVMModel(modelTableName);
    }

    /**
     * 判断一个表是否为线性SVM的模型表
     * 
     * @param modelTableName
     *            模型表名
     * @return 是或否
     * @throws Exception
     */
    public static boolean isSVMModel(String modelTableName) throws Exception {
        // Reads the JSON meta stored on the table and checks it. A table whose meta is missing or
        // names another model gives false.
        XLibMetaNode xmeta = SVMModelMetaManager.getSVMModelMeta(modelTableName);
        return SVMModelMetaManager.isSVMModel(xmeta);
    }

    /**
     * linear svm(liblinear) for table
     * <p>
     * target column is double or bigint or string or boolean
     * <p>
     * target column with positive and negative class only
     * <p>
     * model would be stored in odps table
     * 部分并行，适用于稠密数据
     * 
     * @param dataTableName
     *            训练数据表
     * @param selectedPartitions
     *            选中的分区
     * @param featureColNames
     *            选中的特征列
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel train(String dataTableName,
                             String[] selectedPartitions,
                             String[] featureColNames,
                             String labelColName,
                             String modelTableName)
            throws Exception {

        // Fills in the default penalty cost 100.0 and stopping tolerance 0.0001; setCommon
        // requires the tolerance to lie strictly between 0 and 1.
        return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName,
                100.0, 0.0001);

    }

    /**
     * linear svm(liblinear) for table
     * <p>
     * target column is double or bigint or string or boolean
     * <p>
     * target column with positive and negative class only
     * <p>
     * model would be stored in odps table
     * 部分并行，适用于稠密数据
     * 
     * @param dataTableName
     *            训练数据表
     * @param selectedPartitions
     *            选中的分区
     * @param featureColNames
     *            选中的特征列
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @param cost
     *            惩罚函数的参数
     * @param epsilon
     *            终止准则的参数
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel train(String dataTableName,
            String[] selectedPartitions,
            String[] featureColNames,
            String labelColName,
            String modelTableName,
            Double cost,
            Double epsilon)
            throws Exception {
        // Equal weights {1.0, 1.0} keep the positive and negative penalties both equal to cost.
        // With a null positive label, setTarget only accepts equal weights.
        Double[] weight = {1.0, 1.0};
        return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName,
                cost, epsilon, null, weight);

    }

    /**
     * linear svm(liblinear) for table
     * <p>
     * target column is double or bigint or string or boolean
     * <p>
     * target column with positive and negative class only
     * <p>
     * model would be stored in odps table
     * 部分并行，适用于稠密数据
     * 
     * @param dataTableName
     *            训练数据表
     * @param selectedPartitions
     *            选中的分区
     * @param featureColNames
     *            选中的特征列
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @param cost
     *            惩罚函数的参数
     * @param epsilon
     *            终止准则的参数
     * @param positiveLabelValue
     *            指定的正类别值
     * @param weight
     *            正负类别的惩罚系数
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel train(String dataTableName,
                                       String[] selectedPartitions,
                                       String[] featureColNames,
                                       String labelColName,
                                       String modelTableName,
                                       Double cost,
                                       Double epsilon,
                                       String positiveLabelValue,
                                       Double[] weight)
            throws Exception {
        // Adds a null listener, so the training job runs without status callbacks.
        return train(dataTableName, selectedPartitions, featureColNames, labelColName, modelTableName,
                cost, epsilon, positiveLabelValue, weight, null);
    }

    /**
     *
     * liblinear
     * 部分并行，适用于稠密数据
     * 可以监听job状态
     *
     * @param dataTableName
     *            训练数据表
     * @param selectedPartitions
     *            选中的分区
     * @param featureColNames
     *            选中的特征列
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @param cost
     *            惩罚函数的参数
     * @param epsilon
     *            终止准则的参数
     * @param positiveLabelValue
     *            指定的正类别值
     * @param weight
     *            正负类别的惩罚系数
     * @param jel
     *            监听mpi任务状态
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel train(String dataTableName,
            String[] selectedPartitions,
            String[] featureColNames,
            String labelColName,
            String modelTableName,
                                       Double cost,
                                       Double epsilon,
                                       String positiveLabelValue,
                                       Double[] weight, JobEventListener jel)
            throws Exception {
       // Dense path: the data table supplies both the feature columns and the label column, and no
       // matrix table is passed. setFeatures uses the presence of a matrix name to pick the path.
       return trainImplement(dataTableName, selectedPartitions, featureColNames, null,
               labelColName, modelTableName, cost, epsilon, positiveLabelValue, weight, jel);
    }



    /**
     * linear svm(liblinear) for sparse matrix
     * <p>
     * target table column is double or bigint or string or boolean
     * <p>
     * target table column with positive and negative class only
     * <p>
     * target table should each instances on each rows
     * <p>
     * features sparse matrix
     * <p>
     * model would be stored in odps table
     * 全局并行，适应于稀疏数据
     * 
     * @param featureMatrixName
     *            稀疏矩阵数据表
     * @param labelTableName
     *            label数据表
     * @param labelPartitions
     *            label数据表中的分区
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel trainSparse(String featureMatrixName,
            String labelTableName,
            String[] labelPartitions,
            String labelColName,
            String modelTableName)
            throws Exception {
        // Same defaults as the dense train overload: cost 100.0, epsilon 0.0001.
        return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName,
                100.0, 0.0001);

    }

    /**
     * linear svm(liblinear) for sparse matrix
     * <p>
     * target table column is double or bigint or string or boolean
     * <p>
     * target table column with positive and negative class only
     * <p>
     * target table should each instances on each rows
     * <p>
     * features sparse matrix
     * <p>
     * model would be stored in odps table
     * 全局并行，适应于稀疏数据
     * 
     * @param featureMatrixName
     *            稀疏矩阵数据表
     * @param labelTableName
     *            label数据表
     * @param labelPartitions
     *            label数据表中的分区
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @param cost
     *            惩罚函数的参数
     * @param epsilon
     *            终止准则的参数
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel trainSparse(String featureMatrixName,
            String labelTableName,
            String[] labelPartitions,
            String labelColName,
            String modelTableName,
            Double cost,
            Double epsilon)
            throws Exception {
        // Equal class weights, so no positive label needs to be named.
        Double[] weight = {1.0, 1.0};
        return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName,
                cost, epsilon, null, weight);
    }

    /**
     * linear svm(liblinear) for sparse matrix
     * <p>
     * target table column is double or bigint or string or boolean
     * <p>
     * target table column with positive and negative class only
     * <p>
     * target table should each instances on each rows
     * <p>
     * features sparse matrix
     * <p>
     * model would be stored in odps table
     * 全局并行，适应于稀疏数据
     * 
     * @param featureMatrixName
     *            稀疏矩阵数据表
     * @param labelTableName
     *            label数据表
     * @param labelPartitions
     *            label数据表中的分区
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @param cost
     *            惩罚函数的参数
     * @param epsilon
     *            终止准则的参数
     * @param positiveLabelValue
     *            指定的正类别值
     * @param weight
     *            正负类别的惩罚系数
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel trainSparse(String featureMatrixName,
            String labelTableName,
            String[] labelPartitions,
            String labelColName,
            String modelTableName,
            Double cost,
            Double epsilon,
            String positiveLabelValue,
            Double[] weight)
            throws Exception {
        // Adds a null listener.
        return trainSparse(featureMatrixName, labelTableName, labelPartitions, labelColName, modelTableName,
                cost, epsilon, positiveLabelValue, weight, null);
    }

    /**
     * linear svm(liblinear) for sparse matrix
     * <p>
     * target table column is double or bigint or string or boolean
     * <p>
     * target table column with positive and negative class only
     * <p>
     * target table should each instances on each rows
     * <p>
     * features sparse matrix
     * <p>
     * model would be stored in odps table
     * 全局并行，适应于稀疏数据
     * 
     * @param featureMatrixName
     *            稀疏矩阵数据表
     * @param labelTableName
     *            label数据表
     * @param labelPartitions
     *            label数据表中的分区
     * @param labelColName
     *            label列
     * @param modelTableName
     *            模型表名(待产生)
     * @param cost
     *            惩罚函数的参数
     * @param epsilon
     *            终止准则的参数
     * @param positiveLabelValue
     *            指定的正类别值
     * @param weight
     *            正负类别的惩罚系数
     * @param jel
     *            监听mpi任务状态
     * @return SVMModel类型的模型对象
     * @throws Exception
     */
    public static LinearSVMModel trainSparse(String featureMatrixName,
                                             String labelTableName,
                                             String[] labelPartitions,
                                             String labelColName,
                                             String modelTableName,
                                             Double cost,
                                             Double epsilon,
                                             String positiveLabelValue,
                                             Double[] weight,
                                             JobEventListener jel)
            throws Exception {
        // Sparse path: the label table becomes the input table for the label. Feature column names
        // are null, and the matrix name makes setFeatures take the matrix branch.
        return trainImplement(labelTableName, labelPartitions, null, featureMatrixName,
                labelColName, modelTableName, cost, epsilon, positiveLabelValue, weight, jel);
    }

    /**
     * 任务提交的实际操作
     */
    private static LinearSVMModel trainImplement(String inputTableName,
            String[] inputSelectedPartitions,
            String[] featuresColsName,
            String featuresMatrixTableName,
            String labelColName,
            String modelTableName,
            Double cost,
            Double epsilon,
            String positiveLabelValue,
            Double[] weight,
            JobEventListener jel)
            throws Exception {
        // Each step depends on the state left by the earlier ones. checkInput compares row counts
        // of featuresData and targetData, so both setters must run first. run reads
        // isFeaturesFormatMatrix, which setFeatures sets. setModel writes the svm meta before run
        // starts the job, so the model table is tagged even if training then fails.
        TrainHelper trainObj = new TrainHelper();
        trainObj.setFeatures(inputTableName, inputSelectedPartitions, featuresColsName, featuresMatrixTableName);
        // The listener passed to setTarget is always null here, so the internal summary job runs
        // without a listener.
        trainObj.setTarget(inputTableName, inputSelectedPartitions, labelColName, positiveLabelValue, weight, null);
        // Cost is split per class by the weights: costp = cost*weight[0], costn = cost*weight[1].
        trainObj.setCommon(cost, weight, epsilon);
        trainObj.checkInput();
        trainObj.setModel(modelTableName);
        trainObj.run(jel);
        // The returned model object only refers to the table by name; the job has already written
        // the coefficients.
        return new LinearSVMModel(modelTableName);
    }

    /**
     * model meta manager for svmModel
     * 
     */
    private static class SVMModelMetaManager {

        /**
         * set model meta
         * 
         * @param modelTableName
         *            name of model table
         */
        public static void setSVMModelMeta(String modelTableName) throws Exception {
            // Records a table format and model name svm in the meta. isSVMModel later looks for
            // exactly these two fields.
            XLibMetaNode xmeta = new XLibMetaNode();
            xmeta.format.type = XLibMetaFormatNode.FormatType.table;
            xmeta.model = new XLibMetaModelNode();
            xmeta.model.name = XLibMetaModelNode.ModelName.svm;
            // Meta is stored as GSON-serialized JSON and read back by getSVMModelMeta with the
            // same GSON instance.
            XLibMeta.setXlibMeta(modelTableName, XLibConstant.GSON.toJson(xmeta));
        }

        public static XLibMetaNode getSVMModelMeta(String modelTableName) throws Exception {
            String xmetaJson = XLibMeta.getXlibMeta(modelTableName);
            return XLibConstant.GSON.fromJson(xmetaJson, XLibMetaNode.class);
        }

        public static boolean isSVMModel(XLibMetaNode xmeta) throws Exception {
            // Any missing level of the meta tree (node, format, format type, model, model name)
            // means the table is not treated as a model. The format type must be present but its
            // value is not checked.
            if (xmeta == null || xmeta.format == null || xmeta.format.type == null
                    || xmeta.model == null || xmeta.model.name == null) {
                return false;
            }
            // Enum identity comparison; only the svm model name qualifies.
            if (xmeta.model.name == XLibMetaModelNode.ModelName.svm) {
                return true;
            }
            return false;
        }
    }

    /**
     * linear svm(liblinear) train helper class. batch interfaces would use the different function combination
     * of this helper class
     * 
     */
    private static class TrainHelper {
        /**
         * Accumulates every training parameter as string key/value pairs; run serializes the whole
         * set with toKVPairString and passes it to the MPI job.
         */
        private MPIJobParametersTool paramsBd;
        /**
         * Null until setFeatures decides the path. run unboxes it, so calling run before
         * setFeatures would fail.
         */
        private Boolean isFeaturesFormatMatrix;

        /**
         * Feature source, either a sparse matrix or selected table columns. checkInput needs its
         * row count and run needs its sizes for the instance estimate.
         */
        private OdpsInputData featuresData;
        private OdpsInputData targetData;

        private TrainHelper() {
            paramsBd = new MPIJobParametersTool();
            isFeaturesFormatMatrix = null;
            featuresData = null;
            targetData = null;
        }

        private void setFeatures(String inputTableName,
                String[] selectedInputPartitions,
                String[] selectedFeaturesColsName,
                String featuresMatrixTableName)
                throws Exception {
            // Matrix input takes priority: if a matrix name is given, any table column list is
            // ignored.
            isFeaturesFormatMatrix = false;
            if (featuresMatrixTableName != null && featuresMatrixTableName.length() > 0) {
                isFeaturesFormatMatrix = true;
                featuresData = new OdpsInputData(featuresMatrixTableName, true);
                // A matrix that is not sparse, for example a dense matrix, is rejected; dense data
                // has to come in as table columns.
                if (!featuresData.getType().equals("sparse")) {
                    throw new Exception("only sparse matrix and table be supported");
                }
                paramsBd.put("inTableX", featuresData.toJson());
                // The matrix column count is sent as the feature dimension, since a matrix has no
                // column names to list.
                paramsBd.put("featuresColsSize", String.valueOf(featuresData.getColSize()));
            } else if (inputTableName != null && inputTableName.length() > 0
                    && selectedFeaturesColsName != null && selectedFeaturesColsName.length > 0) {
                for (int i = 0; i < selectedFeaturesColsName.length; i++) {
                    // Lowercases the caller's array in place, so the caller sees lowercased names
                    // after the call. The same lowercased names are used for index lookup, type
                    // checks and the job parameter.
                    selectedFeaturesColsName[i] = selectedFeaturesColsName[i].toLowerCase();
                }
                OdpsTable inTable = new OdpsTable(inputTableName);
                // A table with no records is rejected before any column lookup.
                if (inTable.getRecordCount() <= 0) {
                    throw new Exception("This is an empty table!");
                }
                Class[] colTypes = inTable.getTypes();
                int[] inputSelectedColsIndex = TableUtil.getSelectedColsIndex(inputTableName,
                        selectedFeaturesColsName);
                // current linear svm support only double and bigint for features
                for (int i = 0; i < inputSelectedColsIndex.length; i++) {
                    // Each selected column's Java type is mapped to its ODPS type name; only
                    // double and bigint pass. A string feature column, for example, stops training
                    // here.
                    String featureColType = TypeConvert.classToString(colTypes[inputSelectedColsIndex[i]]);
                    if (!featureColType.equals("double") && !featureColType.equals("bigint")) {
                        throw new Exception(featureColType
                                + " datatype for features is not supported, only double and bigint are supported");
                    }
                }
                featuresData = new OdpsInputData(inputTableName, selectedInputPartitions, selectedFeaturesColsName);
                paramsBd.put("inTableX", featuresData.toJson());
                StringBuilder featuresColsNameSbd = new StringBuilder();
                // Joins names with commas and no spaces, e.g. {"Age","Income"} becomes
                // "age,income" after lowercasing. The first element is read directly, which relies
                // on the non-empty check above.
                featuresColsNameSbd.append(selectedFeaturesColsName[0]);
                for (int i = 1; i < selectedFeaturesColsName.length; i++) {
                    featuresColsNameSbd.append("," + selectedFeaturesColsName[i]);
                }
                paramsBd.put("featuresColsName", featuresColsNameSbd.toString());
            } else {
                // Neither a matrix nor a table with selected columns was given.
                throw new Exception("no features");
            }
        }

        private void setTarget(String inputTableName,
                String[] selectedInputPartitions,
                String labelColName,
                String positiveLabelValue,
                Double[] weight,
                JobEventListener jel)
                throws Exception {
            // Both the label table and label column name are required; the sparse and dense paths
            // both reach this check.
            if (inputTableName == null || inputTableName.length() == 0
                    || labelColName == null || labelColName.length() == 0) {
                throw new Exception("no label");
            }
            // Without a named positive label, the positive class is picked from map order below.
            // Unequal weights would then attach to an arbitrary class, so they are refused.
            if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                if (!weight[0].equals(weight[1])) {
                    throw new Exception(
                            "weightP and weightN are different, positiveLabelValue must be given");
                }
            }
            // Lowercased to match the lowercased names used when the summary result and the input
            // data are looked up.
            labelColName = labelColName.toLowerCase();
            // 通过summary命令判断标签列的取值合法性
            String tmpSrtTableName = XLibSession.getTempTableName();
            // A fresh empty listener stands in for the caller's listener only when one was given;
            // otherwise the summary runs with null.
            EmptyJobEventListener tmpJel = null;
            if (jel != null) {
                tmpJel = new EmptyJobEventListener();
            }
            // Runs a summary over the label column into a temporary table. Its missing, NaN and
            // infinity counts and its value-frequency map drive all label checks below.
            SummaryResultTable srt = Summary.calc(inputTableName,
                    selectedInputPartitions,
                    new String[] { labelColName },
                    tmpSrtTableName,
                    tmpJel);
            SummaryResultCol src = srt.col(labelColName);
            // null, naN , inf, -inf is not support in label column
            long invalidValsNum = src.countMissValue + src.countNanValue + src.countNegativInfinity
                    + src.countPositiveInfinity;
            if (invalidValsNum > 0) {
                throw new Exception("label column with null,nan,inf,-inf not supported in linear svm");
            }
            String targetColType = TypeConvert.classToString(src.dataType);
            // current linear svm support boolean/bigint/double/string for label
            if (targetColType.equals("datetime")) {
                throw new Exception(
                        "datetime for targetColType not supported, only boolean,bigint,double,string be supported");
            }
            // Keys are the distinct label values, boxed in the Java type of the column. The
            // branches below cast them to that type.
            Map targetValsMap = src.getFrequencyMap();
            // The temporary summary table is dropped once its frequency map has been taken.
            OdpsTable.dropTempTable(tmpSrtTableName);
            if (targetValsMap == null) {
                throw new Exception("invalid label");
            }
            // target values must be 2
            if (targetValsMap.size() != 2) {
                // Binary classification only: e.g. labels {0, 1, 2} have three keys and are
                // rejected.
                throw new Exception("distinct values in label column should equal with 2 for linear svm");
            }
            // Slot 1 holds the positive label and slot 0 the negative one. If no positive label
            // was given, the first key the iterator returns becomes positive.
            String[] targetValsStr = new String[targetValsMap.size()];
            int i = 0;
            Iterator it = targetValsMap.entrySet().iterator();
            Boolean hasPositiveLabelValue = false;
            // the positive label value goes to index 1, the other one to index 0
            if (targetColType.equalsIgnoreCase("bigint") || targetColType.equalsIgnoreCase("long")) {
                targetColType = "bigint";
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Long targetVal = (Long) entry.getKey();
                    if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                        positiveLabelValue = String.valueOf(targetVal);
                    }
                    if (positiveLabelValue.equals(String.valueOf(targetVal))) {
                        targetValsStr[1] = String.valueOf(targetVal);
                        hasPositiveLabelValue = true;
                    } else {
                        targetValsStr[0] = String.valueOf(targetVal);
                    }
                }
            } else if (targetColType.equalsIgnoreCase("int")) {
                targetColType = "bigint";
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Integer targetVal = (Integer) entry.getKey();
                    if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                        positiveLabelValue = String.valueOf(targetVal);
                    }
                    if (positiveLabelValue.equals(String.valueOf(targetVal))) {
                        targetValsStr[1] = String.valueOf(targetVal);
                        hasPositiveLabelValue = true;
                    } else {
                        targetValsStr[0] = String.valueOf(targetVal);
                    }
                }
            } else if (targetColType.equalsIgnoreCase("boolean") || targetColType.equalsIgnoreCase("short")) {
                targetColType = "boolean";
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Boolean targetVal = (Boolean) entry.getKey();
                    if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                        positiveLabelValue = String.valueOf(targetVal);
                    }
                    if (positiveLabelValue.equals(String.valueOf(targetVal))) {
                        targetValsStr[1] = String.valueOf(targetVal);
                        hasPositiveLabelValue = true;
                    } else {
                        targetValsStr[0] = String.valueOf(targetVal);
                    }
                }
                // Rewrites both slots in place. Positive "true" gives ["false", "true"], which
                // becomes ["0", "1"]. Positive "false" gives ["true", "false"], which becomes
                // ["1", "0"]; the slot still marks which class is positive.
                do {
                    if (targetValsStr[i].equals("true")) {
                        targetValsStr[i] = "1";
                    } else {
                        targetValsStr[i] = "0";
                    }
                } while (++i <= 1);
            } else if (targetColType.equalsIgnoreCase("double")) {
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Double targetVal = (Double) entry.getKey();
                    if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                        positiveLabelValue = String.valueOf(targetVal);
                    }
                    if (positiveLabelValue.equals(String.valueOf(targetVal))) {
                        targetValsStr[1] = String.valueOf(targetVal);
                        hasPositiveLabelValue = true;
                    } else {
                        targetValsStr[0] = String.valueOf(targetVal);
                    }
                }
            } else if (targetColType.equalsIgnoreCase("datetime")) {
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Date targetVal = (Date) entry.getKey();
                    if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                        positiveLabelValue = String.valueOf(targetVal);
                    }
                    if (positiveLabelValue.equals(String.valueOf(targetVal))) {
                        targetValsStr[1] = String.valueOf(targetVal);
                        hasPositiveLabelValue = true;
                    } else {
                        targetValsStr[0] = String.valueOf(targetVal);
                    }
                }
            } else if (targetColType.equalsIgnoreCase("string")) {
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String targetVal = (String) entry.getKey();
                    // Checked per distinct value before matching; one label over 6400 characters
                    // aborts training.
                    if (targetVal.length() > SVM_SUPPORTED_MAX_LABEL_STRING_LEN) {
                        throw new Exception(
                                "linear-svm: length of label string is too long, longger than 6400");
                    }
                    if (positiveLabelValue == null || positiveLabelValue.length() == 0) {
                        positiveLabelValue = String.valueOf(targetVal);
                    }
                    if (positiveLabelValue.equals(targetVal)) {
                        targetValsStr[1] = String.valueOf(targetVal);
                        hasPositiveLabelValue = true;
                    } else {
                        targetValsStr[0] = String.valueOf(targetVal);
                    }
                }
            }
            // Reached when the named positive value is not one of the two labels. It also covers a
            // column type that matched no branch above.
            if (!hasPositiveLabelValue) {// positiveLabelValue not found
                throw new Exception("positiveLabelValue " + positiveLabelValue + " is not found");
            }
            // make data
            targetData = new OdpsInputData(inputTableName, selectedInputPartitions,
                    new String[] { labelColName });
            // Label data is described separately from the features, so the job can read labels
            // from a different table than a sparse feature matrix.
            paramsBd.put("inTableY", targetData.toJson());
            paramsBd.put("targetColName", labelColName);
            paramsBd.put("targetColType", targetColType);
            // The two-slot label array is GSON-encoded, then Base64-encoded with the tool's own
            // encoder, so label text with separators or quotes survives the key/value parameter
            // string.
            paramsBd.put("targetVals", MPIJobParametersTool.myBase64Encoding(XLibConstant.GSON.toJson(targetValsStr)));
        }

        private void setCommon(Double cost,
                Double[] weight,
                Double epsilon)
                throws Exception {
            // Example: cost 100.0 with weight {1.0, 2.0} gives costp 100.0 and costn 200.0; both
            // must end up positive.
            Double costp = cost * weight[0];
            Double costn = cost * weight[1];
            if ((costp != null && costp <= 0) || (costp != null && costn <= 0)) {
                throw new Exception("penalty parameters should be larger than 0");
            }
            // The stopping tolerance must lie in the open interval (0, 1); the default 0.0001
            // passes.
            if ((epsilon != null && epsilon <= 0) || (epsilon != null && epsilon >= 1)) {
                throw new Exception("epsilon should be larger than 0 and smaller than 1");
            }
            if (costp != null) {
                paramsBd.put("costp", String.valueOf(costp));
            }
            if (costn != null) {
                paramsBd.put("costn", String.valueOf(costn));
            }
            if (epsilon != null && epsilon > 0) {
                paramsBd.put("epsilon", String.valueOf(epsilon));
            }
        }

        private void checkInput()
                throws Exception {
            // Features and labels are paired by row, so their counts must agree. For the sparse
            // path this compares the matrix row count with the label table row count.
            if (featuresData.getRowSize() != targetData.getRowSize()) {
                throw new Exception("row number of features and label not equal");
            }
        }

        private void setModel(String modelTableName) throws Exception {
            if (modelTableName == null || modelTableName.length() == 0) {
                throw new Exception("no modelTableName for linear svm train");
            }
            // The model table has two partitions: part=conf with model_info text and part=data
            // with coeff values. Prediction later reads column index 1 (coeff) of part=data.
            String[] modelPartitions = { "part=conf", "part=data" };
            String[] modelColsName = { "model_info", "coeff" };
            Class[] modelColsClass = { String.class, Double.class };
            OdpsOutputData modelData = new OdpsOutputData(modelTableName, modelPartitions, modelColsName,
                    modelColsClass);
            paramsBd.put("outTable", modelData.toJson());
            // Tags the table as an svm model so loadModel, isSVMModel and the predict methods
            // accept it.
            SVMModelMetaManager.setSVMModelMeta(modelTableName);
        }

        private void run(JobEventListener jel) throws Exception {
            String method = "svm_train";
            // Fixed per-instance request of 100 CPU and 4000 memory units. Only the instance count
            // is derived from the data size.
            int cpu = 100;
            int memory = 4000;
            int instance = 4;
            String uri1 = "package://odps_xlib_mpid_b/mpi_svm_table_exe";
            String uri2 = "package://odps_xlib_mpid_b/mpi_svm_sparse_exe";
            // Bytes per megabyte, used to turn the byte estimate into megabytes before dividing by
            // the per-instance budget.
            double memForM = 1024.0 * 1024.0;// mega
            String uri;
            if (isFeaturesFormatMatrix) {
                uri = uri2;
                // Example: 10,000,000 nonzeros, 1,000,000 columns and 100,000 rows give
                // 240,000,000 + 64,000,000 + 4,800,000 = 308,800,000 bytes. That is about 294.5
                // MB, which divided by 1440 is 0.20 and truncates to 0; plus one is 1, raised to
                // the minimum of 2.
                double needMem = featuresData.getNonZero() * 24L + featuresData.getColSize() * 8L * 8L
                        + featuresData.getRowSize() * 8L * 6L;
                // use MyMem for memory
                int myMem = 1440;
                instance = Math.min(Math.max((int) (needMem / memForM / myMem) + 1, 2),
                        MAX_MPI_INSTANCES);
            } else {
                uri = uri1;
                // Dense estimate, growing with rows times columns. Example: 10,000,000 rows and
                // 100 columns give 8,000,000,000 + 6,400 + 400,000,000 bytes, about 8010.9 MB.
                // Divided by 1600 that is 5.0, truncated to 5, plus one gives 6 instances.
                double needMem = featuresData.getRowSize() * featuresData.getColSize() * 8L
                        + featuresData.getColSize() * 8L * 8L
                        + featuresData.getRowSize() * 8L * 5L;
                // use MyMem for memory
                int myMem = 1600;
                instance = Math.min(Math.max((int) (needMem / memForM / myMem) + 1, 2),
                        MAX_MPI_INSTANCES);
            }
            // Never more instances than rows. Example: a 1-row input gets 1 instance even though
            // the estimate floor is 2.
            if (featuresData.getRowSize() < instance) {
                instance = (int) featuresData.getRowSize();
            }
            // The environment map stays empty, and calcResult is a one-slot array the executor
            // fills with its result text.
            Map mapEnv = new HashMap();
            String[] calcResult = new String[1];
            Instance.TaskStatus status = MPIExecutor.syncExec(method, paramsBd.toKVPairString(), cpu, memory,
                    instance, uri, calcResult, mapEnv, jel, null);
            // Any final status other than SUCCESS aborts with the executor's message. No model
            // object is returned in that case.
            if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
                throw new Exception("running linear svm train failed, " + calcResult[0]);
            }
        }
    }

    /**
     * SVM表数据预测'Tableset'接口
     * 
     * @param inputTableName
     *            输入表名
     * @param inputPartitions
     *            输入表的分区信息
     * @param model
     *            svm模型
     * @param outputTableName
     *            输出表名
     * @param appendColNames
     *            输入表中需要输出的列
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predict(String inputTableName, 
            String[] inputPartitions, 
            LinearSVMModel model,
            String outputTableName,
            String[] appendColNames,
            String outputPartition) throws Exception {
        // Unwraps the model to its table name; the prediction itself reads everything from that
        // table.
        predictTable(inputTableName, inputPartitions, model.getModelTableName(), outputTableName, appendColNames,
                outputPartition, null);
    }

    /**
     * SVM表数据预测'Tableset'接口
     * 
     * @param inputTableName
     *            输入表名
     * @param inputPartitions
     *            输入表的分区信息
     * @param modelTableName
     *            模型表名
     * @param outputTableName
     *            输出表名
     * @param appendColNames
     *            输入表中需要输出的列
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predict(String inputTableName,
            String[] inputPartitions,
            String modelTableName,
            String outputTableName,
            String[] appendColNames,
            String outputPartition) throws Exception {
        // Runs without a listener.
        predictTable(inputTableName, inputPartitions, modelTableName, outputTableName, appendColNames,
                outputPartition, null);
    }

    /**
     * SVM表数据预测'Tableset'接口
     *
     * @param inputTableName
     *            输入表名
     * @param inputPartitions
     *            输入表的分区信息
     * @param model
     *            svm模型
     * @param outputTableName
     *            输出表名
     * @param appendColNames
     *            输入表中需要输出的列
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predict(String inputTableName,
                               String[] inputPartitions,
                               LinearSVMModel model,
                               String outputTableName,
                               String[] appendColNames,
                               String outputPartition,
                               JobEventListener jel) throws Exception {
        // Forwards the listener so the Fuxi prediction job can report its status.
        predictTable(inputTableName, inputPartitions, model.getModelTableName(), outputTableName, appendColNames,
                outputPartition, jel);
    }

    /**
     * SVM表数据预测'Tableset'接口
     *
     * @param inputTableName
     *            输入表名
     * @param inputPartitions
     *            输入表的分区信息
     * @param modelTableName
     *            模型表名
     * @param outputTableName
     *            输出表名
     * @param appendColNames
     *            输入表中需要输出的列
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predict(String inputTableName,
                               String[] inputPartitions,
                               String modelTableName,
                               String outputTableName,
                               String[] appendColNames,
                               String outputPartition,
                               JobEventListener jel)  throws Exception {
        predictTable(inputTableName, inputPartitions, modelTableName, outputTableName, appendColNames,
                outputPartition, jel);
    }

    /**
     * SVM矩阵数据预测'matrixset'接口
     * 
     * @param featureMatrixName
     *            输入特征矩阵
     * @param model
     *            svm模型
     * @param outputTableName
     *            输出表名
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predictSparse(String featureMatrixName,
            LinearSVMModel model,
            String outputTableName,
            String outputPartition) throws Exception {
        // Runs without a listener.
        predictSparse(featureMatrixName, model, outputTableName, outputPartition, null);
    }

    /**
     * SVM矩阵数据预测'matrixset'接口
     * 
     * @param featureMatrixName
     *            输入特征矩阵
     * @param modelTableName
     *            模型表名
     * @param outputTableName
     *            输出表名
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predictSparse(String featureMatrixName,
            String modelTableName,
            String outputTableName,
            String outputPartition) throws Exception {
        // Runs without a listener.
        predictSparse(featureMatrixName, modelTableName, outputTableName, outputPartition, null);
    }

    /**
     * SVM矩阵数据预测'matrixset'接口
     *
     * @param featureMatrixName
     *            输入特征矩阵
     * @param model
     *            svm模型
     * @param outputTableName
     *            输出表名
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predictSparse(String featureMatrixName,
                               LinearSVMModel model,
                               String outputTableName,
                               String outputPartition,
                               JobEventListener jel) throws Exception {
        // Unwraps the model to its table name.
        predictSparse(featureMatrixName, model.getModelTableName(), outputTableName, outputPartition, jel);
    }

    /**
     * SVM矩阵数据预测'matrixset'接口
     *
     * @param featureMatrixName
     *            输入特征矩阵
     * @param modelTableName
     *            模型表名
     * @param outputTableName
     *            输出表名
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    public static void predictSparse(String featureMatrixName,
                               String modelTableName,
                               String outputTableName,
                               String outputPartition,
                               JobEventListener jel) throws Exception {
        // Sparse matrix input has no columns to copy, so this path takes no appendColNames.
        predictSparseMatrix(featureMatrixName, modelTableName, outputTableName, outputPartition, jel);
    }

    /**
     * SVM表数据预测
     * 
     * @param inputTableName
     *            输入表名
     * @param inputPartitions
     *            输入表的分区信息
     * @param modelTableName
     *            模型表名
     * @param outputTableName
     *            输出表名
     * @param appendColNames
     *            输入表中需要输出的列
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    private static void predictTable(String inputTableName,
            String[] inputPartitions,
            String modelTableName,
            String outputTableName,
            String[] appendColNames,
            String outputPartition,
                                     JobEventListener jel)
            throws Exception {
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null!");
        }
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        // The model must carry svm meta before any table or job work starts.
        if (!isSVMModel(modelTableName)) {
            throw new Exception("meta of tableName " + modelTableName + " is not linear-svm model");
        }
        String inputTableType = getTableType(inputTableName);
        // Rejects matrices: a sparse or dense matrix must go through predictSparse, and an
        // unrecognized format yields "".
        if (!inputTableType.equals("table")) {
            throw new Exception("Type of " + inputTableName + " is " + inputTableType + ", not table!");
        }

        String tempOutputTableName = outputTableName;
        boolean isAppend = false;
        // Copied columns force a two-stage write: predictions go to a temporary table, which is
        // then joined with the chosen input columns into the real output table.
        if (null != appendColNames && appendColNames.length > 0) {
            tempOutputTableName = XLibSession.getTempTableName();
            isAppend = true;
        }

        OdpsTable inTable = new OdpsTable(inputTableName);
        String[] colNames = inTable.getColNames();
        Class[] colTypes = inTable.getTypes();
        if (null == colNames || 0 == colNames.length) {
            throw new Exception("inputTableName's column number is zero!");
        }
        if (null == colTypes) {
            throw new Exception("colTypes is null!");
        }

        // The model config supplies the feature names or count, target name and type, and the
        // target value list; each is checked before use.
        LinearSvmModelConfig modelConf = LinearSvmModelConfig.readLinearSvmModelConfig(modelTableName);
        if (null == modelConf) {
            throw new Exception("modelConf is null!");
        }

        // Maps model features to positions in this table, by name when the model lists names and
        // by leading positions otherwise.
        int[] featureColIds = getFeatureColIds(modelConf, colNames);
        if (null == featureColIds) {
            throw new Exception("featureColIds is null!");
        }
        // Only Double and Long column classes pass, matching the double and bigint rule used in
        // training.
        if (!isNumber(colTypes, featureColIds)) {
            throw new Exception("feature data only support Double or Bigint!");
        }
        // Reads only the model's feature columns by index, in model order. An input with no rows
        // in the chosen partitions is refused.
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, featureColIds);
        if (null == inputTableData || inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }
        // Normalizes the model's target type for the job, e.g. BIGINT becomes long and boolean
        // becomes short.
        String targetType = convertType(modelConf.targetType);
        String inputTableJson = inputTableData.toJson();
        // Column index 1 of part=data is the coeff column that setModel declared.
        OdpsInputData modelTableData = new OdpsInputData(modelTableName, new String[] { "part=data" },
                new int[] { 1 });
        if (null == modelTableData || modelTableData.getRowSize() <= 0) {
            throw new Exception(modelTableName + " has not data!");
        }
        String modelTableJson = modelTableData.toJson();
        // The output schema uses the model's original target type, not the normalized one, for the
        // conclusion column. The partition is applied to the temporary table too when appending.
        String outputTableJson = getOutputTableJson(tempOutputTableName, modelConf.targetName, modelConf.targetType,
                outputPartition);

        // The estimator sizes instance count and memory from the input data and model config; the
        // "table" tag selects its row-table rule.
        LinearSVMMRResourceEstimater.LinearSVMMRResource rec = LinearSVMMRResourceEstimater.calc(inputTableData,
                modelConf, "table");
        if (null == rec) {
            throw new Exception("LinearSVMMRResource is null");
        }
        int instanceCount = rec.instanceCount;
        int usageMemory = rec.usageMemory;
        LinearSvmModelConfig.LinearSvmTargetValue[] targetValues = modelConf.targetValueList;
        if (null == targetValues) {
            throw new Exception("targetValues is null!");
        }
        // Table and sparse prediction use the same job layout; the inputTableType parameter tells
        // the executable which reader to use.
        String fuxiJobJson = getFuxiJobJson(instanceCount,
                usageMemory,
                inputTableJson,
                modelTableJson,
                outputTableJson,
                inputTableType,
                targetType,
                targetValues,
                outputPartition);

        MRJson jsonMR = new MRJson(fuxiJobJson);
        String jobName = SvmPredictJobName;

        String[] calcResult = new String[1];
        // Blocks until the job ends; calcResult receives the executor's message, which becomes
        // part of the failure text.
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception(jobName + " Failed : " + calcResult[0]);
        }
        // join the selected input columns with the prediction results
        if (isAppend) {
            // Two sources are joined: the input table, limited to appendColNames and the caller's
            // partitions, and the temporary prediction table, taken whole with no partition filter
            // (null entries). Renaming is enabled so duplicate names do not clash.
            String[] inputTableNames = { inputTableName, tempOutputTableName };
            List<String[]> selectCols = new ArrayList<String[]>();
            selectCols.add(appendColNames);
            selectCols.add(null);
            List<String[]> inputPartitionsInfos = new ArrayList<String[]>();
            inputPartitionsInfos.add(inputPartitions);
            inputPartitionsInfos.add(null);
            boolean autoRenameCol = true;
            DataTools.appendColumns(inputTableNames, selectCols, inputPartitionsInfos, autoRenameCol, outputTableName,
                    outputPartition);
            // The temporary prediction table is removed only after the join has written the final
            // output.
            OdpsTable.dropTempTable(tempOutputTableName);
        }
    }

    /**
     * SVM稀疏矩阵预测
     * 
     * @param inputTableName
     *            输入表名
     * @param modelTableName
     *            模型表名
     * @param outputTableName
     *            输出表名
     * @param outputPartition
     *            输出表的分区
     * @throws Exception
     */
    private static void predictSparseMatrix(String inputTableName,
            String modelTableName,
            String outputTableName,
            String outputPartition,
                                            JobEventListener jel)
            throws Exception {
        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null!");
        }
        if (null == modelTableName || modelTableName.isEmpty()) {
            throw new Exception("modelTableName is null!");
        }
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        if (!isSVMModel(modelTableName)) {
            throw new Exception("meta of tableName " + modelTableName + " is not linear-svm model");
        }
        String inputTableType = getTableType(inputTableName);
        // Only sparse matrices are accepted here; a row table must go through predict.
        if (!inputTableType.equals("sparse")) {
            throw new Exception("Type of " + inputTableName + " is " + inputTableType + ", not sparse!");
        }
        OdpsTable inTable = new OdpsTable(inputTableName);
        String[] colNames = inTable.getColNames();
        if (null == colNames || 0 == colNames.length) {
            throw new Exception("inputTableName's column number is zero!");
        }
        LinearSvmModelConfig modelConf = LinearSvmModelConfig.readLinearSvmModelConfig(modelTableName);
        if (null == modelConf) {
            throw new Exception("modelConf is null!");
        }

        String targetType = convertType(modelConf.targetType);
        OdpsInputData inputTableData = new OdpsInputData(inputTableName, true);
        if (null == inputTableData || inputTableData.getRowSize() <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }
        // The matrix must be at least as wide as the model. Extra columns are allowed, fewer are
        // rejected.
        if (inputTableData.getColSize() < modelConf.featuresSize) {
            throw new Exception("dimension of features and model not match");
        }
        String inputTableJson = inputTableData.toJson();

        // Same coefficient source as table prediction: column 1 of part=data.
        OdpsInputData modelTableData = new OdpsInputData(modelTableName, new String[] { "part=data" },
                new int[] { 1 });
        if (null == modelTableData || modelTableData.getRowSize() <= 0) {
            throw new Exception(modelTableName + " has not data!");
        }
        String modelTableJson = modelTableData.toJson();
        // Written straight to the requested output table, since there is no append step on this
        // path.
        String outputTableJson = getOutputTableJson(outputTableName, modelConf.targetName, modelConf.targetType,
                outputPartition);

        // The "sparse" tag selects the estimator's sparse-matrix sizing rule.
        LinearSVMMRResourceEstimater.LinearSVMMRResource rec = LinearSVMMRResourceEstimater.calc(inputTableData,
                modelConf, "sparse");
        if (null == rec) {
            throw new Exception("LinearSVMMRResource is null");
        }
        int instanceCount = rec.instanceCount;
        int usageMemory = rec.usageMemory;
        LinearSvmModelConfig.LinearSvmTargetValue[] targetValues = modelConf.targetValueList;
        if (null == targetValues) {
            throw new Exception("targetValues is null!");
        }
        String fuxiJobJson = getFuxiJobJson(instanceCount,
                usageMemory,
                inputTableJson,
                modelTableJson,
                outputTableJson,
                inputTableType,
                targetType,
                targetValues,
                outputPartition);

        MRJson jsonMR = new MRJson(fuxiJobJson);
        String jobName = SvmPredictJobName;

        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (Instance.TaskStatus.Status.SUCCESS != result.getStatus()) {
            throw new Exception(jobName + " Failed :  " + calcResult[0]);
        }
    }

    /**
     * 类型转换器
     * 
     * @param type
     *            初始类型名
     * @return 目标类型名
     * @throws Exception
     */
    private static String convertType(String type) throws Exception {
        // Case-insensitive mapping of type names to the job's type vocabulary. Examples: "boolean"
        // becomes "short", "DATE" becomes "datetime", "INT" becomes "long", "FLOAT" becomes
        // "double". Any other name, such as decimal, throws.
        if (0 == type.compareToIgnoreCase("short")) {
            return "short";
        }
        if (0 == type.compareToIgnoreCase("boolean")) {
            return "short";
        }
        if (0 == type.compareToIgnoreCase("date")) {
            return "datetime";
        }
        if (0 == type.compareToIgnoreCase("DATETIME")) {
            return "datetime";
        }
        if (0 == type.compareToIgnoreCase("long")) {
            return "long";
        }
        if (0 == type.compareToIgnoreCase("BIGINT")) {
            return "long";
        }
        if (0 == type.compareToIgnoreCase("INT")) {
            return "long";
        }
        if (0 == type.compareToIgnoreCase("float")) {
            return "double";
        }
        if (0 == type.compareToIgnoreCase("double")) {
            return "double";
        }
        if (0 == type.compareToIgnoreCase("string")) {
            return "string";
        }
        throw new Exception("" + type + " not support yet");
    }

    /**
     * 判断数据表类型
     * 
     * @param tableName
     *            数据表名
     * @return 类型名
     * @throws Exception
     */
    private static String getTableType(String tableName) throws Exception {
        // Opens the table in the mode used for matrix inputs and classifies it by format and, for
        // matrices, by type.
        OdpsInputData inputData = new OdpsInputData(tableName, true);
        if (inputData.getFormat() == OdpsDataFormat.TABLE) {
            return "table";
        }
        if (inputData.getFormat() == OdpsDataFormat.MATRIX
                && "sparse".equals(inputData.getType())) {
            return "sparse";
        }
        if (inputData.getFormat() == OdpsDataFormat.MATRIX
                && "dense".equals(inputData.getType())) {
            return "dense";
        }
        // An empty string marks an unknown format; both predict paths then reject the table in
        // their type check.
        return "";
    }

    /**
     * 判断数据类型是否为数字
     * 
     * @param colTypes
     *            表中列的类型
     * @param featureColIds
     *            特征列的ID
     * @return 是或否
     * @throws Exception
     */
    private static boolean isNumber(Class[] colTypes, int[] featureColIds) throws Exception {
        boolean res = true;
        // A guard against more feature ids than columns. Each id must still be a valid column
        // index, which getFeatureColIds ensures.
        if (colTypes.length < featureColIds.length) {
            throw new Exception("colTypes.length < featureColIds.length");
        }
        for (int i = 0;i < featureColIds.length; ++i) {
            // Class identity test on the boxed column types; Integer or Float columns count as
            // non-numeric here.
            if (colTypes[featureColIds[i]] == Double.class || colTypes[featureColIds[i]] == Long.class) {
                continue;
            } else {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * 获取输出表的schema Json
     * 
     * @param outputTableName
     *            输出表名
     * @param targetName
     *            目标列名
     * @param targetType
     *            目标列类型
     * @param outputPartition
     *            输出表的分区信息
     * @return 输出表的JSON
     * @throws Exception
     */
    private static String getOutputTableJson(String outputTableName,
            String targetName,
            String targetType,
            String outputPartition) throws Exception {
        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null!");
        }
        // The prediction output always has two columns: conclusion, typed after the model's
        // target, and predict_values as Double.
        String[] colNames = { "conclusion", "predict_values" };
        Class[] colTypes = { TypeConvert.stringToClass(targetType), Double.class };
        OdpsOutputData outputTableJson = null;
        // A null or empty partition writes to an unpartitioned output; otherwise the single
        // partition spec is used as given.
        if (null == outputPartition || outputPartition.isEmpty()) {
            outputTableJson = new OdpsOutputData(outputTableName, colNames, colTypes);
        } else {
            outputTableJson = new OdpsOutputData(outputTableName, new String[] { outputPartition }, colNames,
                    colTypes);
        }
        if (null == outputTableJson) {
            throw new Exception("outputTableJson is null");
        }
        return outputTableJson.toJson();
    }

    /**
     * 获取Fuxi任务的JSON文件内容
     * 
     * @param instanceCount
     *            Fuxi任务中的instance个数
     * @param usageMemory
     *            Fuxi任务占用内存大小
     * @param inputTableJson
     *            输入表
     * @param modelTableJson
     *            模型表
     * @param outputTableJson
     *            输出表
     * @param inputTableType
     *            输入表类型
     * @param targetType
     *            目标列类型
     * @param targetValues
     *            模型的目标列取值
     * @param outputPartition
     *            输出的分区信息
     * @return JSON文件的内容
     */
    private static String getFuxiJobJson(int instanceCount,
            int usageMemory,
            String inputTableJson,
            String modelTableJson,
            String outputTableJson,
            String inputTableType,
            String targetType,
            LinearSvmModelConfig.LinearSvmTargetValue[] targetValues,
            String outputPartition)
            throws Exception {
        // Fixed executable package and 100 CPU units; memory and instance count come from the
        // resource estimate.
        String executableUri = "package://odps_xlib_mrd_b/svm_predict_mr";
        int usageCPU = 100;
        String taskWorkerClassName = SvmTablePredictTaskWorkerClassName;

        FuxiJobNode fjn = new FuxiJobNode();
        fjn.Name = SvmPredictJobName;
        FuxiTaskNode taskNode = new FuxiTaskNode();
        taskNode.ExecutableUri = executableUri;
        taskNode.Resource.CPU = usageCPU;
        taskNode.Resource.Memory = usageMemory;
        // Failed task instances may be retried up to three times.
        taskNode.RetryTimes = 3;
        taskNode.TaskWorkerClassName = taskWorkerClassName;
        taskNode.InstanceCount = instanceCount;
        taskNode.Parameters.put(InputTableJson, inputTableJson);
        taskNode.Parameters.put(ModelTableJson, modelTableJson);
        taskNode.Parameters.put(OutputTableJson, outputTableJson);
        // The instance count is also given to the task as a parameter, so each worker can read the
        // total.
        taskNode.Parameters.put(InstanceCount, instanceCount);
        taskNode.Parameters.put(InputTableType, inputTableType);
        taskNode.Parameters.put(TargetType, targetType);
        taskNode.Parameters.put(OutputPartition, outputPartition);
        if (targetValues.length == 0) {
            throw new Exception("targetValues number is zero!");
        }
        // Splits the model's target entries into two parallel arrays, value and index at the same
        // position. Each is GSON-encoded as a JSON string array.
        String[] targetValsStr = new String[targetValues.length];
        String[] targetIndexsStr = new String[targetValues.length];
        for (int i = 0; i < targetValues.length; ++i) {
            targetValsStr[i] = targetValues[i].targetValue;
            targetIndexsStr[i] = String.valueOf(targetValues[i].targetIndex);
        }
        taskNode.Parameters.put(TargetValues, XLibConstant.GSON.toJson(targetValsStr));
        taskNode.Parameters.put(TargetIndexs, XLibConstant.GSON.toJson(targetIndexsStr));

        // Model name svm goes to the task worker alongside the target mapping.
        taskNode.Parameters.put(ModelName, "svm");
        // The job holds a single task under the MapTask key, so prediction runs as one map stage.
        fjn.Description.Tasks.put(MapTask, taskNode);
        return XLibConstant.GSON.toJson(fjn);
    }

    private static int getMatchIdx(String[] colNames, String feature) {
        for (int i = 0; i < colNames.length; i++) {
            // Exact, case-sensitive match; the first matching column wins, and -1 means not found.
            if (feature.equals(colNames[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int[] getFeatureColIds(LinearSvmModelConfig modelConf, String[] colNames) throws Exception {
        int[] featureColIds = null;
        if (modelConf.featuresSize <= 0) {
            throw new Exception("model feature number is zero!");
        }
        // The input needs at least as many columns as the model has features, whether matching is
        // by name or by position.
        if (colNames.length < modelConf.featuresSize) {
            throw new Exception("inputTableName column number less then model feature number!");
        }
        // Without feature names, the model's first featuresSize columns are used by position.
        // Example: featuresSize 3 gives ids {0, 1, 2}.
        if (null == modelConf.featuresList || 0 == modelConf.featuresList.length) {
            featureColIds = new int[modelConf.featuresSize];
            for (int i = 0; i < modelConf.featuresSize; ++i) {
                featureColIds[i] = i;
            }
        } else {
            String[] featuresList = modelConf.featuresList;
            featureColIds = new int[modelConf.featuresSize];
            boolean isMatch = true;
            for (int i = 0; i < featuresList.length; ++i) {
                // Looks up each model feature name in the input columns. Example: features {"b",
                // "a"} against columns {"a", "b", "c"} give ids {1, 0}, in model order. One
                // missing name aborts prediction.
                if (getMatchIdx(colNames, featuresList[i]) != -1) {
                    featureColIds[i] = getMatchIdx(colNames, featuresList[i]);
                } else {
                    isMatch = false;
                    break;
                }
            }
            if (!isMatch) {
                throw new Exception(" inputTableName column not contain model feature column!");
            }
        }
        return featureColIds;

    }
}
