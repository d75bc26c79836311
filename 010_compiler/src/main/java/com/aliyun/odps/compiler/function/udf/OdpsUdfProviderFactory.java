/*
 * Creates OdpsUdfProvider instances for callers that need one.
 */
package com.aliyun.odps.compiler.function.udf;

public interface OdpsUdfProviderFactory {

  OdpsUdfProvider create();
}
