package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * An error found while checking the types and names of a script. It is logged at ERROR level, or thrown
 * where checking cannot go on.
 */
public class TypeError extends CompilerException {

  /**
   * key names the message, and params fill it in order.
   */
  public TypeError(ParseTreeInfo pt, String key, Object... params) {
    super(LogLevel.ERROR, pt, key, params);
  }
}
