/*
 * Holds tensor model settings with defaults, including variational, streaming and SGD counts,
 * learning rate and a noise model name; toJson serializes the instance fields through the shared
 * GSON.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.xlib.util.XLibConstant;

public class ModelPara {
  public long var_total = 50;
  public long var_em_total = 15;
  public long stream_total = 5000;

  public double kai = 1.0;
  public double tao0 = 4096.0;
  public double eta0 = 0.1;
  public double offset = 2.0;
  public long strategy = 1;

  public double lam = 0.1;
  public double sigma = 1.0;

  // for sgd
  public long sgd_iter_total = 1;
  public double learning_rate = 0.002;

  public String noiseModel = "probit";
  public long[] subsampleSize;

  public long[] dim;

  public String toJson() {
    return XLibConstant.GSON.toJson(this);
  }
}
