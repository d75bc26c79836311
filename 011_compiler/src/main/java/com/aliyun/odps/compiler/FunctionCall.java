/*
 * Syntax tree node for a function call, with the qualified name as child 0 and the argument list
 * as child 1, plus the star and distinct flags. The setters route through setChild, which stores
 * each node with replaceChild; other child ids go to the superclass. toString, equals and hashCode
 * all use the name, arguments, star and distinct.
 */
package com.aliyun.odps.compiler;

public class FunctionCall extends Factor {
  private QualifiedName name;
  private SyntaxTreeNodeList<Expression> arguments;

  protected static final int CHILD_COUNT = 2;

  /**
   * Means that this function call is of the form F(*), e.g. COUNT(*).
   */
  boolean star;

  /**
   * Means that the DISTINCT keyword was present (e.g. AGG(DISTINCT x)).
   */
  boolean distinct;

  public FunctionCall(ParseTreeInfo pt, QualifiedName name, SyntaxTreeNodeList<Expression> arguments, boolean distinct,
      boolean star) {
    super(pt);
    // A star call must carry no arguments; a null or empty list is accepted.
    assert arguments == null || arguments.isEmpty() || !star;
    setName(name);
    setArguments(arguments);
    this.star = star;
    this.distinct = distinct;
  }

  public FunctionCall(QualifiedName name, SyntaxTreeNodeList<Expression> params, boolean distinct, boolean star) {
    // The parse info is taken from the name, so the name must be non-null.
    this(name.pt, name, params, distinct, star);
  }

  public QualifiedName getName() {
    return name;
  }

  public void setName(QualifiedName name) {
    setChild(0, name);
  }

  public SyntaxTreeNodeList<Expression> getArguments() {
    return arguments;
  }

  public void setArguments(SyntaxTreeNodeList<Expression> arguments) {
    setChild(1, arguments);
  }

  int numOfParameters() {
    // A null argument list counts as zero parameters, the same as F() or F(*).
    return arguments == null ? 0 : arguments.size();
  }

  public boolean isStar() {
    return star;
  }

  public boolean isDistinct() {
    return distinct;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      case 1:
        arguments = replaceChild(id, arguments, child);
        break;
      default:
        super.setChild(id, child);
        break;
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  /**
   * For example, project p, name f, DISTINCT and arguments x and y render as p:f(DISTINCT x, y); a
   * star call renders f(*).
   */
  public StringBuilder toString(StringBuilder buf) {
    if (name.getProjectName() != null) {
      buf.append(name.getProjectName()).append(':');
    }
    // the name as written: a keyword the grammar takes as a function name (IF) needs no quotes
    buf.append(name.getName().name());
    buf.append('(');
    if (distinct) {
      buf.append("DISTINCT ");
    }
    if (star) {
      buf.append("*");
    } else if (arguments != null) {
      appendList(buf, arguments, ", ");
    }
    return buf.append(')');
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    FunctionCall that = (FunctionCall) o;

    if (distinct != that.distinct)
      return false;
    if (star != that.star)
      return false;
    if (!name.equals(that.name))
      return false;
    // A null argument list equals only another null list, so F() built with null differs from one
    // built with an empty list.
    return arguments != null ? arguments.equals(that.arguments) : that.arguments == null;

  }

  @Override
  public int hashCode() {
    // Uses the usual 31-multiplier combination over the same fields that equals compares.
    int result = name.hashCode();
    result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
    result = 31 * result + (star ? 1 : 0);
    result = 31 * result + (distinct ? 1 : 0);
    return result;
  }
}
