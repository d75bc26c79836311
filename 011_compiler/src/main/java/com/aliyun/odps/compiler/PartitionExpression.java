/*
 * Syntax tree node for one partition column with an optional value, printed as name or name=value.
 * Both parts are stored as children through setChild, so the constructor and the setters register
 * them with the tree via replaceChild. Index 0 holds the name and index 1 holds the value.
 */
package com.aliyun.odps.compiler;

/**
 * PartitionExpression nodes represent a partition column name with an optional value.
 */
public class PartitionExpression extends SyntaxTreeNode {

  private Identifier name;
  private Expression value;

  /**
   * The name must be non-null: its parse info becomes this node's position, and equals, hashCode
   * and toString all dereference it. The value may be null.
   */
  PartitionExpression(Identifier name, Expression value) {
    super(name.pt);
    setName(name);
    setValue(value);
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
    setChild(0, name);
  }

  public Expression getValue() {
    return value;
  }

  public void setValue(Expression value) {
    setChild(1, value);
  }

  @Override
  public void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        this.name = replaceChild(id, name, child);
        break;
      case 1:
        this.value = replaceChild(id, value, child);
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
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PartitionExpression that = (PartitionExpression) o;

    if (!name.equals(that.name)) {
      return false;
    }
    return value != null ? value.equals(that.value) : that.value == null;
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + (value != null ? value.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return this.toString(new StringBuilder()).toString();
  }

  /**
   * Appends into the caller's buffer and continues with the builder that name.toString returns, so
   * a column p with the literal 3 as its value yields p=3.
   */
  public StringBuilder toString(StringBuilder buf) {
    buf = name.toString(buf);
    // Numeric literals keep their original source text when available.
    if (value != null) {
      buf.append('=');
      if (value instanceof StringLiteral) {
        buf.append(value);
      } else if ((value instanceof BigintLiteral || value instanceof DoubleLiteral)
                 && value.pt.text() != null) {
        buf.append(value.pt.text());
      } else {
        buf.append(value.toString());
      }
    }
    return buf;
  }
}
