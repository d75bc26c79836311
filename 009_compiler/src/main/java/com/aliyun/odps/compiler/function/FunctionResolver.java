package com.aliyun.odps.compiler.function;

import java.util.List;
import java.util.Map;

/**
 * A registry of functions by project and name: built-ins, a project's UDFs, temporary SQL
 * functions.
 */
public interface FunctionResolver extends FunctionExecutionContextInsider {

  /**
   * The overloads of a name, or null when the resolver has none.
   */
  List<? extends Function> lookupFunction(String project, String name, FunctionCategory category);

  /**
   * Takes all overloads of the name at once, in the same list form lookupFunction returns.
   */
  void registerFunction(String project, String name, List<? extends Function> overloads);

  /**
   * Takes the same project and name pair as registerFunction and lookupFunction.
   */
  List<? extends Function> remove(String project, String name);

  Map<String, List<? extends Function>> getFunctions(FunctionCategory category);
}
