/*
 * Describes one join: an int parent, a join type with an optional semi-join kind, the join
 * condition, and lists of equality pairs, left and right filters, non-equality expressions and
 * join keys, plus optional user-defined join info. The constructors copy every list into an
 * ImmutableList and the setters replace whole lists, so no caller can change an item's lists
 * through the originals or the getters. apply produces a remapped copy by rewriting each
 * expression through a target mapping. equals and hashCode work on the printed text of
 * expressions, so expressions that print alike count as equal.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsJoinItem {

    private int mParent;
    private JoinRelType mJoinType;
    private RexNode mCondition;
    private ImmutableList<EqualExprs> mEqualExprs;
    private ImmutableList<RexNode> mLeftFilter;
    private ImmutableList<RexNode> mRightFilter;
    private ImmutableList<RexNode> mNonEqualExprs;
    private ImmutableList<RexNode> mJoinKeys;

    /**
     * When non-null, toString prints the semi-join kind in place of mJoinType; equals compares
     * both fields.
     */
    private OdpsSemiJoinType semiJoinType = null;
    private UserDefineJoinInfo userDefineJoinInfo ;


    /**
     * Lists that are null or empty are left out of the text, so an item with no pairs, filters or
     * keys prints only its parent and join type. mCondition is never printed.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder  = new StringBuilder();
        stringBuilder.append("OdpsJoinItem:=[");
        stringBuilder.append("Parent:").append(mParent).append(" JoinType:");
        if (semiJoinType != null) {
            // LEFT prints as LeftSemi, and every other non-null kind prints as AntiLeftSemi.
            if (semiJoinType == OdpsSemiJoinType.LEFT) {
                stringBuilder.append("LeftSemi");
            } else {
                stringBuilder.append("AntiLeftSemi");
            }
        } else {
            stringBuilder.append(mJoinType);
        }

        if (mEqualExprs != null && !mEqualExprs.isEmpty()) {
            stringBuilder.append(" Equal condition:").append(mEqualExprs);
        }

        if (mLeftFilter != null && !mLeftFilter.isEmpty()) {
            stringBuilder.append(" Left condition:").append(mLeftFilter);
        }

        if (mRightFilter != null && !mRightFilter.isEmpty()) {
            stringBuilder.append(" Right condition:").append(mRightFilter);
        }

        if (mNonEqualExprs != null && !mNonEqualExprs.isEmpty()) {
            stringBuilder.append(" NonEqual condition:").append(mNonEqualExprs);
        }

        if (mJoinKeys != null && !mJoinKeys.isEmpty()) {
            stringBuilder.append(" JoinKeys:").append(mJoinKeys);
        }
        if (userDefineJoinInfo != null) {
            stringBuilder.append(" UserDefineDJoinInfo:").append(userDefineJoinInfo);
        }

        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Requires matching runtime classes, so a subclass instance never equals a plain OdpsJoinItem.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        OdpsJoinItem other = (OdpsJoinItem)obj;
        if (mParent != other.mParent) {
            return false;
        }
        if (mJoinType != other.mJoinType) {
            return false;
        }
        // Conditions are compared by printed text and are dereferenced without a null check, so
        // both items need a non-null condition here.
        if (!mCondition.toString().equals(other.mCondition.toString())) {
            return false;
        }
        // If exactly one list is null, the items are unequal. Two lists must match pair by pair in
        // order, so [($0,$3),($1,$4)] and the reverse order differ.
        if (mEqualExprs == null && other.mEqualExprs != null
                || mEqualExprs != null && other.mEqualExprs == null) {
            return false;
        } else if (mEqualExprs != null && other.mEqualExprs != null){
            if (mEqualExprs.size() != other.mEqualExprs.size()) {
                return false;
            }
            for (int i = 0; i < mEqualExprs.size(); i++) {
                // EqualExprs.toString shows <=> or a comma depending on comparingNulls, so pairs
                // that differ only in that flag are unequal.
                if (!(mEqualExprs.get(i).toString()).equals(other.mEqualExprs.get(i).toString())) {
                    return false;
                }
            }
        }
        if (!rexNodeListCompare(mLeftFilter, other.mLeftFilter)) {
            return false;
        }
        if (!rexNodeListCompare(mRightFilter, other.mRightFilter)) {
            return false;
        }

        if (!rexNodeListCompare(mNonEqualExprs, other.mNonEqualExprs)) {
            return false;
        }

        if (!rexNodeListCompare(mJoinKeys, other.mJoinKeys)) {
            return false;
        }

        if (semiJoinType != other.semiJoinType) {
            return false;
        }
        if (!userDefineJoinCompare(userDefineJoinInfo, other.getUserDefineJoinInfo())) {
            return false;
        }

        return true;
    }

    /**
     * Two null infos are equal, and one null is not. Otherwise class name, properties and user
     * resources are each checked the same way: equal when both are null, or both are non-null and
     * equals holds.
     */
    private boolean userDefineJoinCompare(UserDefineJoinInfo left, UserDefineJoinInfo right) {
        if (left == null && right != null || left != null && right == null) {
            return false;
        } else if (left != null) {
            assert right != null;
            if (left.getClassName() != null && right.getClassName() != null) {
                if (!left.getClassName().equals(right.getClassName())) {
                    return false;
                }
            } else if (left.getClassName() != null || right.getClassName() != null) {
                return false;
            }
            if (left.getProperties() != null && right.getProperties() != null) {
                if (!left.getProperties().equals(right.getProperties())) {
                    return false;
                }
            } else if (left.getProperties() != null || right.getProperties() != null) {
                return false;
            }

            if (left.getUserResources() != null && right.getUserResources() != null) {
                if (!left.getUserResources().equals(right.getUserResources())) {
                    return false;
                }
            } else if (left.getUserResources() != null || right.getUserResources() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nulls are handled as for the equality pairs. Non-null lists must have the same size and the
     * same printed text at each position.
     */
    private boolean rexNodeListCompare(ImmutableList<RexNode> left, ImmutableList<RexNode> right) {
        if (left == null && right != null || left != null && right == null) {
            return false;
        } else if (left != null && right != null){
            if (left.size() != right.size()) {
                return false;
            }

            for (int i = 0; i < left.size(); i++) {
                if (!left.get(i).toString().equals(right.get(i).toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The list and condition fields hash through their toString output, matching how equals
     * compares them.
     */
    public int hashCode() {
        int result = mParent;
        result = 31 * result + (mJoinType != null ? mJoinType.hashCode() : 0);
        result = 31 * result + (mCondition != null ? mCondition.toString().hashCode() : 0);
        result = 31 * result + (mEqualExprs != null ? mEqualExprs.toString().hashCode() : 0);
        result = 31 * result + (mLeftFilter != null ? mLeftFilter.toString().hashCode() : 0);
        result = 31 * result + (mRightFilter != null ? mRightFilter.toString().hashCode() : 0);
        result = 31 * result + (mNonEqualExprs != null ? mNonEqualExprs.toString().hashCode() : 0);
        result = 31 * result + (mJoinKeys != null ? mJoinKeys.toString().hashCode() : 0);
        result = 31 * result + (semiJoinType != null ? semiJoinType.hashCode() : 0);
        // The user-defined info contributes its own hashCode, whereas equals compares it field by
        // field through userDefineJoinCompare.
        result = 31 * result + ((userDefineJoinInfo != null) ? userDefineJoinInfo.hashCode() : 0);
        return result;
    }

    /**
     * ImmutableList.copyOf throws NullPointerException on a null list or a null element, so all
     * five lists must be non-null and free of nulls. Condition, semi-join kind and user info are
     * stored as given.
     */
    public OdpsJoinItem(
            int parent, JoinRelType joinType, RexNode condition,
            List<EqualExprs> equalExprs, List<RexNode> leftFilter, List<RexNode> rightFilter, List<RexNode> nonEqualExprs,
            List<RexNode> joinKeys, OdpsSemiJoinType semiJoinType, UserDefineJoinInfo userDefineJoinInfo) {
        this.mParent = parent;
        this.mJoinType = joinType;
        this.mCondition = condition;
        mEqualExprs = ImmutableList.copyOf(equalExprs);
        mLeftFilter = ImmutableList.copyOf(leftFilter);
        mRightFilter = ImmutableList.copyOf(rightFilter);
        mNonEqualExprs = ImmutableList.copyOf(nonEqualExprs);
        mJoinKeys = ImmutableList.copyOf(joinKeys);
        this.semiJoinType = semiJoinType;
        this.userDefineJoinInfo = userDefineJoinInfo;
    }

    /**
     * Same as the full constructor, with no user-defined join info.
     */
    public OdpsJoinItem(
            int parent, JoinRelType joinType, RexNode condition,
            List<EqualExprs> equalExprs, List<RexNode> leftFilter, List<RexNode> rightFilter, List<RexNode> nonEqualExprs,
            List<RexNode> joinKeys, OdpsSemiJoinType semiJoinType) {
        this(parent, joinType, condition, equalExprs, leftFilter, rightFilter, nonEqualExprs, joinKeys, semiJoinType, null);
    }

    /**
     * Returns a new item and leaves this one unchanged. RexUtil.apply renumbers the input
     * references in the condition and in every list entry, keeping list order and each pair's
     * comparingNulls flag.
     */
    public OdpsJoinItem apply(Mappings.TargetMapping mapping) {
        List<EqualExprs> equalExprs = Lists.newArrayList();
        List<RexNode> leftFilter = Lists.newArrayList();
        List<RexNode> rightFilter = Lists.newArrayList();
        List<RexNode> nonEqualExprs = Lists.newArrayList();
        List<RexNode> joinKeys = Lists.newArrayList();

        RexNode condition = RexUtil.apply(mapping, mCondition);
        if (mEqualExprs != null) {
            mEqualExprs.forEach((item) -> {
                equalExprs.add(new EqualExprs(RexUtil.apply(mapping, item.getLeftReference()),
                        RexUtil.apply(mapping, item.getRightReference()),
                        item.isComparingNulls()));
            });
        }
        if (mLeftFilter != null) {
            mLeftFilter.forEach((item) -> {
                leftFilter.add(RexUtil.apply(mapping, item));
            });
        }
        if (mRightFilter != null) {
            mRightFilter.forEach((item) -> {
                rightFilter.add(RexUtil.apply(mapping, item));
            });
        }
        if (mNonEqualExprs != null) {
            mNonEqualExprs.forEach((item) -> {
                nonEqualExprs.add(RexUtil.apply(mapping, item));
            });
        }
        if (mJoinKeys != null) {
            mJoinKeys.forEach((item) -> {
                joinKeys.add(RexUtil.apply(mapping, item));
            });
        }
        // Parent, join type, semi-join kind and the user info object are passed over as they are;
        // the info object is shared, not copied.
        OdpsJoinItem newJoinItem = new OdpsJoinItem(mParent, mJoinType, condition, equalExprs,
                leftFilter, rightFilter, nonEqualExprs, joinKeys, semiJoinType,userDefineJoinInfo);
        return newJoinItem;
    }

    public UserDefineJoinInfo getUserDefineJoinInfo() {
        return userDefineJoinInfo;
    }

    public int getParent() {
        return mParent;
    }

    public JoinRelType getJoinType() {
        return mJoinType;
    }

    public OdpsSemiJoinType getSemiJoinType() {
        return semiJoinType;
    }

    public RexNode getCondition() {
        return mCondition;
    }

    /**
     * Getters return the stored ImmutableLists, whose mutators throw
     * UnsupportedOperationException, so changes to these lists go through setEqualExprs or
     * setJoinKeys.
     */
    public List<EqualExprs> getEqualExprs() {
        return mEqualExprs;
    }

    public void setEqualExprs(List<EqualExprs> equalExprs) {
        mEqualExprs = ImmutableList.copyOf(equalExprs);
    }

    public List<RexNode> getLeftFilter() {
        return mLeftFilter;
    }

    public List<RexNode> getRightFilter() {
        return mRightFilter;
    }

    public List<RexNode> getNonEqualExprs() {
        return mNonEqualExprs;
    }

    public List<RexNode> getJoinKeys() {
        return mJoinKeys;
    }

    /**
     * Like setEqualExprs, copies the list, so a null list or element throws.
     */
    public void setJoinKeys(List<RexNode> joinKeys) {
        mJoinKeys = ImmutableList.copyOf(joinKeys);
    }

    /**
     * equals and hashCode include the parent, so changing it while the item sits in a hash-based
     * collection leaves it under its old hash. setEqualExprs and setJoinKeys change the hash in
     * the same way.
     */
    public void setParent(int parent) {
        mParent = parent;
    }

    /**
     * An equality pair: ops is a two-element ImmutableList with the left reference at index 0 and
     * the right at index 1, and it rejects null, so both references must be non-null.
     * comparingNulls is shown in toString and carried through apply.
     */
    public static class EqualExprs {
        private List<RexNode> ops;
        private boolean comparingNulls;

        public EqualExprs(RexNode leftReference, RexNode rightReference, boolean comparingNulls) {
            this.ops = ImmutableList.of(leftReference, rightReference);
            this.comparingNulls = comparingNulls;
        }

        public static EqualExprs of(RexNode leftReference,
                                    RexNode rightReference, boolean comparingNulls) {
            return new EqualExprs(leftReference, rightReference, comparingNulls);
        }

        public RexNode getLeftReference() {
            return ops.get(0);
        }

        public RexNode getRightReference() {
            return ops.get(1);
        }

        public boolean isComparingNulls() {
            return comparingNulls;
        }

        @Override
        public String toString() {
            // Prints, for example, ($0<=>$3) when comparingNulls is set and ($0,$3) otherwise.
            return "(" + getLeftReference().toString() + (comparingNulls ? "<=>" : ",") + getRightReference().toString() + ")";
        }

        /**
         * The operator comes from the notDistinct argument, not from comparingNulls: true builds
         * EQNS over both references, and false builds EQ.
         */
        public RexNode composeEqualExpr(RexBuilder rexBuilder, boolean notDistinct) {
            return rexBuilder.makeCall(notDistinct ? OdpsSqlStdOperatorTable.EQNS : OdpsSqlStdOperatorTable.EQ, ops);
        }
    }
}
