/* Stand-in for the service SDK's tunnel compression setting. The local tunnel stores rows uncompressed. */
package com.aliyun.odps.tunnel.io;

public class CompressOption {

  public enum CompressAlgorithm {
    ODPS_RAW, ODPS_ZLIB, ODPS_SNAPPY, ODPS_LZ4_FRAME
  }

  public final CompressAlgorithm algorithm;
  public final int level;
  public final int strategy;

  public CompressOption() {
    this(CompressAlgorithm.ODPS_ZLIB, 1, 0);
  }

  public CompressOption(CompressAlgorithm algorithm, int level, int strategy) {
    this.algorithm = algorithm;
    this.level = level;
    this.strategy = strategy;
  }
}
