/*
 * Converts a physical queryable table scan into one data source operator. Everything the store
 * needs travels as string key-value parameters on the JDY source: project, table, a comma-joined
 * schema of "name type" pairs, the split size in bytes, and optionally the table location, a JSON
 * partition list and a base64 sub plan. The sub plan comes from a recursive PotConverter.convert
 * call on the scan's root. The operator is registered in the convert context under the scan's
 * origin id.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Jdysource;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.odps.PhysicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;

/**
 * A scan of a queryable table store becomes a data source the store serves: the table, its columns,
 * the split size, its location and the partitions read, and the physical sub plan the store runs
 * (its own execution plan, base64-encoded) before handing the rows on.
 */
public class QueryableTableScanToPot implements PotConverter.ConvertFunction<PhysicalQueryableTableScan> {

  /** The partitions the scan reads, as the split planner reads them back (JSON). */
  public static class PartitionInfos {

    /**
     * One read partition as serialized to JSON; apply fills version with an empty string and turns
     * a missing location into an empty string.
     */
    public static class PartitionInfo {
      public String spec;
      public String version;
      public String location;

      PartitionInfo(String spec, String version, String location) {
        this.spec = spec;
        this.version = version;
        this.location = location;
      }
    }

    /**
     * Gson serializes this private field under its own name, so renaming it changes the JSON key
     * that the reader sees.
     */
    private final List<PartitionInfo> partitionInfoList = new ArrayList<>();

    public List<PartitionInfo> getPartitionInfoList() {
      return partitionInfoList;
    }
  }

  @Override
  public void apply(PhysicalQueryableTableScan node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
    // The origin id is both the data source's id and the key the operator is registered under.
    final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    OdpsRelOptTable relOptTable = (OdpsRelOptTable) node.getTable();
    OdpsTable table = relOptTable.getTable();
    Jdysource.JdySource.Builder jdy = Jdysource.JdySource.newBuilder();
    property(jdy, "projectName", table.getProject());
    property(jdy, "tableName", table.getName());
    List<String> columns = new ArrayList<>();
    for (RelDataTypeField f : node.getRowType().getFieldList()) {
      // Each column becomes its name and its lower-cased SQL type name, so a BIGINT column id
      // gives "id bigint".
      columns.add(f.getName() + " " + f.getType().getSqlTypeName().getName().toLowerCase());
    }
    property(jdy, "schema", String.join(",", columns));
    // The configured split size is in megabytes and defaults to 256; it is sent in bytes, so 256
    // becomes 268435456.
    long splitSizeMb = OdpsRelContext.getInstance(node.getCluster()).getConfig()
        .getLong("odps.optimizer.estimate.split.size", 256);
    property(jdy, "splitSize", String.valueOf(splitSizeMb * 1024 * 1024));
    // The key is added only when both the descriptor and its location exist; otherwise
    // tableLocation is absent.
    if (table.getStorageDescriptor() != null && table.getStorageDescriptor().getLocation() != null) {
      property(jdy, "tableLocation", table.getStorageDescriptor().getLocation());
    }
    // A null partition list leaves out partitionInfos, while an empty list still writes an object
    // with an empty list.
    if (relOptTable.getQualifiedPartitions() != null) {
      PartitionInfos infos = new PartitionInfos();
      for (RelOptPartition p : relOptTable.getQualifiedPartitions()) {
        String location = p.getSd() == null ? "" : p.getSd().getLocation();
        infos.partitionInfoList.add(new PartitionInfos.PartitionInfo(
            p.getPartitionSpec().toString(), "", location == null ? "" : location));
      }
      property(jdy, "partitionInfos", new Gson().toJson(infos));
    }
    // The root is converted to protobuf bytes and base64-encoded so it fits a string parameter.
    if (node.getRoot() != null) {
      property(jdy, "plan", Base64.getEncoder().encodeToString(
          PotConverter.convert(node.getRoot()).toByteArray()));
    }
    DataSourceProtos.DataSource.Builder ds = DataSourceProtos.DataSource.newBuilder()
        .setId(opId)
        .setSchema(Schemas.schema(parent, node, ctx))
        .setJdySource(jdy);
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setDataSource(ds), opId, node);
  }

  /**
   * Appends to a repeated field, so calling it twice with one key adds two entries instead of
   * replacing one.
   */
  private static void property(Jdysource.JdySource.Builder jdy, String key, String value) {
    jdy.addParameters(KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey(key).setValue(value));
  }
}
