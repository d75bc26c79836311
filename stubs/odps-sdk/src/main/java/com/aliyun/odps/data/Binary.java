/* Stand-in for the service SDK's BINARY value. */
package com.aliyun.odps.data;

import java.io.Serializable;
import java.util.Arrays;

public class Binary implements Serializable, Comparable<Binary> {
  private final byte[] data;

  public Binary(byte[] data) {
    this.data = data;
  }

  public byte[] data() {
    return data;
  }

  public int length() {
    return data.length;
  }

  public int compareTo(Binary o) {
    return Arrays.compare(data, o.data);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Binary && Arrays.equals(data, ((Binary) o).data);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (byte b : data) {
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }
}
