/*
 * Holds a function's parameter list and the level (forbidden, optional or mandatory) it sets for
 * each call modifier. Both are stored as given.
 */
package com.aliyun.odps.compiler.function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleFunctionParametersInfo implements FunctionParametersInfo {

  private final List<FunctionParameterInfo> parameters;
  private final Map<ModifierType, RequirementLevel> modifierRequirements;

  public SimpleFunctionParametersInfo(List<FunctionParameterInfo> parameters,
                                      Map<ModifierType, RequirementLevel> modifierRequirements) {
    this.parameters = parameters;
    this.modifierRequirements = modifierRequirements;
  }

  /**
   * With no requirements given, it starts from an empty mutable HashMap, so no modifier has a
   * level until one is put in.
   */
  public SimpleFunctionParametersInfo(List<FunctionParameterInfo> parameters) {
    this(parameters, new HashMap<ModifierType, RequirementLevel>());
  }

  @Override
  public List<FunctionParameterInfo> getParameters() {
    return parameters;
  }

  @Override
  public Map<ModifierType, RequirementLevel> getModifierRequirements() {
    return modifierRequirements;
  }
}
