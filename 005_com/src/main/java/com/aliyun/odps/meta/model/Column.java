/*
 * A table column with a name, a comment and a type, where the type is held as a TypeInfo or, in
 * older data, as an OdpsType plus a generic type list. getType resolves this once to the
 * compiler's Type, preferring typeInfo and otherwise converting the old fields with INT mapped to
 * BIGINT. Every create overload here fills typeInfo, and equals and hashCode go by the name and
 * the resolved type.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

public class Column implements com.aliyun.odps.compiler.meta.Column  {

  private String name;

  @Deprecated
  private OdpsType type;

  @Deprecated
  List<OdpsType> genericOdpsTypeList;

  private TypeInfo typeInfo;

  /**
   * Filled on the first getType call and reused afterwards.
   */
  private transient Type typeInternal;

  private String comment;


  Column() {
  }

  /**
   * The Hive field's type string goes through TypeInfoParser, and its comment is kept.
   */
  static Column create(FieldSchema fs) {
    return create(fs.getName(), fs.getType(), fs.getComment());
  }

  /**
   * The comment is dropped and left null.
   */
  static Column create(com.aliyun.odps.Column c) {
    return create(c.getName(), c.getTypeInfo(), null);
  }

  @Override
  public String getName() {
    return name;
  }

  public Type getType() {
    if (typeInternal == null) {
      if (typeInfo != null) {
        typeInternal = TypeUtil.fromOdpsType(this.typeInfo);
      } else {
        // Legacy path: with neither typeInfo nor type set, the switch in transformType throws
        // NullPointerException.
        typeInternal = TypeUtil.fromOdpsType(transformType(type), transformType(genericOdpsTypeList));
      }
    }
    return typeInternal;
  }

  private List<OdpsType> transformType(List<OdpsType> types) {
    if (types == null) {
      return null;
    }
    List<OdpsType> newTypes = Lists.newArrayList();
    types.forEach(t -> newTypes.add(transformType(t)));
    return newTypes;
  }

  /**
   * INT becomes BIGINT, and every other type passes through unchanged; for example, a list [INT,
   * STRING] becomes [BIGINT, STRING].
   */
  private OdpsType transformType(OdpsType type) {
    // INT 类型用 BigInt 内存表示
    switch (type) {
      case INT:
        return OdpsType.BIGINT;
    }
    return type;
  }

  public String getComment() {
    return comment;
  }

  /**
   * Every column reports itself as nullable with no default value.
   */
  public boolean isNullable() {
    return true;
  }

  public String getDefaultValue() {
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Column) {
      Column field = (Column) obj;
      // Compares the resolved Types of both columns; toString still uses the older field.
      return field.getType().equals(this.getType()) && field.getName().equals(this.name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the resolved Type, so columns built from a TypeInfo only hash as well.
    return name.hashCode() * 31 + getType().hashCode();
  }

  @Override
  public String toString() {
    return this.name + "\t" + this.type;
  }

  /**
   * Leaves the deprecated type fields null, so getType takes the typeInfo path.
   */
  public static Column create(String name, TypeInfo type, String comment) {
    Column column = new Column();
    column.name = name;
    column.typeInfo = type;
    column.comment = comment;
    return column;
  }


  public static Column create(String name, String stype) {
    return Column.create(name, stype, null);
  }

  /**
   * The type string is parsed here, so an unparseable string fails at creation rather than at
   * getType.
   */
  public static Column create(String name, String stype, String comment) {
    return Column.create(name, TypeInfoParser.getTypeInfoFromTypeString(stype), comment);
  }


}
