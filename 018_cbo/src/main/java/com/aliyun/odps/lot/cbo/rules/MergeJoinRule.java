/*
 * Converts a logical OdpsMultiJoin into an OdpsPhysicalMergeJoin, so that every input reaches the
 * join distributed and sorted on its join keys. onMatch first delegates to JoinRewriter when a
 * rewrite is needed. When shuffle removal is disabled, addShuffle places a streamline write/read
 * pair on every input, hashed and sorted on that input's keys. Otherwise getInputTraits pulls one
 * trait set per input, TraitEnforce aligns them, and addShuffleByEnforcer asks the planner to
 * convert each input to its aligned traits. If alignment fails, or yields a range distribution
 * that the config forbids, the rule falls back to addShuffle.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.core.MergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.Chooser;
import com.aliyun.odps.lot.cbo.trait.DefaultChooser;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.lot.cbo.trait.TraitEnforce;
import com.aliyun.odps.lot.cbo.utils.JoinUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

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
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Transform OdpsMultiJoin to OdpsPhysicalMergeJoin
 * If join need sort, then add SR & SW
 */
public class MergeJoinRule extends OdpsRelOptRule {

  public static final MergeJoinRule INSTANCE = new MergeJoinRule(OdpsMultiJoin.class);
  /**
   * Upper bound on how many aligned trait alternatives addShuffleByEnforcer turns into separate
   * merge join candidates.
   */
  private static final int ENFORCE_TRAIT_MAX_NUM = 3;

  public MergeJoinRule(Class clazz) {
    // Matches only nodes of the given class in Convention.NONE that are neither a HashJoin nor a
    // MergeJoin, with any children.
    super(operand(clazz, Convention.NONE, join -> {
      return !(join instanceof HashJoin) && !(join instanceof MergeJoin);
    }, any()));
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    OdpsMultiJoin multiJoin = call.rel(0);
    if (!OdpsRelOptUtils.isMergeJoinApplicable(multiJoin.getJoinItems())) {
      return false;
    }
    // Multi-joins with more than eight inputs are left to other rules.
    return multiJoin.getInputs().size() <= 8;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsMultiJoin multiJoin = call.rel(0);

    // The rewritten tree replaces this match, and no physical join is built in this call.
    if (JoinRewriter.needRewrite(multiJoin)) {
      RelNode newRel = JoinRewriter.rewriteAndBuild(multiJoin, this);
      call.transformTo(newRel);
      return;
    }

    OptimizerConfig optimizerConfig = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
    if (!optimizerConfig.isShuffleRemoveEnabled()) {
      addShuffle(call, multiJoin);
      return;
    }

    // Holds either no entry or exactly one list, whose trait sets line up by position with
    // multiJoin.getInputs().
    List<List<RelTraitSet>> inputTrait = getPulledTrait(multiJoin);

    //多路join情况下不支持多组join keys相互冲突时merge join
    if (inputTrait.isEmpty()) {
      addShuffle(call, multiJoin);
      return;
    }
    addShuffleByEnforcer(call, multiJoin, inputTrait);
  }

  /**
   * Shuffles every input unconditionally, and builds the input list with the left-most parent
   * first and then one entry per join item, in join item order.
   */
  private void addShuffle(RelOptRuleCall call, OdpsMultiJoin multiJoin) {
    List<RelNode> newInputs = Lists.newArrayList();
    RelNode rel = addSRAndSW(multiJoin.getLeftMostParent(), multiJoin.getLeftMostParentJoinKeys());
    newInputs.add(convert(rel, OdpsRel.CONVENTION));

    // The join item keys refer to the concatenated row type, so leftFieldCnt keeps a running
    // offset equal to the field count of the left-most parent plus that of every earlier item
    // parent. For example, a 3-field left-most parent followed by a 4-field first item gives
    // offset 3 for the first item and offset 7 for the second.
    int nthInput = multiJoin.getLeftMostParentPos();
    int leftFieldCnt = rel.getRowType().getFieldCount();
    for (OdpsJoinItem joinItem : multiJoin.getJoinItems()) {
      List<RexNode> joinKeys = OdpsRelOptUtils.getRealInputRefList(
          joinItem.getJoinKeys(), leftFieldCnt);
      RelNode joinRel = addSRAndSW(multiJoin.getItemParent(joinItem), joinKeys);
      newInputs.add(convert(joinRel, OdpsRel.CONVENTION));
      leftFieldCnt += multiJoin.getItemParent(joinItem).getRowType().getFieldCount();
    }
    // nthInput records where the left-most parent sat among the original inputs, while newInputs
    // always places it at index 0.
    OdpsPhysicalMergeJoin node = OdpsPhysicalMergeJoin.create(nthInput,
        multiJoin.getLeftMostParentJoinKeys(),
        multiJoin.getJoinItems(),
        newInputs,
        multiJoin.getRowType());
    call.transformTo(JoinUtil.extractJoinNonEqualFilter(node));
  }

  /**
   * For each input, DefaultChooser is given the traits pulled from that input and the distribution
   * keys at the same position, and only the first returned option is kept. The result is therefore
   * positional and the same size as getInputs().
   */
  private List<RelTraitSet> getInputTraits(OdpsMultiJoin multiJoin) {
    List<RelTraitSet> pulledTraits = new ArrayList<>();
    //Range key is joinkey
    List<List<Integer>> joinKeys = TraitAlignmentUtil.getDistributionKeys(multiJoin);

    assert joinKeys.size() == multiJoin.getInputs().size();

    Chooser chooser = new DefaultChooser();

    for (Ord<RelNode> ord : Ord.zip(multiJoin.getInputs())) {
      List<RelTraitSet> inputTraits =
          chooser.choose(ord.e,
              TraitAlignmentUtil.pull(ord.e),
              joinKeys.get(ord.i),
              null,
              null);
      assert !inputTraits.isEmpty();

      // choose first option
      pulledTraits.add(inputTraits.get(0));
    }

    return pulledTraits;
  }

  /**
   * Get pulling up traits and test if they can align to each other
   */
  private List<List<RelTraitSet>> getPulledTrait(OdpsMultiJoin multiJoin) {
    // An empty result from alignJoin means the pulled traits could not be aligned. ret then stays
    // empty, and onMatch falls back to addShuffle.
    List<RelTraitSet> alignedTraits = new TraitEnforce()
        .alignJoin(multiJoin, getInputTraits(multiJoin), null);

    List<List<RelTraitSet>> ret = new ArrayList<>();

    if (!alignedTraits.isEmpty()) {
      // A non-empty alignment must hold one trait set per input, because addShuffleByEnforcer
      // indexes it by input position.
      if (alignedTraits.size() != multiJoin.getInputs().size()) {
        throw new RuntimeException("Enforce traits are not matched with inputs"
            + multiJoin);
      }
      // Only the first input's distribution is checked. A range distribution is rejected when
      // range shuffle is disabled, which sends onMatch down the plain addShuffle path.
      RelDistribution distribution = alignedTraits.get(0).getTrait(RelDistributionTraitDef.INSTANCE);
      if (distribution.getType() == RelDistribution.Type.RANGE_DISTRIBUTED
          && !OdpsRelContext.getInstance(multiJoin.getCluster())
          .getConfig()
          .enableRangeShuffle()){
        return ImmutableList.of();
      }

      ret.add(alignedTraits);
    }

    return ret;
  }

  /**
   * Returns whether the field indexes of the left-most input's collation differ from its join keys.
   */
  private boolean isOrderKeysChanged(OdpsMultiJoin multiJoin, List<RelTraitSet> inputTraits){
    List<RexNode> leftMostParentJoinKeys = multiJoin.getLeftMostParentJoinKeys();
    RelTraitSet leftTrait = inputTraits.get(multiJoin.getLeftMostParentPos());
    RelCollation leftCollation = leftTrait.getTrait(RelCollationTraitDef.INSTANCE);
    assert leftCollation.getFieldCollations().size() == leftMostParentJoinKeys.size();
    for(Ord<RexNode> ord: Ord.zip(leftMostParentJoinKeys)){
      RexNode sortJoinKey = ord.getValue();
      if(sortJoinKey instanceof RexInputRef){
        int fieldIdx = leftCollation.getFieldCollations().get(ord.getKey()).getFieldIndex();
        if(((RexInputRef)sortJoinKey).getIndex() != fieldIdx) {
          return true;
        }
      }else{
        throw new RuntimeException("MergeJoin sort key is not InputRexRef");
      }
    }
    return false;
  }

  /**
   * Add shuffle enforcer
   */
  private void addShuffleByEnforcer(RelOptRuleCall call, OdpsMultiJoin multiJoin,
      List<List<RelTraitSet>> enforcerTrait) {
    // onMatch calls this only with a non-empty list, so this guards against direct misuse.
    if (enforcerTrait.isEmpty()) {
      throw new RuntimeException("MergeJoin not support input without shuffle");
    }

    for (int i = 0; i < enforcerTrait.size() && i < ENFORCE_TRAIT_MAX_NUM; ++i) {
      List<RelTraitSet> enforceTraits = enforcerTrait.get(i);

      // The traits line up with getInputs() by position, so nthTrait is each parent's input
      // position. Every alternative is handed to the planner through transformTo.
      int nthTrait = multiJoin.getLeftMostParentPos();
      List<RelNode> newInputs = Lists.newArrayList();
      // The aligned trait set keeps its distribution and collation but switches to the physical
      // convention. convertRequired then lets the planner supply whatever exchange or sort those
      // traits need.
      newInputs.add(convertRequired(multiJoin.getLeftMostParent(),
          enforceTraits.get(nthTrait).replace(OdpsRel.CONVENTION).simplify()));

      for (OdpsJoinItem joinItem : multiJoin.getJoinItems()) {
        nthTrait = joinItem.getParent();
        newInputs.add(convertRequired(multiJoin.getItemParent(joinItem),
            enforceTraits.get(nthTrait).replace(OdpsRel.CONVENTION).simplify()));
      }
      OdpsPhysicalMergeJoin node = OdpsPhysicalMergeJoin.create(multiJoin.getLeftMostParentPos(),
          multiJoin.getLeftMostParentJoinKeys(),
          multiJoin.getJoinItems(),
          newInputs,
          multiJoin.getRowType());
      call.transformTo(JoinUtil.extractJoinNonEqualFilter(node));
    }
  }

  /**
   * Builds a hash distribution on the key field indexes and an ascending collation in key order.
   * The input, kept in its own traits but in the physical convention, is wrapped first in a
   * streamline write and then in a streamline read that carry the same distribution and collation.
   * Every key must be a RexInputRef.
   */
  public static RelNode addSRAndSW(RelNode rel, List<RexNode> keys) {
    RelDistribution distribution = OdpsRelDistributions
        .hash(getImmutableIntListFromRexNodeList(keys), -1, true, TypeHasher.getDefaultVersion());
    RelCollation collation = getRelCollationFromRexNodeList(keys);
    OdpsPhysicalStreamlineWrite node = OdpsPhysicalStreamlineWrite.create(convert(rel,
        rel.getTraitSet().replace(OdpsRel.CONVENTION)),
        distribution, collation, -1L);
    return OdpsPhysicalStreamlineRead.create(
        convert(node, node.getTraitSet().replace(OdpsRel.CONVENTION)),
        distribution, collation, -1L);
  }

  public static RelNode addSRAndSW(RelNode rel, List<RexNode> keys, RelCollation collation) {
    RelDistribution distribution = OdpsRelDistributions
        .hash(getImmutableIntListFromRexNodeList(keys), -1, true, TypeHasher.getDefaultVersion());
    // Each key becomes DESCENDING when the given collation holds that exact descending entry on
    // the same field, and ASCENDING otherwise. Entries of the given collation not yet present are
    // then appended. For example, keys [$2] with collation [$0 ASC, $2 DESC] give [$2 DESC, $0
    // ASC].
    if (collation != null) {
      List<RelFieldCollation> fieldCollations = Lists.newArrayList();
      for(RexNode node : keys){
        assert node instanceof RexInputRef;
        RelFieldCollation relFieldCollation = new RelFieldCollation(((RexInputRef) node).getIndex(),
            RelFieldCollation.Direction.ASCENDING,
            RelFieldCollation.Direction.ASCENDING.defaultNullDirection());
        RelFieldCollation relFieldCollation2 = new RelFieldCollation(((RexInputRef) node).getIndex(),
            RelFieldCollation.Direction.DESCENDING,
            RelFieldCollation.Direction.DESCENDING.defaultNullDirection());
        if(collation.getFieldCollations().contains(relFieldCollation2)){
          fieldCollations.add(relFieldCollation2);
        }else {
          fieldCollations.add(relFieldCollation);
        }
      }
      // merge collation
      for(RelFieldCollation relFieldCollation: collation.getFieldCollations()){
        if(!fieldCollations.contains(relFieldCollation)){
          fieldCollations.add(relFieldCollation);
        }
      }
      collation = OdpsRelCollations.of(fieldCollations);
    } else {
      // With no collation given, this matches the two-argument overload: ascending on each key, in
      // key order.
      collation = getRelCollationFromRexNodeList(keys);
    }

    OdpsPhysicalStreamlineWrite node = OdpsPhysicalStreamlineWrite.create(
        convert(rel, OdpsRel.CONVENTION),
        distribution, collation, -1L);
    return OdpsPhysicalStreamlineRead.create(
        convert(node, OdpsRel.CONVENTION),
        distribution, collation, -1L);
  }

  /**
   * Collects each key's input field index in order, and an empty list yields an empty index list.
   * With assertions disabled, a key that is not a RexInputRef fails at the cast with a
   * ClassCastException.
   */
  private static ImmutableIntList getImmutableIntListFromRexNodeList(List<RexNode> rexNodeList) {
    List<Integer> r = Lists.newArrayList();
    for (RexNode rexNode : rexNodeList) {
      assert rexNode instanceof RexInputRef;
      RexInputRef inputRef = (RexInputRef) rexNode;
      r.add(inputRef.getIndex());
    }
    return ImmutableIntList.copyOf(r.iterator());
  }

  private static RelCollation getRelCollationFromRexNodeList(List<RexNode> rexNodeList) {
    List<RelFieldCollation> fieldCollations = Lists.newArrayList();
    for (RexNode rexNode : rexNodeList) {
      assert rexNode instanceof RexInputRef;
      // Each key becomes an ascending field collation on its input index, with the ascending
      // default null direction.
      RelFieldCollation relFieldCollation = new RelFieldCollation(((RexInputRef) rexNode).getIndex(),
          RelFieldCollation.Direction.ASCENDING,
          RelFieldCollation.Direction.ASCENDING.defaultNullDirection());
      fieldCollations.add(relFieldCollation);
    }
    return OdpsRelCollations.of(fieldCollations);
  }

}
