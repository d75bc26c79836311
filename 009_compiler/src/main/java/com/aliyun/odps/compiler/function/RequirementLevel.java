package com.aliyun.odps.compiler.function;

/**
 * Whether a function requires, allows or forbids a modifier or clause.
 */
public enum RequirementLevel {
  /**
   * The values of FunctionParametersInfo.getModifierRequirements, keyed by ModifierType.
   */
  FORBIDDEN, OPTIONAL, MANDATORY
}
