package com.aliyun.odps.compiler.function;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a function overload and the call modifiers it requires or forbids.
 */
public interface FunctionParametersInfo {

  /**
   * In declaration order; FunctionUtil.parameterOf gives every argument past the end to the last
   * one.
   */
  List<FunctionParameterInfo> getParameters();

  /**
   * Null when the function states no requirements of its own.
   */
  Map<ModifierType, RequirementLevel> getModifierRequirements();
}
