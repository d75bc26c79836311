/* Stand-in for the service SDK's local-run partition helpers. */
package com.aliyun.odps.local.common.utils;

import com.aliyun.odps.PartitionSpec;

public final class PartitionUtils {

  private PartitionUtils() {
  }

  /** "k=v" items to a partition spec. */
  public static PartitionSpec convert(String[] parts) {
    PartitionSpec spec = new PartitionSpec();
    for (String part : parts) {
      int eq = part.indexOf('=');
      if (eq <= 0) {
        throw new IllegalArgumentException("Partition needs k=v, got " + part);
      }
      spec.set(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    return spec;
  }

  /** True when every key of pattern has the same value in parts. */
  public static boolean match(PartitionSpec pattern, PartitionSpec parts) {
    for (String key : pattern.keys()) {
      if (!pattern.get(key).equals(parts.get(key))) {
        return false;
      }
    }
    return true;
  }
}
