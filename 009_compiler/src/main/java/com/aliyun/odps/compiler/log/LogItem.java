package com.aliyun.odps.compiler.log;

/**
 * One message the compiler reports through a {@link Logger}: its level, the part that reports it,
 * a message key with its parameters, and where in the script it points (may be null).
 */
public interface LogItem {

  LogLevel getLevel();

  String getCategory();

  String getMessageKey();

  Object[] getParams();

  /**
   * May be null; getEndPos then also returns null unless it is overridden.
   */
  TokenPosition getPos();

  /** Where the part it points at ends; an item that keeps no end ends where it starts. */
  default TokenPosition getEndPos() {
    // An item that points at a span overrides this method.
    return getPos();
  }
}
