package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * An error in the tokens of a script, such as a bad number or escape. It is logged at ERROR level, or thrown
 * where checking cannot go on.
 */
public class LexerError extends CompilerException {

  /**
   * Always ERROR level; key and params are passed on unchanged.
   */
  public LexerError(ParseTreeInfo pt, String key, Object... params) {
    super(LogLevel.ERROR, pt, key, params);
  }
}
