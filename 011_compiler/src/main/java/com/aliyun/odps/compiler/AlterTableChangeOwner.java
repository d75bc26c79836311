/*
 * ALTER TABLE ... CHANGEOWNER TO statement. The new owner is a string literal in child slot 1,
 * printed with its own toString after the base text.
 */
package com.aliyun.odps.compiler;

public class AlterTableChangeOwner extends AlterTableStatement {
	
	private StringLiteral owner;

	public AlterTableChangeOwner(ParseTreeInfo pt, TableRef table, StringLiteral newOwner) {
		super(pt, table);
		setOwner(newOwner);
	}

	public StringLiteral getOwner()
	{
		return owner;
	}
	
	public void setOwner(StringLiteral owner) {
		setChild(1, owner);
	}

	void setChild(int id, SyntaxTreeNode child) {
		// Only slot 1 is handled here; any other id falls through to the superclass.
		switch (id) {
		case 1:
			this.owner = replaceChild(id, this.owner, child);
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
	public String toString(){
		return super.toString() + " CHANGEOWNER TO " + owner + ";";
	}
}
