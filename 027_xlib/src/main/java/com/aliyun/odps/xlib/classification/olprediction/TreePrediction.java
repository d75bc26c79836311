/*
 * Exports a random forest or gradient-boosted tree model as a prediction jar. runExportJob
 * identifies the model kind and reads its tree count, then runs a one-mapper job that writes
 * string key/value rows into an output table. It returns a code: 0 for random forest, 1 for
 * gradient-boosted classification and 2 for gradient-boosted regression. exportJar uses that code
 * to choose the source generator, then passes the temporary table and the generated sources to
 * Code2Jar.
 */
package com.aliyun.odps.xlib.classification.olprediction;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.classification.RandomForest;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutableJobUri;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.regression.GradBoostRegTree;
import com.aliyun.odps.xlib.regression.GradBoostTreeModel;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.HashMap;
import java.util.Map;

public class TreePrediction {

    /**
     * （目前针对随机森林，回归决策树，和分类决策树）
     * 导出为 Jar 包的形式，用于在线预测模块调用。
     *
     * @param modelTableName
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
            String modelTableName, String localPath, String sourcePath,
            String commment,
            String[] maxReplacement, String[] minReplacement, String[] nullReplacement,
            JobEventListener jel) throws Exception {

        // The export job must fill the temporary table before genJar reads it, and its return
        // value chooses the generator below.
        String tempTable = XLibSession.getTempTableName();
        int funcType = runExportJob(modelTableName, commment, tempTable, jel);
        CodeDesc desc = null;
        // Each branch uses the same three replacement arrays; only the generator differs by model
        // kind.
        if (funcType == 0) {
            desc = RFPredictionExtend.CreateExtendCode(maxReplacement, minReplacement, nullReplacement);
        } else if(funcType == 1) {
        	desc = GBDTPredictionExtend.CreateExtendCode(maxReplacement, minReplacement, nullReplacement);
        } else if(funcType == 2) {
        	desc = GBRTPredictionExtend.CreateExtendCode(maxReplacement, minReplacement, nullReplacement);
        }
        Code2Jar.genJar(tempTable, localPath, sourcePath, desc);
    }

    public static int runExportJob(
            String modelTableName, String comment, String exportOutTable, JobEventListener jel)
            throws Exception {

        if (modelTableName == null || modelTableName.isEmpty()) {
            throw new Exception("Model table name is empty.");
        }

        if (comment == null) {
            comment = "";
        }


        // If neither model check matches, funcType stays -1 and treeType and treeNum stay null.
        String treeType = null;
        String treeNum = null;
        int funcType = -1;
        if (RandomForest.isRandomForestModel(modelTableName)) {
            treeType = "0";
            funcType = 0;
            
            // For a random forest, the tree count is the "treenum" parameter read from the model's
            // metadata JSON, and a missing or empty value stops the export.
            String json = XLibMeta.getXlibMeta(modelTableName);
            XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
            treeNum = xmeta.model.para.get("treenum");
            if(treeNum == null || treeNum.isEmpty()) {
            	throw new Exception("RF model:" + modelTableName + "is not complete !");
            }
        } else if (GradBoostRegTree.isModelNew(modelTableName)) {
            treeType = "1";

            // The gradient-boosted model is loaded only if it is not already loaded, and its tree
            // count comes from getnEstimators.
            GradBoostTreeModel model = 
            		(GradBoostTreeModel)GradBoostRegTree.loadModelNew(modelTableName);
            if (!model.isIsLoad()) {
            	model.load();
            }
            treeNum = String.valueOf(model.getnEstimators());
            if(treeNum == null || treeNum.isEmpty()) {
            	throw new Exception("GBDT model:" + modelTableName + "is not complete !");
            }
            // getIsRegression() == 1 selects code 2 (regression); any other value selects code 1
            // (classification).
            if(model.getIsRegression() == 1) {
            	funcType = 2;
            } else {
            	funcType = 1;
            }
        }

        // The whole model table is read here, with no partition filter.
        OdpsInputData inputModel = new OdpsInputData(modelTableName);
        OdpsOutputData output = new OdpsOutputData(exportOutTable, new String[]{"key", "value"}, new Class[]{String.class, String.class});

        Map<String, String> hsParaMap = new HashMap<String, String>();
        hsParaMap.put("ModelTableName", inputModel.toJson());
       	// TreeNum and TreeType go to the job as strings: "0" marks a random forest and "1" a
       	// gradient-boosted model.
       	hsParaMap.put("TreeNum", treeNum);
       	hsParaMap.put("TreeType", treeType);
        hsParaMap.put("Comments", comment);
        hsParaMap.put("OutputTable", output.toJson());
        hsParaMap.put("/SetLimit/core", "unlimited");

        // 创建 MR.
        MRJson jsonMR = MRJsonBuilder.getSMapJson("export_jar_tree", XLibExecutableJobUri.uriOLPrediction, 1, hsParaMap, "RFMapTask", 100, 4000);

        // 执行MR
        String[] calcResult = new String[1];
        // syncExec blocks until the job ends, and calcResult[0] holds any message that is appended
        // to the exception on failure.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new RuntimeException("Running tree model export failed, " + calcResult[0]);
        }
        
        // The code is returned only after the job reports SUCCESS.
        return funcType;
    }

    public static void main(String args[]) throws Exception {
    }
}
