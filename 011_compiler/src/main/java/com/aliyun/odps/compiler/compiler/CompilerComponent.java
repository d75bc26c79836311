package com.aliyun.odps.compiler.compiler;

/**
 * A part of the compiler that is handed the compilation's context before it is used.
 */
public interface CompilerComponent {

  /**
   * A component that needs nothing from the context may do nothing here.
   */
  void initialize(CompilerContext context);
}
