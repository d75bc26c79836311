package com.aliyun.odps.compiler.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every message on to another logger and keeps the texts of the errors and warnings for the
 * caller. Warnings may be dropped, or counted as errors; with reportMessageKey a text starts with
 * its category and key.
 */
public class WrapperLogger implements Logger {

  private final Logger logger;
  private final boolean reportMessageKey;
  private final boolean warningDisable;
  private final boolean warningAsError;
  private final List<String> errors = new ArrayList<String>();
  private final List<String> warnings = new ArrayList<String>();
  /**
   * Public, and never reset by this class: set once the first error or warning is kept.
   */
  public boolean hasError;
  public boolean hasWarning;

  public WrapperLogger(Logger logger, boolean reportMessageKey, boolean warningDisable,
      boolean warningAsError) {
    this.logger = logger;
    this.reportMessageKey = reportMessageKey;
    this.warningDisable = warningDisable;
    this.warningAsError = warningAsError;
  }

  @Override
  public void log(LogItem item) {
    LogLevel level = item.getLevel();
    // Promotion comes before the drop, so with both flags set a warning is kept as an error rather
    // than dropped.
    if (level == LogLevel.WARNING && warningAsError) {
      level = LogLevel.ERROR;
    }
    if (level == LogLevel.WARNING && warningDisable) {
      return;
    }
    // FATAL counts as an error. DIAG and any other level are only passed on.
    if (level == LogLevel.ERROR || level == LogLevel.FATAL) {
      hasError = true;
      // The text is built from the item itself, so a promoted warning still shows WARNING as its
      // level.
      errors.add(text(item));
    } else if (level == LogLevel.WARNING) {
      hasWarning = true;
      warnings.add(text(item));
    }
    if (logger != null) {
      // The wrapped logger gets the item unchanged, at its original level. Only dropped warnings
      // never reach it.
      logger.log(item);
    }
  }

  @Override
  public void log(LogItemGroup group) {
    for (LogItem item : group.getItems()) {
      log(item);
    }
  }

  private String text(LogItem item) {
    String message = LogItemMessage.getMessage(item);
    return reportMessageKey ? item.getMessageKey() + " " + message : message;
  }

  /**
   * The live lists, not copies; later calls keep adding to them.
   */
  public List<String> getErrors() {
    return errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }
}
