/*
 * Syntax-tree node for a CASE expression: an optional operand, matching lists of WHEN conditions
 * and THEN results, and an optional ELSE result. Each setter, including the ones the constructor
 * calls, passes its node to setChild, which stores it in the slot for its index (0 to 3) through
 * replaceChild. equals and hashCode compare all four parts, and toString prints them back as SQL.
 */
package com.aliyun.odps.compiler;

public class CaseWhen extends Factor {
  /**
   * Four child slots, indexes 0 to 3, which setChild maps onto the four fields below.
   */
  protected static final int CHILD_COUNT = 4;

  /**
   * Null for a CASE with no operand; equals, hashCode and toString all allow for that, and for a
   * null elseResult too.
   */
  private Expression valueExp;
  private SyntaxTreeNodeList<Expression> conditions;
  private SyntaxTreeNodeList<Expression> results;
  private Expression elseResult;

  public CaseWhen(ParseTreeInfo pt, Expression valueExp, SyntaxTreeNodeList<Expression> conditions, SyntaxTreeNodeList<Expression> results, Expression elseResult) {
    super(pt);
    setValueExp(valueExp);
    setConditions(conditions);
    setResults(results);
    setElseResult(elseResult);
  }

  public Expression getValueExp() {
    return valueExp;
  }

  public void setValueExp(Expression valueExp) {
    setChild(0, valueExp);
  }

  public SyntaxTreeNodeList<Expression> getConditions() {
    return conditions;
  }

  public void setConditions(SyntaxTreeNodeList<Expression> conditions) {
    setChild(1, conditions);
  }

  public SyntaxTreeNodeList<Expression> getResults() {
    return results;
  }

  public void setResults(SyntaxTreeNodeList<Expression> results) {
    setChild(2, results);
  }

  public Expression getElseResult() {
    return elseResult;
  }

  public void setElseResult(Expression elseResult) {
    setChild(3, elseResult);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        valueExp = replaceChild(id, valueExp, child);
        break;
      case 1:
        conditions = replaceChild(id, conditions, child);
        break;
      case 2:
        results = replaceChild(id, results, child);
        break;
      case 3:
        elseResult = replaceChild(id, elseResult, child);
        break;
      default:
        // Any index outside 0 to 3 is not a slot of this node and goes to the superclass.
        super.setChild(id, child);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CaseWhen that = (CaseWhen) o;

    // conditions and results are compared without null checks, so both lists must be set before
    // equals or hashCode is called.
    return (valueExp != null ? valueExp.equals(that.valueExp) : that.valueExp == null)
        && conditions.equals(that.conditions) && results.equals(that.results)
        && (elseResult != null ? elseResult.equals(that.elseResult) : that.elseResult == null);
  }

  @Override
  public int hashCode() {
    int result = valueExp != null ? valueExp.hashCode() : 0;
    result = 31 * result + conditions.hashCode();
    result = 31 * result + results.hashCode();
    result = 31 * result + (elseResult != null ? elseResult.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("CASE");
    if (valueExp != null) {
      buf.append(' ').append(valueExp);
    }
    // Condition i is paired with result i, so results needs at least as many entries as
    // conditions. For example, operand x, one pair (1, 'a') and ELSE 'b' print as CASE x WHEN 1
    // THEN 'a' ELSE 'b' END.
    for (int i = 0; i < conditions.size(); i++) {
      buf.append(" WHEN ").append(conditions.get(i)).append(" THEN ").append(results.get(i));
    }
    if (elseResult != null) {
      buf.append(" ELSE ").append(elseResult);
    }
    return buf.append(" END").toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
