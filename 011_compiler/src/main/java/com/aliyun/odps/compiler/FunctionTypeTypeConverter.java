/*
 * Converts between two function types without touching the value. Only the cost and data-loss flag
 * given at construction tell one such conversion from another.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.FunctionType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConverter;

/**
 * Conversion of a function value to another function type: the function itself is kept.
 */
public class FunctionTypeTypeConverter implements TypeConverter<Object, Object> {

  private final FunctionType from;
  private final FunctionType to;
  private final int cost;
  private final boolean dataLoss;

  public FunctionTypeTypeConverter(FunctionType from, FunctionType to, int cost, boolean dataLoss) {
    this.from = from;
    this.to = to;
    this.cost = cost;
    this.dataLoss = dataLoss;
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
    // Returns the same object it was given; no wrapping or checking is done, whatever the two
    // function types are.
    return value;
  }
}
