package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * A warning about the syntax of a script. It is logged at WARNING level, or thrown
 * where checking cannot go on.
 */
public class ParseWarning extends CompilerException {

  /**
   * Always WARNING level; pt, key and params go to CompilerException as given.
   */
  public ParseWarning(ParseTreeInfo pt, String key, Object... params) {
    super(LogLevel.WARNING, pt, key, params);
  }
}
