/*
 * Provides a scratch directory that is the fixed base path given at construction; the split and
 * resource directories return that same path, setPlanId ignores its argument and getPlanId always
 * returns "0".
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.ScratchDir;

public class SimpleScratchDir implements ScratchDir {

  private final String scratchDirBase;

  public SimpleScratchDir(String scratchDirBase) {
    this.scratchDirBase = scratchDirBase;
  }

  @Override
  public String getScratchDir() {
    return scratchDirBase;
  }

  public String getScratchSplitDir(){
    return scratchDirBase;
  }

  public String getScratchResourceDir(){
    return scratchDirBase;
  }

  @Override
  public void setPlanId(int planId) {
  }

  public String getPlanId() {
    return "0";
  }
}
