/*
 * Static factories and helpers that build the collation trait from field collations, field indices
 * or other collations, and read key indices back out. The of overloads all end in one method that
 * drops repeated field indices and canonizes the result through Calcite's collation trait def, so
 * equal collations share one instance. shift, by contrast, returns an instance that is not
 * canonized. The other helpers remap keys, find a common leading part, or compare two field
 * collations while ignoring the field index.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;

public class OdpsRelCollations {

    public static final RelCollation EMPTY = RelCollations.EMPTY;

    public static RelCollation of(OdpsRelFieldCollation... fieldCollations) {
        return of(ImmutableList.copyOf(fieldCollations));
    }

    /**
     * Creates a collation containing the given field collations, equivalent bitsets.
     */
    public static RelCollation of(List<OdpsRelFieldCollation> fieldCollations,
                                  List<ImmutableBitSet> equivalentBitSets) {
        // Fast path: when no field index repeats, the list is used as given.
        if (Util.isDistinct(ordinals(fieldCollations))) {
            return RelCollationTraitDef.INSTANCE.canonize(
                new OdpsRelCollationImpl(ImmutableList.<OdpsRelFieldCollation>copyOf(
                    ImmutableList.copyOf(fieldCollations)), ImmutableList.copyOf(equivalentBitSets), false));
        }

        // Remove field collations whose field has already been seen
        final ImmutableList.Builder<OdpsRelFieldCollation> builder =
            ImmutableList.builder();
        // Only the first collation seen for each field index is kept, e.g. [1 ASC, 3 ASC, 1 DESC]
        // becomes [1 ASC, 3 ASC].
        final Set<Integer> set = new HashSet<Integer>();
        for (RelFieldCollation fieldCollation : fieldCollations) {
            if (set.add(fieldCollation.getFieldIndex())) {
                builder.add((OdpsRelFieldCollation) fieldCollation);
            }
        }

        return RelCollationTraitDef.INSTANCE.canonize(
            new OdpsRelCollationImpl(ImmutableList.<OdpsRelFieldCollation>copyOf(
                builder.build()), ImmutableList.copyOf(equivalentBitSets), false));
    }

    /**
     * Creates a collation containing the given field collations.
     */
    public static RelCollation of(List<OdpsRelFieldCollation> fieldCollations) {
        return of(fieldCollations, ImmutableList.of());
    }

    public static RelCollation of(final int firstFieldIndex,
                                  final int... fieldIndices) {
        List<OdpsRelFieldCollation> fields = Lists.newArrayList();
        // Each index gets the OdpsRelFieldCollation built from the index alone.
        fields.add(new OdpsRelFieldCollation(firstFieldIndex));
        for (final int fieldIndex : fieldIndices) {
            fields.add(new OdpsRelFieldCollation(fieldIndex));
        }
        return of(fields);
    }

    /**
     * Returns a copy of the given collation with every field index shifted by
     * <code>step</code>.
     */
    public static RelCollation shift(RelCollation collation, int step) {
        // A step of zero returns the argument itself. Any other step builds a new instance that
        // has no equivalents, has the required flag cleared and is not canonized.
        if (step == 0) {
            return collation;
        }
        ImmutableList.Builder<OdpsRelFieldCollation> builder
            = ImmutableList.builder();
        for (RelFieldCollation fieldCollation : collation.getFieldCollations()) {
            builder.add(OdpsRelFieldCollation.convert(fieldCollation).shift(step));
        }
        return new OdpsRelCollationImpl(builder.build(), false);
    }

    /**
     * Compares only direction and null direction, so keys on different fields can still match;
     * satisfies calls this after it has matched the fields themselves.
     */
    public static boolean equalWithoutKey(
        RelFieldCollation f1,
        RelFieldCollation f2) {
        return f1 == f2
            || (f1.direction == f2.direction
            && f1.nullDirection == f2.nullDirection);
    }

    public static RelCollation replace(RelCollation collation, List<Integer> keys) {
        final ImmutableList.Builder<OdpsRelFieldCollation> builder
            = ImmutableList.builder();
        // Position i of the collation takes keys[i] as its field index and keeps its direction and
        // null direction, e.g. [0 ASC, 1 DESC] with keys [4, 7] gives [4 ASC, 7 DESC]. keys must
        // have one entry per field collation, which the asserts check when assertions are enabled.
        for (Ord<RelFieldCollation> ord : Ord.zip(collation.getFieldCollations())) {
            assert ord.getKey() < keys.size();
            builder.add(
                OdpsRelFieldCollation.convert(
                    ord.getValue().copy(keys.get(ord.getKey()))));
        }
        List<OdpsRelFieldCollation> fieldCollations = builder.build();
        assert fieldCollations.size() == keys.size();
        // The result goes through of, so a keys list with repeats yields a shorter collation.
        return of(builder.build(), ImmutableList.of());
    }

    public static RelCollation prefix(RelCollation collation1, RelCollation collation2) {
        List<RelFieldCollation> fieldCollations1 = collation1.getFieldCollations();
        List<RelFieldCollation> fieldCollations2 = collation2.getFieldCollations();

        // Walks both lists from the start and stops at the first position whose field collations
        // differ, direction included, e.g. [1, 2, 3] and [1, 2, 5] give [1, 2].
        int nCollation = Math.min(fieldCollations1.size(), fieldCollations2.size());
        List<OdpsRelFieldCollation> fieldCollationList = Lists.newArrayList();
        for (int i = 0; i < nCollation;) {
            if (!fieldCollations1.get(i).equals(fieldCollations2.get(i))) {
                break;
            }
            fieldCollationList.add(OdpsRelFieldCollation.convert(fieldCollations1.get(i)));
            ++i;
        }
        // When there is no common leading key, the shared EMPTY collation is returned instead of a
        // new empty instance.
        if (fieldCollationList.isEmpty()) {
            return EMPTY;
        }
        return of(fieldCollationList);
    }

    public static List<Integer> getCollationKeys(RelCollation collation) {
        List<Integer> keys = com.google.common.collect.Lists.newArrayList();
        for (RelFieldCollation fieldCollation : collation.getFieldCollations()) {
            keys.add(fieldCollation.getFieldIndex());
        }
        return keys;
    }

    public static List<Integer> ordinals(RelCollation collation) {
        List<OdpsRelFieldCollation> collationList = Lists.newArrayList();
        for (RelFieldCollation c : collation.getFieldCollations()) {
            // Every field collation must be an OdpsRelFieldCollation, or the cast throws
            // ClassCastException.
            collationList.add((OdpsRelFieldCollation) c);
        }
        return ordinals(collationList);
    }

    public static List<Integer> ordinals(List<OdpsRelFieldCollation> fieldCollations) {
        // Lists.transform returns a lazy view, so each index is read from the backing list
        // whenever it is accessed.
        return Lists.transform(fieldCollations,
            new Function<OdpsRelFieldCollation, Integer>() {
                public Integer apply(OdpsRelFieldCollation collation) {
                    return collation.getFieldIndex();
                }
            });
    }
}
