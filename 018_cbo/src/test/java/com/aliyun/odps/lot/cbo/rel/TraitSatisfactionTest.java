package com.aliyun.odps.lot.cbo.rel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.google.common.collect.ImmutableList;
import java.util.Arrays;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelFieldCollation.Direction;
import org.apache.calcite.util.ImmutableBitSet;
import org.junit.Test;

/** The distribution and collation rules the enforcers and choosers decide shuffles and sorts by. */
public class TraitSatisfactionTest {

  /**
   * Builds a hash distribution on the given keys with the defaults of the one-argument hash
   * factory.
   */
  private static RelDistribution hash(Integer... keys) {
    return OdpsRelDistributions.hash(Arrays.asList(keys));
  }

  @Test
  public void hashDistributionNeedsTheSameKeySetOrEquivalentColumns() {
    // Hash keys form a set: (3, 1) and (1, 3) give the very same instance, not just equal ones.
    assertSame(hash(3, 1), hash(1, 3));
    assertTrue(hash(1, 3).satisfies(hash(3, 1)));
    // Neither a subset nor a superset of the keys will do; the key set has to match.
    assertFalse(hash(1).satisfies(hash(1, 2)));
    assertFalse(hash(1, 2).satisfies(hash(1)));
    assertFalse(hash(1, 2).satisfies(hash(1, 5)));

    // The set {2, 5} marks columns 2 and 5 as equal, so key 2 can stand for 5: (1, 2) meets (1, 5)
    // but not (1, 6).
    RelDistribution joined = OdpsRelDistributions.hash(Arrays.asList(1, 2), -1, false,
        ImmutableList.of(ImmutableBitSet.of(2, 5)), TypeHasher.getDefaultVersion());
    assertTrue(joined.satisfies(hash(1, 5)));
    assertFalse(joined.satisfies(hash(1, 6)));
    // keys 1 and 4 known equal still hash on one value, which a hash on 2 and 4 doesn't match
    RelDistribution linked = OdpsRelDistributions.hash(Arrays.asList(1, 4), -1, false,
        ImmutableList.of(ImmutableBitSet.of(1, 4)), TypeHasher.getDefaultVersion());
    assertFalse(linked.satisfies(hash(2, 4)));

    // Any hash meets ANY and RANDOM_DISTRIBUTED; SINGLETON and a hash never meet each other,
    // either way round.
    assertTrue(hash(1).satisfies(RelDistributions.ANY));
    assertTrue(hash(1).satisfies(RelDistributions.RANDOM_DISTRIBUTED));
    assertFalse(hash(1).satisfies(RelDistributions.SINGLETON));
    assertFalse(RelDistributions.SINGLETON.satisfies(hash(1)));
  }

  @Test
  public void rangeDistributionMatchesKeysInOrder() {
    // Range keys are compared as an ordered list, so another key list fails, and a hash on the
    // same columns is no range.
    RelDistribution r = OdpsRelDistributions.range(Arrays.asList(0, -2));
    assertTrue(r.satisfies(OdpsRelDistributions.range(Arrays.asList(0, -2))));
    assertFalse(r.satisfies(OdpsRelDistributions.range(Arrays.asList(1, 0))));
    assertFalse(r.satisfies(hash(0, 1)));
  }

  @Test
  public void collationPrefixAndEquivalentKeysSatisfy() {
    // A sort on (0, 1) meets a sort on its prefix (0), but not the other way, nor one on 0
    // descending.
    RelCollation ab = OdpsRelCollations.of(new RelFieldCollation(0), new RelFieldCollation(1));
    assertTrue(ab.satisfies(OdpsRelCollations.of(0)));
    assertFalse(OdpsRelCollations.of(0).satisfies(ab));
    assertFalse(ab.satisfies(OdpsRelCollations.of(new RelFieldCollation(0, Direction.DESCENDING))));

    // Each position carries its own equal columns: position 0 holds {0, 4}, so a sort on 0 meets
    // an ascending sort on 4.
    RelCollation withEquiv = OdpsRelCollations.of(
        ImmutableList.of(new RelFieldCollation(0), new RelFieldCollation(1)),
        ImmutableList.of(ImmutableBitSet.of(0, 4), ImmutableBitSet.of(1)));
    assertTrue(withEquiv.satisfies(OdpsRelCollations.of(4)));
    assertFalse(withEquiv.satisfies(OdpsRelCollations.of(3)));
    assertFalse(withEquiv.satisfies(OdpsRelCollations.of(
        new RelFieldCollation(4, Direction.DESCENDING))));
  }
}
