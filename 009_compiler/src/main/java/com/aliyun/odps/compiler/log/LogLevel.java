package com.aliyun.odps.compiler.log;

/**
 * Severity of a compiler log item.
 */
public enum LogLevel {
  DEBUG, INFO, WARNING, ERROR
}
