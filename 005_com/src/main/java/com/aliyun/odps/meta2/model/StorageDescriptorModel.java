/*
 * Holds a table's storage layout (columns, location, formats, serde, bucketing and sort columns,
 * parameters) as plain fields that setters or JSON reading fill and the StorageDescriptor getters
 * return as they are. Nothing is copied or checked on the way in or out, so a list passed to a
 * setter is the same list callers later get back.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class StorageDescriptorModel implements StorageDescriptor {
  private List<Column> columns;
  private String location;
  private String inputFormat;
  private String outputFormat;
  private SerDeInfo serDeInfo;
  private List<String> bucketColumns;
  private List<Order.OrderType> bucketColumnOrders;
  /**
   * Starts at -1, so a descriptor whose bucket count was never set reports -1 rather than 0.
   */
  private int bucketCount = -1;
  private List<Order> sortColumns;
  /**
   * Created empty up front and has no setter, so getParameters hands back this one map and callers
   * add keys straight into it.
   */
  private Map<String, String> parameters = Maps.newHashMap();

  public void setColumns(List<Column> columns) {
    this.columns = columns;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setInputFormat(String inputFormat) {
    this.inputFormat = inputFormat;
  }

  public void setOutputFormat(String outputFormat) {
    this.outputFormat = outputFormat;
  }

  public void setSerDeInfo(SerDeInfo serDeInfo) {
    this.serDeInfo = serDeInfo;
  }

  public void setBucketColumns(List<String> bucketColumns) {
    this.bucketColumns = bucketColumns;
  }

  public void setBucketColumnOrders(List<Order.OrderType> bucketColumnOrders) {
    this.bucketColumnOrders = bucketColumnOrders;
  }

  public void setBucketCount(int bucketCount) {
    this.bucketCount = bucketCount;
  }

  public void setSortColumns(List<Order> sortColumns) {
    this.sortColumns = sortColumns;
  }

  @Override
  public List<Column> getColumns() {
    return columns;
  }

  @Override
  public String getLocation() {
    return location;
  }

  @Override
  public String getInputFormat() {
    return inputFormat;
  }

  @Override
  public String getOutputFormat() {
    return outputFormat;
  }

  @Override
  public SerDeInfo getSerDeInfo() {
    return serDeInfo;
  }

  @Override
  public List<String> getBucketColumns() {
    return bucketColumns;
  }

  @Override
  public List<Order.OrderType> getBucketColumnOrders() {
    return bucketColumnOrders;
  }

  @Override
  public int getBucketCount() {
    return bucketCount;
  }

  @Override
  public List<Order> getSortColumns() {
    return sortColumns;
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }
}
