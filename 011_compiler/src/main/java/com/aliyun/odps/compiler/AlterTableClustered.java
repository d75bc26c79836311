/*
 * ALTER TABLE statement that sets or clears clustering, optionally for a partition spec. The spec
 * is child slot 1 and the clustered-by clause is slot 2, and two flags record NOT CLUSTERED and
 * NOT SORTED. The constructor asserts that the clause and the flags exclude one another, and
 * toString prints whichever is set.
 */
package com.aliyun.odps.compiler;

public class AlterTableClustered extends AlterTableStatement {

	private SyntaxTreeNodeList<PartitionExpression> partitionSpec;
	private ClusteredByClause clusteredBy;
	private boolean notClustered;
	private boolean notSorted;

	AlterTableClustered(ParseTreeInfo pt, TableRef table,
			SyntaxTreeNodeList<PartitionExpression> partitionSpec,
			ClusteredByClause clusteredBy, boolean notClustered,
			boolean notSorted) {
		super(pt, table);
		// With assertions on, setting both flags fails, and so does passing a clause together with
		// either flag.
		assert !notClustered || !notSorted;
		assert clusteredBy == null || (!notClustered && !notSorted);
		setPartitionSpec(partitionSpec);
		setClusteredBy(clusteredBy);
		this.notClustered = notClustered;
		this.notSorted = notSorted;
	}

	public SyntaxTreeNodeList<PartitionExpression> getPartitionSpec() {
		return partitionSpec;
	}
	
	public void setPartitionSpec(
			SyntaxTreeNodeList<PartitionExpression> partitionSpec) {
		setChild(1, partitionSpec);
	}
	
	public ClusteredByClause getClusteredBy() {
		return clusteredBy;
	}
	
	public void setClusteredBy(ClusteredByClause clusteredBy) {
		setChild(2, clusteredBy);
	}
	
	public boolean isNotClustered() {
		return notClustered;
	}

	public void setNotClustered(boolean notClustered) {
		this.notClustered = notClustered;
	}

	public boolean isNotSorted() {
		return notSorted;
	}
	
	public void setNotSorted(boolean notSorted) {
		this.notSorted = notSorted;
	}

	void setChild(int id, SyntaxTreeNode child) {
		switch (id) {
		case 1:
			this.partitionSpec = replaceChild(id, this.partitionSpec, child);
			break;
		case 2:
			this.clusteredBy = replaceChild(id, this.clusteredBy, child);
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
	public StringBuilder toString(StringBuilder buf) {
		buf.append(super.toString());
		if (partitionSpec != null) {
			// Specs are joined with ", " inside " PARTITION (...)", ahead of the clustering part.
			appendList(buf.append(" PARTITION ("), partitionSpec, ", ")
					.append(")");
		}
		if (clusteredBy != null) {
			buf.append(' ');
			// The clause writes into the same builder, and the builder it returns is used for the
			// rest.
			buf = clusteredBy.toString(buf);
		} else if (notClustered) {
			buf.append(" NOT CLUSTERED");
		} else if (notSorted) {
			buf.append(" NOT SORTED");
		} else {
			// With no clause and neither flag set, this fails under assertions; with assertions
			// off, only the trailing semicolon follows.
			assert false;
		}

		return buf.append(';');
	}

    /**
     * The plain toString goes through the builder overload, so both forms share one rendering.
     */
    public String toString() {
        return toString(new StringBuilder()).toString();
    }
}
