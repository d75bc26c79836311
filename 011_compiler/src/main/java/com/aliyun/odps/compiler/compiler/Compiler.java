package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.log.Logger;

import java.io.IOException;

/**
 * Compiles the inputs of a command into the formats it asks for; returns 0 on success, else the
 * code of the stage that failed.
 */
public interface Compiler {

  /**
   * IOException is for reading inputs or writing outputs; a failing stage returns its code
   * instead.
   */
  int compile(CompileCommand command, Logger logger) throws IOException;

  CompilerContext getContext();
}
