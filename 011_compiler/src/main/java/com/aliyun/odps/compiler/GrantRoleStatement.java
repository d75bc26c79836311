/*
 * A GRANT statement giving one or more roles to principals; the role names and principals are
 * child slots 0 and 1.
 */
package com.aliyun.odps.compiler;

public class GrantRoleStatement extends AuthorizationStatement {
  protected static final int CHILD_COUNT = 2;

  private SyntaxTreeNodeList<Identifier> roleNames;
  private SyntaxTreeNodeList<PrivilegePrincipal> principals;

  public GrantRoleStatement(ParseTreeInfo pt, SyntaxTreeNodeList<Identifier> roleNames, SyntaxTreeNodeList<PrivilegePrincipal> principals) {
    super(pt);
    setRoleNames(roleNames);
    setPrincipals(principals);
  }

  public SyntaxTreeNodeList<Identifier> getRoleNames() {
    return roleNames;
  }

  public void setRoleNames(SyntaxTreeNodeList<Identifier> roleNames) {
    setChild(0, roleNames);
  }

  public SyntaxTreeNodeList<PrivilegePrincipal> getPrincipals() {
    return principals;
  }

  public void setPrincipals(SyntaxTreeNodeList<PrivilegePrincipal> principals) {
    setChild(1, principals);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Slot 0 holds the role names and slot 1 the principals; other ids go to
    // AuthorizationStatement.
    switch (id) {
      case 0:
        roleNames = replaceChild(id, roleNames, child);
        break;
      case 1:
        principals = replaceChild(id, principals, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Both lists are joined with commas. For example, roles r1 and r2 granted to u print as GRANT
    // r1, r2 TO u;.
    return "GRANT " + list2Str(roleNames, ", ") + " TO " + list2Str(principals, ", ") + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
