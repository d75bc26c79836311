/*
 * Computes the range of values (Boundary) an output column can take, as Calcite metadata
 * dispatched per node type through a reflective provider. Table scans read column statistics,
 * projects follow plain column references, and unions merge their inputs' ranges. Filters and
 * joins take the range from the input that owns the column and narrow it by predicates on that
 * column. Positions are mapped across multi-input nodes by counting the field widths of earlier
 * inputs, and anything unknown widens to the infinite boundary.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.exec.Boundary;
import com.aliyun.odps.lot.cbo.plan.OdpsColMetadata;
import com.aliyun.odps.lot.cbo.plan.OdpsStatsUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.metadata.CyclicMetadataException;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

public class OdpsRelMdColumnBoundary implements MetadataHandler<OdpsMetadata.ColumnBoundary> {

  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
      Types.lookupMethod(
          OdpsMetadata.ColumnBoundary.class, "getColumnBoundary", int.class),
      new OdpsRelMdColumnBoundary());

  /**
   * Unions the same column position across inputs, starting from the empty boundary; any input
   * that is null or unbounded makes the result unbounded at once, and a union with no inputs
   * returns empty.
   */
  public Boundary getColumnBoundary(Union rel, RelMetadataQuery mq, int inputRef) {

    assert (mq instanceof OdpsRelMetadataQuery);
    Boundary unionBoundary = Boundary.EMPTY_BOUNDARY;
    for (RelNode input : rel.getInputs()) {

      Boundary boundary = ((OdpsRelMetadataQuery) mq).getColumnBoundary(input, inputRef);
      if (boundary == null || boundary.isAll()) {
        return Boundary.INFINITY_BOUNDARY;
      }
      unionBoundary = OdpsStatsUtils.union(unionBoundary, boundary);
    }
    return unionBoundary;
  }

  /**
   * Statistics are looked up by the column's name in the scan's row type; missing statistics mean
   * an unbounded range, and one name requested should yield exactly one entry.
   */
  public Boundary getColumnBoundary(TableScan rel, RelMetadataQuery mq, int inputRef) {

    OdpsRelOptTable table = (OdpsRelOptTable) rel.getTable();
    List<OdpsColMetadata> colStats =
        table.getColStats(
            ImmutableList.of(rel.getRowType().getFieldList().get(inputRef).getName()));
    if (colStats == null || colStats.isEmpty()) {
      return Boundary.INFINITY_BOUNDARY;
    }

    assert colStats.size() == 1;
    return colStats.get(0).getBoundary();
  }

  /**
   * The range from the owning input is narrowed by the join condition's predicates on this
   * joined-row position, and only when a condition exists.
   */
  public Boundary getColumnBoundary(Join rel, RelMetadataQuery mq, int inputRef) {
    Pair<Integer, Boundary> inputBoundary = getColumnBoundaryFromInput(rel, mq, inputRef);
    Boundary boundary = inputBoundary.getValue();

    if (rel.getCondition() != null) {
      boundary =
          boundary.intersect(
              calculatePredBoundary(rel.getCondition(), inputRef, rel.getCluster()));
    }
    return boundary;
  }

  /**
   * The filter keeps its input's row type, so the same position is queried on the input and then
   * narrowed by the filter condition.
   */
  public Boundary getColumnBoundary(Filter rel, RelMetadataQuery mq, int inputRef) {
    Pair<Integer, Boundary> inputBoundary = getColumnBoundaryFromInput(rel, mq, inputRef);
    Boundary boundary = inputBoundary.getValue();
    boundary =
        boundary.intersect(calculatePredBoundary(rel.getCondition(), inputRef, rel.getCluster()));
    return boundary;
  }

  /**
   * Takes the part of the predicate that extractInterestedPred selects for this column, converts
   * it to DNF and splits it into OR branches. Within each branch, the ranges of the AND terms are
   * intersected, skipping terms that give null or unbounded; the branch ranges are then unioned.
   * For (x > 1 AND x < 5) OR x = 10, the two branches are narrowed separately and then merged. If
   * no predicate for the column is found, the result is unbounded.
   */
  private Boundary calculatePredBoundary(RexNode pred, int inputRef, RelOptCluster cluster) {
    RexBuilder rexBuilder = cluster.getRexBuilder();

    Pair<RexNode, RexNode> inputRefPred =
        OdpsRelOptUtils.extractInterestedPred(
            cluster, pred,
            new OdpsRelOptUtils.RefInputPredRexNodeChecker(ImmutableBitSet.of(inputRef)));
    if (inputRefPred.getKey() != null) {
      ImmutableList<RexNode> orNodes =
          RexUtil.flattenOr(
              ImmutableList.of(RexUtil.toDnf(rexBuilder, inputRefPred.getKey())));
      if (orNodes != null) {
        Boundary orBoundary = Boundary.EMPTY_BOUNDARY;
        for (RexNode or : orNodes) {
          ImmutableList<RexNode> andNodes = RexUtil.flattenAnd(ImmutableList.of(or));
          // Each branch starts unbounded, so a branch whose terms give no usable range stays
          // unbounded.
          Boundary andBoundary = Boundary.INFINITY_BOUNDARY;
          for (RexNode and : andNodes) {
            Boundary b = OdpsRelOptUtils.doExtractor(and);
            if (b != null && !b.isAll()) {
              andBoundary = andBoundary.intersect(b);
            }
          }
          orBoundary = OdpsStatsUtils.union(orBoundary, andBoundary);
        }

        return orBoundary;
      }
    }
    return Boundary.INFINITY_BOUNDARY;
  }

  /**
   * The join item at the same index as the input owning the column supplies the condition, so join
   * items are expected to line up with inputs; only that one item narrows the range.
   */
  public Boundary getColumnBoundary(OdpsMultiJoin rel, RelMetadataQuery mq, int inputRef) {
    Pair<Integer, Boundary> inputBoundary = getColumnBoundaryFromInput(rel, mq, inputRef);
    Integer indexOfInput = inputBoundary.getKey();
    Boundary boundary = inputBoundary.getValue();

    RexNode pred = rel.getJoinItems().get(indexOfInput).getCondition();

    if (pred != null) {
      boundary = boundary.intersect(calculatePredBoundary(pred, inputRef, rel.getCluster()));
    }
    return boundary;
  }

  /**
   * Walks inputs left to right, with startIndex counting the fields before the current input.
   * Example: inputs of 3 and 4 fields with inputRef 5; the first fails (5 >= 3) and startIndex
   * becomes 3, the second matches (5 < 7), and position 2 of input 1 is queried. If the reference
   * lies past every input, the index equals the input count and the boundary stays unbounded.
   */
  private Pair<Integer, Boundary> getColumnBoundaryFromInput(
      RelNode rel, RelMetadataQuery mq, int inputRef) {
    Boundary boundary = Boundary.INFINITY_BOUNDARY;
    int startIndex = 0;
    int inputIndex = 0;
    for (; inputIndex < rel.getInputs().size(); inputIndex++) {

      RelNode input = rel.getInputs().get(inputIndex);

      if (inputRef < startIndex + input.getRowType().getFieldCount()) {
        boundary = ((OdpsRelMetadataQuery) mq).getColumnBoundary(input, inputRef - startIndex);
        break;
      }

      startIndex += input.getRowType().getFieldCount();
    }
    return Pair.of(inputIndex, boundary);
  }

  /**
   * Only a bare column reference is traced to the input; any computed expression gives an
   * unbounded range.
   */
  public Boundary getColumnBoundary(Project rel, RelMetadataQuery mq, int inputRef) {
    assert (mq instanceof OdpsRelMetadataQuery);
    Boundary boundary = Boundary.INFINITY_BOUNDARY;

    RexNode rexNode = rel.getChildExps().get(inputRef);
    if (rexNode instanceof RexInputRef) {
      boundary = ((OdpsRelMetadataQuery) mq)
          .getColumnBoundary(rel.getInput(), ((RexInputRef) rexNode).getIndex());
    }

    return boundary;
  }

  /**
   * Uses the best member if one is chosen; otherwise it tries members in order and stops at the
   * first non-null, bounded answer, skipping members that hit a metadata cycle. If none is
   * bounded, the last answer tried is returned, which may be null; an empty subset gives
   * unbounded.
   */
  public Boundary getColumnBoundary(RelSubset set, RelMetadataQuery mq, int inputRef) {
    assert (mq instanceof OdpsRelMetadataQuery);
    if (set.getBest() != null) {
      return ((OdpsRelMetadataQuery) mq).getColumnBoundary(set.getBest(), inputRef);
    }
    Boundary boundary = Boundary.INFINITY_BOUNDARY;

    for (RelNode rel : set.getRels()) {
      try {
        boundary = ((OdpsRelMetadataQuery) mq).getColumnBoundary(rel, inputRef);
        if (boundary != null && !boundary.isAll()) {
          break;
        }
      } catch (CyclicMetadataException e) {
        continue;
      }
    }

    return boundary;
  }

  /**
   * Fallback for other node types: the column is resolved in whichever input owns it, with no
   * narrowing; a node with no inputs gives unbounded.
   */
  public Boundary getColumnBoundary(RelNode rel, RelMetadataQuery mq, int inputRef) {
    return getColumnBoundaryFromInput(rel, mq, inputRef).getValue();
  }

  public MetadataDef<OdpsMetadata.ColumnBoundary> getDef() {
    return OdpsMetadata.ColumnBoundary.DEF;
  }
}
