/*
 * ALTER TABLE statement that adds or drops partitions. The partition list is child slot 1, and
 * flags choose DROP or ADD, IF EXISTS or IF NOT EXISTS, and PURGE.
 */
package com.aliyun.odps.compiler;

public class AlterTablePartition extends AlterTableStatement {

	private SyntaxTreeNodeList<PartitionWithLocation> partitionSpecs;
	private boolean checkExists;
	private boolean drop;
	private boolean purge;

	AlterTablePartition(ParseTreeInfo pt, TableRef table, boolean drop,
			boolean checkExists, boolean purge,
			SyntaxTreeNodeList<PartitionWithLocation> partitions) {
		super(pt, table);
		setPartitionSpecs(partitions);
		this.checkExists = checkExists;
		this.drop = drop;
		this.purge = purge;
	}

	public void setPartitionSpecs(
			SyntaxTreeNodeList<PartitionWithLocation> partitionSpecs) {
		setChild(1, partitionSpecs);
	}

	public boolean isCheckExists() {
		return checkExists;
	}

	public void setCheckExists(boolean checkExists) {
		this.checkExists = checkExists;
	}

	public boolean isDrop() {
		return drop;
	}

	public void setDrop(boolean drop) {
		this.drop = drop;
	}

	public boolean isPurge() {
		return purge;
	}

	public void setPurge(boolean purge) {
		this.purge = purge;
	}

	public SyntaxTreeNodeList<PartitionWithLocation> getPartitionSpecs() {
		return partitionSpecs;
	}

	void setChild(int id, SyntaxTreeNode child) {
		// Only slot 1 is handled here; any other id falls through to the superclass.
		switch (id) {
		case 1:
			this.partitionSpecs = replaceChild(id, this.partitionSpecs, child);
			break;
		default:
			super.setChild(id, child);
		}
	}

	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(super.toString());
		buf.append(drop ? " DROP" : " ADD");
		if (checkExists) {
			// The DROP form " IF EXISTS " ends with a space and the ADD form " IF NOT EXISTS" does
			// not; a space is added before the list in both cases.
			buf.append(drop ? " IF EXISTS " : " IF NOT EXISTS");
		}
		// Dropped partitions are joined with ", " and added ones with a space. For example,
		// dropping A and B with the flags set gives "... DROP IF EXISTS  A, B PURGE;".
		appendList(buf.append(" "), partitionSpecs, drop ? ", " : " ");
		// PURGE is printed whenever the flag is set, including for ADD, because nothing ties it to
		// drop.
		if (purge) {
			buf.append(" PURGE");
		}
		return buf.append(";").toString();
	}
}
