/*
 * Table categories; the resolver defaults to OFFLINE, then may set HUB, SHARD or EXTERNAL.
 */
package com.aliyun.odps.compiler;

public enum OdpsTableCategory {
  OFFLINE,
  DIMENSION,
  RESULT,
  STREAM,
  HUB,
  SHARD,
  EXTERNAL,
  CACHE,
}
