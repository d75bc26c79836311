package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import org.antlr.v4.runtime.misc.Interval;

/**
 * The unchecked warnings come from casting ast(...) results to generic SyntaxTreeNodeList types
 * throughout this class.
 */
@SuppressWarnings({"unchecked", "PrimitiveArrayArgumentToVariableArgMethod"})
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {
    Logger logger;

    private Statement handleAlterTableRename(OdpsParser.AlterStatementContext ctx,
                                             OdpsParser.AlterStatementSuffixRenameContext rename) {
        Identifier toName = (Identifier) ast(rename.identifier());
        TableNameRef fromName = (TableNameRef) ast(ctx.tableName());
        return new AlterTableRename(pt(ctx), fromName, toName);
    }

    Statement handleAlterTableAddPartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixAddPartitionsContext addPartition) {
        // An ADD PARTITION with no partition elements has no partition to add, so tree building
        // stops.
        if (addPartition.elem.size() == 0) {
            throw new MissingAstPartException();
        }
        SyntaxTreeNodeList<PartitionWithLocation> partitionSpecs =
                new SyntaxTreeNodeList<PartitionWithLocation>();
        for (OdpsParser.AlterStatementSuffixAddPartitionsElementContext elem : addPartition.elem) {
            // Each added partition keeps its own spec position. The location is optional and stays
            // null when it is absent.
            partitionSpecs.add(
                    new PartitionWithLocation(
                            pt(elem.spec),
                            (SyntaxTreeNodeList<PartitionExpression>) ast(elem.spec),
                            (StringLiteral) astOrNull(elem.location)
                    )
            );
        }
        TableNameRef table = (TableNameRef) ast(ctx.tableName());

        boolean checkExits = (addPartition.ifNotExists() != null);

        return new AlterTablePartition(pt(ctx), table, false, checkExits, false, partitionSpecs);
    }

    // Only '=' comparisons become partition expressions. Any other operator is reported as
    // unsupported and skipped, so a spec whose values all use other operators yields an empty
    // list.
    Statement handleAlterTableDropPartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixDropPartitionsContext dropPartition) {
        // Same rule as for add: at least one partition spec must be present.
        if (dropPartition.elem.size() == 0) {
            throw new MissingAstPartException();
        }
        SyntaxTreeNodeList<PartitionWithLocation> partitionSpecs =
                new SyntaxTreeNodeList<PartitionWithLocation>();
        for (OdpsParser.DropPartitionSpecContext elem : dropPartition.elem) {
            SyntaxTreeNodeList<PartitionExpression> partitions =
                    new SyntaxTreeNodeList<PartitionExpression>();
            for (OdpsParser.DropPartitionValContext dropVal : elem.dropVal) {
                if (dropVal.op.EQUAL() == null) {
                    unsupported(ctx,
                            "ALTER TABLE DROP PARTITION(col " + dropVal.op.getText() + "'value')");
                    // Skipping here keeps a non-equality value out of the partition list instead
                    // of turning it into an equality.
                    continue;
                }
                Identifier col = (Identifier) ast(dropVal.col);
                Expression val = (Expression) ast(dropVal.val);
                PartitionExpression exp = new PartitionExpression(col, val);
                partitions.add(exp);
            }
            // Drop specs never carry a location. The position comes from the built list, not from
            // the spec context.
            partitionSpecs.add(new PartitionWithLocation(partitions.pt, partitions, null));
        }
        TableNameRef table = (TableNameRef) ast(ctx.tableName());

        boolean checkExits = (dropPartition.ifExists() != null);
        boolean purge = (dropPartition.purge != null);
        // The flag order is drop, checkExits, purge. For a drop, checkExits means IF EXISTS. For
        // an add, it means IF NOT EXISTS.
        return new AlterTablePartition(pt(ctx), table, true, checkExits, purge, partitionSpecs);
    }

    Statement handleAlterTableAddColumns(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixAddColContext addCol) {
        // Hive-style RESTRICT/CASCADE and REPLACE COLUMNS are reported as unsupported. Only ADD
        // COLUMNS maps to a node.
        if (addCol.restrictOrCascade() != null) {
            unsupported(ctx, "ALTER TABLE ... ADD COLUMNS ... RESTRICT|CASCADE");
        }
        if (addCol.KW_REPLACE() != null) {
            unsupported(ctx, "ALTER TABLE ... REPLACE COLUMNS ...");
        }
        TableNameRef table = (TableNameRef) ast(ctx.tableName());
        SyntaxTreeNodeList<NameType> columns =
                (SyntaxTreeNodeList<NameType>) ast(addCol.cols);
        TableTypeDeclaration columnsType = null;
        // The column list may be absent, in which case the statement carries a null type
        // declaration.
        if (columns != null) {
            columnsType = new TableTypeDeclaration(columns.pt, columns);
        }
        return new AlterTableAddColumns(pt(ctx), table, columnsType);
    }

    Statement handleAlterTableSetFileFormat(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixFileFormatContext alterCtx) {
        OdpsParser.FileFormatContext fileFormatCtx = alterCtx.fileFormat();
        // Only the identifier form of the file format is supported. Any explicit input, output,
        // serde or driver class is reported.
        if (fileFormatCtx.inFmt != null
            || fileFormatCtx.outFmt != null
            || fileFormatCtx.serdeCls != null
            || fileFormatCtx.inDriver != null
            || fileFormatCtx.outDriver != null) {
            unsupported(ctx, "ALTER TABLE ... SET INPUTFORMAT ... OUTPUTFORMAT ... SERDE ...");
        }

        TableNameRef table = (TableNameRef) ast(ctx.tableName());
        return new AlterTableSetFileFormat(
                pt(ctx),
                table,
                new TableFileFormat(pt(ctx), (Identifier) ast(fileFormatCtx.identifier())));
    }

    @Override
    public void exitStatisticStatement(OdpsParser.StatisticStatementContext ctx) {
        // ANTLR accessors return null for alternatives that did not match, so at most one of these
        // arguments is non-null.
        setAst(ctx, ast(
                ctx.addRemoveStatisticStatement(),
                ctx.showStatisticStatement(),
                ctx.showStatisticListStatement(),
                ctx.analyzeStatement(),
                ctx.countTableStatement()));
    }

    @Override
    public void exitAddRemoveStatisticStatement(OdpsParser.AddRemoveStatisticStatementContext ctx) {
        // ADD is the default. REMOVE applies whenever the ADD keyword is absent.
        StatisticStatement.Type opType = StatisticStatement.Type.ADD;
        if (ctx.KW_ADD() == null) {
            opType = StatisticStatement.Type.REMOVE;
        }

        TableNameRef table = (TableNameRef) ast(ctx.tab);
        StatisticInfo info = (StatisticInfo) ast(ctx.info);
        setAst(ctx, new StatisticStatement(pt(ctx), opType, table, info));
    }

    @Override
    public void exitStatisticInfo(OdpsParser.StatisticInfoContext ctx) {
        // A statistic without a name cannot be categorised, so the node is not built.
        if (ctx.sName == null) {
            throw new MissingAstPartException();
        }

        // The category name is upper-cased before Enum.valueOf, so the script may use any case. A
        // name with no matching constant makes valueOf throw IllegalArgumentException.
        StatisticInfo.Category cat = StatisticInfo.Category.valueOf(ctx.sName.getText().toUpperCase());
        SyntaxTreeNodeList<ColumnVariableFactor> columns = null;
        // Column names are optional. When present, each one becomes a column reference with a null
        // first argument.
        SyntaxTreeNodeList<Identifier> colIds = (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.identifier());
        if (colIds != null) {
            columns = new SyntaxTreeNodeList<ColumnVariableFactor>(colIds.size());
            for (Identifier colId : colIds) {
                columns.add(new ColumnVariableFactor(null, colId));
            }
        }

        OdpsParser.ExpressionContext expression = ctx.expression();
        Expression filterExp = (Expression) astOrNull(expression);
        if (filterExp != null) {
            // Takes the source text between the expression's first and last token from the input
            // stream. This keeps the original spacing, which getText() on the context would drop
            // because it joins token texts with no separator.
            String text =
                    expression.start.getInputStream().getText(
                            new Interval(
                                    expression.start.getStartIndex(),
                                    expression.stop.getStopIndex()));
            TreeExt.setOriginStatDef(filterExp, text);
        }

        StatisticInfo ast = new StatisticInfo(pt(ctx), cat, columns, filterExp);
        setAst(ctx, ast);
    }

    @Override
    public void exitExpressionList(OdpsParser.ExpressionListContext ctx) {
        setAst(ctx, ast(ctx.expression()));
    }

    @Override
    public void exitCountTableStatement(OdpsParser.CountTableStatementContext ctx) {
        TableNameRef table = (TableNameRef) ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> partitions =
                (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        // Without a partition spec, the statement covers the whole table. The node takes the
        // table's position.
        TablePartition tp = new TablePartition(table.pt, table, partitions);
        setAst(ctx, new CountTableStatement(pt(ctx), tp));
    }

    @Override
    public void exitShowStatisticStatement(OdpsParser.ShowStatisticStatementContext ctx) {
        TableNameRef table = (TableNameRef) ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> par =
                (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        TablePartition tp = new TablePartition(table.pt, table, par);

        SyntaxTreeNodeList<Identifier> columns = null;
        // Null columns means COLUMNS was not written. An empty list means COLUMNS was written
        // without names. Consumers can tell the two apart.
        if (ctx.KW_COLUMNS() != null) {
            if (ctx.columnNameList() == null) {
                columns = new SyntaxTreeNodeList<Identifier>();
            } else {
                columns = (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.columnNameList());
            }
        }

        setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.STATISTIC, tp, columns));
    }

    @Override
    public void exitShowStatisticListStatement(OdpsParser.ShowStatisticListStatementContext ctx) {
        TableNameRef table = (TableNameRef) astOrNull(ctx.tableName());
        // With no table, the listing is not scoped, and the table partition stays null.
        TablePartition tp = table == null ? null : new TablePartition(table.pt, table, null);
        setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.STATISTIC_LIST, tp, null));
    }

    @Override
    public void exitAnalyzeStatement(OdpsParser.AnalyzeStatementContext ctx) {
        // NOSCAN and PARTIALSCAN are reported as unsupported.
        if (ctx.KW_NOSCAN() != null || ctx.KW_PARTIALSCAN() != null) {
            unsupported(ctx, "ANALYZE TABLE ... (NOSCAN | PARTIALSCAN)...");
        }
        boolean forColumns = (ctx.forColumns != null);
        SyntaxTreeNodeList<Identifier> colNames =
                (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.statsColumnName);
        TablePartition table = (TablePartition) ast(ctx.parttype);
        // A delete form ignores the FOR COLUMNS flag and column names, and uses only the deleted
        // column groups.
        if (ctx.del != null) {
            SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>> columns =
                    (SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>>) astOrNull(ctx.cols);
            setAst(ctx, new DeleteStatisticValueStatement(pt(ctx), table, columns));
        } else {
            setAst(ctx, new AnalyzeStatement(pt(ctx), table, forColumns, colNames));
        }
    }

    // A single column name is turned into a one-element list, so callers always get a list.
    @Override
    public void exitColumnNameOrList(OdpsParser.ColumnNameOrListContext ctx) {
        SyntaxTreeNodeList<Identifier> res =
                (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.columnNameList());
        if (res == null) {
            res = new SyntaxTreeNodeList<Identifier>((Identifier) ast(ctx.columnName()));
        }
        setAst(ctx, res);
    }

    @Override
    public void exitResourceManagement(OdpsParser.ResourceManagementContext ctx) {
        setAst(ctx, ast(ctx.addResource(), ctx.dropResource(), ctx.getResource(), ctx.dropOfflineModel()));
    }

    @Override
    public void exitAddResource(OdpsParser.AddResourceContext ctx) {
        boolean withF = false;
        // Only the -f option is accepted, in any case, for example "-F" or "-f". Any other option
        // text is reported, and withF stays false.
        if (ctx.options() != null) {
            if (ctx.options().getText().toUpperCase().equals("-F")) {
                withF = true;
            } else {
                error(ctx.options(), "unsupported.options", ctx.options().getText());
            }
        }

        // The resource type is read from the second child of the rule, so it depends on the type
        // keyword directly following the leading keyword. Its upper-cased text must equal a
        // ResourceType constant, or valueOf throws.
        ResourceManagementStatement.ResourceType type =
                ResourceManagementStatement.ResourceType.valueOf(
                        ctx.getChild(1).getText().toUpperCase());
        StringLiteral path = (StringLiteral) astOrNull(ctx.filePath());
        TableNameRef table = (TableNameRef) astOrNull(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> pe =
                (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        // A partition spec is attached only when a table is named. A spec without a table is
        // dropped here.
        TablePartition tp = table == null ? null : new TablePartition(table.pt, table, pe);
        Identifier alias = (Identifier) astOrNull(ctx.identifier());
        StringLiteral comment = (StringLiteral) astOrNull(ctx.stringLiteral());

        // The argument order is type, path, project, table partition, name or alias, comment,
        // force flag. ADD never sets the project.
        setAst(ctx, new ResourceManagementStatement(
                pt(ctx),
                ResourceManagementStatement.Type.ADD,
                type,
                path,
                null,
                tp,
                alias,
                comment,
                withF));
    }

    @Override
    public void exitDropResource(OdpsParser.DropResourceContext ctx) {
        Identifier resourceName = (Identifier) ast(ctx.resourceId());
        setAst(ctx, new ResourceManagementStatement(
                pt(ctx),
                ResourceManagementStatement.Type.DROP,
                null,
                null,
                null,
                null,
                resourceName,
                null,
                false));
    }

    @Override
    public void exitResourceId(OdpsParser.ResourceIdContext ctx) {
        // getText() joins the rule's token texts with no separator, so a multi-token id comes out
        // as one run-on identifier.
        setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
    }

    @Override
    public void exitGetResource(OdpsParser.GetResourceContext ctx) {
        Identifier project = (Identifier) astOrNull(ctx.identifier());
        Identifier name = (Identifier) ast(ctx.resourceId());
        StringLiteral path = (StringLiteral) ast(ctx.filePath());
        // GET has no resource type. Its path is the mandatory target, and the project is optional.
        setAst(ctx, new ResourceManagementStatement(
                pt(ctx),
                ResourceManagementStatement.Type.GET,
                null,
                path,
                project,
                null,
                name,
                null,
                false));
    }

    @Override
    public void exitDropOfflineModel(OdpsParser.DropOfflineModelContext ctx) {
        Identifier modelName = (Identifier) ast(ctx.identifier());
        boolean checkExists = ctx.ifExists() != null;
        setAst(ctx, new DropOfflineModelStatement(pt(ctx), checkExists, modelName));
    }

    @Override
    public void exitInstanceManagement(OdpsParser.InstanceManagementContext ctx) {
        setAst(ctx, ast(ctx.instanceStatus(), ctx.killInstance()));
    }

    @Override
    public void exitInstanceStatus(OdpsParser.InstanceStatusContext ctx) {
        setAst(ctx, new InstanceManagementStatement(
                pt(ctx),
                InstanceManagementStatement.Type.STATUS,
                (Identifier) ast(ctx.instanceId())));
    }

    @Override
    public void exitInstanceId(OdpsParser.InstanceIdContext ctx) {
        // Uses the same raw-text rule as resource ids.
        setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
    }

    @Override
    public void exitKillInstance(OdpsParser.KillInstanceContext ctx) {
        setAst(ctx, new InstanceManagementStatement(
                pt(ctx),
                InstanceManagementStatement.Type.KILL,
                (Identifier) ast(ctx.instanceId())));
    }

    @Override
    public void exitAuthorizationStatement(OdpsParser.AuthorizationStatementContext ctx) {
        // Role switching and showing the current role are reported here. Neither appears in the
        // alternatives passed to ast below.
        if (ctx.setRole() != null || ctx.showCurrentRole() != null) {
            unsupported(ctx, "Current Role");
        }

        setAst(ctx, ast(
                ctx.addUserStatement(),
                ctx.addGroupStatement(),
                ctx.removeUserStatement(),
                ctx.removeGroupStatement(),
                ctx.addAccountProvider(),
                ctx.removeAccountProvider(),
                ctx.listUsers(),
                ctx.listGroups(),
                ctx.whoami(),
                ctx.showAcl(),
                ctx.listRoles(),
                ctx.removeTrustedProject(),
                ctx.addTrustedProject(),
                ctx.listTrustedProjects(),
                ctx.createRoleStatement(),
                ctx.dropRoleStatement(),
                ctx.grantPrivileges(),
                ctx.revokePrivileges(),
                ctx.grantSuperPrivilege(),
                ctx.revokeSuperPrivilege(),
                ctx.showGrants(),
                ctx.showRoleGrants(),
                ctx.showRolePrincipals(),
                ctx.showRoles(),
                ctx.grantRole(),
                ctx.revokeRole(),
                ctx.putPolicy(),
                ctx.getPolicy(),
                ctx.clearExpiredGrants(),
                ctx.grantLabel(),
                ctx.revokeLabel(),
                ctx.showLabel(),
                ctx.showSecurityConfiguration(),
                ctx.showPackages(),
                ctx.showItems(),
                ctx.createPackage(),
                ctx.deletePackage(),
                ctx.installPackage(),
                ctx.uninstallPackage(),
                ctx.addToPackage(),
                ctx.removeFromPackage(),
                ctx.allowPackage(),
                ctx.disallowPackage()));
    }

    @Override
    public void exitAddUserStatement(OdpsParser.AddUserStatementContext ctx) {
        setAst(ctx,
               new UserOperationStatement(pt(ctx), UserOperationStatement.Type.ADD,
                                          (Identifier)ast(ctx.name),
                                          (StringLiteral)astOrNull(ctx.comment)));
    }

    @Override
    public void exitAddGroupStatement(OdpsParser.AddGroupStatementContext ctx) {
        setAst(ctx,
                new GroupOperationStatement(pt(ctx), GroupOperationStatement.Type.ADD,
                                          (Identifier)ast(ctx.name),
                                          (StringLiteral)astOrNull(ctx.comment), null));
    }

    @Override
    public void exitUserRoleComments(OdpsParser.UserRoleCommentsContext ctx) {
        // Unlike the -f check, this comparison is case-sensitive, so only lower-case "-m" passes.
        if (ctx.options() != null && !ctx.options().getText().equals("-m")) {
            error(ctx.options(), "invalid.format", "option", ctx.options().getText());
        }
        setAst(ctx, ast(ctx.stringLiteral()));
    }

    @Override
    public void exitRemoveUserStatement(OdpsParser.RemoveUserStatementContext ctx) {
        setAst(ctx,
               new UserOperationStatement(pt(ctx), UserOperationStatement.Type.REMOVE,
                                          (Identifier)ast(ctx.user()), null));
    }

    @Override
    public void exitRemoveGroupStatement(OdpsParser.RemoveGroupStatementContext ctx) {
        setAst(ctx,
                new GroupOperationStatement(pt(ctx), GroupOperationStatement.Type.REMOVE,
                                          (Identifier)ast(ctx.principalIdentifier()),
                                          null, null));
    }

    @Override
    public void exitAddAccountProvider(OdpsParser.AddAccountProviderContext ctx) {
        setAst(ctx,
               new AccountProviderStatement(pt(ctx), AccountProviderStatement.Type.ADD,
                                            (Identifier)ast(ctx.accountProvider().identifier())));
    }

    @Override
    public void exitRemoveAccountProvider(OdpsParser.RemoveAccountProviderContext ctx) {
        setAst(ctx,
                new AccountProviderStatement(pt(ctx), AccountProviderStatement.Type.REMOVE,
                                             (Identifier)ast(ctx.accountProvider().identifier())));
    }

    @Override
    public void exitListUsers(OdpsParser.ListUsersContext ctx) {
        setAst(ctx,
               new UserOperationStatement(pt(ctx), UserOperationStatement.Type.LIST, null, null));
    }

    @Override
    public void exitListGroups(OdpsParser.ListGroupsContext ctx) {
        // The optional user goes into the last slot and filters the listed groups. Name and
        // comment are unused for LIST.
        setAst(ctx,
                new GroupOperationStatement(pt(ctx), GroupOperationStatement.Type.LIST, null, null, (Identifier)astOrNull(ctx.user())));
    }

    @Override
    public void exitWhoami(OdpsParser.WhoamiContext ctx) {
        setAst(ctx, new WhoAmIStatement(pt(ctx)));
    }

    @Override
    public void exitListTrustedProjects(OdpsParser.ListTrustedProjectsContext ctx) {
        setAst(ctx,
               new TrustedProjectOperationStatement(pt(ctx),
                                                    TrustedProjectOperationStatement.Type.LIST,
                                                    null));
    }

    @Override
    public void exitAddTrustedProject(OdpsParser.AddTrustedProjectContext ctx) {
        Identifier projectName = (Identifier)ast(ctx.projectName().identifier());
        setAst(ctx,
               new TrustedProjectOperationStatement(pt(ctx),
                                                    TrustedProjectOperationStatement.Type.ADD,
                                                    projectName));
    }

    @Override
    public void exitRemoveTrustedProject(OdpsParser.RemoveTrustedProjectContext ctx) {
        Identifier projectName = (Identifier)ast(ctx.projectName().identifier());
        setAst(ctx,
               new TrustedProjectOperationStatement(pt(ctx),
                                                    TrustedProjectOperationStatement.Type.REMOVE,
                                                    projectName));
    }

    @Override
    public void exitShowSecurityConfiguration(OdpsParser.ShowSecurityConfigurationContext ctx) {
        setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.SECURITYCONFIGURATION));
    }

    @Override
    public void exitShowPackages(OdpsParser.ShowPackagesContext ctx) {
        PrivilegeObject object = (PrivilegeObject) astOrNull(ctx.privilegeObject());
        SyntaxTreeNodeList<KeyValueProperty> properties =
                (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.privilegeProperties());

        setAst(ctx, PackageOperationStatement.list(pt(ctx), object, properties));
    }

    @Override
    public void exitPackageName(OdpsParser.PackageNameContext ctx) {
        Identifier name = (Identifier) ast(ctx.identifier());
        // A plain package name has no project part.
        setAst(ctx, new QualifiedName(pt(ctx), name));
    }

    @Override
    public void exitPackageNameWithProject(OdpsParser.PackageNameWithProjectContext ctx) {
        Identifier name = (Identifier) ast(ctx.name);
        Identifier proj = (Identifier) astOrNull(ctx.proj);

        // The grammar lets the project be omitted, but a package name with a project requires it,
        // so its absence is reported as an error.
        if (proj == null) {
            error(ctx, "package.project.required");
        }

        setAst(ctx, new QualifiedName(pt(ctx), proj, name));
    }

    @Override
    public void exitCreatePackage(OdpsParser.CreatePackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        setAst(ctx, PackageOperationStatement.create(pt(ctx), packageName));
    }

    @Override
    public void exitDeletePackage(OdpsParser.DeletePackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        setAst(ctx, PackageOperationStatement.delete(pt(ctx), packageName));
    }

    @Override
    public void exitAddToPackage(OdpsParser.AddToPackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        PrivilegeObject object = (PrivilegeObject) ast(ctx.privilegeObject());
        SyntaxTreeNodeList<Privilege> privileges =
                (SyntaxTreeNodeList<Privilege>) astOrNull(ctx.privilege());
        SyntaxTreeNodeList<KeyValueProperty> properties =
                (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.props);

        // Each privilege must apply to the object's type. A mismatch is logged as a ParseError per
        // privilege, and the package item is still built. Logger must be assigned before the walk
        // reaches this point.
        if (privileges != null) {
            for (Privilege priv : privileges) {
                // objectTypes lists the object types this privilege type can be granted on.
                if (!priv.type.objectTypes.contains(object.type)) {
                    logger.log(new ParseError(priv.pt, "invalid.privilege.type",
                                              priv.type.name(), object.type.name()));
                }
            }

        }
        // Privileges and properties may be null when they are not written.
        setAst(ctx, PackageOperationStatement.addItem(pt(ctx), packageName, privileges, object, properties));
    }

    @Override
    public void exitRemoveFromPackage(OdpsParser.RemoveFromPackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        PrivilegeObject object = (PrivilegeObject) ast(ctx.privilegeObject());
        setAst(ctx, PackageOperationStatement.removeItem(pt(ctx), packageName, object));
    }

    @Override
    public void exitInstallPackage(OdpsParser.InstallPackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.pkg);
        SyntaxTreeNodeList<KeyValueProperty> properties =
                (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.privilegeProperties());
        setAst(ctx, PackageOperationStatement.install(pt(ctx), packageName, properties));
    }
}
