/*
 * Defines a trait contract: a required flag, required and delivered copies, and column equivalence
 * bit sets.
 */
package com.aliyun.odps.lot.cbo.trait;

import java.util.List;

import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.util.ImmutableBitSet;

public interface OdpsRelTrait {
    boolean isRequired();
    RelTrait require();
    RelTrait deliver();
    List<ImmutableBitSet> getEquivalents();
}
