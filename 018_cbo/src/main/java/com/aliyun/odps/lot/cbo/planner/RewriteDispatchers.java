/*
 * Holds shared dispatcher instances that Rewriters.of turns into root-first plan walks. Each
 * dispatch call sees one node with its parent and input slot, and answers in one of three ways:
 * the same node to keep walking into its inputs, a new node to splice into the parent, or null to
 * stop below that node. The dispatchers pad joins that have column-less inputs and collapse a
 * conditional map join nested in another. They also push sink aliases into a project and add
 * identity projects over sorted aggregates, union inputs and a root union. The last one turns an
 * aggregate over streamline read, streamline write and hash aggregate into a tree aggregation.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.AdhocSink;
import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalTreeAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rules.JoinRewriter;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.IntPair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

/**
 * None of the dispatcher classes has instance fields, so one instance of each kind is shared by
 * every rewrite.
 */
public class RewriteDispatchers {

  public static final Rewriters.Dispatcher NONPROJECT_AGGREGATE = new NonProjectAggregateDispatcher();
  public static final Rewriters.Dispatcher UNION_NONPROJECT = new UnionNonProjectDispatcher();
  public static final Rewriters.Dispatcher NONPROJECT_UNIONROOT = new NonProjectUnionRootDispatcher();
  public static final Rewriters.Dispatcher TREE_AGGREGATION = new TreeAggregationDispatcher();
  public static final Rewriters.Dispatcher ADHOCSINK_PROJECT = new AdhocSinkDispatcher();

  public static final Rewriters.Dispatcher NESTED_CONDITIONAL_MAP_JOIN = new NestedConditionalMapJoinDispatcher();

  public static final Rewriters.Dispatcher NONSCHEMA_JOIN = new NonSchemaJoinDispatcher();

  /**
   * 确保join的每一个输入都存在field
   * 以下规则规范化join path，当前是无field=>增加mockProject；否则什么也不做
   */
  private static class NonSchemaJoinDispatcher implements Rewriters.Dispatcher {

    /**
     * Builds a one-column project that emits the BIGINT literal 1 named mock_1 over a column-less
     * input, and gives the copy hash distribution and collation on that single column 0.
     */
    private RelNode generateMockProject(RelNode input) {
       RelDataType type = input.getCluster().getTypeFactory().createSqlType(SqlTypeName.BIGINT);
       RexBuilder rexBuilder = input.getCluster().getRexBuilder();
       RexNode constant = rexBuilder.makeLiteral(1L, type, false);
       Project project = OdpsPhysicalProject.create(input,
                                                    Lists.newArrayList(constant),
                                                    Lists.newArrayList("mock_1"));
      RelTraitSet newTraitSet = project.getTraitSet()
                                  .replace(OdpsRelDistributions.hash(Lists.newArrayList(0)))
                                  .replace(OdpsRelCollations.of(0));
      return project.copy(newTraitSet, project.getInput(), project.getProjects(), project.getRowType());
    }

    /**
     * True only for hash joins and conditional map joins with at least one input whose row type
     * has no fields; every other node kind is left alone.
     */
    private Boolean requireRewrite(RelNode node) {
      if (node instanceof OdpsPhysicalHashJoin || node instanceof OdpsPhysicalConditionalMapJoin) {
        for (RelNode i : node.getInputs()) {
          if (i.getRowType().getFieldCount() == 0) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent) {
      // Runs only while the ODPS_53360 feature is unresolved; the cast below relies on both join
      // classes accepted by requireRewrite being OdpsMultiJoin.
      if (!Feature.ODPS_53360.isResolved() && requireRewrite(node)) {
        OdpsMultiJoin join = (OdpsMultiJoin) node;
        List<IntPair> mapping = Lists.newArrayList();
        // oriIndex walks the fields of the original join row and newIndex the fields of the padded
        // one; each mock column advances only newIndex, so every later field shifts right by one
        // per padded input.
        int oriIndex = 0;
        int newIndex = 0;
        List<RelNode> newInputs = Lists.newArrayList();
        for (int i = 0; i < join.getInputs().size(); i++) {
          RelNode input = join.getInput(i);
          if (input.getRowType().getFieldCount() == 0) {
            newInputs.add(generateMockProject(input));
            newIndex +=1;
          } else {
            newInputs.add(input);
          }
          // Example: inputs with 2, 0 and 3 fields give the pairs 0→0 and 1→1, then the mock
          // column takes new slot 2, then 2→3, 3→4 and 4→5; the zero-field input adds no pair of
          // its own.
          for (int j = 0; j < input.getRowType().getFieldCount(); j++) {
            mapping.add(IntPair.of(oriIndex, newIndex));
            oriIndex += 1;
            newIndex += 1;
          }
        }
        // The mapping has source size oriIndex and target size newIndex (5 and 6 in the example).
        // It renumbers every input reference in the leftmost parent join keys and in each join
        // item.
        Mapping refMapping = Mappings.target(mapping, oriIndex, newIndex);
        RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(refMapping);

        List<RexNode> newLeftMostParentJoinKeys = join.getLeftMostParentJoinKeys().stream().map(key-> key.accept(visitor)).collect(Collectors.toList());
        List<OdpsJoinItem> newJoinItems = join.getJoinItems().stream().map(item -> OdpsRelOptUtils.refTransform(item, refMapping, node.getCluster().getTypeFactory())).collect(Collectors.toList());

        // The row type is recomputed from the padded inputs, so it includes the mock columns.
        RelDataType newRowType = JoinRewriter.deriveJoinRowType(join.getCluster().getTypeFactory(), newInputs, newJoinItems);

        RelNode newJoin = join.copy(newLeftMostParentJoinKeys, newJoinItems, newInputs, newRowType);

        // Projects the new join back onto the original columns: one input ref per mapping pair,
        // typed by the original field at source and pointing at target. This drops the mock
        // columns, and parents see the old row type.
        List<RexNode> exprs = Lists.newArrayList();
        RexBuilder rexBuilder = node.getCluster().getRexBuilder();
        for (IntPair i : mapping) {
          exprs.add(rexBuilder.makeInputRef(join.getRowType().getFieldList().get(i.source).getType(), i.target));
        }

        // The project is copied with the original join's trait set, so the replacement keeps the
        // join's distribution and collation traits.
        return OdpsPhysicalProject.create(newJoin, exprs, join.getRowType()).copy(join.getTraitSet(), Lists.newArrayList(newJoin));
      }
      return node;
    }
  }

  private static class NestedConditionalMapJoinDispatcher implements Rewriters.Dispatcher {

    /**
     * Counts conditional map joins reachable from the start node without going below a streamline
     * read, and stops once two are seen.
     */
    private static class CMJVisitor extends RelVisitor {

      private enum MET_CMJ {
        NONE,
        ONCE,
        TWICE
      }

      private MET_CMJ containCMJ = MET_CMJ.NONE;

      @Override
      public void visit(RelNode node, int ordinal, RelNode parent) {
        /*already identify the pattern*/
        if (containCMJ == MET_CMJ.TWICE){
          return;
        }
        // Streamline reads bound the search: joins beneath one are never counted.
        if (node instanceof OdpsPhysicalStreamlineRead) {
          return;
        }
        if (node instanceof OdpsPhysicalConditionalMapJoin) {
          switch (containCMJ){
          case NONE:
            containCMJ = MET_CMJ.ONCE;
            break;
          case ONCE:
            containCMJ = MET_CMJ.TWICE;
            break;
          case TWICE:
            throw new IllegalStateException("Should not reach here!");
          default:
            break;
          }
        }
        super.visit(node, ordinal, parent);
      }

      public boolean isContainCMJ() {
        return containCMJ == MET_CMJ.TWICE;
      }
    }

    @Override
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent) {
      // The start node itself counts as the first join. Reaching TWICE therefore means another
      // conditional map join sits in its subtree above any streamline read, and the node is then
      // replaced by its path at index 1.
      if (node instanceof OdpsPhysicalConditionalMapJoin) {
        CMJVisitor visitor = new CMJVisitor();
        visitor.go(node);
        if (visitor.isContainCMJ()) {
          return (RelNode) ((OdpsPhysicalConditionalMapJoin)node).getPaths().get(1);
        }
      }
      return node;
    }
  }

  private static class AdhocSinkDispatcher implements Rewriters.Dispatcher {

    @Override
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent) {
      // Returning null keeps the rewriter from descending, so only the given node is examined,
      // plus the direct AdhocSink inputs when that node is a VirtualRoot. The sinks are changed in
      // place rather than replaced.
      if (node instanceof VirtualRoot) {
        for (int i = 0; i < node.getInputs().size(); ++i) {
          RelNode input = node.getInput(i);
          if (input instanceof AdhocSink) {
            retainAlias((AdhocSink) input);
          }
        }
      } else {
        if (node instanceof AdhocSink) {
          retainAlias((AdhocSink) node);
        }
      }
      return null;
    }

    /**
     * When the sink's references are not trivial, inserts a project between the sink and its
     * input. The project is built from the sink's own projection pairs, with expressions on the
     * left and names on the right.
     */
    private void retainAlias(AdhocSink adhocSink) {
      if (!adhocSink.isRefTrivial()) {
        RelNode input = adhocSink.getInput();
        RelNode project = OdpsPhysicalProject.create(input, Pair.left(adhocSink.projects()),
                                                     Pair.right(adhocSink.projects()));
        adhocSink.replaceInput(0, project);
      }
    }
  }

  private static class NonProjectAggregateDispatcher implements Rewriters.Dispatcher {

    @Override
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent) {
      if(!(node instanceof OdpsPhysicalSortedAggregate)) {
        return node;
      }
      AbstractAggregate agg = (AbstractAggregate) node;
      // Any call in the Deduplicate, Partial_1 or Partial_2 stage leaves the aggregate untouched;
      // an empty call list passes this check.
      for (AggregateCall c : agg.getAggCallList()) {
        OdpsAggregateCall odpsCall = (OdpsAggregateCall) c;
        switch (odpsCall.getStage()) {
          case Deduplicate:
          case Partial_1:
          case Partial_2:
            /*局部agg不加投影*/
            return node;
        }
      }
      // This check also ends the recursion: after the wrap, the walker descends into the new
      // Project and meets this aggregate again with the Project as its parent.
      if (parent != null && parent instanceof Project) {
        return node;
      }
      RexBuilder builder = node.getCluster().getRexBuilder();
      // Identity projection with one input ref per output field and the same row type; for
      // example, a 3-column aggregate gets $0, $1 and $2.
      List<RexNode> projects =
          Lists.transform(node.getRowType().getFieldList(), field -> builder.makeInputRef(node, field.getIndex()));
      RelDataType type = node.getRowType();
      return OdpsPhysicalProject.create(node, projects, type);
    }
  }

  private static class NonProjectUnionRootDispatcher implements Rewriters.Dispatcher {
    @Override
    public RelNode dispatch(RelNode union, int ordinal, RelNode parent) {
      // Applies only when the root is a Union, and every other call returns null, which stops
      // descent. After the root union is wrapped, the walk ends at the copied union beneath the
      // new project.
      if (union instanceof Union && parent == null) {
        RexBuilder builder = union.getCluster().getRexBuilder();
        List<RexNode> projects =
            Lists.transform(union.getRowType().getFieldList(), field -> builder.makeInputRef(union, field.getIndex()));
        RelNode newUnion = union.copy(union.getTraitSet(), union.getInputs());
        return OdpsPhysicalProject.create(newUnion, projects, newUnion.getRowType());
      } else {
        return null;
      }
    }
  }

  private static class UnionNonProjectDispatcher implements Rewriters.Dispatcher {
    @Override
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent) {
      // Non-union nodes are returned as is, so the walk continues into them.
      if (!(node instanceof Union)) {
        return node;
      }
      RexBuilder builder = node.getCluster().getRexBuilder();
      boolean inserted = false;
      List<RelNode> inputs = Lists.newArrayList();
      for (RelNode i : node.getInputs()) {
        // Copied into its own local because i is reassigned below, and the lambda needs an
        // effectively final variable.
        RelNode input = i;
        if (!(input instanceof Project)) {
          List<RexNode> projects =
              Lists.transform(input.getRowType().getFieldList(), field -> builder.makeInputRef(input, field.getIndex()));
          i = OdpsPhysicalProject.create(input, projects, input.getRowType());
          inserted = true;
        }
        inputs.add(i);
      }
      // The union is copied only when at least one input was wrapped; otherwise the same instance
      // is returned and the rewriter sees no change.
      return (inserted) ? node.copy(node.getTraitSet(), inputs) : node;
    }
  }

  private static class TreeAggregationDispatcher implements Rewriters.Dispatcher {

    @Override
    public RelNode dispatch(RelNode node, int ordinal, RelNode parent) {
      // Only the config value force enables this rewrite; an unset value or any other string
      // returns the node unchanged.
      OptimizerConfig config = OdpsRelContext.getInstance(node.getCluster()).getConfig();
      String treeAggConfig = config.get("odps.optimizer.cbo.rule.enable.tree.agg");
      if (!Objects.equals("force", treeAggConfig)) {
        return node;
      }

      if (!(node instanceof AbstractAggregate)) {
        return node;
      }

      if (isPartial((AbstractAggregate) node)) {
        return node;
      }

      // The pattern is a chain: this aggregate reads from a streamline read, whose input is a
      // streamline write, whose input is a hash aggregate not in the FINAL phase. Any break in the
      // chain leaves the node unchanged.
      if (!(node.getInput(0) instanceof OdpsPhysicalStreamlineRead)) {
        return node;
      }

      OdpsPhysicalStreamlineRead streamlineRead = (OdpsPhysicalStreamlineRead) node.getInput(0);

      if (!(streamlineRead.getInput() instanceof OdpsPhysicalStreamlineWrite)) {
        return node;
      }

      OdpsPhysicalStreamlineWrite streamlineWrite = (OdpsPhysicalStreamlineWrite) streamlineRead.getInput();

      if (!(streamlineWrite.getInput() instanceof AbstractAggregate)) {
        return node;
      }

      if (!(streamlineWrite.getInput() instanceof OdpsPhysicalHashAggregate)) {
        return node;
      }

      if (((OdpsPhysicalHashAggregate) streamlineWrite.getInput()).getPhase() == AbstractAggregate.Phase.FINAL) {
        return node;
      }

      // The conditional node is built from the read, the write and the upper aggregate, which
      // replace the matched chain.
      OdpsPhysicalConditionalTreeAggregate conditionalTreeAggregate =
          new OdpsPhysicalConditionalTreeAggregate(streamlineRead, streamlineWrite, (AbstractAggregate) node);
      if (Objects.equals("true", treeAggConfig) || Objects.equals("optional", treeAggConfig)) {
        return conditionalTreeAggregate;
      }

      return conditionalTreeAggregate.getTreeAggPath();
    }

    /**
     * True when any call is in the Partial_1 or Partial_2 stage; Deduplicate calls and an empty
     * call list give false.
     */
    private boolean isPartial(AbstractAggregate agg) {
      for (AggregateCall aggregateCall : agg.getAggCallList()) {
        OdpsAggregateCall a = (OdpsAggregateCall) aggregateCall;
        if (a.getStage() == OdpsAggregateCall.Stage.Partial_1 || a.getStage() == OdpsAggregateCall.Stage.Partial_2) {
          return true;
        }
      }
      return false;
    }
  }
}
