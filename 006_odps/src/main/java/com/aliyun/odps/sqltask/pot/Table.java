/*
 * Wraps a table description from a scan or sink message and flattens its key-value properties into
 * one parameters map. The external, in-memory and table-id checks and getDataVersion all read that
 * map, and both factories fill it. getDataVersion pairs a JSON cluster-version parameter with the
 * storage location and resolves the cluster through ClusterInfo.
 */
package com.aliyun.odps.sqltask.pot;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.aliyun.odps.sqltask.project.ClusterInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.hive.metastore.api.ClusterVersion;
import org.apache.hadoop.hive.metastore.api.DataVersion;
import org.apache.hadoop.hive.metastore.api.PathVersion;

public class Table {
  private StorageDescriptorProtos.StorageDescriptor sd;
  private Map<String, String> parameters;
  private List<ColumnDescriptionProtos.ColumnDescription> partitionKeys;
  private String project;
  private String table;
  private List<PartitionSpecProtos.PartitionSpec> partitions;

  private Table(){

  }

  public static Table from(Tablescan.TableScan tableScan) {
    Table t = new Table();
    t.project = tableScan.getProject();
    t.table = tableScan.getTable();
    t.sd = tableScan.getSd();
    t.partitionKeys = tableScan.getPartitionKeysList();
    t.parameters = parseParameters(tableScan.getParametersList());
    t.partitions = tableScan.getPartitionsList();
    return t;
  }

  /**
   * Unlike the scan factory, this one leaves partitions null, so getPartitions returns null for
   * sink tables.
   */
  public static Table from(Tablesink.TableSink tableSink) {
    Table t = new Table();
    t.project = tableSink.getProject();
    t.table = tableSink.getTable();
    t.sd = tableSink.getSd();
    t.partitionKeys = tableSink.getPartitionKeysList();
    t.parameters = parseParameters(tableSink.getParametersList());
    return t;
  }

  /**
   * A repeated key keeps its last value. An empty list gives an empty map, so lookups on it return
   * null.
   */
  private static Map<String, String> parseParameters(List<KeyValuePropertyProtos.KeyValueProperty> parametersList) {
    Map<String, String> ret = new HashMap<>();
    for (KeyValuePropertyProtos.KeyValueProperty it : parametersList) {
      ret.put(it.getKey(), it.getValue());
    }
    return ret;
  }

  public String getProject() {
    return project;
  }

  public StorageDescriptorProtos.StorageDescriptor getSd() {
    return sd;
  }

  public List<ColumnDescriptionProtos.ColumnDescription> getPartitionKeys() {
    return partitionKeys;
  }

  public String getTable() {
    return table;
  }

  /**
   * The match is exact and case-sensitive: "TRUE" counts, "true" does not.
   */
  public boolean isExternal() {
    return Objects.equals(parameters.get("EXTERNAL"), "TRUE");
  }

  public String getTableId() {
    return parameters.get("tableId");
  }

  public DataVersion getDataVersion() {
    // External tables skip the parameter and location lookups. They get a version with an empty
    // path version and with lsn and txId both "0".
    if (isExternal()) {
      DataVersion mockDataVersion = new DataVersion();
      mockDataVersion.setPathVersion(new PathVersion());
      mockDataVersion.setLsn("0");
      mockDataVersion.setTxId("0");
      return mockDataVersion;
    }
    String dataVersoinStr = parameters.get(MetaUtil.CLUSTER_VERSION);

    String location = getSd().getLocation();

    return getDataVersion(dataVersoinStr, location);
  }

  public static DataVersion getDataVersion(String dataVersionStr, String location) {
    if (dataVersionStr == null)
      return null;

    ClusterVersion clusterVersion = JsonUtils.fromJson(dataVersionStr, ClusterVersion.class);
    String clusterName = ClusterInfo.getClusterNameByPath(location);
    return clusterVersion.getReplicaVersion().getReplicaVersion().get(clusterName);
  }

  /**
   * True only when the input format, output format and serialization library are all set and none
   * of them is one of the listed CFile or AliOrc classes.
   */
  public boolean isStoredAs() {
    return sd.hasInputFormat()
        && !sd.getInputFormat().equals("com.aliyun.alsario.serde.CFileInputFormat")
        && !sd.getInputFormat().equals("com.aliyun.alsario.serde.AliOrcInputFormat")

        && sd.hasOutputFormat()
        && !sd.getOutputFormat().equals("com.aliyun.alsario.serde.CFileOutputFormat")
        && !sd.getOutputFormat().equals("com.aliyun.alsario.serde.AliOrcOutputFormat")

        && sd.hasSerdeInfo() && sd.getSerdeInfo().hasSerializationLib()
        && !sd.getSerdeInfo().getSerializationLib().equals("com.aliyun.alsario.serde.CFileSerDe")
        && !sd.getSerdeInfo().getSerializationLib().equals("com.aliyun.alsario.serde.AliOrcSerDe");
  }

  /**
   * Compares against lowercase "true", unlike isExternal.
   */
  public boolean isMemoryTable() {
    return Objects.equals(parameters.get("in_memory"), "true");
  }

  /**
   * Returns the field itself, so changes made through it alter what isExternal, getTableId and the
   * other lookups see.
   */
  public Map<String, String> getParametersList() {
    return parameters;
  }

  public List<PartitionSpecProtos.PartitionSpec> getPartitions() {
    return partitions;
  }
}
