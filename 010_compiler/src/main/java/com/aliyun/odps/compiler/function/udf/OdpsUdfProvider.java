/*
 * Supplies the list of UdfFunction implementations for a function's metadata; it also receives an
 * execution context and is closeable.
 */
package com.aliyun.odps.compiler.function.udf;

import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.meta.Function;

import java.io.Closeable;
import java.util.List;

public interface OdpsUdfProvider extends FunctionExecutionContextInsider, Closeable {

  /**
   * 加载某个udf函数的实现列表
   */
  List<? extends UdfFunction> loadFunctions(Function metaFunction);
}
