/*
 * Stand-in for the service SDK's local-run input item: a table column (name and index) or a
 * constant (value and type), as written in a run configuration's column list.
 */
package com.aliyun.odps.local.common;

import com.aliyun.odps.type.TypeInfo;

public class ColumnOrConstant {

  private final String colName;
  private final int colIndex;
  private final Object constantValue;
  private final TypeInfo constantTypeInfo;

  public ColumnOrConstant(String colName, int colIndex) {
    this(colName, colIndex, null, null);
  }

  public ColumnOrConstant(Object constantValue, TypeInfo constantTypeInfo) {
    this(null, -1, constantValue, constantTypeInfo);
  }

  private ColumnOrConstant(String colName, int colIndex, Object constantValue, TypeInfo constantTypeInfo) {
    this.colName = colName;
    this.colIndex = colIndex;
    this.constantValue = constantValue;
    this.constantTypeInfo = constantTypeInfo;
  }

  public boolean isConstant() {
    return colName == null;
  }

  public String getColName() {
    return colName;
  }

  public int getColIndex() {
    return colIndex;
  }

  public Object getConstantValue() {
    return constantValue;
  }

  public TypeInfo getConstantTypeInfo() {
    return constantTypeInfo;
  }
}
