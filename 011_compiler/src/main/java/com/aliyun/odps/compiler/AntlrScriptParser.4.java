package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.parser.OdpsParserRuleContext;
import com.aliyun.odps.compiler.type.Type;
import java.util.List;
import java.util.Properties;

/**
 * 从Antlr的SyntaxTree生成自定义的SyntaxTree
 */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

    /**
     * When true, checkPartitionProperties stops at the first property without validating any of
     * them.
     */
    boolean ignoreInvalidProperty = false;

    /**
     * Supplies the session properties that checkStreamlineV2Enabled reads.
     */
    CompilerContext context;


    /**
     * Only the first non-null suffix is handled, so the order of these checks decides which form
     * wins. Branches that only call unsupported or error leave ast null, and that null is what
     * gets stored for ctx.
     */
    @Override
    public void exitAlterStatement(OdpsParser.AlterStatementContext ctx) {
        Statement ast = null;
        if (ctx.tableSuffix != null) {
            OdpsParser.AlterTableStatementSuffixContext tableSuffix = ctx.tableSuffix;
            if (tableSuffix.addPartition != null) {
                ast = handleAlterTableAddPartition(ctx, tableSuffix.addPartition);
            } else if (tableSuffix.rename != null) {
                ast = handleAlterTableRename(ctx, tableSuffix.rename);
            } else if (tableSuffix.dropPartition != null) {
                ast = handleAlterTableDropPartition(ctx, tableSuffix.dropPartition);
            } else if (tableSuffix.alterStatementSuffixProperties() != null) {
                ast = handleAlterTableSetProperties(ctx, tableSuffix.alterStatementSuffixProperties());
            } else if (tableSuffix.alterTableEnableHubTable() != null) {
                ast = handleAlterTableEnableHubTable(ctx, tableSuffix.alterTableEnableHubTable());
            } else if (tableSuffix.tblPartition != null) {
                if (tableSuffix.tblPartition.alterStatementSuffixSerdeProperties() != null) {
                    unsupported(ctx, "ALTER TABLE ... SET SERDE ...");
                }
                if (tableSuffix.tblPartition.alterStatementSuffixMergeFiles() != null) {
                    if (tableSuffix.tblPartition.alterStatementSuffixMergeFiles().KW_CONCATENATE() != null) {
                        unsupported(ctx, "ALTER TABLE ... CONCATENATE");
                    }
                    ast = handleAlterTableMergeSmallFiles(ctx);
                } else if (tableSuffix.tblPartition.alterStatementSuffixPartitionLifecycle() != null) {
                    ast =  handleAlterTableLifecycle(ctx, tableSuffix.tblPartition.alterStatementSuffixPartitionLifecycle());
                } else if (tableSuffix.tblPartition.properties != null) {
                    ast = handleAlterPartitionProperties(ctx, ctx.tableSuffix.tblPartition.properties.tableProperties());
                } else if (ctx.tableSuffix.partition != null &&
                        ctx.tableSuffix.tblPartition.alterStatementSuffixRenamePart() != null) {
                    ast = handleAlterTableChangePartition(ctx, ctx.tableSuffix.tblPartition);
                } else if (ctx.tableSuffix.tblPartition.alterStatementSuffixBucketNum() != null) {
                    ast = handleAlterTableChangeShards(ctx, ctx.tableSuffix.tblPartition.alterStatementSuffixBucketNum());
                } else if (ctx.tableSuffix.tblPartition.alterStatementSuffixClusterbySortby() != null) {
                    OdpsParser.AlterStatementSuffixClusterbySortbyContext cluster =
                            ctx.tableSuffix.tblPartition.alterStatementSuffixClusterbySortby();
                    // Buckets become a clustered node, and shards go to the shards handler. With
                    // neither, only the NOT CLUSTERED and NOT SORTED flags are recorded.
                    if (cluster.buckets != null) {
                        ast = new AlterTableClustered(pt(ctx),
                                ast(ctx.tableName()),
                                astOrNull(ctx.tableSuffix.partition),
                                ast(cluster.buckets),
                                false,
                                false);
                    } else if (cluster.shards != null) {
                        ast = handleAlterTableChangeShards2(ctx, cluster.shards);
                    } else {
                        ast = new AlterTableClustered(pt(ctx),
                                ast(ctx.tableName()),
                                astOrNull(ctx.tableSuffix.partition),
                                null,
                                cluster.notClustered != null,
                                cluster.notSorted != null);
                    }
                } else if (tableSuffix.tblPartition.addCol != null) {
                    ast = handleAlterTableAddColumns(ctx, tableSuffix.tblPartition.addCol);
                } else if (tableSuffix.tblPartition.renameCol != null) {
                    ast = handleAlterTableChangeColumns(ctx, tableSuffix.tblPartition.renameCol);
                } else if(tableSuffix.tblPartition.alterStatementSuffixRenamePart() != null) {
                    error(ctx.tableName(), "alter.missing.source");
                    throw new MissingAstPartException();
                } else if (tableSuffix.tblPartition.alterStatementSuffixFileFormat() != null){
                    if (tableSuffix.partition != null) {
                        unsupported(ctx, "ALTER TABLE ... PARTITION ... SET FILEFORMAT");
                    }
                    ast = handleAlterTableSetFileFormat(ctx, tableSuffix.tblPartition.alterStatementSuffixFileFormat());
                } else {
                    unsupported(ctx, "ALTER TABLE ... PARTITION ... " + tableSuffix.tblPartition.start.getText() + "...");
                }
            } else if (tableSuffix.alterStatementSuffixTouch()!= null) {
                ast = handleAlterTableTouch(ctx, tableSuffix.alterStatementSuffixTouch());
            } else if (tableSuffix.alterTableChangeOwner() != null) {
                ast = handleAlterTableChangeOwner(ctx, tableSuffix.alterTableChangeOwner());
            } else if (tableSuffix.alterTableMergePartitionSuffix() != null) {
                ast = handleAlterTableMergePartition(ctx, tableSuffix.alterTableMergePartitionSuffix());
            } else {
                unsupported(ctx, "ALTER TABLE xxx " + tableSuffix.start.getText() + "...");
            }
        } else if (ctx.viewSuffix != null) {
            TableNameRef name = ast(ctx.tableName());
            OdpsParser.AlterViewStatementSuffixContext alter = ctx.viewSuffix;
            if (alter.alterStatementSuffixRename() != null) {
                Identifier to = ast(alter.alterStatementSuffixRename().identifier());
                ast = new AlterViewRename(pt(ctx), name.getName(), to);
            } else if (alter.alterViewChangeOwner() != null) {
                StringLiteral owner = ast(alter.alterViewChangeOwner().stringLiteral());
                ast = new AlterViewChangeOwner(pt(ctx), name.getName(), owner);
            } else if (alter.alterViewSuffixProperties() != null) {
                SyntaxTreeNodeList<KeyValueProperty> properties =
                        astOrNull(alter.alterViewSuffixProperties().prop);
                if (properties != null) {
                    for (KeyValueProperty property : properties) {
                        // Only the "comment" key is accepted, in any case. Every other key is
                        // reported.
                        if (!property.getKey().value.equalsIgnoreCase("comment")) {
                            unsupported(ctx, "ALTER VIEW PROPERTIES " + property.getKey());
                        }
                    }
                    ast = new AlterViewProperties(pt(ctx), name.getName(), properties);
                } else if (alter.alterViewSuffixProperties().KW_UNSET() != null) {
                    unsupported(ctx, "ALTER VIEW UNSET ...");
                }
            } else if (alter.alterViewColumnCommentSuffix() != null) {
                OdpsParser.AlterViewColumnCommentSuffixContext recomment =
                        alter.alterViewColumnCommentSuffix();
                Identifier column = ast(recomment.col);
                StringLiteral comment = ast(recomment.cmt);
                ast = new AlterViewChangeColumn(pt(ctx), name.getName(), column, comment);
            } else {
                unsupported(ctx, "ALTER VIEW ADD/DROP PARTITION");
            }
        } else if (ctx.idxSuffix != null) {
            unsupported(ctx, "ALTER INDEX ...");
        } else if (ctx.dbSuffix != null) {
            unsupported(ctx, "ALTER DATABASE/SCHEMA ...");
        } else if (ctx.uname != null) {
            Identifier userName = ast(ctx.uname);
            // A null ctx.p selects UNSET; otherwise SET. ctx.u picks a user statement, and its
            // absence picks a role statement.
            SyntaxTreeNodeList<KeyValueProperty> props = ast(ctx.p,ctx.k);
            if (ctx.u != null) {
                ast = new UserOperationStatement(pt(ctx),
                        ctx.p == null ? UserOperationStatement.Type.UNSETPROPS :
                                UserOperationStatement.Type.SETPROPS
                        , userName
                        , null
                        , props);
            } else {
                ast = new RoleOperationStatement(pt(ctx),
                        ctx.p == null ? RoleOperationStatement.Type.UNSETPROPS :
                                RoleOperationStatement.Type.SETPROPS
                        , userName
                        , null
                        , props);
            }
        }
        setAst(ctx, ast);
    }

    private Statement handleAlterTableMergePartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTableMergePartitionSuffixContext t) {
        TableNameRef table = ast(ctx.tableName());
        // The IF EXISTS check and PURGE are each enabled just by the presence of their tokens.
        boolean checkExists = (t.c != null);
        SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> src = ast(t.src);
        SyntaxTreeNodeList<PartitionExpression> dest = ast(t.dest);
        boolean purge = (t.p != null);
        return new AlterTableMergePartition(pt(ctx), table, src, dest, checkExists, purge);
    }

    private Statement handleAlterTableLifecycle(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixPartitionLifecycleContext t) {
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> partition = astOrNull(ctx.tableSuffix.partitionSpec());
        boolean enable = t.KW_ENABLE() != null;
        // A missing partition is reported, but the node is still built with a null partition.
        if (partition == null) {
            error(ctx, "alter.table.partition.required");
        }
        return new AlterPartitionLifecycle(pt(ctx), new TablePartition(table.pt, table, partition),
                enable);
    }

    private Statement handleAlterTableChangeOwner(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTableChangeOwnerContext t) {
        TableNameRef table = ast(ctx.tableName());
        StringLiteral newOwner = ast(t.stringLiteral());
        return new AlterTableChangeOwner(pt(ctx), table, newOwner);
    }

    private Statement handleAlterTableEnableHubTable(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTableEnableHubTableContext t) {
        TableNameRef table = ast(ctx.tableName());
        // At least two numbers are needed. The first is the shard count and the second the hub
        // lifecycle; extras are ignored. Fewer than two throws.
        if (t.Number() != null && t.Number().size() >= 2) {
            BigintLiteral shards = getBigint(t.Number(0));
            BigintLiteral hub = getBigint(t.Number(1));
            return new AlterTableEnableHub(pt(ctx), table, shards, hub);
        }
        throw new MissingAstPartException();
    }

    /**
     * Keys and values are lowercased before comparison, so checks ignore case. A null list is
     * accepted without checks.
     */
    private void checkPartitionProperties(SyntaxTreeNodeList<KeyValueProperty> props) {
        if (props == null) {
            return;
        }
        for (KeyValueProperty prop : props) {
            String key = prop.getKey().value().toLowerCase();
            String value = prop.getValue().value().toLowerCase();
            if (ignoreInvalidProperty) {
                break;
            }
            // is_exstore takes only true or false. Any key that is neither this nor a cache key is
            // reported as unsupported.
            if (key.equals("is_exstore")) {
                if (!value.equals("true")
                        && !value.equals("false")) {
                    error(prop.getValue(), "unsupported.enum", "boolean", value);
                }
            } else if (!checkCacheProperties(key, prop.getValue())) {
                error(prop.getKey(), "unsupported.enum", "partition properties", key);
            }
        }
    }

    /**
     * Returns true whenever the key is a known cache key, even if its value was reported. This
     * stops the caller from also reporting the key as unknown.
     */
    private boolean checkCacheProperties(String key, StringLiteral value) {
        if (key.equals("cache")) {
            if (!value.value.equalsIgnoreCase("true")
                    && !value.value.equalsIgnoreCase("false")) {
                error(value, "unsupported.enum", "boolean", value);
            }
            return true;
        }
        if (key.equals("cache_expiration")) {
            try {
                // Parsed as an int, so a value such as 3000000000, above 2147483647, is reported
                // as an invalid format.
                Integer.parseInt(value.value);
            } catch (NumberFormatException nfe) {
                error(value, "invalid.format", "BIGINT", value);
            }
            return true;
        }

        return false;
    }

    private Statement handleAlterPartitionProperties(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.TablePropertiesContext properties) {
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<KeyValueProperty> props = astOrNull(properties);
        SyntaxTreeNodeList<PartitionExpression> partition = astOrNull(ctx.tableSuffix.partitionSpec());
        // As with lifecycle, a missing partition is reported but still yields a node with a null
        // partition.
        if (partition == null) {
            error(ctx, "alter.table.partition.required");
        }
        checkPartitionProperties(props);
        return new AlterPartitionProperties(pt(ctx), new TablePartition(table.pt, table, partition),
                props);
    }

    private Statement handleAlterTableTouch(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixTouchContext touch) {
        TableNameRef table = ast(ctx.tableName());

        SyntaxTreeNodeList<
                SyntaxTreeNodeList<PartitionExpression>> partitions = new SyntaxTreeNodeList<>();
        for (OdpsParser.PartitionSpecContext context : touch.partitionSpec()) {
            SyntaxTreeNodeList<PartitionExpression> p = ast(context);
            partitions.add(p);
        }
        // When no partition specs are given, a null list is passed instead of an empty one.
        return new AlterTableTouch(pt(ctx), table, partitions.isEmpty() ? null : partitions);
    }

    private Statement handleAlterTableChangeShards(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixBucketNumContext bucket) {
        TableNameRef table = ast(ctx.tableName());
        // The number positions are fixed: index 0 is the shard count and index 1 the hub
        // lifecycle.
        BigintLiteral shards = bucket.num == null ? null : getBigint(bucket.Number(0));
        BigintLiteral hub = bucket.hubLifeCycle == null ? null : getBigint(bucket.Number(1));
        return new AlterTableShards(pt(ctx), table, null, null, shards, hub);
    }

    private Statement handleAlterTableChangeShards2(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.TableShardsContext cluster) {
        TableNameRef table = ast(ctx.tableName());
        BigintLiteral shards = getBigint(cluster.Number());
        SyntaxTreeNodeList<Identifier> keys = astOrNull(cluster.columnNameList());
        SyntaxTreeNodeList<OrderByExpression> sorts = astOrNull(cluster.columnNameOrderList());
        return new AlterTableShards(pt(ctx), table, keys, sorts, shards, null);
    }

    private Statement handleAlterTableClustered(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.TableBucketsContext cluster) {
        TableNameRef table = ast(ctx.tableName());
        BigintLiteral shards = getBigint(cluster.Number());
        SyntaxTreeNodeList<Identifier> keys = astOrNull(cluster.clusterColumnNameOrderList());
        SyntaxTreeNodeList<OrderByExpression> sorts =  astOrNull(cluster.columnNameOrderList());
        ClusteredByClause clusteredBy = ast(cluster);
        return new AlterTableShards(pt(ctx), table, keys, sorts, shards, null);
    }

    @Override
    public void exitColumnNameOrderList(OdpsParser.ColumnNameOrderListContext ctx) {
        setAst(ctx, astOrNull(ctx.columnNameOrder()));
    }

    @Override
    public void exitClusterColumnNameOrderList(OdpsParser.ClusterColumnNameOrderListContext ctx) {
        setAst(ctx, astOrNull(ctx.columnNameOrder()));
    }

    /**
     * Both properties must be set for null ordering. They are compared case-insensitively, an
     * absent property counts as not set, and each missing one is reported on its own.
     */
    private void checkStreamlineV2Enabled(OdpsParserRuleContext ctx) {
        Properties properties = context.getProperties();
        String streamlinexEnable = properties.getProperty("odps.sql.executionengine.streamlinex.enable.all");
        if (streamlinexEnable == null || !streamlinexEnable.equalsIgnoreCase("true")) {
            error(ctx, "nullOrder.dependency", "odps.sql.executionengine.streamlinex.enable.all=true");
        }
        String streamlineVer = properties.getProperty("odps.sql.executionengine.streamline.version");
        if (streamlineVer == null || !streamlineVer.equalsIgnoreCase("v2")) {
            error(ctx, "nullOrder.dependency", "odps.sql.executionengine.streamline.version=v2");
        }
    }

    @Override
    public void exitColumnNameOrder(OdpsParser.ColumnNameOrderContext ctx) {
        Identifier columnName = ast(ctx.identifier());
        boolean desc = (ctx.desc != null);

        // Three states: null when no NULLS FIRST/LAST is written, true for FIRST, false for LAST.
        // Either explicit choice requires the streamline v2 settings.
        Boolean nullFirst = null;
        if (ctx.first != null) {
            checkStreamlineV2Enabled(ctx);
            nullFirst = true;
        } else if (ctx.last != null) {
            checkStreamlineV2Enabled(ctx);
            nullFirst = false;
        }

        OrderByExpression ast = new OrderByExpression(
                new ColumnVariableFactor(null, columnName), desc, nullFirst);
        setAst(ctx, ast);
    }

    private Statement handleAlterTableMergeSmallFiles(OdpsParser.AlterStatementContext ctx) {
        // The error is reported first, but a node is still returned. A non-empty partition spec
        // gives a partition-level merge, and a null or empty one a table-level merge.
        error(ctx, "merge.task.supported");
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> partition = astOrNull(ctx.tableSuffix.partitionSpec());
        return partition != null && !partition.isEmpty()
                ?
                new AlterPartitionMergeFiles(pt(ctx), new TablePartition(table.pt, table, partition))
                :
                new AlterTableMergeFiles(pt(ctx), table)
                ;
    }

    private Statement handleAlterTableSetProperties(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixPropertiesContext t) {
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(t.tableProperties());
        // Properties are validated only when present. Unlike partition properties, there is no
        // null check inside checkTableProperties.
        if (properties != null) {
            checkTableProperties(properties);
        }
        if (t.KW_UNSET() != null) {
            unsupported(ctx, "ALTER TABLE UNSET TBLPROPERTIES ...");
        }
        LifecycleClause lifecycle = astOrNull(t.tableLifecycle());
        StringLiteral comment = astOrNull(t.tableComment());
        // CHANGELOGS and HUBLIFECYCLE both read the same Number token, so the value goes to
        // whichever keyword is present.
        BigintLiteral logs = (t.KW_CHANGELOGS() == null) ? null : getBigint(t.Number());
        BigintLiteral hubLifecycle = (t.KW_HUBLIFECYCLE() == null) ? null : getBigint(t.Number());
        return new AlterTableProperties(pt(ctx), table, properties, lifecycle, comment, logs, hubLifecycle);
    }

    private Statement handleAlterTableChangePartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTblPartitionStatementSuffixContext alter) {
        TableNameRef t = ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> from = ast(ctx.tableSuffix.partitionSpec());
        SyntaxTreeNodeList<PartitionExpression> to = ast(alter.alterStatementSuffixRenamePart());
        return new AlterPartitionRename(pt(ctx), new TablePartition(t.pt, t, from), to);
    }

    @Override
    public void exitAlterStatementSuffixRenamePart(OdpsParser.AlterStatementSuffixRenamePartContext ctx) {
        setAst(ctx, ast(ctx.partitionSpec()));
    }

    private Statement handleAlterTableChangeColumns(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixRenameColContext t) {
        TableNameRef table = ast(ctx.tableName());
        final Identifier column = ast(t.oldName);
        final Identifier newName = astOrNull(t.newName);
        final TypeDeclaration type = astOrNull(t.colType());
        final StringLiteral comment = astOrNull(t.stringLiteral());
        final NullableSpec nullable = nullableSpec(t.n);
        final DefaultValueSpec defaultValue = defaultValue(t.n);
        // A position change is reported as an error, but it is still recorded in the node together
        // with its target column.
        boolean changePosition = false;
        Identifier afterColumn = null;
        if (t.alterStatementChangeColPosition() != null) {
            changePosition = true;
            afterColumn = astOrNull(t.alterStatementChangeColPosition().identifier());
        }
        if (changePosition) {
            error(ctx, "alter.table.change.column.position");
        }
        if (t.restrictOrCascade() != null) {
            unsupported(ctx, "ALTER TABLE xx CHANGE xx RESTRICT|CASCADE");
        }
        // At least one change must be given: new name, comment, type, nullability or default.
        // Otherwise the statement is incomplete and throws.
        if (newName == null && comment == null && type == null
                && nullable == null && defaultValue == null) {
            throw new MissingAstPartException();
        }
        return new AlterTableChangeColumn(pt(ctx), table, column, newName,
                type, comment, changePosition, afterColumn, nullable, defaultValue);
    }

    /**
     * The first constraint with a default wins, and later ones are ignored. An empty list yields
     * null.
     */
    private DefaultValueSpec defaultValue(List<OdpsParser.ConstraintsContext> n) {
        for (OdpsParser.ConstraintsContext ctx : n) {
            if (ctx.d != null) {
                return ast(ctx.d);
            }
        }
        return null;
    }

    @Override
    public void exitDefaultValue(OdpsParser.DefaultValueContext ctx) {
        setAst(ctx, new DefaultValueSpec(pt(ctx), ast(ctx.constant())));
    }

    /**
     * The first constraint with a nullability spec wins. An empty list yields null.
     */
    private NullableSpec nullableSpec(List<OdpsParser.ConstraintsContext> n) {
        for (OdpsParser.ConstraintsContext ctx : n) {
            if (ctx.n != null) {
                return ast(ctx.n);
            }
        }
        return null;
    }

    @Override
    public void exitNullableSpec(OdpsParser.NullableSpecContext ctx) {
        // The flag is true exactly when the NOT keyword was written.
        setAst(ctx, new NullableSpec(pt(ctx), ctx.not != null));
    }
}
