/*
 * Unchecked exception type that declares nothing, so only the default constructor exists.
 */
package com.aliyun.odps.compiler.function.udf;

public class UdfResolveSandboxException extends RuntimeException {

}
