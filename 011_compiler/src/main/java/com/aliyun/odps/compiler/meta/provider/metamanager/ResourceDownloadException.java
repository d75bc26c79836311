/*
 * An unchecked exception that wraps another exception, reusing its message and keeping it as the
 * cause.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

public class ResourceDownloadException extends RuntimeException {
  ResourceDownloadException(Exception ex) {
    super(ex.getMessage(), ex);
  }
}
