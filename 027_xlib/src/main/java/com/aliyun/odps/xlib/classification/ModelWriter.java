/*
 * Saves four kinds of trained classifiers (naive Bayes, Bayes, Fisher discriminant and Gaussian
 * distance discriminant) as partitioned ODPS tables. Each public write overload checks the model,
 * works out the column names and types, and builds a list of TableWriterInfo chunks. The first
 * chunk is always a pt=conf partition holding one JSON config row, and the data rows follow in
 * numbered partitions whose size comes from getPartitionRows. The private write then splits that
 * list into index ranges, one per thread. Last, setDiscriminantModelMeta records the model name,
 * class count and feature count as the table's XLib meta.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaFormatNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.XUtil;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThread;
import com.aliyun.odps.xlib.util.threads.OdpsUtilThreadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * model writer for all models, eg Bayes model, discriminant model
 * model save as Odps table
 */
class ModelWriter {

    // write naïve Bayes model to odps table
    private static final String[] NaiveBayesTableColNames = {"valLabel",    // 分类标签
            "pLabel",      // P(c)
            "nameFeature", // 特征名
            "mean",           // 特征在对应分类下的值分布均值
            "variance"        // 特征在对应分类下的值分布方差
    };

    // write Bayes model to odps table
    // model saver for Bayes model
    // real column names will be appended, eg inv0, inv1, inv2, inv3,...invn
    private static final String[] BayesTableColNamesHead = {"valLabel",    // 分类标签
            "restLabel",   // 其他所有类的标签
            "nameFeature", // 特征名
            "mean"         // 特征在对应分类下的值分布均值
    };

    // model saver for Gaussian discriminant distance model
    // real column names will be appended, eg inv0, inv1, inv2, inv3,...invn
    private static final String[] DistanceTableColNamesHead = {"valLabel",    // 分类标签
            "nameFeature", // 特征名
            "mean"         // 特征在对应分类下的值分布均值
    };

    // model saver for Fisher Discriminant model
    // real column names will be appended, eg c0, c1, c2, c3,...cn
    private static final String[] FisherTableColNamesHead = {"valLabel",    // 分类标签
            "nameFeature", // 特征名
    };

    /**
     * Prefixes that concat joins to a column index, giving matrix column names such as c0, c1
     * (Fisher) or inv0, inv1 (Bayes and distance models).
     */
    private static final String COV_COL_NAME = "c";    // to save c[][]
    private static final String INV_COL_NAME = "inv";  // to save inv[][]

    /**
     * Passed with the partition counter to XUtil.formatInt when each data partition name after
     * "pt=" is built.
     */
    private static final int PARTITION_NAME_LENGTH = 6;                 // 分区名字的字符串长度
    /**
     * Every write overload compares its computed nCol against this and throws before any rows are
     * built.
     */
    private static final int MAX_COLUMN_NUMBER = 1024; // 表的最大列数=1024

    /**
     * Each write overload places this partition at index 0 of vWriterInfos, so the first writer
     * thread also writes the config row.
     */
    private static final String CONF_PARTITION = "pt=conf"; // 保存模型参数和该模型名的分区
    /**
     * Used only as the partition list handed to OdpsOutputData ahead of the threaded write.
     */
    private static final String CREATE_PARTITION = "pt=create";

    private static final String PARTITION_PREFIX = "pt="; // 分区前缀

    /**
     * Version string embedded in the config JSON through
     * DiscriminantAnalysisModelConfig.write2gson.
     */
    private static final String MODEL_VERSION = "v1.0";

    /**
     * Number of TableWriterInfo entries each thread handles; with 23 entries this gives threads
     * for [0,10), [10,20) and [20,23).
     */
    private static final int perThreadPtCount = 10; // 每个线程写表，一次处理的分区数
    /**
     * Only getMetaKV reads it; when it is null (default constructor) or empty, the RawTableName
     * key is left out of the meta.
     */
    private String rawTableName = null; // 模型数据来源表名

    public ModelWriter() {

    }

    /**
     * Stores the source table name so that every later write puts it into the model meta.
     */
    public ModelWriter(String inputTableName) {
        rawTableName = inputTableName;
    }

    /**
     * @param model                    朴素贝叶斯分类器模型
     * @param naivebayesModelTableName 模型存储odps表名
     * @return void
     * Description: write naïve Bayes model to odps table
     */
    public void write(NaiveBayesModel model,
                      String naivebayesModelTableName) throws Exception {

        if (null == model) {
            throw new Exception("NaiveBayesModel is null!");
        }

        if (null == naivebayesModelTableName || naivebayesModelTableName.isEmpty()) {
            throw new Exception("naivebayesModelTableName is null!");
        }

        // The first label value fixes the type of the label column; Integer labels become a Long
        // column and unsupported types throw in getObjectType.
        final Class classType = getObjectType(model.labelValues[0]);
        final Class[] naiveBayesTableColTypes = {classType, Double.class,
                String.class, Double.class, Double.class};

        if (null == model.pLabel) {
            throw new Exception("naivebayesModelTableName pLabel is null!");
        }

        // One prior per class, so the class count comes from pLabel.length, and params is indexed
        // [label][feature][0 = mean, 1 = variance].
        final int nLabel = model.pLabel.length;

        if (null == model.params || model.params.length < 1) {
            throw new Exception("naivebayesModelTableName params is null!");
        }

        final int nFeature = model.params[0].length;

        // One data row for each label-feature pair; total counts from 1 so that total == M flushes
        // the last, partly filled partition.
        final int M = nLabel * nFeature;
        int total = 1;
        int k = 0;
        String partition = null;

        final int nCol = 5;

        // Three Double columns and two string-like columns: (3*8 + 128*3) = 408 bytes per row, so
        // 209715 / 408 = 514 rows per partition.
        int ptRows = getPartitionRows(nCol - 2, 2);

        if (nCol > MAX_COLUMN_NUMBER) {
            throw new Exception("nCol larger then 1024 column !");
        }

        if (nFeature <= 0 || nLabel <= 0) {
            throw new Exception("nFeature or nLabel is <= 0!");
        }

        ArrayList<TableWriterInfo> vWriterInfos =
                new ArrayList<TableWriterInfo>();

        // 先保存模型参数的分区
        ArrayList<Object[]> cmRecords = new ArrayList<Object[]>();

        // The config JSON goes into column 2 (nameFeature, the String column) of a single row with
        // every other column null; the Bayes overload uses the same slot.
        String strConf = DiscriminantAnalysisModelConfig.write2gson(MODEL_VERSION, nFeature, model.featureColNames);
        Object[] cobj = new Object[nCol];
        for (int i = 0; i < nCol; ++i) {
            if (i == 2) {
                cobj[i] = strConf;
            } else {
                cobj[i] = null;
            }
        }

        cmRecords.add(cobj);

        TableWriterInfo ctableWriterInfo = new TableWriterInfo();
        ctableWriterInfo.setPartition(CONF_PARTITION);
        ctableWriterInfo.setMRecords(cmRecords);
        vWriterInfos.add(ctableWriterInfo);

        ArrayList<Object[]> mRecords = new ArrayList<Object[]>();

        // 后保存统计数据的分区
        for (int i = 0; i < nLabel; ++i) {
            for (int j = 0; j < nFeature; ++j) {
                final Object[] obj = new Object[nCol];
                obj[0] = model.labelValues[i];
                obj[1] = model.pLabel[i];
                obj[2] = model.featureColNames[j];
                obj[3] = model.params[i][j][0];

                obj[4] = model.params[i][j][1];

                mRecords.add(obj);

                // With 3 labels and 400 features, M = 1200 and ptRows = 514, so partitions flush
                // at rows 514, 1028 and 1200 with k = 0, 1, 2.
                if ((total % ptRows) == 0 || (total == M)) {
                    partition = PARTITION_PREFIX + XUtil.formatInt(k, PARTITION_NAME_LENGTH);
                    TableWriterInfo tableWriterInfo = new TableWriterInfo();
                    tableWriterInfo.setPartition(partition);
                    tableWriterInfo.setMRecords(mRecords);
                    vWriterInfos.add(tableWriterInfo);
                    mRecords.clear();
                    k++;
                }
                total++;
            }
        }

        // Gets the same names and types as the threaded write below, so both calls must stay in
        // step if the schema changes.
        new OdpsOutputData(naivebayesModelTableName, new String[]{CREATE_PARTITION},
                NaiveBayesTableColNames, naiveBayesTableColTypes);

        // All partitions, config first, go through the multi-threaded writer with perThreadPtCount
        // entries per thread.
        write(naivebayesModelTableName, NaiveBayesTableColNames,
                naiveBayesTableColTypes, vWriterInfos, perThreadPtCount);

        // save model meta info
        final XLibMetaModelNode.ModelName modelName = XLibMetaModelNode.ModelName.nvbayes;
        // Meta is recorded only after the data write returns, because any exception above skips
        // this line.
        setDiscriminantModelMeta(naivebayesModelTableName, modelName, getMetaKV(rawTableName, nLabel, nFeature));
    }

    /**
     * @param model               贝叶斯分类器模型
     * @param bayesModelTableName 模型存储odps表名
     * @return void
     * Description: write Bayes model to odps table
     */
    public void write(BayesModel model, String bayesModelTableName)
            throws Exception {
        if (null == model) {
            throw new Exception("BayesModel is null!");
        }

        if (null == bayesModelTableName || bayesModelTableName.isEmpty()) {
            throw new Exception("bayesModelTableName is null!");
        }

        if (null == model.funcs || model.funcs.length <= 0
                || null == model.funcs[0]) {
            throw new Exception("model.funcs is null!");
        }

        if (null == model.featureColNames) {
            throw new Exception("model.featureColNames is null!");
        }

        // The feature count is read from the first function's nx, and each later funcs[i] is
        // expected to have the same size, since mu[j] and inv[j][k] are read for j, k < nFeature.
        final int nFeature = model.funcs[0].nx;
        final int nLabel = model.funcs.length;

        // Four head columns plus one inverse-matrix column per feature, so the 1024-column limit
        // allows at most 1020 features.
        final int nCol = nFeature + BayesTableColNamesHead.length;

        if (nFeature <= 0 || nLabel <= 0) {
            throw new Exception("nFeature or nLabel is <= 0!");
        }

        if (nCol > MAX_COLUMN_NUMBER) {
            throw new Exception("nCol larger then 1024 column !");
        }

        // For 10 features nCol = 14: 12 Doubles and 2 strings give 96 + 384 = 480 bytes, and
        // 209715 / 480 = 436 rows per partition.
        int ptRows = getPartitionRows(nCol - 2, 2);

        final String[] bayesTableColNames = new String[nCol];
        final Class[] bayesTableColTypes = new Class[nCol];

        for (int i = 0; i < BayesTableColNamesHead.length; ++i) {
            bayesTableColNames[i] = BayesTableColNamesHead[i];
        }

        final Object[] labelValues = model.labelValues;

        if (null == labelValues || labelValues.length <= 0) {
            throw new Exception("labelValues is null!");
        }

        // Type order follows BayesTableColNamesHead: label type, Double restLabel, String
        // nameFeature, Double mean.
        bayesTableColTypes[0] = getObjectType(labelValues[0]);
        bayesTableColTypes[1] = Double.class;
        bayesTableColTypes[2] = String.class;
        bayesTableColTypes[3] = Double.class;

        // Matrix columns are named inv0 up to inv(nFeature-1), all Double.
        for (int i = BayesTableColNamesHead.length; i < nCol; ++i) {
            bayesTableColNames[i] = concat(INV_COL_NAME,
                    i - BayesTableColNamesHead.length);
            bayesTableColTypes[i] = Double.class;
        }

        final int M = nLabel * nFeature;
        int total = 1;
        int pk = 0;
        String partition = null;

        ArrayList<TableWriterInfo> vWriterInfos =
                new ArrayList<TableWriterInfo>();

        // 先保存模型参数的分区
        ArrayList<Object[]> cmRecords = new ArrayList<Object[]>();

        String strConf = DiscriminantAnalysisModelConfig.write2gson(MODEL_VERSION, nFeature, model.featureColNames);

        Object[] cobj = new Object[nCol];
        for (int i = 0; i < nCol; ++i) {
            if (i == 2) {
                cobj[i] = strConf;
            } else {
                cobj[i] = null;
            }
        }
        cmRecords.add(cobj);

        TableWriterInfo ctableWriterInfo = new TableWriterInfo();
        ctableWriterInfo.setPartition(CONF_PARTITION);
        ctableWriterInfo.setMRecords(cmRecords);
        vWriterInfos.add(ctableWriterInfo);

        ArrayList<Object[]> mRecords = new ArrayList<Object[]>();

        for (int i = 0; i < nLabel; ++i) {
            for (int j = 0; j < nFeature; ++j) {

                // Checked for each row, so a null function or matrix for any class aborts before
                // the table is touched.
                if (null == model.funcs[i] || null == model.funcs[i].mu
                        || null == model.funcs[i].inv) {
                    throw new Exception("model.funcs is null!");
                }

                final Object[] obj = new Object[nCol];
                obj[0] = model.labelValues[i];
                // The per-class rest value is repeated on each of that class's nFeature rows.
                obj[1] = model.funcs[i].rest;
                obj[2] = model.featureColNames[j];
                obj[3] = model.funcs[i].mu[j];

                // Row j of the class's inverse matrix goes into the inv columns, so the nFeature
                // rows for one class together hold the whole matrix.
                for (int k = 0; k < nFeature; ++k) {
                    obj[BayesTableColNamesHead.length + k] = model.funcs[i].inv[j][k];
                }
                mRecords.add(obj);

                // Same flush rule as the naive Bayes writer; pk numbers the partitions from 0
                // after the conf partition.
                if ((total % ptRows) == 0 || (total == M)) {
                    partition = PARTITION_PREFIX + XUtil.formatInt(pk, PARTITION_NAME_LENGTH);
                    TableWriterInfo tableWriterInfo = new TableWriterInfo();
                    tableWriterInfo.setPartition(partition);
                    tableWriterInfo.setMRecords(mRecords);
                    vWriterInfos.add(tableWriterInfo);
                    mRecords.clear();
                    pk++;
                }
                total++;
            }
        }

        new OdpsOutputData(bayesModelTableName, new String[]{CREATE_PARTITION},
                bayesTableColNames, bayesTableColTypes);

        write(bayesModelTableName, bayesTableColNames, bayesTableColTypes,
                vWriterInfos, perThreadPtCount);

        // save model meta info
        final XLibMetaModelNode.ModelName modelName = XLibMetaModelNode.ModelName.bayes;
        setDiscriminantModelMeta(bayesModelTableName, modelName, getMetaKV(rawTableName, nLabel, nFeature));
    }

    /**
     * @param model                fisher分类器模型
     * @param fisherModelTableName 模型存储odps表名
     * @return void
     * Description: write Fisher discriminant model to odps table
     */
    public void write(FisherDiscriminantModel model,
                      String fisherModelTableName) throws Exception {

        if (null == model) {
            throw new Exception("FisherModel is null!");
        }

        if (null == fisherModelTableName || fisherModelTableName.isEmpty()) {
            throw new Exception("fisherModelTableName is null!");
        }

        // Unlike the other overloads, counts come from the name and label arrays, not from the
        // matrices.
        if (null == model.featureColNames || null == model.labelValues) {
            throw new Exception(" model.featureColNames or  model.labelValues is null!");
        }

        if (null == model.c || null == model.mu) {
            throw new Exception(" model.featureColNames or  model.labelValues is null!");
        }

        final int nFeature = model.featureColNames.length;
        final int nLabel = model.labelValues.length;

        // Two head columns plus nFeature c columns, so at most 1022 features fit.
        final int nCol = nFeature + FisherTableColNamesHead.length;

        if (nCol > MAX_COLUMN_NUMBER) {
            throw new Exception("nCol larger then 1024 column !");
        }

        if (nFeature <= 0 || nLabel <= 0) {
            throw new Exception("nFeature or nLabel is <= 0!");
        }

        String[] fisherTableColNames = new String[nCol];
        Class[] fisherTableColTypes = new Class[nCol];

        for (int i = 0; i < FisherTableColNamesHead.length; ++i) {
            fisherTableColNames[i] = FisherTableColNamesHead[i];
        }

        final Object[] labelValues = model.labelValues;

        if (null == labelValues) {
            throw new Exception(" labelValues is null!");
        }

        // Column 1 (nameFeature) is String and every c column is Double.
        fisherTableColTypes[0] = getObjectType(labelValues[0]);
        fisherTableColTypes[1] = String.class;
        for (int i = FisherTableColNamesHead.length; i < nCol; ++i) {
            fisherTableColNames[i] = concat(COV_COL_NAME,
                    i - FisherTableColNamesHead.length);
            fisherTableColTypes[i] = Double.class;
        }
        ArrayList<TableWriterInfo> vWriterInfos =
                new ArrayList<TableWriterInfo>();

        // 先保存模型参数的分区
        ArrayList<Object[]> cmRecords = new ArrayList<Object[]>();

        // The config JSON goes into column 1, the nameFeature String column, in the Fisher and
        // distance tables.
        String strConf = DiscriminantAnalysisModelConfig.write2gson(MODEL_VERSION, nFeature, model.featureColNames);
        Object[] cobj = new Object[nCol];
        for (int i = 0; i < nCol; ++i) {
            if (i == 1) {
                cobj[i] = strConf;
            } else {
                cobj[i] = null;
            }
        }
        cmRecords.add(cobj);
        TableWriterInfo ctableWriterInfo = new TableWriterInfo();
        ctableWriterInfo.setPartition(CONF_PARTITION);
        ctableWriterInfo.setMRecords(cmRecords);
        vWriterInfos.add(ctableWriterInfo);

        ArrayList<Object[]> mRecords = new ArrayList<Object[]>();
        int total = 1;
        int pk = 0;
        // Label and feature rows hold only null Doubles, counted at 1 byte each: for 10 features
        // (nCol 12) this is 11 + 256 = 267 bytes, so 209715 / 267 = 785 rows.
        int lRows = getPartitionRows(nCol - 1, 1, 1);
        String partition = null;
        // First section: one row per class label, with nameFeature and every c column null.
        for (int i = 0; i < nLabel; ++i) {
            final Object[] obj = new Object[nCol];
            obj[0] = labelValues[i];
            obj[1] = null;

            for (int j = 0; j < nFeature; ++j) {
                obj[FisherTableColNamesHead.length + j] = null;
            }

            mRecords.add(obj);
            // pk keeps counting across all four sections, so partition numbers follow on without
            // gaps in the order label, feature, c, mu.
            if ((total % lRows) == 0 || (total == nLabel)) {
                partition = PARTITION_PREFIX + XUtil.formatInt(pk, PARTITION_NAME_LENGTH);
                TableWriterInfo tableWriterInfo = new TableWriterInfo();
                tableWriterInfo.setPartition(partition);
                tableWriterInfo.setMRecords(mRecords);
                vWriterInfos.add(tableWriterInfo);
                mRecords.clear();
                pk++;
            }
            total++;
        }

        // Second section: one row per feature name with label and matrix columns null; total is
        // reset but pk carries on.
        int fRows = getPartitionRows(nCol - 1, 1, 1);
        total = 1;
        for (int i = 0; i < nFeature; ++i) {
            final Object[] obj = new Object[nCol];
            obj[0] = null;
            obj[1] = model.featureColNames[i];

            for (int j = 0; j < nFeature; ++j) {
                obj[FisherTableColNamesHead.length + j] = null;
            }

            mRecords.add(obj);
            if ((total % fRows) == 0 || (total == nFeature)) {
                partition = PARTITION_PREFIX + XUtil.formatInt(pk, PARTITION_NAME_LENGTH);
                TableWriterInfo tableWriterInfo = new TableWriterInfo();
                tableWriterInfo.setPartition(partition);
                tableWriterInfo.setMRecords(mRecords);
                vWriterInfos.add(tableWriterInfo);
                mRecords.clear();
                pk++;
            }
            total++;
        }

        // For 10 features this counts 11 Doubles and no strings: 88 + 128 = 216 bytes, so 209715 /
        // 216 = 970 rows per partition.
        int ptRows = getPartitionRows(nCol - 1, 0);
        // One row per unordered pair of classes, e.g. 4 classes give 4*3/2 = 6 rows; a single
        // class gives 0 and both matrix sections write nothing.
        final long N = nLabel * (nLabel - 1) / 2;
        total = 1;
        // Third section: row i of model.c fills the c columns, with label and nameFeature null.
        for (int i = 0; i < N; ++i) {
            final Object[] obj = new Object[nCol];
            obj[0] = null;
            obj[1] = null;

            for (int j = 0; j < nFeature; ++j) {
                obj[FisherTableColNamesHead.length + j] = model.c[i][j];
            }

            mRecords.add(obj);
            if ((total % ptRows) == 0 || (total == N)) {
                partition = PARTITION_PREFIX + XUtil.formatInt(pk, PARTITION_NAME_LENGTH);
                TableWriterInfo tableWriterInfo = new TableWriterInfo();
                tableWriterInfo.setPartition(partition);
                tableWriterInfo.setMRecords(mRecords);
                vWriterInfos.add(tableWriterInfo);
                mRecords.clear();
                pk++;
            }
            total++;
        }

        // Fourth section: row i of model.mu uses the same N pair rows and the same ptRows as c, so
        // c and mu rows for the same pair fall at matching offsets.
        total = 1;
        for (int i = 0; i < N; ++i) {
            final Object[] obj = new Object[nCol];
            obj[0] = null;
            obj[1] = null;

            for (int j = 0; j < nFeature; ++j) {
                obj[FisherTableColNamesHead.length + j] = model.mu[i][j];
            }

            mRecords.add(obj);
            if ((total % ptRows) == 0 || (total == N)) {
                partition = PARTITION_PREFIX + XUtil.formatInt(pk, PARTITION_NAME_LENGTH);
                TableWriterInfo tableWriterInfo = new TableWriterInfo();
                tableWriterInfo.setPartition(partition);
                tableWriterInfo.setMRecords(mRecords);
                vWriterInfos.add(tableWriterInfo);
                mRecords.clear();
                pk++;
            }
            total++;
        }

        // Gets the Fisher column names and types that the threaded write below also uses.
        new OdpsOutputData(fisherModelTableName, new String[]{CREATE_PARTITION},
                fisherTableColNames, fisherTableColTypes);

        write(fisherModelTableName, fisherTableColNames, fisherTableColTypes,
                vWriterInfos, perThreadPtCount);

        // save model meta info
        final XLibMetaModelNode.ModelName modelName = XLibMetaModelNode.ModelName.fisher;
        // Meta records nLabel and nFeature from the label and feature arrays.
        setDiscriminantModelMeta(fisherModelTableName, modelName, getMetaKV(rawTableName, nLabel, nFeature));
    }

    /**
     * @param model                  Gaussian discriminant用于分类的模型
     * @param distanceModelTableName 模型存储odps表名
     * @return void
     * Description: write Gaussian discriminant model to odps table
     */
    public void write(MDistanceDiscriminantModel model, String distanceModelTableName)
            throws Exception {

        if (null == model) {
            throw new Exception("DistanceModel is null!");
        }

        if (null == distanceModelTableName || distanceModelTableName.isEmpty()) {
            throw new Exception("DistanceModel is null!");
        }

        if (null == model.mahadist || null == model.featureColNames || null == model.labelValues) {
            throw new Exception("model.mahadist or model.featureColNames or model.labelValues is null!");
        }

        // Each class's distance object supplies the mean vector and inverse matrix; the first
        // one's nx sets the feature count.
        final int nFeature = model.mahadist[0].nx;
        final int nLabel = model.mahadist.length;

        // Three head columns plus nFeature inv columns, so at most 1021 features fit.
        final int nCol = nFeature + DistanceTableColNamesHead.length;

        if (nCol > MAX_COLUMN_NUMBER) {
            throw new Exception("nCol larger then 1024 column !");
        }

        if (nFeature <= 0 || nLabel <= 0) {
            throw new Exception("nFeature or nLabel is <= 0!");
        }

        // For 10 features nCol = 13: 88 + 384 = 472 bytes per row, so 209715 / 472 = 444 rows per
        // partition.
        int ptRows = getPartitionRows(nCol - 2, 2);

        String[] distanceTableColNames = new String[nCol];
        Class[] distanceTableColTypes = new Class[nCol];

        for (int i = 0; i < DistanceTableColNamesHead.length; ++i) {
            distanceTableColNames[i] = DistanceTableColNamesHead[i];
        }

        Object[] labelValues = model.labelValues;

        // Type order follows DistanceTableColNamesHead: label type, String nameFeature, Double
        // mean.
        distanceTableColTypes[0] = getObjectType(labelValues[0]);
        distanceTableColTypes[1] = String.class;
        distanceTableColTypes[2] = Double.class;

        for (int i = DistanceTableColNamesHead.length; i < nCol; ++i) {
            distanceTableColNames[i] = concat(INV_COL_NAME,
                    i - DistanceTableColNamesHead.length);
            distanceTableColTypes[i] = Double.class;
        }

        ArrayList<TableWriterInfo> vWriterInfos =
                new ArrayList<TableWriterInfo>();

        // 先保存模型参数的分区
        ArrayList<Object[]> cmRecords = new ArrayList<Object[]>();
        // Config JSON in column 1 (nameFeature), other columns null.
        String strConf = DiscriminantAnalysisModelConfig.write2gson(MODEL_VERSION, nFeature, model.featureColNames);
        Object[] cobj = new Object[nCol];
        for (int i = 0; i < nCol; ++i) {
            if (i == 1) {
                cobj[i] = strConf;
            } else {
                cobj[i] = null;
            }
        }
        cmRecords.add(cobj);

        TableWriterInfo ctableWriterInfo = new TableWriterInfo();
        ctableWriterInfo.setPartition(CONF_PARTITION);
        ctableWriterInfo.setMRecords(cmRecords);
        vWriterInfos.add(ctableWriterInfo);

        int M = nLabel * nFeature;
        int total = 1;
        int pk = 0;
        String partition = null;

        ArrayList<Object[]> mRecords = new ArrayList<Object[]>();
        for (int i = 0; i < nLabel; ++i) {
            for (int j = 0; j < nFeature; ++j) {
                // Checked per row, so a null entry for any class throws before any table call.
                if (null == model.mahadist[i] || null == model.mahadist[i].mu
                        || null == model.mahadist[i].inv) {
                    throw new Exception("model.mahadist[i] is null!");
                }

                final Object[] obj = new Object[nCol];
                obj[0] = model.labelValues[i];
                obj[1] = model.featureColNames[j];
                obj[2] = model.mahadist[i].mu[j];

                // Row j of class i's inverse matrix fills the inv columns, with mu[j] in the mean
                // column.
                for (int k = 0; k < nFeature; ++k) {
                    obj[DistanceTableColNamesHead.length + k] = model.mahadist[i].inv[j][k];
                }
                mRecords.add(obj);

                // Flushes every ptRows rows and at the last of the nLabel * nFeature rows.
                if ((total % ptRows) == 0 || (total == M)) {
                    partition = PARTITION_PREFIX + XUtil.formatInt(pk, PARTITION_NAME_LENGTH);
                    TableWriterInfo tableWriterInfo = new TableWriterInfo();
                    tableWriterInfo.setPartition(partition);
                    tableWriterInfo.setMRecords(mRecords);
                    vWriterInfos.add(tableWriterInfo);
                    mRecords.clear();
                    pk++;
                }
                total++;
            }
        }

        new OdpsOutputData(distanceModelTableName, new String[]{CREATE_PARTITION},
                distanceTableColNames, distanceTableColTypes);

        write(distanceModelTableName, distanceTableColNames,
                distanceTableColTypes, vWriterInfos, perThreadPtCount);

        // save model meta info
        final XLibMetaModelNode.ModelName modelName = XLibMetaModelNode.ModelName.distance;
        // Meta model name is distance, with class and feature counts.
        setDiscriminantModelMeta(distanceModelTableName, modelName, getMetaKV(rawTableName, nLabel, nFeature));
    }

    /**
     * write data to table in multiple threads
     *
     * @param tableName        //模型存储odps表名
     * @param colNames         //模型字段名
     * @param colTypes         //模型字段类型
     * @param vWriterInfos     //要写入的数据
     * @param perThreadPtCount //每个线程写表，一次处理的分区数
     * @return void
     * @throws Exception
     */
    private static void write(String tableName, String[] colNames,
                              Class[] colTypes, ArrayList<TableWriterInfo> vWriterInfos, int perThreadPtCount)
            throws Exception {
        // Null or empty lists and a non-positive chunk size throw before any thread is created.
        if (null == vWriterInfos) {
            throw new Exception("vWriterInfos is null !");
        }

        if (perThreadPtCount <= 0) {
            throw new Exception("perThreadPtCount <= 0 ,should be > 0 !");
        }

        final int allPtSize = vWriterInfos.size();

        if (allPtSize == 0) {
            throw new Exception(" size of vWriterInfos is zero!");
        }

        // Ceiling division: 23 entries with 10 per thread give 23 % 10 = 3, so 2 + 1 = 3 threads.
        final int threadCount = ((allPtSize % perThreadPtCount == 0) ? allPtSize / perThreadPtCount
                : (allPtSize / perThreadPtCount) + 1);

        OdpsUtilThread[] oc = new OdpsUtilThread[threadCount];

        // Thread i covers list indices [i*perThreadPtCount, min(start+perThreadPtCount, size)), so
        // the ranges cover each entry once with no overlap.
        for (int i = 0; i < threadCount; ++i) {
            final int startPt = i * perThreadPtCount;
            int endPt = startPt + perThreadPtCount;
            if (endPt > allPtSize) {
                endPt = allPtSize;
            }
            // Every thread gets the whole shared list plus its start and end index, with
            // TableWriterTool's write named as the method for it to run.
            oc[i] = new OdpsUtilThread(TableWriterTool.class, "write",
                    new Object[]{tableName, colNames, colTypes, vWriterInfos,
                            startPt, endPt});
        }
        // All the threads are passed to OdpsUtilThreadManager.execute as one array.
        OdpsUtilThreadManager.execute(oc);
    }


    /**
     * Builds a meta node of table format with the model name and the key-value parameters.
     */
    private static void setDiscriminantModelMeta(String modelTableName, XLibMetaModelNode.ModelName modelName, Map<String, String> kvs) throws Exception {

        XLibMetaNode xmeta = new XLibMetaNode();
        xmeta.format.type = XLibMetaFormatNode.FormatType.table;
        xmeta.model = new XLibMetaModelNode();
        xmeta.model.name = modelName;
        xmeta.model.para = kvs;

        // The node is turned into JSON with the shared GSON instance and stored against the model
        // table name.
        XLibMeta.setXlibMeta(modelTableName, XLibConstant.GSON.toJson(xmeta));
    }

    /**
     * For rawTableName null, 3 classes and 4 features the map is {nClass="3", nFeature="4"}; a
     * non-empty name adds RawTableName.
     */
    private static Map<String, String> getMetaKV(String rawTableName, long nLabel, long nFeature) throws Exception {
        String FeatureNumber = "nFeature";
        String LabelNumber = "nClass";
        String RawTableName = "RawTableName";
        Map<String, String> kvs = new HashMap<String, String>();
        if (null != rawTableName && !rawTableName.isEmpty()) {
            kvs.put(RawTableName, rawTableName);
        }
        kvs.put(LabelNumber, String.valueOf(nLabel));
        kvs.put(FeatureNumber, String.valueOf(nFeature));
        return kvs;
    }

    /**
     * Same map without the RawTableName entry.
     */
    private static Map<String, String> getMetaKV(long nLabel, long nFeature) throws Exception {
        return getMetaKV(null, nLabel, nFeature);
    }


    /**
     * 获取obj的类型
     *
     * @param obj
     * @return
     */
    private static Class getObjectType(Object obj) {
        // Only Double, Integer, Long, Date, Boolean and String labels are accepted.
        if (obj instanceof Double) {
            return Double.class;
        } else if (obj instanceof Integer) {
            // Integer labels are written to a Long column.
            return Long.class;
        } else if (obj instanceof Long) {
            return Long.class;
        } else if (obj instanceof Date) {
            return Date.class;
        } else if (obj instanceof Boolean) {
            return Boolean.class;
        } else if (obj instanceof String) {
            return String.class;
        } else {
            // A null argument also lands here, and calling toString on it throws
            // NullPointerException.
            throw new RuntimeException("Not support type of : " + obj.toString());
        }
    }

    /**
     * suffix must not be null, because toString is called on it directly.
     */
    private static String concat(String prefix, Object suffix) {
        return prefix + suffix.toString();
    }

    /**
     * calculate the lines in a partition based on data attributes
     *
     * @param nDoubleCol the Double column numbers of the output data
     * @param nStringCol the Long or Date or String or boolean column numbers of the output data
     * @return the partition row numbers of the output data
     */
    private static int getPartitionRows(int nDoubleCol, int nStringCol) throws Exception {
        // Integer arithmetic: 209715200 / 1000 = 209715 bytes as the byte budget for one
        // partition.
        int maxWriteLength = 200 * 1024 * 1024 / 1000; //单个分区最大写入的字节数
        // in the maxRowSize, a String type column is set 128 byte, a Double column 8 byte
        int maxRowSize = 8 * nDoubleCol + 128 * (nStringCol + 1);
        // Guards the division below; with non-negative counts the 128*(nStringCol+1) term keeps
        // maxRowSize at 128 or more.
        if (maxRowSize == 0) {
            throw new Exception("maxRowSize is zero!");
        }
        // Integer division rounds down, so a partition never goes over the byte budget under this
        // row-size estimate.
        return maxWriteLength / maxRowSize;
    }

    /**
     * Same estimate, but each Double column costs nullByte bytes, for rows whose Double columns
     * hold nulls.
     */
    private static int getPartitionRows(int nDoubleCol, int nStringCol, int nullByte) throws Exception {
        int maxWriteLength = 200 * 1024 * 1024 / 1000;
        // With nullByte = 1, 11 Double columns and 1 string column: 11 + 256 = 267 bytes per row.
        int maxRowSize = nullByte * nDoubleCol + 128 * (nStringCol + 1);
        if (maxRowSize == 0) {
            throw new Exception("maxRowSize is zero!");
        }
        return maxWriteLength / maxRowSize;
    }

}
