/*
 * Wraps another Column and answers each getter by passing the call to it, adding no behavior of
 * its own.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.type.Type;

public final class MetaManagerColumn implements Column {
  /**
   * The column that every getter forwards to; it is set once in the constructor and never
   * replaced.
   */
  private final Column imp;

  public MetaManagerColumn(MetaManagerOdps odps, Column imp) {
    this.imp = imp;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public Type getType() {
    return imp.getType();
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

  @Override
  public String getId() {
    return imp.getId();
  }
}
