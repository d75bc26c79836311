/*
 * Holds a REDO TABLE statement, made of a table partition and an identifier naming the target log,
 * stored in child slots 0 and 1 through setChild. It reports the DDL category and prints back as
 * REDO TABLE, then the partition, then TO and the log id.
 */
package com.aliyun.odps.compiler;

/**
	<pre>{@code
	type
	: REDO 'TABLE' tablePartition 'TO' logId
	;
	}</pre>
 */
public class RedoStatement extends Statement {

	RedoStatement(ParseTreeInfo pt, TablePartition tablePartition, Identifier logId) {
		super(pt);
		setTablePartition(tablePartition);
		setLogId(logId);
	}

	private TablePartition tablePartition;
	public TablePartition getTablePartition() { return tablePartition; }
	public void setTablePartition(TablePartition tablePartition) { this.setChild(0, tablePartition); }

	private Identifier logId;
	public Identifier getLogId() { return logId; }
	public void setLogId(Identifier logId) { this.setChild(1, logId); }

	/**
	 * Ids other than 0 and 1 are passed on to the superclass.
	 */
	@Override
	void setChild(int id, SyntaxTreeNode child) {
		switch (id) {
		case 0:
			tablePartition = replaceChild(id, tablePartition, child);
			break;
		case 1:
			logId = replaceChild(id, logId, child);
			break;
		default:
			super.setChild(id, child);
		}
	}

	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	/**
	 * This statement is classed as DDL, while ReadStatement keeps the inherited category.
	 */
	@Override
	public Category getCategory() {
		return Category.DDL;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("REDO ").append("TABLE ").append(tablePartition).append(" TO ").append(logId).append(";");
		return sb.toString();
	}
}
