package com.aliyun.openservices.odps.jobs.copy;

/**
 * Whether a copy brings data into the project (IMPORT) or out of it (EXPORT).
 */
public enum Direction {
  /**
   * IMPORT makes the tunnel end the source; EXPORT makes it the destination.
   */
  IMPORT, EXPORT
}
