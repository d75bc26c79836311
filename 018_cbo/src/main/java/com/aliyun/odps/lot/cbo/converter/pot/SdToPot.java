/*
 * Builds storage-descriptor and column-description protobufs from compiler metadata and planner
 * types. Both public descriptor builders share the private build, which copies columns, serde,
 * input and output formats, parameters and bucketing; only the table variant adds a location.
 * buildColumns works instead from a name list and planner row types, lower-casing names and
 * filling type fields only where a type sits at the same index.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.TypeInfoProtos;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;

/**
 * Storage descriptors and partition columns of the tables a plan reads and writes, in the plan's
 * protobuf form.
 */
public class SdToPot {

  /** The table's descriptor, its location included. */
  public static StorageDescriptorProtos.StorageDescriptor.Builder buildTableStorageDescriptor(
      StorageDescriptor sd) {
    StorageDescriptorProtos.StorageDescriptor.Builder b = build(sd);
    // A null location leaves the field unset, because protobuf setters reject null.
    if (sd.getLocation() != null) {
      b.setLocation(sd.getLocation());
    }
    return b;
  }

  /** A partition's descriptor; its caller sets the partition's own location. */
  public static StorageDescriptorProtos.StorageDescriptor.Builder buildPartitionStorageDescriptor(
      StorageDescriptor sd) {
    return build(sd);
  }

  /** One column description per name, with the type at the same position. */
  public static List<ColumnDescriptionProtos.ColumnDescription> buildColumns(List<String> names,
                                                                             List<RelDataType> types) {
    List<ColumnDescriptionProtos.ColumnDescription> columns = new ArrayList<>();
    // Names drive the loop, so a null or shorter type list leaves the trailing columns with only a
    // name and an index; three names and two types give a third column with no type.
    for (int i = 0; i < names.size(); i++) {
      ColumnDescriptionProtos.ColumnDescription.Builder c =
          ColumnDescriptionProtos.ColumnDescription.newBuilder()
              .setName(names.get(i).toLowerCase())
              .setIndex(i);
      // When a type exists, it is converted twice: once into the type field and once into the type
      // info, with nullability taken from the planner type.
      if (types != null && i < types.size()) {
        c.setType(ConvertUtils.convertType(types.get(i)))
            .setTypeInfo(ConvertUtils.convertType2(types.get(i)))
            .setNullable(types.get(i).isNullable());
      }
      columns.add(c.build());
    }
    return columns;
  }

  private static StorageDescriptorProtos.StorageDescriptor.Builder build(StorageDescriptor sd) {
    StorageDescriptorProtos.StorageDescriptor.Builder b =
        StorageDescriptorProtos.StorageDescriptor.newBuilder();
    // its columns, which the table of a CREATE TABLE AS is created with
    List<Column> columns = sd.getColumns();
    // A null column list adds no columns, because the condition checks it on each pass.
    for (int i = 0; columns != null && i < columns.size(); i++) {
      // Converted once and used twice: lotType derives the type field from this TypeInfo, which is
      // stored as well. Names keep their case here, unlike in buildColumns.
      TypeInfoProtos.TypeInfo.Builder type = ConvertUtils.convertType(columns.get(i).getType());
      b.addCols(ColumnDescriptionProtos.ColumnDescription.newBuilder()
          .setName(columns.get(i).getName()).setIndex(i).setType(ConvertUtils.lotType(type))
          .setTypeInfo(type));
    }
    SerDeInfo serDeInfo = sd.getSerDeInfo();
    // The serde is set whenever it exists, even when it has neither a library nor parameters,
    // which gives an empty SerDeInfo.
    if (serDeInfo != null) {
      StorageDescriptorProtos.SerDeInfo.Builder serDe = StorageDescriptorProtos.SerDeInfo.newBuilder();
      if (serDeInfo.getSerializationLib() != null) {
        serDe.setSerializationLib(serDeInfo.getSerializationLib());
      }
      if (serDeInfo.getParameters() != null) {
        for (Map.Entry<String, String> e : serDeInfo.getParameters().entrySet()) {
          serDe.addParameters(kv(e.getKey(), e.getValue()));
        }
      }
      b.setSerdeInfo(serDe);
    }
    // The formats are copied only when non-null, because protobuf setters reject null.
    if (sd.getInputFormat() != null) {
      b.setInputFormat(sd.getInputFormat());
    }
    if (sd.getOutputFormat() != null) {
      b.setOutputFormat(sd.getOutputFormat());
    }
    if (sd.getParameters() != null) {
      for (Map.Entry<String, String> e : sd.getParameters().entrySet()) {
        b.addParameters(kv(e.getKey(), e.getValue()));
      }
    }
    List<String> bucketCols = sd.getBucketColumns();
    // Bucket orders, sort columns and the bucket count belong to bucketed (clustered) tables only.
    if (bucketCols != null && !bucketCols.isEmpty()) {
      for (String col : bucketCols) {
        b.addBucketCols(col.toLowerCase());
      }
      if (sd.getBucketColumnOrders() != null) {
        for (Order.OrderType order : sd.getBucketColumnOrders()) {
          // ASC is encoded as 1 and every other order as 0.
          b.addBucketColOrders(order == Order.OrderType.ASC ? 1 : 0);
        }
      }
      if (sd.getSortColumns() != null) {
        for (Order sortCol : sd.getSortColumns()) {
          // Sort columns use the same 1/0 order encoding, and their names are lower-cased like the
          // bucket columns.
          b.addSortCols(StorageDescriptorProtos.StorageDescriptor.Order.newBuilder()
              .setCol(sortCol.getColumnName().toLowerCase())
              .setOrder(sortCol.getOrderType() == Order.OrderType.ASC ? 1 : 0));
        }
      }
      // The bucket count is copied only together with bucket columns, so a table without them
      // leaves numBuckets unset.
      b.setNumBuckets(sd.getBucketCount());
    }
    return b;
  }

  private static KeyValuePropertyProtos.KeyValueProperty.Builder kv(String key, String value) {
    return KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey(key).setValue(value);
  }
}
