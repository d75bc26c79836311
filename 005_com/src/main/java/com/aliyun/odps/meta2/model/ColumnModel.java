/*
 * Describes one table column: name, type, comment, id, default value and nullability, which is
 * true unless set; copy duplicates the type through TypeModel.copy.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.type.Type;

public class ColumnModel implements Column, Model<ColumnModel> {

  private String name;
  private TypeModel type;
  private String comment;
  private String id;
  private boolean isNullable = true;
  private String defaultValue;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Type getType() {
    // Throws NullPointerException if no type was set, unlike ColumnMetaDataModel.getColumnType,
    // which returns null.
    return type.getType();
  }

  @Override
  public String getComment() {
    return comment;
  }

  @Override
  public boolean isNullable() {
    return isNullable;
  }

  public void setNullable(boolean nullable) {
    isNullable = nullable;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String value) {
    this.defaultValue = value;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(TypeModel type) {
    this.type = type;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  @Override
  public ColumnModel copy() {
    ColumnModel n = new ColumnModel();
    n.name = name;
    // This also needs type to be set; the string fields are shared, which is harmless since
    // strings are immutable.
    n.type = type.copy();
    n.comment = comment;
    n.id = id;
    n.isNullable = isNullable;
    n.defaultValue = defaultValue;
    return n;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
