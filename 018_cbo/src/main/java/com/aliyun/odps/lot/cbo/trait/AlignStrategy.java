package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import java.util.List;
import org.apache.calcite.plan.RelTraitSet;

/**
 * Chooses trait sets for the inputs of a multi-join so that they line up with each other (same
 * keys, buckets or ranges) and with the trait required of the join. A strategy implements either
 * form; the other one hands on to it, with no sort required.
 */
public interface AlignStrategy {

  default List<RelTraitSet> align(OdpsMultiJoin join, List<RelTraitSet> inputTraits,
      RelTraitSet requiredTrait) {
    return align(join, inputTraits, requiredTrait, false);
  }

  /**
   * By default requiredSort is ignored.
   */
  default List<RelTraitSet> align(OdpsMultiJoin join, List<RelTraitSet> inputTraits,
      RelTraitSet requiredTrait, boolean requiredSort) {
    return alignJoin(join, inputTraits, requiredTrait);
  }

  /**
   * A strategy must override this or the four-argument align. Otherwise the two defaults call each
   * other until the stack overflows.
   */
  default List<RelTraitSet> alignJoin(OdpsMultiJoin join, List<RelTraitSet> inputTraits,
      RelTraitSet requiredTrait) {
    return align(join, inputTraits, requiredTrait, false);
  }
}
