/*
 * Holds one sort column's name and its direction, both fixed at construction; toString gives the
 * name, a space, then the order type's own text.
 */
package com.aliyun.odps.compiler.meta;

/**
 * A sort column of a table as declared by DDL.
 */
public class DdlOrder implements Order {

  private final String columnName;
  private final OrderType orderType;

  public DdlOrder(String columnName, OrderType orderType) {
    this.columnName = columnName;
    this.orderType = orderType;
  }

  @Override
  public String getColumnName() {
    return columnName;
  }

  @Override
  public OrderType getOrderType() {
    return orderType;
  }

  @Override
  public String toString() {
    return columnName + " " + orderType;
  }
}
