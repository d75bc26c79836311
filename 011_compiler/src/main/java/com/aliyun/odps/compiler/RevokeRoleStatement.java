/*
 * Holds a REVOKE of one or more roles from one or more principals, and can split itself into one
 * statement per principal.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

public class RevokeRoleStatement extends AuthorizationStatement {
  SyntaxTreeNodeList<Identifier> roleNames;
  SyntaxTreeNodeList<PrivilegePrincipal> principals;

  public RevokeRoleStatement(ParseTreeInfo pt,
                             SyntaxTreeNodeList<Identifier> roleNames,
                             SyntaxTreeNodeList<PrivilegePrincipal> pri) {
    super(pt);
    this.roleNames = roleNames;
    this.principals = pri;
  }

  @Override
  public String toString() {
    // One REVOKE statement per principal, separated by newlines
    StringBuilder sb = new StringBuilder();
    // Prints one statement per principal using the principal's identifier name. With role r and
    // principals p1 and p2 this gives REVOKE r FROM p1;, a newline, then REVOKE r FROM p2;.
    for (int i = 0; i < principals.size(); i++) {
      if (i > 0) {
        sb.append("\n");
      }
      sb.append("REVOKE ");
      appendList(sb, roleNames, ", ");
      sb.append(" FROM ").append(principals.get(i).getName().name).append(";");
    }
    return sb.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public List<Statement> flatten() {
    // Uses the same rule as the privilege revoke: null for a single principal, otherwise one
    // statement per principal, each holding the same roleNames list.
    if (principals.size() > 1) {
      List<Statement> result = new ArrayList<Statement>(principals.size());
      for (PrivilegePrincipal principal : principals) {
        result.add(new RevokeRoleStatement(this.pt, roleNames,
                new SyntaxTreeNodeList<>(principal)));
      }
      return result;
    }
    return null;
  }
}
