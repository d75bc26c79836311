package com.aliyun.odps.compiler.log;

import java.util.Arrays;

/**
 * A message of the compiler: its level, the span of the script it is about (when there is one),
 * the component that reports it, the key of its text in the message bundle and the parameters of
 * that text.
 */
public class CompilerLogItem implements LogItem {

  private final LogLevel level;
  private final TokenPosition pos;
  private final TokenPosition endPos;
  private final String category;
  private final String key;
  private final Object[] params;

  public CompilerLogItem(LogLevel level, TokenPosition pos, TokenPosition endPos, String category,
      String key, Object... params) {
    this.level = level;
    this.pos = pos;
    this.endPos = endPos;
    this.category = category;
    this.key = key;
    // A null array, such as an explicit null for params, becomes empty. This means getParams never
    // returns null and equals can compare the arrays.
    this.params = params == null ? new Object[0] : params;
  }

  public CompilerLogItem(LogLevel level, TokenPosition pos, String category, String key, Object... params) {
    // A single position: the span starts and ends there.
    this(level, pos, pos, category, key, params);
  }

  public CompilerLogItem(LogLevel level, String category, String key, Object... params) {
    // No position, so the message is not about a span of the script.
    this(level, null, null, category, key, params);
  }

  @Override
  public LogLevel getLevel() {
    return level;
  }

  @Override
  public String getCategory() {
    return category;
  }

  /**
   * The key qualified by the category, e.g. TypeError.column.not.found.
   */
  @Override
  public String getMessageKey() {
    // A null category gives the bare key.
    return category == null ? key : category + "." + key;
  }

  @Override
  public Object[] getParams() {
    return params;
  }

  @Override
  public TokenPosition getPos() {
    return pos;
  }

  public TokenPosition getEndPos() {
    return endPos;
  }

  @Override
  public String toString() {
    return LogItemMessage.getMessage(this);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CompilerLogItem)) {
      return false;
    }
    CompilerLogItem that = (CompilerLogItem) o;
    // Positions are compared by their text, and endPos is left out. String.valueOf lets null
    // fields compare without a NullPointerException.
    return level == that.level && String.valueOf(pos).equals(String.valueOf(that.pos))
        && String.valueOf(category).equals(String.valueOf(that.category))
        && String.valueOf(key).equals(String.valueOf(that.key)) && Arrays.equals(params, that.params);
  }

  @Override
  public int hashCode() {
    // Uses only fields that equals compares, so equal items hash alike.
    return (String.valueOf(category) + '.' + key + '@' + pos).hashCode();
  }
}
