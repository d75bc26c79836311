/* Stand-in for the old MapReduce API's RecordComparator: orders Records column by column, nulls after values. */
package com.aliyun.odps;

import java.util.Comparator;

import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Writable;

public class RecordComparator implements Comparator<Record> {

  @SuppressWarnings({"unchecked", "rawtypes"})
  public int compare(Record a, Record b) {
    int n = Math.min(a.size(), b.size());
    for (int i = 0; i < n; i++) {
      Writable x = a.get(i);
      Writable y = b.get(i);
      boolean xNull = x == null || x instanceof NullWritable;
      boolean yNull = y == null || y instanceof NullWritable;
      if (xNull || yNull) {
        if (xNull != yNull) {
          return xNull ? 1 : -1;
        }
        continue;
      }
      int c = ((Comparable) x).compareTo(y);
      if (c != 0) {
        return c;
      }
    }
    return a.size() - b.size();
  }
}
