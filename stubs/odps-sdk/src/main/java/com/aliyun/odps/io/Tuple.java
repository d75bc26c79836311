/*
 * Stand-in for the service SDK's Tuple: an ordered list of Writables, itself a WritableComparable
 * (composite map output keys and values). Tuples order field by field.
 */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tuple implements WritableComparable<Tuple> {

  private List<Writable> values;

  public Tuple() {
    values = new ArrayList<>();
  }

  public Tuple(int size) {
    values = new ArrayList<>(Arrays.asList(new Writable[size]));
  }

  public Tuple(Writable[] values) {
    this(values, true);
  }

  public Tuple(Writable[] values, boolean copy) {
    this.values = new ArrayList<>(Arrays.asList(copy ? values.clone() : values));
  }

  public Tuple(Tuple tuple, boolean copy) {
    this(tuple.getAll(), copy);
  }

  public int size() {
    return values.size();
  }

  public Writable get(int i) {
    return values.get(i);
  }

  public void set(int i, Writable w) {
    values.set(i, w);
  }

  public void set(Writable[] ws) {
    values = new ArrayList<>(Arrays.asList(ws));
  }

  public void append(Writable w) {
    values.add(w);
  }

  public void append(Writable[] ws) {
    values.addAll(Arrays.asList(ws));
  }

  public Writable[] getAll() {
    return values.toArray(new Writable[0]);
  }

  public Writable[] toArray() {
    return getAll();
  }

  public void clear() {
    values.clear();
  }

  public List<Writable> toList() {
    return values;
  }

  public String toDelimitedString() {
    return toDelimitedString('\u0001', "\\N");
  }

  public String toDelimitedString(char delim, String nullIndicator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sb.append(delim);
      }
      Writable w = values.get(i);
      sb.append(w == null || w instanceof NullWritable ? nullIndicator : w.toString());
    }
    return sb.toString();
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(values.size());
    for (Writable w : values) {
      WritableUtils.writeTyped(out, w);
    }
  }

  public void readFields(DataInput in) throws IOException {
    int n = in.readInt();
    values = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      values.add(WritableUtils.readTyped(in));
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public int compareTo(Tuple o) {
    int n = Math.min(size(), o.size());
    for (int i = 0; i < n; i++) {
      Writable a = get(i);
      Writable b = o.get(i);
      if (a == null || b == null) {
        if (a != b) {
          return a == null ? -1 : 1;
        }
        continue;
      }
      int c = ((Comparable) a).compareTo(b);
      if (c != 0) {
        return c;
      }
    }
    return size() - o.size();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Tuple && values.equals(((Tuple) o).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return toDelimitedString(',', "NULL");
  }
}
