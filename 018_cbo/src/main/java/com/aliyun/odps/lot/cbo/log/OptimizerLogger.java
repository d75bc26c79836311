package com.aliyun.odps.lot.cbo.log;

import com.aliyun.odps.compiler.log.DecoratorLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.TokenPosition;

/**
 * The compiler's logger as the optimizer writes to it: a message key and one text per entry;
 * entries are dropped when the compiler gave no logger.
 */
public class OptimizerLogger extends DecoratorLogger {
  /**
   * Every entry goes to this one category.
   */
  private static final String CATEGORY = "optimizer";

  public OptimizerLogger(Logger target) {
    super(target);
  }

  public void debug(String key, String message) {
    // debug and data both log at DIAG; they differ only in what the message holds.
    emit(LogLevel.DIAG, key, message);
  }

  public void info(String key, String message) {
    emit(LogLevel.INFO, key, message);
  }

  public void warn(String key, String message) {
    emit(LogLevel.WARNING, key, message);
  }

  /** A named piece of plan data (statistics, metadata dumps) for the compiler's output. */
  public void data(String key, String value) {
    emit(LogLevel.DIAG, key, value);
  }

  private void emit(LogLevel level, String key, String message) {
    // This is tested per entry, so a compile without a logger only pays this check.
    if (target == null) {
      return;
    }
    target.log(new LogItem() {
      @Override
      public LogLevel getLevel() {
        return level;
      }

      @Override
      public String getCategory() {
        return CATEGORY;
      }

      @Override
      public String getMessageKey() {
        return key;
      }

      @Override
      public Object[] getParams() {
        // The message is the only parameter; the key selects the message.
        return new Object[] {message};
      }

      @Override
      public TokenPosition getPos() {
        // Optimizer entries point at no source position.
        return null;
      }
    });
  }
}
