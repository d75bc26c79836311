/*
 * Holds how a parent node takes on its input's traits: a transit mode, the input trait sets, and
 * the resulting parent trait set. Each instance gets an id from a static counter. NONE is created
 * during class initialization right after the counter is set, so it receives id 0.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;

public class TraitTransitionInfo {

    public enum TransitMode {
        NONE,

        // Unsure the trait transition is available for parent node, because whether performing
        // trait enforce depend on equivalence alignment.
        UNDETERMINED,

        /**
         * Transparently let parent node wrap the traits of input node.
         */
        TRANSPARENT,
    }

    TransitMode mode;

    /**
     * Stored as given, not copied.
     */
    final List<RelTraitSet> inputTrait;

    final RelTraitSet parentTrait;

    private static long nextId = 0;

    private final long id;

    /**
     * Shared empty value: mode NONE, no input traits and an empty trait set.
     */
    public static final TraitTransitionInfo NONE
            = create(TransitMode.NONE,
                     (List<RelTraitSet>) ImmutableList.<RelTraitSet>of(),
                     RelTraitSet.createEmpty());

    public static TraitTransitionInfo create(TransitMode mode,
                                             List<RelTraitSet> inputTrait,
                                             RelTraitSet parentTrait)
    {
        return new TraitTransitionInfo(mode, inputTrait, parentTrait);
    }

    protected TraitTransitionInfo(TransitMode mode,
                                  List<RelTraitSet> traitSets,
                                  RelTraitSet parentTrait)
    {
        this.mode = mode;
        this.inputTrait = traitSets;
        this.parentTrait = parentTrait;

        id = nextId++;
    }

    public TraitTransitionInfo.TransitMode getTransitMode() {
        return mode;
    }

    public List<RelTraitSet> getInputTraits() {
        return inputTrait;
    }

    public RelTraitSet getParentTrait() {
        return parentTrait;
    }
}
