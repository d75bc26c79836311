/*
 * Holds a model table name and loads the model configuration lazily, on the first toString or
 * toJson call. A failed load prints the stack trace and makes both methods return an empty string.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * Linear SVR 模型类
 */
public class LinearSVRModel  implements RegressionModelInterface {

    private String modelTableName;
    private LinearSvrModelConfig modelConf = null;

    public String getModelTableName() {
        return modelTableName;
    }

    public LinearSVRModel(String modelTableName) {
        this.modelTableName = modelTableName;
    }

    /**
     * Returns true when a configuration is cached or has just been read. Any exception, including
     * a null name or a table that is not an SVR model, is caught and printed, and modelConf stays
     * null, so the next call tries again.
     */
    private boolean loadModelConf(){
      boolean isOk = false;
      if (null == modelConf){
        try {
          if (null == modelTableName){
            throw new Exception("modelTableName is null !");
          }
          if (!LinearSVR.isSVRModel(modelTableName)){
            throw new Exception(modelTableName +" is not a svr model");
          }
          this.modelConf = LinearSvrModelConfig.readLinearSvrModelConfig(modelTableName);
          isOk = true;
        }catch (Exception ex){
          ex.printStackTrace();
        }
      }else{
        isOk = true;
      }
      return isOk;
    }
    @Override
    public String toString() {
        StringBuilder sbd = new StringBuilder();

        if(!loadModelConf()){
          return sbd.toString();
        }

        sbd.append("Linear SVR Model\n");
        sbd.append("----------------------------------------\n");

        String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
        sbd.append(tableNameInfo);

        if (null != modelConf){
            String tableVersionInfo = "Model Version: " + modelConf.version + "\n";
            sbd.append(tableVersionInfo);
            String tableTypeInfo = "Train Table Type: " + modelConf.format + "\n";
            sbd.append(tableTypeInfo);
            sbd.append("----------------------------------------\n");

            //label 信息
            String labelInfo = "Label Number: " + modelConf.targetValuesSize + "\n"
                    + "Label Column Name: " + modelConf.targetName + "\n"
                    + "Label Column Type: " + modelConf.targetType + "\n";
            String featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";

            sbd.append(labelInfo);
            sbd.append(featureInfo);
            sbd.append("----------------------------------------\n");

            sbd.append("Feature Name: ");

            // The loop runs to featuresSize, so featuresList needs at least that many entries.
            for (int i = 0; i < modelConf.featuresSize; ++i) {
                if (i != 0) {
                    sbd.append(",");
                }
                sbd.append(modelConf.featuresList[i]);
            }
            sbd.append("\n");
        }

        return sbd.toString();
    }

    public String toJson() {
        if (!loadModelConf()){
            return "";
        }
        // After a successful load, Gson serializes the loaded configuration along with the table
        // name.
        return XLibConstant.GSON.toJson(this);
    }

    public String __repr__() {
        return toString();
    }
}
