package com.aliyun.odps.lot.cbo.trait;

import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;

/**
 * Pushes a required trait down through a parent node of type T.
 */
public interface RequiredTraitPusher<T extends RelNode> {
    /**
     * Push required by enforcing traits through parent.
     * @param parent Parent node
     * @param trait Trait shared by parent (or parent's input)
     * @param traitDef Required trait definition
     * @param enforceTrait Required trait of parent
     * @return True if push is performed successfully.
     */
    boolean push(T parent, RelTraitSet trait, RelTraitDef traitDef, RelTraitSet enforceTrait);
}
