/*
 * Replaces the table scan beneath a MAX/MIN aggregate with a Values node that holds one row per
 * non-empty partition, when the scan reads only partition columns. matches walks down from the
 * aggregate to the scan through Filter, Project and HepRelVertex nodes, and checks the config
 * switch, the aggregate functions, the column types and that partitions exist. onMatch then
 * rebuilds that same chain with reconstruct, swapping the scan for literals taken from partition
 * specs. An IllegalConversionException raised while building them is logged and leaves the plan
 * unchanged.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalValues;
import com.aliyun.odps.lot.cbo.rex.OdpsRexBuilder;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.meta.exception.MetaException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convert TableScan to Values when possible.
 *
 * <p>Applies to MAX/MIN aggregates that only read partition columns, e.g.
 * <br>{@code SELECT MAX(pt1) FROM t WHERE pt1 = 1 AND pt2 < 3}
 *
 * <p>The TableScan is replaced by Values built from the values of the non-empty partitions.
 */
public class TableScanToValuesRule extends RelOptRule {

  private static final Log LOG = LogFactory.getLog(TableScanToValuesRule.class);

  public static TableScanToValuesRule INSTANCE = new TableScanToValuesRule();

  private TableScanToValuesRule() {
    super(operand(OdpsLogicalAggregate.class, Convention.NONE, any()));
  }

  /**
   * Partition column types that can be turned into literals; reconstruct's switch handles exactly
   * these four.
   */
  private static Set<SqlTypeName> ALLOWED_PARTITIONED_TYPES = ImmutableSet.<SqlTypeName>builder()
      .add(SqlTypeName.VARCHAR)
      .add(SqlTypeName.CHAR)
      .add(SqlTypeName.BIGINT)
      .add(SqlTypeName.INTEGER)
      .build();

  @Override
  public boolean matches(RelOptRuleCall call) {
    OdpsLogicalAggregate agg = call.rel(0);

    // 开关没开, 直接返回false
    if (!OdpsRelContext.getInstance(agg.getCluster()).getConfig().isConvertTableScanToValues()) {
      return false;
    }

    // Every aggregate call must be a builtin OdpsSqlAggFunction named MAX or MIN. These give the
    // same result over one row per non-empty partition as over all rows. An aggregate with no
    // calls passes this check.
    if (agg.getAggCallList().stream().anyMatch(aggCall ->
        !(aggCall.getAggregation() instanceof OdpsSqlAggFunction) ||
            !((OdpsSqlAggFunction) aggCall.getAggregation()).isBuiltin() ||
            (!aggCall.getAggregation().getName().equals("MAX")
                && !aggCall.getAggregation().getName().equals("MIN")))) {
      return false;
    }

    RelNode rel = agg.getInput(0);
    // Only Filter, Project and HepRelVertex nodes may sit between the aggregate and the scan; any
    // other node rejects the match.
    while (!(rel instanceof TableScan)) {
      if (rel instanceof HepRelVertex) {
        rel = ((HepRelVertex) rel).getCurrentRel();
        continue;
      }

      if (rel instanceof Filter || rel instanceof Project) {
        rel = rel.getInput(0);
        continue;
      }
      return false;
    }

    RelOptTable table = rel.getTable();
    if (!(table instanceof OdpsRelOptTable)) {
      return false;
    }
    OdpsRelOptTable odpsTable = (OdpsRelOptTable) table;
    if (!odpsTable.getTable().isPartitioned()) {
      return false;
    }

    // The scan must read at least one column, and exactly as many columns as it has partition
    // projections, so only partition columns are read.
    if (odpsTable.getProjects().isEmpty() || odpsTable.getProjects() == null
        || odpsTable.getProjects().size() != odpsTable.getPartitionProjects().size()) {
      return false;
    }

    for (RelDataTypeField relDataTypeField: rel.getRowType().getFieldList()) {
      if (!ALLOWED_PARTITIONED_TYPES.contains(relDataTypeField.getType().getSqlTypeName())) {
        return false;
      }
    }

    List<Partition> partitions = odpsTable.getTable().getPartitions();
    if (partitions == null || partitions.isEmpty()) {
      return false;
    }

    return true;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    try {
      // reconstruct starts at the aggregate; exceptions other than IllegalConversionException
      // propagate.
      call.transformTo(reconstruct(call.rel(0)));
    } catch (IllegalConversionException ex) {
      LOG.warn("Failed to convert TableScan to Values, reason: " + ex.getMessage());
    }
  }

  /**
   * Copies each Filter, Project and Aggregate with its rebuilt input, unwrapping HepRelVertex
   * nodes, until it reaches the scan, which it replaces with a Values node of the scan's row type.
   */
  private RelNode reconstruct(RelNode rel) {
    if (rel instanceof Filter) {
      Filter filter = (Filter) rel;
      return filter.copy(rel.getTraitSet(), reconstruct(filter.getInput()), filter.getCondition());
    }

    if (rel instanceof Project) {
      Project prj = (Project) rel;
      return prj.copy(prj.getTraitSet(), reconstruct(prj.getInput()),
          prj.getProjects(), prj.getRowType());
    }

    if (rel instanceof Aggregate) {
      Aggregate agg = (Aggregate) rel;
      return agg.copy(agg.getTraitSet(), reconstruct(agg.getInput()), agg.indicator, agg.getGroupSet(),
          agg.getGroupSets(), agg.getAggCallList());
    }

    if (rel instanceof HepRelVertex) {
      return reconstruct(((HepRelVertex) rel).getCurrentRel());
    }

    // now rel is TableScan
    TableScan tableScan = (TableScan) rel;
    OdpsRelOptTable table = (OdpsRelOptTable) tableScan.getTable();
    // Uses the partition list already attached to the table when there is one, otherwise all
    // partitions of the table, then fetches them again by their specs.
    List<Partition> partitions = table.getPartitions();
    if (partitions == null) {
      partitions = table.getTable().getPartitions();
    }
    try {
      partitions = table.getTable().getPartitions(
              partitions.stream()
                      .map(Partition::getPartitionSpec)
                      .collect(Collectors.toList()),
              true);
    } catch (DataVersionException e) {
      // A data-version conflict is handed to the context's manager, which merges it or rethrows;
      // when it merges, the earlier partition list is kept.
      LOG.warn("DataVersionException " + e.getJsonResult(), e);
      OdpsRelContext.getInstance(rel.getCluster()).getDataVersionExceptionManager().mergeOrThrow(e);
    } catch (MetaException e) {
      // In offline mode a metadata failure is ignored and the earlier partition list is used;
      // otherwise the conversion is abandoned.
      if (MetaManagerWrapper.getInstance().isOfflineMode()) {
        // ignore exception in offline mode
      } else {
        throw new IllegalConversionException(
            "Encounter exception when accessing meta data: " + e.getMessage());
      }
    }

    // Names of the scanned columns, paired by position with the scan's output types so each value
    // can be looked up in a partition spec.
    List<String> keys = table.getProjects().stream()
        .map(index -> table.getTable().getFieldNames().get(index))
        .collect(Collectors.toList());
    List<RelDataType> fieldType = rel.getRowType().getFieldList().stream()
        .map(RelDataTypeField::getType)
        .collect(Collectors.toList());
    List<Pair<String, RelDataType>> zip =
        Pair.zip(keys, fieldType);
    OdpsRexBuilder rexBuilder = (OdpsRexBuilder) rel.getCluster().getRexBuilder();
    ImmutableList.Builder<ImmutableList<RexLiteral>> builder = ImmutableList.builder();
    for (Partition partition : partitions) {
      if (partition.getParameters() != null &&
          Objects.equals("true", partition.getParameters().get("is_exstore"))) {
        throw new IllegalConversionException("cannot handle extore partition");
      }
      // Partitions of zero size contribute no row, so MAX/MIN see only values that are present in
      // data.
      if (partition.countSize() == 0) {
        continue;
      }
      PartitionSpec spec = partition.getPartitionSpec();
      ImmutableList.Builder<RexLiteral> tuple = ImmutableList.builder();
      zip.forEach(pair -> {
        // Each value becomes a literal of its column's type; e.g. spec pt1=1, pt2=abc with BIGINT
        // and VARCHAR columns yields the row (1, 'abc'). A non-numeric value for an integer column
        // aborts the conversion.
        String value = spec.get(pair.getKey());
        switch (pair.getValue().getSqlTypeName()) {
          case VARCHAR:
          case CHAR:
            tuple.add((RexLiteral) rexBuilder.makeLiteral(value, pair.getValue(), false));
            break;
          case BIGINT:
          case INTEGER:
            try {
              tuple.add((RexLiteral) rexBuilder.makeLiteral(new BigDecimal(value), pair.getValue(), false));
            } catch (NumberFormatException ex) {
              throw new IllegalConversionException("failed to convert partition value to integer: " + value);
            }
            break;
          default:
            throw new IllegalConversionException("do not accept partition type: " + pair.getValue());
        }
      });
      builder.add(tuple.build());
    }

    // If every partition is empty, the Values node has no rows.
    return OdpsLogicalValues.create(rel.getCluster(), rel.getRowType(), builder.build());
  }

  /**
   * Unchecked so it can be thrown from the forEach lambda; onMatch catches it and skips the
   * transformation.
   */
  private class IllegalConversionException extends RuntimeException {
    IllegalConversionException(String msg) {
      super(msg);
    }
  }
}
