/*
 * Turns filter predicates on sorted key columns into sorted key ranges used to prune data. Each
 * column's predicate is put in disjunctive normal form and split into OR branches. Each branch's
 * AND conjuncts become boundaries through `extractBoundary` and are narrowed with `intersect`.
 * This yields one boundary list per key column, consumed left to right. A later column is used
 * only while every boundary of the previous column is a single point. `convertBoundariesToRanges`
 * then combines these lists into full-width `KeyRange`s. All members are static and keep no shared
 * state.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.exec.Boundary;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rules.TableScanRules;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.meta.exception.MetaException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

public class ClusterPruneHelper {

  /**
   * Above this many partitions, the unpruned partition list is not loaded.
   */
  public static final int MaxUnqualifiedPartCount = 128;

  /**
   * Returns one boundary list per leading key, or null when the first key gives nothing usable. It
   * returns an empty list when a column's predicate can match no value. A key of -1 ends the
   * prefix.
   */
  public static List<List<Boundary>> convertPredicateToBoundaries(RelOptCluster relOptCluster,
                                                                  RexNode filter,
                                                                  List<Integer> keys) {
    RexNode next = filter;
    List<List<Boundary>> cols = null;
    for (Integer key : keys) {
      if (next == null) {
        break;
      }
      int columnIdx = key;
      if (columnIdx == -1) {
        break;
      }

      // The pair's key is used as this column's predicate, and its value is carried as the
      // remaining filter for the next key.
      Pair<RexNode, RexNode> pred = OdpsRelOptUtils.extractInterestedPred(relOptCluster,
                                                                          next,
                                                                          new TableScanRules.OdpsTableScanPPRRule.DeterministicRexNodeChecker(
                                                                              ImmutableBitSet.of(columnIdx)
                                                                      )
      );
      if (pred.getKey() == null) {
        break;
      }
      @SuppressWarnings("unchecked") ImmutableList<RexNode> orNodes = RexUtil.flattenOr(
          ImmutableList.of(RexUtil.toDnf(relOptCluster.getRexBuilder(), pred.getKey()))
      );
      Pair<List<Boundary>, Boolean> boundaryInfo = rexNodeConvertBoundaries(orNodes);
      List<Boundary> boundaries = boundaryInfo.getKey();
      boolean isPoint = boundaryInfo.getValue();
      // A null list means some OR branch had no usable bound, so the column is unconstrained and
      // the prefix stops here.
      if (boundaries == null) {
        break;
      }
      if (boundaries.isEmpty()) {
        return ImmutableList.of();
      }
      if (cols == null) {
        cols = new ArrayList<>();
      }
      cols.add(boundaries);
      // Stop after a range column; a later key is only ordered within one fixed value of the
      // earlier keys.
      if (!isPoint) {
        break;
      }
      next = pred.getValue();
    }
    return cols;
  }

  /**
   * Returns the union of the boundaries of every OR branch, and whether each one is a point (lower
   * equals upper). For `a = 1 OR (a > 3 AND a <= 5)`, this gives [1,1] and (3,5] with isPoint
   * false.
   */
  public static Pair<List<Boundary>, Boolean> rexNodeConvertBoundaries(List<RexNode> orNodes) {
    List<Boundary> boundaries = new ArrayList<>();
    Boolean isPoint = true;
    for (RexNode or : orNodes) {
      @SuppressWarnings("unchecked") ImmutableList<RexNode> andNodes = RexUtil.flattenAnd(ImmutableList.of(or));
      List<Boundary> boundaryList = null;
      for (RexNode and : andNodes) {
        List<Boundary> tmpBoundaries = extractBoundary(and);
        // A conjunct that cannot be turned into a boundary, for example `a <> 3`, is skipped as
        // placing no limit on the branch.
        if (tmpBoundaries == null) {
          continue;
        }
        if (boundaryList == null) {
          boundaryList = tmpBoundaries;
        } else {
          boundaryList = intersect(boundaryList, tmpBoundaries);
        }
      }
      // If a branch keeps no bound at all, the whole disjunction can match any value, so the
      // result is (null, false).
      if (boundaryList == null) {
        boundaries.clear();
        return Pair.of(null, false);
      }

      for (Boundary boundary : boundaryList) {
        if (ClusteredByDesc.compareValue(boundary.getLower(), boundary.getUpper()) != 0) {
          isPoint = false;
        }
      }
      // An empty list means this branch is contradictory, so it adds no interval.
      if (!boundaryList.isEmpty()) {
        boundaries.addAll(boundaryList);
      }
    }
    return Pair.of(boundaries, isPoint);
  }

  /**
   * Builds one `KeyRange` per combination of boundaries, with one slot per key. Columns before the
   * last bounded one hold point values, the last bounded one holds its interval, and keys beyond
   * the bounded ones are filled with global extremes. The result is sorted by
   * `KeyRangeComparator`.
   */
  public static List<ClusteredByDesc.KeyRange> convertBoundariesToRanges(List<List<Boundary>> boundaries,
                                                                         List<ClusteredByDesc.KeyInfo> keys) {
    if (boundaries == null || boundaries.isEmpty()) {
      return ImmutableList.of();
    }
    List<ClusteredByDesc.KeyRange> ranges = new ArrayList<>();
    // step1 : add the boundaries for current biggest sort column index
    int idx = boundaries.size() - 1;
    for (int i = 0; i < boundaries.get(idx).size(); i++) {
      Object[] lower = new Object[keys.size()];
      Object[] upper = new Object[keys.size()];
      boolean includeLower;
      boolean includeUpper;
      // On a descending key, the interval's ends and inclusion flags are swapped, so `lower` is
      // always first in that key's sort order.
      if (keys.get(idx).getAsc()) {
        lower[idx] = boundaries.get(idx).get(i).getLower();
        upper[idx] = boundaries.get(idx).get(i).getUpper();
        includeLower = boundaries.get(idx).get(i).getIncludeLower();
        includeUpper = boundaries.get(idx).get(i).getIncludeUpper();
      } else {
        upper[idx] = boundaries.get(idx).get(i).getLower();
        lower[idx] = boundaries.get(idx).get(i).getUpper();
        includeUpper = boundaries.get(idx).get(i).getIncludeLower();
        includeLower = boundaries.get(idx).get(i).getIncludeUpper();
      }
      // fill the keys without boundary with GLOBAL_MIN / GLOBAL_MAX
      for (int j = boundaries.size(); j < keys.size(); j++) {
        if (keys.get(j).getAsc()) {
          // An inclusive lower end on the last bounded column must take every row with that
          // prefix, so the trailing keys start at the global minimum. An exclusive end must skip
          // them, so the trailing keys start past the maximum. The upper end works the same way in
          // reverse.
          lower[j] = includeLower ? ClusteredByDesc.GLOBAL_MIN : ClusteredByDesc.GLOBAL_MAX;
          upper[j] = includeUpper ? ClusteredByDesc.GLOBAL_MAX : ClusteredByDesc.GLOBAL_MIN;
        } else {
          lower[j] = includeLower ? ClusteredByDesc.GLOBAL_MAX : ClusteredByDesc.GLOBAL_MIN;
          upper[j] = includeUpper ? ClusteredByDesc.GLOBAL_MIN : ClusteredByDesc.GLOBAL_MAX;
        }
      }
      // Slots for earlier columns are still null here; step 2 fills them.
      ranges.add(new ClusteredByDesc.KeyRange(
          Arrays.asList(lower), Arrays.asList(upper), includeLower, includeUpper)
      );
    }
    // step2: add the boundaries for other sort column index
    for (int i = 0; i < boundaries.size() - 1; i++) {
      // This is a snapshot of the ranges before column i, and it shares the same `KeyRange`
      // objects. Assigning the first point in place updates `ranges` itself, while copies made for
      // later points are added to `ranges` but not to the snapshot.
      List<ClusteredByDesc.KeyRange> partialRanges = Lists.newArrayList(ranges);
      for (int j = 0; j < boundaries.get(i).size(); j++) {
        // Earlier columns only reach here when all their boundaries are points, so `getLower()` is
        // used as both ends. For example, points 1 and 2 on key0 with (5, MAX) on key1 give two
        // ranges, one with key0=1 and one with key0=2.
        if (j == 0) {
          for (ClusteredByDesc.KeyRange range : partialRanges) {
            range.getLower().set(i, boundaries.get(i).get(j).getLower());
            range.getUpper().set(i, boundaries.get(i).get(j).getLower());
          }
        } else {
          List<ClusteredByDesc.KeyRange> cross = new ArrayList<>();
          for (ClusteredByDesc.KeyRange range : partialRanges) {
            List<Object> lower = new ArrayList<>(range.getLower());
            List<Object> upper = new ArrayList<>(range.getUpper());
            lower.set(i, boundaries.get(i).get(j).getLower());
            upper.set(i, boundaries.get(i).get(j).getLower());
            ClusteredByDesc.KeyRange r = new ClusteredByDesc.KeyRange(
                lower, upper, range.includeLower(), range.includeUpper()
            );
            cross.add(r);
          }
          ranges.addAll(cross);
        }
      }
    }
    Collections.sort(ranges, new ClusteredByDesc.KeyRangeComparator(keys));
    return ranges;
  }

  /**
  *
  * intersect 2 conjunctional boundaries
  *
  */
  public static List<Boundary> intersect(
      List<Boundary> oneBoundaries, List<Boundary> otherBoundaries) {
    if (oneBoundaries == null) {
      return otherBoundaries;
    }
    if (otherBoundaries == null) {
      return oneBoundaries;
    }
    List<Boundary> newBoundaries = Lists.newArrayList();
    for (Boundary one : oneBoundaries) {
      for (Boundary other : otherBoundaries) {
        Boundary result = one.intersect(other);
        if (!result.isEmptyInterval()) {
          newBoundaries.add(result);
        } else if (result.isAll()) {
          return null; // pruning no effects
        }
      }
    }
    return newBoundaries;
  }

  /**
  *
  * extract single boundary from callnode, null means extract failed
  *
  */
  public static List<Boundary> extractBoundary(RexNode rexNode) {
    if (rexNode == null || !(rexNode instanceof RexCall)) {
      return null;
    }
    RexCall call = (RexCall) rexNode;
    // `col IN (l1, l2, ...)` becomes one point per literal; any non-literal item makes the whole
    // IN unusable.
    if (rexNode.getKind() == SqlKind.IN) {
      List<Boundary> boundaries = new ArrayList<>();
      for (Ord<RexNode> ord : Ord.zip(((RexCall) rexNode).getOperands())) {
        if (ord.getKey() == 0) {
          if (!(ord.getValue() instanceof RexInputRef)) {
            return null;
          }
        } else {
          if (ord.getValue() instanceof RexLiteral) {
            Comparable literal = (Comparable) OdpsRelOptUtils.getJavaLiteral(ord.getValue());
            boundaries.add(Boundary.of(literal, literal, true, true));
          } else {
            return null;
          }
        }
      }
      return boundaries;
    }

    if (call.getOperands().size() != 2) {
      return null;
    }
    RexNode left = call.getOperands().get(0);
    RexNode right = call.getOperands().get(1);
    Comparable literal = null;
    SqlKind op = null;
    if (left instanceof RexInputRef && right instanceof RexLiteral) {
      literal = (Comparable)OdpsRelOptUtils.getJavaLiteral(right);
      op = call.getKind();
    } else if (left instanceof RexLiteral && right instanceof RexInputRef) {
      literal = (Comparable)OdpsRelOptUtils.getJavaLiteral(left);
      // With the literal on the left, the operator is reversed, so `5 < a` is handled as `a > 5`.
      op = call.getKind().reverse();
    } else {
      return null;
    }
    Boundary boundary = null;
    switch (op) {
      case EQUALS:
        boundary = Boundary.of(literal, literal, true, true);
        break;
      case LESS_THAN:
        // Open-ended comparisons use `GLOBAL_MIN` or `GLOBAL_MAX` as the missing end, with that
        // end marked exclusive.
        boundary = Boundary.of(ClusteredByDesc.GLOBAL_MIN, literal, false, false);
        break;
      case LESS_THAN_OR_EQUAL:
        boundary = Boundary.of(ClusteredByDesc.GLOBAL_MIN, literal, false, true);
        break;
      case GREATER_THAN:
        boundary = Boundary.of(literal, ClusteredByDesc.GLOBAL_MAX, false, false);
        break;
      case GREATER_THAN_OR_EQUAL:
        boundary = Boundary.of(literal, ClusteredByDesc.GLOBAL_MAX, true, false);
        break;
      // Other operators, such as `NOT_EQUALS` or `LIKE`, give no boundary.
      default:
        return null;
    }
    assert boundary != null;
    return ImmutableList.of(boundary);
  }

  /**
   * Returns the already-pruned partitions if present. Otherwise it loads and returns all
   * partitions when there are at most `MaxUnqualifiedPartCount`. It returns null when there are
   * more, or when metadata fails in offline mode.
   */
  public static List<RelOptPartition> getQualifiedPartitionOrLimitedAllPartition(OdpsRelOptTable table) {
    List<RelOptPartition> qualifiedPartitions = table.getQualifiedPartitions();
    if (qualifiedPartitions != null) {
      return qualifiedPartitions;
    }
    try {
      List<Partition> allPartitions = table.getTable().getPartitions();
      if (allPartitions.size() > MaxUnqualifiedPartCount) {
        return null;
      }
      table.batchLoadPartitions(allPartitions.stream().map(p -> p.getPartitionSpec()).collect(Collectors.toList()));
      table.getTable().getPartitions(allPartitions.stream().map(p -> p.getPartitionSpec()).collect(Collectors.toList()));
      return OdpsRelOptUtils.convertRelOptPartitions(table, allPartitions);
    } catch (MetaException e) {
      if (MetaManagerWrapper.getInstance().isOfflineMode()) {
        return null;
      }
      throw e;
    }
  }

  /**
   * Works like `convertPredicateToBoundaries`, but each key's predicate is looked up by column
   * index in `preds`. The key prefix ends at the first key with no predicate, or with no usable or
   * no non-empty boundary. Each column's intervals are merged before being turned into ranges.
   */
  public static List<ClusteredByDesc.KeyRange> calculateSortedRangesForOne(
      RexBuilder rexBuilder, List<ClusteredByDesc.KeyInfo> keys, Map<Integer, RexNode> preds) {
    // generate boundaries from predicate and reduce
    List<List<Boundary>> cols = null;
    for (ClusteredByDesc.KeyInfo key : keys) {
      if (!preds.containsKey(key.getColumnIndex())) {
        break;
      }
      @SuppressWarnings("unchecked") ImmutableList<RexNode> orNodes = RexUtil.flattenOr(ImmutableList.of(
          RexUtil.toDnf(rexBuilder, preds.get(key.getColumnIndex()))
      ));
      Pair<List<Boundary>, Boolean> boundaryInfo = rexNodeConvertBoundaries(orNodes);
      List<Boundary> boundaries = boundaryInfo.getKey();
      boolean isPoint = boundaryInfo.getValue();
      if (boundaries == null || boundaries.isEmpty()) {
        break;
      }
      List<Boundary> mergedBoundaries = new ArrayList<>();
      // merge overlapping boundaries, sorted by their lower bound
      boundaries.sort((Boundary b1, Boundary b2) -> ClusteredByDesc.compare(
          b1.getLower(), b2.getLower(), b1.getIncludeLower(), b2.getIncludeLower(), true
      ));
      for (int j = 0; j < boundaries.size(); j++) {
        Object lower = boundaries.get(j).getLower();
        boolean includeLower = boundaries.get(j).getIncludeLower();
        Object upper = boundaries.get(j).getUpper();
        boolean includeUpper = boundaries.get(j).getIncludeUpper();
        // A positive comparison of the current upper end with the next lower end is treated as
        // overlap. The next interval is absorbed, taking the larger upper end, and skipped through
        // `j++`. For example, [1,5] and [3,8] merge into [1,8], while [1,2] and [4,6] stay
        // separate.
        while (j + 1 < boundaries.size()) {
          int upperCmpNextLower = ClusteredByDesc.compare(
              upper, boundaries.get(j + 1).getLower(), includeUpper, boundaries.get(j + 1).getIncludeLower(), false);
          if (upperCmpNextLower > 0) {
            Object newUpper = boundaries.get(j + 1).getUpper();
            int upperCmpNewUpper = ClusteredByDesc.compare(
                upper, newUpper, includeUpper, boundaries.get(j + 1).getIncludeUpper(), false);
            if (upperCmpNewUpper < 0) {
              upper = newUpper;
              includeUpper = boundaries.get(j + 1).getIncludeUpper();
            }
            j++;
          } else {
            break;
          }
        }
        Boundary newBound = Boundary.of(lower, upper, includeLower, includeUpper);
        // A merged interval that covers every value gives no pruning, so this column contributes
        // no boundaries.
        if (newBound.isAll()) {
          mergedBoundaries.clear();
          break; // pruning no effects
        }
        mergedBoundaries.add(newBound);
      }
      if (!mergedBoundaries.isEmpty()) {
        if (cols == null) {
          cols = new ArrayList<>();
        }
        cols.add(mergedBoundaries);
      }
      // Only point columns let the next key take part, as in `convertPredicateToBoundaries`.
      if (!isPoint) {
        break;
      }
    }
    return convertBoundariesToRanges(cols, keys);
  }

  /**
   * Compares two range lists position by position, using a comparator built from the single
   * `keyInfo`. Lists of different sizes are unequal, and two empty lists are equal.
   */
  @SuppressWarnings("unchecked")
  public static boolean eq(
      List<ClusteredByDesc.KeyRange> oldKeyRange, List<ClusteredByDesc.KeyRange> newKeyRange,
      ClusteredByDesc.KeyInfo keyInfo) {
    if (oldKeyRange.size() != newKeyRange.size()) {
      return false;
    }
    if (oldKeyRange.isEmpty() && newKeyRange.isEmpty()) {
      return true;
    }
    List<ClusteredByDesc.KeyInfo> keys = Lists.newArrayList(keyInfo);
    ClusteredByDesc.KeyRangeComparator comparator = new ClusteredByDesc.KeyRangeComparator(keys);
    for (int i = 0; i < oldKeyRange.size(); i++) {
      if (comparator.compare(oldKeyRange.get(i), newKeyRange.get(i)) != 0) {
        return false;
      }
    }
    return true;
  }
}
