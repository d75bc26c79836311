package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;

/**
 * A column type kept as its type string ("BIGINT", "MAP<STRING,BIGINT>"...), parsed on first use.
 */
public class TypeModel implements Model<TypeModel> {
  private String typeName;
  /**
   * Transient, so only typeName is written. A null typeName always gives a null type.
   */
  private transient Type type;

  public TypeModel(String typeName) {
    this.typeName = typeName;
  }

  public Type getType() {
    if (type == null && typeName != null) {
      type = TypeUtil.fromString(typeName);
    }
    return type;
  }

  public String getTypeName() {
    return typeName;
  }

  @Override
  public TypeModel copy() {
    return new TypeModel(typeName);
  }
}
