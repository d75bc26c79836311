/*
 * Wraps a StorageDescriptor but takes its column list from the caller rather than from the wrapped
 * descriptor. Its SerDeInfo is wrapped once at construction. Every other getter forwards to the
 * wrapped descriptor.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.StorageDescriptor;

import java.util.List;
import java.util.Map;

public final class MetaManagerStorageDescriptor implements StorageDescriptor {

  final StorageDescriptor imp;
  /**
   * Columns supplied by the creator; MetaManagerPartition passes the table schema's columns or
   * null.
   */
  final List<Column> columns;
  final MetaManagerSerDeInfo serDeInfo;

  MetaManagerStorageDescriptor(StorageDescriptor imp, List<Column> columns) {
    assert imp != null;
    this.imp = imp;
    this.columns = columns;
    // Wrapped once, so getSerDeInfo returns the same instance each time; it is null when the
    // wrapped descriptor has none.
    if (imp.getSerDeInfo() != null) {
      serDeInfo = new MetaManagerSerDeInfo(imp.getSerDeInfo());
    } else {
      serDeInfo = null;
    }
  }

  @Override
  public List<Column> getColumns() {
    // Returns the list supplied at construction, not the wrapped descriptor's columns.
    return columns;
  }

  @Override
  public String getLocation() {
    return imp.getLocation();
  }

  @Override
  public String getInputFormat() {
    return imp.getInputFormat();
  }

  @Override
  public String getOutputFormat() {
    return imp.getOutputFormat();
  }

  @Override
  public MetaManagerSerDeInfo getSerDeInfo() {
    return serDeInfo;
  }

  @Override
  public List<String> getBucketColumns() {
    return imp.getBucketColumns();
  }

  @Override
  public List<com.aliyun.odps.compiler.meta.Order.OrderType> getBucketColumnOrders() {
    return imp.getBucketColumnOrders();
  }

  @Override
  public int getBucketCount() {
    return imp.getBucketCount();
  }

  @Override
  public List<com.aliyun.odps.compiler.meta.Order> getSortColumns() {
    return imp.getSortColumns();
  }

  @Override
  public Map<String, String> getParameters() {
    return imp.getParameters();
  }
}
