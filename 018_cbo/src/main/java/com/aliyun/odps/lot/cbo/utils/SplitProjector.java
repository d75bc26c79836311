/*
 * Splits a Project into a bottom Project over the original input and a top Project over that
 * bottom. Non-reference expressions matching the predicate are reserved and stay in the top
 * Project. Every other expression is pushed to the bottom, together with plain pass-throughs of
 * any input fields the reserved expressions still need. The top Project either references a pushed
 * expression's bottom slot or rewrites input references through a map from input field to bottom
 * slot. The output keeps the original field names and order.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.AbstractList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.IntPair;
import org.apache.calcite.util.mapping.Mappings;

public class SplitProjector {
  private final Project origProj;
  private final RelBuilder relBuilder;
  private final RexBuilder rexBuilder;
  private final Function<RexNode, Boolean> predicate;

  public SplitProjector(Project origProj, Function<RexNode, Boolean> predicate,
                        RelBuilder relBuilder) {
    this.origProj = origProj;
    this.predicate = predicate;
    this.relBuilder = relBuilder;
    this.rexBuilder = origProj.getCluster().getRexBuilder();
  }

  public Project split() {
    // inputBits holds the input fields already passed through the bottom; reservedBits holds the
    // positions of the top-only expressions.
    BitSet inputBits = new BitSet();
    BitSet reservedBits = new BitSet();

    // find input fields
    for (Ord<RexNode> exp : Ord.zip(origProj.getProjects())) {
      if (RexUtil.isReferenceOrAccess(exp.e, true)) {
        // trivial representation of field don't need computing
        inputBits.set(OdpsRexUtil.getInputRefIndex(exp.e));
      } else if (predicate.apply(exp.e) && !RexUtil.isReferenceOrAccess(exp.e, true)) {
        // reserve a reference if not reference itself
        reservedBits.set(exp.i);
      }
    }

    List<RelDataTypeField> origFields = origProj.getRowType().getFieldList();
    // bottomList holds the bottom expressions and names; bottomMapPair maps input field to bottom
    // slot for plain references; bottomExpressMap maps an original position to the bottom slot of
    // its computed expression.
    List<Pair<RexNode, String>> bottomList = Lists.newArrayList();
    List<IntPair> bottomMapPair = Lists.newLinkedList();
    Map<Integer, Integer> bottomExpressMap = Maps.newHashMap();

    // Example: projects [$0, $1+$2, f($2)], with the predicate true only for f. Here $0 goes to
    // slot 0 as pair 0→0, and $1+$2 goes to slot 1 as map entry 1→1.
    for (Ord<RexNode> exp : Ord.zip(origProj.getProjects())) {
      if (reservedBits.get(exp.i)) {
        continue;
      }
      if (!RexUtil.isReferenceOrAccess(exp.e, true)) {
        bottomExpressMap.put(exp.i, bottomList.size());
      } else {
        bottomMapPair.add(IntPair.of(OdpsRexUtil.getInputRefIndex(exp.e), bottomList.size()));
      }
      bottomList.add(Pair.of(exp.e, origFields.get(exp.i).getName()));
    }

    // required fields within the reserved expression
    for (Ord<RexNode> exp : Ord.zip(origProj.getProjects())) {
      if (!reservedBits.get(exp.i)) {
        continue;
      }
      // In the example f($2) needs field 2, which is not yet passed through, so $2 is added at
      // slot 2 as pair 2→2.
      BitSet funcInputBits = RelOptUtil.InputFinder.bits(exp.e).toBitSet();
      // remove bits of pushed bottom projection
      funcInputBits.andNot(inputBits);

      if (!funcInputBits.isEmpty()) {
        // Merging into inputBits means a second reserved expression that uses the same field does
        // not add it again.
        inputBits.or(funcInputBits);
        funcInputBits.stream().forEach((i) -> {
          // pass through to the bottom projection each input field
          // the reserved expression still needs
          bottomMapPair.add(IntPair.of(i, bottomList.size()));
          RelDataTypeField f = origProj.getInput().getRowType().getFieldList().get(i);
          bottomList.add(Pair.of(rexBuilder.makeInputRef(f.getType(), i), f.getName()));
        });
      }
    }

    Project bottomProj =
        (Project) RelOptUtil.createProject(origProj.getInput(), Pair.left(bottomList), Pair.right(bottomList),
                                           false, relBuilder);
    List<Pair<RexNode, String>> topList = Lists.newArrayList();
    // The mapping is built after every pass-through pair exists, so reserved expressions can be
    // rewritten onto bottom slots.
    Mappings.TargetMapping bottomTargetMap = toTargetMapping(bottomMapPair);

    for (Ord<RexNode> exp : Ord.zip(origProj.getProjects())) {
      String name = origFields.get(exp.i).getName();
      // Matches the bottom classification: a computed expression that fails the predicate was
      // pushed, so the top only references its slot, as with $1+$2 becoming $1.
      if (!predicate.apply(exp.e) && !RexUtil.isReferenceOrAccess(exp.e, true)) {
        topList.add(Pair.of(rexBuilder.makeInputRef(origFields.get(exp.i).getType(),
                                                    bottomExpressMap.get(exp.i)),
                            name));
      } else {
        // remap input references onto the bottom projection's outputs
        topList.add(Pair.of(RexUtil.apply(bottomTargetMap, exp.e), name));
      }
    }
    return (Project) RelOptUtil.createProject(bottomProj, Pair.left(topList),
                                       Pair.right(topList), false, relBuilder);
  }

  /**
   * The source and target counts are each the largest index plus one, so pairs 0→0 and 2→2 give a
   * 3-by-3 mapping; an empty list gives 0 by 0.
   */
  private Mappings.TargetMapping toTargetMapping(List<IntPair> map) {
    if (map.isEmpty()) {
      return Mappings.target(map, 0, 0);
    }
    return Mappings.target(map,
                           Collections.max(new AbstractList<Integer>() {
                             @Override
                             public Integer get(int index) {
                               return map.get(index).source;
                             }

                             @Override
                             public int size() {
                               return map.size();
                             }
                           }) + 1,
                           Collections.max(new AbstractList<Integer>() {
                             @Override
                             public Integer get(int index) {
                               return map.get(index).target;
                             }

                             @Override
                             public int size() {
                               return map.size();
                             }
                           }) + 1);
  }
}
