/*
 * Static helpers that build, shift, rewrite and trim collations, creating OdpsRelCollationImpl
 * instances with the required flag off. The of variants funnel into the two-list form, which
 * canonizes through the collation trait definition so that equal collations share one instance.
 * shift and replace construct instances directly.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsRelCollations {

  /**
   * Reuses Calcite's empty collation, which prefix returns when the two inputs share no leading
   * key.
   */
  public static final RelCollation EMPTY = RelCollations.EMPTY;

  public static RelCollation of(RelFieldCollation... fieldCollations) {
    return of(ImmutableList.copyOf(fieldCollations));
  }

  public static RelCollation of(List<RelFieldCollation> fieldCollations,
                                List<ImmutableBitSet> equivalentBitSets) {
    return (RelCollation) RelCollationTraitDef.INSTANCE.canonize(
        new OdpsRelCollationImpl(ImmutableList.copyOf(fieldCollations),
                                 ImmutableList.copyOf(equivalentBitSets),
                                 false));
  }

  public static RelCollation of(List<RelFieldCollation> fieldCollations) {
    return of(fieldCollations, ImmutableList.of());
  }

  public static RelCollation of(int fieldIndex) {
    // CHECKSTYLE: IGNORE 1
    return of(new RelFieldCollation(fieldIndex));
  }

  /** Creates a copy of this collation that changes the ordinals of input
   * fields. */
  public static RelCollation shift(
      RelCollation collation,
      int offset) {
    // A zero offset returns the argument itself with its equivalents; otherwise, e.g., offset 3
    // turns keys [0, 2] into [3, 5], and the result carries no equivalents.
    if (offset == 0) {
      return collation;
    }
    final ImmutableList.Builder<RelFieldCollation> fieldCollations =
        ImmutableList.builder();
    for (RelFieldCollation fc : collation.getFieldCollations()) {
      fieldCollations.add(fc.shift(offset));
    }
    return new OdpsRelCollationImpl(fieldCollations.build(), false);
  }

  /**
   * Compares only direction and null direction, ignoring the field index, so satisfies can accept
   * a different key once equivalence has been proved.
   */
  public static boolean equalWithoutKey(RelFieldCollation f1, RelFieldCollation f2) {
    if (f1 == f2) {
      return true;
    }
    return f1.direction == f2.direction && f1.nullDirection == f2.nullDirection;
  }

  /**
   * The key at position i becomes keys.get(i), keeping its direction and null handling, e.g. [0, 1
   * DESC] with keys [4, 7] gives [4, 7 DESC]; the asserts require exactly one key per field
   * collation.
   */
  public static RelCollation replace(RelCollation collation, List<Integer> keys) {
    ImmutableList.Builder<RelFieldCollation> fieldCollations = ImmutableList.builder();
    for (Ord<RelFieldCollation> ord : Ord.zip(collation.getFieldCollations())) {
      assert ord.getKey() < keys.size();
      fieldCollations.add(ord.getValue().copy(keys.get(ord.getKey())));
    }
    List<RelFieldCollation> fieldCollationList = fieldCollations.build();
    assert fieldCollationList.size() == keys.size();
    return new OdpsRelCollationImpl(fieldCollations.build(), false);
  }

  /** Returns the common prefix of two collations. */
  public static RelCollation prefix(RelCollation collation1, RelCollation collation2) {
    final List<RelFieldCollation> fieldCollations1 = collation1.getFieldCollations();
    final List<RelFieldCollation> fieldCollations2 = collation2.getFieldCollations();
    final int n = Math.min(fieldCollations1.size(), fieldCollations2.size());
    final List<RelFieldCollation> fieldCollationList = Lists.newArrayList();
    for (int i = 0; i < n; i++) {
      // Stops at the first differing position, e.g. [0, 1, 2] and [0, 1, 3] share [0, 1]; each
      // comparison covers index, direction and null direction.
      if (fieldCollations1.get(i).equals(fieldCollations2.get(i)) == false) {
        break;
      } else {
        fieldCollationList.add(fieldCollations1.get(i));
      }
    }
    if (fieldCollationList.isEmpty()) {
      return EMPTY;
    }
    // Goes through of, so the result is canonized and carries no equivalents.
    return of(fieldCollationList);
  }
}
