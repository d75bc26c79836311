/* Stand-in for the service SDK's RawComparator: orders values, also in their serialized form. */
package com.aliyun.odps.io;

import java.util.Comparator;

public interface RawComparator<T> extends Comparator<T> {

  int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2);
}
