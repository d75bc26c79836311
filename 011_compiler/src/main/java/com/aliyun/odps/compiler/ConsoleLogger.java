/*
 * Logs to the console by passing each item or item group to a writer-based logger over standard
 * error and standard output, then flushing both writers after every call so the output appears
 * right away.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ConsoleLogger implements Logger {

  WriterLogger writerLogger;
  Writer err = new OutputStreamWriter(System.err);
  Writer log = new OutputStreamWriter(System.out);

  public ConsoleLogger() {
    writerLogger = new WriterLogger(err, log);
  }

  @Override
  public void log(LogItem item) {
    writerLogger.log(item);
    flush();
  }

  @Override
  public void log(LogItemGroup e) {
    writerLogger.log(e);
    flush();
  }

  void flush() {
    try {
      err.flush();
      log.flush();
    } catch (IOException e) {
      // ignore
    }
  }
}
