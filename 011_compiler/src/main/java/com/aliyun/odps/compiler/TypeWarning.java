package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * A warning found while checking the types and names of a script. It is logged at WARNING level, or thrown
 * where checking cannot go on.
 */
public class TypeWarning extends CompilerException {

  /**
   * key names the message, and params fill it in order.
   */
  public TypeWarning(ParseTreeInfo pt, String key, Object... params) {
    super(LogLevel.WARNING, pt, key, params);
  }
}
