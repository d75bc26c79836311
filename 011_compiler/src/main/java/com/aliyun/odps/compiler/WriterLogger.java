/*
 * Logger that routes each item by severity to one of two writers and writes its message text
 * followed by a newline. Groups are written item by item, in order.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogItemMessage;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes each message as a line: warnings and errors to one writer, the other messages to the
 * other.
 */
public class WriterLogger implements Logger {

  private final Writer err;
  private final Writer log;

  public WriterLogger(Writer err, Writer log) {
    this.err = err;
    this.log = log;
  }

  @Override
  public void log(LogItem item) {
    // Items whose severity number is at most WARNING's go to err, and the rest go to log.
    Writer w = item.getLevel().getSeverity() <= LogLevel.WARNING.getSeverity() ? err : log;
    try {
      w.write(LogItemMessage.getMessage(item));
      // Each message ends its own line. Nothing is flushed here, so when output appears depends on
      // the writer.
      w.write('\n');
    } catch (IOException e) {
      // Rethrown unchecked so the write failure reaches the caller of log.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void log(LogItemGroup group) {
    for (LogItem item : group.getItems()) {
      log(item);
    }
  }
}
