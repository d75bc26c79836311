/*
 * Strategy contract for narrowing an input's pulled-up trait sets to those usable under candidate
 * distribution keys and an optional collation.
 */
package com.aliyun.odps.lot.cbo.trait;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;

/**
 * 代表从TraitSet中从聚合后选择trait的策略.
 */
public interface Chooser {
    /**
     * candidateCollation may be null; DefaultChooser hands requiredTrait to its parent as null.
     */
    List<RelTraitSet> choose(RelNode input,
                             List<RelTraitSet> pulledTraits,
                             List<Integer> candidateDistributionKeys,
                             RelCollation candidateCollation,
                             RelTraitSet requiredTrait);
}
