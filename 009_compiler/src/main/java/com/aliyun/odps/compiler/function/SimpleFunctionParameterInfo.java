package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.List;

public class SimpleFunctionParameterInfo implements FunctionParameterInfo {

  private final String name;
  private final Type type;
  private final int minCount;
  private final int maxCount;
  private final List<FunctionParameterConstraint> constraints;

  public SimpleFunctionParameterInfo(String name, Type type, int minCount, int maxCount,
                                     List<FunctionParameterConstraint> constraints) {
    this.name = name;
    this.type = type;
    this.minCount = minCount;
    this.maxCount = maxCount;
    this.constraints = constraints;
  }

  /**
   * Takes exactly one argument.
   */
  public SimpleFunctionParameterInfo(String name, Type type,
                                     List<FunctionParameterConstraint> constraints) {
    this(name, type, 1, 1, constraints);
  }

  public SimpleFunctionParameterInfo(String name, Type type, int minCount, int maxCount) {
    // Gives an empty constraint list rather than null; matchArguments also accepts null from the
    // first constructor.
    this(name, type, minCount, maxCount, new ArrayList<FunctionParameterConstraint>());
  }

  public SimpleFunctionParameterInfo(String name, Type type) {
    this(name, type, 1, 1);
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
  public int getMinCount() {
    return minCount;
  }

  /**
   * Integer.MAX_VALUE marks a vararg; checkArgumentCount adds these up as a long.
   */
  @Override
  public int getMaxCount() {
    return maxCount;
  }

  @Override
  public List<FunctionParameterConstraint> getValueConstraints() {
    return constraints;
  }

  @Override
  public String toString() {
    // Prints name:type only; the counts are not shown.
    return name + ":" + type;
  }
}
