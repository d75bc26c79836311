/*
 * Presents an ODPS table to the Calcite planner as a RelOptTable seen through a projection, a list
 * of original column indexes whose order gives the output fields, optionally narrowed by qualified
 * partitions, partition predicates, per-column sorted-column predicates and cluster info. Each
 * instance carries required traits from its creator and, separately, internal traits computed
 * lazily from table or single-partition storage metadata and translated through the projection
 * mapping. The qualified name joins name, partition, column, cluster and trait digests, so
 * variants stay distinct. Row count, average row size and size are computed on first use and
 * cached. Factory, copy, transform and merge methods build new instances.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Cluster.Key;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.exec.ClusterUtils;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.BucketInfo;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.KeyInfo;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.KeyRange;
import com.aliyun.odps.lot.cbo.plan.OdpsColMetadata;
import com.aliyun.odps.lot.cbo.plan.OdpsStatsUtils;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.OdpsRelOptPartition;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.AlignUtil;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.utils.Canonizer;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelFieldCollation.Direction;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mappings;
import org.apache.calcite.util.mapping.Mappings.TargetMapping;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines table for optimizer
 */
public class OdpsRelOptTable extends RelOptAbstractTable {

  private static final Log LOG = LogFactory.getLog(OdpsRelOptTable.class);
  /**
   * Caps both the partition names in getPartitionsDigest and the column names in
   * getDigestOfColumn; items past the cap are shown only as "...".
   */
  private static final int MAX_PARTITION_FOR_DIGEST = 10;

  /**
   * Supplies the canonizer and the config read here: split size, useRowCount, column-stat switch
   * and session id.
   */
  private final OdpsRelContext context;
  /**
   * Original column indexes in output order: position i is field i of getRowType, so [3, 0]
   * exposes column 3 first and column 0 second.
   */
  private final List<Integer> projects;

  /**
   * {@link #create(OdpsRelContext, RelOptSchema, OdpsTable, List, List, List, Map, RelDataTypeFactory, String, ClusteredByDesc, RelDistribution, RelCollation)}
   * provide {@link RelDistribution} and {@link RelCollation} under the names of
   * table, however, this presumes that the fields of them have been transformed
   * to internal indexes
   *
   */
  private final TargetMapping mapping;

  private final OdpsTable table;
  /**
   * Null means no pruning information, and the size and row-count code treats that as unknown; an
   * empty list means every partition was pruned, giving size 0 and row count 0.
   */
  private final List<RelOptPartition> qualifiedPartitions;
  private final ClusteredByDesc tableClusteredByInfo;
  /**
   * Keyed by column index, used for non-partitioned tables; partitioned tables read the same kind
   * of map from each RelOptPartition instead.
   */
  private final Map<Integer, RexNode> tableSortedColumnPred;
  private final List<RexNode> partitionPreds;
  private final String id;
  /**
   * Turns long strings, such as cluster info or a full partition list, into a long for the
   * digests.
   */
  private final transient Canonizer<Integer> canonizer;

  private final transient RelDataTypeFactory typeFactory;
  /**
   * Lazily built projected row type; stays valid because projects never changes after
   * construction.
   */
  private transient RelDataType projectType;
  /**
   * Storage-derived traits in projected positions, with leading constant cluster keys stripped;
   * filled by recomputeTraits on first access.
   */
  private transient RelDistribution internalDistribution;
  private transient RelCollation internalCollation;
  /**
   * Same traits before the constant-key stripping step in recomputeTraits.
   */
  private transient RelDistribution originalDistribution = null;
  private transient RelCollation originalCollation = null;
  /**
   * Required traits given by the creator and reported by getDistribution and getCollationList; the
   * short constructors default them to ANY and EMPTY.
   */
  private transient RelDistribution distribution;
  private transient RelCollation collation;
  /**
   * Per-instance cache of column statistics by column name, filled by getColStats.
   */
  private transient Map<String, OdpsColMetadata> colMetadata = Maps.newHashMap();
  /**
   * -1 means not computed yet. getSizeInternal can itself return -1, and in that case size stays
   * -1 and is recomputed on every getSize call.
   */
  private double rowCount = -1;
  private double avgRowSize = -1;
  private double size = -1;

  private OdpsRelOptTable(OdpsRelContext context, RelOptSchema schema, OdpsTable table,
                          List<Integer> projects,
                          List<RelOptPartition> qualifiedPartitions,
                          List<RexNode> partitionPreds,
                          Map<Integer,RexNode> sortedColumnPred,
                          RelDataTypeFactory typeFactory, String id, ClusteredByDesc clusteredByInfo,
                          RelDistribution distribution, RelCollation collation) {
    // The superclass keeps the full, unprojected row type in rowType; getRowType narrows it
    // through projects.
    super(schema, table.getNormalizedName(), table.getRowType(typeFactory));
    this.context = context;
    this.table = table;
    this.projects = projects;
    this.typeFactory = typeFactory;
    this.qualifiedPartitions = qualifiedPartitions;
    this.id = id;
    this.tableClusteredByInfo = clusteredByInfo;
    this.tableSortedColumnPred = sortedColumnPred;
    this.partitionPreds = partitionPreds;
    this.canonizer = context.getCanonizer();
    this.distribution = distribution;
    this.collation = collation;
    // Runs last because constructMapping reads table.fieldNames, so table must already be
    // assigned.
    this.mapping = constructMapping(projects);
  }

  /**
   * One pair of bucket ids (lower, upper) per range of the aligned distribution, filled only by
   * copyAligned and carried on by transform and mergeSortedColumnPred; the copy and create methods
   * leave it null.
   */
  private List<Pair<Integer, Integer>> alignedBucketRanges;

  private OdpsRelOptTable(OdpsRelContext context, RelOptSchema schema, OdpsTable table,
                          List<Integer> projects,
                          List<RelOptPartition> qualifiedPartitions,
                          List<RexNode> partitionPreds,
                          Map<Integer,RexNode> sortedColumnPred,
                          RelDataTypeFactory typeFactory, String id, ClusteredByDesc clusteredByInfo,
                          RelDistribution distribution, RelCollation collation, List<Pair<Integer, Integer>> alignedRanges) {
    // Same as the constructor above, with aligned bucket ranges also kept.
    super(schema, table.getNormalizedName(), table.getRowType(typeFactory));
    this.context = context;
    this.table = table;
    this.projects = projects;
    this.typeFactory = typeFactory;
    this.qualifiedPartitions = qualifiedPartitions;
    this.id = id;
    this.tableClusteredByInfo = clusteredByInfo;
    this.tableSortedColumnPred = sortedColumnPred;
    this.partitionPreds = partitionPreds;
    this.canonizer = context.getCanonizer();
    this.distribution = distribution;
    this.collation = collation;
    this.alignedBucketRanges = alignedRanges;
    this.mapping = constructMapping(projects);
  }

  /**
   * Maps each original index in projects to its position; columns not in projects get no target.
   * Both counts are the full field count. With projects [3, 0] the map is 3→0 and 0→1; if an index
   * repeats, the later position wins because HashMap.put overwrites.
   */
  private TargetMapping constructMapping(List<Integer> projects) {
    Map<Integer, Integer> in2out = Maps.newHashMap();
    for (int i = 0; i < projects.size(); ++i) {
      in2out.put(projects.get(i), i);
    }

    return Mappings.target(in2out::get, table.fieldNames.length, table.fieldNames.length);
  }

  private OdpsRelOptTable(OdpsRelContext context, RelOptSchema schema, OdpsTable table,
      List<Integer> projects, List<RelOptPartition> qualifiedPartitions,
      List<RexNode> partitionPreds,
      Map<Integer,RexNode> sortedColumnPred, RelDataTypeFactory typeFactory, String id,
      ClusteredByDesc clusteredByInfo) {
    // Used by the factories that do not pass traits, so the new instance starts with no required
    // distribution or collation.
    this(context, schema, table, projects, qualifiedPartitions, partitionPreds, sortedColumnPred, typeFactory, id,
        clusteredByInfo, OdpsRelDistributions.ANY, OdpsRelCollations.EMPTY);
  }

  public List<RexNode> getPartitionPreds() {
    return partitionPreds;
  }

  /**
   * Partition columns sit at the end of the field list. With 5 columns of which 2 are partition
   * columns the start index is 3, and projects [4, 0, 3] yields [4, 3], keeping project order and
   * original indexes.
   */
  public List<Integer> getPartitionProjects() {
    List<Integer> partProjects = Lists.newArrayList();
    int startIndexOfPartitionColumn = table.numColumns() - table.numPartitionColumns();
    for (Integer prj : projects) {
      if (prj >= startIndexOfPartitionColumn) {
        partProjects.add(prj);
      }
    }
    return partProjects;
  }

  public Map<Integer, RexNode> getTableSortedColumnPred() {
      return tableSortedColumnPred;
  }

  /**
   * Joins the table-level predicate map and every partition's predicate map (partitions without
   * one are skipped, the rest comma-separated); null parts add nothing, so a table with neither
   * yields "".
   */
  public String getDigestOfSortedColPredicate() {
      StringBuilder sb = new StringBuilder();
      if (tableSortedColumnPred != null) {
          sb.append(tableSortedColumnPred.toString());
      }
      if (qualifiedPartitions != null) {
          sb.append(qualifiedPartitions.stream()
                  .filter(p -> p.getSortedColumnPred() != null)
                  .map(p -> p.getSortedColumnPred().toString())
                  .collect(Collectors.joining(",")));
      }
      return sb.toString();
  }

  //calculate keys index based on current project list.
  public List<ClusteredByDesc.KeyInfo> getSortedKeyInfo(StorageDescriptor sd) {
    List<ClusteredByDesc.KeyInfo> res = new ArrayList<>();
    if (sd == null || sd.getSortColumns() == null || sd.getSortColumns().isEmpty()) {
        return res;
    }
    for (Order order : sd.getSortColumns()) {
        int orgColIndex = getTable().getFieldNames().indexOf(order.getColumnName());
        int projectColIndex = getProjects().indexOf(orgColIndex);
        //sort key doesn't exist in current project list.
        if (projectColIndex == -1) {
            res.add(new ClusteredByDesc.KeyInfo(-1, order.getOrderType() == Order.OrderType.ASC));
            continue;
        }
        res.add(new ClusteredByDesc.KeyInfo(projectColIndex, order.getOrderType() == Order.OrderType.ASC));
    }
    return res;
  }

    //calculate keys index based on original table/partition column definition.
    public List<ClusteredByDesc.KeyInfo> getOriginSortedKeyInfo(Partition partition) {
        List<ClusteredByDesc.KeyInfo> res = new ArrayList<>();
        StorageDescriptor sd;
        if (partition == null) {
            sd = table.getStorageDescriptor();
        }
        else {
            sd = partition.getStorageDescriptor();
        }
        if (sd == null || sd.getSortColumns() == null || sd.getSortColumns().isEmpty()) {
            return res;
        }
        for (Order order : sd.getSortColumns()) {
            int orgColIndex = getTable().getFieldNames().indexOf(order.getColumnName());
            res.add(new ClusteredByDesc.KeyInfo(orgColIndex, order.getOrderType() == Order.OrderType.ASC));
        }
        return res;
    }

  @Override
  public RelDataType getRowType() {
    if(projectType == null) {
      RelDataTypeFactory.FieldInfoBuilder builder = typeFactory.builder();
      for (Integer i : projects) {
        builder.add(rowType.getFieldList().get(i));
      }
      projectType = builder.build();
    }

    return projectType;
  }

  /**
   * Get type information for the columns of original table.
   * 
   * @return Initial RelDataType
   */
  public RelDataType getTableRowType() {
    return rowType;
  }

  public String getDigestOfQualifiedPartition() {
    // Partition names here include their predicates; canMerge uses the variant without them.
    return getPartitionsDigest(true);
  }

  public String getPartitionsDigest(boolean withPred) {
    // Null yields "", which getQualifiedName skips. Otherwise up to 10 names are joined; when more
    // exist, "..." and the hex of the canonized whole-list string follow so lists with equal heads
    // still differ. With 12 partitions the digest is 10 names, "...", a hex value, then "(12) ".
    // An empty list gives "(0) ".
    if (qualifiedPartitions != null) {
        StringBuilder sb = new StringBuilder();
        int n = qualifiedPartitions.size() > MAX_PARTITION_FOR_DIGEST ? MAX_PARTITION_FOR_DIGEST
                : qualifiedPartitions.size();
        for (int i = 0; i < n; i++) {
            RelOptPartition p = qualifiedPartitions.get(i);
            sb.append(withPred ? p.getQaulifiedName() : p.getQualifiedNameWithoutPred());
            if (i < n - 1) {
                sb.append(",");
            }
        }

        if (n < qualifiedPartitions.size()) {
            sb.append("...");

            long digest = canonizer.canonize(qualifiedPartitions.toString());

            sb.append(Long.toHexString(digest));
        }

        sb.append("(");
        sb.append(qualifiedPartitions.size());
        sb.append(") ");
        return sb.toString();
    }
    return "";
  }

  public String getDigestOfClusterWithoutPred() {
    // Drops the sorted-column predicates so canMerge can match tables that differ only in them.
    StringBuilder sb = new StringBuilder();
    if (tableClusteredByInfo != null) {
      sb.append(canonizer.canonize(tableClusteredByInfo.toString()));
    }
    return sb.toString();
  }

  /**
   * Canonized cluster info followed by the predicate map in brackets; empty when both are null.
   */
  public String getDigestOfCluster() {
    StringBuilder sb = new StringBuilder();
    if (tableClusteredByInfo != null) {
      sb.append(canonizer.canonize(tableClusteredByInfo.toString()));
    }
    if (tableSortedColumnPred != null) {
      sb.append("[").append(tableSortedColumnPred.toString()).append("]");
    }
    return sb.toString();
  }

  public String getDigestOfColumn() {
    // Lists up to 10 projected names in project order, then "..." if truncated, the count, and the
    // set of original indexes. For projects [3, 0] over columns c0..c3 this gives "c3,c0(2) {0,
    // 3}", so the bit set also tells apart projections whose names are cut off.
    StringBuilder sb = new StringBuilder();
    int n = projects.size() > MAX_PARTITION_FOR_DIGEST ? MAX_PARTITION_FOR_DIGEST : projects.size();
    for (int i = 0; i < n; i++) {
      sb.append(table.getFieldName(projects.get(i)));
      if (i < n - 1) {
        sb.append(",");
      }
    }

    if (n < projects.size()) {
      sb.append("...");
    }

    sb.append("(");
    sb.append(projects.size());
    sb.append(") ");
    if (projects.size()>0) {
      ImmutableBitSet.Builder bs = ImmutableBitSet.builder();
      for(Integer index: projects){
        bs.set(index);
      }
      sb.append(bs.build().toString());
    }

    return sb.toString();
  }

  /**
   * During Optimize phase of {@link RelNode}'s each transformation, digest describe
   * different information of RelNode:
   * <ol><li>For {@link org.apache.calcite.rel.convert.TraitMatchingRule}, trait('s string) is used for matching.</li>
   *     <li>For recursive cost compute, digest describe equivalence of RelNode,
   *              'equals' is used for comparison</li>
   * </ol>
   */
  @Override
  public List<String> getQualifiedName() {
    // Parts are added in a fixed order: name, partition digest if any, column digest, cluster
    // digest if any, then a trait string. Because the trait string comes from the required traits,
    // copies with different traits get different qualified names.
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    builder.add(name);
    String digestOfQualifiedPartition = getDigestOfQualifiedPartition();
    if (!digestOfQualifiedPartition.isEmpty()) {
      builder.add(digestOfQualifiedPartition);
    }
    builder.add(getDigestOfColumn());
    String cluster = getDigestOfCluster();
    if (!cluster.isEmpty()) {
        builder.add(cluster);
    }
    // The collation text appears only when it has fields, and the distribution only when not ANY;
    // "[]." marks an empty collation ahead of a distribution.
    String traitString = "";
    RelCollation collation = getCollationList().get(0);
    if (!collation.getFieldCollations().isEmpty()) {
      traitString = collation.toString();
    }
    RelDistribution distribution = getDistribution();
    if (distribution.getType() != RelDistribution.Type.ANY) {
      if (Strings.isNullOrEmpty(traitString)) {
        traitString = "[]." + distribution.toString();
      }
      else {
        traitString = traitString + "." + distribution.toString();
      }
    }
    if (!Strings.isNullOrEmpty(traitString)) {
      builder.add(traitString);
    }
    return builder.build();
  }

  public List<RelOptPartition> getQualifiedPartitions() {
    return qualifiedPartitions;
  }

  @Override
  public RelDistribution getDistribution() {
    // Returns the required distribution from construction, not the storage-derived one from
    // getInternalDistribution.
    return distribution;
  }

  @Override
  public List<RelCollation> getCollationList() {
    return ImmutableList.of(collation);
  }
  
  public RelDistribution getInternalDistribution() {
    // A null field means recomputeTraits has not run; after it runs the field is non-null, so
    // later calls return at once.
    if (internalDistribution == null) {
      recomputeTraits();
    }
    return internalDistribution;
  }

  public List<RelCollation> getInternalCollationList() {
    if (internalCollation == null) {
      recomputeTraits();
    }

    return ImmutableList.of(internalCollation);
  }

  public  RelDistribution getOriginalDistribution() {
    // recomputeTraits returns before setting the original traits when a partitioned table does not
    // have exactly one qualified partition, so the result then remains null.
    if (originalDistribution == null) {
        recomputeTraits();
    }
    return originalDistribution;
  }

  public List<RelCollation> getOriginalCollationList() {
    if (originalCollation == null) {
      recomputeTraits();
    }

    return ImmutableList.of(originalCollation);
  }

    private void recomputeTraits() {
        // The internal distribution is set first below, so a second call, even after an early
        // return, stops here.
        if (internalDistribution != null) {
            assert (internalCollation != null);
            return;
        }

        // Defaults that remain when a partitioned table has no single qualified partition, since
        // traits are read from one partition only.
        internalDistribution = OdpsRelDistributions.ANY;
        internalCollation = OdpsRelCollations.EMPTY;

        RelTraitSet traitSet;
        if (!table.isPartitioned()) {
            RelDistribution distribution = table.getDistribution();
            // A range layout gets its key ranges from the bucket ranges of the cluster info, which
            // can be a pruned subset of the table's buckets.
            if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED && getTableClusteredByInfo() != null) {
                List<KeyRange> boundaries = computeBoundaryList(getTableClusteredByInfo());
                distribution = OdpsRelDistributions.range(distribution.getKeys(), boundaries);
            }
            traitSet = RelTraitSet.createEmpty().plus(distribution).plus(table.getCollation());
        } else {
            // Null or multiple qualified partitions give no usable single-partition layout, so the
            // ANY and EMPTY defaults stay.
            if (qualifiedPartitions == null || qualifiedPartitions.size() != 1) {
                return;
            }

            RelOptPartition partition = qualifiedPartitions.get(0);

            RelDistribution distribution = partition.getDistribution();
            if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED && partition.getClusteredBy() != null) {
                List<KeyRange> boundaries = computeBoundaryList(partition.getClusteredBy());
                distribution = OdpsRelDistributions.range(distribution.getKeys(), boundaries);
            }

            traitSet = RelTraitSet.createEmpty().plus(distribution).plus(partition.getCollation());
        }

        // Storage traits use original column indexes; applying mapping rewrites them in terms of
        // projected positions.
        traitSet = RelTraitSetUtil.apply(traitSet, mapping);
        internalDistribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
        internalCollation = traitSet.getTrait(RelCollationTraitDef.INSTANCE);
        // Snapshot taken before the leading-constant stripping below.
        originalDistribution = internalDistribution;
        originalCollation = internalCollation;

        List<Comparable> leadingConstClusterKeys = getLeadingConstClusterKeys();

        if (leadingConstClusterKeys == null) return;

        // Example: range keys (a, b, c) with sorted-column predicates a = 1 and b = 2 give
        // constants [1, 2]; the range collation keeps only c, the boundaries drop those two
        // leading values, and the internal collation drops its first two fields too. The cast
        // holds because only a range distribution yields a non-empty list.
        if (!leadingConstClusterKeys.isEmpty()) {
            RelCollation relCollation = ((RelRangeDistribution)internalDistribution).getCollation();
            List<RelFieldCollation> fieldCollations = relCollation.getFieldCollations().subList(leadingConstClusterKeys.size(), relCollation.getFieldCollations().size());
            RelCollation newRangeCollation = OdpsRelCollations.of(OdpsRelFieldCollation.convert(fieldCollations));

            //partitions and ranges maybe skip some partitions and ranges
            List<ClusteredByDesc.KeyRange> newBoundaryList = AlignUtil.boundaryListStripeConstantKeys(((RelRangeDistribution) internalDistribution), leadingConstClusterKeys);
            internalDistribution = OdpsRelDistributions.range(newRangeCollation, newBoundaryList, true);

            // Slicing by the same count is valid because getLeadingConstClusterKeys already
            // checked that the internal collation satisfies the range collation.
            fieldCollations = internalCollation.getFieldCollations().subList(leadingConstClusterKeys.size(), internalCollation.getFieldCollations().size());
            internalCollation = OdpsRelCollations.of(OdpsRelFieldCollation.convert(fieldCollations));
        }
    }

    /**
     * Returns literal values for the longest leading run of range keys that the sorted-column
     * predicates fix with an equality. It returns empty for a non-range distribution, or when the
     * internal collation does not satisfy the range collation.
     */
    private List<Comparable> getLeadingConstClusterKeys() {
        List<Comparable> leadingConstClusterKeys = new ArrayList<>();
        if (internalDistribution.getType() != RelDistribution.Type.RANGE_DISTRIBUTED) {
            return leadingConstClusterKeys;
        }

        RelRangeDistribution rangeDistribution = (RelRangeDistribution)internalDistribution;
        if (!internalCollation.satisfies(rangeDistribution.getCollation())) {
            return leadingConstClusterKeys;
        }

        //select the leading constant cluster keys
        Map<Integer, RexNode> rangeFilter = null;
        // A partitioned table reads the predicates only when exactly one partition qualifies;
        // otherwise rangeFilter stays null and the result is empty.
        if (getTable().isPartitioned()) {
            if (getQualifiedPartitions() != null && getQualifiedPartitions().size() == 1) {
                RelOptPartition partition = getQualifiedPartitions().get(0);
                rangeFilter = partition.getSortedColumnPred();
            }
        } else {
            rangeFilter = getTableSortedColumnPred();
        }

        if (rangeFilter != null) {
            //should optimize for the last
            int size = rangeDistribution.getKeys().size();
            // Stopping before the last key means at least one key always remains after stripping.
            for (int i = 0; i < size - 1; ++i) {
                int key = rangeDistribution.getKeys().get(i);
                RexNode rexNode = rangeFilter.get(key);
                if (rexNode == null || !(rexNode instanceof RexCall)) {
                    break;
                }
                RexCall rexCall = (RexCall) rexNode;
                if (rexCall.getKind() != SqlKind.EQUALS) {
                    break;
                }

                // Only the form column = literal counts; literal = column, or any other operand
                // shape, ends the run.
                if (rexCall.getOperands().get(0) instanceof RexInputRef && rexCall.getOperands().get(1) instanceof RexLiteral) {
                    Comparable constant = (Comparable) OdpsRelOptUtils.getJavaLiteral(rexCall.getOperands().get(1));
                    leadingConstClusterKeys.add(constant);
                } else {
                    break;
                }
            }
        }

        return leadingConstClusterKeys;
    }

    /**
     * Turns a range cluster's buckets into one KeyRange per bucket, in bucket order; null when
     * there are no buckets.
     */
    private List<KeyRange> computeBoundaryList(ClusteredByDesc clusteredByDesc) {
        //must be a range partition
        assert clusteredByDesc.getClusterType() == Cluster.ClusterType.RANGE;
        List<KeyRange> boundaries = clusteredByDesc.getBuckets() == null ? null
                : clusteredByDesc.getBuckets().stream().map(ClusteredByDesc.BucketInfo::getRange).collect(Collectors.toList());
        return boundaries;
    }

  /**
   * Build a trait for specified cluster
   * 
   * @param cluster
   *          Cluster of the target partition
   * @param retTableDistributionIfNewPartition
   * @return combination of distribution and collation
   */
  public Pair<RelDistribution, RelCollation> getTraitForOnePartition(
      Cluster cluster, boolean retTableDistributionIfNewPartition) {
    // If the partition is new (doesn't have any trait information),
    // return its table's trait.
    Pair<RelDistribution, RelCollation> pair = Pair
        .of(OdpsRelDistributions.ANY, OdpsRelCollations.EMPTY);

    // A partition with no cluster, or type NONE, is treated as new and can take the table's traits
    // when the flag is set.
    if (cluster == null || cluster.getClusterType() == Cluster.ClusterType.NONE) {
      if (retTableDistributionIfNewPartition) {
        return Pair.of(table.getDistribution(), table.getCollation());
      }
      return pair;
    }

    if (!ClusterUtils.isValidCluster(cluster)) {
      return pair;
    }

    // Step1: check whether all clustered by keys are contained in projects and
    // get their index in target project list
    boolean allClusteredByKeysInProject = true;
    List<Integer> bucketKeys = new ArrayList<Integer>();
    for (Key key : cluster.getClusterKeys()) {
      // if not found, will return -1
      Integer tmpColNum = projects.indexOf(key.getColumnIndex());
      if (tmpColNum == -1) {
        allClusteredByKeysInProject = false;
        break;
      }

      //
      // consider this: t1 CLUSTERED BY (c1 DESC)
      // for a filter: c1 > value, only following task for this input is needed
      // then tab merge (constant folding) will transforms c1 > value to c1<=value
      // when optimization, trait of t1 : RANGE(-1) with DESC, which means, apply
      // CodeGenUtils.reverseOf(-1) and compare with value
      //

      if (cluster.getClusterType() == Cluster.ClusterType.RANGE && !key.getAsc())
      {
        // Descending range keys are stored as -position - 1 so they stay distinct from ascending
        // ones and remain reversible: position 2 becomes -3.
        tmpColNum = -tmpColNum - 1;
      }

      bucketKeys.add(tmpColNum);
    }

    // Step2: check sorted keys are in target if clustered is true
    boolean allSortedByKeysInProject = allClusteredByKeysInProject;
    List<OdpsRelFieldCollation> fieldCollations = new ArrayList<OdpsRelFieldCollation>();
    if (cluster.getSortKeys() != null) {
      for (Key key : cluster.getSortKeys()) {
        Integer orderCol = projects.indexOf(key.getColumnIndex());
        if (orderCol == -1) {
          allSortedByKeysInProject = false;
          break;
        }
        Direction direction = key.getAsc() ? Direction.ASCENDING
            : Direction.DESCENDING;
        fieldCollations.add(new OdpsRelFieldCollation(orderCol, direction));
      }
    }

    // Step3: build distribution and collation
    RelDistribution tmpDistribution = OdpsRelDistributions.ANY;
    RelCollation tmpCollation = OdpsRelCollations.EMPTY;
    // Range clusters get bucket key ranges as boundaries, or null when none can be made; hash
    // clusters use the bucket count and hasher; any other type keeps ANY.
    if (allClusteredByKeysInProject) {
      if (cluster.getClusterType() == Cluster.ClusterType.RANGE) {
        ClusteredByDesc desc = ClusteredByDesc.create(cluster);
        List<KeyRange> boundaries = desc == null? null
                : desc.getBuckets() == null ? null
                : desc.getBuckets()
                .stream()
                .map(BucketInfo::getRange).collect(Collectors.toList());

        tmpDistribution = OdpsRelDistributions.range(bucketKeys, boundaries);
      } else if (cluster.getClusterType() == Cluster.ClusterType.HASH) {
        assert (!bucketKeys.isEmpty());
        tmpDistribution = OdpsRelDistributions.hash(
                bucketKeys, cluster.getNumberOfBuckets(), false,
                cluster.getHasher());
      }
    }
    // The collation is all or nothing: if any sort key is unprojected, even a projected leading
    // prefix is not used.
    if (allSortedByKeysInProject && !fieldCollations.isEmpty()) {
      tmpCollation = OdpsRelCollations.of(fieldCollations);
    }
    return Pair.of(tmpDistribution, tmpCollation);
  }

  public static RelOptTable create(OdpsRelContext context, RelOptSchema schema, OdpsTable table,
                                   List<Integer> projects,
                                   List<RelOptPartition> qualifiedPartitions,
                                   List<RexNode> partitionPreds,
                                   Map<Integer,RexNode> sortedColumnPredicates,
                                   RelDataTypeFactory typeFactory, String id,
                                   ClusteredByDesc clusteredByInfos) {
    // Traits start as ANY and EMPTY through the shorter constructor.
    return new OdpsRelOptTable(context, schema, table, projects, qualifiedPartitions, partitionPreds, sortedColumnPredicates, typeFactory, id, clusteredByInfos);
  }

    public static RelOptTable create(OdpsRelContext context, RelOptSchema schema, OdpsTable table,
                                   List<Integer> projects,
                                   List<RelOptPartition> qualifiedPartitions,
                                   List<RexNode> partitionPreds,
                                   Map<Integer,RexNode> sortedColumnPredicates,
                                   RelDataTypeFactory typeFactory, String id,
                                   ClusteredByDesc clusteredByInfos,
                                   RelDistribution distribution, RelCollation collation) {
        // Takes required traits directly; the javadoc on mapping notes they must already be in
        // internal indexes.
        return new OdpsRelOptTable(context, schema, table, projects, qualifiedPartitions, partitionPreds, sortedColumnPredicates, typeFactory, id, clusteredByInfos, distribution, collation);
    }

  /**
   * Construct a RelOptTable for a full table scan (without partition pruning,
   * projection and partition predicates involved)
   * 
   * @param schema
   * @param table
   * @return RelOptTable
   */
  public static RelOptTable create(OdpsRelContext context, RelOptSchema schema, OdpsTable table,
                                   RelDataTypeFactory typeFactory, String opId) {
      // With hasRid, column 0 is left out: 4 columns give projects [1, 2, 3], without it [0, 1, 2,
      // 3]. Partitions, predicates and cluster info are null, meaning nothing is known to be
      // pruned.
      ImmutableBitSet projects = table.hasRid? ImmutableBitSet.range(1, table.numColumns()) : ImmutableBitSet.range(table.numColumns());
    return new OdpsRelOptTable(context,
        schema,
        table,
        projects.toList(), null, null, null, typeFactory, opId, null);
  }

  public static OdpsRelOptTable create(OdpsRelOptTable table, List<RelOptPartition> qualifiedPartitions, List<RexNode> partitionPreds,
                                       ClusteredByDesc tableClusteredByInfos) {
    // Keeps the projection and sorted-column predicates but resets traits to ANY and EMPTY and
    // drops aligned bucket ranges.
    return new OdpsRelOptTable(table.context, table.schema, table.table, table.projects, qualifiedPartitions, partitionPreds, table.tableSortedColumnPred, table.typeFactory, table.id, tableClusteredByInfos);
  }

  public OdpsRelOptTable copy(List<RelOptPartition> qualifiedPartitions, List<RexNode> partitionPreds, ClusteredByDesc tableClusteredByInfos,
          RelDistribution distribution, RelCollation collation) {
    // Same projection and sorted-column predicates with new partitions, predicates, cluster info
    // and traits; aligned bucket ranges are not carried over.
    return new OdpsRelOptTable(context, schema, table, projects, qualifiedPartitions, partitionPreds,
            tableSortedColumnPred, typeFactory, id, tableClusteredByInfos, distribution, collation);
  }

  public static OdpsRelOptTable create(OdpsRelOptTable table,
                                       List<RelOptPartition> partitions,
                                       Map<Integer, RexNode> tableSortedColumnPreds) {
    // Replaces partitions and table sorted-column predicates, keeping partition predicates and
    // cluster info; traits reset to ANY and EMPTY.
    return new OdpsRelOptTable(table.context, table.schema, table.table, table.projects, partitions,
            table.partitionPreds, tableSortedColumnPreds, table.typeFactory, table.id, table.tableClusteredByInfo);
  }

  public OdpsRelOptTable copy(RelDistribution distribution, RelCollation collation) {
    // Only the required traits change; aligned bucket ranges are dropped.
    return new OdpsRelOptTable(context, schema, table, projects, getQualifiedPartitions(), partitionPreds,
            getTableSortedColumnPred(), typeFactory, id, tableClusteredByInfo, distribution, collation);
  }

  /**
   * Reshapes this table's range layout to match a target range distribution. When the target
   * already has boundaries, it copies with the target traits and maps each target range to the
   * bucket ids holding its ends. Otherwise it builds boundaries on the target's key prefix from
   * this table's buckets. It returns null when the cluster cannot align. Assertions require range
   * distributions on both sides.
   */
  public  OdpsRelOptTable copyAligned(RelDistribution distribution, RelCollation collation) {
    assert distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED;
    assert getInternalDistribution().getType() == RelDistribution.Type.RANGE_DISTRIBUTED;

    RelRangeDistribution srcDist = (RelRangeDistribution) getInternalDistribution();
    RelRangeDistribution dstDist = (RelRangeDistribution) distribution;
    List<KeyRange> boundaryList = new ArrayList<>();
    List<Pair<Integer, Integer>> bucketRangeList = new ArrayList<>();
    Cluster cluster = null;
    long rowCount = 0, tableSize = 0;  //should always use pruned rowCount, tableSize
    // The config value is in MB and a negative value means unset; 256 MB becomes 268,435,456 bytes
    // after the scaling below.
    long bucketSize = context.getConfig().getUserSplitSize();
    if (bucketSize < 0) {
        bucketSize = Long.parseLong("256");
    }
    // configured split size is in MB
    bucketSize *= (1024 * 1024);

    List<BucketInfo> buckets = null;
    double prunedRatio = 1.0;
    // Assertions allow only one qualified partition. Its size and record count are scaled by the
    // cluster info's pruned ratio: 10 GB at ratio 0.5 counts as 5 GB. With zero partitions,
    // buckets stay null and both counts stay 0.
    if (table.isPartitioned()) {
        //only 1 partitions is truly supported now
        assert qualifiedPartitions != null;
        if (qualifiedPartitions.size() > 0) {
            assert qualifiedPartitions.size() == 1;
            RelOptPartition partition = qualifiedPartitions.get(0);
            Partition p = partition.getPartition().getInnerPartition();
            cluster = p.getCluster();
            // Pruned cluster info wins; otherwise all buckets of the stored cluster are used and
            // the ratio stays 1.0.
            if (partition.getClusteredBy() != null) {
                buckets = partition.getClusteredBy().getBuckets();
                prunedRatio = partition.getClusteredBy().getPrunedRatio();
            } else if (cluster.getBuckets() != null) {
                buckets = cluster.getBuckets().stream().map(b -> ClusteredByDesc.BucketInfo.create(b)).collect(Collectors.toList());
            }
            //should always use pruned rowCount, tableSize
            tableSize = (long) (p.getSize()* prunedRatio);
            rowCount = (long) (p.getMetaData().getRecordNumber() * prunedRatio);
        }
    } else {
        // The non-partitioned path follows the same rule, with the table's own cluster, size and
        // record count.
        cluster = table.getCluster();
        if (getTableClusteredByInfo() != null) {
            buckets = getTableClusteredByInfo().getBuckets();
            prunedRatio = getTableClusteredByInfo().getPrunedRatio();
        } else if (cluster.getBuckets() != null) {
            buckets = cluster.getBuckets().stream().map(b -> ClusteredByDesc.BucketInfo.create(b)).collect(Collectors.toList());
        }
        tableSize = (long)(table.getSize() * prunedRatio);
        //should always use pruned rowCount, tableSize
        rowCount = (long)(table.getTableInternal().getMetaData().getRecordNumber() * prunedRatio);
    }

    //not last stage
    if (dstDist.getBoundaryList() != null) {
        // The copy keeps the target traits as they are; only the bucket ranges are computed here.
        OdpsRelOptTable table =  copy(distribution, collation);
        if (dstDist.getBoundaryList().size() > 0) {
            List<KeyInfo> keyInfos = new ArrayList<>();
            // One KeyInfo per target order flag, carrying the direction and column index 0, for
            // the bucket lookup.
            dstDist.getOrders().forEach(b -> keyInfos.add(new KeyInfo(0, b.booleanValue())));
            for(KeyRange range: dstDist.getBoundaryList()) {
                int lowerBucketId = -1;
                int upperBucketId = -1;
                // An EMPTY range maps to (-1, -1), which matches no bucket.
                if (range != ClusteredByDesc.KeyRange.EMPTY) {
                    lowerBucketId = AlignUtil.findBucketIdByValue(buckets, range.getLower(), keyInfos);
                    upperBucketId = AlignUtil.findBucketIdByValue(buckets, range.getUpper(), keyInfos);
                }
                bucketRangeList.add(Pair.of(lowerBucketId, upperBucketId));
            }
            table.alignedBucketRanges = bucketRangeList;
        }

        return table;
    }

    int newKeySize = dstDist.getKeys().size();
    // The aligned boundary list is built only when there is more than one bucket; a single bucket
    // takes the prefix-truncation branch below.
    if (buckets != null && buckets.size() > 1) {
        assert srcDist.getCollation().satisfies(dstDist.getCollation());
        assert getInternalCollationList().get(0).satisfies(collation);

        //adjust expectedBuckets according to table size
        int expectedBuckets = (int)Math.max(buckets.size(), tableSize / bucketSize);
        long tuplesPerBucket = rowCount / expectedBuckets;

        List<Integer> bucketIds = buckets.stream().map(b -> b.getIndexId()).collect(Collectors.toList());
        Cluster.BucketBoundaryList bucketBoundaryList = cluster.getAlignedBucketBoundary(newKeySize, tuplesPerBucket, bucketIds);
        if (bucketBoundaryList.boundaryList == null || bucketBoundaryList.boundaryList.isEmpty()) {
            //cannot be aligned
            return null;
        }
        int size = bucketBoundaryList.boundaryList.size();
        assert size >= 2;
        // Consecutive boundaries form ranges, n boundaries giving n - 1 ranges. Lower ends are
        // inclusive and only the last upper end is: [100, 200, 300] becomes [100, 200) and [200,
        // 300].
        for (int i = 1; i < size; i++) {
            Cluster.BucketBoundary lowerBound = bucketBoundaryList.boundaryList.get(i-1);
            Cluster.BucketBoundary upperBound = bucketBoundaryList.boundaryList.get(i);
            //build the bucketRangeList here, which leads to distribution, collation key shorten
            //consider the range partition (b0, b1) belong to bucket boundaries [100, 200, 300],
            //this partition can be in multiple boundaries, [100, 200), [200, 300) for example
            bucketRangeList.add(Pair.of(lowerBound.bucketId, upperBound.bucketId));
            boundaryList.add(new ClusteredByDesc.KeyRange(Lists.newArrayList(lowerBound.boundaryValues), Lists.newArrayList(upperBound.boundaryValues), true, (i == (size -1))));
        }
    } else if (buckets != null) {
        // all partition with specific boundary, just create partition
        assert buckets.size() <=  srcDist.getBoundaryList().size() && buckets.size() <= 1;

        // Each range is cut to the first newKeySize values and pairs its bucket id with itself.
        for(BucketInfo bucketInfo: buckets) {
            KeyRange range = bucketInfo.getRange();
            // just cut the prefix keys
            KeyRange newRange = new KeyRange(Lists.newArrayList(range.getLower().subList(0, newKeySize)),
                    Lists.newArrayList(range.getUpper().subList(0, newKeySize)),
                    range.includeLower(),
                    range.includeUpper());

            boundaryList.add(newRange);
            int bucketId = bucketInfo.getIndexId();
            bucketRangeList.add(Pair.of(bucketId, bucketId));
        }
    }

    // With null buckets both lists are empty, so the distribution has no boundaries and no bucket
    // ranges.
    RelDistribution newDist = OdpsRelDistributions.range(dstDist.getCollation(), boundaryList, dstDist.getEquivalents());
    return new OdpsRelOptTable(context, schema, table, projects, qualifiedPartitions, partitionPreds, tableSortedColumnPred, typeFactory, id, tableClusteredByInfo, newDist, collation, bucketRangeList);
  }

  public List<Pair<Integer, Integer>> getAlignedBucketRanges() {
        return alignedBucketRanges;
  }

  public double getRowCount() {
    // -1 marks the uncomputed state; once computed, the value is kept for this instance.
    if (rowCount < 0) {
        rowCount = getRowCountInternal();
    }
    return rowCount;
  }

  private double getRowCountInternal() {
    OdpsTable table = getTable();
    try {
      com.aliyun.odps.compiler.meta.Table t = null;
      // In-memory tables skip the stored table and use a cached row count if one exists; otherwise
      // 2E09 is used as a placeholder.
      if (!table.isMemory()) {
        t = table.getTableInternal();
      }
      if (t == null) {
        if (table.isMemory()) {
          Cache cache = MetaManagerWrapper.getInstance().getOdps().getCaches().get(table.getName());
          if ((cache != null) && (cache.getRowCount() != null)) {
            return cache.getRowCount();
          }
        }
        return 2E09;
      }

      // The range pruning ratio with null partitions scales the whole-table estimate, and ceil
      // keeps it a whole number.
      if (!table.isPartitioned()) {
        // Non-partitioned table
        return StrictMath.ceil(inferRowCount(t, table) * OdpsStatsUtils.getRangePruningRatio(this, null));
      }

      // Partitioned table
      if (context.getConfig().useRowCount()) {
        return deduceByRecordNumber(t);
      }
      return deduceBySize(t);
    } catch (MetaException e) {
      // In strict mode metadata errors stop optimization; otherwise the 2E09 placeholder is used.
      LOG.error(e);
      if (MetaManagerWrapper.getInstance().isStrictMode()) {
        throw new RuntimeException("Odps-Optimizer Get MetaData Error : "
                                   + StringUtils.stringifyException(e));
      }

      return 2E09;
    }
  }

  /**
   * Estimates a partitioned table's rows from a sample of qualified partitions. Null partitions
   * give 2E09 per existing partition, and an empty list gives 0. Sampled partitions with positive
   * scaled row counts are valid; none valid falls back to deduceBySize, and partial validity
   * extrapolates from sizes. The sample total is then scaled to all qualified partitions.
   */
  private double deduceByRecordNumber(Table t) {
    if (qualifiedPartitions == null) {
      double partitionCount = 0;
      Iterator<Partition> it = t.getPartitions().iterator();
      while (it.hasNext()) {
        ++partitionCount;
        it.next();
      }

      // No partition pruning information, use a dummy rowcount per partition
      return 2E09 * partitionCount;
    }

    if (qualifiedPartitions.isEmpty()) {
      return 0.0d;
    }

    // The sample comes from getPartitions4Deduce with argument 8, and its specs are requested
    // together before the loop reads each partition.
    List<RelOptPartition> probePartitions = OdpsRelOptUtils
        .getPartitions4Deduce(getQualifiedPartitions(), 8);
    batchLoadPartitions(probePartitions.stream().map(p -> p.getPartitionSpec()).collect(Collectors.toList()));

    // Track total probe rowcount from probePartitions
    double totalProbeRowCount = 0.0d;

    // Track total probe size and valid probe partitions only when not all probe partitions have file size read from pangu
    double totalProbeSize=0.0;
    double totalValidProbeSize=0;
    double totalValidProbeRowCount = 0;

    int validPartCnt=0;
    // The size flag is true only for OFFLINE tables and is passed to every partition getSize call
    // below.
    boolean getPanguByteNumber = table.getTableInternal().getCategory()==com.aliyun.odps.compiler.meta.Table.Category.OFFLINE;
    for (RelOptPartition p : probePartitions) {
      double rangePruningRatio = OdpsStatsUtils.getRangePruningRatio(this, ImmutableList.of(p));
      double rowCount = p.getPartition().getRowCount() * rangePruningRatio;
      double size = p.getPartition().getSize(getPanguByteNumber) * rangePruningRatio;

      // Calculate total probe rowcount
      if (rowCount > 0d) {
        // Track valid rowcount and valid file size if file size is available
        // This is for estimating rowcount from file size
        validPartCnt++;
        totalValidProbeRowCount += rowCount;
        totalValidProbeSize += size;
      }
      totalProbeSize += size;
    }

    // No valid rowcount found
    if(validPartCnt == 0){
      return deduceBySize(t);

    }else if(validPartCnt == probePartitions.size()){
      // All probe partitions have valid rowcounts
      totalProbeRowCount = totalValidProbeRowCount;
    }else {
      // Only partial probe partitions have valid rowcounts. Estimation rowcount from probe size
      if(totalValidProbeSize != 0.0d) {
        // Example: sample sizes 100, 100 and 200 MB with row counts 1000, 1000 and 0 give 2000
        // valid rows over 200 MB, so 400 MB total is estimated at 4000 rows.
        totalProbeRowCount = totalProbeSize * totalValidProbeRowCount / totalValidProbeSize;
      }else{
        // Both valid rowcounts and valid file sizes are not available. Get dummy rowcount.
        return 2E09 * qualifiedPartitions.size();
      }
    }


    // Deduce to all valid partitions
    if (qualifiedPartitions.size() > probePartitions.size()) {
      if(totalProbeRowCount == 0.0d){
        return 2E09 * qualifiedPartitions.size();
      }else{
        return StrictMath.ceil(qualifiedPartitions.size() * totalProbeRowCount / probePartitions.size());
      }
    } else {
      return StrictMath.ceil(totalProbeRowCount);
    }
  }

  /**
   * Divides ten times the on-disk size by the average row size. Example: 1,000,000,000 bytes and a
   * row size of 100 give 100,000,000 rows. With no usable size or row size it uses 2E09 per
   * partition, counting all partitions when pruning data is null.
   */
  private double deduceBySize(Table t) {
    final int TABLE_SIZE_RATIO = 10;
    double size = getSize();
    double avgRowSize = getAvgRowSize();
    if (size >= 0 && avgRowSize > 0) {
      double sizeInMemory = size * TABLE_SIZE_RATIO;

      return StrictMath.ceil(sizeInMemory / avgRowSize);
    }
    double partitionCount = 0;
    if (qualifiedPartitions == null) {
      for (Partition p : t.getPartitions()) {
        ++partitionCount;
      }
    } else {
      partitionCount = qualifiedPartitions.size();
    }

    // If average row size not available to infer rowcount, use dummy value
    return 2E09 * partitionCount;
  }

  public double getAvgRowSize() {
    // Cached like row count: -1 marks the uncomputed state.
    if(avgRowSize < 0){
      avgRowSize = getAvgRowSizeInternal();
    }
    return avgRowSize;
  }

  /**
   * Passes the specs to OdpsTable.getPartitions together so later per-partition reads have them.
   */
  public void batchLoadPartitions(List<PartitionSpec> partSpecs) {
    table.getPartitions(partSpecs);
  }

  /**
   * A value already on the OdpsTable wins, and results computed here are written back to it, so
   * other instances over the same OdpsTable reuse them. The default from column types is used when
   * record-number statistics are off, when metadata is missing, or when MetaException is thrown.
   */
  private double getAvgRowSizeInternal() {
    if (table.getAvgRowSize() >= 0) {
      return table.getAvgRowSize();
    }

    final int TABLE_SIZE_RATIO = 10;
    double defaultRowSize = OdpsStatsUtils.getDefaultRowSize(table.getDataTypes());
    try {
      if (!context.getConfig().useRowCount()) {
        return defaultRowSize;
      }

      com.aliyun.odps.compiler.meta.Table t = table.getTableInternal();
      if (t == null) {
        table.setAvgRowSize(defaultRowSize);
        return defaultRowSize;
      }
      if (table.isPartitioned()) {
        List<RelOptPartition> probePartitions = null;
        if(qualifiedPartitions != null) {
          // All partitions pruned returns 1.0 without storing it on the table.
          if (qualifiedPartitions.isEmpty()) {
            return 1.0D;
          }
          // Unlike row counting, every qualified partition is probed here, not a sample.
          probePartitions = getQualifiedPartitions();
          batchLoadPartitions(probePartitions.stream()
                                  .map(p -> p.getPartitionSpec())
                                  .collect(Collectors.toList()));
        }else{
          // Without pruning information only the first 8 partitions are probed.
          List<Partition> parts = Lists.newArrayList(t.getPartitions());
          if (parts.size() > 8) {
            parts = parts.subList(0, 8);
          }
          batchLoadPartitions(parts.stream().map(p -> p.getPartitionSpec()).collect(Collectors.toList()));
          probePartitions = OdpsRelOptUtils.convertRelOptPartitions(this, parts);
        }
        boolean getPanguByteNumber = table.getTableInternal().getCategory()==com.aliyun.odps.compiler.meta.Table.Category.OFFLINE;
        // The first partition with a positive record number decides. Example: 50,000,000 bytes ×
        // 10 over 1,000,000 rows gives 500.
        for (RelOptPartition p : probePartitions) {
          Partition part = p.getPartition().getInnerPartition();
          MetaData metaData = part.getMetaData();
          Long rowCount = -1L;
          if (metaData != null) {
            rowCount = metaData.getRecordNumber();
          }
          if (rowCount == null || rowCount <= 0) {
            continue;
          }

          double fileSize = p.getPartition().getSize(getPanguByteNumber);
          double sizeInMemory = fileSize * TABLE_SIZE_RATIO;
          double avgRowSize = StrictMath.ceil(sizeInMemory / rowCount);

          StringBuilder logInfo = new StringBuilder();
          logInfo.append("get the credibale avgRowSize for " ).append(t.getProject()).append(".").append(t.getName()).append(" from partition ").append(part.getPartSpecStr());
          LOG.info(logInfo.toString());

          table.setAvgRowSize(avgRowSize);
          return avgRowSize;
        }

        // No probed partition had a positive record number, so the type-based default is stored
        // and returned.
        table.setAvgRowSize(defaultRowSize);
        return defaultRowSize;
      } else {
        // treat recordNumber <= 0 as invalid
        Long rowCount = t.getMetaData().getRecordNumber();
        if (rowCount != null && rowCount > 0) {
          double fileSize = table.getSize();
          double sizeInMemory = fileSize * TABLE_SIZE_RATIO;
          double avgRowSize = StrictMath.ceil(sizeInMemory / rowCount);

          table.setAvgRowSize(avgRowSize);
          return avgRowSize;
        } else {
          table.setAvgRowSize(defaultRowSize);
          return defaultRowSize;
        }
      }
    } catch (MetaException e) {
      table.setAvgRowSize(defaultRowSize);
      return defaultRowSize;
    }
  }

  /**
   * Null when there is no pruning information; otherwise the inner partitions in qualified order,
   * which getColStats passes to the statistics batch call.
   */
  public List<Partition> getPartitions() {
    if (qualifiedPartitions == null) {
      return null;
    }

    List<Partition> ret = Lists.newArrayList();
    for (RelOptPartition p : qualifiedPartitions) {
      ret.add(p.getPartition().getInnerPartition());
    }

    return ret;
  }

  /**
   * Uses the positive record number when enabled; otherwise ten times the size over getAvgRowSize.
   * A negative size gives the 2E09 placeholder.
   */
  private double inferRowCount(com.aliyun.odps.compiler.meta.Table t, OdpsTable table)
      throws MetaException {
    if (context.getConfig().useRowCount()) {
      // treat recordNumber <= 0 as invalid
      Long recordNumber = t.getMetaData().getRecordNumber();
      if (recordNumber != null && recordNumber > 0) {
        return recordNumber;
      }
    }
    // No rowcount available, calculate the rowcount from table size
    final int TABLE_SIZE_RATIO = 10;
    double fileSize = table.getSize();
    double sizeInMemory = fileSize * TABLE_SIZE_RATIO;
    double rowSize = getAvgRowSize();

    return (sizeInMemory >= 0)? StrictMath.ceil(sizeInMemory / rowSize) : 2E09;
  }

  /**
   * Get input size in original size.
   */
  public double getSize() {
    if (size < 0) {
      size = getSizeInternal();
    }

    return size;
  }

  private double getSizeInternal() {
    // In-memory tables report their size unscaled; non-partitioned tables scale by the range
    // pruning ratio, with a negative size staying -1.
    try {
      if (table.isMemory()) {
        return table.getSize();
      }

      if (!table.isPartitioned()) {
        double tableSize = table.getSize();
        if (tableSize < 0) {
          return -1;
        }
        return tableSize * OdpsStatsUtils.getRangePruningRatio(this, null);
      }

      // partitioned table
      if (qualifiedPartitions == null) {
        return -1;
      }

      if (qualifiedPartitions.isEmpty()) {
        return 0;
      }

      // Deduce from a sample of the qualified partitions
      List<RelOptPartition> partitions4deduced = OdpsRelOptUtils.getPartitions4Deduce(
          getQualifiedPartitions(), 8);
      batchLoadPartitions(partitions4deduced.stream()
                              .map(p -> p.getPartitionSpec())
                              .collect(Collectors.toList()));
      double totalSize = 0;
      int validPartCnt = 0;
      int zeroPartCnt = 0;
      boolean getPanguByteNumber = table.getTableInternal().getCategory()==com.aliyun.odps.compiler.meta.Table.Category.OFFLINE;
      for (RelOptPartition pt : partitions4deduced) {
        double partitionSize = pt.getPartition().getSize(getPanguByteNumber);
        if (partitionSize >= 0) {
          // Consider runtime and prune
          totalSize += (partitionSize * OdpsStatsUtils.getRangePruningRatio(this, ImmutableList.of(pt)));
          validPartCnt++;
          if (partitionSize == 0) {
            zeroPartCnt++;
          }
        }
      }

      assert validPartCnt >= zeroPartCnt;
      // Zero-size partitions leave the divisor only when the sample did not cover all qualified
      // ones. Example: 8 of 20 sampled, all known, 2 empty, scaled total 600 gives 600 × 20 / 6 =
      // 2000. Sampling all 5 of 5 keeps divisor 5, returning the exact total.
      if (validPartCnt !=  getQualifiedPartitions().size()) {
        validPartCnt -= zeroPartCnt;
      }

      if (validPartCnt <= 0) {
        return -1;
      }

      return StrictMath.ceil(totalSize * qualifiedPartitions.size() / validPartCnt);
    } catch (MetaException e) {
      return -1;
    }
  }

  public OdpsTable getTable() {
    return table;
  }

  public List<Integer> getProjects() {
    return projects;
  }

  /**
   * Returns statistics in the order asked, duplicates included, or null when the list is null or
   * column statistics are off. Uncached names are collected as field indexes and any outside the
   * table's reference columns are merged into them. The first call also fetches every reference
   * column to warm the cache. Columns the batch lacks get a placeholder with only name and type.
   */
  public List<OdpsColMetadata> getColStats(List<String> colNameLst) {
    if (colNameLst == null || !context.getConfig().enableColumnStat()) {
      return null;
    }
    boolean isFirst = colMetadata.isEmpty();
    List<Integer> indexes = Lists.newArrayList();
    for (String colName : colNameLst) {
      OdpsColMetadata md = colMetadata.get(colName);
      if (md == null) {
        int idx = ArrayUtils.indexOf(table.fieldNames, colName);
        indexes.add(idx);
      }
    }
    ImmutableBitSet colIndexBitSet = (ImmutableBitSet.of(indexes));
    if(!table.getReferenceColumns().contains(colIndexBitSet)){
      if(LOG.isInfoEnabled()){
        ImmutableBitSet nonReferenceColIndexes = colIndexBitSet.except(table.getReferenceColumns());
        LOG.info("Exists non reference columns:Table:" + table.getName() + " " + nonReferenceColIndexes);
      }
      assert ! colIndexBitSet.isEmpty() ;
      table.mergeReferenceColumns(colIndexBitSet);
    }
    // Warms the cache for all reference columns at once, so later calls usually find their names
    // already cached.
    if(isFirst){
      indexes = colIndexBitSet.union(table.getReferenceColumns()).toList();
    }
    List<OdpsColMetadata> batchColMetadatas = OdpsStatsUtils.batchGetColumnMetadata(table, indexes, getPartitions());
    List<OdpsColMetadata> colStatsBldr = Lists.newArrayList();
    for (Integer colIdx : indexes) {
      String colName = table.fieldNames[colIdx];
      OdpsColMetadata md = colMetadata.get(colName);
      if (md == null) {
        for (OdpsColMetadata colMetadata : batchColMetadatas) {
          if (colMetadata.getColumnName().equals(colName)) {
            md = colMetadata;
            break;
          }
        }
        if (md == null) {
          md = new OdpsColMetadata(colName,
                                   table.getDataType(table.getFieldNames().indexOf(colName)));
        }
        colMetadata.put(colName, md);
      }
    }

    // Every requested name was filled into colMetadata above, so each lookup finds an entry.
    for (String requiredColName : colNameLst) {

      OdpsColMetadata requiredMd = colMetadata.get(requiredColName);

      assert (requiredMd != null);

      colStatsBldr.add(requiredMd);
    }

    return colStatsBldr;
  }

  public <T> T unwrap(Class<T> clazz) {
    // Tries this instance first, then the wrapped OdpsTable; any other class gives null.
    if (clazz.isInstance(this)) {
      return clazz.cast(this);
    } else if (clazz.isInstance(table)) {
      return clazz.cast(table);
    }

    return null;
  }

  public ClusteredByDesc fetchClusteredByInfo(final PartitionSpec spec) {
    // A null spec means the table's own cluster, otherwise that partition's; no cluster or type
    // NONE gives null.
    Cluster cluster = spec == null ? table.getCluster() : table.getPartition(spec).getCluster();
    if (cluster == null || cluster.getClusterType() == Cluster.ClusterType.NONE) {
      return null;
    }

    return ClusteredByDesc.create(cluster);
  }

  public ClusteredByDesc getTableClusteredByInfo() {
    return tableClusteredByInfo;
  }

  public String getId() {
    return id;
  }

  public Canonizer<Integer> getCanonizer() {
    return canonizer;
  }

  /**
   * Collects the field positions this table's own predicates, cluster descriptions and traits
   * refer to. create(OdpsRelOptTable, List, RexBuilder) keeps these positions when it narrows the
   * projection, so nothing those parts rely on is removed.
   */
  public ImmutableBitSet getInternalProjects() {
    ImmutableBitSet.Builder prjsBuilder = ImmutableBitSet.builder();
    if (partitionPreds != null) {
      prjsBuilder.addAll(OdpsRelOptUtils.bits(partitionPreds));
    }

    if (qualifiedPartitions != null && !qualifiedPartitions.isEmpty()) {
      for (RelOptPartition p : qualifiedPartitions) {
        if (p.getSortedColumnPred() != null) {
          prjsBuilder.addAll(p.getSortedColumnPred().keySet());
        }
        prjsBuilder.addAll(getClusterAllKeys(p.getClusteredBy()));
      }
    }
    prjsBuilder.addAll(getClusterAllKeys(table.getClusteredByDesc()));
    prjsBuilder.addAll(getDistribution().getKeys());
    prjsBuilder.addAll(getCollationList().get(0).getFieldCollations().stream().map(RelFieldCollation::getFieldIndex).collect(Collectors.toList()));

    return prjsBuilder.build();
  }

  /**
   * Union of cluster-key and sort-key column indexes; a null descriptor or list adds nothing.
   */
  private static ImmutableBitSet getClusterAllKeys(ClusteredByDesc desc) {
      ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
      if (desc != null) {
          List<KeyInfo> clusterKeys = desc.getClusterKeys();
          if (clusterKeys != null) {
              builder.addAll(clusterKeys.stream().map(KeyInfo::getColumnIndex).collect(Collectors.toList()));
          }
          List<KeyInfo> sortKeys = desc.getSortKeys();
          if (sortKeys != null) {
              builder.addAll(sortKeys.stream().map(KeyInfo::getColumnIndex).collect(Collectors.toList()));
          }
      }
      return builder.build();
  }

  /**
   * Keeps position i when it is requested or used internally; newProjects holds the original
   * indexes at those positions. Example: projects [5, 2, 7], requested {0}, internal {2} give [5,
   * 7].
   */
  public static RelOptTable create(OdpsRelOptTable optTable, List<Integer> newExternalProjects, RexBuilder rexBuilder) {
    List<Integer> newProjects = Lists.newArrayList();
    ImmutableBitSet newPrjIndexes = ImmutableBitSet.builder().addAll(newExternalProjects).addAll(optTable.getInternalProjects()).build();
    for (int i = 0; i < optTable.getProjects().size(); ++i) {
      if (newPrjIndexes.get(i)) {
        newProjects.add(optTable.getProjects().get(i));
      }
    }

    return optTable.transform(newProjects, rexBuilder);
  }


  /**
   * Rebuilds the table for a new projection. Each part indexed by projected position is rewritten
   * from old to new positions: partition predicates, every partition's sorted-column predicates,
   * table predicates, the required distribution and the collation. Cluster info, id and aligned
   * bucket ranges are kept, and the type factory comes from rexBuilder.
   */
  public RelOptTable transform(List<Integer> newProjects, RexBuilder rexBuilder) {
    RelDataType relDataType = getTableRowType();

    RexShuttle shuttle = OdpsRelOptUtils.shuffle(rexBuilder, relDataType, getProjects(), newProjects);
    List<RexNode> newPartitionPreds = Lists.newArrayList();
    if (getPartitionPreds()!= null) {
      for (RexNode pred : getPartitionPreds()) {
        try {
          // A predicate whose rewrite throws IllegalArgumentException is dropped rather than
          // failing the transform.
          newPartitionPreds.add(pred.accept(shuttle));
        } catch (IllegalArgumentException e) {
          // pred contains column which will be removed
        }
      }
    }

    List<RelOptPartition> partitions = getQualifiedPartitions();
    List<RelOptPartition> newOptPartitions = partitions == null ? null : Lists.newArrayList();

    if(partitions != null) {
      for (RelOptPartition p : partitions) {
        Map<Integer, RexNode> newSortedColumnPred = OdpsRelOptUtils.transform(p.getSortedColumnPred(), rexBuilder, this, newProjects);
        newOptPartitions.add(OdpsRelOptPartition.create(p.getPartition(), p.getStaticPartitionSpec(), p.getDynamicPartitionSpec(), p.getClusteredBy(), newSortedColumnPred, getCanonizer()));
      }
    }
    Map<Integer, RexNode> newSortedColumnPreds = OdpsRelOptUtils.transform(getTableSortedColumnPred(), rexBuilder, this, newProjects);

    int maxField = table.getFieldNames().size();
    Map<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
    // Old position to new position, -1 when the column is gone. Example: old [5, 2, 7], new [5, 7]
    // give 0→0, 1→-1, 2→1.
    for (int idx = 0; idx < getProjects().size(); ++idx) {
      keyMap.put(idx, newProjects.indexOf(getProjects().get(idx)));
    }
    TargetMapping mapping = Mappings.target(keyMap, maxField, maxField);
    RelDistribution newDistribution = getDistribution().apply(mapping);

    List<OdpsRelFieldCollation> newFields = Lists.newArrayList();
    for (RelFieldCollation fieldCollation : getCollationList().get(0).getFieldCollations()) {
      // Collation fields must survive the projection; the assertion checks that none maps to -1.
      int newIdx = keyMap.get(fieldCollation.getFieldIndex());
      assert (newIdx != -1);
      newFields.add(new OdpsRelFieldCollation(newIdx, fieldCollation.direction));
    }
    RelCollation newCollation = OdpsRelCollations.of(newFields);

    return new OdpsRelOptTable(this.context, schema, table, newProjects, newOptPartitions, newPartitionPreds,
        newSortedColumnPreds, rexBuilder.getTypeFactory(), id,
        getTableClusteredByInfo(), newDistribution, newCollation, alignedBucketRanges);
  }

  /**
   * Two distinct instances must share name, partition list without predicates and cluster info
   * without predicates. If both have a required distribution, the traits are mapped back to
   * original indexes and compared: equal distributions, with either collation satisfying the
   * other. If only one has one, it must equal that table's internal distribution.
   */
  public boolean canMerge(OdpsRelOptTable t2) {
    if (this != t2) {
      if (!getName().equals(t2.getName())) {
        return false;
      }

      if (!getPartitionsDigest(false).equals(t2.getPartitionsDigest(false))
          || !getDigestOfClusterWithoutPred().equals(t2.getDigestOfClusterWithoutPred())) {
        return false;
      }
    }

    // Inverting mapping turns projected positions back into original indexes, so tables with
    // different projections compare on the same basis.
    if (distribution != RelDistributions.ANY && t2.distribution != RelDistributions.ANY) {
      TargetMapping mapping = this.mapping.inverse();
      RelDistribution dist1 = distribution.apply(mapping);
      RelCollation collation1 = RelTraitSetUtil.applyCollation(collation, mapping);
      mapping = t2.mapping.inverse();
      RelDistribution dist2 = t2.distribution.apply(mapping);
      RelCollation collation2 = RelTraitSetUtil.applyCollation(t2.collation, mapping);
      return dist1.equals(dist2)
          && (collation1.satisfies(collation2) || collation2.satisfies(collation1));
    } else if (!(distribution == RelDistributions.ANY && t2.distribution == RelDistributions.ANY)){
      OdpsRelOptTable hasRequiredTraitTable = distribution != RelDistributions.ANY ? this
          : (t2.distribution != RelDistributions.ANY ? t2 : null);
      assert(hasRequiredTraitTable != null);
      if (!hasRequiredTraitTable.distribution.equals(hasRequiredTraitTable.getInternalDistribution())) {
        // internal/require trait remain distinct
        return false;
      }
    }
    return true;
  }

  /**
   * Combines two tables' sorted-column predicates. Non-partitioned: only columns constrained in
   * both tables are kept, OR-ed when they differ, and an empty result or either side null gives
   * null. Example: {0: a=1, 1: b=2} with {0: a=3} gives {0: a=1 OR a=3}. Partitioned: partitions
   * must match one-to-one by name without predicates, each pair merged; table-level predicates
   * become null.
   */
  public OdpsRelOptTable mergeSortedColumnPred(OdpsRelOptTable thatTable, RexBuilder rexBuilder) {
    OdpsRelOptTable table;
    Map<Integer, RexNode> finalSortedColPred = null;
    List<RelOptPartition> mergedPartitions = qualifiedPartitions;

    if (getQualifiedPartitions() == null) {
        if (getTableSortedColumnPred() != null &&
                thatTable.getTableSortedColumnPred() != null) {
            finalSortedColPred = Maps.newHashMap();

            for (Map.Entry<Integer, RexNode> entry : getTableSortedColumnPred().entrySet()) {
                RexNode thatRex = thatTable.getTableSortedColumnPred().get(entry.getKey());
                if (thatRex != null) {
                    RexNode newRex = thatRex;
                    if (!entry.getValue().equals(thatRex)) {
                        newRex =
                                RexUtil.composeDisjunction(
                                        rexBuilder,
                                        Lists.newArrayList(entry.getValue(), thatRex),
                                        true);
                    }

                    finalSortedColPred.put(entry.getKey(), newRex);
                }
            }

            if (finalSortedColPred.isEmpty()) {
                finalSortedColPred = null;
            }
        }
    } else {
      // must have the same partition
      mergedPartitions = Lists.newArrayList();

      Map<String, RelOptPartition> name2Partition = Maps.newHashMap();
      for (RelOptPartition part : thatTable.getQualifiedPartitions()) {
        // A name seen twice in the other table throws at once, since a one-to-one match could not
        // hold.
        RelOptPartition val = name2Partition.put(part.getQualifiedNameWithoutPred(), part);
        if (val != null) {
          String msg = "Duplicate partition detected: " + val;
          LOG.error(msg);
          throw new RuntimeException(msg);
        }
      }
      for (RelOptPartition part : getQualifiedPartitions()) {
        OdpsRelOptPartition thisPart = (OdpsRelOptPartition) part;
        String partName = part.getQualifiedNameWithoutPred();
        RelOptPartition thatPart = name2Partition.get(partName);
        // Also throws when this table lists the same partition twice, since the first match
        // already set the entry to null.
        if (thatPart == null) {
          String msg =  "Can't find a matching partition to merge: " + partName;
          LOG.error(msg);
          throw new RuntimeException(msg);
        }

        RelOptPartition newPart = thisPart.mergeSortedColumnPredWith(thatPart, rexBuilder);
        mergedPartitions.add(newPart);

        // A null value marks the name as consumed; the check below turns any entry still set into
        // an error for partitions only the other table has.
        name2Partition.put(partName, null);
      }

      name2Partition.entrySet().stream().forEach(entry -> {
        if (entry.getValue() != null) {
          String msg = "Found a partition that hasn't been merged: " + entry.getKey();
          LOG.error(msg);
          throw new RuntimeException(msg);
        }
      });
    }


    // Projection, partition predicates, cluster info, traits and aligned ranges come from this
    // table; only partitions and sorted-column predicates are merged.
    table =new OdpsRelOptTable(context, schema, this.table, projects, mergedPartitions, partitionPreds,
        finalSortedColPred, rexBuilder.getTypeFactory(), id,
        getTableClusteredByInfo(), distribution, collation, alignedBucketRanges);
    return table;
  }

  public boolean isInSessionMode() {
    // Session mode is detected only through a non-empty "odps.sql.session.id" setting.
    if(!StringUtils.isNullOrEmpty(context.getConfig().get("odps.sql.session.id"))) {
      return true;
    }
    return false;
  }

}
