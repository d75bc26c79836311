package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * The script has a token where one of the expected words must stand.
 */
public class UnexpectedTokenError extends CompilerException {

  public UnexpectedTokenError(String[] expected, ParseTreeInfo pt) {
    // Message parameters are the offending token's text and the expected words joined with ", ";
    // for example, {"AS", "FROM"} gives "AS, FROM".
    super(LogLevel.ERROR, pt, "unexpected.token", pt.text(), String.join(", ", expected));
  }
}
