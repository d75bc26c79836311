/*
 * Runs a type conversion by calling a resolved built-in function. The cost, data-loss flag and
 * source and target types are fixed at construction and only reported back.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConverter;

/**
 * A conversion done by a built-in converter function: converting a value calls it.
 */
public class FunctionTypeConverter implements TypeConverter<Object, Object> {

  private final ResolvedFunctionSignature signature;
  private final Type from;
  private final Type to;
  /**
   * Set by whoever builds the converter; this class never computes or checks it.
   */
  private final int cost;
  private final boolean dataLoss;

  public FunctionTypeConverter(ResolvedFunctionSignature signature, Type from, Type to, int cost,
                               boolean dataLoss) {
    this.signature = signature;
    this.from = from;
    this.to = to;
    this.cost = cost;
    this.dataLoss = dataLoss;
  }

  public ResolvedFunctionSignature getSignature() {
    return signature;
  }

  @Override
  public Type getFrom() {
    return from;
  }

  @Override
  public Type getTo() {
    return to;
  }

  @Override
  public int getCost() {
    return cost;
  }

  @Override
  public boolean hasDataLoss() {
    return dataLoss;
  }

  @Override
  public Object convert(Object value) {
    // The signature's target must be a JavaExecutableFunction, or the cast throws
    // ClassCastException. The value is passed as the only argument.
    return ((com.aliyun.odps.compiler.function.JavaExecutableFunction) signature.getTarget())
        .invoke(signature, new Object[]{value});
  }
}
