package com.aliyun.odps.lot.cbo.hasher;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

/**
 * Bucket hash functions by hasher version: "legacy" hashes values the way Java/Hive bucketing
 * does, "default" spreads them with a murmur3 finalizer; keys of several columns are combined with
 * {@link #CombineHashVal}.
 */
public class TypeHasher {

  public static final String LEGACY = "legacy";
  public static final String DEFAULT = "default";

  public static String getDefaultVersion() {
    return DEFAULT;
  }

  public static String getLegacyVersion() {
    return LEGACY;
  }

  /** The version named by a setting; an empty or unknown name gives the default version. */
  public static String getVersion(String version) {
    return version != null && LEGACY.equalsIgnoreCase(version.trim()) ? LEGACY : DEFAULT;
  }

  /** The hasher for a column of the given type name (e.g. "bigint") under a version. */
  public static OdpsHasher getHasher(String odpsType, String version) {
    return LEGACY.equals(getVersion(version)) ? new Hasher(false) : new Hasher(true);
  }

  /** Combines per-column hashes of one key into a non-negative value to take modulo buckets. */
  public static long CombineHashVal(List<Integer> hashValues) {
    int h = 0;
    for (Integer v : hashValues) {
      // The int arithmetic wraps on overflow and a null counts as 0. The factor 31 makes the
      // result depend on column order.
      h = 31 * h + (v == null ? 0 : v);
    }
    // Clears the sign bit instead of using Math.abs, which stays negative for Integer.MIN_VALUE.
    // For example, -1 becomes 2147483647.
    return h & Integer.MAX_VALUE;
  }

  private static final class Hasher implements OdpsHasher {
    private final boolean mix;

    Hasher(boolean mix) {
      this.mix = mix;
    }

    /**
     * The legacy version returns the raw hash; the default one applies the murmur3 32-bit
     * finalizer.
     */
    private int out(int h) {
      if (!mix) {
        return h;
      }
      h ^= h >>> 16;
      h *= 0x85ebca6b;
      h ^= h >>> 13;
      h *= 0xc2b2ae35;
      h ^= h >>> 16;
      return h;
    }

    private int ofLong(long v) {
      // Folds the high half into the low half as Long.hashCode does, so 42 and 42L hash alike.
      return out((int) (v ^ (v >>> 32)));
    }

    @Override
    public int hash(Integer v) {
      return v == null ? 0 : out(v);
    }

    @Override
    public int hash(Long v) {
      return v == null ? 0 : ofLong(v);
    }

    @Override
    public int hash(Double v) {
      return v == null ? 0 : ofLong(Double.doubleToLongBits(v));
    }

    @Override
    public int hash(Float v) {
      return v == null ? 0 : out(Float.floatToIntBits(v));
    }

    @Override
    public int hash(Boolean v) {
      return v == null ? 0 : out(v ? 1 : 0);
    }

    @Override
    public int hash(String v) {
      if (v == null) {
        return 0;
      }
      int h = 0;
      // Bytes are signed, so non-ASCII characters add negative values.
      for (byte b : v.getBytes(StandardCharsets.UTF_8)) {
        h = 31 * h + b;
      }
      return out(h);
    }

    @Override
    public int hash(Timestamp v) {
      // Whole seconds in nanoseconds plus getNanos, which already holds the millis. For example,
      // 1500 ms with 500000000 nanos gives 1500000000.
      return v == null ? 0 : ofLong(v.getTime() / 1000 * 1000_000_000L + v.getNanos());
    }

    @Override
    public int hash(BigDecimal v) {
      // Stripping zeros makes 1.50 and 1.5 hash alike. toPlainString keeps 10 as "10" rather than
      // "1E+1".
      return v == null ? 0 : hash(v.stripTrailingZeros().toPlainString());
    }
  }
}
