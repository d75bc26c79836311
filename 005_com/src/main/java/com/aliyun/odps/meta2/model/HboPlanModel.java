/*
 * Pairs a plan string with the key that identifies it; OdpsIdentityProvider returns this key for
 * kind "hboplan".
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.HboPlan;

public class HboPlanModel implements HboPlan, Model<HboPlanModel> {

  String key;
  String plan;

  @Override
  public String getKey() { return key; }

  public String getPlan() { return plan; }

  public void setKey(String key) { this.key = key;}

  public void setPlan(String plan) { this.plan = plan;}

  @Override
  public HboPlanModel copy() {
    HboPlanModel n = new HboPlanModel();
    n.key = key;
    n.plan = plan;
    return n;
  }

}
