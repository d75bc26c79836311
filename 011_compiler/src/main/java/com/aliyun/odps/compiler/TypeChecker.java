package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.DecoratorLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.TokenPosition;

/**
 * The type checking pass of the compiler.
 */
public class TypeChecker {

  /**
   * Reports every error logged through it as one error of its own, at the position of the text
   * being checked (e.g. a literal whose content is parsed on its own); other items pass unchanged.
   */
  public static class ProxyLogger extends DecoratorLogger {

    private final TokenPosition pos;
    private final String category;
    private final String key;
    private final Object[] params;

    public ProxyLogger(Logger target, TokenPosition pos, String category, String key,
        Object... params) {
      super(target);
      this.pos = pos;
      this.category = category;
      this.key = key;
      this.params = params;
    }

    @Override
    public void log(LogItem item) {
      if (item.getLevel() == LogLevel.ERROR || item.getLevel() == LogLevel.FATAL) {
        target.log(new CompilerLogItem(item.getLevel(), pos, category, key, params));
      } else {
        target.log(item);
      }
    }

    @Override
    public void log(LogItemGroup group) {
      for (LogItem item : group.getItems()) {
        log(item);
      }
    }
  }
}
