/*
 * Rewrites a Project that sits directly on a Window so that only the columns the plan needs flow
 * through the window. It finds which window output columns the project reads and drops the
 * aggregate calls no one reads. If none are read it drops the whole window, unless the config asks
 * to retain one and all groups share keys. Otherwise it puts a project below the window that keeps
 * only the input columns read by the top project, the surviving groups and the input's trait keys.
 * It then builds a new LogicalWindow over that project and re-points the top project's expressions
 * through a shared index-remapping shuttle.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRexWinAggCall;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.core.Window.Group;
import org.apache.calcite.rel.core.Window.RexWinAggCall;
import org.apache.calcite.rel.logical.LogicalWindow;
import org.apache.calcite.rel.type.RelDataTypeFactory.FieldInfoBuilder;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.util.BitSets;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Project into Window. Down project -> up project OR prune useless window
 */
public class OdpsProjectWindowTransposeRule extends OdpsRelOptRule {

	public static final OdpsProjectWindowTransposeRule INSTANCE = new OdpsProjectWindowTransposeRule();

	/**
	 * Fires only for a Project whose input is a Window, both in Convention.NONE; the predicates
	 * accept every node.
	 */
	public OdpsProjectWindowTransposeRule() {
		super(operand(Project.class, Convention.NONE, p -> true,
				operand(Window.class, Convention.NONE, w -> true, any())));
	}

	@Override
	public void onMatch(RelOptRuleCall call) {

		Project project = (Project) call.rel(0);
		final Window window = (Window) call.rel(1);
		RelOptCluster cluster = window.getCluster();

		// The window's row type is its input columns followed by one column per aggregate call, so
		// with 3 input columns and 5 output columns the window columns are {3, 4}.
		final List<RelDataTypeField> rowTypeWindowInput = window.getInput().getRowType().getFieldList();
		final int windowInputColumn = rowTypeWindowInput.size();
		final int windowColumn = window.getRowType().getFieldCount();
		final ImmutableBitSet windowColumns = ImmutableBitSet.range(windowInputColumn, windowColumn);

		final ImmutableBitSet usedColumns = OdpsRelOptUtils.bits(project.getProjects());

		// Window columns not referenced by the project
		ImmutableBitSet uselessWindow = windowColumns.except(usedColumns);

		// retain one function when use cte to select additional column from
		// origin table, e.g.
		// with
		// a as (select id,substring(l_linestatus,1,2) as sub,count(l_tax)
		// over(order by substring(l_linestatus,1,2) range unbounded preceding )
		// as cnt from tpch.LINEITEM limit 10)
		// , b as (select * from tpch.LINEITEM)
		// select a.sub,b.l_orderkey from a join b on a.id=b.l_orderkey order by
		// sub,l_orderkey;
		boolean areSameGroups = areSameGroups(window.groups);
		// True when the project reads none of the window columns.
		boolean canPrunedAll = uselessWindow.cardinality() == windowColumns.cardinality();
		OdpsRelContext odpsRelContext = OdpsRelContext.getInstance(project.getCluster());
		// Removing index windowColumn - 1 (the last aggregate column) from the useless set keeps
		// one aggregate alive, so the prune-all branch below is no longer taken.
		if (areSameGroups && canPrunedAll && odpsRelContext.getConfig().isRetainWindow()) {
			odpsRelContext.getLogger().warn("Pruned_Retain_Window", "Window");
			uselessWindow = uselessWindow.except(ImmutableBitSet.of(windowColumn - 1));
		}

		// Window columns that are kept
		ImmutableBitSet usedWindow = windowColumns.except(uselessWindow);

		List<Window.Group> usedGroups = Lists.newArrayList();

		// If every window column is read, all groups are kept unchanged.
		if (uselessWindow.isEmpty()) {
			usedGroups = window.groups;
		} else {
			int nthAggCall = windowInputColumn;
			for (Group g : window.groups) {

				// Each group is assumed to hold exactly one aggregate call, so nthAggCall steps
				// through the window columns one group at a time; the assert after the loop relies
				// on the same one-call-per-group shape.
				assert g.aggCalls.size() == 1;
				List<RexWinAggCall> aggCalls = new ArrayList<>();
				for (RexWinAggCall aggCall : g.aggCalls) {
					if (usedWindow.get(nthAggCall)) {
						aggCalls.add(aggCall);
					}
					nthAggCall++;
				}
				if (!aggCalls.isEmpty()) {
					usedGroups
							.add(new Group(g.keys, g.isRows, g.lowerBound, g.upperBound, g.orderKeys, aggCalls));
				}
			}

			assert usedGroups.size() == windowColumns.cardinality() - uselessWindow.cardinality();
		}

		// Input columns referred by the project and the used groups,
		// plus the trait keys of window's input
		ImmutableBitSet beReferred = findReference(project, usedGroups, windowInputColumn)
				.union(OdpsRelOptUtils.inputTraitKeys(window));

		// Every input column is needed and every window column is used, so nothing can be pruned;
		// returning here avoids producing an equivalent plan.
		if (beReferred.cardinality() == windowInputColumn && uselessWindow.isEmpty()) {
			return;
		}

		// If no window column is used, prune the whole window
		if (uselessWindow.cardinality() == windowColumns.cardinality()) {

			// The project reads only input columns, whose indexes are the same in the window's
			// input, so its expressions can be placed on that input unchanged.
			assert usedColumns.intersect(windowColumns).isEmpty();
			final RelNode newProject = call.builder().push(window.getInput())
					.project(project.getProjects(), project.getRowType().getFieldNames()).build();
			call.transformTo(newProject);
			odpsRelContext.getLogger().warn("Pruned_All_Window", "Window");
			return;
		}

		// Either some or none window nodes can be pruned
		if (uselessWindow.cardinality() != windowColumns.cardinality()) {
			odpsRelContext.getLogger().warn("Pruned_Some_Window", "Window");
		}

		// The mapping for the old window index to new before window input index
		Map<Integer, Integer> windowColumnMapping = new HashMap<>();
		// We map to input + windowIndex, the real index depends on the
		// currently used project
		int numOfWindow = 0;
		// Kept window columns are renumbered consecutively from windowInputColumn, e.g. with 3
		// input columns and kept columns {3, 5} out of {3, 4, 5}, 3 maps to 3 and 5 maps to 4.
		for (int nWindow : windowColumns) {
			if (usedWindow.get(nWindow)) {
				windowColumnMapping.put(nWindow, windowInputColumn + numOfWindow);
				++numOfWindow;
			}
		}

		List<RexNode> exps = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		// Referenced input columns are kept in ascending order, so a column's new index is its
		// rank within beReferred.
		for (int index : BitSets.toIter(beReferred)) {
			RelDataTypeField rowType = rowTypeWindowInput.get(index);
			exps.add(new RexInputRef(index, rowType.getType()));
			fields.add(rowType.getName());
		}

		final RelNode projectBelowWindow = call.builder().push(window.getInput()).project(exps, fields, true).build();

		List<Group> groups = new ArrayList<>();

		// Shared by the new window's aggregate calls and the top project, so both see the same new
		// numbering.
		RexShuttle indexAdjustment = new RexShuttle() {
			// Inside an aggregate call, indexes past the input refer to window constants.
			private boolean inAggCall = false;

			@Override
			public RexNode visitInputRef(RexInputRef inputRef) {
				int index = inputRef.getIndex();
				// Constant references come after the input, so they are shifted to follow the
				// narrower new input, e.g. 2 kept columns, windowInputColumn 5, index 6 gives 2 +
				// 6 - 5 = 3.
				if (inAggCall && index >= windowInputColumn) {
					return new RexInputRef(beReferred.cardinality() + index - windowInputColumn, inputRef.getType());
				}
				int newIndex = getAdjustedIndex(index, beReferred, windowInputColumn, windowColumnMapping);
				return new RexInputRef(newIndex, inputRef.getType());
			}

			@Override
			public RexNode visitCall(final RexCall call) {
				// The flag is set only while the operands of a window aggregate are visited, so
				// references in the top project go through getAdjustedIndex instead.
				if (call instanceof RexWinAggCall) {
					assert call instanceof OdpsRexWinAggCall;
					boolean[] update = { false };
					inAggCall = true;
					final List<RexNode> clonedOperands = visitList(call.operands, update);
					inAggCall = false;
					// The call is rebuilt only when an operand changed, keeping its distinct flags
					// and name.
					if (update[0]) {
						return new OdpsRexWinAggCall((SqlAggFunction) call.getOperator(), call.getType(),
								clonedOperands, ((OdpsRexWinAggCall) call).hasDistinct(),
								((OdpsRexWinAggCall) call).isDistinct(), ((OdpsRexWinAggCall) call).getName());
					} else {
						return call;
					}
				}
				return super.visitCall(call);
			}
		};

		// aggCallIndex walks the original window columns in the same order as the groups'
		// aggregate calls, matching the mapping built above.
		int aggCallIndex = windowInputColumn;
		// The new output row type is the projected input fields followed by the original types of
		// the kept aggregate columns.
		FieldInfoBuilder outputBuilder = cluster.getTypeFactory().builder();
		outputBuilder.addAll(projectBelowWindow.getRowType().getFieldList());
		for (Group g : window.groups) {
			ImmutableBitSet.Builder keys = ImmutableBitSet.builder();
			List<OdpsRelFieldCollation> orderKeys = new ArrayList<>();
			List<RexWinAggCall> aggCalls = new ArrayList<>();
			// Partition keys and order keys are re-pointed at the narrowed input.
			for (int index : g.keys) {
				keys.set(getAdjustedIndex(index, beReferred, windowInputColumn, windowColumnMapping));
			}

			for (RelFieldCollation collation : g.orderKeys.getFieldCollations()) {
				int index = collation.getFieldIndex();
				orderKeys.add(OdpsRelFieldCollation
						.convert(collation.copy(getAdjustedIndex(index, beReferred, windowInputColumn, windowColumnMapping))));
			}

			for (RexWinAggCall aggCall : g.aggCalls) {
				if (usedWindow.get(aggCallIndex)) {
					aggCalls.add((RexWinAggCall) aggCall.accept(indexAdjustment));
					RelDataTypeField rowType = window.getRowType().getFieldList().get(aggCallIndex);
					outputBuilder.add(rowType);
				}
				++aggCallIndex;
			}
			// A group whose calls were all dropped is left out of the new window.
			if (!aggCalls.isEmpty()) {
				groups.add(new Group(keys.build(), g.isRows, g.lowerBound, g.upperBound,
						OdpsRelCollations.of(orderKeys), aggCalls));
			}
		}

		assert groups.size() == usedGroups.size();

		// The original constants are passed unchanged, so the shifted constant references stay
		// aligned with them.
		final LogicalWindow newLogicalWindow = LogicalWindow.create(cluster.traitSet().replace(Convention.NONE),
				projectBelowWindow, window.constants, outputBuilder.build(), groups);

		// adjust top project expressions
		List<RexNode> topProjExps = new ArrayList<>();
		// Top-project references to window columns are moved to their new positions after the
		// projected input.
		for (RexNode exp : project.getChildExps()) {
			topProjExps.add(exp.accept(indexAdjustment));
		}

		final RelNode newTopProj = call.builder().push(newLogicalWindow)
				.project(topProjExps, project.getRowType().getFieldNames(), true).build();
		call.transformTo(newTopProj);
	}

	/**
	 * Collects the window-input column indexes (those below windowInputColumn) read by the
	 * project's expressions and by the given groups' partition keys, order keys and aggregate
	 * operands; window columns and constant references are skipped.
	 */
	private ImmutableBitSet findReference(Project project, List<Group> groups, int windowInputColumn) {
		ImmutableBitSet.Builder beReferred = ImmutableBitSet.builder();
		RexShuttle refernceFinder = new RexShuttle() {
			@Override
			public RexNode visitInputRef(RexInputRef inputRef) {
				int index = inputRef.getIndex();
				// Only columns of the window's input are collected
				if (index < windowInputColumn) {
					beReferred.set(index);
				}
				return inputRef;
			}
		};

		for (RexNode exp : project.getChildExps()) {
			exp.accept(refernceFinder);
		}

		for (Group g : groups) {
			for (int index : g.keys) {
				if (index < windowInputColumn) {
					beReferred.set(index);
				}
			}
			for (RelFieldCollation collation : g.orderKeys.getFieldCollations()) {
				if (collation.getFieldIndex() < windowInputColumn) {
					beReferred.set(collation.getFieldIndex());
				}
			}
			for (RexWinAggCall aggCall : g.aggCalls) {
				aggCall.accept(refernceFinder);
			}
		}

		return beReferred.build();
	}

	/**
	 * An input index becomes the count of referenced columns below it, e.g. beReferred {1, 4, 6}
	 * maps 4 to 1. A window index becomes beReferred's size plus its offset in the mapping. The
	 * index must be a referenced input column or a kept window column, since the map value is
	 * unboxed.
	 */
	private int getAdjustedIndex(int initIndex, ImmutableBitSet beReferred, int windowInputColumn,
			Map<Integer, Integer> windowColumnMapping) {

		if (initIndex >= windowInputColumn) {
			int windowIdx = windowColumnMapping.get(initIndex) - windowInputColumn;
			return beReferred.cardinality() + windowIdx;
		} else {
			return beReferred.get(0, initIndex).cardinality();
		}

	}

	/**
	 * See if all the groups are same, i.e. share the same partition key and
	 * order key
	 */
	private boolean areSameGroups(List<Group> groups) {
		assert !groups.isEmpty();
		// A single group trivially shares its keys with itself.
		if (groups.size() == 1) {
			return true;
		}

		ImmutableBitSet partitionKeys = groups.get(0).keys;
		RelCollation collation = groups.get(0).orderKeys;

		// Each later group is compared with the first group's partition keys and collation.
		for (Ord<Group> g : Ord.zip(groups)) {
			if (g.i > 0
					&& (!partitionKeys.equals(g.e.keys) || !collation.equals(g.e.orderKeys))) {
				return false;
			}
		}

		return true;
	}
}
