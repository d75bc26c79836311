/*
 * Implements the AlignStrategy join hook for multi-way joins. It holds a factory for Aligning
 * objects, taken from a supplied Context or, if the context has none, a default factory that
 * builds JoinEnforceImpl.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;

import java.util.List;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.util.Util;

/**
 * TraitAlign: 用于多路Join TraitSet对齐
 * TODO: 未实现具体逻辑;
 **/
public class TraitAlign implements AlignStrategy {

  private final AlignJoinFactory joinFactory;

  public TraitAlign() {
    this(null);
  }

  public TraitAlign(Context context) {
    // A null context is treated as empty, so the default factory is used.
    if (context == null) {
      context = Contexts.EMPTY_CONTEXT;
    }
    // Util.first returns the unwrapped factory when the context has one, and the default instance
    // otherwise.
    this.joinFactory = Util.first(context.unwrap(AlignJoinFactory.class),
        new AlignJoinFactoryImpl());
  }

  @Override
  public List<RelTraitSet> alignJoin(OdpsMultiJoin join,
                                     List<RelTraitSet> inputTraits,
                                     RelTraitSet requiredTrait) {
    return null;
  }


  private interface AlignJoinFactory {
    Aligning alignJoin();
  }

  private static class AlignJoinFactoryImpl implements AlignJoinFactory {
    @Override
    public Aligning alignJoin() {
      return new JoinEnforceImpl();
    }
  }
}
