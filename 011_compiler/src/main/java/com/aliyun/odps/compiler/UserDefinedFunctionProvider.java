package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.udf.OdpsUdfProvider;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdfProvider;
import com.aliyun.odps.compiler.meta.Function;

import java.io.IOException;
import java.util.List;

/**
 * Loads the overloads of a user-defined function from its resources: a class in its JAR
 * resources, through the Java UDF loaders (ODPS, and Hive or Flink where enabled). The scratch
 * directory is where resources are unpacked for loading.
 */
class UserDefinedFunctionProvider implements OdpsUdfProvider {
  final String scratchDir;
  private final OdpsJavaUdfProvider javaProvider = new OdpsJavaUdfProvider();

  UserDefinedFunctionProvider(String scratchDir) {
    this.scratchDir = scratchDir;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    javaProvider.initialize(context);
  }

  @Override
  public List<? extends UdfFunction> loadFunctions(Function metaFunction) {
    return javaProvider.loadFunctions(metaFunction);
  }

  @Override
  public void close() throws IOException {
    javaProvider.close();
  }
}
