/*
 * Column metadata built from a DDL column declaration. create reads the name, optional comment,
 * type, nullability and default-value text from the parsed declaration and hands them to the
 * constructor, which stores them with the name lower-cased.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.NameType;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.compiler.TypeDeclaration;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.type.Type;

public final class DdlColumn implements Column {
  final String name;
  final Type type;
  final String comment;
  final boolean isNullable;
  final String defaultValue;

  public DdlColumn(String name, Type type, String comment, boolean isNullable, String defaultValue) {
    // Lower-casing makes "UserId" and "userid" the same stored name, which case-insensitive
    // lookups such as the column rename rely on. A null name throws NullPointerException here.
    this.name = name.toLowerCase();
    this.type = type;
    this.comment = comment;
    this.isNullable = isNullable;
    this.defaultValue = defaultValue;
  }

  public static DdlColumn create(NameType columnInfo) {
    String name = columnInfo.getName().name();
    // A declaration with no comment clause yields a null comment instead of failing on value().
    String comment = columnInfo.getComment() == null ? null : columnInfo.getComment().value();
    TypeDeclaration typeDecl = columnInfo.getType();
    Type type = TreeExt.type(typeDecl);
    return new DdlColumn(name, type, comment, columnInfo.isNullable(), columnInfo.getDefaultValueString());
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public String getComment() {
    return comment;
  }

  @Override
  public boolean isNullable() {
    return this.isNullable;
  }

  @Override
  public String getDefaultValue() {
    return this.defaultValue;
  }
}
