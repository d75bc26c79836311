/*
 * Holds role management statements: create, drop, describe, list, show principals, and setting or
 * unsetting privilege properties. Each has an optional role name, comment and property list. Only
 * the second constructor sets the property list. toString maps type to a keyword prefix, then
 * appends whichever optional parts are non-null.
 */
package com.aliyun.odps.compiler;

/**
 <pre>{@code
 attrStmt
 : 'CREATE' 'ROLE' roleName
 | 'DROP' 'ROLE' roleName
 | 'DESC' 'ROLE' roleName
 | ('MODIFY' | 'ALTER') 'ROLE' roleName 'SET' 'PRIVILEGEPROPERTIES' '(' propertyList ')'
 | ('MODIFY' | 'ALTER') 'ROLE' roleName 'UNSET' 'PRIVILEGEPROPERTIES' '(' propertyList ')'
 | 'SHOW' 'PRINCIPALS' rolename
 | 'LIST' 'ROLE'
 }</pre>
 */
public class RoleOperationStatement extends AuthorizationStatement {

  public enum Type {
    CREATE,
    DROP,
    DESCRIBE,
    LIST,
    SHOWPRINCIPAL,
    SETPROPS,
    UNSETPROPS
  }

  public RoleOperationStatement(ParseTreeInfo pt, Type type,
                                Identifier roleName, StringLiteral comment) {
    super(pt);
    this.type = type;
    this.roleName = roleName;
    this.comment = comment;
  }

  public RoleOperationStatement(ParseTreeInfo pt, Type type,
                                Identifier roleName, StringLiteral comment,
                                SyntaxTreeNodeList<KeyValueProperty> props) {
    super(pt);
    this.type = type;
    this.roleName = roleName;
    this.comment = comment;
    this.props = props;
  }

  Type type;
  Identifier roleName;
  StringLiteral comment;
  SyntaxTreeNodeList<KeyValueProperty> props;

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    switch (this.type) {
      case CREATE:
        stringBuilder.append("CREATE ROLE");
        break;
      case DROP:
        stringBuilder.append("DROP ROLE");
        break;
      case DESCRIBE:
        stringBuilder.append("DESC ROLE");
        break;
      case SHOWPRINCIPAL:
        stringBuilder.append("SHOW PRINCIPALS");
        break;
      case SETPROPS:
      case UNSETPROPS:
        stringBuilder.append("ALTER ROLE");
        break;
      // LIST is the only type that reaches default, and it prints LIST ROLES.
      default:
        stringBuilder.append("LIST ROLES");
    }

    // Parts are added when present, whatever the type, so a comment passed in is printed for any
    // type.
    if (roleName != null) {
      stringBuilder.append(" ").append(roleName);
    }
    if (comment != null) {
      stringBuilder.append(" COMMENT ").append(comment);
    }

    if (props != null) {
      // The SET or UNSET keyword depends only on type. UNSETPROPS on role r with one property
      // printed as k gives ALTER ROLE r UNSET PRIVILEGEPROPERTIES (k);, and any other type that
      // has properties prints SET.
      stringBuilder.append(type == Type.UNSETPROPS ?
              " UNSET PRIVILEGEPROPERTIES (" : " SET PRIVILEGEPROPERTIES (");
      appendList(stringBuilder, props, ", ");
      stringBuilder.append(")");
    }

    stringBuilder.append(";");
    return stringBuilder.toString();
  }
}
