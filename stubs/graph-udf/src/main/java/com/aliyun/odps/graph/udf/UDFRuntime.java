/*
 * Stand-in for the service's interactive graph runtime: finds the user classes of a command (the
 * load or query UDF the host names in the settings) and their annotations.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.LocalInteractiveGraphs;
import com.aliyun.odps.io.WritableUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class UDFRuntime {

  private UDFRuntime() {
  }

  static Class<?> udfClass(Configuration conf, String key) throws IOException {
    String name = conf.get(key);
    try {
      return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException | NullPointerException e) {
      throw new IOException("ODPS-0730001: UDF class not found: " + name, e);
    }
  }

  static <T> T create(Class<?> c) {
    return (T) WritableUtils.newInstance(c);
  }

  static List<String> args(Configuration conf) {
    String a = conf.get(LocalInteractiveGraphs.UDF_ARGS, "");
    return a.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(a.split("\n", -1)));
  }

  static LoadAnnotation load(Configuration conf) throws IOException {
    LoadAnnotation a = udfClass(conf, LocalInteractiveGraphs.LOAD_UDF)
        .getAnnotation(LoadAnnotation.class);
    return a != null ? a : Defaults.class.getAnnotation(LoadAnnotation.class);
  }

  static GraphAnnotation graph(Configuration conf) throws IOException {
    GraphAnnotation a = udfClass(conf, LocalInteractiveGraphs.COMPUTE_UDF)
        .getAnnotation(GraphAnnotation.class);
    return a != null ? a : Defaults.class.getAnnotation(GraphAnnotation.class);
  }

  /** Carries the annotations' defaults for UDF classes without them. */
  @LoadAnnotation
  @GraphAnnotation
  private static final class Defaults {
  }
}
