/*
 * Writes text or bytes to a path on the given FileSystem. The write runs either on the caller's
 * thread or as a task submitted to a shared executor. Each synchronous overload logs the start and
 * end, logs a write failure, and rethrows it wrapped in OdpsSqlTaskException.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.fs.FSDataOutputStream;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileSystemUtils {

  /**
   * Copies the reader one character at a time through a buffered stream. Try-with-resources closes
   * the output writer, but the content reader is not closed here.
   */
  public static void writeContent(String path, FileSystem fileSystem, InputStreamReader content, Logger logger) {
    try (OutputStreamWriter ow = new OutputStreamWriter(
        new BufferedOutputStream(fileSystem.create(new Path(path))))) {
      logger.logInfo("Write to %s", path);
      BufferedReader bufferedReader = new BufferedReader(content);
      int read;
      while ((read = bufferedReader.read()) != -1) {
        ow.write(read);
      }
      ow.flush();
    } catch (Exception e) {
      logger.logError(OdpsSqlTaskException.debugString(e));
      // Exceptions thrown while closing the writer after a failure are attached as suppressed;
      // logging them keeps them from being lost.
      Throwable[] suppressExceptions = e.getSuppressed();
      for (Throwable throwable : suppressExceptions) {
        logger.logError("Suppressed exceptions found: " + OdpsSqlTaskException.debugString(throwable));
      }
      throw new OdpsSqlTaskException(e);
    } finally {
      logger.logInfo("End writing " + path);
    }
  }

  public static void writeContent(String path, FileSystem fileSystem, String content, Logger logger) {
    try (OutputStreamWriter ow = new OutputStreamWriter(fileSystem.create(new Path(path)))) {
      logger.logInfo("Write to %s", path);
      ow.write(content);
      ow.flush();
    } catch (Exception e) {
      logger.logError(OdpsSqlTaskException.debugString(e));
      Throwable[] suppressExceptions = e.getSuppressed();
      for (Throwable throwable : suppressExceptions) {
        logger.logError("Suppressed exceptions found: " + OdpsSqlTaskException.debugString(throwable));
      }
      throw new OdpsSqlTaskException(e);
    } finally {
      logger.logInfo("End writing " + path);
    }
  }

  /**
   * Only IOException is caught and wrapped. The stream is closed in finally, and a close failure
   * is only logged as a warning, so it does not replace the outcome of the write.
   */
  public static void writeContent(String path, FileSystem fileSystem, byte[] content, Logger logger) {
    FSDataOutputStream ow = null;
    try {
      logger.logInfo("Write to %s", path);
      ow = fileSystem.create(new Path(path));
      ow.write(content);
      ow.flush();
    } catch (IOException e) {
      // As in the other overloads, a write error here is logged and rethrown.
      logger.error("error",OdpsSqlTaskException.debugString(e));
      throw new OdpsSqlTaskException(e);
    } finally {
      if (ow != null) {
        try {
          ow.close();
        } catch (IOException e) {
          logger.warning("Failed to close FSDataOutputStream. ", OdpsSqlTaskException.debugString(e));
        }
      }
      logger.logInfo("End writing " + path);
    }
  }

  /**
   * Returns as soon as the task is submitted, so the end log marks submission, not completion. The
   * result of submit is not kept, so the caller cannot wait for the write or see its error.
   */
  public static void writeContentAsync(String path, FileSystem fileSystem, String content, Logger logger) {
    logger.logInfo("Start async writing " + path);
    try {
      SqlTaskThreadExecutionTool.getInstance().submit(() -> {
        FileSystemUtils.writeContent(path, fileSystem, content, logger);
        return null;
      });
    } finally {
      logger.logInfo("End async writing " + path);
    }
  }

  /**
   * Byte-array counterpart of the string overload above, with the same submission-only timing.
   */
  public static void writeContentAsync(String path, FileSystem fileSystem, byte[] content, Logger logger) {
    logger.logInfo("Start async writing " + path);
    try {
      SqlTaskThreadExecutionTool.getInstance().submit(() -> {
        FileSystemUtils.writeContent(path, fileSystem, content, logger);
        return null;
      });
    } finally {
      logger.logInfo("End async writing " + path);
    }
  }
}
