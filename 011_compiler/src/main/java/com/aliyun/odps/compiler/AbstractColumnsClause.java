/*
 * Syntax node for a "<name> BY col, col" clause whose only child, slot 0, is a non-empty column
 * list. The list is set through setChild so that the replacement goes through replaceChild.
 * toString renders the clause, and equality and hashing use both the list and the clause name.
 */
package com.aliyun.odps.compiler;

public abstract class AbstractColumnsClause<T extends SyntaxTreeNode> extends
		SyntaxTreeNode {
	private final int CHILD_COUNT = 1;
	private final String clauseName;
	private SyntaxTreeNodeList<T> columns;

	AbstractColumnsClause(ParseTreeInfo pt, String clauseName,
			SyntaxTreeNodeList<T> columns) {
		super(pt);
		assert clauseName != null;
		// The list must be non-empty, because toString would otherwise print a dangling "BY".
		assert columns != null && !columns.isEmpty();
		this.clauseName = clauseName;
		setColumns(columns);
	}

	public SyntaxTreeNodeList<T> getColumns() {
		return columns;
	}

	public void setColumns(SyntaxTreeNodeList<T> columns) {
		setChild(0, columns);
	}

	void setChild(int id, SyntaxTreeNode child) {
		switch (id) {
		case 0:
			this.columns = replaceChild(id, this.columns, child);
			break;
		default:
			super.setChild(id, child);
		}
	}

	/**
	 * For example, clause name CLUSTERED with columns a and b gives "CLUSTERED BY a, b".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder(clauseName).append(" BY ");
		appendList(buf, columns, ", ");
		return buf.toString();
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) {
	      return true;
	    }
	    // The exact class must match, so two different subclasses with equal columns and names are
	    // still unequal.
	    if (o == null || getClass() != o.getClass()) {
	      return false;
	    }

		AbstractColumnsClause<?> that = (AbstractColumnsClause<?>) o;

		if (!columns.equals(that.columns)) {
			return false;
		}
		return clauseName.equals(that.clauseName);
	}

	@Override
	public int hashCode() {
		int result = columns.hashCode();
		result = 31 * result + clauseName.hashCode();
		return result;
	}
}
