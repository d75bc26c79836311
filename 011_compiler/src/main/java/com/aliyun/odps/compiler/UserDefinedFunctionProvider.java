package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.udf.OdpsUdfProvider;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdfProvider;
import com.aliyun.odps.compiler.function.udf.odps.python.OdpsPythonUdfFunction;
import com.aliyun.odps.compiler.function.udf.odps.python.PyOdpsUdfLoader;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Loads the overloads of a user-defined function from its resources: a class of a Python (.py)
 * resource through the Python UDF loader, else a class in its JAR resources, through the Java UDF
 * loaders (ODPS, and Hive or Flink where enabled). The scratch directory is where resources are
 * unpacked for loading.
 */
class UserDefinedFunctionProvider implements OdpsUdfProvider {
  final String scratchDir;
  private final OdpsJavaUdfProvider javaProvider = new OdpsJavaUdfProvider();
  /**
   * Both fields stay null until initialize runs, so loadFunctions must not be called before it.
   */
  private PyOdpsUdfLoader pythonLoader;
  private Properties settings;

  UserDefinedFunctionProvider(String scratchDir) {
    this.scratchDir = scratchDir;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    javaProvider.initialize(context);
    pythonLoader = new PyOdpsUdfLoader(scratchDir);
    pythonLoader.initialize(context);
    settings = context.getProperties();
  }

  @Override
  public List<? extends UdfFunction> loadFunctions(Function metaFunction) {
    // Resources are tried in order, and the first Python resource that loads a function wins. A
    // Python resource that yields null is skipped, and the search goes on.
    for (Resource res : metaFunction.getResources()) {
      if (res.getType() == Resource.Type.PY) {
        OdpsPythonUdfFunction function = pythonLoader.load(metaFunction, res.getLocalPath(), settings);
        if (function != null) {
          return Collections.singletonList(function);
        }
      }
    }
    // Reached when there is no Python resource or none of them loaded a function.
    return javaProvider.loadFunctions(metaFunction);
  }

  @Override
  public void close() throws IOException {
    javaProvider.close();
  }
}
