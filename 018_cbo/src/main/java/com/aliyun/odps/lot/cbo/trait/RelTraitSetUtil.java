/*
 * Maps the distribution and collation traits of trait sets through a column mapping under three
 * policies: full, strict and partial. The list forms drop duplicates and naive results, meaning an
 * ANY distribution with no collation. Each single-set form starts from a copy with both traits
 * cleared and only fills them in when the distribution survives the mapping. deduceTraits builds
 * on these by appending cluster keys to the collation. Other helpers check that a set uses the
 * Odps trait classes, remove duplicates and swap Odps traits for their delivered form.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class RelTraitSetUtil {
  public static RelTraitSet apply(RelTraitSet traits, Mappings.TargetMapping mapping) {
    RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);

    // Starts from a copy with an ANY distribution and empty collation, so an early return yields a
    // set that claims nothing about these two traits while keeping the others.
    RelTraitSet t = traits.replace(RelDistributions.ANY).replace(OdpsRelCollations.EMPTY);
    RelDistribution newDist = d.apply(mapping);
    // If the distribution cannot be mapped, the collation is dropped too, even when it could be
    // mapped.
    if (newDist.getType() == RelDistribution.Type.ANY) { return t; }
    t = t.replace(newDist);
    List<OdpsRelFieldCollation> collations = Lists.newArrayList();
    // The collation is cut at the first unmappable field and keeps the mapped prefix; e.g. fields
    // [2, 5, 7] with 2→0 and 5 unmapped yield [0].
    for (RelFieldCollation ifc : c.getFieldCollations()) {
      int idx = OdpsRelOptUtils.getMappingTargetOpt(mapping, ifc.getFieldIndex());
      if (idx < 0) { break; }
      collations.add(OdpsRelFieldCollation.convert(ifc.copy(idx)));
    }
    RelCollation newColl = OdpsRelCollations.of(collations);
    t = t.replace(newColl);
    return t;
  }

  public static RelTraitSet applyStrict(RelTraitSet traits, Mappings.TargetMapping mapping) {
    RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);

    RelTraitSet t = traits.replace(RelDistributions.ANY).replace(OdpsRelCollations.EMPTY);
    RelDistribution newDist = d.apply(mapping);
    // Unlike apply, any unmapped collation field discards both traits, so the result is either
    // fully mapped or naive.
    if (newDist.getType() == RelDistribution.Type.ANY) { return t; }

    RelCollation newColl = applyStrict(c, mapping);
    if (newColl == null) { return t; }

    return t.replace(newDist).replace(newColl);
  }

  public static RelCollation applyStrict(RelCollation collation, Mappings.TargetMapping mapping) {
    List<OdpsRelFieldCollation> collations = Lists.newArrayList();
    for (RelFieldCollation ifc : collation.getFieldCollations()) {
      int idx = OdpsRelOptUtils.getMappingTargetOpt(mapping, ifc.getFieldIndex());
      // Null tells the caller that some field has no target.
      if (idx < 0) { return null; }
      collations.add(OdpsRelFieldCollation.convert(ifc.copy(idx)));
    }
    return OdpsRelCollations.of(collations);
  }


  /**
   * Maps each trait set partially; range distributions are mapped fully
   * unless allowPartialRange is set. Duplicates and naive results are dropped.
   */
  public static List<RelTraitSet> partialApply(List<RelTraitSet> traits, Mappings.TargetMapping mapping, boolean allowPartialRange) {
    List<RelTraitSet> deducedTraits = Lists.newArrayList();
    for (RelTraitSet traitSet : traits) {
      RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
      RelTraitSet tmp;
      // Range distributions use the full mapping unless allowPartialRange is set, and every other
      // type is mapped partially. The three-argument apply below makes the same choice for range
      // distributions but maps other types fully.
      if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED && !allowPartialRange) {
        tmp = apply(traitSet, mapping);
      } else {
        tmp = partialApply(traitSet, mapping);
      }
      // contains compares trait sets by value, so equal results are kept once; naive sets are
      // dropped because they demand nothing.
      if (!deducedTraits.contains(tmp) && !isNaive(tmp)) {
        deducedTraits.add(tmp);
      }
    }

    return deducedTraits;
  }

  public static RelTraitSet partialApply(RelTraitSet traits, Mappings.TargetMapping mapping) {
    RelDistribution d = traits.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation c = traits.getTrait(RelCollationTraitDef.INSTANCE);

    RelTraitSet t = traits.replace(RelDistributions.ANY).replace(OdpsRelCollations.EMPTY);
    // OdpsRelDistributions.partialApply decides what survives of the distribution; the collation
    // is then mapped up to its first unmappable field.
    RelDistribution newDist = OdpsRelDistributions.partialApply(d, mapping);
    if (newDist.getType() == RelDistribution.Type.ANY) { return t; }
    RelCollation newCollation = applyCollation(c, mapping);

    return t.replace(newDist).replace(newCollation);
  }


  /**
   * Maps each trait set; duplicates and naive results are dropped.
   */
  public static List<RelTraitSet> apply(List<RelTraitSet> traitSets, final Mappings.TargetMapping mapping) {
    List<RelTraitSet> deducedTraits = Lists.newArrayList();
    for (RelTraitSet traitSet : traitSets) {
      RelTraitSet tmp = apply(traitSet, mapping);
      if (!deducedTraits.contains(tmp) && !isNaive(tmp)) {
        deducedTraits.add(tmp);
      }
    }

    return deducedTraits;
  }

  public static List<RelTraitSet> apply(List<RelTraitSet> traitSets, final Mappings.TargetMapping mapping, boolean allowPartialRange) {
    List<RelTraitSet> deducedTraits = Lists.newArrayList();
    for (RelTraitSet traitSet : traitSets) {
      RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
      RelTraitSet tmp;
      // With allowPartialRange set, only range distributions are mapped partially; all others, and
      // ranges without the flag, take the full mapping.
      if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED && allowPartialRange) {
        tmp = partialApply(traitSet, mapping);
      } else {
        tmp = apply(traitSet, mapping);
      }
      if (!deducedTraits.contains(tmp) && !isNaive(tmp)) {
        deducedTraits.add(tmp);
      }
    }

    return deducedTraits;
  }


  /**
   * when match input props, deduct all possible required traits(or its mapped output)
   *
   * add additional collation with clusterKeys list
   */
  public static List<RelTraitSet> deduceTraits(
      List<RelTraitSet> traits,
      Mappings.TargetMapping mapping,
      ImmutableBitSet clusterKeys,
      OptimizerConfig config) {
    return traits.stream().map(t -> deduceTrait(t, mapping, clusterKeys, config)).collect(Collectors.toList());
  }

  private static RelTraitSet deduceTrait(
          RelTraitSet traits,
          final Mappings.TargetMapping mapping,
          ImmutableBitSet clusterKeys,
          OptimizerConfig config) {
    RelTraitSet deduced;
    // The AGGRESSIVE correlated-shuffle setting uses the partial mapping; any other setting maps
    // fully.
    if (config.getCorrelatedShuffleType() == OptimizerConfig.CorrelatedShuffleType.AGGRESSIVE) {
      deduced = partialApply(traits, mapping);
    } else {
      deduced = apply(traits, mapping);
    }

    RelCollation collation = deduced.getTrait(RelCollationTraitDef.INSTANCE);
    ImmutableBitSet.Builder sortKeys = ImmutableBitSet.builder();
    List<RelFieldCollation> fields = collation.getFieldCollations();

    fields.forEach(f -> sortKeys.set(f.getFieldIndex()));
    // Cluster keys not already in the collation are appended in increasing index order as
    // ascending fields; e.g. collation [4] with cluster keys {1, 4, 6} gives [4, 1 ASC, 6 ASC].
    // This also happens when the mapped distribution is ANY, so such a set gains a collation made
    // of the cluster keys alone.
    ImmutableBitSet looseEnds = clusterKeys.except(sortKeys.build());
    if (looseEnds.isEmpty()) { return deduced; }

    List<OdpsRelFieldCollation> newFields = Lists.newArrayList();
    newFields.addAll(OdpsRelFieldCollation.convert(fields));
    for (Integer i : looseEnds) {
      newFields.add(new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING));
    }

    return deduced.replace(OdpsRelCollations.of(newFields));
  }

  public static RelCollation applyCollation(final RelCollation collation, final Mappings.TargetMapping mapping) {
    final List<OdpsRelFieldCollation> collations = Lists.newArrayList();
    for (RelFieldCollation ifc : collation.getFieldCollations()) {
      int key = ifc.getFieldIndex();
      int target = OdpsRelOptUtils.getMappingTargetOpt(mapping, key);
      // Stops at the first unmappable field, giving the mapped prefix just as apply does.
      if (target < 0) { break; }
      collations.add(OdpsRelFieldCollation.convert(ifc.copy(target)));
    }

    return OdpsRelCollations.of(collations);
  }

  public static boolean isNaive(final RelTraitSet traits) {
    RelDistribution distribution = traits.getTrait(RelDistributionTraitDef.INSTANCE);
    RelCollation collation = traits.getTrait(RelCollationTraitDef.INSTANCE);
    // Naive means the set constrains neither distribution nor order.
    return distribution.getType() == RelDistribution.Type.ANY && collation.getFieldCollations().isEmpty();
  }

  /**
   * Removes duplicate trait sets, keeping their order.
   */
  public static List<RelTraitSet> throttle(Collection<RelTraitSet> traits) {
    // LinkedHashSet keeps the first occurrence of each equal set, in input order.
    return new ArrayList<>(new LinkedHashSet<>(traits));
  }

  public static boolean validRelTraitSet(final RelTraitSet trait) {
    RelDistribution distribution = trait.getTrait(RelDistributionTraitDef.INSTANCE);
    // Only range and hash distributions are checked by class; other types pass this step.
    switch (distribution.getType()) {
      case RANGE_DISTRIBUTED:
        if (!(distribution instanceof RelRangeDistribution)) { return false; }
        break;
      case HASH_DISTRIBUTED:
        if (!(distribution instanceof RelHashDistribution)) { return false; }
        break;
    }

    RelCollation collation = trait.getTrait(RelCollationTraitDef.INSTANCE);
    for (RelFieldCollation fieldCollation : collation.getFieldCollations()) {
      // Every collation field must be the Odps subclass for the set to be valid.
      if (!(fieldCollation instanceof OdpsRelFieldCollation)) { return false; }
    }

    return true;
  }

  /**
   * Replaces every Odps trait in the set with its delivered form.
   */
  public static RelTraitSet convertDelivered(final RelTraitSet toTraits) {
    RelTraitSet result = toTraits;
    // Walks every trait index: Odps traits are swapped for their delivered form, other traits are
    // put back unchanged, and null slots are skipped.
    for (int i = 0; i < toTraits.size(); ++i) {
      RelTrait toTrait = toTraits.getTrait(i);
      if (toTrait != null) {
        if (toTrait instanceof OdpsRelTrait) {
          toTrait = ((OdpsRelTrait) toTrait).deliver();
        }

        result = result.replace(i, toTrait);
      }
    }
    return result;
  }

  public static RelTrait convertDelivered(RelTrait relTrait) {
    if (relTrait != null && relTrait instanceof OdpsRelTrait) {
      return ((OdpsRelTrait) relTrait).deliver();
    }

    return relTrait;
  }
}
