package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * An error in the syntax of a script. It is logged at ERROR level, or thrown
 * where checking cannot go on.
 */
public class ParseError extends CompilerException {

  /**
   * Always ERROR level; pt, key and params go to CompilerException as given.
   */
  public ParseError(ParseTreeInfo pt, String key, Object... params) {
    super(LogLevel.ERROR, pt, key, params);
  }
}
