/*
 * Names a column and whether it sorts ascending or descending.
 */
package com.aliyun.odps.compiler.meta;

public interface Order {
  String getColumnName();

  OrderType getOrderType();

  enum OrderType {
    ASC, DESC
  }
}
