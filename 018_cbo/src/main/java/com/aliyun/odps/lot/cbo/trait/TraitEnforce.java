/*
 * Aligns the input trait sets of a multi-way join by delegating to an Aligning object from a
 * factory. The factory is taken from the supplied Context or defaults to one that builds
 * JoinEnforceImpl.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;

import java.util.List;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.util.Util;

/**
 * TraitEnforce: 用于Join Input TraitSet的对齐
 **/
public class TraitEnforce implements AlignStrategy {

  private final EnforceJoinFactory joinFactory;

  public TraitEnforce() {
    this(null);
  }

  public TraitEnforce(Context context) {
    if (context == null) {
      context = Contexts.EMPTY_CONTEXT;
    }
    this.joinFactory = Util.first(context.unwrap(EnforceJoinFactory.class),
        new EnforceJoinFactoryImpl());
  }

  @Override
  public List<RelTraitSet> alignJoin(OdpsMultiJoin join,
                                     List<RelTraitSet> inputTraits,
                                     RelTraitSet requiredTrait) {
    // A fresh Aligning is obtained for each call; with the default factory, a new JoinEnforceImpl
    // aligns the inputs against requiredTrait.
    return joinFactory.enforceJoin().align(join, inputTraits, requiredTrait);
  }

  private interface EnforceJoinFactory {
    Aligning enforceJoin();
  }

  private static class EnforceJoinFactoryImpl implements EnforceJoinFactory {
    @Override
    public Aligning enforceJoin() {
      return new JoinEnforceImpl();
    }
  }
}
