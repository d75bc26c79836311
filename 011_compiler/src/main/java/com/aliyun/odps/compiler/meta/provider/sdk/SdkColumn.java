/*
 * Adapts an SDK column to the compiler's Column interface. The type is converted once, at
 * construction; name, comment, nullability and default are read from the SDK column on each call.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;

public final class SdkColumn implements Column {

  final SdkOdps odps;
  final com.aliyun.odps.Column imp;
  final Type type;

  public SdkColumn(SdkOdps odps, com.aliyun.odps.Column imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
    // Converting in the constructor means getType does no work and returns the same Type instance
    // on every call.
    Type type = TypeUtil.fromOdpsType(imp.getTypeInfo());
    this.type = type;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public String getComment() {
    return imp.getComment();
  }

  @Override
  public boolean isNullable() {
    return imp.isNullable();
  }

  @Override
  public String getDefaultValue() {
    return imp.getDefaultValue();
  }
}
