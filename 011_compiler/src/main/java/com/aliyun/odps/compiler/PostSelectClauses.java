/*
 * Syntax tree node holding the optional trailing clauses of a SELECT: order by, distribute by,
 * sort by, cluster by and limit. Each clause is a child at a fixed index from 0 to 4, in that
 * order. Every setter, including those the constructor calls, goes through setChild so that
 * replaceChild can update the tree. toString joins the clauses that are present, equals compares
 * them pairwise with two nulls counting as equal, and hashCode mixes them with the factor 31.
 */
package com.aliyun.odps.compiler;

/**
 * PostSelectClauses represents a group of post select clauses of a SELECT statement.
 * <pre>
 *   [order by &lt;sort_columns&gt;]
 *   [distribute by &lt;distr_columns&gt;] [sort by &lt;sort_columns&gt;] | [cluster by &lt;distr_columns&gt;]
 *   [limit number]
 * </pre>
 */
public final class PostSelectClauses extends SyntaxTreeNode {

  private OrderByClause orderBy;
  private DistributeByClause distributeBy;
  private SortByClause sortBy;
  private ClusterByClause clusterBy;
  private LimitClause limit;

  /**
   * Any clause may be null; each one is stored through its setter.
   */
  PostSelectClauses(ParseTreeInfo pt, OrderByClause orderBy, DistributeByClause distributeBy,
                    SortByClause sortBy, ClusterByClause clusterBy, LimitClause limit) {
    super(pt);
    setOrderBy(orderBy);
    setDistributeBy(distributeBy);
    setSortBy(sortBy);
    setClusterBy(clusterBy);
    setLimit(limit);
  }

  public OrderByClause getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(OrderByClause orderBy) {
    setChild(0, orderBy);
  }

  public DistributeByClause getDistributeBy() {
    return distributeBy;
  }

  public void setDistributeBy(DistributeByClause distributeBy) {
    setChild(1, distributeBy);
  }

  public SortByClause getSortBy() {
    return sortBy;
  }

  public void setSortBy(SortByClause sortBy) {
    setChild(2, sortBy);
  }

  public ClusterByClause getClusterBy() {
    return clusterBy;
  }

  public void setClusterBy(ClusterByClause clusterBy) {
    setChild(3, clusterBy);
  }

  public LimitClause getLimit() {
    return limit;
  }

  public void setLimit(LimitClause limit) {
    setChild(4, limit);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Indices outside 0 to 4 are passed to the superclass.
    switch (id) {
      case 0:
        this.orderBy = replaceChild(id, orderBy, child);
        break;
      case 1:
        this.distributeBy = replaceChild(id, distributeBy, child);
        break;
      case 2:
        this.sortBy = replaceChild(id, sortBy, child);
        break;
      case 3:
        this.clusterBy = replaceChild(id, clusterBy, child);
        break;
      case 4:
        this.limit = replaceChild(id, limit, child);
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
    // Clauses are printed in fixed order with one space between neighbours and none at the start,
    // because a space is added only once the buffer holds text. With only distribute by and limit
    // set, the result is the distribute text, a space, then the limit text.
    StringBuilder buf = new StringBuilder();
    if (orderBy != null) {
      buf.append(orderBy);
    }

    if (distributeBy != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      buf.append(distributeBy);
    }
    if (sortBy != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      buf.append(sortBy);
    }
    if (clusterBy != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      buf.append(clusterBy);
    }

    if (limit != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      buf.append(limit);
    }

    // With no clause set, the result is an empty string.
    return buf.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PostSelectClauses that = (PostSelectClauses) o;

    // Each field is compared null-safely, so null matches only null.
    if (orderBy != null ? !orderBy.equals(that.orderBy) : that.orderBy != null) {
      return false;
    }
    if (distributeBy != null ? !distributeBy.equals(that.distributeBy) : that.distributeBy != null) {
      return false;
    }
    if (sortBy != null ? !sortBy.equals(that.sortBy) : that.sortBy != null) {
      return false;
    }
    if (clusterBy != null ? !clusterBy.equals(that.clusterBy) : that.clusterBy != null) {
      return false;
    }
    return limit != null ? limit.equals(that.limit) : that.limit == null;
  }

  @Override
  public int hashCode() {
    // Null clauses contribute 0, so nodes that are equal under equals get equal hashes.
    int result = orderBy != null ? orderBy.hashCode() : 0;
    result = 31 * result + (distributeBy != null ? distributeBy.hashCode() : 0);
    result = 31 * result + (sortBy != null ? sortBy.hashCode() : 0);
    result = 31 * result + (clusterBy != null ? clusterBy.hashCode() : 0);
    result = 31 * result + (limit != null ? limit.hashCode() : 0);
    return result;
  }
}
