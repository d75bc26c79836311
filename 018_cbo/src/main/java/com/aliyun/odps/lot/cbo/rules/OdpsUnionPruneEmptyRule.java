/*
 * Removes the empty values inputs of a UNION ALL. The rule matches only when at least one input is
 * an empty Values. onMatch then keeps the non-empty inputs, and the count decides the result: an
 * empty relation of the union's type, the single remaining input, or a smaller union. Only UNION
 * ALL is matched, so dropping an input never changes how duplicates are kept.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.tools.RelBuilder;

/**
 * Drops the empty inputs of a UNION ALL: no input left gives an empty values node, one input left
 * replaces the union.
 */
public class OdpsUnionPruneEmptyRule extends OdpsRelOptRule {

  public static final OdpsUnionPruneEmptyRule INSTANCE = new OdpsUnionPruneEmptyRule();

  private OdpsUnionPruneEmptyRule() {
    // operandJ with a null trait matches an empty Values in any convention; unordered lets it sit
    // at any input position.
    super(operand(Union.class, Convention.NONE, u -> u.all,
        unordered(operandJ(Values.class, null, Values::isEmpty, none()))),
        OdpsRelFactories.LOGICAL_BUILDER, "OdpsUnionPruneEmptyRule");
  }

  /**
   * Inputs seen in onMatch may be planner wrappers, a HepRelVertex or a RelSubset, so each is
   * unwrapped before the Values check.
   */
  private static boolean isEmpty(RelNode node) {
    if (node instanceof HepRelVertex) {
      node = ((HepRelVertex) node).getCurrentRel();
    } else if (node instanceof RelSubset) {
      node = ((RelSubset) node).getOriginal();
    }
    return node instanceof Values && ((Values) node).getTuples().isEmpty();
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Union union = call.rel(0);
    List<RelNode> inputs = new ArrayList<>();
    for (RelNode input : union.getInputs()) {
      if (!isEmpty(input)) {
        inputs.add(input);
      }
    }
    RelBuilder builder = call.builder();
    switch (inputs.size()) {
      case 0:
        // Every input was empty, so an empty relation with the union's row type takes its place.
        call.transformTo(builder.push(union).empty().build());
        break;
      case 1:
        // The surviving input may differ from the union in field names or nullability; convert
        // with rename forces the union's row type.
        call.transformTo(builder.push(inputs.get(0)).convert(union.getRowType(), true).build());
        break;
      default:
        // Two or more inputs remain, so the union stays with only those.
        call.transformTo(union.copy(union.getTraitSet(), inputs));
    }
  }
}
