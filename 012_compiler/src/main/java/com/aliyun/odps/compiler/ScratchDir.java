/*
 * Declares getters for scratch, split and resource directory paths and a plan id, which is set as
 * an int but read back as a String.
 */
package com.aliyun.odps.compiler;

public interface ScratchDir {
  public abstract String getScratchDir();

  public abstract String getScratchSplitDir();

  public abstract String getScratchResourceDir();

  public abstract void setPlanId(int planId);

  public abstract String getPlanId();

}
