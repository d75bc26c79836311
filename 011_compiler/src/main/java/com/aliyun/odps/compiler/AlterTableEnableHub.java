/*
 * ALTER TABLE ... ENABLE HUBTABLE statement carrying two bigint literals: the shard count in child
 * slot 1 and the hub lifecycle in slot 2.
 */
package com.aliyun.odps.compiler;

public class AlterTableEnableHub extends AlterTableStatement {
	private BigintLiteral shards;
	private BigintLiteral lifecycle;

	public AlterTableEnableHub(ParseTreeInfo pt, TableRef table,
			BigintLiteral shards, BigintLiteral lifecycle) {
		super(pt, table);
		setShards(shards);
		setLifecycle(lifecycle);
	}
	
	public BigintLiteral getShards() {
		return shards;
	}

	public void setShards(BigintLiteral shards) {
		setChild(1, shards);
	}

	public BigintLiteral getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(BigintLiteral lifecycle) {
		setChild(2, lifecycle);
	}

	void setChild(int id, SyntaxTreeNode child) {
		// Slots 1 and 2 are handled here; any other id falls through to the superclass.
		switch (id) {
		case 1:
			this.shards = replaceChild(id, this.shards, child);
			break;
		case 2:
			this.lifecycle = replaceChild(id, this.lifecycle, child);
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
	 * For example, shards 4 and lifecycle 7 give the base text plus " ENABLE HUBTABLE WITH 4
	 * SHARDS HUBLIFECYCLE 7;".
	 */
	@Override
	public String toString() {
		return super.toString() + " ENABLE HUBTABLE WITH " + shards + " SHARDS HUBLIFECYCLE "
			+ lifecycle + ";";
	}
}
