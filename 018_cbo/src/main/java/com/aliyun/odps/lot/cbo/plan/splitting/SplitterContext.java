/*
 * Turns plan properties into a split size in bytes and a block size read from the input file
 * number limit, and keeps the raw properties as well.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import java.util.Map;

public class SplitterContext {
  private long splitSize;
  private int blockSize;

  @Deprecated
  private Map<String, String> properties;

  private SplitterContext(long splitSize, int blockSize, Map<String, String> properties) {
    this.splitSize = splitSize;
    this.blockSize = blockSize;
    this.properties = properties;
  }

  public long getSplitSize() {
    return splitSize;
  }

  public int getBlockSize() {
    return blockSize;
  }

  @Deprecated
  public Map<String, String> getProperties() {
    return properties;
  }

  public static SplitterContext create(Map<String, String> properties) {

    // set split size
    long splitSize;
    if (properties.containsKey("odps.sql.mapper.split.size")) {
      splitSize = Long.parseLong(properties.get("odps.sql.mapper.split.size"));
    } else {
      splitSize = Long.parseLong(properties.getOrDefault("odps.sql.mapper.ideal.data.size", "256"));
    }

    if (splitSize > 0) {
      // The property is in megabytes: 256 << 20 = 268435456 bytes. A value of 0 or less, such as
      // the "-1" set by the single-file settings, means no size limit.
      splitSize = (splitSize << 20);
    } else {
      splitSize = Long.MAX_VALUE;
    }

    // set block size
    int blockSize = Integer.parseInt(properties.getOrDefault("odps.input.file.num.limit", "120"));
    // A negative value means unlimited; 0 is kept as it is.
    if (blockSize < 0) {
      blockSize = Integer.MAX_VALUE;
    }

    // for session, set cache splits by page
    boolean cacheByPageEnabled = Boolean.parseBoolean(
        properties.getOrDefault("odps.sql.session.split.cache.by.page", "false"));
    if (cacheByPageEnabled) {
      // This page size replaces the file limit and is not checked for negative values.
      blockSize = Integer.parseInt(
          properties.getOrDefault("odps.sql.session.split.cache.by.page.size", "5"));
    }

    return new SplitterContext(splitSize, blockSize, properties);
  }
}
