/*
 * Syntax-tree node for a join of two table expressions, written either with a join keyword or
 * implicitly with a comma. The superclass holds the two operands; this class owns child slots 2 to
 * 4 for an ON condition, a user-defined join and a USING column list. The join token and the
 * implicit and natural flags are plain fields. toString builds the SQL text from whichever of
 * these parts are set.
 */
package com.aliyun.odps.compiler;

public class Join extends BinaryTableExpression {
  protected static final int CHILD_COUNT = 5;

  private JoinToken joinToken;
  private boolean implicit;
  private Expression condition;
  private UserDefinedJoin userDefinedJoin;
  private boolean natural;
  private SyntaxTreeNodeList<Identifier> usingCols;

  public Join(ParseTreeInfo pt, TableExpression lhs, TableExpression rhs, JoinToken joinToken, boolean implicit, Expression condition, UserDefinedJoin userDefinedJoin, boolean natural, SyntaxTreeNodeList<Identifier> usingCols) {
    super(pt, lhs, rhs);
    this.joinToken = joinToken;
    this.implicit = implicit;
    setCondition(condition);
    setUserDefinedJoin(userDefinedJoin);
    this.natural = natural;
    setUsingCols(usingCols);
  }

  public JoinToken getJoinToken() {
    return joinToken;
  }

  public boolean isImplicit() {
    return implicit;
  }

  public Expression getCondition() {
    return condition;
  }

  public void setCondition(Expression condition) {
    setChild(2, condition);
  }

  public UserDefinedJoin getUserDefinedJoin() {
    return userDefinedJoin;
  }

  public void setUserDefinedJoin(UserDefinedJoin userDefinedJoin) {
    setChild(3, userDefinedJoin);
  }

  public boolean isNatural() {
    return natural;
  }

  public SyntaxTreeNodeList<Identifier> getUsingCols() {
    return usingCols;
  }

  public void setUsingCols(SyntaxTreeNodeList<Identifier> usingCols) {
    setChild(4, usingCols);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 2:
        condition = replaceChild(id, condition, child);
        break;
      case 3:
        userDefinedJoin = replaceChild(id, userDefinedJoin, child);
        break;
      case 4:
        usingCols = replaceChild(id, usingCols, child);
        break;
      // Ids 0 and 1, the operands, are handled by the superclass.
      default:
        super.setChild(id, child);
    }
  }

  public void setJoinType(JoinType joinType) {
    // The token's fields are final, so a new token is built; it keeps the old keyword's position
    // and changes only the type.
    this.joinToken = new JoinToken(joinToken.pt, joinType);
  }

  public JoinType getJoinType() {
    return joinToken.getType();
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder().append(getLHS());
    // A comma join prints only the two operands; the keyword, NATURAL, the condition and USING are
    // not printed even if set.
    if (implicit) {
      return buf.append(", ").append(getRHS()).toString();
    }
    // A natural left outer join of a and b prints a NATURAL LEFT OUTER JOIN b; without NATURAL a
    // single space stands before the keyword.
    buf.append(natural ? " NATURAL " : " ").append(joinToken).append(' ').append(getRHS());
    if (condition != null) {
      buf.append(" ON ").append(condition);
    }
    // ON and USING are appended independently, so if both are set both appear, ON first.
    if (usingCols != null) {
      appendList(buf.append(" USING ("), usingCols, ", ").append(')');
    }
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
