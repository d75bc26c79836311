/*
 * Holds a storage description as plain values, given one by one or copied from another
 * StorageDescriptor. Every field but the location is fixed after construction, and lists and maps
 * are kept by reference rather than copied.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;
import java.util.Map;

/**
 * Storage of a table or partition as declared by DDL: columns, location, formats, serializer,
 * buckets and sort columns.
 */
public class DdlStorageDescriptor implements StorageDescriptor {

  private final List<Column> columns;
  /**
   * Not final, so setLocation can repoint the descriptor after construction; all other fields stay
   * fixed.
   */
  private String location;
  private final String inputFormat;
  private final String outputFormat;
  private final SerDeInfo serDeInfo;
  private final List<String> bucketColumns;
  private final List<Order.OrderType> bucketColumnOrders;
  private final List<Order> sortColumns;
  private final int bucketCount;
  private final Map<String, String> parameters;

  public DdlStorageDescriptor(List<Column> columns, String location, String inputFormat,
                              String outputFormat, SerDeInfo serDeInfo,
                              List<String> bucketColumns,
                              List<Order.OrderType> bucketColumnOrders,
                              List<Order> sortColumns, int bucketCount,
                              Map<String, String> parameters) {
    this.columns = columns;
    this.location = location;
    this.inputFormat = inputFormat;
    this.outputFormat = outputFormat;
    this.serDeInfo = serDeInfo;
    this.bucketColumns = bucketColumns;
    this.bucketColumnOrders = bucketColumnOrders;
    this.sortColumns = sortColumns;
    this.bucketCount = bucketCount;
    this.parameters = parameters;
  }

  /**
   * A copy of another descriptor (its columns only when it has them).
   */
  public DdlStorageDescriptor(StorageDescriptor sd) {
    // Reads each getter of sd once and stores the references it returns as they are, with nothing
    // copied.
    this(columnsOf(sd), sd.getLocation(), sd.getInputFormat(), sd.getOutputFormat(),
         sd.getSerDeInfo(), sd.getBucketColumns(), sd.getBucketColumnOrders(),
         sd.getSortColumns(), sd.getBucketCount(), sd.getParameters());
  }

  /**
   * Some descriptors throw UnsupportedOperationException from getColumns instead of returning
   * columns; such a descriptor is copied with null columns, so users of the copy must allow a null
   * column list. Any other exception from getColumns still escapes the copy constructor.
   */
  private static List<Column> columnsOf(StorageDescriptor sd) {
    try {
      return sd.getColumns();
    } catch (UnsupportedOperationException e) {
      return null;
    }
  }

  @Override
  public List<Column> getColumns() {
    return columns;
  }

  @Override
  public String getLocation() {
    return location;
  }

  /**
   * Changes only this object; a descriptor it was copied from keeps its own location string.
   */
  public void setLocation(String location) {
    this.location = location;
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
