/*
 * Holds the name of an ODPS table that stores a multi-class logistic regression model, and reads
 * the model's configuration from that table only when a description is requested. The constructor
 * only stores the name, so creating the object does no table I/O. toString and toJson each call
 * loadModelConf first, which reads the configuration once and caches it. If the read fails, the
 * configuration stays null and toString prints only the table name.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * MultiLogisticRegressionModel：逻辑斯谛回归多分类模型类
 * </p>
 */
public class MultiLogisticRegressionModel implements ClassificationModelInterface {
  String modelTableName;
  /**
   * Stays null until a read succeeds, so a failed read is attempted again on the next toString or
   * toJson call.
   */
  private LogisticRegression.LogisticModelConfig modelConf = null;

  public String getModelTableName() {
    return modelTableName;
  }

  /**
   * 根据逻辑斯谛回归多分类模型参数构造逻辑斯谛回归多分类模型对象
   * </p>
   *
   * @param modelTableName 逻辑斯谛回归多分类模型参数存储表名
   */
  public MultiLogisticRegressionModel(String modelTableName) {
    this.modelTableName = modelTableName;
  }

  private void loadModelConf() {
    if (null == modelConf) {
      try {
        // Any exception is printed and dropped here, so callers see a read failure only as a
        // description without the config details.
        modelConf = LogisticRegression.LogisticModelConfig.readLogisticModelConfig(modelTableName);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public String toString() {
    loadModelConf();
    StringBuilder sbd = new StringBuilder();
    sbd.append("MultiLogistic Regression Model\n");
    sbd.append("----------------------------------------\n");
    String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
    sbd.append(tableNameInfo);

    if (null != modelConf) {
      String tableVersionInfo = "Model Version: " + modelConf.version + "\n";
      sbd.append(tableVersionInfo);
      String tableTypeInfo = "Train Table Type: " + modelConf.format + "\n";
      sbd.append(tableTypeInfo);
      sbd.append("----------------------------------------\n");

      String labelInfo = "Label Number: " + modelConf.targetValuesSize + "\n" +
          "Label Column Name: " + modelConf.targetName + "\n" + "Label Column Type: " + modelConf.targetType + "\n";
      String featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";
      sbd.append(labelInfo);
      sbd.append(featureInfo);
      sbd.append("----------------------------------------\n");

      sbd.append("Label Value\t\t\tLabel Index\t\t\tLabel Rate\n");
      // The bound is targetValuesSize rather than the array length, so targetValueList must hold
      // at least that many entries.
      for (int i = 0; i < modelConf.targetValuesSize; i++) {
        sbd.append(modelConf.targetValueList[i].targetValue);
        sbd.append("\t\t\t");
        sbd.append(modelConf.targetValueList[i].targetIndex);
        sbd.append("\t\t\t");
        sbd.append(modelConf.targetValueList[i].targetRate);
        sbd.append("\n");
      }
      sbd.append("----------------------------------------\n");

      sbd.append("Feature Name: ");
      // A comma goes before every name except the first, so features a, b, c print as "a,b,c".
      for (int i = 0; i < modelConf.featuresSize; i++) {
        if (i != 0)
          sbd.append(",");
        sbd.append(modelConf.featuresList[i]);
      }
      sbd.append("\n");
    }

    return sbd.toString();
  }

  /**
   * 获取模型参数，并以JSON形式返回
   *
   * @return 模型参数的JSON形式
   */
  public String toJson() {
    loadModelConf();
    // Loading first means the serialized object carries the config fields whenever the read
    // succeeded, not only the table name.
    return XLibConstant.GSON.toJson(this);
  }

  @Override
  public String __repr__() {
    return toString();
  }
}
