package com.aliyun.odps.compiler.log;

/**
 * Base of loggers that look at the items and hand them on to another logger.
 */
public class DecoratorLogger implements Logger {

  protected final Logger target;

  public DecoratorLogger(Logger target) {
    // target is not checked for null; a null target fails on the first log call.
    this.target = target;
  }

  @Override
  public void log(LogItem item) {
    // Subclasses that override this call super to hand the item on.
    target.log(item);
  }

  @Override
  public void log(LogItemGroup group) {
    target.log(group);
  }
}
