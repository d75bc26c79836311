/*
 * Turns a logical multi-way join (an OdpsMultiJoin in the NONE convention that is not a multi map
 * join) into a physical merge join or partitioned hash join, depending on the sorted flag of each
 * of the two shared rule instances. onMatch first peels off a rewrite projection and a non-equi
 * filter. It then decides the distribution and collation each input must have: a range repartition
 * for eligible sorted joins, trait sets aligned from what the inputs already provide, or
 * hash-by-join-key defaults. Inputs are converted to those traits, the physical join is built, and
 * the peeled project and filter are rewrapped around it before being handed to the planner. Join
 * keys are RexInputRefs over the concatenated input row, so several helpers rebase them by each
 * input's running field offset.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.AlignStrategy;
import com.aliyun.odps.lot.cbo.trait.EnforceStrategy;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RangeAlignStrategy;
import com.aliyun.odps.lot.cbo.trait.RelHashDistribution;
import com.aliyun.odps.lot.cbo.trait.RequiredTraitFilter;
import com.aliyun.odps.lot.cbo.trait.TotalRequiredTraitFilter;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.lot.cbo.utils.JoinUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.Pair;

public class PartitionedJoinRule extends OdpsRelOptRule {

  /**
   * Shared instance that produces merge joins whose inputs are also sorted on the join keys.
   */
  public static final PartitionedJoinRule SORTED_MERGE_JOIN =
      new PartitionedJoinRule(true, "SortedMergeJoinRule");
  /**
   * Shared instance that produces partitioned hash joins; its required traits carry no collation.
   */
  public static final PartitionedJoinRule HASH_JOIN =
      new PartitionedJoinRule(false, "PartitionedHashJoinRule");
  /**
   * Selects merge join (true) or hash join (false) in every build path, and decides whether
   * default required traits include a sort on the keys.
   */
  private final boolean sorted;
  /**
   * Number of alignment rounds in align, so each input contributes at most its first three
   * candidate trait sets; onMatch also compares its loop counter against it.
   */
  private static final int ENFORCE_TRAIT_MAX_NUM = 3;

  public PartitionedJoinRule(boolean sorted, String description) {
    // Matches only unconverted multi joins; the predicate excludes the map-join variant, and the
    // join's inputs are left unconstrained.
    super(operandJ(OdpsMultiJoin.class, Convention.NONE,
            join -> !(join instanceof OdpsMultiMapJoin),
            any()),
        description);
    this.sorted = sorted;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsMultiJoin multiJoin = call.rel(0);
    RelNode topProject = null;
    RelNode topFilter = null;
    // After a rewrite the join sits under a new projection, which is kept so it can be put back on
    // top of the physical join.
    if (JoinRewriter.needRewrite(multiJoin)) {
      topProject = JoinRewriter.rewrite(multiJoin);
      multiJoin = (OdpsMultiJoin) topProject.getInput(0);
    }
    // Non-equal join conditions are split into a Filter above the join, leaving only equi keys for
    // partitioning; any other result leaves the join as it is.
    RelNode nonEqual = JoinUtil.extractJoinNonEqualFilter(multiJoin);
    if (nonEqual instanceof Filter) {
      topFilter = nonEqual;
      multiJoin = (OdpsMultiJoin) nonEqual.getInput(0);
    }
    OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
    if (optimizerConfig.isShuffleRemoveEnabled()) {
      // Range repartitioning is tried first for eligible merge joins; when it returns null, the
      // general alignment below runs instead.
      if (sorted && isPartialRangeJoinable(multiJoin)) {
        List<RelNode> joinInputs = repartitionRange(multiJoin);
        if (joinInputs != null) {
          innerTransform(call, topProject, topFilter, OdpsPhysicalMergeJoin.transform(multiJoin, joinInputs));
          return;
        }
      }
      // Each entry is one full list of required traits, one per input; align falls back to default
      // hash traits when no alignment succeeds.
      Set<List<RelTraitSet>> inputTrait = align(multiJoin);
      if (inputTrait.isEmpty()) {
        apply(call, multiJoin, topProject, topFilter);
        return;
      }
      int apply = 0;
      for (List<RelTraitSet> traits : inputTrait) {
        // Caps how many alternatives are registered for one match.
        if (apply > ENFORCE_TRAIT_MAX_NUM) {
          return;
        }
        List<RelNode> newInputs = convertChildren(multiJoin.getInputs(), traits);
        // The hash path ignores ordering, so an empty order list is enough here.
        List<Boolean> ascOrders = Lists.newArrayList();
        if (sorted) {
          // Each alternative is registered as a separate transformation, so the planner can choose
          // among them by cost.
          innerTransform(call, topProject, topFilter, OdpsPhysicalMergeJoin.transform(multiJoin, newInputs));
        } else {
          apply(call, multiJoin, newInputs, ascOrders, topProject, topFilter);
        }
        apply ++;
      }
    } else {
      // Without shuffle removal, inputs are always repartitioned by their join keys, ignoring any
      // traits they already have.
      apply(call, multiJoin, topProject, topFilter);
    }
  }

  /**
   * Rebuilds filter and then project above the new join, so the project ends up outermost as in
   * the original tree; each copy keeps that node's own traits and only swaps in the new input.
   */
  private void innerTransform(RelOptRuleCall call, RelNode topProject, RelNode topFilter,
                              OdpsMultiJoin join) {
    RelNode cur = join;
    if (topFilter != null) {
      cur = topFilter.copy(topFilter.getTraitSet(), Collections.singletonList(cur));
    }
    if (topProject != null) {
      cur = topProject.copy(topProject.getTraitSet(), Collections.singletonList(cur));
    }
    call.transformTo(cur);
  }

  /**
   * Accepts any number of inner, non-anti items, or exactly one item that is a left or right outer
   * join; full joins, anti semi joins and other types are rejected. Example: items INNER then LEFT
   * pass the loop but fail the single-item check below.
   */
  private boolean isPartialRangeJoinable(OdpsMultiJoin multiJoin) {
    OptimizerConfig config = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
    if (!config.enableRangePartialPartitioning()) {
      return false;
    }
    int outerCount = 0;
    for (OdpsJoinItem item : multiJoin.getJoinItems()) {
      switch (item.getJoinType()) {
        case FULL:
          return false;
        case LEFT:
        case RIGHT:
          //left outer/right outer join single join-item
          outerCount++;
          if (outerCount > 1) {
            return false;
          }
          break;
        case INNER:
          // An inner item marked as an anti semi join is excluded from partial range partitioning.
          if (item.getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
            return false;
          }
          break;
        default:
          return false;
      }
    }
    if (outerCount == 1 && multiJoin.getJoinItems().size() != 1) {
      return false;
    }
    return true;
  }

  /**
   * Asks metadata for a range trait on each input and keeps it only when the total filter accepts
   * it for that input's keys. Every input must pass, and RangeAlignStrategy must then reconcile
   * the ranges into one trait per input; otherwise null tells the caller to fall back.
   */
  private List<RelNode> repartitionRange(OdpsMultiJoin multiJoin) {
    RequiredTraitFilter traitFilter = new TotalRequiredTraitFilter();
    List<RelTraitSet>  traitSets = new ArrayList<>();
    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    int size = multiJoin.getInputs().size();
    int offset = 0;
    for (int i = 0; i < size; ++i) {
      RelNode input = multiJoin.getInput(i);
      int finalOffset = offset;
      List<Integer> keys = new ArrayList<>();
      List<RelTraitSet> traits = new ArrayList<>();
      // Join key refs index the concatenated row, so subtracting the fields of earlier inputs
      // rebases them. Example: if the first input has 4 fields, a key ref 5 on the second input
      // becomes 1.
      multiJoin.getJoinKeys().get(i).forEach(r -> keys.add(((RexInputRef) r).getIndex() - finalOffset));
      traits.add(mq.deriveRangeTrait(input, null));
      offset += input.getRowType().getFieldCount();
      List<RelTraitSet> result = traitFilter.filter(input, traits, keys);
      if (result.size() == 0) {
        return null;
      } else {
        // Only one derived trait was offered, so the filter can keep at most that one.
        assert result.size() == 1;
        traitSets.add(result.get(0));
      }
    }
    AlignStrategy alignStrategy = new RangeAlignStrategy();
    List<RelTraitSet> newTraits = alignStrategy.align(multiJoin, traitSets, null);
    if (newTraits == null || newTraits.size() == 0) {
      return null;
    }
    assert  newTraits.size() == size;
    List<RelNode> newInputs = convertChildren(multiJoin.getInputs(), newTraits);
    return newInputs;
  }

  /**
   * Picks the largest input by estimated size as the streamed side and caches the rest only if
   * their per-instance share fits the memory threshold; otherwise it returns null and no hash join
   * is offered.
   */
  public static OdpsMultiJoin buildHashJoin(List<RexNode> leftMostParentHashKeys,
                                            List<OdpsJoinItem> joinItems,
                                            List<RelNode> inputs,
                                            RelDataType rowType,
                                            OptimizerConfig config) {
    // 找出最大的一个,作为huge表
    int prime = -1;
    // A size must be strictly positive to be chosen; if none is, prime stays -1 and null is
    // returned. On ties the earliest input wins.
    double gtSize = 0;
    List<Double> sizes = OdpsRelMdUtils.getSize(inputs);
    for (int i = 0; i < inputs.size(); i++) {
      double size = sizes.get(i);
      if (size > gtSize) {
        gtSize = size;
        prime = i;
      }
    }

    if (prime < 0) {
      return null;
    }

    // 估算其余表在每个并发上需要cache的大小
    double splitSizeMb = config.getInteger("odps.optimizer.estimate.split.size", 256);
    // Parallelism is the big input's size in split units, with the split size configured in MB.
    // Example: 1024 MB at 256 MB splits gives 4, so 400 MB of other inputs costs 100 MB per
    // instance.
    double parallelism = sizes.get(prime) / (splitSizeMb * 1024 * 1024);
    double otherSize = sizes.stream().mapToDouble(Double::doubleValue).sum() - sizes.get(prime);
    double cachedSize = otherSize / parallelism;
    double memThreshold = config.getPartitionedHashjoinMemoryThreshold();
    // The cached share is compared with the configured partitioned hash join memory threshold;
    // prime is passed so the join knows which input is not cached.
    if (cachedSize < memThreshold) {
      // cache，一边作为cached表
      return OdpsPhysicalHashJoin.create(leftMostParentHashKeys, joinItems,
          prime, inputs, rowType);
    }
    return null;
  }

  /**
   * Builds the physical join on inputs that are already converted. Orders affect only the merge
   * join, and a hash join that does not fit in memory is dropped without registering anything.
   */
  private void apply(RelOptRuleCall call, OdpsMultiJoin multiJoin,
      List<RelNode> inputs, List<Boolean> orders, RelNode project, RelNode filter) {
    if (sorted) {
      OdpsMultiJoin join = OdpsPhysicalMergeJoin.create(
          multiJoin.getLeftMostParentJoinKeys(),
          multiJoin.getJoinItems(),
          inputs, multiJoin.getRowType(), orders);
      innerTransform(call, project, filter, join);
    } else {
      OdpsMultiJoin join = buildHashJoin(
          multiJoin.getLeftMostParentJoinKeys(),
          multiJoin.getJoinItems(), inputs,
          multiJoin.getRowType(),
          OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig());
      if (join != null) {
        innerTransform(call, project, filter, join);
      }
    }
  }

  /**
   * Fallback that repartitions every input by its own join keys without looking at existing
   * traits, and also sorts them for merge joins.
   */
  private void apply(RelOptRuleCall call, OdpsMultiJoin multiJoin, RelNode project, RelNode filter) {
    List<RelNode> newInputs = Lists.newArrayList();

    // The first input is clustered on the leftmost parent join keys.
    RelNode rel = convertChild(multiJoin.getInput(0),
        multiJoin.getLeftMostParentJoinKeys(),
        sorted, false);
    newInputs.add(rel);

    // 假设所有的Input均4个属性
    // A1     A2     A3     A4     B1     B2     B3     B4     C1     C2     C3     C4
    // join0  join1  join2  join3  join4  join5  join6  join7  join8  join9  join10 join11
    // 1      2      0      0      1      2      0      0      0      0      0      0
    int leftFieldCnt = rel.getRowType().getFieldCount();

    // leftFieldCnt counts the fields of all inputs before the current item's parent and is passed
    // with the item's keys to get refs for that parent; it grows by the parent's width after each
    // item.
    for (OdpsJoinItem joinItem : multiJoin.getJoinItems()) {
      List<RexNode> joinKeys = OdpsRelOptUtils.getRealInputRefList(
          joinItem.getJoinKeys(), leftFieldCnt);
      RelNode rel1 = convertChild(multiJoin.getItemParent(joinItem), joinKeys, sorted, false);
      newInputs.add(rel1);
      leftFieldCnt += multiJoin.getItemParent(joinItem).getRowType().getFieldCount();
    }
    // Merge order is ascending for every leftmost key, matching the ascending collation that
    // convertChild sets up.
    List<Boolean> orders = Lists.newArrayList();
    for (RexNode rexNode : multiJoin.getLeftMostParentJoinKeys()) {
      orders.add(true);
    }
    apply(call, multiJoin, newInputs, orders, project, filter);
  }

  /**
   * Chooses one trait set per input from its pulled candidates: the first one the filter keeps for
   * its keys, with any missing join keys added to its collation, or the cluster's default trait
   * set when none pass.
   */
  private static List<RelTraitSet> filterPulledUpTraits(OdpsMultiJoin multiJoin,
      List<Pair<List<Integer>, List<RelTraitSet>>> allInputTraits,
      RequiredTraitFilter filter) {
    List<RelTraitSet> pulledTraits = new ArrayList<>();
    // Trait derived by input required traits.
    for (Ord<RelNode> ord : Ord.zip(multiJoin.getInputs())) {
      List<Integer> keys = allInputTraits.get(ord.i).left;
      List<RelTraitSet> traits = filter.filter(
          ord.e, allInputTraits.get(ord.i).right, keys);
      RelTraitSet t;
      if (traits.isEmpty()) {
        t = multiJoin.getCluster().traitSet();
      } else {
        t = traits.get(0);
        // Reset collation keys.
        RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);
        collation = TraitAlignmentUtil.addCollationKeysIfNotExists(collation, ImmutableBitSet.of(keys));
        t = t.replace(collation);
      }
      pulledTraits.add(t);
    }
    return pulledTraits;
  }

  /**
   * Stricter variant: if any input has no trait passing the unique-key filter, or the inputs'
   * distribution keys sit at different join-key positions, the whole result is empty.
   */
  private static List<RelTraitSet> filterPulledTraitsUniqueKeys(OdpsMultiJoin multiJoin,
      List<Pair<List<Integer>, List<RelTraitSet>>> allInputTraits) {
    List<RelTraitSet> pulledTraits = new ArrayList<>();
    // Trait derived by input required traits.
    RequiredTraitFilter filter = TraitAlignmentUtil.uniqueKeyTraitFilter();
    List<List<Integer>> allKeys = Lists.newArrayList();
    for (Ord<RelNode> ord : Ord.zip(multiJoin.getInputs())) {
      List<Integer> keys = allInputTraits.get(ord.i).left;
      List<RelTraitSet> traits = filter.filter(
              ord.e, allInputTraits.get(ord.i).right, keys);
      if (traits.isEmpty()) {
        return ImmutableList.of();
      } else {
        RelTraitSet t = traits.get(0);
        // Reset collation keys.
        RelCollation collation = t.getTrait(RelCollationTraitDef.INSTANCE);
        collation = TraitAlignmentUtil.addCollationKeysIfNotExists(collation, ImmutableBitSet.of(keys));
        t = t.replace(collation);
        allKeys.add(keys);
        pulledTraits.add(t);
      }
    }
    if (!matchKeys(pulledTraits, allKeys)) {
      return ImmutableList.of();
    }
    return pulledTraits;
  }

  /**
   * Compares every input against the first one, and a single input matches trivially. Example:
   * keys [2,5] distributed on [5] and keys [0,3] distributed on [3] both give [1], so they match.
   */
  private static boolean matchKeys(List<RelTraitSet> traitSets, List<List<Integer>> keys) {
    assert !traitSets.isEmpty() && traitSets.size() == keys.size();
    if (traitSets.size() == 1) {
      return true;
    }
    RelTraitSet baseTrait = traitSets.get(0);
    List<Integer> baseIndexes = index(baseTrait, keys.get(0));
    for (Ord<RelTraitSet> ord : Ord.zip(traitSets)) {
      if (ord.i != 0) {
        List<Integer> otherIndex = index(ord.e, keys.get(ord.i));
        if (!baseIndexes.equals(otherIndex)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Maps each distribution key to its position in the join key list; the assert requires every
   * distribution key to be a join key.
   */
  private static List<Integer> index(RelTraitSet t, List<Integer> keys) {
    List<Integer> baseDistKeys = t.getTrait(RelDistributionTraitDef.INSTANCE).getKeys();
    List<Integer> indexes = Lists.newArrayList();
    for (Integer k : baseDistKeys) {
      int idx = keys.indexOf(k);
      assert idx != -1;
      indexes.add(idx);
    }
    return indexes;
  }

  /**
   * Pulls every input's traits, rebases its join keys as align does, and picks one trait per input
   * through filterPulledUpTraits, using the default filter for the configured correlated shuffle
   * type.
   */
  public static List<RelTraitSet> getPulledTraits(OdpsMultiJoin multiJoin) {
    List<Pair<List<Integer>, List<RelTraitSet>>> key2put = Lists.newArrayList();
    int offset = 0;
    // Pull up all inputs' traits.
    for (Ord<RelNode> ord : Ord.zip(multiJoin.getInputs())) {
      int finalOffset = offset;
      List<Integer> keys = Lists.newArrayList();
      multiJoin.getJoinKeys().get(ord.i).forEach(r -> keys.add(
          ((RexInputRef) r).getIndex() - finalOffset));
      List<RelTraitSet> tempTraits = TraitAlignmentUtil.pull(ord.e);
      key2put.add(Pair.of(keys, tempTraits));
      offset += ord.e.getRowType().getFieldCount();
    }

    OptimizerConfig config = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
    RequiredTraitFilter filter = TraitAlignmentUtil.defaultTraitFilter(config.getCorrelatedShuffleType());
    return filterPulledUpTraits(multiJoin, key2put, filter);
  }

  /**
   * Builds one trait set per key list from the given base: singleton distribution when there are
   * no keys, hash on the keys otherwise, plus a collation on the same keys in order only for merge
   * joins.
   */
  public  List<RelTraitSet> defaultRequiredTraits(RelTraitSet empty,
      List<List<Integer>> inputKeys) {
    List<RelTraitSet> defaultTraits = new ArrayList<>();
    for (List<Integer> keys : inputKeys) {
      RelDistribution distribution;
      if (keys.isEmpty()) {
        distribution = OdpsRelDistributions.SINGLETON;
      } else {
        distribution = OdpsRelDistributions.hash(keys);
      }
      List<OdpsRelFieldCollation> fieldCollations = Lists.newArrayList();
      RelCollation collation = OdpsRelCollations.EMPTY;
      if (sorted) {
        for (Integer key : keys) {
          fieldCollations.add(new OdpsRelFieldCollation(key));
        }
        collation = OdpsRelCollations.of(fieldCollations);
      }
      RelTraitSet traitSet = (empty
          .replace(distribution)
          .replace(collation));
      defaultTraits.add(traitSet);
    }
    assert defaultTraits.isEmpty() || defaultTraits.size() == inputKeys.size();
    return defaultTraits;
  }

  /**
   * Set is join hasher for hash distribution on outer join.
   * It will not apply on inner join or semi/antijoin.
   */
  private List<RelTraitSet> setIsJoinHasherForOuterJoin(
      OdpsMultiJoin multiJoin, List<RelTraitSet> alignedTraits) {
    // add is_join_hasher for outer join
    List<RelTraitSet> newAlignedTraits = Lists.newArrayList();
    // Every trait must be a plain hash with no bucket number; at the first one that is not, the
    // input list is returned unchanged, so the flag is set on all inputs or on none.
    for (RelTraitSet t : alignedTraits) {
      RelDistribution distribution = t.getTrait(RelDistributionTraitDef.INSTANCE);
      if (distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
        RelHashDistribution hashDistribution = (RelHashDistribution) distribution;
        if (hashDistribution.getBucketNum() != -1) {
          // TODO handle this
          return alignedTraits;
        }
        // Copies the keys, bucket number, equivalents and hasher, changing only the flag argument
        // to true.
        newAlignedTraits.add(t.replace(OdpsRelDistributions.hash(hashDistribution.getKeys(),
                hashDistribution.getBucketNum(), true, hashDistribution.getEquivalents(),
                hashDistribution.getHasher())));
      } else {
        return alignedTraits;
      }
    }
    // The flagged list is used only when some item is a left, right or full join.
    boolean needIsJoinHasher = false;
    for (OdpsJoinItem item : multiJoin.getJoinItems()) {
      if (item.getJoinType() == JoinRelType.LEFT
          || item.getJoinType() == JoinRelType.FULL
          || item.getJoinType() == JoinRelType.RIGHT) {
        needIsJoinHasher = true;
        break;
      }
    }
    if (!needIsJoinHasher) {
      return alignedTraits;
    }
    assert alignedTraits.size() == newAlignedTraits.size();
    return newAlignedTraits;
  }

  /**
   * Produces alternative aligned trait lists. Round i takes each input's i-th filtered candidate,
   * or its last one when it has fewer, or an empty trait set when it has none, and stops once no
   * input has an i-th candidate. Example: candidate counts 2, 0, 1 give rounds (0,-,0) and
   * (1,-,0), then stop. A HashSet drops duplicate alignments, and default hash traits are used if
   * none survive.
   */
  private Set<List<RelTraitSet>> align(OdpsMultiJoin multiJoin) {
    Set<List<RelTraitSet>> ret = Sets.newHashSet();
    List<List<RelTraitSet>>  traits = Lists.newArrayList();
    OptimizerConfig config = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
    RequiredTraitFilter filter = TraitAlignmentUtil.defaultTraitFilter(config.getCorrelatedShuffleType());

    int offset = 0;
    // Filter all inputs' traits.
    for (Ord<RelNode> ord : Ord.zip(multiJoin.getInputs())) {
      List<RelTraitSet> inputTraits = TraitAlignmentUtil.pull(ord.e);
      int finalOffset = offset;
      List<Integer> keys = Lists.newArrayList();
      multiJoin.getJoinKeys().get(ord.i).forEach(r -> keys.add(((RexInputRef) r).getIndex() - finalOffset));
      inputTraits = filter.filter(ord.e, inputTraits, keys);
      traits.add(inputTraits);
      // next input.
      offset += ord.e.getRowType().getFieldCount();
    }

    boolean enableJoinTraits = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig().isJoinDeliverHashTrait();
    RelTraitSet empty = multiJoin.getCluster().traitSet();

    for (int i = 0; i < ENFORCE_TRAIT_MAX_NUM; ++i) {
      List<RelTraitSet> cursor = Lists.newArrayList();

      boolean hit = false;
      // Construct traits as join's inputs order.
      for (List<RelTraitSet> ts : traits) {
        // For an empty candidate list, Math.min with -1 yields -1, which selects the empty trait
        // set below.
        int c = Math.min(i, ts.size() - 1);
        if (c == i) {
          hit = true;
        }
        RelTraitSet t = c >= 0 ? ts.get(c) : empty;
        cursor.add(t);
      }
      if (!hit) {
        break;
      }
      // Align the chosen traits of all inputs.
      List<RelTraitSet> alignedTraits = new EnforceStrategy().align(multiJoin, cursor, null, sorted);
      // An empty result means this round could not be aligned; a result of the wrong length is a
      // hard error.
      if (!alignedTraits.isEmpty()) {
        if (alignedTraits.size() != multiJoin.getInputs().size()) {
          throw new RuntimeException("Enforce traits are not matched with inputs" + multiJoin);
        }
        // Only the first input's distribution is checked, and a range alignment is discarded when
        // range shuffle is disabled.
        RelDistribution distribution = alignedTraits.get(0).getTrait(RelDistributionTraitDef.INSTANCE);
        if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED
            && !OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig().enableRangeShuffle()){
          alignedTraits = null;
        }
        if (null != alignedTraits) {
          // When the join does not deliver hash traits upward, outer joins get the join-hasher
          // flag on their hash distributions.
          if (!enableJoinTraits) {
            alignedTraits = setIsJoinHasherForOuterJoin(multiJoin, alignedTraits);
          }
          ret.add(alignedTraits);
        }
      }
    }
    if (ret.isEmpty()) {
      List<RelTraitSet> defaultTraits =
          defaultRequiredTraits(multiJoin.getTraitSet(), TraitAlignmentUtil.getDistributionKeys(multiJoin));
      if (!enableJoinTraits) {
        defaultTraits = setIsJoinHasherForOuterJoin(multiJoin, defaultTraits);
      }
      ret.add(defaultTraits);
    }
    return ret;
  }

  /**
   * Converts each input to the physical convention plus the trait at the same index. reqTraits
   * needs at least as many entries as there are inputs, and the assert requires that hash joins
   * ask for no collation.
   */
  private List<RelNode> convertChildren(List<RelNode> inputs,
      List<RelTraitSet> reqTraits) {
    List<RelNode> newInputs = Lists.newArrayList();
    for (int i=0; i<inputs.size(); ++i) {
      RelNode input = inputs.get(i);
      RelTraitSet reqTrait = reqTraits.get(i).replace(OdpsRel.CONVENTION);
      assert sorted
             || reqTrait.getTrait(RelCollationTraitDef.INSTANCE).getFieldCollations().isEmpty();
      newInputs.add(convertRequired(input, reqTrait));
    }
    return newInputs;
  }

  /**
   * Starts from the input's own traits. No keys gives a singleton; otherwise it is a hash on the
   * keys with no bucket number, third argument true and the default hasher version. The input's
   * collation is kept unless sort is set, which replaces it with ascending collations on the keys
   * in order.
   */
  public static RelTraitSet defaultRequiredTraits(RelNode input,
      List<Integer> clusteringKeys, boolean sort) {
    RelDistribution distribution;
    if (clusteringKeys.isEmpty()) {
      distribution = OdpsRelDistributions.SINGLETON;
    } else {
      distribution = OdpsRelDistributions.hash(clusteringKeys, -1, true,
              TypeHasher.getDefaultVersion());
    }
    RelCollation collation = input.getTraitSet().getTrait(RelCollationTraitDef.INSTANCE);
    if (sort) {
      List<OdpsRelFieldCollation> fieldCollations = Lists.newArrayList();
      for (Integer i : clusteringKeys) {
        OdpsRelFieldCollation asc =
            new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING);
        fieldCollations.add(asc);
      }
      collation = OdpsRelCollations.of(fieldCollations);
    }
    return (input.getTraitSet()
        .replace(distribution)
        .replace(collation));
  }

  /**
   * Turns key refs into ints and asks repartition for the default clustering; the refs are used as
   * they are, so callers must pass keys that are already local to rel.
   */
  public static RelNode convertChild(RelNode rel,
                                     List<RexNode> keys, boolean sort, boolean force) {
    List<Integer> clusteringKeys = getImmutableIntListFromRexNodeList(keys);
    RelTraitSet traits = defaultRequiredTraits(rel, clusteringKeys, sort);
    return repartition(rel, traits, force);
  }

  /**
   * Each node must be an input ref; its index is copied unchanged into an immutable list, keeping
   * order and duplicates.
   */
  public static ImmutableIntList getImmutableIntListFromRexNodeList(List<RexNode> rexNodeList) {
    List<Integer> r = Lists.newArrayList();
    for (RexNode rexNode : rexNodeList) {
      assert rexNode instanceof RexInputRef;
      RexInputRef inputRef = (RexInputRef) rexNode;
      r.add(inputRef.getIndex());
    }
    return ImmutableIntList.copyOf(r.iterator());
  }

  /**
   * Lets callers tell the merge-join instance from the hash-join one.
   */
  public boolean isSorted() {
    return sorted;
  }
}
