/*
 * Sort-order trait that pairs each sort key with an optional set of column indexes treated as
 * equivalent to that key, plus a flag marking the collation as required. Equality, hashing and
 * ordering extend the parent's key comparison with the equivalence list. satisfies lets this
 * collation meet another whose keys differ at a position, as long as the two positions'
 * key-plus-equivalents sets overlap and direction and null handling match. require produces a copy
 * with the flag set, while the static factories in OdpsRelCollations build and canonize instances.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelMultipleTrait;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.rel.RelCollationImpl;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Implementation of {@link org.apache.calcite.plan.RelTrait} describing the
 * ordering of the rows in a relational expression.
 */
public class OdpsRelCollationImpl extends RelCollationImpl implements OdpsRelTrait {

  /**
   * Holds one bit set per field collation, by position, or an empty list when no equivalents are
   * known; the constructor rejects any other length.
   */
  private ImmutableList<ImmutableBitSet> equivalentBitSets;
  private boolean isRequired;

  /**
   * Creates a collation.
   */
  protected OdpsRelCollationImpl(ImmutableList<RelFieldCollation> fieldCollations,
                                 boolean isRequired) {
    this(fieldCollations, ImmutableList.of(), isRequired);
  }

  protected OdpsRelCollationImpl(ImmutableList<RelFieldCollation> fieldCollations,
                                 ImmutableList<ImmutableBitSet> equivalentBitSet,
                                 boolean isRequired) {
    super(fieldCollations);
    this.isRequired = isRequired;
    this.equivalentBitSets = equivalentBitSet;
    // An empty list is accepted, but for example two field collations with three bit sets throw.
    if (!this.equivalentBitSets.isEmpty() && equivalentBitSets.size() != fieldCollations.size()) {
      throw new RuntimeException("EquivalentBitSets are the same as collation keys");
    }
  }

  @Override public int hashCode() {
    // Mixes in equivalents only; equals ignores the required flag, so the hash leaves it out too.
    return super.hashCode() * 31 + Objects.hash(this.equivalentBitSets);
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    boolean same = false;
    if (obj instanceof RelCollationImpl) {
      RelCollationImpl that = (RelCollationImpl) obj;
      same = this.getFieldCollations().equals(that.getFieldCollations());
    }

    // Against a plain RelCollationImpl, matching keys alone decide equality; the equivalence lists
    // are compared only when both sides are this class.
    if (same && (obj instanceof OdpsRelCollationImpl)) {
      OdpsRelCollationImpl that = (OdpsRelCollationImpl)obj;
      return this.equivalentBitSets.equals(that.equivalentBitSets);
    }
    return same;
  }

  /**
   * Orders first by the parent comparison, then, for two instances of this class, compares
   * equivalence lists element by element; a list that is a strict prefix of the other sorts first,
   * e.g. [{1}] before [{1},{2}].
   */
  @Override public int compareTo(@Nonnull RelMultipleTrait o) {
    int cmp = super.compareTo(o);
    if (cmp != 0) {
      return cmp;
    }

    if (o instanceof OdpsRelCollationImpl) {
      OdpsRelCollationImpl that = (OdpsRelCollationImpl)o;
      Iterator<ImmutableBitSet> iterator = that.equivalentBitSets.iterator();
      for (ImmutableBitSet b : this.equivalentBitSets) {
        if (!iterator.hasNext()) {
          return 1;
        }
        ImmutableBitSet b2 = iterator.next();
        cmp = b.compareTo(b2);
        if (cmp != 0) {
          return cmp;
        }
      }
      if (iterator.hasNext()) {
        cmp = -1;
      } else {
        cmp = 0;
      }
    }

    return cmp;
  }

  @Override public boolean satisfies(RelTrait trait) {
    // The parent's exact key-by-key prefix match is tried first; the equivalence-aware check below
    // runs only when it fails.
    boolean satisfy = super.satisfies(trait);
    if (satisfy) {
      return true;
    }

    // prove order property
    if (trait instanceof RelCollationImpl) {
      List<ImmutableBitSet> list1 = this.equivalentBitSets;
      List<ImmutableBitSet> list2 = new ArrayList<>();
      if (trait instanceof OdpsRelCollationImpl) {
        OdpsRelCollationImpl that = (OdpsRelCollationImpl) trait;
        list2 = that.equivalentBitSets;
      }
      // With no equivalents on either side there is nothing more to prove, so the parent's
      // negative answer stands.
      if (list1.isEmpty() && list2.isEmpty()) {
        return false;
      } else {

        List<RelFieldCollation> fieldCollations1 = this.getFieldCollations();
        List<RelFieldCollation> fieldCollations2 = ((RelCollationImpl) trait).getFieldCollations();
        int size = fieldCollations2.size();
        // Only the first size keys of this collation are checked, so a longer collation can
        // satisfy a shorter requirement but never the reverse.
        if (fieldCollations1.size() < size) {
          return false;
        } else {
          for (int i = 0; i < size; i++) {
            RelFieldCollation f1 = fieldCollations1.get(i);
            RelFieldCollation f2 = fieldCollations2.get(i);
            ImmutableBitSet b1;
            if (list1.isEmpty()) {
              b1 = ImmutableBitSet.of(f1.getFieldIndex());
            } else {
              // Position i matches when the key-plus-equivalents sets overlap: this key 2 with
              // equivalents {5} gives {2,5}, a required key 5 without equivalents gives {5}, and
              // the intersection {5} passes if direction and null direction also agree.
              b1 = list1.get(i).union(ImmutableBitSet.of(f1.getFieldIndex()));
            }

            ImmutableBitSet b2;
            if (list2.isEmpty()) {
              b2 = ImmutableBitSet.of(f2.getFieldIndex());
            } else {
              b2 = list2.get(i).union(ImmutableBitSet.of(f2.getFieldIndex()));
            }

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
      }
    }
    return false;
  }

  /**
   * Prints keys like the parent, e.g. [0, 2 DESC]; when equivalents exist it appends their count
   * and the list, e.g. [0][1,[{3}]].
   */
  @Override public String toString() {
    Iterator<RelFieldCollation> it = getFieldCollations().iterator();
    if (! it.hasNext()) {
      return "[]";
    }
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) {
      RelFieldCollation e = it.next();
      sb.append(e.getFieldIndex());
      // The direction suffix is added only when the key is not ascending with its default null
      // placement.
      if (e.direction != RelFieldCollation.Direction.ASCENDING || e.nullDirection != e.direction.defaultNullDirection()) {
        sb.append(' ').append(e.shortString());
      }
      if (! it.hasNext()) {
        sb.append(']');
        if (!equivalentBitSets.isEmpty()) {
          sb.append('[').append(equivalentBitSets.size()).append(',').append(equivalentBitSets).append(']');
        }
        return sb.toString();
      }
      sb.append(',').append(' ');
    }

  }

  @Override public List<ImmutableBitSet> getEquivalents() {
    return equivalentBitSets;
  }

  @Override
  public boolean isRequired() {
    return isRequired;
  }

  @Override
  public RelTrait require() {
    // Copies the keys and equivalents into a new instance with the required flag set, leaving this
    // instance unchanged.
    return new OdpsRelCollationImpl(ImmutableList.copyOf(this.getFieldCollations()), equivalentBitSets, true);
  }
}
