/*
 * One cluster or sort key, made of a column index (-1 until set) and an ascending flag (true by
 * default), compared by value on both.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Cluster;

import java.util.Objects;

public class KeyModel implements Cluster.Key {
  private int columnIndex = -1;
  private boolean asc = true;

  public KeyModel() {
  }

  public KeyModel(int columnIndex, boolean asc) {
    this.columnIndex = columnIndex;
    this.asc = asc;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    KeyModel keyModel = (KeyModel) o;
    return (this.columnIndex == keyModel.columnIndex) && (this.asc == keyModel.asc);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal keys land together in hash maps
    // and sets.
    return Objects.hash(columnIndex, asc);
  }

  public void setAsc(boolean asc) {
    this.asc = asc;
  }

  @Override
  public int getColumnIndex() {
    return columnIndex;
  }

  @Override
  public boolean getAsc() {
    return asc;
  }

  public void setColumnIndex(int columnIndex) {
    this.columnIndex = columnIndex;
  }

  /**
   * Returns this instance rather than a new one, so a setter called on the "copy" also changes the
   * source.
   */
  public KeyModel copy() {
    return this;
  }

  @Override
  public String toString() {
    return "{"
           + "columnIndex: " + columnIndex + ", "
           + "asc: " + asc
           + "}";
  }
}
