/*
 * Constant folding for the ODPS logical plan, as a family of rule instances. Filter, join and
 * project use Calcite's own reduce-expression rules, built with the ODPS logical factories.
 * Exchange, sort, sort exchange and window use NodeReduceExpressionsRule. That rule collects a
 * node's top-level calls through the node's expression shuttle, reduces them against the
 * predicates pulled up from its first input, and writes them back in the same order.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.rules.ReduceExpressionsRule;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

/**
 * Constant folding on the ODPS logical nodes: filter, join and project through Calcite's rules,
 * exchange, sort, sort exchange and window through the expressions each node holds.
 */
public abstract class OdpsReduceExpressionsRule extends ReduceExpressionsRule {

  public static final ReduceExpressionsRule ODPS_FILTER_INSTANCE =
      new FilterReduceExpressionsRule(OdpsLogicalFilter.class, true,
          OdpsRelFactories.LOGICAL_BUILDER);

  public static final ReduceExpressionsRule ODPS_JOIN_INSTANCE =
      new JoinReduceExpressionsRule(OdpsLogicalJoin.class, true,
          OdpsRelFactories.LOGICAL_BUILDER);

  public static final ReduceExpressionsRule ODPS_PROJECT_INSTANCE =
      new ProjectReduceExpressionsRule(OdpsLogicalProject.class, true,
          OdpsRelFactories.LOGICAL_BUILDER);

  /**
   * Exchange's subclass SortExchange would match this operand too; matches() keeps sort exchanges
   * for ODPS_SORT_EXCHANGE_INSTANCE.
   */
  public static final ReduceExpressionsRule ODPS_EXCHANGE_INSTANCE =
      new NodeReduceExpressionsRule(Exchange.class, "OdpsReduceExpressionsRule(Exchange)");

  public static final ReduceExpressionsRule ODPS_SORT_INSTANCE =
      new NodeReduceExpressionsRule(Sort.class, "OdpsReduceExpressionsRule(Sort)");

  public static final ReduceExpressionsRule ODPS_SORT_EXCHANGE_INSTANCE =
      new NodeReduceExpressionsRule(SortExchange.class, "OdpsReduceExpressionsRule(SortExchange)");

  public static final ReduceExpressionsRule ODPS_WINDOW_INSTANCE =
      new NodeReduceExpressionsRule(Window.class, "OdpsReduceExpressionsRule(Window)");

  protected OdpsReduceExpressionsRule(Class<? extends RelNode> clazz, String description) {
    super(clazz, true, OdpsRelFactories.LOGICAL_BUILDER, description);
  }

  /**
   * Reduces the top-level calls a logical node holds (a sort's keys, offset and fetch, ...) and
   * puts the reduced expressions back through the node's own expression shuttle.
   */
  static class NodeReduceExpressionsRule extends OdpsReduceExpressionsRule {

    NodeReduceExpressionsRule(Class<? extends RelNode> clazz, String description) {
      super(clazz, description);
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
      // The rule fires only on nodes with no convention, so the rewrite stays in the logical plan.
      RelNode rel = call.rel(0);
      // An exchange rule does not take the sort exchanges, which have a rule of their own.
      return rel.getConvention() == Convention.NONE
          && (!(rel instanceof SortExchange) || operands.get(0).getMatchedClass() == SortExchange.class);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      RelNode rel = call.rel(0);
      final List<RexNode> calls = new ArrayList<>();
      // visitCall returns the call without visiting its operands, so only the outermost calls are
      // collected. For example, in the sort key +($0, *($1, 2)) only the + call is taken, and the
      // reducer works on it as a whole.
      rel.accept(new RexShuttle() {
        @Override
        public RexNode visitCall(RexCall c) {
          calls.add(c);
          return c;
        }
      });
      // Nodes with no calls, such as a sort on plain columns, leave the rule with nothing to
      // reduce.
      if (calls.isEmpty()) {
        return;
      }
      List<RexNode> reduced = new ArrayList<>(calls);
      // A node with no inputs has no facts to pull up, so the reducer gets the empty predicate
      // list.
      RelOptPredicateList predicates = rel.getInputs().isEmpty()
          ? RelOptPredicateList.EMPTY
          : call.getMetadataQuery().getPulledUpPredicates(rel.getInput(0));
      // The list is reduced in place; reduceExpressions returns false when it simplified nothing,
      // and then the node stays as it is.
      if (!reduceExpressions(rel, reduced, predicates, false)) {
        return;
      }
      // The second pass visits the calls in the same order as the first, so the iterator hands
      // each position its reduced form. This depends on both passes seeing exactly the same
      // sequence of top-level calls.
      final Iterator<RexNode> it = reduced.iterator();
      RelNode newRel = rel.accept(new RexShuttle() {
        @Override
        public RexNode visitCall(RexCall c) {
          return it.next();
        }
      });
      // accept hands back the same node when no expression changed, so this avoids registering a
      // copy that equals the original.
      if (newRel != rel) {
        call.transformTo(newRel);
        // Zero importance lets the planner set the unreduced node aside in favour of its folded
        // copy.
        call.getPlanner().setImportance(rel, 0.0);
      }
    }
  }
}
