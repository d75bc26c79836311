/*
 * Text sink that connectors, when given one, use instead of logging.
 */
package com.aliyun.odps.debugger;

public interface IPrinter {
  boolean print(String content);
}
