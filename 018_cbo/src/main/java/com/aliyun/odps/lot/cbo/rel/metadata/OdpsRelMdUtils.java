/*
 * Static helpers for the metadata handlers, with no shared state beyond two size constants. They
 * map aggregate output keys to input columns, cap distinct-value estimates, gather the nearest
 * phase-transition nodes below a plan node, build an artificial semi-join selectivity expression,
 * deduce sink table statistics from unique keys and pulled-up equality predicates, and estimate
 * value and input sizes in bytes. Sink sizes count per-type overhead bytes; filter sizes use fixed
 * small widths.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.lot.cbo.freeride.LogicalStatistics;
import com.aliyun.odps.lot.cbo.freeride.LogicalStatisticsBuilder;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.TypeUtil;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.MapSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;

public class OdpsRelMdUtils {

  /**
   * Overhead bytes added for decimal and nested types in sink sizing; the 5-byte constant is added
   * for small fixed-width types.
   */
  private final static double EXTRA_SIZE_8BYTES = 8;
  private final static double EXTRA_SIZE_5BYTES = 5;

  /**
   * Requires an OdpsLogicalAggregate. Example: group set {3,7}, group count 2, no indicators, key
   * {1,2}: bit 1 maps to column 7, and bit 2 selects aggregate call 0 and adds all its argument
   * columns.
   */
  public static void setAggChildKeys(ImmutableBitSet groupKey, Aggregate aggRel,
                                     ImmutableBitSet.Builder childKey) {
    assert (aggRel instanceof OdpsLogicalAggregate);

    OdpsLogicalAggregate odpsLogicalAggregate = (OdpsLogicalAggregate) aggRel;

    List<AggregateCall> aggCalls = aggRel.getAggCallList();

    for (int bit : groupKey) {
      if ((bit < aggRel.getGroupCount())) {
        childKey.set((Integer) (aggRel.getGroupSet().asList()).get(bit));
      } else {
        // With grouping sets, the first column after the group columns adds no child column.
        if ((bit == aggRel.getGroupCount()) && odpsLogicalAggregate.hasGroupingSets()) {
          // the grouping sets column maps to no child key
        } else {
          AggregateCall agg;
          agg = aggCalls.get(bit - (aggRel.getGroupCount() + aggRel.getIndicatorCount()));
          for (Integer arg : agg.getArgList()) {
            childKey.set(arg);
          }
        }
      }
    }
  }

  /**
   * Caps domainSize at numSelected before estimating the number of distinct values,
   * so the estimate does not exceed the input row count.
   */
  public static Double numDistinctVals(Double domainSize, Double numSelected) {
    // Example: domain 1000 and 50 selected rows cap the domain at 50 before Calcite's estimate; a
    // null argument skips the cap.
    if (null != domainSize && null != numSelected && domainSize > numSelected) {
      domainSize = numSelected;
    }
    return RelMdUtil.numDistinctVals(domainSize, numSelected);
  }

  public static List<RelNode> transitiveAncestors(final RelNode rel, final RelMetadataQuery mq) {
    final List<RelNode> inputRels = Lists.newArrayList();
    new RelVisitor() {
      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        // The root is tested too, so a root that is a phase transition gives a one-element list;
        // otherwise the walk is depth-first and stops descending at each node it collects.
        if (mq.isPhaseTransition(node)) {
          inputRels.add(node);
        } else {
          super.visit(node, ordinal, parent);
        }
      }
    }.go(rel);
    return inputRels;
  }

  public static RexNode makeSemiJoinSelectivityRexNode(RelMetadataQuery mq, SemiJoin rel) {
    RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
    // The computed selectivity is wrapped as a DOUBLE literal inside Calcite's artificial
    // selectivity call.
    double selectivity = RelMdUtil.computeSemiJoinSelectivity(mq, rel.getLeft(), rel.getRight(), rel);
    RexNode selec =
        rexBuilder.makeLiteral(selectivity, rel.getCluster().getTypeFactory()
            .createSqlType(SqlTypeName.DOUBLE),
            /*allowCast*/false);
    return rexBuilder.makeCall(
        RelMdUtil.ARTIFICIAL_SELECTIVITY_FUNC,
        selec);
  }

  public static LogicalStatistics deduceStatistics(RelMetadataQuery mq, TableSink sink, boolean isCreateTableAs) {
    List<String> fieldNames;
    // CREATE TABLE AS takes names from the sink table's row type; otherwise they come from the
    // column ids of the stored schema.
    if (isCreateTableAs) {
      fieldNames = sink.getTable().getRowType().getFieldNames();
    } else {
      fieldNames = Lists.newArrayList();
      for (Column c : ((OdpsRelOptTable) sink.getTable()).getTable().getTableInternal().getSchema().getColumns()) {
        fieldNames.add(c.getId());
      }
    }
    LogicalStatisticsBuilder lsb = new LogicalStatisticsBuilder(fieldNames);
    Set<ImmutableBitSet> uniqueKeys = mq.getUniqueKeys(sink.getInput());
    if (uniqueKeys != null) {
      for (ImmutableBitSet b: uniqueKeys) {
        // Each unique key set of the input gets density 1.0.
        lsb.addDensity(b, 1.0);
      }
    }

    // Each pulled-up predicate of the input can add a density entry.
    RelOptPredicateList predicates = mq.getPulledUpPredicates(sink.getInput());
    for (RexNode n: predicates.pulledUpPredicates) {
      deduceStats(lsb, n);
    }
    return lsb.build();
  }

  private static void deduceStats(LogicalStatisticsBuilder lsb, RexNode n) {
    if (!(n instanceof RexCall)) {
      return;
    }
    RexCall c = (RexCall) n;
    List<RexNode> ops = c.getOperands();
    switch (c.getKind()) {
      case EQUALS:
        RexNode left = ops.get(0);
        RexNode right = ops.get(1);
        // Only the column = literal form counts; a literal on the left is ignored, and the column
        // gets density Double.MAX_VALUE.
        if (left instanceof RexInputRef && right instanceof RexLiteral) {
          int i = ((RexInputRef) left).getIndex();
          lsb.addDensity(ImmutableBitSet.of(i), Double.MAX_VALUE);
        }
    }
  }

  public static Double getTypeValueSizeOfSink(RelDataType type) {
    double precision = 1.0;
    // Precision defaults to 1.0 when the type leaves it unspecified, and is used only by the
    // binary, character, decimal and nested cases.
    if (type.getPrecision() != RelDataType.PRECISION_NOT_SPECIFIED) {
      precision = type.getPrecision();
    }
    switch (type.getSqlTypeName()) {
      case BOOLEAN:
      case TINYINT:
        return 1 + EXTRA_SIZE_5BYTES;
      case SMALLINT:
        return 2 + EXTRA_SIZE_5BYTES;
      case INTEGER:
      case REAL:
      case DATE:
      case TIME:
        return 4 + EXTRA_SIZE_5BYTES;
      case BIGINT:
      case DOUBLE:
      case FLOAT:
      case TIMESTAMP:
      case INTERVAL_DAY_SECOND:
      case INTERVAL_YEAR_MONTH:
        // These 8-byte types get no overhead added.
        return 8.0;
      case BINARY:
        return precision;
      case VARBINARY:
        return Math.min(precision, 100.0);
      case CHAR:
        // CHAR is not capped, e.g. CHAR(300) gives 600.
        return precision * 2;
      case VARCHAR:
        if (TypeUtil.isStringType(type)) {
          return 100.0;
        } else {
          // Example: VARCHAR(10) that is not a string type gives min(20, 100) = 20.
          return Math.min(precision * 2, 100.0);
        }
      case DECIMAL:
        // Example: DECIMAL with precision 38 gives 46.
        return precision + EXTRA_SIZE_8BYTES;
      case ARRAY:
        // Example: ARRAY of INTEGER gives 4 + 5 + 8 = 17.
        return getTypeValueSizeOfSink(type.getComponentType()) + EXTRA_SIZE_8BYTES;
      case MAP:
        MapSqlType map = (MapSqlType) type;
        return getTypeValueSizeOfSink(map.getKeyType())
            + getTypeValueSizeOfSink(map.getValueType())
            + EXTRA_SIZE_8BYTES;
      case ROW:
        Double average = 0.0;
        // Sums field sizes, then adds one overhead for the row.
        for (RelDataTypeField field :type.getFieldList()) {
          average += getTypeValueSizeOfSink(field.getType());
        }
        return average + EXTRA_SIZE_8BYTES;
      case NULL:
      case ANY:
      case SYMBOL:
      case MULTISET:
      case DISTINCT:
      case STRUCTURED:
      case OTHER:
      case CURSOR:
      case COLUMN_LIST:
      case DYNAMIC_STAR:
      case GEOMETRY:
      default:
        return 100.0;
    }
  }

  public static Double getTypeValueSizeOfFilter(RelDataType type) {
    double precision = 1.0;
    if (type.getPrecision() != RelDataType.PRECISION_NOT_SPECIFIED) {
      precision = type.getPrecision();
    }
    switch (type.getSqlTypeName()) {
      case VARCHAR:
        // A string-typed VARCHAR counts 16 bytes; any other VARCHAR counts its precision.
        return TypeUtil.isStringType(type) ? 16.0 : precision;
      case DECIMAL:
        // as the range of decimal is wide,
        // we use a large number to represent it
        return 16.0;
      case ARRAY:
      case MAP:
        return 8.0;
      case ROW:
        Double total = 0.0;
        // A ROW counts the sum of its field sizes with no overhead.
        for (RelDataTypeField field : type.getFieldList()) {
          total += getTypeValueSizeOfFilter(field.getType());
        }
        return total;
      default:
        return 8.0;
    }
  }

  public static List<Double> getSize(List<RelNode> inputs) {
    List<Double> size = Lists.newArrayList();
    RelMetadataQuery mq = RelMetadataQuery.instance();
    for (RelNode input : inputs) {
      // A missing average row size counts as 100 and any average below 128 is raised to 128, e.g.
      // 40 bytes times 1000 rows gives 128000.
      double s = Math.max(Util.first(mq.getAverageRowSize(input), 100d), 128.0)
              * mq.getRowCount(input);
              size.add(s);
    }
    return size;
  }
}
