/*
 * Checks function calls across a whole plan. A RelVisitor walks the tree from the given node and
 * pulls the expressions out of projects, filters, joins, multi-join items and window groups. It
 * passes each top-level RexCall among them to the shared RexCallValidator. It also passes every
 * aggregate call of an AbstractAggregate, together with that aggregate, to the shared
 * AggregateCallValidator.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;

public class CallRelValidator implements RelValidator {

  private static final class FunctionValidateVisitor extends RelVisitor {
    /**
     * Both validators are built once and shared by every visitor instance.
     */
    private static final RexCallValidator rexCallValidator = RexCallValidatorFactory.get();
    private static final AggregateCallValidator aggregateCallValidator = AggregateCallValidatorFactory.get();

    private void validate(Iterable<RexNode> rexNodes) {
      rexNodes.forEach(rexNode -> {
        // Only expressions that are calls themselves are passed on; input references and literals
        // are skipped.
        if (rexNode instanceof RexCall) {
          rexCallValidator.validate(((RexCall) rexNode));
        }
      });
    }

    private void validate(AbstractAggregate aggregate) {
      aggregate.getAggCallList()
          .forEach(call -> aggregateCallValidator.validate(call, aggregate));
    }

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // The branches are tested in this order, so a node that matches an earlier type is never
      // checked as a later one.
      if (node instanceof Project) {
        validate(((Project) node).getProjects());
      } else if (node instanceof Filter) {
        validate(ImmutableList.of(((Filter) node).getCondition()));
      } else if (node instanceof Join) {
        validate(ImmutableList.of(((Join) node).getCondition()));
      } else if (node instanceof OdpsMultiJoin) {
        ((OdpsMultiJoin) node).getJoinItems().forEach(item -> {
            validate(item.getLeftFilter());
            validate(item.getRightFilter());
            validate(item.getNonEqualExprs());
        });
      } else if (node instanceof Window) {
        Window window = (Window) node;
        List<RexNode> rexCalls = Lists.newArrayList();
        for (Window.Group group : window.groups) {
          group.aggCalls.forEach(rexCall -> rexCalls.add(rexCall));
        }
        validate(rexCalls);
      } else if (node instanceof AbstractAggregate) {
        validate(((AbstractAggregate) node));
      }
      // Checking before calling super gives pre-order: a node is validated before its children,
      // and the first exception ends the walk.
      super.visit(node, ordinal, parent);
    }
  }

  @Override
  public void validate(RelNode rel) {
    FunctionValidateVisitor visitor = new FunctionValidateVisitor();
    visitor.go(rel);
  }
}
