/*
 * Holds only the name of a gradient-boosted regression tree model table and exposes it through
 * toString, toJson and __repr__.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * Gradient boosting regression tree model
 */
public class GradBoostRegTreeModel implements RegressionModelInterface {

  // task parameter
  String modelTableName = null;


  /**
   * The name is stored without any check that the table exists.
   */
  GradBoostRegTreeModel(String modelTableName) {
    this.modelTableName = modelTableName;
  }


  // getters
  public String getModelTableName() {
    return modelTableName;
  }

  @Override
  public String toString() {
    return "GradBoostRegTreeModel{" +
            "modelTableName=" + modelTableName + '}';
  }

  public String toJson() {
    return XLibConstant.GSON.toJson(this);
  }

  public String __repr__() {
    return this.toString();
  }
}
