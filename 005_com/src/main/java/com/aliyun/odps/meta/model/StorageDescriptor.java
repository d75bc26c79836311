/*
 * Adapts a Hive metastore storage descriptor into the compiler's StorageDescriptor view. The
 * static create copies the location, formats, bucketing, sort columns and parameters, and the
 * nested Order and SerDeInfo types convert their Hive counterparts in the same way. Bucket and
 * sort orders arrive as Hive integer codes and are turned into OrderType through
 * Order.getOrderType. A null source descriptor yields null. Getters hand back the stored objects,
 * except getSortColumns, which builds a new list each call; getColumns and SerDeInfo.getResources
 * throw UnsupportedOperationException.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.compiler.meta.Order.OrderType;
import com.aliyun.odps.compiler.meta.ResourceReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StorageDescriptor implements com.aliyun.odps.compiler.meta.StorageDescriptor {

  String location;

  String inputFormat;

  String outputFormat;

  SerDeInfo serDeInfo;

  List<String> bucketCols;

  List<Integer> bucketColOrders;

  List<Order> sortCols;

  /**
   * Filled only by create, and only when the Hive descriptor has at least one bucket order;
   * otherwise it stays null, which getBucketColumnOrders then returns.
   */
  transient List<OrderType> bucketColumnOrders;
  
  int bucketNum;

  Map<String, String> parameters;
  
  @Override
  public String toString() {
    return "StorageDescriptor{" +
               "location='" + location + '\'' +
               ", serDeInfo=" + serDeInfo +
               ", bucketColumns=" + bucketCols +
               ", bucketColumnOrders=" + bucketColumnOrders +
               ", sortCols=" + sortCols +
               ", bucketCount=" + bucketNum +
               '}';
  }

  @Override
  public List<com.aliyun.odps.compiler.meta.Column> getColumns() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getLocation() {
    return location;
  }

  public String getInputFormat() {
    return inputFormat;
  }

  public String getOutputFormat() {
    return outputFormat;
  }

  @Override
  public StorageDescriptor.SerDeInfo getSerDeInfo() {
    return serDeInfo;
  }

  @Override
  public List<String> getBucketColumns() {
    return bucketCols;
  }

  @Override
  public List<OrderType> getBucketColumnOrders() {
    return bucketColumnOrders;
  }

  @Override
  public int getBucketCount() {
    return bucketNum;
  }

  /**
   * Returns a fresh list on each call, so adding or removing entries does not touch sortCols,
   * though the Order elements are shared; null when no sort columns were set.
   */
  @Override
  public List<com.aliyun.odps.compiler.meta.Order> getSortColumns() {
    if (sortCols != null) {
      return sortCols.stream().collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }

  public static StorageDescriptor create(org.apache.hadoop.hive.metastore.api.StorageDescriptor sd) {
    if (sd != null) {
      StorageDescriptor osd = new StorageDescriptor();
      osd.location = sd.location;
      osd.inputFormat = sd.inputFormat;
      osd.outputFormat = sd.outputFormat;
      osd.serDeInfo = SerDeInfo.create(sd.serdeInfo);
      osd.bucketCols = sd.getBucketCols();
      // An empty Hive list leaves bucketColumnOrders null rather than empty; for example, codes
      // [1, 0] become [ASC, DESC].
      if (sd.getBucketColOrdersSize() > 0) {
        osd.bucketColumnOrders = sd.getBucketColOrders().stream().map(o -> Order.getOrderType(o.intValue())).collect(Collectors.toList());
      }
      osd.sortCols = Order.create(sd.getSortCols());
      osd.bucketNum = sd.getNumBuckets();
      // The parameters go into a new insertion-ordered map, so later edits here do not change the
      // Hive map; a null Hive map leaves parameters null.
      if (sd.getParameters() != null) {
        osd.parameters = new LinkedHashMap<>();
        osd.parameters.putAll(sd.getParameters());
      }
      return osd;
    }
    return null;
  }

  public static class Order implements com.aliyun.odps.compiler.meta.Order {

    public String col;

    public OrderType orderType;

    Order(String col, OrderType orderType) {
      this.col = col;
      this.orderType = orderType;
    }

    /**
     * Only code 1 maps to ASC; every other value, such as 0 or -1, maps to DESC.
     */
    public static OrderType getOrderType(int orderType) {
      return orderType == 1 ? OrderType.ASC : OrderType.DESC;
    }

    public static Order create(org.apache.hadoop.hive.metastore.api.Order order) {
      return new Order(order.getCol(), getOrderType(order.getOrder()));
    }

    public static List<Order> create(List<org.apache.hadoop.hive.metastore.api.Order> orderList) {
      return orderList.stream().map(order -> create(order)).collect(Collectors.toList());
    }


    @Override
    public String toString() {
      return "col:" + col + ", order:" + orderType;
    }

    @Override
    public String getColumnName() {
      return col;
    }

    @Override
    public OrderType getOrderType() {
      return orderType;
    }
  }

  public static class SerDeInfo implements com.aliyun.odps.compiler.meta.SerDeInfo {

    String serializationLib;

    /**
     * Starts as an empty map, so create can putAll without a null check and getParameters returns
     * an empty map when nothing was copied.
     */
    Map<String, String> parameters = new LinkedHashMap<>();

    @Override
    public Map<String, String> getParameters() {
      return parameters;
    }

    @Override
    public List<ResourceReference> getResources() {
      throw new UnsupportedOperationException();
    }

    public String getSerializationLib() {
      // Falls back to a fixed default SerDe class name when the Hive descriptor gave none, so
      // callers never see null here.
      return serializationLib == null ? "com.aliyun.alsario.serde.CFileSerDe" : serializationLib;
    }

    public static SerDeInfo create(org.apache.hadoop.hive.metastore.api.SerDeInfo sdi) {
      SerDeInfo osdi = new SerDeInfo();
      osdi.serializationLib = sdi.serializationLib;
      osdi.parameters.putAll(sdi.getParameters());
      return osdi;
    }

    @Override
    public String toString() {
      return "SerDeInfo{" +
                 "serializationLib=" + serializationLib +
                 ", parameters=" + parameters +
                 '}';
    }
  }

}
