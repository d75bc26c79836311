/*
 * Collects, per task, temporary directories to recycle and external temporary output locations,
 * each in a set created on first add. The getters return null until something is added. Insertion
 * order is kept, and a repeated path is stored once.
 */
package com.aliyun.odps.sqltask.contract;

import com.aliyun.odps.sqltask.CostInfoDriver;

import java.util.LinkedHashSet;
import java.util.Set;

public class SqlTaskContext {
  private Set<String> tempDirectoryForRecycle;

  private Set<String> externalTemporaryData;

  public CostInfoDriver costInfoDriver;

  public void addTempDirectoryForRecycle(String newDir) {
    if (tempDirectoryForRecycle == null) {
      tempDirectoryForRecycle = new LinkedHashSet<>();
    }
    tempDirectoryForRecycle.add(newDir);
  }

  public Set<String> getTempDirectoryForRecycle() {
    return  tempDirectoryForRecycle;
  }

  public void addExternalTemporaryData(String tmpOutputDir) {
    if (externalTemporaryData == null) {
      externalTemporaryData = new LinkedHashSet<>();
    }
    externalTemporaryData.add(tmpOutputDir);
  }

  public Set<String> getExternalTemporaryData() {return  externalTemporaryData;}

}
