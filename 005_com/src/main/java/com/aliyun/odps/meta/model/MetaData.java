/*
 * Table or partition statistics as the compiler sees them. The object is built from a parameter
 * map of counters, from a table or from a partition. `spec` tells table scope (null) apart from
 * partition scope. Column statistics are fetched on demand through the metadata client in the
 * attached `MetaManagerContext` and cached per column, failed lookups included. The byte size is
 * also read from storage through the context, using the read location of the table or partition.
 * The context is transient and set by `updateMetaManagerContext`; column lookups and updates use
 * it without a null check, so it must be attached before they are called.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.meta.client.MetaConf;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaData implements com.aliyun.odps.compiler.meta.MetaData {

  private static final Logger LOG = LoggerFactory.getLogger(MetaData.class);
  transient MetaManagerContext metaManagerContext;
  private String projectName;
  private String tableName;
  /**
   * A null spec means the object describes a whole table; a non-null spec means a single
   * partition.
   */
  private com.aliyun.odps.PartitionSpec spec;

  public CommonMetaData commonMetaData;
  /**
   * This is a per-column cache. A key that maps to null means the lookup already ran and found
   * nothing, so the client is not asked again.
   */
  Map<String, ColumnMetaData> columnMetaDatas;
  Map<HistogramMetaData.Type, HistogramMetaData> histogramMetaDatas;

  public MetaData(String projectName,
                  String tableName,
                  com.aliyun.odps.PartitionSpec spec,
                  Long byteNumber,
                  Long fileNumber,
                  Long partitionNumber,
                  Long recordNumber) {
    this.projectName = projectName;
    this.tableName = tableName;
    this.spec = spec;

    this.commonMetaData = new CommonMetaData();
    commonMetaData.setByteNumber(byteNumber);
    commonMetaData.setFileNumber(fileNumber);
    commonMetaData.setPartitionNumber(partitionNumber);
    commonMetaData.setRecordNumber(recordNumber);
  }

  public Map<String, ColumnMetaData> getColumnMetaDatas() {
    if (columnMetaDatas == null) {
      columnMetaDatas = Maps.newHashMap();
    }

    return columnMetaDatas;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MetaData{");
    sb.append("projectName='").append(projectName).append('\'');
    sb.append(", tableName='").append(tableName).append('\'');
    sb.append(", spec=").append(spec);
    sb.append('}');
    return sb.toString();
  }

  void updateMetaManagerContext(MetaManagerContext metaManagerContext) {
    this.metaManagerContext = metaManagerContext;
  }

  /**
   * This recreates the counters when the public field has been set to null, so the getters return
   * null instead of failing.
   */
  private CommonMetaData getCommonMetaData() {
    if (commonMetaData == null) {
      commonMetaData = new CommonMetaData();
    }

    return commonMetaData;
  }

  public Long getRecordNumber() {
    return getCommonMetaData().getRecordNumber();
  }

  public Long getFileNumber() {
    return getCommonMetaData().getFileNumber();
  }

  @Override
  public Long getByteNumber() {
    return getCommonMetaData().getByteNumber();
  }

  /**
   * The byte count here comes from storage through `getPanguByteNumber`, not from the stored
   * `size` parameter.
   */
  public Long getByteNumberCascade() {
    return getPanguByteNumber();
  }

  /**
   * Asking a partition for this throws; only table-scope objects answer.
   */
  public Long getPartitionNumber() {
    if (spec != null) {
      // a partition has no partition number
      throw new UnsupportedOperationException();
    }
    return getCommonMetaData().getPartitionNumber();
  }

  /**
   * On a cache miss, the client is asked for just this column, using the partition spec string or
   * null for table scope. The answer is accepted only when exactly one result comes back. Whatever
   * is found is cached, null included, and this also happens while statistics loading is disabled,
   * so enabling it later does not reload the column on this object.
   */
  @Override
  public com.aliyun.odps.compiler.meta.ColumnMetaData getColumnMetaData(String column) {
    ColumnMetaData cmd = null;
    if (!getColumnMetaDatas().containsKey(column)) {
      if (metaManagerContext.metaConf.getBooleanVar(MetaConf.ConfVar.ODPS_COLUMN_STAT_ENABLE)) {
        List<ColumnMetaData> cmds = metaManagerContext.getMetaClient().getColumnMetaDatas(
            projectName,
            tableName,
            spec == null ? null : PartitionUtils.getPartSpecStr(spec),
            ImmutableList.of(column));

        if (cmds != null && cmds.size() == 1) {
          cmd = cmds.get(0);
        }
      } else {
        LOG.warn("Disable to load the column.statistics");
      }

      // even fail we cache it so we will not access again
      getColumnMetaDatas().put(column, cmd);
    }

    return getColumnMetaDatas().get(column);
  }

  /**
   * This caches the same way as `getColumnMetaData`, but it leaves out columns with no statistics.
   * The result can therefore be shorter than the input, and its positions need not line up with
   * the requested columns.
   */
  public List<com.aliyun.odps.compiler.meta.ColumnMetaData> getColumnMetaDatas(Iterable<String> columns) {
    List<com.aliyun.odps.compiler.meta.ColumnMetaData> retColumnMetaDatas = Lists.newArrayList();
    for (String column : columns) {
      ColumnMetaData cmd = null;
      if (!getColumnMetaDatas().containsKey(column)) {
        if (metaManagerContext.metaConf.getBooleanVar(MetaConf.ConfVar.ODPS_COLUMN_STAT_ENABLE)) {
          List<ColumnMetaData> cmds = metaManagerContext.getMetaClient().getColumnMetaDatas(
              projectName,
              tableName,
              spec == null ? null : PartitionUtils.getPartSpecStr(spec),
              ImmutableList.of(column));

          if (cmds != null && cmds.size() == 1) {
            cmd = cmds.get(0);
          }
        } else {
          LOG.warn("Disable to load the column.statistics");
        }

        // even fail we cache it so we will not access again
        getColumnMetaDatas().put(column, cmd);
      }

      com.aliyun.odps.compiler.meta.ColumnMetaData metaData = getColumnMetaDatas().get(column);
      if (metaData != null) {
        retColumnMetaDatas.add(metaData);
      }
    }

    return retColumnMetaDatas;
  }

  /**
   * The keys and values go into two parallel lists built in the same iteration, so index i of each
   * refers to the same column.
   */
  public Boolean updateColumnMetaDatas(Map<String, com.aliyun.odps.compiler.meta.ColumnMetaData> meta) {
    List<String> col = new ArrayList<>();
    List<com.aliyun.odps.compiler.meta.ColumnMetaData> m = new ArrayList<>();
    for (Map.Entry<String, com.aliyun.odps.compiler.meta.ColumnMetaData> e : meta.entrySet()) {
      col.add(e.getKey());
      m.add(e.getValue());
    }

    return metaManagerContext.updateColumnMetaDatas(projectName,
        tableName,
        PartitionUtils.getPartSpecStr(spec), col, m);
  }

  public static MetaData create(Partition partition) {
    return create(partition.getProjectName(),
        partition.getTableName(),
        partition.getPartitionSpec(),
        partition.getParameters());
  }
  /**
   * An absent key gives a null counter. A present value must be numeric: an empty string throws
   * `NumberFormatException` here, whereas `CommonMetaData.create` skips it.
   */
  public static MetaData create(String projectName,
                                String tableName,
                                com.aliyun.odps.PartitionSpec spec,
                                Map<String, String> parameters) {
    Long byteNumber     = parameters.get("size") == null
        ? null : Long.valueOf(Long.parseLong(parameters.get("size")));
    Long fileNumber     = parameters.get("file_num") == null
        ? null : Long.valueOf(Long.parseLong(parameters.get("file_num")));
    Long partitionNumber = parameters.get("TABLE_TOTAL_PARTITIONS") == null
        ? null : Long.valueOf(Long.parseLong(parameters.get("TABLE_TOTAL_PARTITIONS")));
    Long recordNumber   = parameters.get("record_num") == null
        ? null : Long.valueOf(Long.parseLong(parameters.get("record_num")));

    // When the external-store flag is "true", the byte count is forced to -1. Otherwise a missing
    // or negative record count clears it; for example, record_num "-1" with size "100" gives a
    // null byte count.
    if ("true".equals(parameters.get(MetaUtil.IS_EXSTORE))) {
      byteNumber = (long) -1;
    } else if (recordNumber == null || recordNumber < 0) {
      byteNumber = null;
    }
    MetaData metaData = new MetaData(projectName,
        tableName,
        spec,
        byteNumber,
        fileNumber,
        partitionNumber,
        recordNumber);

    return metaData;
  }

  /**
   * A table always has table scope, so the spec is null.
   */
  public static MetaData create(Table tbl) {
    return create(tbl.getProjectName(), tbl.getTableName(), null, tbl.getParameters());
  }

  /**
   * This returns null when no context is attached. Otherwise it resolves the read location of the
   * table or partition and asks the context for the byte count there. A missing table or partition
   * throws `MetaException` when online; offline, the location stays null and null is passed on to
   * `fetchByteNumber`.
   */
  @Override
  public Long getPanguByteNumber() {
    if (metaManagerContext != null) {
      String location = null;
      if (spec == null) {
        Table tbl = metaManagerContext.getTable(projectName, tableName);
        if (tbl != null) {
          location = tbl.getLocation4Read();
        } else if (!metaManagerContext.isOffLine()) {
          throw new MetaException(
              String.format("No suth table %s.%s", projectName, tableName));
        }
      } else {
        // A partition of a missing table is treated as a missing partition.
        Table tbl = metaManagerContext.getTable(projectName, tableName);
        com.aliyun.odps.compiler.meta.Partition part =
            tbl == null ? null : tbl.getPartition(spec);
        if (part != null) {
          location = part.getLocation4Read();
        } else if (!metaManagerContext.isOffLine()) {
          throw new MetaException(
              String.format("No such partition %s.%s/%s", projectName, tableName, spec));
        }
      }
      return metaManagerContext.fetchByteNumber(location);
    }
    return null;
  }

}
