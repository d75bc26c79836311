/*
 * Pushes a set of needed output column positions down a plan tree so that each table scan at the
 * leaves records which of its physical columns are read. Calcite's reflective dispatch picks the
 * reference overload for the node's class. That overload maps the incoming bits onto its input's
 * positions and adds the columns the node reads itself: join and filter equality operands,
 * grouping keys, distribution keys or window partition keys. It then recurses through
 * OdpsRelMetadataQuery.tableReferenceColumns. The TableScan overload ends the walk by handing the
 * bits to the OdpsTable, so the result lives in that table's state; every overload returns true.
 * Each overload that recurses casts mq to OdpsRelMetadataQuery, so callers must supply one.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.metadata.CyclicMetadataException;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsRelMdTableReferenceColumns implements MetadataHandler<OdpsMetadata.TableReferenceColumns> {

  /**
   * Looked up once so that the reflective provider can route calls on
   * OdpsMetadata.TableReferenceColumns to the overloads below by node class.
   */
  private static final Method METHOD_REFERENCE_COLUMNS =
      Types.lookupMethod(OdpsMetadata.TableReferenceColumns.class,
                         "reference",
                         ImmutableBitSet.class);
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          METHOD_REFERENCE_COLUMNS, new OdpsRelMdTableReferenceColumns());

  @Override
  public MetadataDef<OdpsMetadata.TableReferenceColumns> getDef() {
    return OdpsMetadata.TableReferenceColumns.DEF;
  }

  /**
   * Fallback for node types with no more specific overload: the walk stops here, so no scan below
   * such a node records any columns.
   */
  public Boolean reference(RelNode rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    return true;
  }

  /**
   * The requested output bits are mapped to input columns by OdpsRelMdUtils.setAggChildKeys. The
   * grouping columns are added whatever is asked for above, because grouping reads them.
   */
  public Boolean reference(Aggregate rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    ImmutableBitSet.Builder childKey = ImmutableBitSet.builder();
    OdpsRelMdUtils.setAggChildKeys(keys, rel, childKey);
    ImmutableBitSet inputKeys = childKey.build();
    omq.tableReferenceColumns(rel.getInput(),
                 rel.getGroupSet().union(inputKeys));
    return true;
  }

  public Boolean reference(Join rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    RelNode left = rel.getLeft();
    RelNode right = rel.getRight();
    // Single-column equality operands of the join condition are added to the requested keys, all
    // in the join's combined field space. With a 3-field left input and a 2-field right input,
    // keys {1,4} give the left input {1}, and the right input {4} shifted by -3, which is {1}.
    ImmutableBitSet allKeys = findKey(ImmutableList.of(rel.getCondition())).union(keys);
    int leftFieldCnt = left.getRowType().getFieldCount();
    omq.tableReferenceColumns(rel.getLeft(),
        allKeys.intersect(ImmutableBitSet.range(0, leftFieldCnt)));
    ImmutableBitSet rightBitSet = allKeys.intersect(ImmutableBitSet.range(leftFieldCnt,
        leftFieldCnt + right.getRowType().getFieldCount())).shift(-leftFieldCnt);
    omq.tableReferenceColumns(rel.getRight(), rightBitSet);
    return true;
  }

  /**
   * Each requested output index is replaced by the input columns its expression reads. For
   * example, output 0 = $2 + $5 asks the input for {2,5}. A key at or beyond the projection count
   * would make projects.get throw.
   */
  public Boolean reference(Project rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    List<RexNode> projects = rel.getProjects();
    ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
    for (int key : keys) {
      RexNode rexNode = projects.get(key);
      builder.addAll(OdpsRelOptUtils.bits(rexNode));
    }
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), builder.build());
    return true;
  }

  public Boolean reference(Filter rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    // Columns compared by equality in the condition are kept even when nothing above asks for
    // them, because the filter itself reads them.
    ImmutableBitSet singleKeys = findKey(ImmutableList.of(rel.getCondition()));
    omq.tableReferenceColumns(rel.getInput(), singleKeys.union(keys));
    return true;
  }

  public Boolean reference(Exchange rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    List<Integer> clusterKey = rel.getDistribution().getKeys();
    // The distribution keys are added because the exchange reads them to route rows.
    omq.tableReferenceColumns(rel.getInput(), keys.union(ImmutableBitSet.of(clusterKey)));
    return true;
  }

  /**
   * Every input receives the same positions, since the inputs of a set operation line up column by
   * column.
   */
  public Boolean reference(SetOp rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    for (RelNode input : rel.getInputs()) {
      omq.tableReferenceColumns(input, keys);
    }
    return true;
  }

  public Boolean reference(Sort rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), keys);
    return true;
  }

  /**
   * Only output columns that map to an input column below the pass-through count are translated.
   * Keys for function-produced or unmapped columns are dropped.
   */
  public Boolean reference(TableFunctionScan rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    assert rel.getInputs().size() == 1;
    int inputFieldCnt = getInputFieldCount(rel);
    Map<Integer, Integer> map = new HashMap<>();
    for (RelColumnMapping columnMapping : rel.getColumnMappings()) {
      if (columnMapping.iInputColumn < inputFieldCnt) {
        map.put(columnMapping.iOutputColumn, columnMapping.iInputColumn);
      }
    }
    List<Integer> inputKeys = Lists.newArrayList();
    for (int key : keys) {
      Integer value = map.get(key);
      if (value != null) {
        inputKeys.add(value);
      }
    }

    omq.tableReferenceColumns(rel.getInputs().get(0), ImmutableBitSet.of(inputKeys));
    return true;
  }

  /**
   * Pass-through count = scan field count minus the fields produced by the wrapped functions. For
   * example, 7 output fields with functions yielding 2 and 1 fields gives 4.
   */
  private int getInputFieldCount(TableFunctionScan functionScan) {
    RexCall rexCall = (RexCall) functionScan.getCall();
    assert rexCall.getOperator() instanceof OdpsSqlFunction.WrapApplySqlFunction;

    Iterable<RexNode> calls = ((OdpsSqlFunction.WrapApplySqlFunction) rexCall.getOperator()).getFunctions();
    int totalField = 0;
    for (RexNode tmpRexNode : calls) {
      totalField += tmpRexNode.getType().getFieldCount();
    }
    return functionScan.getRowType().getFieldCount() - totalField;
  }

  /**
   * Positions are translated through the table's projects list into physical column indexes. A
   * column whose SQL type satisfies OdpsRelMdSize.isTypeUsingMeta is marked even when not
   * requested.
   */
  public Boolean reference(TableScan rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelOptTable odpsRelOptTable = (OdpsRelOptTable) rel.getTable();
    OdpsTable table = odpsRelOptTable.getTable();
    List<Integer> projects = odpsRelOptTable.getProjects();
    ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
    for (Ord<RelDataTypeField> ord:  Ord.zip(rel.getRowType().getFieldList())) {
      if (OdpsRelMdSize.isTypeUsingMeta(ord.e.getType().getSqlTypeName())
          || keys.get(ord.i)) {
        builder.set(projects.get(ord.i));
      }
    }
    table.mergeReferenceColumns(builder.build());
    return true;
  }

  /**
   * Same as the Aggregate case, but the child keys come from
   * OdpsRelMdDistinctRowCount.setAggChildKeys.
   */
  public Boolean reference(AbstractAggregate rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    ImmutableBitSet.Builder childKey = ImmutableBitSet.builder();
    OdpsRelMdDistinctRowCount.setAggChildKeys(keys, rel, childKey);
    omq.tableReferenceColumns(rel.getInput(),
        rel.getGroupSet().union(childKey.build()));
    return true;
  }


  /**
   * The join filter, each outer-join condition and the post-join filter are split into conjuncts.
   * Single-column equality operands found in them join the requested keys before these are sliced
   * per input.
   */
  public Boolean reference(MultiJoin rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    List<RexNode> rexList = new ArrayList<>();
    RelOptUtil.decomposeConjunction(rel.getJoinFilter(), rexList);
    for (RexNode r : rel.getOuterJoinConditions()) {
      RelOptUtil.decomposeConjunction(r, rexList);
    }
    RelOptUtil.decomposeConjunction(rel.getPostJoinFilter(), rexList);
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    ImmutableBitSet keyUnionJoinKeys = keys.union(findKey(rexList));
    // offset tracks where each input's fields start in the combined row. With inputs of 2, 3 and 4
    // fields, combined bit 6 goes to the third input as bit 1.
    int offset = 0;
    for (Ord<RelNode> input: Ord.zip(rel.getInputs())) {
      int fieldCnt = input.e.getRowType().getFieldCount();
      ImmutableBitSet range = ImmutableBitSet.range(offset, offset + fieldCnt);
      ImmutableBitSet inputBitSet = keyUnionJoinKeys.intersect(range).shift(-offset);
      omq.tableReferenceColumns(input.e, inputBitSet);
      offset += fieldCnt;
    }
    return true;
  }

  /**
   * Returns every column that appears alone on one side of an equality anywhere in the given
   * expressions.
   */
  private ImmutableBitSet findKey(List<RexNode> rexNodes) {
    KeyShuffle shuttle = new KeyShuffle(true);
    RexUtil.apply(shuttle, rexNodes, null);
    return shuttle.getKeys();
  }

  /**
   * Accumulates equality operands that reference exactly one input column. For $0 = $3 it adds
   * {0,3}; for $1 + $2 = $5 it adds only {5}.
   */
  private class KeyShuffle extends RexVisitorImpl<Void> {

    private ImmutableBitSet keys;

    protected KeyShuffle(boolean deep) {
      super(deep);
      keys = ImmutableBitSet.of();
    }

    @Override
    public Void visitCall(RexCall call) {
      if (call.getOperator().kind == SqlKind.EQUALS) {
        ImmutableBitSet leftBitSet = RelOptUtil.InputFinder.bits(call.getOperands().get(0));
        ImmutableBitSet rightBitSet = RelOptUtil.InputFinder.bits(call.getOperands().get(1));
        if (leftBitSet.cardinality() == 1) {
          keys = keys.union(leftBitSet);
        }
        if (rightBitSet.cardinality() == 1) {
          keys = keys.union(rightBitSet);
        }
      }
      // Delegating with deep set to true visits the operands too, so equalities nested inside AND,
      // OR or other calls are also found.
      return super.visitCall(call);
    }

    public ImmutableBitSet getKeys() {
      return keys;
    }
  }

  /**
   * The first input gets the leftmost parent join keys plus its slice of keys, with no shift
   * because its offset is 0. Each later input gets the join keys of join item nthInput - 1 united
   * with its slice. The shift by -offset applies to that union, so those join keys are treated as
   * combined positions.
   */
  public Boolean reference(OdpsMultiJoin rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    int offset = 0;
    int nthInput = 0;
    ImmutableBitSet tempKey;
    for (RelNode input : rel.getInputs()) {
      int fieldCnt = input.getRowType().getFieldCount();
      if (nthInput == 0) {
        tempKey = OdpsRelOptUtils.bits(rel.getLeftMostParentJoinKeys());
        omq.tableReferenceColumns(rel.getInput(0), tempKey.union(
            keys.intersect(ImmutableBitSet.range(offset, offset + fieldCnt))));
      } else {
        tempKey = OdpsRelOptUtils.bits(
            ((OdpsJoinItem) rel.getJoinItems().get(nthInput - 1)).getJoinKeys());
        omq.tableReferenceColumns(rel.getInput(nthInput), tempKey.union(
            keys.intersect(ImmutableBitSet.range(offset, offset + fieldCnt))).shift(-offset));
      }
      offset += input.getRowType().getFieldCount();
      nthInput++;
    }
    return true;
  }

  /**
   * This overload and the write, sink and Spool overloads below pass the requested positions
   * unchanged to the single input.
   */
  public Boolean reference(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), keys);
    return true;
  }

  public Boolean reference(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), keys);
    return true;
  }

  public Boolean reference(TableSink rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), keys);
    return true;
  }

  public Boolean reference(AdhocSink rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), keys);
    return true;
  }

  public Boolean reference(Window rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
    // Window output columns come after the input's fields, so only requested bits inside the input
    // range go down. Each group's partition keys are added; order keys are not.
    builder.addAll(keys.intersect(ImmutableBitSet.range(rel.getInput().getRowType().getFieldCount())));
    for (Window.Group group : rel.groups) {
      builder.addAll(group.keys);
    }
    omq.tableReferenceColumns(rel.getInput(), builder.build());
    return true;
  }

  public Boolean reference(Spool rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    omq.tableReferenceColumns(rel.getInput(), keys);
    return true;
  }

  public Boolean reference(AbstractQueryableTableScan rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    // The walk continues into the plan returned by getRoot rather than ending at a table.
    omq.tableReferenceColumns(rel.getRoot(), keys);
    return true;
  }

  public Boolean reference(VirtualRoot rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    // The root requests no columns, so each input receives an empty set. Visiting every input
    // still lets each scan record its isTypeUsingMeta columns.
    assert keys.isEmpty();
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    int offset = 0;
    for (Ord<RelNode> input : Ord.zip(rel.getInputs())) {
      int fieldCnt = input.e.getRowType().getFieldCount();
      ImmutableBitSet inputBitSet = ImmutableBitSet.range(offset, offset + fieldCnt);
      omq.tableReferenceColumns(input.e, keys.intersect(inputBitSet).shift(-offset));
      offset += input.e.getRowType().getFieldCount();
    }
    return true;
  }

  public Boolean reference(RelSubset rel, RelMetadataQuery mq, ImmutableBitSet keys) {
    final OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    // If the subset has a chosen best plan, only that plan is walked. Otherwise every member is
    // walked, and a CyclicMetadataException from a member is skipped so that one cycle does not
    // abort the others.
    if (rel.getBest() != null) {
      omq.tableReferenceColumns(rel.getBest(), keys);
      return true;
    }
    for (RelNode input : rel.getRels()) {
      try {
        omq.tableReferenceColumns(input, keys);
      } catch (CyclicMetadataException e) {
        // Ignore this relational expression
      }
    }
    return true;
  }


}
