/*
 * Lists the three shuffle modes: default, network and partial.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

public enum ShuffleMode {
  DEFAULT,
  NETWORK,
  PARTIAL
}
