/*
 * Gathers data version exceptions so they can be reported together. The first one seen is kept,
 * later ones have their keys appended to it, and doThrow raises the gathered exception if there is
 * one.
 */
package com.aliyun.odps.compiler.exception;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataVersionExceptoinManager {

  public static final short MAX_DATA_VERSION_EXCEPTION_COUNT = 20;
  private DataVersionException ex;

  public void doThrow() {
    if (ex != null) {
      throw ex;
    }
  }

  public void mergeOrThrow(DataVersionException e) {
    if (ex == null) {
      ex = e;
    } else {
      List<DataVersionException.DataVersionKey> dataVersionKeys = e.getDataVersionKeys();
      if (dataVersionKeys != null) {
        for (DataVersionException.DataVersionKey dataVersionKey : dataVersionKeys) {
          ex.add(dataVersionKey);
          // The cap is checked after each appended key, so merging throws on reaching twenty keys
          // and the rest of e's keys are dropped.
          if (ex.getDataVersionKeys().size() >= MAX_DATA_VERSION_EXCEPTION_COUNT) {
            throw ex;
          }
        }
      }
    }
  }

  public boolean tryFindDataVersionCauseAndMerge(Throwable t) {
    Set<Throwable> visited = new HashSet<>();
    for (Throwable p = t; p != null; p = p.getCause()) {
      // Stops on a cause chain that loops back on itself.
      if (visited.contains(p)) {
        return false;
      }
      visited.add(p);
      if (p instanceof DataVersionException) {
        mergeOrThrow((DataVersionException) p);
        return true;
      }
    }
    return false;
  }
}
