/*
 * A plain holder of an SVD model's table name, rank, column names and types, and mode ranks, with
 * Gson serialization.
 */
package com.aliyun.odps.xlib.recommendation.collaborativefilting;

import com.aliyun.odps.xlib.util.XLibConstant;

public class SvdCfModel {

  public int k;
  public String tableName;
  public String[] colNames;
  public String[] colTypes;
  // uCol, vCol rank, eigenvalue
  public long[] modRanks;

  public String toJson() {
    return XLibConstant.GSON.toJson(this);
  }
}
