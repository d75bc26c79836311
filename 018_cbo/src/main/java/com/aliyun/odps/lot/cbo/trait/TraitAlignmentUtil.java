/*
 * Static helpers for reading and reshaping trait sets during optimization. They fetch pulled-up
 * traits from metadata, choose a RequiredTraitFilter for a correlated shuffle mode, and translate
 * multi-join key references into per-input column indexes. They also manipulate collations and
 * distributions: listing collation keys, appending missing keys, moving distribution keys to the
 * front, and rebuilding traits with a given required flag. The required-flag helpers rebuild only
 * the implementation types they check for and otherwise return their argument.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

public class TraitAlignmentUtil {

    public static List<RelTraitSet> pull(RelNode node) {
        OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
        return mq.pulledUpTraits(node);
    }

    /**
     * AGGRESSIVE keeps overlapping traits, PASSIVE keeps unique-key or partial matches, and OFF
     * keeps exact matches. A value not handled by the switch leaves the builder empty, so build
     * throws UnsupportedOperationException.
     */
    public static RequiredTraitFilter defaultTraitFilter(OptimizerConfig.CorrelatedShuffleType type) {
        RequiredTraitFilters.RequiredTraitFilterBuilder builder = RequiredTraitFilters.builder();
        switch (type) {
            case AGGRESSIVE:
                builder.all();
                break;
            case PASSIVE:
                builder.uniqueOrPartial();
                break;
            case OFF:
                builder.exact();
                break;
        }
        return builder.build();
    }

    public static RequiredTraitFilter defaultTop1TraitFilter(OptimizerConfig.CorrelatedShuffleType type) {
        RequiredTraitFilters.RequiredTraitFilterBuilder builder = RequiredTraitFilters.builder();
        switch (type) {
            case AGGRESSIVE:
                builder.all();
                break;
            case PASSIVE:
                builder.uniqueOrPartial();
                break;
            case OFF:
                builder.exact();
                break;
        }
        // bestOne is appended after the mode filter. For each handled mode the result is therefore
        // a two-filter chain that narrows by mode and then keeps at most one hash trait and one
        // range trait; an unhandled mode yields the Top1 filter alone.
        builder.bestOne();
        return builder.build();
    }

    public static RequiredTraitFilter uniqueKeyTraitFilter() {
        return RequiredTraitFilters.builder().onlyUnique().build();
    }

    /**
     * Join keys in a multi-join refer to the concatenated row of all inputs. Each list is shifted
     * back by the field counts of the inputs before it, so with a first input of 3 fields, key $4
     * of the next item becomes column 1 of that input.
     */
    public static List<List<Integer>> getDistributionKeys(OdpsMultiJoin multiJoin) {
        int shiftOffset = 0;
        List<List<Integer>> inputKeys = new ArrayList<>();

        inputKeys.add(shiftKeys(multiJoin.getLeftMostParentJoinKeys(), shiftOffset));
        shiftOffset += multiJoin.getInput(0).getRowType().getFieldCount();
        for (OdpsJoinItem joinItem : multiJoin.getJoinItems()) {
            inputKeys.add(shiftKeys(joinItem.getJoinKeys(), shiftOffset));
            // The offset advances by the field count of the item's parent node, as returned by
            // getItemParent.
            shiftOffset += multiJoin.getItemParent(joinItem).getRowType().getFieldCount();
        }

        return inputKeys;
    }

    private static List<Integer> shiftKeys(List<RexNode> srcKeys, Integer offset) {
        List<Integer> retKeys = new ArrayList<>();
        for (Ord<RexNode> ord: Ord.zip(srcKeys)) {
            // The assertions require each key to be a plain input reference at or after the
            // offset. With assertions disabled, a key that is not a reference fails on the cast
            // instead.
            assert ord.getValue() instanceof RexInputRef;
            assert ((RexInputRef) ord.getValue()).getIndex() >= offset;
            retKeys.add(((RexInputRef) ord.getValue()).getIndex() - offset);
        }
        return retKeys;
    }

    public static ImmutableBitSet getCollationKeys(RelCollation collation) {
        final ImmutableBitSet.Builder colKeys = ImmutableBitSet.builder();
        collation.getFieldCollations().forEach(f -> {
            colKeys.set(f.getFieldIndex());
        });
        return colKeys.build();
    }

    public static ImmutableMap<Integer, RelFieldCollation> getCollationMap(RelCollation collation) {
        Map<Integer, RelFieldCollation> map = Maps.newHashMap();
        collation.getFieldCollations().forEach(f -> {
            // When a field appears more than once, the later field collation replaces the earlier
            // one.
            RelFieldCollation previous = map.put(f.getFieldIndex(), f);
        });
        return ImmutableMap.copyOf(map);
    }

    /**
     * Returns true when the first prefix.size() elements of sequence all belong to prefix, in any
     * order: [2,1,5] is prefixed by [1,2], but [1,5,2] is not. Repeats are not counted, so [1,1]
     * is prefixed by [1,2].
     */
    public static boolean prefixedBy(Collection sequence, Collection prefix) {
        if (sequence.size() < prefix.size()) {
            return false;
        }

        Set prefixSet = Sets.newHashSet(prefix);
        Iterator sequenceIterator = sequence.iterator();
        for (Object item: prefix) {
            if (!prefixSet.contains(sequenceIterator.next())) {
                return false;
            }
        }
        return true;
    }

    public static RelCollation addCollationKeysIfNotExists(final RelCollation collation, final ImmutableBitSet groupSet) {
        ImmutableBitSet groupedSet = getCollationKeys(collation);
        // Keys of groupSet that are not already in the collation are appended in ascending order
        // after the existing fields. When none are missing, the original collation is returned.
        ImmutableBitSet ungroupedSet = groupSet.except(groupedSet);
        if (ungroupedSet.isEmpty()) {
            return collation;
        }
        List<OdpsRelFieldCollation> newCollationFields = Lists.newArrayList(OdpsRelFieldCollation.convert(collation.getFieldCollations()));
        ungroupedSet.forEach(n -> {
            newCollationFields.add(new OdpsRelFieldCollation(n));
        });
        return OdpsRelCollations.of(newCollationFields);
    }

    public static boolean hasJoinHasher(RelTraitSet t) {
        return OdpsRelDistributions.hasJoinHasher(t.getTrait(RelDistributionTraitDef.INSTANCE));
    }

    /**
     * Reorder collation, put all fields of distribution into collation first.
     */
    public static RelCollation reorderCollation(RelDistribution distribution, RelCollation collation) {
        List<Integer> distributionKeys = distribution.getKeys();
        List<Integer> added = new ArrayList<>();
        List<OdpsRelFieldCollation> newFields = new ArrayList<>();
        List<OdpsRelFieldCollation> postFields = new ArrayList<>();
        // For each distribution key in order, the first field collation on that key that has not
        // yet been moved goes to the front. The remaining fields follow in their old order, so
        // distribution [3,1] over collation [1,2,3] gives [3,1,2].
        for (Integer key : distributionKeys) {
            int nthField = 0;
            for (RelFieldCollation fieldCollation: collation.getFieldCollations()) {
                if (!added.contains(nthField) && key.equals(fieldCollation.getFieldIndex())) {
                    added.add(nthField);
                    newFields.add(OdpsRelFieldCollation.convert(fieldCollation));
                    break;
                }
                nthField++;
            }
        }
        int nthField = 0;
        for (RelFieldCollation fieldCollation: collation.getFieldCollations()) {
            if (!added.contains(nthField)) {
                postFields.add(OdpsRelFieldCollation.convert(fieldCollation));
            }
            nthField++;
        }
        newFields.addAll(postFields);
        // The assertions require every distribution key to appear in the collation, so that no
        // field is lost or duplicated.
        assert collation.getFieldCollations().stream().map(RelFieldCollation::getFieldIndex).collect(Collectors.toList()).containsAll(distributionKeys);
        assert newFields.size() == collation.getFieldCollations().size();
        return OdpsRelCollations.of(newFields);
    }

    public static RelDistribution require(RelDistribution distribution, boolean require)
    {
        if (distribution instanceof RelDistributionBase)
        {
            RelDistributionBase rdb = (RelDistributionBase) distribution;
            // A new distribution is built only when the flag differs, copying every other
            // attribute. Types other than hash and range come back unchanged.
            if (rdb.isRequired() != require)
            {
                switch (distribution.getType())
                {
                    case HASH_DISTRIBUTED:
                        RelHashDistribution hash = (RelHashDistribution) distribution;
                        return
                                new RelHashDistribution(hash.getKeys(),
                                                        hash.getBucketNum(),
                                                        hash.isJoinHasher(),
                                                        hash.getEquivalents(),
                                                        hash.getHasher(),
                                                        require);
                    case RANGE_DISTRIBUTED:
                        RelRangeDistribution range = (RelRangeDistribution)distribution;
                        return new RelRangeDistribution(range.getCollation(),
                                                        range.getBoundaryList(),
                                                        range.equivalentBitSets,
                                                        range.getBucketNum(),
                                                        require);
                    default:
                        break;
                }
            }
        }
        return distribution;
    }

    public static RelCollation require(RelCollation collation, boolean require)
    {
        if (collation instanceof OdpsRelCollationImpl)
        {
            OdpsRelCollationImpl oc = (OdpsRelCollationImpl) collation;
            // Only OdpsRelCollationImpl carries the flag. Other collations, and ones whose flag
            // already matches, are returned as they are.
            if (oc.isRequired() != require)
            {
                List fields = oc.getFieldCollations();
                return new OdpsRelCollationImpl(fields, oc.getEquivalents(), require);
            }
        }
        return collation;
    }

    public static RelTraitSet require(RelTraitSet traits, boolean require)
    {
        RelDistribution distribution = traits.getTrait(RelDistributionTraitDef.INSTANCE);
        RelCollation collation = traits.getTrait(RelCollationTraitDef.INSTANCE);
        distribution = require(distribution, require);
        collation = require(collation, require);
        // The distribution and collation traits of the set are replaced with their flag-adjusted
        // forms, and all other traits are kept.
        return traits.replace(distribution).replace(collation);
    }
}
