package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.Script;

/**
 * Turns a checked script into code of one format, such as sql or pot.
 */
public interface CodeGenerator extends CompilerComponent {

  /**
   * The format name, such as sql or pot.
   */
  String getFormat();

  /**
   * Expects a script that has already been checked.
   */
  CodeOutput generate(Script script);
}
