/*
 * Scratch directory paths, plus a plan id set as an int but read back as a String.
 */
package com.aliyun.odps.compiler.meta;

public interface ScratchDir {

  String getScratchDir();
  String getScratchSplitDir();
  String getScratchResourceDir();

  void setPlanId(int planId);
  String getPlanId();
}
