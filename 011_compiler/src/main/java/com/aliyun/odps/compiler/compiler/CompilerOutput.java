package com.aliyun.odps.compiler.compiler;

/**
 * Where a compilation puts the code of each output format.
 */
public interface CompilerOutput {

  void addOutput(String format, CodeOutput output);

  /**
   * Looked up by the same format string given to addOutput.
   */
  CodeOutput getCodeOutput(String format);
}
