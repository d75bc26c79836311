/* Stand-in for the service SDK's VARCHAR value: a string with its declared length. */
package com.aliyun.odps.data;

import java.io.Serializable;

public class Varchar implements Serializable, Comparable<Varchar> {
  private final String value;
  private final int length;

  public Varchar(String value) {
    this(value, value.length());
  }

  public Varchar(String value, int length) {
    if (value.length() > length) {
      throw new IllegalArgumentException("Value longer than " + length + ": " + value);
    }
    this.value = value;
    this.length = length;
  }

  public String getValue() {
    return value;
  }

  public int length() {
    return length;
  }

  public int compareTo(Varchar o) {
    return value.compareTo(o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Varchar && value.equals(((Varchar) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
