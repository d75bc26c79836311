/*
 * Exports a stored logistic regression model as a jar for online prediction. runExportJob checks
 * that the table holds a logistic regression model, then runs a one-mapper job that reads the
 * model's data and conf partitions and writes string key/value rows to an output table. exportJar
 * picks a temporary table and runs that job into it. It then builds extra source for null, minimum
 * and maximum replacement and hands the table and that source to Code2Jar to build the jar.
 */
package com.aliyun.odps.xlib.classification.olprediction;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.classification.LogisticRegression;
import com.aliyun.odps.xlib.classification.LogisticRegressionModel;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutableJobUri;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.HashMap;
import java.util.Map;

public class LRPrediction {

    /**
     * 导出为 Jar 包的形式，用于在线预测模块调用。
     *
     * @param model
     * @param localPath
     * @param sourcePath
     * @param commment
     * @param maxReplacement 异常值填充参数 最大值
     * @param minReplacement 异常值填充参数 最小值
     * @param nullReplacement 异常值填充参数 默认值
     * @param jel 用来中间信息的回调函数。
     * @throws Exception 当所有错误都会抛出Exception。
     */
    public static void exportJar(
            LogisticRegressionModel model, String localPath, String sourcePath,
            String commment,
            Double[] maxReplacement, Double[] minReplacement, Double[] nullReplacement,
            JobEventListener jel) throws Exception {

        // The temporary table carries the export job's rows to the jar builder, so runExportJob
        // must fill it before genJar reads it.
        String tempTable = XLibSession.getTempTableName();
        runExportJob(model.getModelTableName(), commment, tempTable, jel);
        CodeDesc desc = LRPredicitonExtend.CreateExtendCode(maxReplacement, minReplacement, nullReplacement);
        Code2Jar.genJar(tempTable, localPath, sourcePath, desc);
    }

    public static void runExportJob(String modelTableName, String comment,
                                    String exportOutTable, JobEventListener jel) throws Exception {

        // This check runs before the model-type lookup, so a null or empty name fails with a plain
        // message and no table access.
        if (modelTableName == null || modelTableName.isEmpty()) {
            throw new Exception("Model table name is empty.");
        }

        // A null comment becomes an empty string, so the "Comments" entry always holds a string.
        if (comment == null) {
            comment = "";
        }
        if (!LogisticRegression.isLogisticRegressionModel(modelTableName)) {
            throw new Exception("Table " + modelTableName + " not logistic regression model.");
        }

        // Both inputs read the same table, split by partition: "part=data" for the model values
        // and "part=conf" for its configuration.
        OdpsInputData inputModel = new OdpsInputData(modelTableName, new String[]{"part=data"});
        OdpsInputData inputModelConf = new OdpsInputData(modelTableName, new String[]{"part=conf"});

        // The output table has two string columns, key and value, which is the layout the jar
        // builder reads back from the temporary table.
        OdpsOutputData output = new OdpsOutputData(exportOutTable, new String[]{"key", "value"}, new Class[]{String.class, String.class});


        Map<String, String> hsParaMap = new HashMap<String, String>();
        hsParaMap.put("ModelTableName", inputModel.toJson());
        hsParaMap.put("ModelConfName", inputModelConf.toJson());
        hsParaMap.put("Comments", comment);
        hsParaMap.put("OutputTable", output.toJson());
        hsParaMap.put("/SetLimit/core", "unlimited");

        // 创建 MR.
        MRJson jsonMR = MRJsonBuilder.getSMapJson("export_jar", XLibExecutableJobUri.uriOLPrediction, 1, hsParaMap, "LRMapTask", 100, 4000);

        // 执行MR
        String[] calcResult = new String[1];
        // syncExec blocks until the job ends and can write a message into the one-slot calcResult
        // array, which is appended to the exception text when the status is not SUCCESS.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new RuntimeException("Running logistic regression model export failed, " + calcResult[0]);
        }
    }

    public static void main(String args[]) throws Exception {
    }
}
