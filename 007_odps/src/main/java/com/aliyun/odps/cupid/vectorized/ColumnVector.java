/*
 * Abstract column of a row batch, read by row index: callers get per-row null checks, typed value
 * getters, the column's OdpsType and name, and a close hook.
 */
package com.aliyun.odps.cupid.vectorized;

import com.aliyun.odps.OdpsType;

public abstract class ColumnVector {

  public static final int BATCH_SIZE = 4096;

  public abstract void close();

  public abstract boolean hasNull();

  public abstract int numNulls();

  public abstract boolean isNullAt(int rowId);

  public abstract boolean getBoolean(int rowId);

  public abstract byte getByte(int rowId);

  public abstract short getShort(int rowId);

  public abstract int getInt(int rowId);

  public abstract long getLong(int rowId);

  public abstract float getFloat(int rowId);

  public abstract double getDouble(int rowId);

  public abstract String getString(int rowId);

  public abstract byte[] getBinary(int rowId);

  public abstract OdpsType getType();

  public abstract String getColName();

  public abstract byte[] getByteData();

  /**
   * get the (value's) offset in the byte array
   */
  public abstract int getOffset(int rowId);

  /**
   * Together with getOffset, this gives the byte range of a row's value inside the array from
   * getByteData().
   */
  public abstract int getLength(int rowId);

}
