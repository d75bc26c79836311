/*
 * Represents a join of several inputs as one Calcite relational node in the NONE convention. It
 * keeps the inputs, the position of the left-most parent among them with that parent's join keys,
 * and a list of join items whose parent positions also index the inputs. Nodes are built through
 * the static create, which takes its cluster from the first input, and copy goes through it as
 * well, so the input list must not be empty. getJoinKeys lines up the key lists with the left-most
 * parent first and then each item in order, and explainTerms prints the inputs, the parent
 * position and the items.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class UserDefinedMultiJoin extends AbstractRelNode {

	/**
	 * Held as an immutable copy; replaceInput builds a new list rather than editing this one.
	 */
	protected ImmutableList<RelNode> inputs;
	/**
	 * A position in inputs, not a node; getLeftMostParent resolves it.
	 */
	protected int leftMostParent;
	protected ImmutableList<RexNode> leftMostParentJoinKeys;
	protected ImmutableList<OdpsJoinItem> joinItems;

	public UserDefinedMultiJoin(
			RelOptCluster cluster,
			RelTraitSet traitSet,
			int leftMostParent,
			List<RexNode> leftMostParentJoinKeys,
			List<OdpsJoinItem> joinItems,
			List<RelNode> inputs,
			RelDataType rowType) {
		super(cluster, traitSet);
		this.leftMostParent = leftMostParent;
		this.leftMostParentJoinKeys = ImmutableList.copyOf(leftMostParentJoinKeys);
		this.joinItems = ImmutableList.copyOf(joinItems);
		this.inputs = ImmutableList.copyOf(inputs);
		this.rowType = rowType;
	}

	/**
	 * The given trait set is not used: create always picks Convention.NONE and keeps the stored
	 * keys, items and row type.
	 */
	@Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
		return create(leftMostParent, leftMostParentJoinKeys, joinItems, inputs, rowType);
	}

	public static UserDefinedMultiJoin create(int leftMostParent,
			List<RexNode> leftMostParentJoinKeys,
			List<OdpsJoinItem> joinItems,
			List<RelNode> inputs,
			RelDataType rowType) {
		// An empty input list fails here, because the cluster comes from the first input.
		RelOptCluster cluster = inputs.get(0).getCluster();
		RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);

		return new UserDefinedMultiJoin(cluster,
				traitSet,
				leftMostParent,
				leftMostParentJoinKeys,
				joinItems,
				inputs,
				rowType);
	}

	public RelNode getLeftMostParent() {
		return inputs.get(leftMostParent);
	}

	public int getLeftMostParentPos() {
		return leftMostParent;
	}

	/**
	 * item.getParent() is read as a position in inputs, in the same way as leftMostParent.
	 */
	public RelNode getItemParent(OdpsJoinItem item) {
		return inputs.get(item.getParent());
	}

	public List<RexNode> getLeftMostParentJoinKeys() {
		return leftMostParentJoinKeys;
	}

	public void setleftMostParentJoinKeys(List<RexNode> leftMostParentJoinKeys) {
		// The caller's list is copied, so later changes to it do not reach this node.
		this.leftMostParentJoinKeys = ImmutableList.copyOf(leftMostParentJoinKeys);
	}

	public List<OdpsJoinItem> getJoinItems() {
		return joinItems;
	}

	public void setJoinItems(List<OdpsJoinItem> joinItem) {
		this.joinItems = ImmutableList.copyOf(joinItem);
	}



	@Override public RelDataType deriveRowType() {
		return rowType;
	}

	public List<RelNode> getInputs() {
		return inputs;
	}

	/**
	 * Entry 0 holds the left-most parent's keys and entry i+1 holds join item i's keys, so two
	 * items give three lists.
	 */
	public List<List<RexNode>> getJoinKeys() {
		List<List<RexNode>> joinKeys = Lists.newArrayList();
		joinKeys.add(leftMostParentJoinKeys);
		for (OdpsJoinItem joinItem : joinItems) {
			joinKeys.add(joinItem.getJoinKeys());
		}

		return joinKeys;
	}

	@Override public RelWriter explainTerms(RelWriter pw) {
		for (Ord<RelNode> ord : Ord.zip(inputs)) {
			pw.input("input#" + ord.i, ord.e);
		}

		pw.item("leftMostParent:", leftMostParent);
		pw.item("leftMostParentJoinKeys:", leftMostParentJoinKeys);

		StringBuilder stringBuilder = new StringBuilder();

		for (Ord<OdpsJoinItem> joinItemOrd : Ord.zip(joinItems)) {
			OdpsJoinItem joinItem = joinItemOrd.getValue();
			// Each item printed is expected to be an inner join with at least one of its non-equal
			// expressions, right filter or left filter empty; these checks run only when
			// assertions are enabled.
			assert joinItem.getJoinType() == JoinRelType.INNER;
			assert joinItem.getNonEqualExprs().isEmpty() || joinItem.getRightFilter().isEmpty() || joinItem.getLeftFilter().isEmpty();
			// Each item prints as item(i)[...] with its position, all joined into one string
			// value.
			stringBuilder.append("item(").append(joinItemOrd.getKey()).append(")[");
			stringBuilder.append(joinItem);
			stringBuilder.append("]");

		}

		pw.item("joinItems:", stringBuilder.toString());

		return pw;
	}

	@Override public void replaceInput(int ordinalInParent, RelNode oneInput) {
		List<RelNode> newInputs = new ArrayList<>(inputs);
		newInputs.set(ordinalInParent, oneInput);
		inputs = ImmutableList.copyOf(newInputs);
		// The digest is rebuilt from explainTerms, so it shows the new input.
		recomputeDigest();
	}
}
