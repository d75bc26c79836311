package com.aliyun.odps.compiler.log;

/**
 * Sink of the compiler's log items; the driver of the compiler hands one in.
 */
public interface Logger {

  void log(LogItem item);

  void log(LogItemGroup group);

  /**
   * Logs a plain message of the given severity (a {@link LogLevel} severity) at pos (may be null);
   * the message text stands as the item's message key.
   */
  default void log(int severity, TokenPosition pos, String message) {
    // Any severity no level carries falls back to ERROR: 2 gives WARNING, and 7 gives ERROR.
    LogLevel level = LogLevel.ERROR;
    // There is no break, so if two levels ever shared a severity, the last one declared would win.
    for (LogLevel l : LogLevel.values()) {
      if (l.getSeverity() == severity) {
        level = l;
      }
    }
    // level is reassigned in the loop, so it cannot be captured; the anonymous item needs this
    // final copy.
    LogLevel itemLevel = level;
    log(new LogItem() {
      public LogLevel getLevel() {
        return itemLevel;
      }

      public String getCategory() {
        // Items logged this way carry an empty category.
        return "";
      }

      public String getMessageKey() {
        return message;
      }

      public Object[] getParams() {
        return new Object[0];
      }

      public TokenPosition getPos() {
        // getEndPos is not overridden, so the end equals pos, null included.
        return pos;
      }
    });
  }
}
