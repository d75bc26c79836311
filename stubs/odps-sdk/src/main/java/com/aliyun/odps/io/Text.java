/* Stand-in for the service SDK's Text: a string value held as UTF-8 bytes, as a Writable. */
package com.aliyun.odps.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Text implements WritableComparable<Text> {

  private static final byte[] EMPTY = new byte[0];
  private byte[] bytes = EMPTY;
  private int length;

  public Text() {
  }

  public Text(String string) {
    set(string);
  }

  public Text(Text other) {
    set(other);
  }

  public Text(byte[] utf8) {
    set(utf8);
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int getLength() {
    return length;
  }

  public void set(String string) {
    byte[] b = string.getBytes(StandardCharsets.UTF_8);
    set(b, 0, b.length);
  }

  public void set(byte[] utf8) {
    set(utf8, 0, utf8.length);
  }

  public void set(Text other) {
    set(other.getBytes(), 0, other.getLength());
  }

  public void set(byte[] utf8, int start, int len) {
    // Each call makes a new array of exactly len bytes, while the SDK's Text reuses its buffer
    // when it is large enough.
    byte[] b = new byte[len];
    System.arraycopy(utf8, start, b, 0, len);
    bytes = b;
    length = len;
  }

  public void append(byte[] utf8, int start, int len) {
    byte[] b = Arrays.copyOf(bytes, length + len);
    System.arraycopy(utf8, start, b, length, len);
    bytes = b;
    length += len;
  }

  public int charAt(int position) {
    if (position < 0 || position >= length) {
      return -1;
    }
    return toString().codePointAt(new String(bytes, 0, position, StandardCharsets.UTF_8).length());
  }

  /** The byte offset of what in the text, searching from byte offset start; -1 when absent. */
  public int find(String what, int start) {
    byte[] w = what.getBytes(StandardCharsets.UTF_8);
    for (int i = Math.max(start, 0); i + w.length <= length; i++) {
      if (WritableComparator.compareBytes(bytes, i, w.length, w, 0, w.length) == 0) {
        return i;
      }
    }
    return -1;
  }

  public void clear() {
    length = 0;
  }

  public void write(DataOutput out) throws IOException {
    // The length is a fixed four-byte int here, while the SDK's Text writes a variable-length int,
    // so the two byte forms differ.
    out.writeInt(length);
    out.write(bytes, 0, length);
  }

  public void readFields(DataInput in) throws IOException {
    int len = in.readInt();
    byte[] b = new byte[len];
    in.readFully(b);
    bytes = b;
    length = len;
  }

  public int compareTo(Text o) {
    return WritableComparator.compareBytes(bytes, 0, length, o.bytes, 0, o.length);
  }

  public int compareTo(byte[] other, int start, int len) {
    return WritableComparator.compareBytes(bytes, 0, length, other, start, len);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Text && compareTo((Text) o) == 0;
  }

  @Override
  public int hashCode() {
    return WritableComparator.hashBytes(bytes, 0, length);
  }

  @Override
  public String toString() {
    return new String(bytes, 0, length, StandardCharsets.UTF_8);
  }
}
