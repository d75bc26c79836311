/*
 * Aggregation operator over one input DataOp, built from group keys, aggregate calls with their
 * output names, and optional grouping sets. The constructor lays out the output columns in a fixed
 * order: one new ColumnInfo per aggregate, then a grouping-id column when grouping sets are given,
 * then the group keys. The group keys reuse the operand's own ColumnInfo objects. Visitors reach
 * the operator through the two accept overloads.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AggOp extends UnaryTableOp {

	List<ColumnInfo> columns;
	SyntaxTreeNodeList<FunctionCall> aggs;
	List<ColumnInfo> aggCols;
	SyntaxTreeNodeList<ColumnVariableFactor> groupKeys;
	List<List<Expression>> groupingSets;
	GroupingIdColumnInfo groupingIdColumn;

	AggOp(ParseTreeInfo pt, DataOp operand,
			SyntaxTreeNodeList<ColumnVariableFactor> groupKeys,
			SyntaxTreeNodeList<FunctionCall> aggs, List<String> aggNames,
			List<List<Expression>> groupingSets) {
		super(pt, operand);
		assert aggs == null || aggs.size() == aggNames.size();
		// This is only the list capacity; for example, 2 keys, 3 aggregates and grouping sets give
		// 2 + 3 + 1 = 6.
		int columnCount = (groupKeys == null ? 0 : groupKeys.size())
				+ (aggs == null ? 0 : aggs.size());
		if (groupingSets != null) {
			++columnCount; // add grouping__id
		}
		columns = new ArrayList<ColumnInfo>(columnCount);
		this.aggs = aggs;
		this.groupKeys = groupKeys;
		this.groupingSets = groupingSets;
		if (aggs != null) {
			// aggregator function list
			aggCols = new ArrayList<ColumnInfo>(aggs.size());
			// index is the output position. Aggregates take 0..n-1, so the grouping-id column,
			// when present, gets n.
			int index = 0;
			Iterator<String> aggNameIt = aggNames.iterator();
			for (FunctionCall agg : aggs) {
				// Each call must already carry a resolved signature whose target is an aggregator.
				assert TreeExt.sig(agg).getTarget().getCategory() == FunctionCategory.AGGREGATOR;
				String name = aggNameIt.next();
				ColumnInfo col = new ColumnInfo(this, index, name, 
						TreeExt.type(agg));
				columns.add(col);
				aggCols.add(col);
				++index;
			}
			// The grouping-id column is created only inside the aggregate branch, so grouping sets
			// with no aggregates add no such column.
			if (groupingSets != null) {
				groupingIdColumn = new GroupingIdColumnInfo(this, index,
						"__grouping__id_");
				columns.add(groupingIdColumn);
			}
			resolveColumns(operand, this.aggs);
		}
		if (groupKeys != null) {
			resolveColumns(operand, this.groupKeys);
			for (ColumnVariableFactor gk : groupKeys) {
				String tableName = gk.getTableName() == null ? null : gk
						.getTableName().name();
				String name = gk.getName().name();
				// Each key is looked up in the operand by its optional table qualifier and its
				// name. The operand's ColumnInfo is appended as is, not copied into a new column
				// of this operator.
				ColumnInfo col = operand.resolveColumn(tableName, name);
				columns.add(col);
			}
		}

	}

	@Override
	public List<ColumnInfo> columns() {
		return columns;
	}

	@Override
	public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	@Override
	public StringBuilder toString(StringBuilder buf) {
		buf.append("Aggregate(Keys=(");
		if (groupKeys != null && !groupKeys.isEmpty()) {
			appendList(buf, groupKeys, ", ");
		}
		buf.append(')');
		if (aggs != null) {
			buf.append("), Aggs = (");
			for (int i = 0; i < aggs.size(); i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(aggs.get(i));
				buf.append(" AS ");
				ColumnInfo col = aggCols.get(i);
				buf.append(col.name).append(':').append(col.type);
			}
			buf.append(')');
		}
		buf.append("<-");
		buf.append(getOperand());
		return buf;
	}
}
