/*
 * Turns an optimizer's physical table scan node into a data-source operator in the physical plan
 * protobuf and registers it with the conversion context. apply fills a TableScan builder in a
 * fixed order: table identity and needed columns, then table properties, then one spec per
 * surviving partition or, with no partitions, table-level sort ranges and cache flags, then the
 * storage descriptor, partition keys and an optional range-alignment file. The partition list
 * comes from getQualifiedPartitionsAndCheckVersion, and per-partition pruning details come from
 * buildPartitionMap; both are keyed by the same partition spec string. The private helpers build
 * column-range combinations, cache flags, bucket file lists and the aligned bucket file.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.Bucketinfos;
import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.ExpressionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.pot.Clusterdescription;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.RangeAlign;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.converter.LocationUtils;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.log.OptimizerLogger;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.trait.AlignUtil;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.lot.cbo.utils.ClusterPruneHelper;
import com.aliyun.odps.meta.GlobalMeta;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableScanToPot implements PotConverter.ConvertFunction<OdpsPhysicalTableScan>{

  /**
   * Partition parameters copied into each partition spec are limited to the keys in this set; the
   * analyze variant below adds two more keys.
   */
  private static Set<String> partitionParameterWhiteList = Sets.newLinkedHashSet(Arrays.asList(MetaUtil.IS_EXSTORE));
  /**
   * Guava's newHashSet copies the base set, so the additions in the static block reach only the
   * analyze variant and leave the base list with its single key.
   */
  private static Set<String> partitionParameterWhiteList4Analyze = Sets.newHashSet(partitionParameterWhiteList);
  static {
    partitionParameterWhiteList4Analyze.add(MetaUtil.CLUSTER_VERSION);
    partitionParameterWhiteList4Analyze.add(MetaUtil.PARTITION_ID);
  }

  /**
   * Used by the static getQualifiedPartitionsAndCheckVersion; inside apply this name is shadowed
   * by a local optimizer logger.
   */
  private static final Log LOG = LogFactory.getLog(TableScanToPot.class);

  @Override
  public void apply(OdpsPhysicalTableScan node, int ordinal, RelNode parent,
      PotConverter.ConvertContext ctx) {
    // This local logger shadows the static LOG, so every LOG.debug and LOG.warn call in apply goes
    // to the per-cluster optimizer logger.
    OptimizerLogger LOG = OdpsRelContext.getInstance(node.getCluster()).getLogger();
    String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    OdpsRelOptTable relOptTable = (OdpsRelOptTable) node.getTable();
    final OdpsTable table = relOptTable.getTable();
    RexBuilder rexBuilder = node.getCluster().getRexBuilder();

    DataSourceProtos.DataSource.Builder ds =
        DataSourceProtos.DataSource.newBuilder()
            .setId(opId).setSchema(Schemas.schema(parent, node, ctx));

    // Needed indexes come from getActualNeededColumns, which drops and shifts projection index 0
    // when the table has a rid.
    Tablescan.TableScan.Builder ts = Tablescan.TableScan.newBuilder().
        setProject(table.getProject())
        .setTable(table.getName().toLowerCase())
        .addAllNeededIndexes(getActualNeededColumns(node));

    // addParameterForJdy below is reached only inside this block, so a table without a properties
    // map gets no JDY parameters even when that mode is enabled.
    if (table.getProperties() != null) {

      // Keys and values are cast to String, so a non-string entry would throw ClassCastException;
      // values longer than 10240 characters are skipped rather than truncated.
      for (Map.Entry prop : table.getProperties().entrySet()) {
        // omit large properties
        if (prop.getValue().toString().length() > 10240) {
          continue;
        }
        ts.addParameters(
                alsario.odps.KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                        .setKey((String) prop.getKey())
                        .setValue((String) prop.getValue()));
      }

      // JDY config
      addParameterForJdy(ts, node);
    }

    // Maps each pruned partition's spec string to its RelOptPartition; the loop below looks
    // partitions up by part.getPartSpecStr() to find their clustered-by buckets and sorted-column
    // predicate.
    Map<String, RelOptPartition> partitionRelOptPartitionMap = buildPartitionMap((OdpsRelOptTable) node.getTable());

    // Non-partitioned tables get an empty list here, so they and partitioned tables with no
    // qualifying partitions both take the else branch further down.
    List<Partition> partitionList =
        getQualifiedPartitionsAndCheckVersion((OdpsRelOptTable) node.getTable(), ctx);

    if (partitionList != null && partitionList.size() > 0) {

      List<PartitionSpecProtos.PartitionSpec> partitions = new ArrayList<>();
      for (Partition part : partitionList) {
        PartitionSpecProtos.PartitionSpec.Builder partSpecProto = PartitionSpecProtos.PartitionSpec.newBuilder();
        // Each partition key must name a table field, and that field's SQL type picks which
        // constant kind carries the value.
        for (String key : part.getPartitionSpec().keys()) {
          int i = table.indexOfField(key);
          SqlTypeName type = table.getDataType(i).getSqlTypeName();
          PartitionSpecProtos.PartitionSpec.Items.Builder item = PartitionSpecProtos.PartitionSpec.Items.newBuilder().setKey(key);
          ExpressionProtos.Constant.Builder partValBuilder = ExpressionProtos.Constant.newBuilder();
          // Integer-family values are parsed with Long.parseLong, which throws on non-numeric
          // text, then narrowed by a Java cast that keeps the low bits: "300" on a TINYINT column
          // gives (byte) 300 = 44, while setInteger always receives the full long.
          if (type == SqlTypeName.BIGINT ||
              type == SqlTypeName.TINYINT ||
              type == SqlTypeName.SMALLINT ||
              type == SqlTypeName.INTEGER) {
            final String partVal = (String) part.getPartitionSpec().get(key);
            long partitionValue = Long.parseLong(partVal);
            switch (type) {
              case INTEGER:
                partValBuilder.setInt((int)partitionValue);
                break;
              case TINYINT:
                partValBuilder.setTinyInt((byte)partitionValue);
                break;
              case SMALLINT:
                partValBuilder.setSmallInt((short)partitionValue);
                break;
              case BIGINT:
                partValBuilder.setBigInt(partitionValue);
                break;
              default:
                assert false;
            }
            partValBuilder.setInteger(partitionValue);
            item.setValue(partValBuilder);
          } else if (type == SqlTypeName.CHAR || type == SqlTypeName.VARCHAR) {
            final String partVal = (String) part.getPartitionSpec().get(key);
            RelDataType relDataType = table.getDataType(i);
            // no bounded length: plain string constant
            if (relDataType.getPrecision() <= 0 || relDataType.getPrecision() == Integer.MAX_VALUE) {
              partValBuilder.setString(partVal);
            } else {
              if (type == SqlTypeName.VARCHAR) {
                partValBuilder.setVarChar(partVal);
              } else {
                partValBuilder.setChar(partVal);
              }
            }
          } else {
            // Any partition column type outside the integer and character families aborts
            // conversion of the whole scan.
            throw new UnsupportedOperationException("Partition unsupported type " + type);
          }
          item.setValue(partValBuilder);
          partSpecProto.addItems(item);
        }
        // The partition location is set on the built descriptor here, after SdToPot has built the
        // rest.
        if (part.getStorageDescriptor() != null) {
          StorageDescriptorProtos.StorageDescriptor.Builder partSdBuilder =
              SdToPot.buildPartitionStorageDescriptor(part.getStorageDescriptor());
          partSdBuilder.setLocation(part.getStorageDescriptor().getLocation());
          partSpecProto.setSd(partSdBuilder);
        }

        if (part.getParameters() != null) {
          // Analyze mode is detected only by the presence of the "analyze.convertion" config key;
          // its value is not read.
          boolean isAnalyze = ctx.getOdpsRelContext().getConfig().get("analyze.convertion") != null;
          Set<String> whiteList = isAnalyze ? partitionParameterWhiteList4Analyze : partitionParameterWhiteList;

          for (Map.Entry<String, String> param : part.getParameters().entrySet()) {
            if (whiteList.contains(param.getKey())) {

              partSpecProto.addProperties(PartitionSpecProtos.PartitionSpec.Properties.newBuilder()
                      .setKey(param.getKey()).setValue(param.getValue()));
            }
          }
        }

        // The partition's own cache and expiry parameters are checked first, and GlobalMeta is
        // consulted only when they do not grant caching. Disabling the cache heuristic skips both
        // checks, so no "cache" property is added.
        if (!ctx.getCacheHeuristicDisable() && checkCacheProperties(part.getParameters(), part.getLastModifiedTime())) {
          LOG.debug("Optimizer.cache", table.getProject() + "." + table.getName() + "." + part.getPartSpecStr());
          partSpecProto.addProperties(PartitionSpecProtos.PartitionSpec.Properties.newBuilder()
              .setKey("cache").setValue("true"));
        } else {
          if (!ctx.getCacheHeuristicDisable() && GlobalMeta.getInstance().needCache(
              ctx.getRunningCluster(), table.getProject(), table.getName(), part)) {
            partSpecProto.addProperties(PartitionSpecProtos.PartitionSpec.Properties.newBuilder()
                .setKey("cache").setValue("true"));
            LOG.debug("Optimizer.cache", table.getProject() + "." + table.getName() + "." + part.getPartSpecStr());
          }
        }

        String spec = part.getPartSpecStr();
        // Partitions missing from the pruning map get null clustered-by info, which leaves their
        // buckets unrestricted.
        ClusteredByDesc clusteredByDesc =
            partitionRelOptPartitionMap.get(spec) == null?
                null:partitionRelOptPartitionMap.get(spec).getClusteredBy();
        // Null means no bucket information, so the scan is not restricted. An empty list means
        // pruning left no bucket, and continue drops the partition before it is added to the
        // partitions list, skipping the sort-range work below.
        List<String> filePaths = getFilePaths(clusteredByDesc);
        if (filePaths != null) {
          if (filePaths.isEmpty()) { // if we get empty path, we should not scan any data file
            continue;
          } else {
            partSpecProto.setBuckets(Bucketinfos.BucketInfos.newBuilder().addAllFilePaths(filePaths));
          }
        }
        // In JDY mode the ranges come from the table-level sorted-column predicate, not the
        // partition's, and they are appended to the scan builder itself. This runs once for each
        // partition kept.
        if (OdpsRelContext.getInstance(node.getCluster()).getConfig().enableJdy()) {
          List<Integer> storageIndex = Lists.newArrayList();
          List<List<ExpressionProtos.ConstantRange>> columnRanges = Lists.newArrayList();
          // i is a projection position; the column type comes from the scan row type at i, and the
          // storage index is the projected table index minus one. For example, with projects [0,
          // 3, 5] and a predicate at position 1, the storage index is 2.
          for (int i = 0; i < relOptTable.getProjects().size(); i++) {
            if (relOptTable.getTableSortedColumnPred() != null
                && relOptTable.getTableSortedColumnPred().get(i) != null) {
              List<ExpressionProtos.ConstantRange> constantRanges = Lists.newArrayList();
              // A single ascending key at projection position i makes calculateSortedRangesForOne
              // compute ranges for this one column alone.
              List<ClusteredByDesc.KeyInfo> keys = Lists.newArrayList(new ClusteredByDesc.KeyInfo(i, true));
              List<ClusteredByDesc.KeyRange> sortedRanges =
                      ClusterPruneHelper.calculateSortedRangesForOne(rexBuilder,
                              keys, relOptTable.getTableSortedColumnPred());
              for (ClusteredByDesc.KeyRange range : sortedRanges) {
                final List<RelDataType> type = Lists.
                        newArrayList(node.getRowType().getFieldList().get(i).getType());
                final ExpressionProtos.ConstantRange constantRange = ConvertUtils.keyRangeToConstantRangeProto(range, type);
                constantRanges.add(constantRange);
              }
              // Columns that yield no ranges are left out of both lists together, keeping them
              // aligned by position as constructColumnRangesInternal requires.
              if (!constantRanges.isEmpty()) {
                storageIndex.add(relOptTable.getProjects().get(i) - 1); // ignore rid
                columnRanges.add(constantRanges);
              }
            }
          }
          final List<Tablescan.TableScan.ColumnRanges> columnRangesList =
                  constructColumnRanges(storageIndex, columnRanges);
          ts.addAllColumnRanges(columnRangesList);
        } else {
          // Original sort keys carry table column indexes. They are remapped to projection
          // positions with indexOf, which gives -1 for an unprojected column, while their types
          // are still looked up by table index.
          List<ClusteredByDesc.KeyInfo> orgKeys = relOptTable.getOriginSortedKeyInfo(part);
          List<ClusteredByDesc.KeyInfo> keys = new ArrayList<>();
          List<RelDataType> sortedKeytypes = new ArrayList<>();
          for (ClusteredByDesc.KeyInfo keyInfo : orgKeys) {
            int prjtIdx = relOptTable.getProjects().indexOf(keyInfo.getColumnIndex());
            keys.add(new ClusteredByDesc.KeyInfo(prjtIdx, keyInfo.getAsc()));
            sortedKeytypes.add(table.getDataType(keyInfo.getColumnIndex()));
          }
          // Sorted key ranges are attached to this partition's spec only when the pruning map has
          // the partition and it carries a sorted-column predicate.
          if (!partitionRelOptPartitionMap.isEmpty()) {
            RelOptPartition relOptPartition = partitionRelOptPartitionMap.get(part.getPartSpecStr());
            if (relOptPartition != null && relOptPartition.getSortedColumnPred() != null) {
              List<ClusteredByDesc.KeyRange> sortedRanges = ClusterPruneHelper.calculateSortedRangesForOne(rexBuilder,
                      keys, relOptPartition.getSortedColumnPred());
              for (ClusteredByDesc.KeyRange range : sortedRanges) {
                ExpressionProtos.ConstantRange constantRange = ConvertUtils.keyRangeToConstantRangeProto(range, sortedKeytypes);
                partSpecProto.addSortedKeyRanges(constantRange);
              }
            }
          }
        }
        partitions.add(partSpecProto.build());
      }
      ts.addAllPartitions(partitions);
    } else {
      // This path covers unpartitioned tables and partitioned tables with nothing qualifying. It
      // mirrors the per-partition logic once at table level, and here the JDY path also requires a
      // non-null table predicate.
      if (OdpsRelContext.getInstance(node.getCluster()).getConfig().enableJdy() &&
              relOptTable.getTableSortedColumnPred() != null) {
        List<Integer> storageIndex = Lists.newArrayList();
        List<List<ExpressionProtos.ConstantRange>> columnRanges = Lists.newArrayList();
        for (int i = 0; i < relOptTable.getProjects().size(); i++) {
          if (relOptTable.getTableSortedColumnPred().get(i) != null) {
            List<ExpressionProtos.ConstantRange> constantRanges = Lists.newArrayList();
            List<ClusteredByDesc.KeyInfo> keys = Lists.newArrayList(new ClusteredByDesc.KeyInfo(i, true));
            List<ClusteredByDesc.KeyRange> sortedRanges =
                    ClusterPruneHelper.calculateSortedRangesForOne(rexBuilder,
                            keys, relOptTable.getTableSortedColumnPred());
            for (ClusteredByDesc.KeyRange range : sortedRanges) {
              final List<RelDataType> type = Lists.
                      newArrayList(node.getRowType().getFieldList().get(i).getType());
              final ExpressionProtos.ConstantRange constantRange = ConvertUtils.keyRangeToConstantRangeProto(range, type);
              constantRanges.add(constantRange);
            }
            if (!constantRanges.isEmpty()) {
              storageIndex.add(relOptTable.getProjects().get(i) - 1); // ignore rid
              columnRanges.add(constantRanges);
            }
          }
        }
        final List<Tablescan.TableScan.ColumnRanges> columnRangesList =
                constructColumnRanges(storageIndex, columnRanges);
        ts.addAllColumnRanges(columnRangesList);
      } else {
        // Passing null requests the table-level sort keys rather than a partition's.
        List<ClusteredByDesc.KeyInfo> orgKeys = relOptTable.getOriginSortedKeyInfo(null);
        List<ClusteredByDesc.KeyInfo> keys = new ArrayList<>();
        List<RelDataType> sortedKeytypes = new ArrayList<>();
        for (ClusteredByDesc.KeyInfo keyInfo : orgKeys) {
          int prjtIdx = relOptTable.getProjects().indexOf(keyInfo.getColumnIndex());
          keys.add(new ClusteredByDesc.KeyInfo(prjtIdx, keyInfo.getAsc()));
          sortedKeytypes.add(table.getDataType(keyInfo.getColumnIndex()));
        }
        if (relOptTable.getTableSortedColumnPred() != null) {
          List<ClusteredByDesc.KeyRange> sortedRanges = ClusterPruneHelper.calculateSortedRangesForOne(rexBuilder,
              keys, relOptTable.getTableSortedColumnPred());
          for (ClusteredByDesc.KeyRange range : sortedRanges) {
            ExpressionProtos.ConstantRange constantRange = ConvertUtils.keyRangeToConstantRangeProto(range, sortedKeytypes);
            ts.addSortedKeyRanges(constantRange);
          }
        }
      }

      // Cache and in-memory parameters are set only for non-partitioned tables; a partitioned
      // table whose partition list came back empty skips this block.
      if (!table.isPartitioned()) {
        if (table.isMemory()) {
          try {
            // The in-memory cache entry is looked up by table name alone. If the lookup throws
            // MetaException, the warning is logged and none of the five parameters are added.
            Cache cache = (Cache) MetaManagerWrapper.getInstance().getOdps().getCaches().get(table.getName());
            ts.addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("in_memory")
                            .setValue("true"))
                     .addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("job_id")
                            .setValue(cache.getJobId()))
                   .addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("task_name")
                            .setValue(cache.getTaskName()))
                    .addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("owner_name")
                            .setValue("Odps"))
                   .addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("cache_files")
                            .setValue(new Gson().toJson(cache.getFiles())));

            LOG.debug("Optimizer.cache.in.memory", table.getProject() + "." + table.getName());

          } catch (MetaException e) {
            OdpsRelContext.getInstance(node.getCluster()).getLogger().warn("Opt.exception",
                e.getMessage());
          }
        } else {
          try {
            // Precedence: a disabled heuristic forces false, then GlobalMeta.needCache, then the
            // table's own cache parameters, else false. Any exception also ends in false, which
            // only overwrites an existing "cache" entry copied from table properties.
            if (ctx.getCacheHeuristicDisable()) {
              setCacheProperties(ts, false);
            } else if (GlobalMeta.getInstance().needCache(
                ctx.getRunningCluster(), table.getProject(), table.getName(), null)) {
              LOG.debug("Optimizer.Cache", table.getProject() + "." + table.getName());
              setCacheProperties(ts, true);
            } else {
              Table metaTable = table.getTableInternal();
              if (metaTable != null && checkCacheProperties(metaTable.getParameters(),
                      metaTable.getLastModifiedTime())) {
                LOG.debug("Optimizer.Cache", table.getProject() + "." + table.getName());
                setCacheProperties(ts, true);
              } else {
                setCacheProperties(ts, false);
              }
            }
          } catch (Exception ex) {
            LOG.debug("Optimizer.Cache", "Exceptions: " + ex.getMessage());
            setCacheProperties(ts, false);
          }
        }
      }
    }

    // Unlike the partition case, an empty bucket list here still sets an empty BucketInfos instead
    // of skipping anything.
    List<String> filePaths = getFilePaths(relOptTable.getTableClusteredByInfo());
    if (filePaths != null) {
      ts.setBucketInfos(Bucketinfos.BucketInfos.newBuilder().addAllFilePaths(filePaths));
    }

    if (ctx.getCacheHeuristicDisable()) {
      LOG.debug("Optimizer.cache", "cache disabled!");
    }

    // For an unpartitioned table with internal metadata, the read location is fetched. On
    // DataVersionException the exception message stands in as the location, and the exception goes
    // to the manager only after the location is set.
    StorageDescriptor sd = table.getStorageDescriptor();
    if (sd != null) {
      StorageDescriptorProtos.StorageDescriptor.Builder sdPb = SdToPot.buildTableStorageDescriptor(sd);
      if (!table.isPartitioned() && table.getTableInternal() != null) {
        com.aliyun.odps.compiler.exception.DataVersionException dataVersionException = null;
        String location4Read;
        try {
          location4Read = table.getTableInternal().getLocation4Read();
        } catch (com.aliyun.odps.compiler.exception.DataVersionException e) {
          dataVersionException = e;
          location4Read = e.getMessage();
        }
        if (location4Read != null) {
          sdPb.setLocation(
                  reformatLocation(location4Read,
                          sd.getSerDeInfo().getParameters(),
                          OdpsRelContext.getInstance(node.getCluster()),
                          table));
        }
        if (dataVersionException != null) {
          LOG.warn("DataVersionException ", dataVersionException.getJsonResult());
          ctx.odpsRelContext.getDataVersionExceptionManager().mergeOrThrow(dataVersionException);
        }
      }

      ts.setSd(sdPb);
    } else if (table.isMemory()) {
      StorageDescriptorProtos.StorageDescriptor.Builder tableVariableSdb =
              StorageDescriptorProtos.StorageDescriptor.newBuilder();
      tableVariableSdb.setLocation("memory://dummy");
      for (int i=0; i < table.getFieldNames().size(); i++) {
        tableVariableSdb.addCols(
                ColumnDescriptionProtos.ColumnDescription.newBuilder()
                        .setName(table.getFieldName(i))
                        .setType(ConvertUtils.convertType(table.getDataType(i)))
                        .setTypeInfo(ConvertUtils.convertType2(table.getDataType(i)))
                        .setIndex(i)
        );
      }
      ts.setSd(tableVariableSdb);
    }

    // Partition keys are added whenever the name list is non-null, paired with the partition
    // column types.
    List<String> partitionkeys = table.getPartitionColumnNames();
    List<RelDataType> partTypes = table.getPartitionColumnTypes();
    if (partitionkeys != null) {
      ts.addAllPartitionKeys(SdToPot.buildColumns(partitionkeys, partTypes));
    }

    if (node.isDeliveredTrait()) {
      ts.setDeliveredTrait(true);
    }

    // Aligned bucket ranges are written to a separate file, and only that file's name is carried
    // in the scan.
    List<Pair<Integer, Integer>> bucketRanges = relOptTable.getAlignedBucketRanges();
    if (bucketRanges != null && bucketRanges.size() > 0) {
      String rangeDescFile = dumpAlignedBuckets(node, opId, bucketRanges);
      ts.setRangeDescFile(rangeDescFile);
    }

    // The finished scan is attached last, and the operator is registered under the same opId used
    // as the data-source id.
    ds.setTableScan(ts);
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setDataSource(ds),
        ds.getId(), node);
  }

  /**
   * Locations starting with "oss" or "tablestore", in any letter case, are rewritten through
   * LocationUtils using the table owner; all other locations are returned unchanged.
   */
  private String reformatLocation(String location, Map<String, String> parameters,
      OdpsRelContext instance, OdpsTable table) {
    if (location.toLowerCase().startsWith("oss") || location.toLowerCase().startsWith("tablestore")) {
      return LocationUtils.processUnstructuredPath(location, parameters, instance,
          table.getTableInternal().getOwner());
    } else {
      return location;
    }
  }

  /**
   * Builds the cartesian product of per-column ranges. Column 4 with ranges [a, b] and column 7
   * with [c] yield (4:a, 7:c) and (4:b, 7:c). Empty inputs yield one ColumnRanges with no entries.
   */
  private List<Tablescan.TableScan.ColumnRanges> constructColumnRanges(List<Integer> storageIndexList,
                                                                    List<List<ExpressionProtos.ConstantRange>> constantRanges) {
    List<Tablescan.TableScan.ColumnRanges> columnRanges = Lists.newArrayList();
    constructColumnRangesInternal(columnRanges, Lists.newArrayList(), 0, storageIndexList, constantRanges);
    return columnRanges;
  }

  /**
   * Depth-first recursion: elements holds the chosen range index for each list already visited,
   * and reaching listIndex == size emits one combination.
   */
  private void constructColumnRangesInternal(List<Tablescan.TableScan.ColumnRanges> columnRanges,
                                             List<Integer> elements,
                                             int listIndex,
                                             List<Integer> storageIndexList,
                                             List<List<ExpressionProtos.ConstantRange>> constantRanges) {
    if (listIndex == constantRanges.size()) {
      Tablescan.TableScan.ColumnRanges.Builder builder =
              Tablescan.TableScan.ColumnRanges.newBuilder();
      for (int i = 0; i < storageIndexList.size(); i++) {
        builder.addIndex(storageIndexList.get(i));
        builder.addRange(constantRanges.get(i).get(elements.get(i)));
      }
      columnRanges.add(builder.build());
      return;
    }
    int newListIndex = listIndex + 1;
    for (int i = 0; i < constantRanges.get(listIndex).size(); i++) {
      // Each branch copies the chosen indexes, so sibling branches never see each other's
      // additions.
      List<Integer> newElements = Lists.newArrayList(elements);
      newElements.add(i);
      constructColumnRangesInternal(columnRanges, newElements, newListIndex, storageIndexList, constantRanges);
    }
  }


    /**
     * Adds JDY reader parameters; the service address is added only when it is configured.
     */
    private void addParameterForJdy(Tablescan.TableScan.Builder ts, OdpsPhysicalTableScan node) {
        // Does nothing unless JDY mode is enabled in the optimizer config.
        OptimizerConfig config = OdpsRelContext.getInstance(node.getCluster()).getConfig();
        if (!config.enableJdy()) {
            return;
        }
        OdpsRelOptTable table = (OdpsRelOptTable) node.getTable();
        // Projection index 0 being present asks the reader to output the rid;
        // getActualNeededColumns removes that same index from the needed columns.
        if (table.getProjects().indexOf(0) >= 0) {
            ts.addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("LS_Param_OutputRid")
                            .setValue("true"));
        }

        // The service address is forwarded only when configured, while the async-read flag must
        // also be non-empty.
        String serviceAddress = config.get("odps.jdy.service.address");
        if (serviceAddress != null) {
            ts.addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("odps.jdy.service.address")
                            .setValue(serviceAddress));
        }

        String useAsyncReader = config.get("odps.jdy.async.read");
        if (useAsyncReader != null && !useAsyncReader.isEmpty()) {
            ts.addParameters(
                    KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                            .setKey("odps.jdy.async.read")
                            .setValue(useAsyncReader));
        }
    }

    /**
     * With a rid, projection index 0 is dropped and every other index shifts down by one, so [0,
     * 2, 5] becomes [1, 4]; otherwise the projection list is returned as is.
     */
    private List<Integer> getActualNeededColumns(OdpsPhysicalTableScan node) {
        OdpsRelOptTable table = (OdpsRelOptTable) node.getTable();
        if (table.getTable().hasRid()) {
            List<Integer> originalProjects = table.getProjects();
            List<Integer> newProjects = Lists.newArrayList();
            for (Integer index : originalProjects) {
                if (index != 0) {
                    newProjects.add(index - 1);
                }
            }
            return newProjects;
        } else {
            return table.getProjects();
        }
    }

    /**
     * A partitioned table is expected to have exactly one qualified partition, which only an
     * enabled Java assert checks. Pruned clustered-by buckets are preferred, and raw cluster
     * buckets from metadata are used only when no pruned info exists.
     */
    private String dumpAlignedBuckets(OdpsPhysicalTableScan tableScan, String opId,
                                    List<Pair<Integer, Integer>> bucketRanges) {
        Cluster cluster = null;
        OdpsRelOptTable relOptTable = (OdpsRelOptTable) tableScan.getTable();
        RelRangeDistribution rangeDist = (RelRangeDistribution) relOptTable.getDistribution();

        ClusteredByDesc prunedClusterDesc = null;

        if (relOptTable.getTable().isPartitioned()) {
            List<RelOptPartition> partitions = relOptTable.getQualifiedPartitions();
            assert (partitions != null && partitions.size() == 1);
            prunedClusterDesc = partitions.get(0).getClusteredBy();
            if (prunedClusterDesc == null) {
                cluster = partitions.get(0).getPartition().getInnerPartition().getCluster();
            }
        } else {
            prunedClusterDesc = relOptTable.getTableClusteredByInfo();
            if (prunedClusterDesc == null) {
                cluster = relOptTable.getTable().getCluster();
            }
        }

        // Pruned buckets are indexed by id, so bucket ids absent from the pruned set contribute no
        // files.
        Map<Integer, ClusteredByDesc.BucketInfo> bucketMap = null;
        if (prunedClusterDesc != null) {
            bucketMap = new HashMap<>();
            for (ClusteredByDesc.BucketInfo bucketInfo : prunedClusterDesc.getBuckets()) {
                bucketMap.put(bucketInfo.getIndexId(), bucketInfo);
            }
        }

        // Only the first internal collation is used, and the boundary types are the scan row types
        // of its collated fields.
        RelCollation internalCollation =
                (RelCollation) relOptTable.getInternalCollationList().get(0);
        List<TypeInfoProtos.TypeInfo> typeInfos =
                internalCollation.getFieldCollations()
                        .stream()
                        .map(fieldCollation ->
                                        ConvertUtils.convertType2(tableScan.
                                                getRowType().getFieldList().
                                                get(fieldCollation.getFieldIndex()
                                                ).getType()))
                        .collect(Collectors.toList());

        RangeAlign.RangeAlignInfo.Builder rangeBuilder = RangeAlign.RangeAlignInfo.newBuilder();
        int rangeSize = bucketRanges.size();
        for (int i = 0; i < rangeSize; i++) {
            // Range i becomes worker i; the boundary gets min and max values appended according to
            // the collation, with the last range flagged by passing true.
            ClusteredByDesc.KeyRange keyRange = AlignUtil.appendMinMaxByCollation(
                    rangeDist.getBoundaryList().get(i),
                    internalCollation.getFieldCollations(),
                    i == (rangeSize - 1));
            Clusterdescription.ClusterBoundary boundary = ConvertUtils.convertKeyRangeToBoundary(keyRange, typeInfos);
            RangeAlign.RangeBucketInfo.Builder bucketBuilder = RangeAlign.RangeBucketInfo.newBuilder();
            bucketBuilder.setWorkerId(i);
            bucketBuilder.setRangeBoundary(boundary);

            Pair<Integer, Integer> bucketIdRange = bucketRanges.get(i);
            // filePath for sub bucket
            for (int j = bucketIdRange.left; j <= bucketIdRange.right; j++) {
                // skip bucket id -1
                if (j == -1) {
                    continue;
                }

                if (bucketMap != null) {
                    if (bucketMap.containsKey(j)) {
                        ClusteredByDesc.BucketInfo bucketInfo = bucketMap.get(j);
                        bucketBuilder.addAllFilePaths(bucketInfo.getFilePaths());
                    }
                } else {
                    // Without pruned info, bucket j is taken by its position in the cluster's
                    // bucket list.
                    Cluster.Bucket bucketInfo = (Cluster.Bucket) cluster.getBuckets().get(j);
                    bucketBuilder.addAllFilePaths(bucketInfo.getFiles());
                }
            }
            rangeBuilder.addRangeBucket(bucketBuilder.build());
        }

        RangeAlign.RangeAlignInfo rangeAlignInfo = rangeBuilder.build();

        String id = OdpsRelContext.getInstance(tableScan.getCluster()).getCanonizer().canonize(rangeDist).toString();
        // The name joins opId and the canonized distribution id, so opId "ts1" with id "7" gives
        // "ts1_7_range_align.pb".
        String fileName = opId + "_" + id + "_range_align.pb";
        AlignUtil.dumpRangeDescFile(tableScan, fileName, rangeAlignInfo);
        return fileName;
    }

    /**
     * Updates the first existing "cache" entry in place, whether true or false; when none exists,
     * an entry is added only for true.
     */
    private void setCacheProperties(Tablescan.TableScan.Builder ts, boolean value) {
        for (KeyValuePropertyProtos.KeyValueProperty.Builder kv : ts.getParametersBuilderList()) {
            if (kv.getKey().equals("cache")) {
                kv.setValue(String.valueOf(value));
                return;
            }
        }
        if (value) {
            ts.addParameters(
                 KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                   .setKey("cache")
                   .setValue("true"));
        }
    }


    /**
     * Returns true only when a "cache" entry equals "true", ignoring case, and no
     * "cache_expiration" entry has expired; the early returns give the same answer in any map
     * order. A non-numeric expiration throws NumberFormatException.
     */
    private boolean checkCacheProperties(Map<String, String> parameters, Date lastModifiedTime) {
        // Missing parameters or modification time never allow caching.
        if (parameters == null || lastModifiedTime == null) {
            return false;
        }
        boolean cache = false;
        boolean notExpired = false;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey().equals("cache")) {
                if (!entry.getValue().equalsIgnoreCase("true")) {
                    return false;
                }
                cache = true;
                if (notExpired) {
                    return true;
                }
            } else if (entry.getKey().equalsIgnoreCase("cache_expiration")) {
                int expiry = Integer.parseInt(entry.getValue());
                // A zero or negative expiration means no expiry, so that entry is ignored.
                if (expiry <= 0)
                    continue;
                // Times are compared in whole seconds. With a last modification at 1000 s, an
                // expiration of 600 and a current time of 1700 s, 1600 <= 1700 counts as expired.
                if (expiry + lastModifiedTime.getTime() / 1000 <= new Date().getTime() / 1000)
                    return false;
                notExpired = true;
                if (cache) {
                    return true;
                }
            }
        }
        return cache;
    }

    /**
     * Returns null when there is no bucket list, an empty list when every bucket was pruned, and
     * otherwise all bucket file paths concatenated in bucket order.
     */
    private List<String> getFilePaths(ClusteredByDesc clusteredByInfos) {
        if (clusteredByInfos == null || clusteredByInfos.getBuckets() == null) {
            return null;
        } else if (clusteredByInfos.getBuckets().isEmpty()) {
            return ImmutableList.of();
        } else {
            List<String> filePaths = new ArrayList<>();
            for (ClusteredByDesc.BucketInfo info : clusteredByInfos.getBuckets()) {
                filePaths.addAll(info.getFilePaths());
            }
            return filePaths;
        }
    }

    /**
     * Keys by the inner partition's spec string, the same form apply looks up; a repeated spec
     * string keeps the later partition.
     */
    public static Map<String, RelOptPartition> buildPartitionMap(OdpsRelOptTable table) {
        Map<String, RelOptPartition> map = new HashMap<>();
        if (table.getQualifiedPartitions() != null) {
            for (RelOptPartition p : table.getQualifiedPartitions()) {
                map.put(p.getPartition().getInnerPartition().getPartSpecStr(), p);
            }
        }

        return map;
    }

    /**
     * Starts from the pruned partitions, or all partitions when no pruning was recorded, then
     * refetches them by spec with the flag set to true. If the refetch fails in offline mode, or
     * the version manager merges the error, the pre-refetch list is returned. Unpartitioned tables
     * yield an empty immutable list.
     */
    public static List<Partition> getQualifiedPartitionsAndCheckVersion(OdpsRelOptTable table,
                                                                  PotConverter.ConvertContext ctx) {
        List<Partition> qualifiedPartitions;
        if (table.getTable().isPartitioned()) {
            if (table.getQualifiedPartitions() != null) {
                qualifiedPartitions = table.getQualifiedPartitions().stream()
                        .map(p -> p.getPartition().getInnerPartition())
                        .collect(Collectors.toList());
            } else {
                qualifiedPartitions = table.getTable().getPartitions();
            }
            try {
                qualifiedPartitions = table.getTable().getPartitions(
                        qualifiedPartitions.stream()
                                .map(p -> p.getPartitionSpec()).collect(Collectors.toList()),
                        true);
            } catch (com.aliyun.odps.compiler.exception.DataVersionException e) {
                LOG.warn("DataVersionException " + e.getJsonResult(), e);
                ctx.odpsRelContext.getDataVersionExceptionManager().mergeOrThrow(e);
            } catch (MetaException e) {
                if (!MetaManagerWrapper.getInstance().isOfflineMode()) {
                    throw e;
                }
            }
        } else {
            qualifiedPartitions = ImmutableList.of();
        }

        return qualifiedPartitions;
    }
}
