package com.aliyun.odps.compiler.log;

/**
 * The readable text of a log item: the simple message is its text from the bundle, looked up by
 * category and key (or by key alone); the full message adds its level, category and place.
 */
public class LogItemMessage {

  private final LogItem item;

  public LogItemMessage(LogItem item) {
    this.item = item;
  }

  public String getSimpleMessage() {
    return getSimpleMessage(item);
  }

  public String getMessage() {
    return getMessage(item);
  }

  public static String getSimpleMessage(LogItem item) {
    String qualified = item.getMessageKey();
    String prefix = item.getCategory() + ".";
    // The category is stripped only as a leading "category." prefix. With category "TypeError",
    // the key "TypeError.column.not.found" becomes "column.not.found". A null category leaves the
    // key whole.
    String key = item.getCategory() != null && qualified.startsWith(prefix)
                 ? qualified.substring(prefix.length()) : qualified;
    // The full key is tried first, so a bundle text under "TypeError.column.not.found" wins over
    // one under "column.not.found".
    return CompilerMessages.formatMessage(
        CompilerMessages.hasMessage(qualified) ? qualified : key, item.getParams());
  }

  /**
   * For example "a.sql:2:8: ERROR TypeError: column x cannot be resolved".
   */
  public static String getMessage(LogItem item) {
    StringBuilder buf = new StringBuilder();
    // The place and the category are each left out when null, giving for example "ERROR: text".
    if (item.getPos() != null) {
      buf.append(item.getPos()).append(": ");
    }
    buf.append(item.getLevel());
    if (item.getCategory() != null) {
      buf.append(' ').append(item.getCategory());
    }
    return buf.append(": ").append(getSimpleMessage(item)).toString();
  }

  @Override
  public String toString() {
    return getMessage();
  }
}
