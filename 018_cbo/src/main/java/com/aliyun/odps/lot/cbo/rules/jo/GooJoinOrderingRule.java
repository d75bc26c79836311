package com.aliyun.odps.lot.cbo.rules.jo;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.LoptMultiJoin;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Orders the inputs of a multi join by greedy operator ordering: as long as inputs are left, the
 * two joined by the cheapest edge (the fewest result rows) are joined, the smaller one on the
 * right. UNGROUP does only that; GROUP first takes an edge on the keys the vertex was last joined
 * on, so joins on the same key stay next to each other and can share one shuffle. NAIVE keeps the
 * inputs' order, joins them left-deep and also takes outer joins; it is the fallback of the
 * physical build.
 */
public class GooJoinOrderingRule extends OdpsRelOptRule {

  public static final GooJoinOrderingRule UNGROUP =
      new GooJoinOrderingRule(Mode.UNGROUP, "GooJoinOrderingRule:ungroup");

  public static final GooJoinOrderingRule GROUP =
      new GooJoinOrderingRule(Mode.GROUP, "GooJoinOrderingRule:group");

  public static final GooJoinOrderingRule NAIVE =
      new GooJoinOrderingRule(Mode.NAIVE, "GooJoinOrderingRule:naive");

  enum Mode { UNGROUP, GROUP, NAIVE }

  /** Rows of the join the edge makes of the two vertexes it links. */
  static final CostFunction ROW_COUNT = (vertexes, subst, multiJoin, edge) -> {
    RelMetadataQuery mq = RelMetadataQuery.instance();
    int[] factors = edge.factors.toArray();
    double rows = 1;
    for (int f : factors) {
      Double r = mq.getRowCount(subst.get(f).left);
      // An unknown row count counts as 1, so the edge still gets a finite cost.
      rows *= r == null ? 1 : r;
    }
    return rows * RelMdUtil.guessSelectivity(edge.condition);
  };

  private final Mode mode;

  private GooJoinOrderingRule(Mode mode, String description) {
    super(operand(MultiJoin.class, any()), OdpsRelFactories.LOGICAL_BUILDER, description);
    this.mode = mode;
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // NAIVE matches every multi join, outer ones included. The greedy modes take only multi joins
    // whose inputs are all inner.
    if (mode == Mode.NAIVE) {
      return true;
    }
    MultiJoin multiJoin = call.rel(0);
    if (multiJoin.isFullOuterJoin()) {
      return false;
    }
    for (JoinRelType t : multiJoin.getJoinTypes()) {
      if (t != JoinRelType.INNER) {
        return false;
      }
    }
    return true;
  }

  /** An input of the multi join, or the join of two earlier vertexes. */
  public static class Vertex {
    final int id;
    /** Ids of the vertexes this one holds, itself included. */
    final ImmutableBitSet factors;
    /** Fields (in the multi join's numbering) of the edge that made this vertex. */
    final ImmutableBitSet keys;
    final int left;
    final int right;
    final List<RexNode> conditions;

    Vertex(int id, ImmutableBitSet factors, ImmutableBitSet keys, int left, int right,
        List<RexNode> conditions) {
      this.id = id;
      this.factors = factors;
      this.keys = keys;
      this.left = left;
      this.right = right;
      this.conditions = conditions;
    }

    boolean isLeaf() {
      // Leaves are built with left and right set to -1.
      return left < 0;
    }
  }

  /** A join condition, the vertexes it links and the fields it reads. */
  public static class Edge {
    final RexNode condition;
    final ImmutableBitSet factors;
    final ImmutableBitSet columns;

    Edge(RexNode condition, ImmutableBitSet factors, ImmutableBitSet columns) {
      this.condition = condition;
      this.factors = factors;
      this.columns = columns;
    }
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    MultiJoin multiJoinRel = call.rel(0);
    RelBuilder builder = call.builder();
    RelNode joined = mode == Mode.NAIVE ? naive(multiJoinRel, builder) : greedy(multiJoinRel, builder);
    builder.push(joined);
    // The post-join filter uses the multi join's field numbering, which both builds restore on
    // top.
    if (multiJoinRel.getPostJoinFilter() != null) {
      builder.filter(multiJoinRel.getPostJoinFilter());
    }
    call.transformTo(builder.build());
  }

  /** Left-deep joins in input order; the result has the multi join's field order. */
  private static RelNode naive(MultiJoin multiJoinRel, RelBuilder builder) {
    RexBuilder rexBuilder = multiJoinRel.getCluster().getRexBuilder();
    LoptMultiJoin multiJoin = new LoptMultiJoin(multiJoinRel);
    List<RelNode> inputs = multiJoinRel.getInputs();
    List<JoinRelType> types = multiJoinRel.getJoinTypes();
    // A full outer multi join is built as one FULL join of its first two inputs.
    if (multiJoinRel.isFullOuterJoin()) {
      return builder.push(inputs.get(0)).push(inputs.get(1))
          .join(JoinRelType.FULL, multiJoinRel.getJoinFilter()).build();
    }
    // A right outer join keeps its null-generating left input alone, as the first input.
    boolean right = types.get(0) == JoinRelType.RIGHT;
    int first = right ? 1 : 0;
    // Input 0 is outside the left-deep chain, so conditions read from later inputs are shifted
    // down by its field count.
    int shift = right ? inputs.get(0).getRowType().getFieldCount() : 0;
    List<RexNode> pending = new ArrayList<>(multiJoin.getJoinFilters());
    ImmutableBitSet done = ImmutableBitSet.of(first);
    builder.push(inputs.get(first));
    for (int i = first + 1; i < inputs.size(); i++) {
      done = done.set(i);
      List<RexNode> conditions = new ArrayList<>();
      List<RexNode> filters = new ArrayList<>();
      JoinRelType type = types.get(i);
      for (Iterator<RexNode> it = pending.iterator(); it.hasNext(); ) {
        RexNode c = it.next();
        // A filter is applied at the first join after which every input it reads is in the chain.
        if (done.contains(multiJoin.getFactorsRefByJoinFilter(c))) {
          (type == JoinRelType.LEFT ? filters : conditions).add(RexUtil.shift(c, -shift));
          it.remove();
        }
      }
      if (type == JoinRelType.LEFT) {
        conditions.add(RexUtil.shift(multiJoinRel.getOuterJoinConditions().get(i), -shift));
      }
      builder.push(inputs.get(i))
          .join(type, RexUtil.composeConjunction(rexBuilder, conditions, false));
      if (!filters.isEmpty()) {
        builder.filter(filters);
      }
    }
    // The chain of inputs 1 onward is right-joined to input 0, which restores the multi join's
    // field order for that input's outer join condition.
    if (right) {
      RelNode rest = builder.build();
      builder.push(inputs.get(0)).push(rest)
          .join(JoinRelType.RIGHT, multiJoinRel.getOuterJoinConditions().get(0));
    }
    return builder.build();
  }

  private RelNode greedy(MultiJoin multiJoinRel, RelBuilder builder) {
    RexBuilder rexBuilder = multiJoinRel.getCluster().getRexBuilder();
    LoptMultiJoin multiJoin = new LoptMultiJoin(multiJoinRel);
    List<Vertex> vertexes = new ArrayList<>();
    List<Pair<RelNode, Mappings.TargetMapping>> subst = new ArrayList<>();
    int offset = 0;
    // Each leaf maps multi join fields to its own fields. Example: with inputs of 3 and 4 fields,
    // multi join field 3 is field 0 of the second input.
    for (int i = 0; i < multiJoin.getNumJoinFactors(); i++) {
      RelNode rel = multiJoin.getJoinFactor(i);
      vertexes.add(new Vertex(i, ImmutableBitSet.of(i), ImmutableBitSet.of(), -1, -1,
          ImmutableList.of()));
      int n = rel.getRowType().getFieldCount();
      subst.add(Pair.of(rel, Mappings.offsetSource(Mappings.createIdentity(n), offset,
          multiJoin.getNumTotalFields())));
      offset += n;
    }
    List<Edge> unused = new ArrayList<>();
    for (RexNode c : multiJoin.getJoinFilters()) {
      unused.add(new Edge(c, multiJoin.getFactorsRefByJoinFilter(c),
          multiJoin.getFieldsRefByJoinFilter(c)));
    }
    // Vertexes not yet joined into a larger one.
    ImmutableBitSet alive = ImmutableBitSet.range(vertexes.size());
    while (alive.cardinality() > 1) {
      Edge best = null;
      double bestCost = Double.MAX_VALUE;
      for (Edge e : unused) {
        // Only edges linking exactly two alive vertexes are candidates. Edges on three or more
        // wait until merges bring them down to two.
        if (e.factors.cardinality() != 2) {
          continue;
        }
        // In GROUP mode, cost -1 is below any row count, so a same-key edge always wins. Because
        // of the strict < below, the first one found wins.
        double cost = mode == Mode.GROUP && sameKeys(vertexes, e)
            ? -1 : ROW_COUNT.cost(vertexes, subst, multiJoin, e);
        if (best == null || cost < bestCost) {
          best = e;
          bestCost = cost;
        }
      }
      if (best == null) {
        // No edge links two vertexes: the last two left are joined without a condition.
        int a = alive.nth(alive.cardinality() - 2);
        int b = alive.nth(alive.cardinality() - 1);
        best = new Edge(rexBuilder.makeLiteral(true), ImmutableBitSet.of(a, b),
            ImmutableBitSet.of());
      }
      int[] f = best.factors.toArray();
      RelMetadataQuery mq = RelMetadataQuery.instance();
      // The vertex with fewer rows goes on the right, the build side of a hash join.
      boolean swap = mq.getRowCount(subst.get(f[0]).left) < mq.getRowCount(subst.get(f[1]).left);
      int major = swap ? f[1] : f[0];
      int minor = swap ? f[0] : f[1];
      // New vertexes take the next index, which keeps vertexes and subst aligned by id.
      int v = vertexes.size();
      ImmutableBitSet factors = vertexes.get(major).factors
          .union(vertexes.get(minor).factors).set(v);
      List<RexNode> conditions = new ArrayList<>();
      ImmutableBitSet merged = ImmutableBitSet.of(major, minor);
      for (Iterator<Edge> it = unused.iterator(); it.hasNext(); ) {
        Edge e = it.next();
        // Every unused edge within the two vertexes joins here, including the chosen edge and
        // filters on one vertex only.
        if (merged.contains(e.factors)) {
          conditions.add(e.condition);
          it.remove();
        }
      }
      // Only the made-up cross-join edge has no columns and is not in unused. Its TRUE literal
      // becomes the condition.
      if (best.columns.isEmpty() && conditions.isEmpty()) {
        conditions.add(best.condition);
      }
      vertexes.add(new Vertex(v, factors, best.columns, major, minor, conditions));
      subst.add(join(builder, rexBuilder, subst.get(major), subst.get(minor), conditions));
      alive = alive.clear(major).clear(minor).set(v);
      // The edges of the two joined vertexes now link the new one.
      for (int i = 0; i < unused.size(); i++) {
        Edge e = unused.get(i);
        if (e.factors.intersects(merged)) {
          // Columns keep the multi join's numbering; only the factors move to the new vertex.
          unused.set(i, new Edge(e.condition, e.factors.except(merged).set(v), e.columns));
        }
      }
    }
    Pair<RelNode, Mappings.TargetMapping> top = Util.last(subst);
    // Projecting through the mapping puts fields back in the multi join's order, which the
    // leftover filters and the post-join filter rely on.
    builder.push(top.left).project(builder.fields(top.right));
    // Conditions on three or more inputs apply once all of them are joined.
    for (Edge e : unused) {
      builder.filter(e.condition);
    }
    return builder.build();
  }

  /** Whether the edge joins a vertex on the keys of the join that made it. */
  private static boolean sameKeys(List<Vertex> vertexes, Edge e) {
    for (int f : e.factors) {
      Vertex v = vertexes.get(f);
      // Leaves never qualify, since they have no keys. An edge qualifies once it reads any field
      // of the keys that made the vertex.
      if (!v.isLeaf() && !v.keys.isEmpty() && e.columns.intersects(v.keys)
          && v.keys.contains(e.columns.intersect(v.keys))) {
        return true;
      }
    }
    return false;
  }

  private static Pair<RelNode, Mappings.TargetMapping> join(RelBuilder builder,
      RexBuilder rexBuilder, Pair<RelNode, Mappings.TargetMapping> left,
      Pair<RelNode, Mappings.TargetMapping> right, List<RexNode> conditions) {
    // The right side's fields come after the left side's. Example: with a 5-field left input, the
    // right's field 0 becomes 5.
    Mappings.TargetMapping mapping = Mappings.merge(left.right,
        Mappings.offsetTarget(right.right, left.left.getRowType().getFieldCount()));
    // Conditions are written in the multi join's numbering and are permuted onto the two inputs'
    // fields.
    RexNode condition = RexUtil.composeConjunction(rexBuilder, conditions, false)
        .accept(new RexPermuteInputsShuttle(mapping, left.left, right.left));
    RelNode join = builder.push(left.left).push(right.left)
        .join(JoinRelType.INNER, condition).build();
    return Pair.of(join, mapping);
  }
}
