/*
 * Defines the contract for receiving a context object of type T.
 */
package com.aliyun.odps.optimizer;

/**
 * 优化器配置
 */
public interface Configurable<T> {
  void set(T context);
}
