package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource paths (project/resources/name) that are not well formed.
 */
public class BadResourceFormatException extends CompilerException {

  /**
   * The exception carries one log item per malformed path.
   */
  BadResourceFormatException(LogItem[] items) {
    super(items);
  }

  public static BadResourceFormatExceptionBuilder builder() {
    return new BadResourceFormatExceptionBuilder();
  }

  /**
   * Collects the malformed paths met while reading resource lists.
   */
  public static class BadResourceFormatExceptionBuilder {

    /**
     * Items stay in the order in which error and warn were called.
     */
    private final List<LogItem> items = new ArrayList<LogItem>();

    public void error(ParseTreeInfo pt, String resPath) {
      add(LogLevel.ERROR, pt, resPath);
    }

    public void warn(ParseTreeInfo pt, String resPath) {
      add(LogLevel.WARNING, pt, resPath);
    }

    private void add(LogLevel level, ParseTreeInfo pt, String resPath) {
      // Each item spans the source range of pt and takes the path as its message argument. pt must
      // not be null.
      items.add(new CompilerLogItem(level, pt.pos(), pt.endPos(),
          BadResourceFormatException.class.getSimpleName(), "bad.resource.format", resPath));
    }
  }
}
