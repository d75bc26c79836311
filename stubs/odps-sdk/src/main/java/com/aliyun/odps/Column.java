/* Stand-in for the service SDK's table column: a name, a type and a comment. */
package com.aliyun.odps;

import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoFactory;

public class Column {

  private final String name;
  private final TypeInfo typeInfo;
  private String comment;
  private boolean nullable = true;

  public Column(String name, OdpsType type) {
    this(name, TypeInfoFactory.getPrimitiveTypeInfo(type), null);
  }

  public Column(String name, OdpsType type, String comment) {
    this(name, TypeInfoFactory.getPrimitiveTypeInfo(type), comment);
  }

  public Column(String name, TypeInfo typeInfo) {
    this(name, typeInfo, null);
  }

  public Column(String name, TypeInfo typeInfo, String comment) {
    this.name = name;
    this.typeInfo = typeInfo;
    this.comment = comment;
  }

  public String getName() {
    return name;
  }

  public OdpsType getType() {
    return typeInfo.getOdpsType();
  }

  public TypeInfo getTypeInfo() {
    return typeInfo;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /** The column's default value; columns of the local warehouse have none. */
  public String getDefaultValue() {
    return null;
  }

  /** The column's security label; the local warehouse has no labels. */
  public String getCategoryLabel() {
    return null;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  @Override
  public String toString() {
    return name + " " + typeInfo.getTypeName();
  }
}
