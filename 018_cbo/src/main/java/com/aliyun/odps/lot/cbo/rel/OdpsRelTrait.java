/*
 * Declares trait extras: a required flag, a require() variant, and groups of equivalent column
 * indexes.
 */
package com.aliyun.odps.lot.cbo.rel;

import java.util.List;

import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.util.ImmutableBitSet;

public interface OdpsRelTrait {

  boolean isRequired();

  RelTrait require();

  List<ImmutableBitSet> getEquivalents();
}
