/*
 * Sort-order trait for the optimizer that extends Calcite's collation with two additions: an
 * optional list of column sets, one per sort key, naming columns that hold the same values as that
 * key, and a flag that marks the trait as required. Both additions take part in hashing, equality
 * and ordering, so canonized instances that differ only in them stay distinct. satisfies widens
 * the base prefix check by letting a key match any column in its set. require and deliver flip the
 * flag by building a copy and canonizing it.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelMultipleTrait;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelCollationImpl;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsRelCollationImpl extends RelCollationImpl implements OdpsRelTrait {
    /**
     * Empty, or holding exactly one set per field collation in the same order. Set i lists columns
     * equal to key i and need not contain the key itself, because satisfies adds the key in.
     */
    private ImmutableList<ImmutableBitSet> equivalentBitSets;
    /**
     * Changed only by building a new instance through require or deliver, and shown as a trailing
     * R in toString.
     */
    private boolean isRequired;

    protected OdpsRelCollationImpl(List<OdpsRelFieldCollation> fieldCollations, boolean isRequired) {
        this(fieldCollations, ImmutableList.of(), isRequired);
    }

    protected OdpsRelCollationImpl(List<OdpsRelFieldCollation> fieldCollations,
                                   List<ImmutableBitSet> equivalentBitSet, boolean isRequired) {
        super(ImmutableList.copyOf(fieldCollations));
        this.isRequired = isRequired;
        this.equivalentBitSets = ImmutableList.copyOf(equivalentBitSet);
        // Enforces the size rule on the equivalents: a non-empty list whose length differs from
        // the number of keys makes construction fail with a RuntimeException.
        if (!equivalentBitSets.isEmpty() && equivalentBitSets.size() != fieldCollations.size()) {
            throw new RuntimeException("EquivalentBitSets are the same as collation keys");
        }
    }


    @Override
    public int hashCode() {
        int r = super.hashCode();
        // With no equivalents and the flag cleared, the hash equals the base collation's hash.
        // This keeps hashCode consistent with equals, where such a trait equals a plain
        // RelCollationImpl with the same field collations.
        if (!equivalentBitSets.isEmpty()) {
            r = r * 31 + equivalentBitSets.hashCode();
        }
        if(this.isRequired) {
            r = r * 31 + 1;
        }
        return r;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        boolean same = false;
        // Any RelCollationImpl with equal field collations counts as equal here; the extra fields
        // are compared only when both sides are this class.
        if (obj instanceof RelCollationImpl) {
            RelCollationImpl that = (RelCollationImpl) obj;
            same = this.getFieldCollations().equals(that.getFieldCollations());
        }
        if (same && obj instanceof OdpsRelCollationImpl) {
            OdpsRelCollationImpl that = (OdpsRelCollationImpl) obj;
            return this.equivalentBitSets.equals(that.equivalentBitSets)
                && this.isRequired == that.isRequired;
        }
        return same;
    }

    @Override
    public int compareTo(@Nonnull RelMultipleTrait o) {
        int cmp = super.compareTo(o);
        if (cmp != 0) {
            return cmp;
        }
        // Ties on the field collations are broken by comparing the equivalent sets pairwise in
        // order. When one list is a prefix of the other, the longer one sorts after, e.g. [{1,4}]
        // comes before [{1,4},{2,6}].
        if (o instanceof OdpsRelCollationImpl) {
            OdpsRelCollationImpl that = (OdpsRelCollationImpl) o;
            Iterator<ImmutableBitSet> thatIterator = that.equivalentBitSets.iterator();
            Iterator<ImmutableBitSet> thisIterator = this.equivalentBitSets.iterator();
            while (thisIterator.hasNext()) {
                ImmutableBitSet b = thisIterator.next();
                if (!thatIterator.hasNext()) {
                    return 1;
                }
                ImmutableBitSet b2 = thatIterator.next();
                int c = b.compareTo(b2);
                if (c != 0) {
                    return c;
                }
            }

            return thatIterator.hasNext() ? -1 : 0;
        }
        return cmp;
    }

    @Override
    public boolean satisfies(RelTrait trait) {
        // The base check passes when the trait's keys match the leading keys of this collation;
        // equivalents are consulted only when that fails.
        boolean satisfy = super.satisfies(trait);
        if (satisfy) {
            return true;
        }
        if (trait instanceof RelCollationImpl) {
            List<ImmutableBitSet> list1 = this.equivalentBitSets;
            List<ImmutableBitSet> list2 = new ArrayList<>();
            if (trait instanceof OdpsRelCollationImpl) {
                OdpsRelCollationImpl that = (OdpsRelCollationImpl) trait;
                list2 = that.equivalentBitSets;
            }
            // With no equivalents on either side there is nothing to widen, so the failed base
            // answer stands.
            if (list1.isEmpty() && list2.isEmpty()) {
                return false;
            }

            List<RelFieldCollation> fieldCollations1 = getFieldCollations();
            List<RelFieldCollation> fieldCollations2 = ((RelCollationImpl) trait).getFieldCollations();
            int size = fieldCollations2.size();
            // This collation must have at least as many keys as the trait, whose keys are matched
            // against this collation's leading keys.
            if (fieldCollations1.size() < size) {
                return false;
            }

            for (int i = 0; i < size; i++) {
                RelFieldCollation f1 = fieldCollations1.get(i);
                RelFieldCollation f2 = fieldCollations2.get(i);

                // Each side's key is widened by its equivalent set. E.g. this key 2 with set {2,5}
                // against a trait key 5 without equivalents gives {2,5} intersect {5} = {5}, so
                // the key matches if direction and null direction also agree.
                ImmutableBitSet b1 = list1.isEmpty() ?
                    ImmutableBitSet.of(f1.getFieldIndex()) : list1.get(i).union(ImmutableBitSet.of(f1.getFieldIndex()));
                ImmutableBitSet b2 = list2.isEmpty() ?
                    ImmutableBitSet.of(f2.getFieldIndex()) : list2.get(i).union(ImmutableBitSet.of(f2.getFieldIndex()));
                ImmutableBitSet intersect = b1.intersect(b2);
                if (intersect.isEmpty()) {
                    return false;
                }
                if (!OdpsRelCollations.equalWithoutKey(f1, f2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        Iterator<RelFieldCollation> it = this.getFieldCollations().iterator();
        if (!it.hasNext()) {
            return "[]";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');

            while (true) {
                RelFieldCollation e = it.next();
                sb.append(e.getFieldIndex());
                // An ascending key with the default null order prints as the bare index; any other
                // combination gets the shortString suffix.
                if (!(e.direction == RelFieldCollation.Direction.ASCENDING &&
                    e.nullDirection == OdpsRelFieldCollation.odpsDefaultNullDirection(e.direction))) {
                    sb.append(' ').append(e.shortString());
                }
                if (!it.hasNext()) {
                    sb.append(']');
                    // Equivalents follow the closing bracket in parentheses, and a required trait
                    // ends with R, so a required single ascending key 0 prints as [0]R.
                    if (!equivalentBitSets.isEmpty()) {
                        sb.append("(");
                        sb.append(OdpsRelOptUtils.equivalentBitSetToString(equivalentBitSets));
                        sb.append(")");
                    }
                    if (isRequired) {
                        sb.append("R");
                    }
                    return sb.toString();
                }

                sb.append(',').append(' ');
            }
        }
    }

    @Override
    public List<ImmutableBitSet> getEquivalents() {
        return equivalentBitSets;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public RelTrait require() {
        if (!isRequired) {
            // Field collations are converted back to OdpsRelFieldCollation because the constructor
            // takes that type. Canonizing returns the trait def's shared instance for an equal
            // trait.
            return getTraitDef().canonize(
                new OdpsRelCollationImpl(ImmutableList.copyOf(
                    OdpsRelFieldCollation.convert(this.getFieldCollations())), equivalentBitSets, true));
        }
        return this;
    }

    @Override
    public RelTrait deliver() {
        if (isRequired) {
            return getTraitDef().canonize(
                new OdpsRelCollationImpl(ImmutableList.copyOf(
                    OdpsRelFieldCollation.convert(this.getFieldCollations())), equivalentBitSets, false));
        }
        return this;
    }

}
