package com.aliyun.odps.compiler.function;

import java.util.List;

/**
 * A user function class was recognized but none of its overloads could be loaded; the reasons are
 * kept as warnings.
 */
public class UdfNoOverloadsException extends UdfResolveException {

  /**
   * Must not be null, because getMessage reads it.
   */
  private final List<UdfResolveException> warnings;

  public UdfNoOverloadsException(String name, String classPath, List<UdfResolveException> warnings) {
    super("function.udf.invalid.overloads", name, classPath);
    this.warnings = warnings;
  }

  public List<UdfResolveException> getWarnings() {
    return warnings;
  }

  @Override
  public String getMessage() {
    // An empty list adds nothing; otherwise the list's text follows after a space.
    return super.getMessage() + (warnings.isEmpty() ? "" : " " + warnings);
  }
}
