/*
 * Base for partition-level ALTER TABLE statements. It holds a TablePartition in child slot 0 and
 * answers getTable from it. It prints "ALTER TABLE <name>" plus the partition spec, which
 * subclasses then extend.
 */
package com.aliyun.odps.compiler;

public class AlterPartitionStatement extends AbstractAlterTableStatement {

	static final int CHILD_COUNT = 1;
	private TablePartition tablePartition;

	AlterPartitionStatement(ParseTreeInfo pt, TablePartition tablePartition) {
		super(pt);
		setTablePartition(tablePartition);
	}
	
	public TablePartition getTablePartition() {
		return tablePartition;
	}
	
	public void setTablePartition(TablePartition tablePartition) {
		setChild(0, tablePartition);
	}

	@Override
	public TableRef getTable() {
		// The table is derived, not stored, so replacing the partition node also changes the table
		// returned here.
		return tablePartition.getTable();
	}

	@Override
	void setChild(int id, SyntaxTreeNode child) {
		// Subclasses keep their own children at slot 1 and delegate the other ids here.
		switch (id) {
		case 0:
			this.tablePartition = replaceChild(id, this.tablePartition, child);
			break;
		default:
			super.setChild(id, child);
		}
	}

	@Override
	public String toString() {
		return "ALTER TABLE " + tablePartition.getTable().getName()
				+ tablePartition.getPartitionSpecStr();
	}
}
