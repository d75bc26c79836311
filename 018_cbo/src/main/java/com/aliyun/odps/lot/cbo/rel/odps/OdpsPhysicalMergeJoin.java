/*
 * Builds a sort-merge multi-way join node for the ODPS cost-based planner. `transform` reorders
 * each join item's keys to follow the inputs' collation order and records an ascending/descending
 * flag per key. `create` then builds the node; when no trait set is given, it derives one from a
 * delivering input if shuffle removal is enabled. `computeSelfCost` charges CPU by the summed
 * input row counts and memory by average row sizes. `getTransitionInfo` pushes the parent's
 * distribution and collation down to every input by aligning join keys, using `getMappingBottomUp`
 * and `getMappingsTopDown` to move between the joined row's field positions and one input's own
 * positions.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollationImpl;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.PairMapping;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Join keys of each input are numbered over the concatenation of all inputs' fields, so several
 * methods subtract the summed field counts of the earlier inputs to get positions local to one
 * input.
 */
public class OdpsPhysicalMergeJoin extends OdpsMultiJoin {

  // is inputs join keys order by asc or desc. true means asc.
  protected final List<Boolean> orders;

  // 0 based probe key position or -1 when no probe key
  private final int probeCandidate;

  /**
   * probeCandidate is the 0 based probe key position in the multi join keys.
   */
  protected OdpsPhysicalMergeJoin(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      List<RexNode> leftMostParentJoinKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs,
      RelDataType rowType,
      List<Boolean> orders,
      int probeCandidate) {
    super(
        cluster,
        RelTraitSetUtil.convertDelivered(traitSet),
        leftMostParentJoinKeys,
        joinItems,
        inputs,
        rowType);
    // Copying makes the node independent of later changes to the caller's list; Guava's copyOf
    // rejects null elements with NullPointerException.
    this.orders = orders == null ? null : ImmutableList.copyOf(orders);
    this.probeCandidate = probeCandidate;
  }

  /**
   * For each input, shifts its join keys to local positions, keeps only the first occurrence of
   * each key, and requires the input's collation to start with those keys in order. Example: input
   * 0 has 3 fields and input 1 has keys [3,5,3], giving shifted keys [0,2,0] and deduplicated keys
   * [0,2].
   */
  private boolean checkJoinKeyAndSortKey() {
    int offset = 0;
    for (Ord<List<RexNode>> ord : Ord.zip(this.getJoinKeys())) {
      List<Integer> joinKeys = OdpsRelOptUtils.convertRexInputRefToKeys(ord.e);
      // Every input must have one join key per entry in orders.
      assert joinKeys.size() == this.orders.size();
      List<Integer> shiftKeys = Lists.newArrayList();
      Set<Integer> distinctKey = new HashSet<>();
      for (Integer k : joinKeys) {
        int shiftKey = k - offset;
        assert shiftKey >= 0;
        // A repeated key needs only one sort position, so it is not matched a second time against
        // the collation.
        if (!distinctKey.contains(shiftKey)) {
          distinctKey.add(shiftKey);
          shiftKeys.add(shiftKey);
        }
      }
      RelNode input = this.inputs.get(ord.i);
      RelTraitSet inputTrait = input.getTraitSet();
      if (!joinKeyMatchCollation(shiftKeys, inputTrait.getTrait(RelCollationTraitDef.INSTANCE))) {
        return false;
      }
      // The offset advances only after the check, so the next input's keys are shifted by all
      // fields before it.
      offset += input.getRowType().getFieldCount();
    }

    return true;
  }

  /**
   * Key i must be the i-th sort field itself or share an equivalence set with it; an empty key
   * list always matches. Example: keys [2,0], sort fields [2,1], equivalents {0,1}: position 0
   * matches directly and position 1 matches through the set, so the result is true.
   */
  private boolean joinKeyMatchCollation(List<Integer> keys, RelCollation collation) {
    if (keys.isEmpty()) {
      return true;
    }
    List<ImmutableBitSet> equivalentBitSet = Lists.newArrayList();
    // Only this collation class carries equivalence sets; any other collation is matched on exact
    // field indices alone.
    if (collation instanceof OdpsRelCollationImpl) {
      equivalentBitSet = ((OdpsRelCollationImpl) collation).getEquivalents();
      if (equivalentBitSet == null) {
        equivalentBitSet = Lists.newArrayList();
      }
    }
    List<RelFieldCollation> fieldCollations = collation.getFieldCollations();
    // 所有的joinKeys都必须要匹配上collation中对应的SortKey
    int numOfSortKeys = fieldCollations.size();
    for (Ord<Integer> ord : Ord.zip(keys)) {
      // collation中sort key的个数不足以和keys匹配
      if (ord.i >= numOfSortKeys) {
        return false;
      }

      // 与sort key不完全相等时，检查等价类
      int sortKey = fieldCollations.get(ord.i).getFieldIndex();
      if (ord.e == sortKey) {
        continue;
      }

      boolean found = false;
      for (ImmutableBitSet bitSet : equivalentBitSet) {
        // ImmutableBitSet.indexOf returns -1 when the bit is not set, so only a set that contains
        // both the key and the sort field counts as a match for this sort position.
        if (bitSet.indexOf(ord.e) != -1 && bitSet.indexOf(sortKey) != -1) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsPhysicalMergeJoin(
        this.getCluster(),
        traitSet,
        this.leftMostParentJoinKeys,
        this.joinItems,
        inputs,
        this.rowType,
        this.orders,
        this.probeCandidate);
  }

  /**
   * Same as the two-argument copy, except that the probe candidate is replaced by the given one.
   */
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs, int probeCandidate) {
    return new OdpsPhysicalMergeJoin(
        this.getCluster(),
        traitSet,
        this.leftMostParentJoinKeys,
        this.joinItems,
        inputs,
        this.rowType,
        this.orders,
        probeCandidate);
  }

  @Override
  public OdpsMultiJoin copy(
      List<RexNode> leftMostParentJoinKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs,
      RelDataType rowType) {
    // not check keys are sorted
    return create(
        this.getTraitSet(), leftMostParentJoinKeys, joinItems, inputs, rowType, this.orders);
  }

  public static OdpsPhysicalMergeJoin create(
      List<RexNode> leftMostParentSortKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs,
      RelDataType rowType,
      List<Boolean> orders) {

    // A null trait set makes createMergeJoinByInputs derive the traits itself.
    return createMergeJoinByInputs(null, leftMostParentSortKeys, joinItems, inputs, rowType,
        orders);
  }

  public static OdpsPhysicalMergeJoin create(
      RelTraitSet trait,
      List<RexNode> leftMostParentSortKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs,
      RelDataType rowType,
      List<Boolean> orders) {

    return createMergeJoinByInputs(trait, leftMostParentSortKeys, joinItems, inputs, rowType,
        orders);
  }

  /**
   * Transform Odps multi join to Odps sort merge join.
   * 
   * Keys in the join are rearranged to make sure each input's collation order matches its join key
   * order.
   * 
   * @param multiJoin the multi join to transform.
   * @param inputs inputs of this multi join.
   */
  public static OdpsPhysicalMergeJoin transform(OdpsMultiJoin multiJoin, List<RelNode> inputs) {
    // Each input's traits are read once and shared by the key-order and key-direction
    // computations.
    List<RelTraitSet> inputTraits = Lists.newArrayList();
    for (RelNode input : inputs) {
      inputTraits.add(input.getTraitSet());
    }

    // keyOrder is a permutation of key positions: [1,0] means new key 0 is old key 1. When it is
    // empty, the join is built with its keys unchanged and an empty orders list.
    List<Integer> keyOrder = getJoinKeysOrder(multiJoin, inputTraits);
    if (keyOrder.isEmpty()) {
      return create(
          multiJoin.leftMostParentJoinKeys,
          multiJoin.joinItems,
          inputs,
          multiJoin.getRowType(),
          ImmutableList.of());
    }

    List<RexNode> leftMostParentJoinKeys = multiJoin.getLeftMostParentJoinKeys();
    int numOfKeys = leftMostParentJoinKeys.size();
    assert keyOrder.size() == numOfKeys;
    List<RexNode> newLeftMostJoinKeys = Lists.newArrayList();
    // Example: parent keys [a,b] with keyOrder [1,0] become [b,a].
    for (Integer o : keyOrder) {
      assert o < numOfKeys;
      newLeftMostJoinKeys.add(leftMostParentJoinKeys.get(o));
    }

    List<OdpsJoinItem> newJoinItems = Lists.newArrayList();
    // Each item's join keys and equal-expression pairs are permuted with the same keyOrder, so
    // position k still pairs the same columns across all inputs.
    for (OdpsJoinItem item : multiJoin.getJoinItems()) {
      List<RexNode> sortKeys = item.getJoinKeys();
      List<RexNode> newSortKeys = Lists.newArrayList();
      for (Integer o : keyOrder) {
        assert o < numOfKeys;
        newSortKeys.add(sortKeys.get(o));
      }
      List<OdpsJoinItem.EqualExprs> orgEqualExprs = item.getEqualExprs();
      List<OdpsJoinItem.EqualExprs> newEqualExprs = Lists.newArrayList();
      for (Integer o : keyOrder) {
        assert o < numOfKeys;
        newEqualExprs.add(orgEqualExprs.get(o));
      }
      newJoinItems.add(
          new OdpsJoinItem(
              item.getParent(),
              item.getJoinType(),
              item.getCondition(),
              newEqualExprs,
              item.getLeftFilter(),
              item.getRightFilter(),
              item.getNonEqualExprs(),
              newSortKeys,
              item.getSemiJoinType(),
              item.getUserDefineJoinInfo()));
    }

    // Directions are read from the original key positions through keyOrder, so they come out in
    // the new key order.
    List<Boolean> newAscOrder = getJoinAscDescOrder(multiJoin, inputTraits, keyOrder);

    return create(
        newLeftMostJoinKeys,
        newJoinItems,
        inputs,
        multiJoin.getRowType(),
        newAscOrder);
  }

  /**
   * Only input 0's collation decides the directions; ASCENDING and STRICTLY_ASCENDING count as
   * true and every other direction as false. Example: input 0 keys [4,1], collation [1 ASC, 4
   * DESC], order [1,0]: index 1 gives column 1 (true) and index 0 gives column 4 (false), so the
   * result is [true,false].
   */
  private static List<Boolean> getJoinAscDescOrder(
      OdpsMultiJoin multiJoin,
      List<RelTraitSet> inputTraits,
      List<Integer> order) {
    if (order.isEmpty()) {
      return ImmutableList.of();
    }
    List<List<Integer>> joinKeys = getJoinKeysForInput(multiJoin);
    List<Boolean> ascOrders = Lists.newArrayList();
    Map<Integer, Boolean> column2ascMap = Maps.newHashMap();
    for (RelFieldCollation collationField :
        inputTraits.get(0).getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations()) {
      boolean asc =
          collationField.getDirection() == RelFieldCollation.Direction.ASCENDING
              || collationField.getDirection()
                  == RelFieldCollation.Direction.STRICTLY_ASCENDING;
      column2ascMap.put(collationField.getFieldIndex(), asc);
    }
    for (Integer idx : order) {
      int column = joinKeys.get(0).get(idx); // the join keys must be the same order
      // Every key column must be in input 0's collation; with assertions off, a missing column
      // makes get return null and the unboxing throws NullPointerException.
      assert column2ascMap.containsKey(column);
      boolean asc = column2ascMap.get(column);
      ascOrders.add(asc);
    }
    return ascOrders;
  }

  /**
   * Converts each input's keys from concatenated-row numbering to local numbering, keeping
   * duplicates. Example: inputs of 3 and 2 fields with keys [[0,2],[3,4]] give [[0,2],[0,1]].
   */
  private static List<List<Integer>> getJoinKeysForInput(OdpsMultiJoin multiJoin) {
    List<List<Integer>> joinKeys = Lists.newArrayList();
    int offset = 0;
    for (Ord<List<RexNode>> ord : Ord.zip(multiJoin.getJoinKeys())) {
      List<Integer> keyIdx = OdpsRelOptUtils.convertRexInputRefToKeys(ord.e);
      List<Integer> inputKeyIdx = Lists.newArrayList();
      for (Integer k : keyIdx) {
        inputKeyIdx.add(k - offset);
      }
      joinKeys.add(inputKeyIdx);
      offset += multiJoin.getInputs().get(ord.i).getRowType().getFieldCount();
    }
    return joinKeys;
  }

  private static List<Integer> getJoinKeysOrder(
      OdpsMultiJoin multiJoin,
      List<RelTraitSet> inputTraits) {
    // With no join keys there is nothing to order, so an empty order is returned.
    if (multiJoin.getLeftMostParentJoinKeys().isEmpty()) {
      return ImmutableList.of();
    }
    List<List<Integer>> joinKeys = getJoinKeysForInput(multiJoin);
    List<List<Integer>> keyOrders = Lists.newArrayList();
    for (RelTraitSet t : inputTraits) {
      List<Integer> keyOrder =
          OdpsRelCollations.getCollationKeys(t.getTrait(RelCollationTraitDef.INSTANCE));
      // Every input is expected to be collated; its collation keys are handed with the local join
      // keys to PartialOrder.order.
      assert !keyOrder.isEmpty();
      keyOrders.add(keyOrder);
    }
    return OdpsRelOptUtils.PartialOrder.order(joinKeys, keyOrders);
  }

  public List<Boolean> getOrders() {
    return this.orders;
  }

  private static RelTraitSet getTraitSet(
      List<RexNode> leftMostParentSortKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs) {
    RelOptCluster cluster = inputs.get(0).getCluster();
    // Starts from the NONE convention and returns it unchanged when no join item names a
    // delivering input.
    RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
    List<Integer> deliverTraitInputs = OdpsRelOptUtils.getDeliverTraitInput(joinItems);
    if (deliverTraitInputs.isEmpty()) {
      return traitSet;
    }
    // Only the first delivering input determines the delivered trait.
    return OdpsRelOptUtils.getDeliveredTrait(
        deliverTraitInputs.get(0),
        leftMostParentSortKeys,
        joinItems,
        inputs,
        true);
  }

  private static OdpsPhysicalMergeJoin createMergeJoinByInputs(
      RelTraitSet traitSet,
      List<RexNode> leftMostParentJoinKeys,
      List<OdpsJoinItem> joinItems,
      List<RelNode> inputs,
      RelDataType joinRowType,
      List<Boolean> orders) {
    RelOptCluster cluster = inputs.get(0).getCluster();
    // A caller-supplied trait set is used as is; otherwise the shuffle-removal setting picks
    // between delivered traits and the cluster default. Both paths end with OdpsRel.CONVENTION.
    if (traitSet == null) {
      OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(cluster).getConfig();
      if (optimizerConfig.isShuffleRemoveEnabled()) {
        traitSet = getTraitSet(
            leftMostParentJoinKeys,
            joinItems,
            inputs).replace(OdpsRel.CONVENTION);
      } else {
        traitSet = cluster.traitSet().replace(OdpsRel.CONVENTION);
      }
    }
    return new OdpsPhysicalMergeJoin(
        cluster,
        traitSet,
        leftMostParentJoinKeys,
        joinItems,
        inputs,
        joinRowType,
        orders,
        -1);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // CPU is the sum of input row counts.
    double dCpu = inputs.stream().mapToDouble(mq::getRowCount).sum();

    // 除最后一个输入外每个输入计 2 * rowSize, 最后一个输入计 rowSize
    double dMemory = 0d;
    // Example: average row sizes 10, 20 and 30 give 2*10 + 2*20 + 30 = 90.
    for (int i = 0; i < inputs.size() - 1; ++i) {
      RelNode input = inputs.get(i);
      dMemory += 2 * mq.getAverageRowSize(input);
    }
    // Needs at least one input, since get(-1) would throw on an empty list.
    dMemory += mq.getAverageRowSize(inputs.get(inputs.size() - 1));

    RelOptCostFactory costFactory = planner.getCostFactory();
    // The ODPS factory takes five values with IO and network set to zero; any other factory gets
    // the standard rows, CPU and IO cost.
    if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
      return ((OdpsRelOptCostImpl.OdpsCostFactory) costFactory).makeCost(
          mq.getRowCount(this),
          dCpu,
          0.0,
          dMemory,
          0.0);
    } else {
      return costFactory.makeCost(mq.getRowCount(this), dCpu, dMemory);
    }
  }

  /**
   * Inverts the bottom-up shift, so it maps joined-row positions back to the given input's local
   * positions.
   */
  public Mappings.TargetMapping getMappingsTopDown(int nthInput, int maxFieldCount) {
    return getMappingBottomUp(nthInput, maxFieldCount).inverse();
  }

  /**
   * Maps local field i of the nth input to shiftSize + i in the joined row. Example: inputs of 3,
   * 4 and 2 fields with nthInput 1 map local 0..3 to 3..6 in a 9-field space.
   */
  public Mappings.TargetMapping getMappingBottomUp(int nthInput, int maxFieldCount) {
    int shiftSize = 0;
    if (nthInput >= inputs.size()) {
      throw new IllegalArgumentException(
          "Input is more than the number of all inputs:" + nthInput);
    }

    int tmpNthInput = 0;
    for (RelNode input : inputs) {
      int fieldCnt = input.getRowType().getFieldCount();
      if (tmpNthInput == nthInput) {
        return Mappings.createShiftMapping(
            maxFieldCount,
            new int[] {shiftSize, 0, fieldCnt});
      }
      shiftSize += fieldCnt;
      tmpNthInput++;
    }

    // Reached only for a negative nthInput, since larger values were rejected above.
    assert false;
    throw new IllegalArgumentException("Input is more than the number of all inputs:" + nthInput);
  }

  /**
   * Derives the input traits from the parent's distribution and collation through the join keys
   * of one delivering input.
   */
  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    RelDistribution distribution = parentTraits.getTrait(RelDistributionTraitDef.INSTANCE);
    List<Integer> distKeys = distribution.getKeys();
    OptimizerConfig optimizerConfig =
        OdpsRelContext.getInstance(inputs.get(0).getCluster()).getConfig();

    // 没有分布Key，直接放弃
    if (distKeys.isEmpty()) {
      return TraitTransitionInfo.NONE;
    }

    // 并行度不可传递时，不传递
    if (!OdpsRelOptUtils.isParallelismTransitive(distribution)) {
      return TraitTransitionInfo.NONE;
    }

    // Only inputs reported as delivering traits may be chosen to carry the parent's traits down.
    List<Integer> deliverTraitInputs = OdpsRelOptUtils.getDeliveredTraitInput(this);
    List<List<RexNode>> allJoinRexKeys = this.getJoinKeys();
    List<List<Integer>> allJoinKeysIndex = getJoinKeysIndex(allJoinRexKeys);
    // The same join keys, shifted to each input's local positions.
    List<List<Integer>> mappingInputJoinKeys = getMappingInputJoinKeys(allJoinKeysIndex, inputs);
    // Picks the first delivering input whose join keys, in concatenated-row numbering, contain
    // every distribution key of the parent.
    int transitionInputId = getTransitionInput(deliverTraitInputs, allJoinKeysIndex, distKeys);
    if (transitionInputId == -1) {
      return TraitTransitionInfo.NONE;
    }

    // join keys存在重复值时不传递
    List<Integer> transitionJoinKeys = allJoinKeysIndex.get(transitionInputId);
    // Example: keys [3,3] give cardinality 1 against a size of 2, so nothing is passed down.
    if (ImmutableBitSet.of(transitionJoinKeys).cardinality() != transitionJoinKeys.size()) {
      return TraitTransitionInfo.NONE;
    }

    List<Integer> collationKeys =
        OdpsRelCollations.getCollationKeys(
            parentTraits.getTrait(RelCollationTraitDef.INSTANCE));
    boolean isTransitive = false;
    // Full transitivity also needs every input to deliver traits, unless the config lets joins
    // deliver hash traits.
    if (OdpsRelOptUtils.keysEqual(allJoinKeysIndex.get(transitionInputId), distKeys)
        && OdpsRelOptUtils.keysEqual(allJoinKeysIndex.get(transitionInputId), collationKeys)
        && (deliverTraitInputs.size() == inputs.size() || optimizerConfig.isJoinDeliverHashTrait())) {
      // join keys与分布和排序keys一致时可传递
      isTransitive = true;
    }

    if (isTransitive) {
      // 任一输入有join hasher时不传递
      for (RelNode input : inputs) {
        if (TraitAlignmentUtil.hasJoinHasher(input.getTraitSet())) {
          return TraitTransitionInfo.NONE;
        }
      }
    }

    // A non-transitive case continues only in AGGRESSIVE correlated-shuffle mode.
    if (optimizerConfig.getCorrelatedShuffleType()
            != OptimizerConfig.CorrelatedShuffleType.AGGRESSIVE
        && !isTransitive) {
      return TraitTransitionInfo.NONE;
    }

    // The total field count is the size of both domains for every mapping below.
    int maxFieldCount = getTotalFieldCount(inputs);
    // Translates the parent distribution into the transition input's local positions.
    RelDistribution newDistribution =
        distribution.apply(getMappingsTopDown(transitionInputId, maxFieldCount));
    // Continues only if the mapping kept the distribution type and key count; otherwise the throw
    // below is reached.
    if (distribution.getType() == newDistribution.getType()
        && distribution.getKeys().size() == newDistribution.getKeys().size()) {
      // 按照transition input的collation重排新的collation
      RelCollation newCollation = TraitAlignmentUtil.reorderCollation(
          newDistribution,
          inputs.get(transitionInputId).getTraitSet().getTrait(RelCollationTraitDef.INSTANCE));
      List<Integer> newCollationKeys =
          newCollation.getFieldCollations().stream()
              .map(RelFieldCollation::getFieldIndex)
              .collect(Collectors.toList());

      // The transition input's local join keys serve as the reference that every other input is
      // aligned to.
      List<Integer> transitionCollationKeys = mappingInputJoinKeys.get(transitionInputId);
      // 将下面所有的input上的Collation归一化后与要推到的Collation对齐
      List<RelTraitSet> newInputTraits = new ArrayList<>();
      for (int i = 0; i < inputs.size(); i++) {
        if (i == transitionInputId) {
          newInputTraits.add(parentTraits.replace(newDistribution).replace(newCollation));
        } else {
          List<Integer> inputCollationKeys = mappingInputJoinKeys.get(i);
          // alignment
          PairMapping<Integer> pairMapping =
              PairMapping.create(transitionCollationKeys, inputCollationKeys);
          Map<Integer, Integer> distKeysMap = pairMapping.mapping();
          Mappings.TargetMapping mapping = Mappings.target(distKeysMap, maxFieldCount, maxFieldCount);
          RelDistribution inputDistribution = newDistribution.apply(mapping);

          List<Integer> mappingCollationKeys = pairMapping.mapping(newCollationKeys);
          RelCollation inputCollation = OdpsRelCollations.replace(newCollation, mappingCollationKeys);
          newInputTraits.add(parentTraits.replace(inputDistribution).replace(inputCollation));
        }
      }

      assert !deliverTraitInputs.isEmpty();
      // The parent trait is rebuilt by mapping the transition input's new traits back up to
      // joined-row positions.
      RelTraitSet newParentTrait =
          RelTraitSetUtil.applyStrict(
              newInputTraits.get(transitionInputId),
              getMappingBottomUp(transitionInputId, maxFieldCount));

      return TraitTransitionInfo.create(
          TraitTransitionInfo.TransitMode.UNDETERMINED, newInputTraits, newParentTrait);
    }

    // Reached when the mapped distribution changed type or lost keys.
    throw new RuntimeException("SortedMergeJoin enforce input trait fail!");
  }

  private int getTotalFieldCount(List<RelNode> inputs) {
    // Example: inputs of 3, 4 and 2 fields give 9.
    int maxFieldCnt = 0;
    for (Ord<RelNode> ord : Ord.zip(inputs)) {
      maxFieldCnt += ord.getValue().getRowType().getFieldCount();
    }
    return maxFieldCnt;
  }

  private int getTransitionInput(
      List<Integer> transitionInputIds,
      List<List<Integer>> allJoinKeysIndex,
      List<Integer> distKeys) {
    // Returns the lowest matching index, or -1 when no delivering input covers all distribution
    // keys.
    for (Ord<List<Integer>> ord : Ord.zip(allJoinKeysIndex)) {
      if (transitionInputIds.contains(ord.getKey()) && ord.getValue().containsAll(distKeys)) {
        return ord.getKey();
      }
    }
    return -1;
  }

  private List<List<Integer>> getMappingInputJoinKeys(
      List<List<Integer>> allJoinKeysIndex,
      List<RelNode> inputs) {
    List<List<Integer>> allMappingInputJoinKeys = Lists.newArrayList();
    int shift = 0;
    // Each input's keys are shifted by the field count of the inputs before it. Example: fields 3
    // and 2 with keys [[0,2],[3,4]] give [[0,2],[0,1]].
    for (Ord<RelNode> ord : Ord.zip(inputs)) {
      allMappingInputJoinKeys.add(shiftCollationKeys(allJoinKeysIndex.get(ord.getKey()), shift));
      shift += ord.getValue().getRowType().getFieldCount();
    }
    return allMappingInputJoinKeys;
  }

  private static List<List<Integer>> getJoinKeysIndex(List<List<RexNode>> allJoinRexKeys) {
    // One list of field indices per input, still in concatenated-row numbering.
    List<List<Integer>> allJoinKeysIndex = Lists.newArrayList();
    for (List<RexNode> rexKeys : allJoinRexKeys) {
      allJoinKeysIndex.add(OdpsRelOptUtils.convertRexInputRefToKeys(rexKeys));
    }
    return allJoinKeysIndex;
  }

  /**
   * 将每个key减去shift，得到在该输入内的下标
   */
  private List<Integer> shiftCollationKeys(List<Integer> keys, int shift) {
    // Example: keys [5,6] with shift 3 give [2,3].
    return keys.stream().map(k -> k.intValue() - shift).collect(Collectors.toList());
  }

  /**
   * Returns -1 for nodes built through `create`, meaning no probe key.
   */
  public int getProbeCandidate() {
    return probeCandidate;
  }
}
