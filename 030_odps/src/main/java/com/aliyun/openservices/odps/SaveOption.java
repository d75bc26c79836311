package com.aliyun.openservices.odps;

/**
 * How an object is saved: created anew, or written over the stored one.
 */
public enum SaveOption {
  /**
   * Only these two choices exist; there is no option to merge with the stored object.
   */
  CREATE_NEW, OVERWRITE
}
