package com.aliyun.odps.lot.cbo.trait;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;

/**
 * 单个relop对多路输入子树候选Trait进行对齐的策略接口
 */
public interface Aligning {
    /**
     * 对齐多路输入的Trait
     *
     * @param rel            本次对齐的算子
     * @param pulledTraitSet input的候选Trait列表
     */
    List<RelTraitSet> align(RelNode rel, List<RelTraitSet> pulledTraitSet, RelTraitSet requiredTrait);
}
