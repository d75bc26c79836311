/*
 * Stand-in for the service SDK's WritableComparator: compares WritableComparables, also from their
 * serialized bytes (read back into two instances). Subclasses override compare(a, b).
 */
package com.aliyun.odps.io;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WritableComparator implements RawComparator {

  private final Class<? extends WritableComparable> keyClass;
  private WritableComparable key1;
  private WritableComparable key2;
  private final DataInputBuffer buffer = new DataInputBuffer();

  private static final Map<Class<?>, WritableComparator> DEFINED = new ConcurrentHashMap<>();

  /** The comparator defined for c, else one by the natural order of c. */
  public static WritableComparator get(Class<? extends WritableComparable> c) {
    WritableComparator defined = DEFINED.get(c);
    return defined != null ? defined : new WritableComparator(c);
  }

  public static void define(Class<?> c, WritableComparator comparator) {
    DEFINED.put(c, comparator);
  }

  protected WritableComparator(Class<? extends WritableComparable> keyClass) {
    this(keyClass, false);
  }

  protected WritableComparator(Class<? extends WritableComparable> keyClass,
                               boolean createInstances) {
    this.keyClass = keyClass;
    if (createInstances) {
      key1 = newKey();
      key2 = newKey();
    }
  }

  public Class<? extends WritableComparable> getKeyClass() {
    return keyClass;
  }

  public WritableComparable newKey() {
    return WritableUtils.newInstance(keyClass);
  }

  public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
    if (key1 == null) {
      key1 = newKey();
      key2 = newKey();
    }
    try {
      buffer.reset(b1, s1, l1);
      key1.readFields(buffer);
      buffer.reset(b2, s2, l2);
      key2.readFields(buffer);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return compare(key1, key2);
  }

  @SuppressWarnings("unchecked")
  public int compare(WritableComparable a, WritableComparable b) {
    return a.compareTo(b);
  }

  public int compare(Object a, Object b) {
    return compare((WritableComparable) a, (WritableComparable) b);
  }

  public static int compareBytes(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
    int n = Math.min(l1, l2);
    for (int i = 0; i < n; i++) {
      int a = b1[s1 + i] & 0xff;
      int b = b2[s2 + i] & 0xff;
      if (a != b) {
        return a - b;
      }
    }
    return l1 - l2;
  }

  public static int hashBytes(byte[] bytes, int offset, int length) {
    int hash = 1;
    for (int i = offset; i < offset + length; i++) {
      hash = 31 * hash + bytes[i];
    }
    return hash;
  }

  public static int readInt(byte[] bytes, int start) {
    return ((bytes[start] & 0xff) << 24) + ((bytes[start + 1] & 0xff) << 16)
        + ((bytes[start + 2] & 0xff) << 8) + (bytes[start + 3] & 0xff);
  }

  public static long readLong(byte[] bytes, int start) {
    return ((long) readInt(bytes, start) << 32) + (readInt(bytes, start + 4) & 0xFFFFFFFFL);
  }

  public static double readDouble(byte[] bytes, int start) {
    return Double.longBitsToDouble(readLong(bytes, start));
  }
}
