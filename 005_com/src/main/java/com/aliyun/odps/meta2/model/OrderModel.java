/*
 * A mutable holder for one column of a sort order. Its setters fill the column name and direction
 * that the Order interface reports, and both are null until set.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Order;

public class OrderModel implements Order {
  private String name;
  private OrderType type;

  public void setName(String name) {
    this.name = name;
  }

  public void setType(OrderType type) {
    this.type = type;
  }

  @Override
  public String getColumnName() {
    return name;
  }

  @Override
  public OrderType getOrderType() {
    return type;
  }
}
