/*
 * Syntax-tree node for a table's CLUSTERED BY clause. It holds bucket columns, optional sort
 * columns, an optional bucket count and a RANGE flag. The three node parts live in child slots 0
 * to 2 and are set through setChild. The flag is a plain field, and toString rebuilds the clause
 * text.
 */
package com.aliyun.odps.compiler;

public class ClusteredByClause extends SyntaxTreeNode {
  /**
   * Three child slots; the range flag is not a child.
   */
  protected static final int CHILD_COUNT = 3;

  private SyntaxTreeNodeList<OrderByExpression> bucketCols;
  private SyntaxTreeNodeList<OrderByExpression> sortCols;
  private Expression numOfBuckets;
  /**
   * Set only by the constructor, and read by toString to add the RANGE prefix.
   */
  private boolean range;

  public ClusteredByClause(ParseTreeInfo pt, SyntaxTreeNodeList<OrderByExpression> bucketCols, SyntaxTreeNodeList<OrderByExpression> sortCols, Expression numOfBuckets, boolean range) {
    super(pt);
    setBucketCols(bucketCols);
    setSortCols(sortCols);
    setNumOfBuckets(numOfBuckets);
    this.range = range;
  }

  public SyntaxTreeNodeList<OrderByExpression> getBucketCols() {
    return bucketCols;
  }

  public void setBucketCols(SyntaxTreeNodeList<OrderByExpression> bucketCols) {
    setChild(0, bucketCols);
  }

  public SyntaxTreeNodeList<OrderByExpression> getSortCols() {
    return sortCols;
  }

  public void setSortCols(SyntaxTreeNodeList<OrderByExpression> sortCols) {
    setChild(1, sortCols);
  }

  public Expression getNumOfBuckets() {
    return numOfBuckets;
  }

  public void setNumOfBuckets(Expression numOfBuckets) {
    setChild(2, numOfBuckets);
  }

  public boolean isRange() {
    return range;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        bucketCols = replaceChild(id, bucketCols, child);
        break;
      case 1:
        sortCols = replaceChild(id, sortCols, child);
        break;
      case 2:
        numOfBuckets = replaceChild(id, numOfBuckets, child);
        break;
      default:
        // Indexes above 2 go to the superclass.
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Prints bucket columns without a null check, so they must be present. For example, range set,
    // bucket columns a and b, sort column c and 4 buckets print as RANGE CLUSTERED BY (a, b)
    // SORTED BY (c) INTO 4 BUCKETS.
    StringBuilder buf = new StringBuilder(range ? "RANGE " : "").append("CLUSTERED BY (");
    appendList(buf, bucketCols, ", ").append(')');
    // Omitted when there are no sort columns, as is INTO ... BUCKETS when the bucket count is
    // null.
    if (sortCols != null) {
      appendList(buf.append(" SORTED BY ("), sortCols, ", ").append(')');
    }
    if (numOfBuckets != null) {
      buf.append(" INTO ").append(numOfBuckets).append(" BUCKETS");
    }
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
