/*
 * Wraps a model table name together with its tensor parameters, which the constructor loads right
 * away; AlsCf reads the mode ranks, column names and column types from it.
 */
package com.aliyun.odps.xlib.recommendation.collaborativefilting;

import com.aliyun.odps.xlib.tensor.CommonPara;
import com.aliyun.odps.xlib.util.XLibConstant;

public class AlsCfModel {

  String modelTableName = null;
  CommonPara cp = null;

  /**
   * The constructor is package-private, so models come from AlsCf.train or loadModel; a Load
   * failure propagates to the caller.
   */
  AlsCfModel(String modelTableName) throws Exception {
    this.modelTableName = modelTableName;

    cp = new CommonPara();
    cp.Load(modelTableName);
  }

  public String getModelTableName() {
    return modelTableName;
  }

  public long[] getModRanks() {
    return cp.modRanks;
  }

  @Override
  public String toString() {
    return "AlsCfModel{" +
            "modelTableName=" + modelTableName + '}'
            + " " + cp.toJson();
  }

  public String toJson() {
    return XLibConstant.GSON.toJson(this);
  }

  public String __repr__() {
    return this.toString();
  }
}
