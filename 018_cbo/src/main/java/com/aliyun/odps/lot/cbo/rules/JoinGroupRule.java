/*
 * Planner rule that folds a two-input multi join whose child is itself a multi join into one wider
 * multi join, when the child's join keys match the new join's keys once system casts are ignored.
 * onMatch tries the left child first; if that fails and the right child is a multi join, it
 * permutes field references so that child comes first, groups, and projects the columns back into
 * their original order. group does the merge. It remaps references past semi-joined inputs and
 * resets reference types, then lines up key order and picks common comparison types. It then casts
 * the keys of every join item and appends one join item and the new input. A null from group
 * leaves the plan unchanged.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsJoin;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.type.TypeConvertUtil;
import com.aliyun.odps.lot.cbo.utils.JoinUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Merges a two-input join whose child is a multi join into a single group join, when the join keys match.
 * 
 *            Join                          GroupJoin
 *           /    \                 ===>   /   |     \
 *        Join     c                      a    b     c
 *       /    \
 *      a      b
 * 
 */
public class JoinGroupRule extends OdpsRelOptRule {
    /**
     * Matches only a multi join with exactly two inputs that is neither a map join nor marked by
     * fromSplit.
     */
    private static final Predicate<OdpsMultiJoin> PREDICATE = join ->
        join.getInputs().size() == 2
            && !(join instanceof OdpsMultiMapJoin)
            && !join.fromSplit();
    /**
     * A child that is not a multi join always passes, because it only becomes the appended input.
     * A multi-join child is accepted only if it is neither a map join nor from a split, because
     * its inputs get folded into the result.
     */
    private static final Predicate<RelNode> CHILD_PREDICATE = n -> {
        if (n instanceof OdpsMultiJoin) {
            OdpsMultiJoin join = (OdpsMultiJoin) n;
            return !(join instanceof OdpsMultiMapJoin) && !join.fromSplit();
        }
        return true;
    };

    public JoinGroupRule() {
        // Matches a root with two children, each with any subtree. Every operand requires
        // Convention.NONE, so the rule fires only on logical nodes.
        super(
                operandJ(
                        OdpsMultiJoin.class, Convention.NONE,
                        PREDICATE,
                        operandJ(RelNode.class, Convention.NONE, CHILD_PREDICATE, any()),
                        operandJ(RelNode.class, Convention.NONE, CHILD_PREDICATE, any())),
                "JoinGroupRule");
    }

    public static final JoinGroupRule INSTANCE = new JoinGroupRule();

    /* Pattern matching style 1 (multi join on the left):
             Join               ===>          GroupJoin
            /    \                            /   |    \
          Join    a                          b    c     a
         /   \
        b    c
       Pattern matching style 2 (multi join on the right, inputs are swapped and projected back):
            Join               ===>          GroupJoin
            /    \                            /   |    \
         a      Join                        b    c     a
                /   \
               b    c
    */

    @Override
    public void onMatch(RelOptRuleCall call) {
        // The builder is used only in the right-child branch, to add the projection that restores
        // column order.
        RelBuilder relBuilder = call.builder();
        OdpsMultiJoin originalJoin = call.rel(0);
        RelNode leftChild = call.rel(1);
        RelNode rightChild = call.rel(2);
        TypeConversion typeConversion = OdpsRelContext.getInstance(originalJoin.getCluster()).getTypeConversion();

        // A two-input multi join carries exactly one join item, describing how input 1 joins input
        // 0.
        assert originalJoin.getJoinItems().size() == 1;
        OdpsJoinItem originalJoinItem = originalJoin.getJoinItems().get(0);

        JoinRelType joinType = originalJoinItem.getJoinType();
        OdpsSemiJoinType semiJoinType = originalJoinItem.getSemiJoinType();
        RexNode condition = originalJoinItem.getCondition();
        // Bundles the equal expressions, both side filters and the non-equal expressions, so that
        // each branch can remap them as a unit through one shuttle.
        OdpsRelOptUtils.JoinConditionSplitRes resolvedCondition = OdpsRelOptUtils.JoinConditionSplitRes.of(
            originalJoinItem.getEqualExprs(),
            originalJoinItem.getLeftFilter(),
            originalJoinItem.getRightFilter(),
            originalJoinItem.getNonEqualExprs()
        );

        // The left-child grouping is preferred. The right-child branch runs only when the left
        // child is not a multi join or could not be grouped.
        if (leftChild instanceof OdpsMultiJoin) {
            OdpsMultiJoin groupedJoin = group((OdpsMultiJoin) leftChild, rightChild, joinType, semiJoinType,
                resolvedCondition, condition, typeConversion);
            if (groupedJoin != null) {
                call.transformTo(groupedJoin);
                return;
            }
        }

        if (rightChild instanceof OdpsMultiJoin) {
            if (semiJoinType != null) {
                //not support (AntiJoin | SemiJoin | MarkJoin) on rightChild
                return;
            }

            // for left and right:
            // leftFields = 0 ... leftCount
            // rightFields = leftCount ... + rightCount
            // rightToLeft: (rightField -> leftField) = rightField + leftCount
            // leftToRight: (leftField -> rightField) = leftField + rightCount
            int leftFieldCount = leftChild.getRowType().getFieldCount();
            int rightFieldCount = rightChild.getRowType().getFieldCount();
            // Worked example with leftFieldCount 2 and rightFieldCount 3. Left fields 0 and 1 go
            // to 3 and 4; right fields 2, 3 and 4 go to 0, 1 and 2.
            Mappings.TargetMapping leftMapping = Mappings.offsetTarget(
                    Mappings.createIdentity(leftFieldCount), rightFieldCount);
            Mappings.TargetMapping rightMapping = Mappings.offsetSource(
                    Mappings.createIdentity(rightFieldCount), leftFieldCount);
            Mappings.TargetMapping totalMapping = Mappings.merge(rightMapping, leftMapping);

            RexVisitor<RexNode> shuttle = new RexPermuteInputsShuttle(
                totalMapping, rightChild, leftChild);
            // After the shuttle, references point into a row laid out as right child fields
            // followed by left child fields. This matches group, which treats rightChild as the
            // multi join.
            RexNode shuttledCondition = condition.accept(shuttle);

            // swapLeftRight exchanges the key and filter sides, so the multi-join side is the left
            // side of the split result, as group expects.
            OdpsRelOptUtils.JoinConditionSplitRes shuttledSplitRes =
                resolvedCondition.accept(shuttle).swapLeftRight();

            // The join type is mirrored to match the swapped sides, for example LEFT becomes
            // RIGHT.
            JoinRelType groupType = joinType.swap();
            OdpsMultiJoin groupedJoin = group((OdpsMultiJoin) rightChild, leftChild, groupType, semiJoinType,
                shuttledSplitRes, shuttledCondition, typeConversion);
            if (groupedJoin != null) {
                // The grouped row is laid out as right fields then left fields. Projecting field
                // totalMapping(i) for each original position i restores the matched join's column
                // order. In the example, output 0 reads grouped field 3, and output 2 reads
                // grouped field 0.
                RelNode topNode = relBuilder.push(groupedJoin).project(relBuilder.fields(totalMapping)).build();
                call.transformTo(topNode);
            }
        }
    }

    /**
     * Builds one reference per field of every input of left, followed by right's fields, numbered
     * contiguously and typed with each field's own type. Unlike left's row type, this numbering
     * includes the fields of inputs added by semi joins.
     */
    private static List<RexInputRef> getInputRefForGroupInput(RelNode left, RelNode right) {
        List<RelNode> newInputs = Lists.newArrayList();
        assert left instanceof OdpsMultiJoin;
        newInputs.addAll(left.getInputs());
        newInputs.add(right);
        RexBuilder rexBuilder = left.getCluster().getRexBuilder();
        List<RexInputRef> allInputRefs = Lists.newArrayList();
        int nthRef = 0;
        for (RelNode input : newInputs) {
            for (RelDataTypeField typeField : input.getRowType().getFieldList()) {
                allInputRefs.add(rexBuilder.makeInputRef(typeField.getType(), nthRef));
                nthRef++;
            }
        }
        return allInputRefs;
    }

    /**
     * Replaces input refs with the group input's refs where their types differ.
     */
    public static class ReplaceShuffle extends RexShuttle {

        /**
         * Indexed by position in the grouped input space built by getInputRefForGroupInput. Each
         * reference carries the raw field type.
         */
        private final List<RexInputRef> inputRefs;

        public ReplaceShuffle(
            List<RexInputRef> inputRefs) {
            this.inputRefs = inputRefs;
        }

        @Override
        public RexNode visitInputRef(RexInputRef inputRef) {
            // The index must already be in the grouped input space. This is why group applies the
            // semi-join remapping before this shuttle.
            RexInputRef newRef = inputRefs.get(inputRef.getIndex());
            // because joinItem may have cast join key expr, so we should check data type here
            if (!newRef.getType().equals(inputRef.getType())) {
                return inputRefs.get(inputRef.getIndex());
            }
            return inputRef;
        }
    }

    /**
     * Maps references in left's output row, plus right's fields after them, to positions in the
     * grouped input space, where semi-joined inputs still take up fields. Example: input 0 has 2
     * fields, then a semi-join input with 3 fields, then an inner input with 1 field. The result
     * is 0→0, 1→1, 2→5, and right's first field 3→6. Join items are walked in order, so their
     * inputs are assumed to follow the same order.
     */
    private static Map<Integer, Integer> constructMapping(OdpsMultiJoin left, RelNode right) {
        Map<Integer, Integer> mapping = Maps.newHashMap();
        int oldOffset = left.getInput(0).getRowType().getFieldCount();
        int newOffset = oldOffset;
        // input0 not change
        for (int i = 0; i < oldOffset; ++i) {
            mapping.put(i, i);
        }
        // old-field-count plus offset is the new-field-count
        for (OdpsJoinItem joinItem : left.getJoinItems()) {
            // The input counted is the one at the item's getParent index. In group the new item is
            // built with the index of its appended input.
            int fieldCount = left.getInput(joinItem.getParent()).getRowType().getFieldCount();
            if (joinItem.getSemiJoinType() == null) { // a semi join does not output its right input's fields
                // mapping old-join-item to new join item
                for (int i = 0; i < fieldCount; ++i) {
                    mapping.put(i + oldOffset, i + newOffset);
                }
                oldOffset += fieldCount;
            }
            // newOffset always advances, because the grouped space keeps every input's fields,
            // semi-joined ones included.
            newOffset += fieldCount;
        }
        int rightFieldCount = right.getRowType().getFieldCount();
        for (int i = 0; i < rightFieldCount; ++i) {
            mapping.put(i + oldOffset, i + newOffset);
        }
        return mapping;
    }

    /**
     * Returns the merged multi join, or null if the multi join needs non-equal filter extraction,
     * already has the configured maximum number of inputs (default 16), shares no key set with the
     * new condition, or has a key pair with no common comparison type. Joins keyed on several
     * columns need the same set of columns, in any order.
     */
    public static OdpsMultiJoin group(OdpsMultiJoin left,
                                      RelNode right,
                                      JoinRelType joinType,
                                      OdpsSemiJoinType semiJoinType,
                                      OdpsRelOptUtils.JoinConditionSplitRes resolvedCondition,
                                      RexNode condition,
                                      TypeConversion typeConversion) {
        RexBuilder rexBuilder = left.getCluster().getRexBuilder();
        if (JoinUtil.needExtractNonEqualFilter(left)) {
            return null;
        }
        OdpsRelContext ctx = OdpsRelContext.getInstance(left.getCluster());
        int maxGroupWays = ctx.getConfig().getInteger("odps.optimizer.cbo.join.group.max", 16);
        if (left.getInputs().size() >= maxGroupWays) {
            return null;
        }
        if (left.hasSemiJoin()) { // remap refs past semi join inputs, which add no output fields
            Map<Integer, Integer> mapping = constructMapping(left, right);
            InputRefMapping mappingShuttle = new InputRefMapping(mapping);
            condition = condition.accept(mappingShuttle);
            resolvedCondition = resolvedCondition.accept(mappingShuttle);
        }
        // Both condition forms are rewritten so each reference carries its input field's own type,
        // because join items may hold cast key expressions.
        List<RexInputRef> allInputRefs = getInputRefForGroupInput(left, right);
        RexShuttle replaceShuffle = new ReplaceShuffle(allInputRefs);
        condition = condition.accept(replaceShuffle);
        resolvedCondition = resolvedCondition.accept(replaceShuffle);

        List<RexNode> leftFilter = resolvedCondition.getLeftFilter();
        List<RexNode> rightFilter = resolvedCondition.getRightFilter();
        List<RexNode> nonEqualExprs = resolvedCondition.getNonEqualExprs();
        List<RexNode> leftJoinKeys = resolvedCondition.getLeftJoinKeys();
        List<RexNode> rightJoinKeys = resolvedCondition.getRightJoinKeys();

        List<Integer> joinKeyOrders = null;
        List<List<RexNode>> leftMultiJoinKeys = left.getJoinKeys();
        // The first key list of the multi join whose cast-stripped key set equals the new left
        // keys decides the order. A mismatch yields an empty list rather than null.
        for (List<RexNode> joinKey : leftMultiJoinKeys) {
            joinKeyOrders = getEqualJoinKeyOrders(leftJoinKeys, joinKey);
            if (joinKeyOrders != null && joinKeyOrders.size() > 0) {
                break;//join with at least one same key
            }
        }

        if (joinKeyOrders == null || joinKeyOrders.size() <= 0) {
            return null;
        }

        // Example: new left keys [b, a] and multi-join keys [a, b] give orders [1, 0]. Both sides
        // are reordered to [a, b] and [b', a'], so their positions line up with the existing keys.
        List<RexNode> newLeftJoinKeys = getOrderedJoinKeys(leftJoinKeys, joinKeyOrders);
        List<RexNode> newRightJoinKeys = getOrderedJoinKeys(rightJoinKeys, joinKeyOrders);

        // Target types are taken pairwise against the multi join's first key list.
        List<RelDataType> newTypes = getNewType(typeConversion, newLeftJoinKeys, leftMultiJoinKeys.get(0));
        if (newTypes == null || newTypes.size() <= 0) {
            return null;
        }

        // The existing keys, every existing join item and the new keys are all cast to the same
        // per-position types, so all groups compare on identical key types.
        List<RexNode> newLeftMostParentJoinKeys = transformJoinKeyToNewType(left.getLeftMostParentJoinKeys(),
            newTypes, rexBuilder, typeConversion);

        List<OdpsJoinItem> newJoinItems = Lists.newArrayList();
        for (OdpsJoinItem odpsJoinItem : left.getJoinItems()) {
            newJoinItems.add(
                transformJoinItem(odpsJoinItem, newTypes, rexBuilder, typeConversion));
        }

        //new left
        List<RexNode> finalLeftJoinKeys = transformJoinKeyToNewType(newLeftJoinKeys, newTypes, rexBuilder,
            typeConversion);

        //new right
        List<RexNode> finalRightJoinKeys = transformJoinKeyToNewType(newRightJoinKeys, newTypes, rexBuilder,
            typeConversion);

        // Each null-comparison flag comes from the original equal expression that moved to
        // position i, through joinKeyOrders.
        List<OdpsJoinItem.EqualExprs> newEqualExprs = Lists.newArrayList();
        for (int i = 0; i < leftJoinKeys.size(); ++i) {
            newEqualExprs.add(new OdpsJoinItem.EqualExprs(
                    finalLeftJoinKeys.get(i),
                    finalRightJoinKeys.get(i),
                    resolvedCondition.getEqualExprs().get(joinKeyOrders.get(i)).isComparingNulls()));
        }
        // The first argument is the index that right will have in the new input list.
        OdpsJoinItem joinItem = new OdpsJoinItem(
                left.getInputs().size(),
                joinType,
                condition,
                newEqualExprs,
                leftFilter,
                rightFilter,
                nonEqualExprs,
                finalRightJoinKeys,
                semiJoinType);

        List<RelNode> newInputs = Lists.newArrayList();
        newJoinItems.add(joinItem);
        for (int i = 0; i < left.getInputs().size(); ++i) {
            newInputs.add(left.getInput(i));
        }
        newInputs.add(right);

        RelDataType rowType;
        // A semi join adds no output fields from right. It passes null for the right row type, so
        // only left's fields are kept.
        if (semiJoinType == null) {
            rowType = OdpsJoin.deriveJoinRowType(
                    left.getRowType(),
                    right.getRowType(),
                    joinType,
                    left.getCluster().getTypeFactory(),
                    Collections.emptyList());
        } else {
            rowType = OdpsJoin.deriveJoinRowType(
                    left.getRowType(),
                    null,
                    joinType,
                    left.getCluster().getTypeFactory(),
                    Collections.emptyList());
        }

        return new OdpsMultiJoin(left.getCluster()
                , left.getCluster().traitSet()
                , newLeftMostParentJoinKeys
                , newJoinItems
                , newInputs
                , rowType);
    }

    /**
     * Returns, for each parent key, the index of the key in joinKeys with the same cast-stripped
     * digest. The sorted digest lists are compared first, so the two lists must hold the same
     * keys. Otherwise the result is empty.
     */
    private static List<Integer> getEqualJoinKeyOrders(List<RexNode> joinKeys, List<RexNode> parentJoinKeys) {
        List<Integer> joinKeyOrder = Lists.newArrayList();

        List<String> orderedJoinKeys = getOrderedJoinKeysWithoutCast(joinKeys);
        List<String> orderedLeftJoinKeys = getOrderedJoinKeysWithoutCast(parentJoinKeys);

        if (orderedJoinKeys.equals(orderedLeftJoinKeys)) {
            Map<String, Integer> digest2Order = Maps.newHashMap();
            for (int i = 0; i < joinKeys.size(); i++) {
                // With duplicate digests the later index overwrites the earlier one, so equal keys
                // all map to that one position.
                digest2Order.put(getJoinKeyWithoutCast(joinKeys.get(i)).toString(), i);
            }

            // position of the matching join key for each parent join key, ignoring casts
            for (RexNode parentJoinKey : parentJoinKeys) {
                String digest = getJoinKeyWithoutCast(parentJoinKey).toString();
                joinKeyOrder.add(digest2Order.get(digest));
            }
        }
        return joinKeyOrder;
    }

    /**
     * Sorting makes the comparison ignore order. Duplicates still count, because the lists are
     * compared element by element.
     */
    public static List<String> getOrderedJoinKeysWithoutCast(List<RexNode> rexNodes) {
        List<String> joinKeys = Lists.newArrayList();
        for (RexNode rexNode : rexNodes) {
            String joinKey = getJoinKeyWithoutCast(rexNode).toString();
            joinKeys.add(joinKey);
        }
        Collections.sort(joinKeys);
        return joinKeys;
    }

    /**
     * Strips nested system casts, for example CAST(CAST($1)) becomes $1. Any node that is neither
     * an input reference nor a call fails the assertion.
     */
    private static RexNode getJoinKeyWithoutCast(RexNode rexNode) {
        if (rexNode instanceof RexInputRef) {
            return rexNode;
        }
        assert rexNode instanceof RexCall;
        RexCall rexCall = (RexCall) rexNode;
        if (OdpsSqlStdOperatorTable.isSystemCastRexCall(rexCall)) {
            return getJoinKeyWithoutCast(rexCall.getOperands().get(0));
        }
        return rexCall;
    }

    /**
     * Picks joinKeys at each listed index, so the output has one entry per order and follows the
     * parent key order.
     */
    private static List<RexNode> getOrderedJoinKeys(List<RexNode> joinKeys, List<Integer> joinKeyOrders) {
        List<RexNode> orderJoinKeys = Lists.newArrayList();
        for (Integer i : joinKeyOrders) {
            orderJoinKeys.add(joinKeys.get(i));
        }
        return orderJoinKeys;
    }

    /**
     * Types are paired by position, so joinKey must not be longer than parentJoinKey. Returns null
     * as soon as any pair lacks a comparison target type.
     */
    private static List<RelDataType> getNewType(TypeConversion typeConversion,
                                                List<RexNode> joinKey,
                                                List<RexNode> parentJoinKey) {
        List<RelDataType> newTypes = Lists.newArrayList();
        for (int i = 0; i < joinKey.size(); i++) {
            RexNode joinKeyNode = joinKey.get(i);
            RexNode parentJoinKeyNode = parentJoinKey.get(i);

            RelDataType newType = TypeConvertUtil.getComparisonTargetType(
                    typeConversion,
                    joinKeyNode.getType(),
                    parentJoinKeyNode.getType());
            if (newType == null) {
                return null;
            }
            newTypes.add(newType);
        }
        return newTypes;
    }

    // casts each join key to the matching target type
    private static List<RexNode> transformJoinKeyToNewType(List<RexNode> joinKey,
                                                           List<RelDataType> newTypes,
                                                           RexBuilder rexBuilder,
                                                           TypeConversion typeConversion) {
        List<RexNode> newJoinKey = Lists.newArrayList();

        for (int i = 0; i < joinKey.size(); ++i) {
            RexNode rexNode = joinKey.get(i);
            RelDataType newType = newTypes.get(i);
            // comparing char_type has no constraint
            if (!rexNode.getType().toString().equals(newType.toString()) &&
                !(rexNode.getType().getSqlTypeName().getFamily() == SqlTypeFamily.CHARACTER &&
                  newType.getSqlTypeName().getFamily() == SqlTypeFamily.CHARACTER)) {
                SqlFunction sqlFunction = TypeConvertUtil.getCastFunction(
                        typeConversion,
                        rexNode.getType(),
                        newType);
                // A bare reference is wrapped in a cast. Otherwise existing system casts are
                // stripped first, so casts do not pile up.
                if (rexNode instanceof RexInputRef) {
                    newJoinKey.add(rexBuilder.makeCall(sqlFunction, rexNode));
                } else {
                    RexNode node = getJoinKeyWithoutCast(rexNode);
                    // Example: CAST($1 AS BIGINT), where $1 is INT, with target INT. The stripped
                    // $1 already has the target type, so it is used without a cast. With target
                    // DOUBLE, the stripped $1 is cast to DOUBLE instead.
                    if (node.getType().equals(newType)) {
                        newJoinKey.add(node);
                    } else {
                        newJoinKey.add(rexBuilder.makeCall(sqlFunction, node));
                    }
                }
            } else {
                newJoinKey.add(rexNode);
            }
        }
        return newJoinKey;
    }

    /**
     * Rebuilds a join item with both sides of each equal expression cast to newTypes by position.
     * Everything else is carried over unchanged. Each item's equal expressions are thus expected
     * to line up with newTypes.
     */
    private static OdpsJoinItem transformJoinItem(OdpsJoinItem joinItem,
                                                  List<RelDataType> newTypes,
                                                  RexBuilder rexBuilder,
                                                  TypeConversion typeConversion) {
        List<OdpsJoinItem.EqualExprs> oldEqualExprs = joinItem.getEqualExprs();
        List<RexNode> leftJoinKeys = Lists.newArrayList();
        List<RexNode> rigthJoinKeys = Lists.newArrayList();
        for (OdpsJoinItem.EqualExprs e : oldEqualExprs) {
            leftJoinKeys.add(e.getLeftReference());
            rigthJoinKeys.add(e.getRightReference());
        }
        List<RexNode> newLeftJoinKeys = transformJoinKeyToNewType(leftJoinKeys, newTypes, rexBuilder, typeConversion);
        List<RexNode> newRightJoinKeys = transformJoinKeyToNewType(rigthJoinKeys, newTypes, rexBuilder, typeConversion);
        List<OdpsJoinItem.EqualExprs> newEqualExprs = Lists.newArrayList();
        for (int i = 0; i < oldEqualExprs.size(); ++i) {
            newEqualExprs.add(new OdpsJoinItem.EqualExprs(
                    newLeftJoinKeys.get(i),
                    newRightJoinKeys.get(i),
                    oldEqualExprs.get(i).isComparingNulls()));
        }
        return new OdpsJoinItem(
                joinItem.getParent(),
                joinItem.getJoinType(),
                joinItem.getCondition(),
                newEqualExprs,
                joinItem.getLeftFilter(),
                joinItem.getRightFilter(),
                joinItem.getNonEqualExprs(),
                newRightJoinKeys,
                joinItem.getSemiJoinType());
    }

    /**
     * Rewrites every input reference index through the map and keeps its type. Every referenced
     * index needs an entry in the map.
     */
    private static class InputRefMapping extends RexShuttle {
        Map<Integer, Integer> mapping;

        InputRefMapping(Map<Integer, Integer> mapping) {
            this.mapping = mapping;
        }

        @Override
        public RexNode visitInputRef(RexInputRef inputRef) {
            return new RexInputRef(mapping.get(inputRef.getIndex()), inputRef.getType());
        }
    }
}
