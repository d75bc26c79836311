package com.aliyun.odps.lot.cbo.trait;

import alsario.odps.pot.RangeAlign;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.KeyInfo;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc.KeyRange;
import com.aliyun.odps.optimizer.Constants;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;

/**
 * Range alignment helpers: boundary lists of range distributions are compared, merged and
 * stretched here so that several inputs (or a table's buckets) can share one set of ranges.
 * A boundary list is ordered in key order; {@link KeyRange#EMPTY} marks a range without data.
 */
public class AlignUtil {

  private AlignUtil() {
  }

  /** The value that comes first in sort order for a key of this direction. */
  private static Object first(boolean asc) {
    // For a descending key, GLOBAL_MAX comes first.
    return asc ? ClusteredByDesc.GLOBAL_MIN : ClusteredByDesc.GLOBAL_MAX;
  }

  private static Object last(boolean asc) {
    return asc ? ClusteredByDesc.GLOBAL_MAX : ClusteredByDesc.GLOBAL_MIN;
  }

  private static List<KeyInfo> keyInfos(List<Boolean> orders) {
    return orders.stream().map(asc -> new KeyInfo(0, asc)).collect(Collectors.toList());
  }

  /**
   * Fills the keys a range does not bound (the collation is longer than the range keys) with the
   * extremes that keep each bound's inclusiveness; the last range is opened up to the collation's
   * maximum.
   */
  public static KeyRange appendMinMaxByCollation(KeyRange range,
                                                 List<RelFieldCollation> fieldCollations,
                                                 boolean isLast) {
    if (range == KeyRange.EMPTY) {
      return range;
    }
    List<Object> lower = new ArrayList<>(range.getLower());
    List<Object> upper = new ArrayList<>(range.getUpper());
    boolean includeUpper = range.includeUpper();
    for (int i = 0; i < fieldCollations.size(); i++) {
      boolean asc = fieldCollations.get(i).getDirection() == RelFieldCollation.Direction.ASCENDING;
      if (i >= lower.size()) {
        // An inclusive lower bound is padded with the first value so the whole prefix stays in. An
        // exclusive one is padded with the last value so the whole prefix stays out.
        lower.add(range.includeLower() ? first(asc) : last(asc));
      }
      if (isLast) {
        if (i < upper.size()) {
          // The last range ends at the maximum on every key and is made inclusive, so no larger
          // key falls outside.
          upper.set(i, last(asc));
        } else {
          upper.add(last(asc));
        }
      } else if (i >= upper.size()) {
        // Example: with two ascending keys, [(1), (5)) becomes [(1, MIN), (5, MIN)).
        upper.add(includeUpper ? last(asc) : first(asc));
      }
    }
    return new KeyRange(lower, upper, range.includeLower(), isLast || includeUpper);
  }

  /**
   * Boundaries that cover the whole key space: the first range starts at the minimum, the last
   * ends at the maximum, and each range reaches up to where the next one starts. EMPTY ranges stay.
   */
  static List<KeyRange> alignBoundaries(List<KeyRange> boundaries, List<Boolean> orders) {
    if (boundaries == null || boundaries.isEmpty()) {
      return boundaries;
    }
    List<Integer> nonEmpty = new ArrayList<>();
    for (int i = 0; i < boundaries.size(); i++) {
      if (boundaries.get(i) != KeyRange.EMPTY) {
        nonEmpty.add(i);
      }
    }
    List<KeyRange> aligned = new ArrayList<>(boundaries);
    for (int n = 0; n < nonEmpty.size(); n++) {
      KeyRange range = boundaries.get(nonEmpty.get(n));
      List<Object> lower = range.getLower();
      boolean includeLower = range.includeLower();
      if (n == 0) {
        // The first non-empty range starts at the minimum, inclusive, in each key's direction.
        lower = orders.stream().map(AlignUtil::first).collect(Collectors.toList());
        includeLower = true;
      }
      List<Object> upper;
      boolean includeUpper;
      if (n == nonEmpty.size() - 1) {
        upper = orders.stream().map(AlignUtil::last).collect(Collectors.toList());
        includeUpper = true;
      } else {
        KeyRange next = boundaries.get(nonEmpty.get(n + 1));
        upper = next.getLower();
        // The next range's lower bound, with the opposite inclusiveness, leaves no gap or overlap.
        // Example: before [10, …) this range ends at 10, exclusive.
        includeUpper = !next.includeLower();
      }
      aligned.set(nonEmpty.get(n), new KeyRange(lower, upper, includeLower, includeUpper));
    }
    return aligned;
  }

  public static RelTrait aligned(RelRangeDistribution distribution, boolean isRequired) {
    return OdpsRelDistributions.range(distribution.getCollation(),
        alignBoundaries(distribution.getBoundaryList(), distribution.getOrders()),
        distribution.getEquivalents(), distribution.getBucketNum(), isRequired);
  }

  public static RelTrait aligned(
      com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions.RelRangeDistribution distribution,
      boolean isRequired) {
    RelDistribution d = com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions.range(
        distribution.getCollation(),
        alignBoundaries(distribution.getBoundaryList(), distribution.getOrders()),
        distribution.getEquivalents());
    return isRequired ? ((OdpsRelTrait) d).require() : d;
  }

  /**
   * Hash data can be split further without a shuffle when both sides hash the same keys and the
   * target bucket count is a multiple of the source's, at most {@code maxRatio} times it.
   */
  public static boolean canHashPartialPartitioning(RelTraitSet from, RelTraitSet to, int maxRatio) {
    RelDistribution fromDist = from.getTrait(RelDistributionTraitDef.INSTANCE);
    RelDistribution toDist = to.getTrait(RelDistributionTraitDef.INSTANCE);
    if (fromDist.getType() != RelDistribution.Type.HASH_DISTRIBUTED
        || toDist.getType() != RelDistribution.Type.HASH_DISTRIBUTED
        || !fromDist.getKeys().equals(toDist.getKeys())) {
      return false;
    }
    int fromNum = OdpsRelDistributions.getParallelism(fromDist);
    int toNum = OdpsRelDistributions.getParallelism(toDist);
    // fromNum > 0 guards the division. Example: 4 to 12 buckets with maxRatio 4 passes at ratio 3,
    // and 8 to 12 fails as not a multiple.
    return fromNum > 0 && toNum > fromNum && toNum % fromNum == 0 && toNum / fromNum <= maxRatio;
  }

  /**
   * Range data is already partitioned for a target on a prefix of its keys, in the same
   * directions.
   */
  public static boolean canRangePartialPartitioning(RelTraitSet from, RelTraitSet to) {
    RelDistribution fromDist = from.getTrait(RelDistributionTraitDef.INSTANCE);
    RelDistribution toDist = to.getTrait(RelDistributionTraitDef.INSTANCE);
    if (!(fromDist instanceof RelRangeDistribution) || !(toDist instanceof RelRangeDistribution)) {
      return false;
    }
    RelRangeDistribution f = (RelRangeDistribution) fromDist;
    RelRangeDistribution t = (RelRangeDistribution) toDist;
    List<Integer> toKeys = t.getKeys();
    // Example: from keys [a, b] and to keys [a], both ascending, pass. An empty key list never
    // does.
    return !toKeys.isEmpty() && toKeys.size() <= f.getKeys().size()
        && f.getKeys().subList(0, toKeys.size()).equals(toKeys)
        && f.getOrders().subList(0, toKeys.size()).equals(t.getOrders());
  }

  private static int compareLower(KeyRange a, KeyRange b, List<KeyInfo> keyInfos) {
    int c = KeyRange.compareKey(a.getLower(), b.getLower(), keyInfos);
    // At equal values, an inclusive lower bound starts earlier.
    if (c == 0 && a.includeLower() != b.includeLower()) {
      c = a.includeLower() ? -1 : 1;
    }
    return c;
  }

  private static int compareUpper(KeyRange a, KeyRange b, List<KeyInfo> keyInfos) {
    int c = KeyRange.compareKey(a.getUpper(), b.getUpper(), keyInfos);
    if (c == 0 && a.includeUpper() != b.includeUpper()) {
      // At equal values, an inclusive upper bound ends later.
      c = a.includeUpper() ? 1 : -1;
    }
    return c;
  }

  /** The common part of two ranges, or EMPTY when they do not overlap. */
  static KeyRange intersect(KeyRange a, KeyRange b, List<KeyInfo> keyInfos) {
    if (a == KeyRange.EMPTY || b == KeyRange.EMPTY) {
      return KeyRange.EMPTY;
    }
    // The intersection takes the later start and the earlier end.
    KeyRange lo = compareLower(a, b, keyInfos) >= 0 ? a : b;
    KeyRange up = compareUpper(a, b, keyInfos) <= 0 ? a : b;
    int c = KeyRange.compareKey(lo.getLower(), up.getUpper(), keyInfos);
    // The result is empty when the start passes the end, or when both meet at one point that one
    // side excludes.
    if (c > 0 || (c == 0 && !(lo.includeLower() && up.includeUpper()))) {
      return KeyRange.EMPTY;
    }
    return new KeyRange(lo.getLower(), up.getUpper(), lo.includeLower(), up.includeUpper());
  }

  /** The span from the first to the last non-empty range, or EMPTY. */
  private static KeyRange span(List<KeyRange> ranges) {
    KeyRange firstRange = null;
    KeyRange lastRange = null;
    for (KeyRange r : ranges) {
      if (r != KeyRange.EMPTY) {
        if (firstRange == null) {
          firstRange = r;
        }
        lastRange = r;
      }
    }
    return firstRange == null ? KeyRange.EMPTY : new KeyRange(firstRange.getLower(),
        lastRange.getUpper(), firstRange.includeLower(), lastRange.includeUpper());
  }

  /**
   * The ranges both lists cut the key space into: every non-empty intersection of a range of one
   * list with a range of the other, in key order.
   */
  public static List<KeyRange> intersectRanges(List<KeyRange> left, List<KeyRange> right,
                                               List<KeyInfo> keyInfos) {
    List<KeyRange> result = new ArrayList<>();
    for (KeyRange l : left) {
      for (KeyRange r : right) {
        KeyRange i = intersect(l, r, keyInfos);
        if (i != KeyRange.EMPTY) {
          result.add(i);
        }
      }
    }
    // The nested loops group results by left range, so a sort is needed to restore key order.
    result.sort(new ClusteredByDesc.KeyRangeComparator(keyInfos));
    return result;
  }

  /**
   * Keeps the given boundaries and stretches the first and the last so that the other list's
   * data, which is shuffled onto them, all falls into some range.
   */
  public static List<KeyRange> enforceRanges(List<KeyRange> boundaries, List<KeyRange> other,
                                             List<KeyInfo> keyInfos) {
    KeyRange otherSpan = span(other);
    KeyRange own = span(boundaries);
    if (otherSpan == KeyRange.EMPTY || own == KeyRange.EMPTY) {
      return boundaries;
    }
    List<KeyRange> result = new ArrayList<>(boundaries);
    // get() cannot fail, since own is not EMPTY.
    int firstIdx = result.indexOf(result.stream().filter(r -> r != KeyRange.EMPTY).findFirst().get());
    int lastIdx = result.size() - 1;
    while (result.get(lastIdx) == KeyRange.EMPTY) {
      lastIdx--;
    }
    // Only the outermost non-empty ranges are stretched. The count and the inner boundaries stay
    // the same.
    if (compareLower(otherSpan, own, keyInfos) < 0) {
      KeyRange f = result.get(firstIdx);
      result.set(firstIdx, new KeyRange(otherSpan.getLower(), f.getUpper(),
          otherSpan.includeLower(), f.includeUpper()));
    }
    if (compareUpper(otherSpan, own, keyInfos) > 0) {
      KeyRange l = result.get(lastIdx);
      result.set(lastIdx, new KeyRange(l.getLower(), otherSpan.getUpper(),
          l.includeLower(), otherSpan.includeUpper()));
    }
    return result;
  }

  /**
   * For an outer join the outer side keeps its ranges; the inner side gets, for each of them, the
   * part its own data covers (EMPTY where it has none), since inner rows outside every outer
   * range can match nothing.
   */
  public static List<KeyRange> enforceOuterJoinRanges(List<KeyRange> outer, List<KeyRange> inner,
                                                      List<KeyInfo> keyInfos) {
    KeyRange innerSpan = span(inner);
    // The result is index-aligned with outer. If inner has no data, every entry is EMPTY.
    return outer.stream().map(r -> intersect(r, innerSpan, keyInfos)).collect(Collectors.toList());
  }

  /**
   * Drops the leading keys fixed to constants from each boundary. Ranges that cannot hold the
   * constants are skipped; a bound whose prefix differs from the constants is opened up.
   */
  public static List<KeyRange> boundaryListStripeConstantKeys(RelRangeDistribution distribution,
                                                              List<Comparable> constKeys) {
    List<KeyRange> boundaries = distribution.getBoundaryList();
    if (boundaries == null) {
      return null;
    }
    List<Boolean> orders = distribution.getOrders();
    int n = constKeys.size();
    List<KeyInfo> prefixInfos = keyInfos(orders.subList(0, n));
    List<Boolean> rest = orders.subList(n, orders.size());
    List<Object> consts = new ArrayList<>(constKeys);
    List<KeyRange> result = new ArrayList<>();
    for (KeyRange range : boundaries) {
      if (range == KeyRange.EMPTY) {
        continue;
      }
      // Only the first n keys are compared against the constants.
      int l = KeyRange.compareKey(range.getLower().subList(0, n), consts, prefixInfos);
      int u = KeyRange.compareKey(range.getUpper().subList(0, n), consts, prefixInfos);
      List<Object> lower = range.getLower().subList(n, range.getLower().size());
      List<Object> upper = range.getUpper().subList(n, range.getUpper().size());
      // A range is skipped when it lies wholly above or below the constants, or when its bound
      // equals them exactly and excludes them.
      if (l > 0 || u < 0 || (l == 0 && lower.isEmpty() && !range.includeLower())
          || (u == 0 && upper.isEmpty() && !range.includeUpper())) {
        continue;
      }
      boolean includeLower = range.includeLower();
      boolean includeUpper = range.includeUpper();
      // If the lower prefix is below the constants, every row with the constants lies above it, so
      // the rest starts at the minimum.
      if (l < 0) {
        lower = rest.stream().map(AlignUtil::first).collect(Collectors.toList());
        includeLower = true;
      }
      if (u > 0) {
        upper = rest.stream().map(AlignUtil::last).collect(Collectors.toList());
        includeUpper = true;
      }
      result.add(new KeyRange(new ArrayList<>(lower), new ArrayList<>(upper), includeLower,
          includeUpper));
    }
    // EMPTY and skipped ranges are dropped, so the result can be shorter than the input.
    return ImmutableList.copyOf(result);
  }

  /**
   * The index id of the bucket whose range holds the value; when none holds it, the last bucket
   * before the value, or -1 when the value comes before every bucket.
   */
  public static int findBucketIdByValue(List<ClusteredByDesc.BucketInfo> buckets,
                                        List<Object> value, List<KeyInfo> keyInfos) {
    int before = -1;
    if (buckets == null) {
      return before;
    }
    for (ClusteredByDesc.BucketInfo bucket : buckets) {
      if (bucket.getRange() == null) {
        continue;
      }
      // Only as many keys are compared as the value has.
      List<KeyInfo> infos = keyInfos.subList(0, Math.min(keyInfos.size(), value.size()));
      int c = bucket.getRange().containsKey(value, infos);
      if (c == 0) {
        return bucket.getIndexId();
      } else if (c < 0) {
        // Buckets are scanned in list order; the last one reporting c < 0 is kept.
        before = bucket.getIndexId();
      }
    }
    return before;
  }

  /** Writes the range alignment info into the compiler's scratch directory. */
  public static void dumpRangeDescFile(RelNode tableScan, String fileName,
                                       RangeAlign.RangeAlignInfo info) {
    String dir = OdpsRelContext.getInstance(tableScan.getCluster()).getConfig()
        .get(Constants.ODPS_COMPILER_SCRATCH_DIR, ".");
    File file = new File(dir, fileName);
    if (file.getParentFile() != null) {
      // If directories cannot be created, opening the file fails and surfaces as the exception
      // below.
      file.getParentFile().mkdirs();
    }
    try (OutputStream out = new FileOutputStream(file)) {
      info.writeTo(out);
    } catch (IOException e) {
      throw new RuntimeException("Failed to dump range align file " + file, e);
    }
  }
}
