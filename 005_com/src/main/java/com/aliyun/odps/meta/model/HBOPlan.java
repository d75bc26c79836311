/*
 * Pairs a lookup key with a plan string, both replaceable through setters.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.compiler.meta.HboPlan;

public class HBOPlan implements HboPlan {

  private String key;
  private String plan;

  public HBOPlan(String key, String plan) {
    this.key = key;
    this.plan = plan;
  }

  @Override
  public String getKey() {
    return key;
  }

  public String getPlan() {
    return plan;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setPlan(String plan) {
    this.plan = plan;
  }

}
