package com.aliyun.odps.compiler.meta;

import java.util.List;
import java.util.Map;

/**
 * Physical layout of a table: location, formats, serde and bucketing.
 */
public interface StorageDescriptor extends StorageDescriptorConstants {

  /**
   * Throws unless overridden; use TableSchema for the columns where this is unsupported.
   */
  default List<Column> getColumns() {
    throw new UnsupportedOperationException();
  }

  /**
   * Get storage location.
   */
  String getLocation();

  /**
   * Get input format,  If input format is not set, it will be set to the default value.
   */
  String getInputFormat();

  /**
   * The output format class name of files to be created in this table
   */
  String getOutputFormat();

  /**
   * Get serde info.
   */
  SerDeInfo getSerDeInfo();

  List<String> getBucketColumns();

  /**
   * Expected to line up with getBucketColumns, one order per bucket column.
   */
  List<Order.OrderType> getBucketColumnOrders();

  int getBucketCount();

  List<Order> getSortColumns();

  /**
   * Get storage parameters.
   */
  Map<String, String> getParameters();

}
