package com.aliyun.odps.lot.cbo.trait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import alsario.odps.ExpressionProtos;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.KeyInfo;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.KeyRange;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** Range distributions with boundaries: when one satisfies another, and how boundaries align. */
public class RangeAlignmentTest {

  /**
   * One ascending key, column 0, in both the collation and the key info.
   */
  private static final RelCollation BY_0 = OdpsRelCollations.of(0);
  private static final List<KeyInfo> ASC = Collections.singletonList(new KeyInfo(0, true));

  /**
   * One-key range holding lower but not upper, as bucket lookup below shows for the value 10.
   */
  private static KeyRange range(int lower, int upper) {
    return new KeyRange(Arrays.asList(lower), Arrays.asList(upper), true, false);
  }

  private static RelRangeDistribution dist(KeyRange... ranges) {
    return (RelRangeDistribution) OdpsRelDistributions.range(BY_0, Arrays.asList(ranges));
  }

  @Test
  public void rangeSatisfiesWhenEachRequiredRangeHoldsTheMatchingOne() {
    // Each required range must hold the matching one: [0, 6) holds [0, 5) and [5, 20) holds [5,
    // 10); [1, 6) misses 0.
    RelRangeDistribution narrow = dist(range(0, 5), range(5, 10));
    assertTrue(narrow.satisfies(dist(range(0, 6), range(5, 20))));
    assertFalse(narrow.satisfies(dist(range(1, 6), range(5, 20))));
    // A different number of ranges fails even where the span is the same.
    assertFalse(narrow.satisfies(dist(range(0, 10))));
    // without boundaries only the bucket count has to match
    assertTrue(narrow.satisfies(OdpsRelDistributions.range(BY_0, null, 2)));
    assertFalse(narrow.satisfies(OdpsRelDistributions.range(BY_0, null, 3)));
  }

  @Test
  public void alignedBoundariesCoverTheWholeKeySpace() {
    // Aligning closes the gaps: [3, 5), [7, 9) becomes [GLOBAL_MIN, 7), [7, GLOBAL_MAX), which
    // meets the original but not the reverse.
    RelRangeDistribution aligned =
        (RelRangeDistribution) AlignUtil.aligned(dist(range(3, 5), range(7, 9)), false);
    List<KeyRange> b = aligned.getBoundaryList();
    assertSame(ClusteredByDesc.GLOBAL_MIN, b.get(0).getLower().get(0));
    assertEquals(Arrays.asList(7), b.get(0).getUpper());
    assertFalse(b.get(0).includeUpper());
    assertSame(ClusteredByDesc.GLOBAL_MAX, b.get(1).getUpper().get(0));
    assertFalse(aligned.satisfies(dist(range(3, 5), range(7, 9))));
    assertTrue(dist(range(3, 5), range(7, 9)).satisfies(aligned));
  }

  @Test
  public void intersectAndEnforceRanges() {
    List<KeyRange> a = Arrays.asList(range(0, 10), range(10, 20));
    List<KeyRange> b = Arrays.asList(range(5, 15));
    // Pairwise overlap of [0, 10), [10, 20) with [5, 15) gives [5, 10) and [10, 15).
    assertEquals(Arrays.asList(range(5, 10), range(10, 15)), AlignUtil.intersectRanges(a, b, ASC));
    // outer side keeps its ranges; the inner side is cut to what it covers
    assertEquals(Arrays.asList(range(5, 10), range(10, 15)),
        AlignUtil.enforceOuterJoinRanges(a, b, ASC));
    // With no overlap, an outer-join range is kept in place as KeyRange.EMPTY.
    assertSame(KeyRange.EMPTY,
        AlignUtil.enforceOuterJoinRanges(a, Arrays.asList(range(30, 40)), ASC).get(0));
    // the prime ranges are stretched to hold the other side's data
    assertEquals(Arrays.asList(range(0, 10), range(10, 25)),
        AlignUtil.enforceRanges(a, Arrays.asList(range(3, 25)), ASC));
  }

  @Test
  public void bucketLookupAndConstantKeyStripping() {
    List<ClusteredByDesc.BucketInfo> buckets = Arrays.asList(
        new ClusteredByDesc.BucketInfo(0, range(0, 10), null),
        new ClusteredByDesc.BucketInfo(1, range(10, 20), null));
    // 10 falls in bucket 1, as bucket 0 stops short of it; -5 is below all buckets, giving -1; 50,
    // above all, goes to the last one.
    assertEquals(1, AlignUtil.findBucketIdByValue(buckets, Arrays.asList(10), ASC));
    assertEquals(-1, AlignUtil.findBucketIdByValue(buckets, Arrays.asList(-5), ASC));
    assertEquals(1, AlignUtil.findBucketIdByValue(buckets, Arrays.asList(50), ASC));

    RelCollation ab = OdpsRelCollations.of(0, 1);
    // Two-key ranges; with key 0 fixed at 1, only the first two ranges can hold data.
    RelRangeDistribution two = (RelRangeDistribution) OdpsRelDistributions.range(ab, Arrays.asList(
        new KeyRange(Arrays.asList(1, 0), Arrays.asList(1, 50), true, false),
        new KeyRange(Arrays.asList(1, 50), Arrays.asList(2, 10), true, false),
        new KeyRange(Arrays.asList(2, 10), Arrays.asList(3, 0), true, false)));
    // Stripping leaves [0, 50) and [50, GLOBAL_MAX) on key 1, as the second range runs past every
    // value with key 0 at 1.
    List<KeyRange> stripped =
        AlignUtil.boundaryListStripeConstantKeys(two, Collections.singletonList(1));
    assertEquals(2, stripped.size());
    assertEquals(Arrays.asList(0), stripped.get(0).getLower());
    assertEquals(Arrays.asList(50), stripped.get(1).getLower());
    assertSame(ClusteredByDesc.GLOBAL_MAX, stripped.get(1).getUpper().get(0));
  }

  @Test
  public void intBoundariesGoIntoThePlanAsIntConstants() {
    // One type per key; with INTEGER the bounds 3 and 5 are written as int constants.
    ExpressionProtos.ConstantRange r = ConvertUtils.keyRangeToConstantRangeProto(range(3, 5),
        Collections.singletonList(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT)
            .createSqlType(SqlTypeName.INTEGER)));
    assertEquals(3, r.getLower(0).getInt());
    assertEquals(5, r.getUpper(0).getInt());
  }
}
