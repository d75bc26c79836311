/*
 * Aligns the range boundaries of all inputs of a multi-way join so every side is cut into matching
 * ranges. It returns null unless sort is requested and each input, after its range trait is
 * derived through the metadata query, is range distributed. For a two-input left or right outer
 * join the outer side keeps its boundaries and the other side is fitted to them. For inner joins
 * the boundaries are intersected across inputs or fitted to the input with the most ranges, as the
 * eager range partitioning setting decides. Each trait set then gets a range distribution with the
 * aligned boundaries, keeping its collation and equivalents.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;

public class RangeAlignStrategy implements AlignStrategy {

  @Override
  public List<RelTraitSet> align(OdpsMultiJoin multiJoin,
      List<RelTraitSet> traitSets, RelTraitSet requiredTrait, boolean sort) {
    // Null tells the caller this strategy does not apply when no sort is requested.
    if (!sort) {
      return null;
    }
    List<ClusteredByDesc.KeyInfo> keyInfos = new ArrayList<>();
    // Key infos are built from the first input's range orders only and are passed to every
    // boundary operation below.
    RelDistribution distribution0 = traitSets.get(0).getTrait(RelDistributionTraitDef.INSTANCE);
    ((RelRangeDistribution)distribution0)
        .getOrders().forEach(b->keyInfos.add(new ClusteredByDesc.KeyInfo(0, b)));
    int outerIndex = -1;
    // Only the first join item's type decides outer handling; LEFT keeps input 0, and any other
    // non-inner type is asserted to be RIGHT and keeps input 1.
    JoinRelType joinType = ((OdpsJoinItem) multiJoin.getJoinItems().get(0)).getJoinType();
    if (joinType != JoinRelType.INNER) {
      assert multiJoin.getInputs().size() == 2;
      if (joinType == JoinRelType.LEFT) {
        outerIndex = 0;
      } else {
        assert joinType == JoinRelType.RIGHT;
        outerIndex = 1;
      }
    }

    OptimizerConfig config = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
    List<ClusteredByDesc.KeyRange> joinedBoundaries = null;
    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    int size = multiJoin.getInputs().size();
    List<List<ClusteredByDesc.KeyRange>> rangeLists = new ArrayList<>(size);
    int mostBuckets = 0;
    int primeId = -1;
    for (int i = 0; i < size; i++) {
      RelNode input = multiJoin.getInput(i);
      // Boundaries come from the derived trait, not the trait set passed in, and any non-range
      // input aborts the whole alignment with null.
      RelTraitSet traitSet = mq.deriveRangeTrait(input, traitSets.get(i));
      RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
      if (distribution.getType() != RelDistribution.Type.RANGE_DISTRIBUTED) {
        return null;
      }
      RelRangeDistribution rangeDist = (RelRangeDistribution) distribution;
      List<ClusteredByDesc.KeyRange> rangeList = rangeDist.getBoundaryList();
      rangeLists.add(rangeList);
      // Strict greater-than keeps the earliest input on ties; e.g. range counts 4, 8, 8 pick input
      // 1.
      if (rangeList != null && rangeList.size() > mostBuckets) {
        mostBuckets = rangeList.size();
        primeId = i;
      }
      if (outerIndex == -1) {
        // For inner joins the first input with missing or empty boundaries stops the loop and
        // makes all inputs' boundaries empty, so primeId is only used once every input has
        // boundaries.
        if (rangeList == null || rangeList.isEmpty()) {
          // an input without boundaries leaves the joined boundaries empty
          joinedBoundaries = new ArrayList<>();
          break;
        }
      } else {
        if (i == outerIndex) {
          joinedBoundaries = rangeList;
        }
      }
    }

    List<List<ClusteredByDesc.KeyRange>> outerJoinBoundaries = new ArrayList<>(2);
    // Without an outer side, a non-null joinedBoundaries can only be the empty list from the loop,
    // which is used as is.
    if (outerIndex != -1 || joinedBoundaries != null) {
      if (outerIndex != -1) {
        assert size == 2;
        joinedBoundaries = rangeLists.get(outerIndex);
        for (int i = 0; i < size; i++) {
          if (i == outerIndex) {
            outerJoinBoundaries.add(joinedBoundaries);
          } else {
            List<ClusteredByDesc.KeyRange> rangeList = rangeLists.get(i);
            // The non-outer side is fitted to the outer side's boundaries, which stay unchanged.
            List<ClusteredByDesc.KeyRange> innerBoundaries =
                AlignUtil.enforceOuterJoinRanges(joinedBoundaries, rangeList, keyInfos);
            outerJoinBoundaries.add(innerBoundaries);
          }
        }
      }
    } else {
      // Eager mode folds inputs by pairwise intersection starting from input 0; otherwise the
      // input with the most ranges is the base and each other input is fitted to it in turn.
      if (config.enableEagerRangePartitioning()) {
        for (int i = 0; i < size; i++) {
          List<ClusteredByDesc.KeyRange> rangeList = rangeLists.get(i);
          if (joinedBoundaries == null) {
            joinedBoundaries = rangeList;
          } else {
            joinedBoundaries = AlignUtil.intersectRanges(joinedBoundaries, rangeList, keyInfos);
          }
        }
      } else {
        joinedBoundaries = rangeLists.get(primeId);
        for (int i = 0; i < size; i++) {
          if (i == primeId) {
            continue;
          } else {
            List<ClusteredByDesc.KeyRange> rangeList = rangeLists.get(i);
            joinedBoundaries = AlignUtil.enforceRanges(joinedBoundaries, rangeList, keyInfos);
          }
        }
      }
    }
    List<RelTraitSet> newTraits = new ArrayList<>();
    int i = 0;
    for (RelTraitSet relTraitSet : traitSets) {
      RelDistribution distribution = relTraitSet.getTrait(RelDistributionTraitDef.INSTANCE);
      RelRangeDistribution rd = (RelRangeDistribution) distribution;
      List<ClusteredByDesc.KeyRange> newBoundaries =
          outerIndex == -1 ? joinedBoundaries : outerJoinBoundaries.get(i);
      RelDistribution newRangeDist = OdpsRelDistributions.range(
          rd.getCollation(), newBoundaries, rd.getEquivalents());
      RelTraitSet newTrait = relTraitSet.replace(newRangeDist);
      newTraits.add(newTrait);
      i++;
    }
    return newTraits;
  }
}
