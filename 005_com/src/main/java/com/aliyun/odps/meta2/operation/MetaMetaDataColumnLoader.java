/*
 * Reads column statistics for a table or partition, for one column or for a batch. When the
 * MetaDataModel carries a StatRouter, statistics come from it column by column; otherwise the meta
 * client is asked for table statistics when the partition spec is empty, or for partition column
 * statistics keyed by that spec. Columns without statistics map to the shared
 * EMPTY_COLUMN_METADATA, and any failure is wrapped in a MetaException naming the columns and the
 * table.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.client.meta.StatRouter;
import com.aliyun.odps.meta2.model.ColumnMetaDataModel;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按表名（分区名）获取其包含字段的Meta Data，Meta Data包括字段相关的统计信息
 */
public class MetaMetaDataColumnLoader implements Loader<ColumnMetaData, MetaData> {

  private MetaHiveClient client;
  private static final Log LOG = LogFactory.getLog(MetaMetaDataColumnLoader.class);

  @Inject
  public MetaMetaDataColumnLoader(MetaHiveClient client) {
    this.client = client;
  }

  @Override
  public ColumnMetaData load(MetaData parent, String id) throws MetaException {
    // Default result, kept when the client returns null or an empty list for the column.
    ColumnMetaData cmd = ColumnMetaDataModel.EMPTY_COLUMN_METADATA;
    MetaDataModel md = (MetaDataModel) parent;
    String projectName = md.getProjectName();
    String tableName = md.getTableName();
    String partSpec = md.getPartitionSpecStr();
    StatRouter statRouter = md.getStatRouter();

    try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_COLUMN_STAT, LOG)) {
      LOG.info(String.format("Try to load the column statistics(%s) of the table(%s.%s)", id, projectName, tableName));
      if (statRouter != null) {
        cmd = statRouter.getColumnMetaData(id);
      } else {
        List<ColumnMetaData> columnMetaDatas;
        // Partition statistics come back as a map keyed by spec, so the single requested spec is
        // looked up in it; a missing key gives null and falls through to the empty default.
        if (StringUtils.isEmpty(partSpec)) {
          columnMetaDatas = client.getTableStatistics(projectName, tableName, ImmutableList.of(id));
        } else {
          // PartitionSpec
          columnMetaDatas = client.getPartitionsColumnStatistics(md.getProjectName(), md.getTableName(),
                                                                 ImmutableList.<String>of(md.getPartitionSpecStr()),
                                                                 ImmutableList.of(id)).get(
              md.getPartitionSpecStr());
        }
        // The first returned entry is taken as the requested column's statistics.
        if (columnMetaDatas != null && columnMetaDatas.size() > 0) {
          cmd = columnMetaDatas.get(0);
        }
      }
    } catch (Exception e) {
      // Every failure inside the try, from the router or the client, is wrapped with the column id
      // and table name.
      throw new MetaException(
          String.format("Failure to load the column statistics(%s) of the table(%s.%s)", id, projectName, tableName),
          e);
    }

    return cmd;
  }

  /**
   * Returns a LinkedHashMap in the order of the requested ids; a repeated id keeps only one entry.
   */
  @Override
  public Map<String, ColumnMetaData> load(MetaData parent, Iterable<String> ids) throws MetaException {
    Map<String, ColumnMetaData> retColumnMetaDatas = new LinkedHashMap<>();
    MetaDataModel md = (MetaDataModel) parent;
    String projectName = md.getProjectName();
    String tableName = md.getTableName();
    String partSpec = md.getPartitionSpecStr();
    StatRouter statRouter = md.getStatRouter();

    try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_COLUMN_STAT, LOG)) {
      LOG.info(String.format("Try to load the column statistics(%s) of the table(%s.%s)", ids, projectName, tableName));
      if (statRouter != null) {
        for (String id : ids) {
          retColumnMetaDatas.put(id, statRouter.getColumnMetaData(id));
        }
        return retColumnMetaDatas;
      } else {
        // The ids are copied into a list so they can be passed to the client and walked again for
        // matching.
        List<String> columns = ImmutableList.copyOf(ids);
        List<ColumnMetaData> columnMetaDatas;
        if (StringUtils.isEmpty(partSpec)) {
          // Table
          columnMetaDatas = client.getTableStatistics(projectName, tableName, columns);
        } else {
          // PartitionSpec
          columnMetaDatas = client.getPartitionsColumnStatistics(md.getProjectName(), md.getTableName(),
                                                                 ImmutableList.<String>of(md.getPartitionSpecStr()),
                                                                 columns).get(md.getPartitionSpecStr());
        }
        // Each requested column is matched by name against the returned list by a linear scan;
        // columns absent from the result get the empty placeholder. Example: asking for a, b and c
        // when statistics exist only for a and c maps b to EMPTY_COLUMN_METADATA.
        if (columnMetaDatas != null && columnMetaDatas.size() > 0) {
          for (String col : columns) {
            boolean found = false;
            for (ColumnMetaData metaData : columnMetaDatas) {
              if (metaData.getColumnName().equals(col)) {
                found = true;
                retColumnMetaDatas.put(col, metaData);
                break;
              }
            }

            if (!found) {
              retColumnMetaDatas.put(col, ColumnMetaDataModel.EMPTY_COLUMN_METADATA);
            }
          }
          return retColumnMetaDatas;
        }
      }
    } catch (Exception e) {
      throw new MetaException(
          String.format("Failure to load the column statistics(%s) of the table(%s.%s)", ids, projectName, tableName),
          e);
    }

    // Reached only when the client returned null or an empty list; every id then maps to the empty
    // placeholder.
    for (String id : ids) {
      retColumnMetaDatas.put(id, ColumnMetaDataModel.EMPTY_COLUMN_METADATA);
    }
    return retColumnMetaDatas;
  }
}
