/*
 * Builds cost-model statistics for the optimizer: default row byte sizes from Calcite types,
 * bucket-pruning ratios from clustering info, and per-column statistics from table or partition
 * metadata. batchGetColumnMetadata is the main entry point. It splits the requested columns into
 * data and partition columns. Data columns go through getNonPartitionColMetaData, which reads
 * whole-table metadata or merges sampled partitions with mergePartsColStats. Partition columns go
 * through getPartColumnsMetadata, which computes stats from each partition's spec values.
 * getColumnMetaDatas and marshallColMetaData turn raw ColumnMetaData into OdpsColMetadata, using
 * -1 for any missing figure, and union widens Boundary ranges.
 */
package com.aliyun.odps.lot.cbo.plan;

import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.exec.Boundary;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.type.OdpsCache;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.lot.cbo.utils.ColumnValidator;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.MapSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdpsStatsUtils {

  public static final Log LOG = LogFactory.getLog(OdpsStatsUtils.class);

  public static final double TABLE_ROW_COUNT = 2e9;
  public static final double FULL_SCAN_TABLE_ROW_COUNT = 2e11;
  /**
   * Used in this class as the assumed element count for ARRAY and MAP values, so an ARRAY of
   * BIGINT is estimated at 10 * 8 = 80 bytes.
   */
  public static final double TABLE_ROW_SIZE = 10;

  /**
   * Fixed byte lengths for stats; within this class only the BOOLEAN and DATE values are applied,
   * by getColStatFromColValueList.
   */
  public static final int DOUBLE_VALUE_LENGTH = 8;
  public static final int VARCHAR_VALUE_LENGTH = 16;
  public static final int BIGINT_VALUE_LENGTH = 8;
  public static final int BOOLEAN_VALUE_LENGTH = 4;
  public static final int DATE_VALUE_LENGTH = 12;
  public static final int OTHER_VALUE_LENGTH = 32;
  public static final int COMPRESSION_RATIO = 10;

  /**
   * Caps how many partitions with non-empty stats getPartsColStats keeps before it stops,
   * separately from its visit limit.
   */
  public static final int PARTITION_STAT_COLLECT_MAX = 8;

  /**
   * Sums the per-type estimates over all columns, so INTEGER, BIGINT and VARCHAR give 4 + 8 + 40 =
   * 52; an empty array yields 0.
   */
  public static double getDefaultRowSize(RelDataType[] relDataTypes) {
    double rowSize = 0;
    for (RelDataType relDataType : relDataTypes) {
      rowSize += getAverageTypeValueSize(relDataType);
    }
    return rowSize;
  }

  /**
   * Recursive byte estimate for one value. Precision defaults to 1 when unspecified, and only
   * BINARY and VARBINARY use it, with VARBINARY capped at 100; types not listed fall through to
   * 100.
   */
  private static double getAverageTypeValueSize(RelDataType type) {
    double precision = 1;
    if (type.getPrecision() != RelDataType.PRECISION_NOT_SPECIFIED) {
      precision = type.getPrecision();
    }
    switch (type.getSqlTypeName()) {
      case BOOLEAN:
      case TINYINT:
        return 1;
      case SMALLINT:
        return 2;
      case INTEGER:
      case REAL:
      case DECIMAL:
      case DATE:
      case TIME:
        return 4;
      case BIGINT:
      case DOUBLE:
      case FLOAT:
      case TIMESTAMP:
      case INTERVAL_DAY_SECOND:
      case INTERVAL_YEAR_MONTH:
        return 8;
      case BINARY:
        return precision;
      case VARBINARY:
        return Math.min(precision, 100);
      case CHAR:
      case VARCHAR:
        return 40;
      case ARRAY:
        // Nested types recurse: an ARRAY counts TABLE_ROW_SIZE elements and a MAP counts that many
        // key-value pairs, e.g. MAP<INTEGER,BIGINT> is 10 * (4 + 8) = 120.
        return TABLE_ROW_SIZE * getAverageTypeValueSize(type.getComponentType());
      case MAP:
        MapSqlType map = (MapSqlType) type;
        return TABLE_ROW_SIZE * (getAverageTypeValueSize(map.getKeyType())
                + getAverageTypeValueSize(map.getValueType()));
      // A ROW is the plain sum of its field sizes with no multiplier, so a ROW with no fields
      // yields 0.
      case ROW:
        Double fieldsSize = 0.0;
        for (RelDataTypeField field : type.getFieldList()) {
          fieldsSize += getAverageTypeValueSize(field.getType());
        }
        return fieldsSize;
      default:
        return 100;
    }
  }

  /**
   * Returns the fraction of data kept after bucket pruning. With no partition list the table's
   * clustering info decides, falling back to 1.0 when there is no clustering info or no buckets.
   * Otherwise it averages over partitions, counting 1.0 for a partition without clustering info:
   * ratios 0.25 and none give (0.25 + 1.0) / 2 = 0.625.
   */
  public static double getRangePruningRatio(OdpsRelOptTable tbl, List<RelOptPartition> partitions) {
    tbl.getTable();
    if (partitions == null) {
      if (tbl.getTableClusteredByInfo() == null
              || tbl.getTableClusteredByInfo().getBuckets() == null ) {
        return 1.0;
      } else {
        return tbl.getTableClusteredByInfo().getPrunedRatio();
      }
    }

    double ratio = 0;
    for (RelOptPartition p : partitions) {
      if (p.getClusteredBy() != null) {
        ratio += p.getClusteredBy().getPrunedRatio();
      } else {
        ratio += 1.0;
      }
    }
    // An empty partition list means nothing is read, so the ratio is 0; this check also keeps the
    // division below from dividing by zero.
    if (partitions.isEmpty()) {
      return 0;
    }
    return ratio / partitions.size();
  }

  /* 此方法用于批量获取ColumnMetaData */
  public static List<OdpsColMetadata> batchGetColumnMetadata(
          OdpsTable table, List<Integer> indexes, List<Partition> parts) {

    List<OdpsColMetadata> metadataList = Lists.newArrayList();
    try {
      List<Pair<String, RelDataType>> nonPartitionCols = Lists.newArrayList();
      List<Pair<String, RelDataType>> partitionCols = Lists.newArrayList();
      // Partition columns sit at the end of the column list, so any index at or past this bound is
      // a partition column; 5 columns with 2 partition columns put indexes 3 and 4 there.
      int minPartitionColIndex = table.numColumns() - table.numPartitionColumns();
      // Keeps the caller's order so the result list can be rebuilt in the order the indexes were
      // given.
      List<Pair<String, RelDataType>> colInfos = Lists.newArrayList();
      for (int index : indexes) {
        Pair<String, RelDataType> colInfo = Pair.of(table.getFieldName(index), table.getDataType(index));
        if (index >= minPartitionColIndex) {
          partitionCols.add(colInfo);
        } else {
          nonPartitionCols.add(colInfo);
        }
        colInfos.add(colInfo);
      }

      Table tbl = table.getTableInternal();
      // Without an underlying table there is no metadata source, so an empty list is returned.
      if (tbl == null) {
        return metadataList;
      }

      // A partitioned table given no partition list falls back to all of its partitions, so both
      // column kinds are computed over the same partition set.
      if (table.isPartitioned() && (parts == null || parts.size() == 0)) {
        parts = Lists.newArrayList(tbl.getPartitions());
      }

      // metadata map created here for batch request metadata
      Map<String, OdpsColMetadata> odpsColMetadataMap = new HashMap<String, OdpsColMetadata>();
      // The data-column map is built first and partition-column results are merged into it; when
      // only partition columns are requested they go into the empty HashMap created above.
      if (!nonPartitionCols.isEmpty()) {
        // non partition column first
        odpsColMetadataMap = getNonPartitionColMetaData(table, nonPartitionCols, parts);
      }
      if (!partitionCols.isEmpty()) {
        // partition column later
        odpsColMetadataMap.putAll(getPartColumnsMetadata(parts, partitionCols));
      }

      // Columns without stats are dropped, so the result can be shorter than indexes and positions
      // need not line up with them; a repeated index adds the same metadata again.
      for (Pair<String, RelDataType> col : colInfos) {
        OdpsColMetadata metadata = odpsColMetadataMap.get(col.left);
        if (metadata != null) {
          metadataList.add(metadata);
        }
      }
    } catch (MetaException e) {
      // A MetaException can only be raised before the final loop fills metadataList, so outside
      // strict mode the caller gets an empty list; strict mode rethrows it unchecked with the full
      // stack text.
      if (MetaManagerWrapper.getInstance().isStrictMode()) {
        throw new RuntimeException("Odps-Optimizer Get MetaData Error : " + StringUtils.stringifyException(e));
      }
    } catch (UnsupportedOperationException e) {
      // Unsupported operations are only logged, and whatever has been collected so far is
      // returned.
      LOG.warn(e);
    }
    return metadataList;
  }

  /**
   * An unpartitioned table reads its own MetaData, taken from the cache object when the table is
   * in memory. A partitioned table samples partitions through getPartsColStats and merges their
   * stats, scaling counts to the full partition count.
   */
  private static Map<String, OdpsColMetadata> getNonPartitionColMetaData(OdpsTable table, List<Pair<String, RelDataType>> colInfos, List<Partition> partitions){
    Table tbl = table.getTableInternal();
    if (tbl == null) {
      return new HashMap<String, OdpsColMetadata>();
    }
    MetaData metaData;
    // The cast requires any table reporting isMemory to be an OdpsCache, otherwise a
    // ClassCastException is thrown.
    if (table.isMemory()) {
      metaData = ((OdpsCache)table).getCacheInternal().getMetaData();
    } else {
      metaData = tbl.getMetaData();
    }
    Map<String, OdpsColMetadata> odpsColMetadatas = new LinkedHashMap<String, OdpsColMetadata>();
    if (!table.isPartitioned()) {
      // when table has no partition, get its own metadata
      odpsColMetadatas = getColumnMetaDatas(metaData, colInfos);
    } else {
      // Repeats the all-partitions fallback so this method still works when called with no
      // partition list.
      if (partitions == null || partitions.size() == 0) {
        partitions = Lists.newArrayList(tbl.getPartitions());
      }
      // Visits at most 10 partitions. partitions.size() is passed on so that merged counts are
      // scaled to every partition, not just the sampled ones.
      Map<Partition, Map<String, OdpsColMetadata>> partsColStats = getPartsColStats(partitions, colInfos, 10);
      // If no sampled partition yields stats, the empty map is returned and these columns get no
      // metadata.
      if (partsColStats != null && partsColStats.size() > 0) {
        odpsColMetadatas = mergePartsColStats(partsColStats, colInfos, partitions.size());
      }
    }
    return odpsColMetadatas;
  }

  /**
   * Partition-column stats come from the partition specs rather than stored stats. Each spec value
   * is normalized to the column type, and the list is summarized by getColStatFromColValueList.
   * Each partition's spec must contain every requested column name, because its value is read with
   * toString.
   */
  private static Map<String, OdpsColMetadata> getPartColumnsMetadata(List<Partition> parts, List<Pair<String, RelDataType>> colInfos){
    Map<String, OdpsColMetadata> colMetadataMap = new LinkedHashMap<String, OdpsColMetadata>();
    for(Pair<String, RelDataType> col : colInfos) {
      List<Object> partColsValue = Lists.newArrayList();
      for (Partition part : parts) {
        partColsValue.add(OdpsRexUtil.normalizePartValue(part.getPartitionSpec().get(col.left).toString(), col.right));
      }
      colMetadataMap.put(col.left, getColStatFromColValueList(col.left, col.right, partColsValue));
    }
    return colMetadataMap;
  }

  // visits at most `limit` partitions and stops once enough valid stats are collected
  private static Map<Partition, Map<String, OdpsColMetadata>> getPartsColStats(
          List<Partition> partitions, List<Pair<String, RelDataType>> colInfos, int limit) {
    // A linked map keeps the partitions in the order they were visited.
    Map<Partition, Map<String, OdpsColMetadata>> partsColStats = Maps.newLinkedHashMap();
    int i = 0;
    for (Partition partition : partitions) {
      if (i >= limit) {
        break;
      }
      // The counter rises before the metadata read, so partitions whose read fails still count
      // toward the limit.
      i ++;
      try {
        Map<String, OdpsColMetadata> colStats = getColumnMetaDatas(partition.getMetaData(), colInfos);
        // Only partitions with at least one column stat are kept. Collection stops once
        // PARTITION_STAT_COLLECT_MAX are found, so with limit 10 it may visit up to 10 partitions
        // but keeps at most 8.
        if (checkColStatsValid(colStats)) {
          partsColStats.put(partition, colStats);
        }
        if (partsColStats.size() >= PARTITION_STAT_COLLECT_MAX) {
          break;
        }
      } catch (MetaException e) {
        // skip partitions whose metadata can't be read
      }
    }
    return partsColStats;
  }

  /**
   * Merges sampled partition stats into one estimate per column. Only figures above zero are used,
   * so missing (-1) and zero values are ignored, and a figure with nothing left stays -1. For
   * non-boolean columns, lengths are averaged (rounded) or maximized, distinct counts are averaged
   * then multiplied by 2.25, and null counts are averaged and scaled by partSize.
   */
  public static Map<String, OdpsColMetadata> mergePartsColStats(
          Map<Partition, Map<String, OdpsColMetadata>> colStatsMap,
          List<Pair<String, RelDataType>> colInfos, double partSize) {
    Map<String, OdpsColMetadata> retColMetadataMap = new LinkedHashMap<String, OdpsColMetadata>();
    // HashMultimap stores each equal key-value pair once, so partitions whose stats compare equal
    // contribute once, and the order within a column is not fixed.
    Multimap<String, OdpsColMetadata> multiColStats = HashMultimap.create();
    for (Pair<String, RelDataType> col : colInfos) {
      for (Map.Entry<Partition, Map<String, OdpsColMetadata>> entry : colStatsMap.entrySet()) {
        OdpsColMetadata tempMetadata = entry.getValue().get(col.left);
        if (tempMetadata == null) {
          continue;
        }
        multiColStats.put(col.left, tempMetadata);
      }
    }

    for (Pair<String, RelDataType> col : colInfos) {
      List<Double> avgColLenList = Lists.newArrayList();
      List<Double> maxColLenList = Lists.newArrayList();
      List<Boundary> boundaries = Lists.newArrayList();
      List<Double> countDistinctList = Lists.newArrayList();
      List<Double> numNullsList = Lists.newArrayList();
      List<Double> numTruesList = Lists.newArrayList();
      List<Double> numFalsesList = Lists.newArrayList();

      Collection<OdpsColMetadata> tempMultiColStats = multiColStats.get(col.left);
      for(OdpsColMetadata colStats:tempMultiColStats){
        if (colStats.getAvgColLen() > 0) {
          avgColLenList.add(colStats.getAvgColLen());
        }
        if (colStats.getMaxColLen() > 0) {
          maxColLenList.add(colStats.getMaxColLen());
        }
        if (colStats.getCountDistinct() > 0) {
          countDistinctList.add(colStats.getCountDistinct());
        }
        if (colStats.getNumNulls() > 0) {
          numNullsList.add(colStats.getNumNulls());
        }
        if (colStats.getNumTrues() > 0) {
          numTruesList.add(colStats.getNumTrues());
        }
        if (colStats.getNumFalses() > 0) {
          numFalsesList.add(colStats.getNumFalses());
        }
      }

      if (col.right.getSqlTypeName() != SqlTypeName.BOOLEAN) {
        double avgColLen = -1D;
        if (avgColLenList.size() > 0) {
          avgColLen = Math.round(average(avgColLenList));
        }
        double maxColLen = -1D;
        if (maxColLenList.size() > 0) {
          maxColLen = Collections.max(maxColLenList);
        }
        Boundary boundary = null;
        if (boundaries.size() > 0) {
          boundary = boundaries.get(0);
          for (int i = 1; i < boundaries.size(); i++) {
            boundary = union(boundary, boundaries.get(i));
          }
        }
        double countDistinct = -1D;
        if (countDistinctList.size() > 0) {
          countDistinct = average(countDistinctList) * 2.25;
        }
        double numNulls = -1D;
        if (numNullsList.size() > 0) {
          // Example: null counts 4 and 6 from two sampled partitions with partSize 5 give round((4
          // + 6) * 5 / 2) = 25.
          numNulls = Math.round(sum(numNullsList) * partSize / numNullsList.size());
        }
        // Boolean counts and the stats time are left at -1 and topK at null for non-boolean
        // columns.
        retColMetadataMap.put(col.left, new OdpsColMetadata(col.left, col.right,
                avgColLen, maxColLen, boundary, countDistinct, numNulls, -1, -1, -1, null));
      } else {
        // boolean column, count distinct is -1, 1 or 2
        double numNulls = -1D;
        if (numNullsList.size() > 0) {
          numNulls = Math.round(sum(numNullsList) * partSize / numNullsList.size());
        }
        double numTrues = -1D;
        if(numTruesList.size() > 0) {
          numTrues = Math.round(sum(numTruesList) * partSize / numTruesList.size());
        }
        double numFalses = -1D;
        if (numFalsesList.size() > 0) {
          numFalses = Math.round(sum(numFalsesList) * partSize / numFalsesList.size());
        }
        double countDistinct = -1D;
        // Example: scaled numTrues 30 with numFalses left at -1 gives a distinct count of 1.
        if (numTrues > 0 && numFalses > 0) {
          countDistinct = 2;
        } else if (numTrues > 0 || numFalses > 0) {
          countDistinct = 1;
        }
        // Boolean results carry no lengths or boundary, only counts.
        retColMetadataMap.put(col.left, new OdpsColMetadata(col.left,
                col.right, -1D, -1D, null, countDistinct, numNulls, numTrues, numFalses, -1, null));
      }
    }

    return retColMetadataMap;
  }

  /**
   * Builds exact stats from a list of actual values. An empty list returns a stat with only its
   * name and type set. Nulls count only toward numNulls. Every other value adds to the total
   * length, widens the boundary by union starting from EMPTY_BOUNDARY, and enters a distinct-value
   * map whose size becomes countDistinct.
   */
  static OdpsColMetadata getColStatFromColValueList(String name, RelDataType type, List<Object> colValueList) {
    OdpsColMetadata colStat = new OdpsColMetadata(name, type);
    if (colValueList.size() == 0) return colStat;
    double totalColLen = 0D;
    double maxColLen = 0D;
    Boundary boundary = Boundary.EMPTY_BOUNDARY;
    double numNulls = 0D;
    double numTrues = 0D;
    double numFalses = 0D;
    HashMap<Object, Integer> distinctValueMap = Maps.newHashMap();
    colStat.setColumnType(type);
    for (Object colValue: colValueList) {
      if (colValue == null) {
        numNulls++;
        continue;
      }
      double colLen = getColumnLength(type, colValue);
      totalColLen += colLen;
      if (maxColLen < colLen) {
        maxColLen = colLen;
      }
      boundary = union(boundary, Boundary.of(colValue, colValue, true, true));
      if (type.getSqlTypeName() == SqlTypeName.BOOLEAN) {
        // Unboxing requires each non-null value of a BOOLEAN column to be a Boolean.
        if ((boolean) colValue) {
          numTrues ++;
        } else {
          numFalses ++;
        }
      }
      // Distinctness follows the values' equals and hashCode.
      if (distinctValueMap.containsKey(colValue)) {
        distinctValueMap.put(colValue, distinctValueMap.get(colValue) + 1);
      } else {
        distinctValueMap.put(colValue, 1);
      }
    }
    // BOOLEAN and DATE use fixed lengths instead of measured ones, and a BOOLEAN result gets no
    // boundary.
    if (type.getSqlTypeName() == SqlTypeName.BOOLEAN) {
      colStat.setAvgColLen(BOOLEAN_VALUE_LENGTH);
      colStat.setMaxColLen(BOOLEAN_VALUE_LENGTH);
      colStat.setCountDistinct(distinctValueMap.size());
      colStat.setNumNulls(numNulls);
      colStat.setNumFalses(numFalses);
      colStat.setNumTrues(numTrues);
    } else {
      if(type.getSqlTypeName() == SqlTypeName.DATE){
        colStat.setAvgColLen(DATE_VALUE_LENGTH);
        colStat.setMaxColLen(DATE_VALUE_LENGTH);
      }else {
        // The average leaves nulls out: values of lengths 3 and 5 plus one null give round(8 / (3
        // - 1)) = 4.
        colStat.setAvgColLen(Math.round(totalColLen/(colValueList.size() - numNulls)));
        colStat.setMaxColLen(maxColLen);
      }
      colStat.setBoundary(boundary);
      colStat.setCountDistinct(distinctValueMap.size());
      colStat.setNumNulls(numNulls);
    }
    return colStat;
  }

  /**
   * Throws NoSuchElementException on an empty list, so callers check the size first, as
   * mergePartsColStats does.
   */
  public static double average(List<? extends Number> values) {
    return values.stream().mapToDouble(Number::doubleValue)
            .average().getAsDouble();
  }

  /**
   * An empty list sums to 0.
   */
  public static double sum(List<? extends Number> values) {
    return values.stream().mapToDouble(Number::doubleValue)
            .sum();
  }

  /**
   * Null and empty maps both count as having no stats.
   */
  public static boolean checkColStatsValid(Map<String, OdpsColMetadata> colStats) {
    if (colStats != null && !colStats.isEmpty()) {
        return true;
    }
    return false;
  }

  private static boolean isValidColumnName(String name) {
    // Every name passes once Feature.ODPS_53764 reports resolved; until then only names that
    // ColumnValidator accepts are requested.
    return Feature.ODPS_53764.isResolved() || ColumnValidator.isValidForOts(name);
  }

  /**
   * Requests metadata for the accepted column names in one call and indexes the reply by column
   * name. Results are then built in colInfos order. Columns filtered out or missing from the reply
   * are left out, and null metadata or no valid names give an empty map.
   */
  public static Map<String, OdpsColMetadata> getColumnMetaDatas(
          MetaData metaData, List<Pair<String, RelDataType>> colInfos) {
    if (metaData == null) {
      return new HashMap<>();
    }
    // only request valid column names
    List<String> validColumnNames = Lists.newArrayList();
    for (Pair<String, RelDataType> col : colInfos) {
      if (isValidColumnName(col.left)) {
        validColumnNames.add(col.left);
      }
    }

    if (validColumnNames.isEmpty()) {
      return new HashMap<>();
    }
    // get column metadata here
    Map<String, ColumnMetaData> retColumnMetaDatas = new HashMap<>();
    for (ColumnMetaData columnMetaData : metaData.getColumnMetaDatas(validColumnNames)) {
      assert columnMetaData.getColumnName() != null;
      // A later reply entry with the same column name overwrites an earlier one.
      retColumnMetaDatas.put(columnMetaData.getColumnName(), columnMetaData);
    }

    Map<String, OdpsColMetadata> colMetadataHashMap = new LinkedHashMap<String, OdpsColMetadata>();
    for (Pair<String, RelDataType> col : colInfos) {
      ColumnMetaData tempMetadata = retColumnMetaDatas.get(col.left);
      if (tempMetadata == null) {
        continue;
      }
      colMetadataHashMap.put(col.left, marshallColMetaData(metaData, col.left, col.right, tempMetadata));
    }
    return colMetadataHashMap;
  }

  /**
   * Copies each figure the metadata has and leaves -1 for the rest (null for topK). The boundary
   * always stays null, because no boundary is read from ColumnMetaData.
   */
  private static OdpsColMetadata marshallColMetaData(MetaData metaData, String name, RelDataType type, ColumnMetaData colMetaData) {
    if (metaData == null) {
      return null;
    }

    OdpsColMetadata colStats = new OdpsColMetadata(name, type);
    double avgColLen = -1D;
    double maxColLen = -1D;
    Boundary boundary = null;
    double countDistinct = -1D;
    double numNulls = -1D;
    double numTrues = -1D;
    double numFalses = -1D;
    long statsTime = -1;
    Map<Object, Double> topK = null;
    if (colMetaData != null) {
      if (colMetaData.getAvgLength() != null) {
        avgColLen = colMetaData.getAvgLength();
      }
      if (colMetaData.getMaxLength() != null) {
        maxColLen = colMetaData.getMaxLength();
      }
      if (colMetaData.getDistinctNum() != null) {
        countDistinct = colMetaData.getDistinctNum();
      } else if (colMetaData.getDensity() != null) {
        countDistinct = Math.max(metaData.getRecordNumber() / colMetaData.getDensity(), 1);
      }
      if (colMetaData.getNullNum() != null) {
        numNulls = colMetaData.getNullNum();
      }
      if (colMetaData.getTrueNum() != null) {
        numTrues = colMetaData.getTrueNum();
      }
      if (colMetaData.getFalseNum() != null) {
        numFalses = colMetaData.getFalseNum();
      }
      if (colMetaData.getStatTime() != null) {
        statsTime = colMetaData.getStatTime().getTime();
      }
      if (colMetaData.getTopK() != null) {
        topK = colMetaData.getTopK();
      }
    }
    colStats.setAvgColLen(avgColLen);
    colStats.setMaxColLen(maxColLen);
    colStats.setBoundary(boundary);
    colStats.setCountDistinct(countDistinct);
    colStats.setNumNulls(numNulls);
    colStats.setNumTrues(numTrues);
    colStats.setNumFalses(numFalses);
    colStats.setStatsTime(statsTime);
    colStats.setTopK(topK);
    return colStats;
  }
  
  /**
   * Returns the smallest interval covering both inputs, and a copy of the other input when one is
   * empty. The lower bound is the smaller one and the upper bound the larger, each keeping that
   * side's inclusion flag. On equal bounds either side's inclusion is enough, so [1,5) with (1,8]
   * gives [1,8].
   */
  public static Boundary union(Boundary one, Boundary other) {
    if (one.isEmptyInterval()) {
      return Boundary.of(other.getLower(), other.getUpper(), other.getIncludeLower(), other.getIncludeUpper());
    }

    if (other.isEmptyInterval()) {
      return Boundary.of(one.getLower(), one.getUpper(), one.getIncludeLower(), one.getIncludeUpper());
    }

    Object newl;
    boolean incl;
    // Bound order comes from ClusteredByDesc.compareValue, so both bounds must be values it can
    // compare.
    int l = ClusteredByDesc.compareValue(one.getLower(), other.getLower());
    if (l <= 0) {
      newl = one.getLower();
    } else {
      newl = other.getLower();
    }
    if (l < 0) {
      incl = one.getIncludeLower();
    } else if (l > 0) {
      incl = other.getIncludeLower();
    } else {
      incl = one.getIncludeLower() || other.getIncludeLower();
    }

    Object newr;
    boolean incr;
    int r = ClusteredByDesc.compareValue(one.getUpper(), other.getUpper());
    if (r <= 0) {
      newr = other.getUpper();
    } else {
      newr = one.getUpper();
    }
    if (r < 0) {
      incr = other.getIncludeUpper();
    } else if (r > 0) {
      incr = one.getIncludeUpper();
    } else {
      incr = one.getIncludeUpper() || other.getIncludeUpper();
    }

    return Boundary.of(newl, newr, incl, incr);
  }

  /**
   * Uses the type's fixed size from OdpsRexUtil when it has one, otherwise the character length of
   * the value's text, e.g. 5 for "hello".
   */
  private static Double getColumnLength(RelDataType type, Object colValue) {
    Double length = OdpsRexUtil.getTypeSize(type);
    if (length == null) {
      length = (double) colValue.toString().length();
    }
    return length;
  }
}
