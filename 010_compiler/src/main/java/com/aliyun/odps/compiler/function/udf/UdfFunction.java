/*
 * Base for user-defined functions that holds their metadata and supplies defaults: no hints,
 * non-deterministic, primitive types disallowed and ANY allowed. initialize checks the signature
 * with UdfTypeEnable.validate using those two permissions, so subclasses change which types a
 * signature may use by overriding allowPrimitiveType or allowAnyType. getSignature must already
 * return a value when initialize runs.
 */
package com.aliyun.odps.compiler.function.udf;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionHint;
import com.aliyun.odps.compiler.util.UdfTypeEnable;

import java.util.Map;

public abstract class UdfFunction implements Function {
  protected com.aliyun.odps.compiler.meta.Function metaFunction;

  public UdfFunction(com.aliyun.odps.compiler.meta.Function metaFunction) {
    this.metaFunction = metaFunction;
  }

  public com.aliyun.odps.compiler.meta.Function getMetaFunction() {
    return this.metaFunction;
  }

  public abstract String getLanguage();

  public Map<String, FunctionHint> getHints() {
    return null;
  }

  @Override
  public boolean isDeterministic() {
    return false;
  }

  protected boolean allowPrimitiveType() {
    return false;
  }

  protected boolean allowAnyType() {
    return true;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    UdfTypeEnable.validate(getSignature(), context.getTypeConversion(), allowPrimitiveType(),
                               allowAnyType());
  }
}
