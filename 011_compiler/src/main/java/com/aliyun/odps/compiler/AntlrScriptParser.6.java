package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.parser.OdpsParserEx;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.SyntaxTree;

/**
 * ANTLR4 based parser for ODPS.
 */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

  /**
   * This field can be replaced by parsePolicyProperties while a statement is being parsed.
   */
  Logger logger;

  @Override
  public void exitUninstallPackage(OdpsParser.UninstallPackageContext ctx) {
    QualifiedName packageName = ast(ctx.pkg);
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.privilegeProperties());
    setAst(ctx, PackageOperationStatement.uninstall(pt(ctx), packageName, properties));
  }

  @Override
  public void exitAllowPackage(OdpsParser.AllowPackageContext ctx) {
    QualifiedName packageName = ast(ctx.packageName());
    // When no project is given, the wildcard "*" is used, placed at the st token.
    Identifier projectName = ctx.pj != null ? ast(ctx.pj.identifier())
                                         : new Identifier(pt(ctx.st), "*");
    BigintLiteral label = astOrNull(ctx.label());
    BigintLiteral expire = getBigint(ctx.Number());
    SyntaxTreeNodeList<Privilege> privileges = astOrNull(ctx.privilege());
    setAst(ctx,
           PackageOperationStatement.allow(pt(ctx),
                                           packageName,
                                           projectName,
                                           privileges,
                                           label,
                                           expire));
  }

  @Override
  public void exitDisallowPackage(OdpsParser.DisallowPackageContext ctx) {
    QualifiedName packageName = ast(ctx.packageName());
    Identifier projectName = astOrNull(ctx.projectName());
    // When the project is absent, it falls back to the same "*" wildcard as for allow.
    if (projectName == null) {
      projectName = new Identifier(pt(ctx.st), "*");
    }
    setAst(ctx, PackageOperationStatement.disallow(pt(ctx), packageName, projectName));
  }

  @Override
  public void exitShowAcl(OdpsParser.ShowAclContext ctx) {
    Identifier object = ast(ctx.privilegeObjectName());
    PrivilegeObject.ObjectType objectType = parseObjectType(ctx.privilegeObjectType());
    setAst(ctx, new ShowPrivilegeStatusStatement(pt(ctx),
                                                 ShowPrivilegeStatusStatement.Type.SHOW_ACL,
                                                 null,
                                                 new PrivilegeObject(pt(ctx),
                                                                     objectType,
                                                                     object,
                                                                     null),
                                                 null));
  }

  @Override
  public void exitListRoles(OdpsParser.ListRolesContext ctx) {
    setAst(ctx, new RoleOperationStatement(pt(ctx), RoleOperationStatement.Type.LIST, null, null));
  }

  @Override
  public void exitCreateRoleStatement(OdpsParser.CreateRoleStatementContext ctx) {
    Identifier name = ast(ctx.role);
    StringLiteral comment = astOrNull(ctx.comment);
    setAst(ctx,
           new RoleOperationStatement(pt(ctx),
                                      RoleOperationStatement.Type.CREATE,
                                      name,
                                      comment));
  }

  @Override
  public void exitDropRoleStatement(OdpsParser.DropRoleStatementContext ctx) {
    Identifier name = ast(ctx.roleName());
    setAst(ctx,
           new RoleOperationStatement(pt(ctx),
                                      RoleOperationStatement.Type.DROP,
                                      name,
                                      null));
  }

  @Override
  public void exitGrantRole(OdpsParser.GrantRoleContext ctx) {
    if (ctx.withAdminOption() != null) {
      unsupported(ctx, "WITH ADMIN OPTION");
    }

    SyntaxTreeNodeList<Identifier> roleNames = ast(ctx.roleName());
    SyntaxTreeNodeList<PrivilegePrincipal> privPrincipal = ast(ctx.principalSpecification());
    // Any principal of type ROLE is reported as unsupported.
    for (PrivilegePrincipal pri : privPrincipal) {
      if (pri.getType() == PrivilegePrincipal.PrincipalType.ROLE) {
        unsupported(ctx, "GRANT ROLE to ROLE");
      }
    }
    setAst(ctx, new GrantRoleStatement(pt(ctx), roleNames, privPrincipal));
  }

  @Override
  public void exitRevokeRole(OdpsParser.RevokeRoleContext ctx) {
    if (ctx.adminOptionFor() != null) {
      unsupported(ctx, "ADMIN OPTION FOR");
    }

    SyntaxTreeNodeList<Identifier> roleNames = ast(ctx.roleName());
    SyntaxTreeNodeList<PrivilegePrincipal> privPrincipal = ast(ctx.principalSpecification());
    for (PrivilegePrincipal pri : privPrincipal) {
      if (pri.getType() == PrivilegePrincipal.PrincipalType.ROLE) {
        unsupported(ctx, "REVOKE ROLE from ROLE");
      }
    }
    setAst(ctx, new RevokeRoleStatement(pt(ctx), roleNames, privPrincipal));
  }

  @Override
  public void exitPutPolicy(OdpsParser.PutPolicyContext ctx) {
    StringLiteral filePath = ast(ctx.filePath());
    Identifier roleName = astOrNull(ctx.roleName());
    setAst(ctx,
           new PolicyManagementStatement(pt(ctx),
                                         PolicyManagementStatement.Type.PUT,
                                         filePath,
                                         roleName));
  }

  @Override
  public void exitGetPolicy(OdpsParser.GetPolicyContext ctx) {
    Identifier roleName = astOrNull(ctx.roleName());
    setAst(ctx,
           new PolicyManagementStatement(pt(ctx),
                                         PolicyManagementStatement.Type.GET,
                                         null,
                                         roleName));
  }

  @Override
  public void exitGrantLabel(OdpsParser.GrantLabelContext ctx) {
    // Label grants carry a label and an optional expiry. The revoke form passes null for both.
    BigintLiteral label = ast(ctx.label());
    Identifier table = ast(ctx.tabName);
    SyntaxTreeNodeList<Identifier> columns = astOrNull(ctx.columnNameList());
    PrivilegePrincipal user = ast(ctx.p);
    BigintLiteral exp = getBigint(ctx.Number());
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.props);
    setAst(ctx, new LabelManagementStatement(
        pt(ctx),
        LabelManagementStatement.Type.GRANT,
        label,
        table,
        columns,
        user,
        exp,
        properties
    ));
  }

  @Override
  public void exitRevokeLabel(OdpsParser.RevokeLabelContext ctx) {
    Identifier table = ast(ctx.tabName);
    SyntaxTreeNodeList<Identifier> columns = astOrNull(ctx.columnNameList());
    PrivilegePrincipal user = ast(ctx.p);
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.props);
    setAst(ctx, new LabelManagementStatement(
        pt(ctx),
        LabelManagementStatement.Type.REVOKE,
        null,
        table,
        columns,
        user,
        null,
        properties
    ));
  }

  @Override
  public void exitClearExpiredGrants(OdpsParser.ClearExpiredGrantsContext ctx) {
    setAst(ctx, new LabelManagementStatement(
        pt(ctx),
        LabelManagementStatement.Type.CLEAR
    ));
  }

  @Override
  public void exitShowLabel(OdpsParser.ShowLabelContext ctx) {
    // The forTable form triggers only a warning. Parsing continues with the same fields.
    if (ctx.forTable != null) {
      warning(ctx.forTable, "for.table.name");
    }
    Identifier table = astOrNull(ctx.tabName);
    BigintLiteral label = astOrNull(ctx.label());
    PrivilegePrincipal user = astOrNull(ctx.p);
    SyntaxTreeNodeList<KeyValueProperty> props = astOrNull(ctx.props);
    setAst(ctx, new LabelManagementStatement(
        pt(ctx),
        LabelManagementStatement.Type.SHOW,
        label,
        table,
        null,
        user,
        null,
        props
    ));
  }

  @Override
  public void exitFilePath(OdpsParser.FilePathContext ctx) {
    if (ctx.stringLiteral() != null) {
      setAst(ctx, ast(ctx.stringLiteral()));
    } else {
      // When the path is not a string literal, the children's texts are joined with no separator.
      // A child list can be null, which gives an empty path.
      StringBuilder sb = new StringBuilder();
      if (ctx.children != null) {
        for (ParseTree pt : ctx.children) {
          sb.append(pt.getText());
        }
      }
      setAst(ctx, new StringLiteral(pt(ctx), sb.toString()));
    }
  }

  @Override
  public void exitGrantPrivileges(OdpsParser.GrantPrivilegesContext ctx) {
    if (ctx.withGrantOption() != null) {
      unsupported(ctx, "WITH GRANT OPTION");
    }

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    PrivilegeObject privObject = ast(ctx.privilegeObject());
    for (Privilege priv : privileges) {
      // A privilege that does not apply to the object's type is logged as an error, but the
      // statement is still built.
      if (!priv.type.objectTypes.contains(privObject.type)) {
        logger.log(new ParseError(priv.pt, "invalid.privilege.type", priv.type.name(),
                                  privObject.type.name()));
      }
    }
    SyntaxTreeNodeList<PrivilegePrincipal> principals = ast(ctx.principalSpecification());
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.privilegeProperties());
    Expression exp = parsePolicyProperties(properties);

    GrantPrivilegesStatement stmt = new GrantPrivilegesStatement(pt(ctx), false, privileges, privObject,
                                 principals, properties);
    if (exp != null) {
      stmt.setTag("policy_conditions", exp);
    }
    setAst(ctx, stmt);
  }

  private Expression parsePolicyProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    if (properties == null) {
      return null;
    }

    StringLiteral conditions = null;
    for (KeyValueProperty property : properties) {
      // Only the "conditions" key is used and all other keys are ignored. If the key is repeated,
      // the last value wins.
      switch (property.getKey().value) {
        case "conditions":
          conditions = property.getValue();
          break;
        default:
          break;
      }
    }

    if (conditions != null) {
      // The shared logger field is replaced by a ProxyLogger that wraps the current one, built
      // with the position of the conditions literal and the "illegal.condition.format" key. Every
      // later call through this listener's logger goes through this wrapper, including calls made
      // after the conditions are parsed.
      logger = new TypeChecker.ProxyLogger(
          logger, conditions.pos(), "ParseError", "illegal.condition.format", "conditions");
      // The conditions text is parsed by a new parser and walked with this same listener, so
      // exitPolicyCondition, exitPolicyConditionOp, exitPolicyKey and exitPolicyValue store their
      // nodes here. The walk must run before ast() reads the result.
      OdpsParserEx parser = getParser(new ANTLRInputStream(conditions.value));
      OdpsParser.PolicyConditionContext policyConditionContext = parser.policyCondition();
      new ParseTreeWalker().walk(this, policyConditionContext);
      Expression exp = ast(policyConditionContext);
      return exp;
    }

    return null;
  }

  @Override
  public void exitPolicyCondition(OdpsParser.PolicyConditionContext ctx) {
    Expression lhs = ast(ctx.op);
    // Without an AND token the single operand is passed through unchanged. With one, the two sides
    // are joined by an AND operator placed at that token.
    if (ctx.and == null) {
      setAst(ctx, lhs);
      return;
    }

    Expression rhs = ast(ctx.rhs);
    setAst(ctx, new BinaryExpression(pt(ctx), lhs, rhs,
                                     new Operator(pt(ctx.and), OperatorType.AND)));
  }

  @Override
  public void exitPolicyConditionOp(OdpsParser.PolicyConditionOpContext ctx) {
    PolicyKey key = astOrNull(ctx.key);
    SyntaxTreeNodeList<Expression> expr = ast(ctx.val);

    // IN is handled before the comparison operators and keeps the whole value list. A NOT here
    // wraps the IN expression instead of choosing a different operator.
    if (ctx.in != null) {
      Expression in = new InExpression(key, expr);
      if (ctx.not != null) {
        in = new UnaryExpression(in, new Operator(pt(ctx.not), OperatorType.NOT));
      }
      setAst(ctx, in);
      return;
    }

    Operator op;
    if (ctx.eq != null) {
      op = new Operator(pt(ctx.eq), OperatorType.EQUAL);
    } else if (ctx.ne != null) {
      op = new Operator(pt(ctx.ne), OperatorType.NE);
    } else if (ctx.like != null && ctx.not != null) {
      op = new Operator(pt(ctx.not), OperatorType.NOT_LIKE);
    } else if (ctx.like != null) {
      op = new Operator(pt(ctx.like), OperatorType.LIKE);
    } else if (ctx.lt != null) {
      op = new Operator(pt(ctx.lt), OperatorType.LT);
    } else if (ctx.le != null) {
      op = new Operator(pt(ctx.le), OperatorType.LE);
    } else if (ctx.gt != null) {
      op = new Operator(pt(ctx.gt), OperatorType.GT);
    } else {
      op = new Operator(pt(ctx.ge), OperatorType.GE);
    }

    // Comparison operators expect exactly one value. This is only checked when assertions are
    // enabled, and otherwise only the first value is used.
    assert expr.size() == 1;
    setAst(ctx, new BinaryExpression(pt(ctx), key, expr.get(0), op));
  }

  @Override
  public void exitPolicyKey(OdpsParser.PolicyKeyContext ctx) {
    Identifier fn = astOrNull(ctx.lower);
    Identifier prefix = astOrNull(ctx.prefix);
    Identifier key = ast(ctx.key);
    setAst(ctx, new PolicyKey(pt(ctx), fn, prefix, key));
  }

  @Override
  public void exitPolicyValue(OdpsParser.PolicyValueContext ctx) {
    if (ctx.str != null) {
      setAst(ctx, ast(ctx.str));
    } else {
      setAst(ctx, new StringLiteral(pt(ctx), ctx.getText()));
    }
  }

  @Override
  public void exitGrantSuperPrivilege(OdpsParser.GrantSuperPrivilegeContext ctx) {

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    Identifier user = astOrNull(ctx.user());
    PrivilegePrincipal principal;
    // A super privilege targets exactly one principal: a USER if a user is present, otherwise a
    // GROUP. The object and properties are null, and the flag is true.
    if (user != null) {
      principal = new PrivilegePrincipal(user.pt, PrivilegePrincipal.PrincipalType.USER, user);
    } else {
      Identifier group = ast(ctx.principalIdentifier());
      principal = new PrivilegePrincipal(group.pt, PrivilegePrincipal.PrincipalType.GROUP, group);
    }

    SyntaxTreeNodeList<PrivilegePrincipal> principals = new SyntaxTreeNodeList<>(principal);

    setAst(ctx, new GrantPrivilegesStatement(pt(ctx), true, privileges, null, principals, null));
  }

  @Override
  public void exitRevokePrivileges(OdpsParser.RevokePrivilegesContext ctx) {
    if (ctx.grantOptionFor() != null) {
      unsupported(ctx, "GRANT OPTION FOR");
    }

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    PrivilegeObject privObject = ast(ctx.privilegeObject());
    // Same check as for grants: a mismatch between privilege and object type is logged, and
    // building continues.
    for (Privilege priv : privileges) {
      if (!priv.type.objectTypes.contains(privObject.type)) {
        logger.log(new ParseError(priv.pt, "invalid.privilege.type", priv.type.name(),
                                  privObject.type.name()));
      }
    }
    SyntaxTreeNodeList<PrivilegePrincipal> privPrincipal = ast(ctx.principalSpecification());
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.privilegeProperties());
    Expression exp = parsePolicyProperties(properties);
    RevokePrivilegesStatement stmt = new RevokePrivilegesStatement(pt(ctx), false, privileges, privObject,
                                 privPrincipal, properties);

    // The tag is always set here, even when there are no conditions, in which case it holds null.
    // The grant path sets it only for a non-null expression.
    stmt.setTag("policy_conditions", exp);
    setAst(ctx, stmt);
  }

  @Override
  public void exitRevokeSuperPrivilege(OdpsParser.RevokeSuperPrivilegeContext ctx) {

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    Identifier user = astOrNull(ctx.user());
    PrivilegePrincipal principal;
    // Same principal choice as for super grants: USER when a user is given, otherwise GROUP,
    // wrapped in a one-element list.
    if (user != null) {
      principal = new PrivilegePrincipal(user.pt, PrivilegePrincipal.PrincipalType.USER, user);
    } else {
      Identifier group = ast(ctx.principalIdentifier());
      principal = new PrivilegePrincipal(group.pt, PrivilegePrincipal.PrincipalType.GROUP, group);
    }

    SyntaxTreeNodeList<PrivilegePrincipal> principals = new SyntaxTreeNodeList<>(principal);

    setAst(ctx, new RevokePrivilegesStatement(pt(ctx), true, privileges, null, principals, null));
  }

  @Override
  public void exitShowGrants(OdpsParser.ShowGrantsContext ctx) {
    PrivilegePrincipal privPrincipal = astOrNull(ctx.principalName());
    PrivilegeObject object = astOrNull(ctx.privilegeObject());
    // SHOW GRANTS can name only a type. This creates an object with a null name.
    if (object == null && ctx.privilegeObjectType() != null) {
      PrivilegeObject.ObjectType type =
          parseObjectType(ctx.privilegeObjectType());
      object = new PrivilegeObject(pt(ctx.privilegeObjectType()), type, null, null);
    }
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.privilegeProperties());
    setAst(ctx, new ShowPrivilegeStatusStatement(pt(ctx),
                                                 ShowPrivilegeStatusStatement.Type.SHOW_GRANTS,
                                                 privPrincipal,
                                                 object,
                                                 properties));
  }

  @Override
  public void exitShowItems(OdpsParser.ShowItemsContext ctx) {
    QualifiedName packageName = astOrNull(ctx.pkg);
    if (packageName != null) {
      SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.privilegeProperties());
      setAst(ctx, PackageOperationStatement.listItems(pt(ctx), packageName, properties));
    } else {
      Identifier projectName = astOrNull(ctx.prj);
      PrivilegeObject.ObjectType objectType =
          parseObjectType(ctx.privilegeObjectType());
      // Without a package name, the listing is by project. The object is present only when a type
      // was given, and it has no source position.
      setAst(ctx, PackageOperationStatement.listItems(pt(ctx),
                                                      projectName,
                                                      objectType == null
                                                          ? null
                                                          : new PrivilegeObject(Token.EOF,
                                                                                objectType,
                                                                                null,
                                                                                null)));
    }
  }

  @Override
  public void exitShowRoleGrants(OdpsParser.ShowRoleGrantsContext ctx) {
    PrivilegePrincipal privPrincipal = ast(ctx.principalName());
    // SHOW GRANT for a role principal is reported as unsupported. Only the principal's name is
    // passed on.
    if (privPrincipal.getType() == PrivilegePrincipal.PrincipalType.ROLE) {
      unsupported(ctx, "grant role to role");
    }
    setAst(ctx,
           new UserOperationStatement(pt(ctx),
                                      UserOperationStatement.Type.SHOWROLE,
                                      privPrincipal.getName(),
                                      null));
  }

  @Override
  public void exitShowRoles(OdpsParser.ShowRolesContext ctx) {
    // This builds the same LIST statement as exitListRoles.
    setAst(ctx, new RoleOperationStatement(pt(ctx), RoleOperationStatement.Type.LIST, null, null));
  }

  @Override
  public void exitShowRolePrincipals(OdpsParser.ShowRolePrincipalsContext ctx) {
    Identifier roleName = ast(ctx.roleName());
    setAst(ctx,
           new RoleOperationStatement(pt(ctx),
                                      RoleOperationStatement.Type.SHOWPRINCIPAL,
                                      roleName,
                                      null));
  }

  @Override
  public void exitUser(OdpsParser.UserContext ctx) {
    getIdentifierWithoutWhitespaces(ctx);
  }

  @Override
  public void exitRoleName(OdpsParser.RoleNameContext ctx) {
    setAst(ctx, ast(ctx.identifier()));
  }

  @Override
  public void exitPrincipalSpecification(OdpsParser.PrincipalSpecificationContext ctx) {
    SyntaxTreeNodeList<PrivilegePrincipal> principals = ast(ctx.principalName());
    setAst(ctx, principals);
  }

  @Override
  public void exitPrincipalName(OdpsParser.PrincipalNameContext ctx) {
    // A principal node with no children cannot yield a principal.
    if (ctx.children == null) {
      throw new MissingAstPartException();
    }
    // A single child is a bare name and is treated as a USER principal.
    if (ctx.children.size() == 1) {
      Identifier identifier = ast((SyntaxTree) ctx.children.get(0));
      setAst(ctx, new PrivilegePrincipal(pt(ctx),
                                         PrivilegePrincipal.PrincipalType.USER, identifier));
      return;
    }

    // With two children, the first child's text, uppercased, must match a PrincipalType constant,
    // for example "role" becomes ROLE. Enum.valueOf throws IllegalArgumentException for any other
    // text, and this exception is not caught here.
    PrivilegePrincipal.PrincipalType type =
        PrivilegePrincipal.PrincipalType.valueOf(ctx.children.get(0).getText().toUpperCase());
    Identifier identifier = ast((SyntaxTree) ctx.children.get(1));
    setAst(ctx, new PrivilegePrincipal(pt(ctx), type, identifier));
  }

  @Override
  public void exitPrincipalIdentifier(OdpsParser.PrincipalIdentifierContext ctx) {
    setAst(ctx, ast(ctx.id));
  }

  @Override
  public void exitPrivilege(OdpsParser.PrivilegeContext ctx) {
    if (ctx.columnNameList() != null) {
      unsupported(ctx, "column name in privilege type");
    }

    // ALL is the fallback when the text names no enum constant. An unknown privilege type is
    // logged and then still checked and built as ALL.
    Privilege.PrivilegeType type = Privilege.PrivilegeType.ALL;
    try {
      type = Privilege.PrivilegeType.valueOf(ctx.privilegeType().getText().toUpperCase());
    } catch (IllegalArgumentException ex) {
      logger.log(new ParseError(pt(ctx.privilegeType()), "unsupported.enum", "privilege type",
                                ctx.privilegeType().getText()));
    }
    if (!type.enabled) {
      unsupported(ctx, type.name());
    }
    setAst(ctx, new Privilege(pt(ctx), type));
  }

  @Override
  public void exitPrivilegeObject(OdpsParser.PrivilegeObjectContext ctx) {
    if (ctx.parts != null) {
      unsupported(ctx.partitionSpec(), "partition level privileges");
    }
    Identifier name = astOrNull(ctx.privilegeObjectName());
    if (name == null) {
      TableNameRef table = ast(ctx.tableName());
      if (ctx.partitionSpec() != null) {
        unsupported(ctx.partitionSpec(), "partition level privileges");
      }
      // When no object name is given, the name comes from the table reference.
      name = table.getName().getName();
    }
    if (name == null) {
      throw new MissingAstPartException();
    }

    PrivilegeObject.ObjectType type =
        parseObjectType(ctx.privilegeObjectType());

    // SERVER and URI objects are reported and then rejected outright, so no PrivilegeObject is
    // built for them.
    if (type == PrivilegeObject.ObjectType.URI || type == PrivilegeObject.ObjectType
        .SERVER) {
      unsupported(ctx, "object type SERVER|URI");
      throw new MissingAstPartException();
    }

    setAst(ctx, new PrivilegeObject(pt(ctx),
                                    type,
                                    name,
                                    astOrNull(ctx.cols)));
  }

}
