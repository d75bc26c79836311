package com.aliyun.odps.compiler.compiler;

/**
 * Checks generated code of one format, for example by compiling it again; returns false and logs
 * when the code is wrong.
 */
public interface CodeVerifier extends CompilerComponent {

  /**
   * The format of the code it checks.
   */
  String getInputFormat();

  String getOutputFormat();

  /**
   * Returns false when the code is wrong, and logs the details.
   */
  boolean verify(String name, CodeOutput code, CompilerOutput output);
}
