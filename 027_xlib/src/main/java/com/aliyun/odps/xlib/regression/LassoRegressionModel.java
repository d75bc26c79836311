/*
 * Gives a text or JSON summary of a Lasso regression model that is identified only by its model
 * table name. The constructor just stores the name. The stored configuration is read on the first
 * `toString` or `toJson` call and then cached in `modelConf`. `toString` prints a header, then
 * adds version, train table format, label column, feature count and feature names when the
 * configuration is available. `__repr__` returns the same text as `toString`.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.classification.ClassificationModelInterface;
import com.aliyun.odps.xlib.util.XLibConstant;

/**
 *  LassoRegression模型
 *
 */
public class LassoRegressionModel implements ClassificationModelInterface{
    /**
     * Table name given to the constructor, shown in the summary and used to find the stored
     * configuration.
     */
    String modelTableName;
    /**
     * Cached configuration; stays null until a read in `loadModelConf` succeeds.
     */
    private LassoRegression.LassoModelConfig modelConf = null;

    /**
     * 获取预测模型表名
     * @return 模型表名
     */
    public String getModelTableName() {
        return modelTableName;
    }


    /**
     * 加载模型并构造相应的LassoRegressionModel
     *
     * @param modelTableName 模型表名
     */
    public LassoRegressionModel(String modelTableName){
        this.modelTableName = modelTableName;
    }

    /**
     * 加载模型配置信息
     */
    private void loadModelConf(){
        // Reads at most once after a success. If the read throws, the stack trace is printed and
        // `modelConf` stays null, so the next call tries again.
        if (null == modelConf) {
            try {
                // The config is keyed only by the model table name.
                modelConf = LassoRegression.LassoModelConfig.readLassoModelConfig(modelTableName);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 以字符串形式输出模型信息
     * @return 模型信息
     */
    @Override
    public String toString() {
        String tableNameInfo;
        String tableTypeInfo;
        String labelInfo;
        String tableVersionInfo;
        String featureInfo;
        int i;
        StringBuilder sbd = new StringBuilder();
        // When loading fails, only the header and table name lines come out, because the section
        // below is skipped.
        loadModelConf();
        sbd.append("Lasso Regression Model\n");
        sbd.append("----------------------------------------\n");
        tableNameInfo = "Model Table Name: " + modelTableName + "\n";
        sbd.append(tableNameInfo);
        //格式化各项信息
        if (null != modelConf) {
            tableVersionInfo = "Model Version: " + modelConf.version + "\n";
            sbd.append(tableVersionInfo);

            tableTypeInfo = "Train Table Type: " + modelConf.format + "\n";
            sbd.append(tableTypeInfo);
            sbd.append("----------------------------------------\n");
            labelInfo =
                    "Label Column Name: " + modelConf.targetName + "\n" +
                            "Label Column Type: " + modelConf.targetType + "\n";

            featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";

            sbd.append(labelInfo);
            sbd.append(featureInfo);
            sbd.append("\n----------------------------------------\n");

            sbd.append("Feature Name: ");
            // Joins the first `featuresSize` names with commas and no spaces, so features a, b and
            // c print as "Feature Name: a,b,c". `featuresList` must hold at least `featuresSize`
            // entries.
            for (i = 0; i < modelConf.featuresSize; ++i){
                if (i != 0) {
                    sbd.append(",");
                }
                sbd.append(modelConf.featuresList[i]);
            }
            sbd.append("\n");
        }
        return sbd.toString();
    }

    public  String toJson() {
        // Loads the configuration first so that, after a successful read, the cached configuration
        // is part of the object being serialized.
        loadModelConf();
        return XLibConstant.GSON.toJson(this);
    }

    public String __repr__(){
        return this.toString();
    }
}
