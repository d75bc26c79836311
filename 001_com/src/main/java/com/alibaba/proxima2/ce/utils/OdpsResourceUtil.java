/*
 * Adapts ODPS MapReduce and Graph contexts to one Function that opens a named file as an
 * InputStream. It reads a resource file from a TaskContext or a cache file from a WorkerContext.
 * The IOException from either read is rethrown as UncheckedIOException because Function cannot
 * declare checked exceptions.
 */
package com.alibaba.proxima2.ce.utils;

import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.mapred.TaskContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Function;

public class OdpsResourceUtil {
  public static Function<String, InputStream> getResourceFunction(TaskContext context) {
    // A new stream is opened on each apply call, and the caller is responsible for closing it.
    return plugin -> {
      try {
        return context.readResourceFileAsStream(plugin);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    };
  }

  public static Function<String, InputStream> getResourceFunction(WorkerContext context) {
    return plugin -> {
      try {
        return context.readCacheFileAsStream(plugin);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    };
  }
}
