package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import java.util.Date;
import org.antlr.v4.runtime.tree.TerminalNode;

public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

  Logger logger;
  private boolean isLoadEnabled;

  @Override
  public void exitColumnNameComment(OdpsParser.ColumnNameCommentContext ctx) {
    Identifier name = ast(ctx.colName);
    // A column given only a name and comment has no declared type, so it gets ANY with an EOF
    // position.
    TypeDeclaration type = new PrimitiveTypeDeclaration(Token.EOF, PrimitiveTypes.ANY);
    StringLiteral comment = astOfComment(ctx.comment);
    NameType ast = new NameType(name, type, comment);
    setAst(ctx, ast);
  }

  @Override
  public void exitCreateFunctionStatement(OdpsParser.CreateFunctionStatementContext ctx) {
    QualifiedName functionName = ast(ctx.functionIdentifier());
    ensureNotNull(ctx.StringLiteral());
    org.antlr.v4.runtime.Token cp = ctx.StringLiteral().getSymbol();
    StringLiteral classPath = new StringLiteral(pt(cp), fromLiteralString(cp));
    SyntaxTreeNodeList<StringLiteral> resources = astOrNull(ctx.resourceList());
    // A function needs at least a resource list; the error is reported and then the node fails,
    // because the statement cannot be built without it.
    if (resources == null) {
      error(ctx, "create.function.resource.required");
      throw new MissingAstPartException();
    }
    // The function is temporary exactly when the TEMPORARY token was matched.
    CreateUserDefinedFunctionStatement ast =
        new CreateUserDefinedFunctionStatement(pt(ctx), functionName.getName(), classPath,
                                               resources, ctx.temp != null);
    setAst(ctx, ast);
  }

  @Override
  public void exitResourceList(OdpsParser.ResourceListContext ctx) {
    setAst(ctx, ast(ctx.resource()));
  }

  @Override
  public void exitResource(OdpsParser.ResourceContext ctx) {
    // A typed resource such as JAR is reported. Execution continues, so its path is still turned
    // into a literal.
    if (ctx.resourceType() != null) {
      unsupported(ctx, "... JAR|FILE|ARCHIVE '<resourceName>'");
    }
    org.antlr.v4.runtime.Token path = ctx.StringLiteral().getSymbol();
    setAst(ctx, new StringLiteral(pt(path), fromLiteralString(path)));
  }

  @Override
  public void exitDropFunctionStatement(OdpsParser.DropFunctionStatementContext ctx) {
    boolean checkExists = ctx.ifExists() != null;
    QualifiedName name  = ast(ctx.functionIdentifier());
    setAst(ctx, new DropFunctionStatement(pt(ctx), name, checkExists));
  }

  @Override
  public void exitCreateMacroStatement(OdpsParser.CreateMacroStatementContext ctx) {
    unsupported(ctx, "CREATE MACRO");
  }

  @Override
  public void exitCreateIndexStatement(OdpsParser.CreateIndexStatementContext ctx) {
    unsupported(ctx, "INDEX");
  }

  @Override
  public void exitIndexComment(OdpsParser.IndexCommentContext ctx) {
    setAst(ctx, new StringLiteral(pt(ctx.comment), ctx.comment.getText()));
  }

  @Override
  public void exitIndexTblName(OdpsParser.IndexTblNameContext ctx) {
    setAst(ctx, ast(ctx.tableName()));
  }

  @Override
  public void exitColumnNameList(OdpsParser.ColumnNameListContext ctx) {
    setAst(ctx, ast(ctx.columnName()));
  }

  @Override
  public void exitColumnName(OdpsParser.ColumnNameContext ctx) {
    setAst(ctx, ast(ctx.identifier()));
  }

  @Override
  public void exitDropIndexStatement(OdpsParser.DropIndexStatementContext ctx) {
    unsupported(ctx, "INDEX");
  }

  @Override
  public void exitCreateTableStatement(OdpsParser.CreateTableStatementContext ctx) {

    if (ctx.temp != null) {
      unsupported(ctx, "CREATE TEMPORARY TABLE");
    }

    if (ctx.skewed != null) {
      unsupported(ctx, "CREATE TABLE ... SKEWED BY (...)");
    }

    if (ctx.ext != null && ctx.likeName != null) {
      unsupported(ctx, "CREATE EXTERNAL TABLE LIKE");
    }

    TableNameRef tableName = ast(ctx.name);
    boolean ifNotExists = ctx.ine != null;
    ParseTreeInfo startToken = pt(ctx);
    boolean isExternal = ctx.ext != null;

    Statement ast;
    // The LIKE form keeps only the source table and lifecycle; column, partition and format
    // clauses are not read on this path.
    if (ctx.likeName != null) {
      TableNameRef likeTableName = ast(ctx.likeName);
      LifecycleClause lifecycleDays = astOrNull(ctx.lifecycle);
      ast = new CreateTableLikeStatement(
          startToken, tableName, ifNotExists, likeTableName, lifecycleDays);
    } else {
      ClusteredByClause clusteredBy = null;
      if (ctx.buckets != null) {
        clusteredBy = ast(ctx.buckets);
      }

      StoredByClause storedBy = null;
      TableRowFormat tableRowFormat = null;
      TableFileFormat tableFileFormat = null;

      // Columns are optional, as with a table created from a query. When present they are wrapped
      // in a table type located at the column list.
      SyntaxTreeNodeList<NameType> columns = astOrNull(ctx.columns);

      TableTypeDeclaration columnsType = null;
      if (columns != null) {
        columnsType = new TableTypeDeclaration(columns.parseTreeInfo(), columns);
      }

      StringLiteral comment = astOfComment(ctx.comment);
      TableTypeDeclaration partitionsType = astOrNull(ctx.partitions);

      LifecycleClause lifecycleDays = astOrNull(ctx.lifecycle);
      SyntaxTreeNodeList<KeyValueProperty> tableProperties = astOrNull(ctx.prop);

      // Properties are checked before the statement is built.
      if (tableProperties != null) {
        checkTableProperties(tableProperties);
      }

      TableExpression dataSource = astOrNull(ctx.dataSource);

      BigintLiteral shards = null;
      if (ctx.shards != null) {
        // Null here means either no SHARDS clause or a number that did not fit in a long (already
        // logged); both leave the clause absent.
        shards = getBigint(ctx.shards);
      }

      BigintLiteral hubLifecycle = null;
      if (ctx.hubLifeCycle != null) {
        hubLifecycle = getBigint(ctx.hubLifeCycle);
      }

      BigintLiteral changeLogs = null;
      if (ctx.changeLogs != null) {
        changeLogs = getBigint(ctx.changeLogs);
      }

      // A zero count is reported as an invalid BIGINT. The literal is still passed to the
      // statement below, and only zero is checked here.
      if (shards != null && shards.value.longValue() == 0) {
        error(shards.pt, "invalid.format", "BIGINT", shards);
      }

      if (hubLifecycle != null && hubLifecycle.value.longValue() == 0) {
        error(hubLifecycle, "invalid.format", "BIGINT", hubLifecycle);
      }

      if (changeLogs != null && changeLogs.value.longValue() == 0) {
        error(changeLogs, "invalid.format", "BIGINT", changeLogs);
      }

      tableRowFormat = astOrNull(ctx.rf);
      if (ctx.ff != null) {
        // The same file-format node yields a StoredByClause when a storage handler is present and
        // a TableFileFormat otherwise, so which variable is filled follows exitTableFileFormat.
        if (ctx.ff.storageHandler != null) {
          storedBy = ast(ctx.ff);
        } else {
          tableFileFormat = ast(ctx.ff);
        }
      }

      StringLiteral location = astOrNull(ctx.loc);
      StringLiteral resource = astOrNull(ctx.res);

      // Only external tables may carry STORED BY, LOCATION or USING.
      if (!isExternal) {
        if (storedBy != null || location != null || resource != null) {
          unsupported(ctx, "non-external table with STORED BY/LOCATION/USING");
        }
      } else {
        if (location == null) {
          unsupported(ctx, "CREATE EXTERANL TABLE ... without LOCATION...");
          // After reporting an EXTERNAL table with no LOCATION, the flag is cleared, so if
          // building continues the statement is created as a non-external table.
          isExternal = false;
        }
      }

      ast = new CreateTableStatement(startToken, tableName, isExternal, ifNotExists, columnsType,
                                     partitionsType, comment, lifecycleDays,
                                     tableProperties,
                                     shards, hubLifecycle, changeLogs, clusteredBy,
                                     tableRowFormat, tableFileFormat, storedBy, location, resource, dataSource);
    }

    setAst(ctx, ast);
  }

  @Override
  public void exitTableBuckets(OdpsParser.TableBucketsContext ctx) {
    boolean isRange = ctx.range != null;

    SyntaxTreeNodeList<OrderByExpression> bucketCols = ast(ctx.bucketCols);
    SyntaxTreeNodeList<OrderByExpression> sortCols = astOrNull(ctx.sortCols);

    Expression numOfBuckets = null;
    // Null when no bucket count is given or it overflows a long.
    if (ctx.num != null) {
      numOfBuckets = getBigint(ctx.num);
    }

    ClusteredByClause ast =
        new ClusteredByClause(pt(ctx), bucketCols, sortCols, numOfBuckets, isRange);

    setAst(ctx, ast);
  }

  @Override
  public void exitTableRowFormat(OdpsParser.TableRowFormatContext ctx) {

    ParseTreeInfo pt = pt(ctx);
    TableRowFormat ast;

    if (ctx.rfd != null) {
      OdpsParser.RowFormatDelimitedContext rfd = ctx.rfd;
      // Each delimiter sub-clause is optional and becomes null when absent. The escape character
      // is optional even when the field delimiter is given.
      ast = new TableRowFormat(pt,
                               rfd.fd != null ?
                               (StringLiteral) ast(rfd.fd.fldIdnt) : null,
                               rfd.fd != null ?
                               (StringLiteral) astOrNull(rfd.fd.fldEscape) : null,
                               rfd.cd != null ?
                               (StringLiteral) ast(rfd.cd.collIdnt) : null,
                               rfd.md != null ?
                               (StringLiteral) ast(rfd.md.mapKeysIdnt) : null,
                               rfd.ld != null ?
                               (StringLiteral) ast(rfd.ld.linesIdnt) : null,
                               rfd.nul != null ?
                               (StringLiteral) ast(rfd.nul.nullIdnt) : null);
    } else {
      // Checked only when assertions are enabled. Without them, a missing SerDe clause fails on
      // the access below.
      assert ctx.rfs != null;
      ast = new TableRowFormat(pt, ast(ctx.rfs.name),
                               astOrNull(ctx.rfs.serdeprops));
    }

    setAst(ctx, ast);
  }

  @Override
  public void exitTableFileFormat(OdpsParser.TableFileFormatContext ctx) {
    SyntaxTreeNodeList<KeyValueProperty> serDeProps = null;
    // The three branches match the grammar's alternatives. If none of them is present, no AST is
    // set for this node.
    if (ctx.storageHandler != null) {
      StringLiteral storageHandler = ast(ctx.storageHandler);
      serDeProps = astOrNull(ctx.serdeprops);
      StoredByClause storedBy = new StoredByClause(pt(ctx), storageHandler, serDeProps);
      setAst(ctx, storedBy);
    } else if (ctx.inFmt != null) {
      StringLiteral inputFormat = ast(ctx.inFmt);
      StringLiteral outputFormat = ast(ctx.outFmt);
      if (ctx.inDriver != null || ctx.outDriver != null) {
        unsupported(ctx, "CREATE TABLE ... STORED AS ... INPUTDRIVER ... OUTPUTDRIVER ...");
      }
      setAst(ctx, new TableFileFormat(pt(ctx), inputFormat, outputFormat));
    } else if (ctx.genericSpec != null) {
      Identifier formatName = ast(ctx.genericSpec);
      setAst(ctx, new TableFileFormat(pt(ctx), formatName));
    }
  }

  @Override
  public void exitTableComment(OdpsParser.TableCommentContext ctx) {
    StringLiteral ast = ast(ctx.comment);
    setAst(ctx, ast);
  }

  @Override
  public void exitRowFormatSerde(OdpsParser.RowFormatSerdeContext ctx) {
    StringLiteral ast = ast(ctx.name);
    setAst(ctx, ast);
  }

  @Override
  public void exitExternalTableResource(OdpsParser.ExternalTableResourceContext ctx) {
    StringLiteral ast = ast(ctx.res);
    setAst(ctx, ast);
  }

  @Override
  public void exitTableLocation(OdpsParser.TableLocationContext ctx) {
    StringLiteral ast = ast(ctx.locn);
    setAst(ctx, ast);
  }

  @Override
  public void exitTablePartition(OdpsParser.TablePartitionContext ctx) {
    SyntaxTreeNodeList<NameType> partitions = ast(ctx.columnNameTypeList());
    TableTypeDeclaration partitionsType = new TableTypeDeclaration(pt(ctx), partitions);
    setAst(ctx, partitionsType);
  }

  @Override
  public void exitTableLifecycle(OdpsParser.TableLifecycleContext ctx) {

    // getBigint yields null for a missing or out-of-range number. Lifecycle cannot be built
    // without a value, so the node fails instead of producing a partial clause.
    BigintLiteral lifecycleDays = getBigint(ctx.Number());
    if (lifecycleDays == null) {
      throw new MissingAstPartException();
    }
    LifecycleClause ast = new LifecycleClause(pt(ctx), lifecycleDays);
    setAst(ctx, ast);
  }

  @Override
  public void exitDropTableStatement(OdpsParser.DropTableStatementContext ctx) {
    // Returning leaves this node without an AST.
    if (ctx.replicationClause() != null) {
      unsupported(ctx, "DROP TABLE FOR KW_REPLICATION");
      return;
    }

    TableNameRef tableName = ast(ctx.tableName());
    boolean checkExists = ctx.ifExists() != null;
    boolean purge = (ctx.KW_PURGE() != null);

    // Only the name part of the table reference is passed on.
    DropTableStatement ast =
        new DropTableStatement(pt(ctx), tableName.getName(), checkExists, purge);

    setAst(ctx, ast);
  }

  @Override
  public void exitWithClause(OdpsParser.WithClauseContext ctx) {
    SyntaxTreeNodeList<WithAsClause> branches = ast(ctx.branches);
    WithClause ast = new WithClause(pt(ctx), branches);
    setAst(ctx, ast);
  }

  @Override
  public void exitCteStatement(OdpsParser.CteStatementContext ctx) {
    Identifier table = ast(ctx.id);
    SyntaxTreeNodeList<NameType> cols = astOrNull(ctx.cols);
    SyntaxTreeNodeList<ParameterDefinition> params = astOrNull(ctx.param);
    Variable retVar = astOrNull(ctx.retvar);
    TypeDeclaration retType = astOrNull(ctx.retType);
    Expression exp = astOrNull(ctx.queryExp, ctx.exp);
    CompoundStatement compound = astOrNull(ctx.cpd);

    if (exp != null && retVar == null) {
      // A CTE with a body expression but no declared return variable gets a generated,
      // non-declared variable named "@cte_" followed by the current time in milliseconds.
      retVar = new Variable(table.pt, "@cte_" + new Date().getTime(), false);
    }

    WithAsClause branch =
        new WithAsClause(pt(ctx),
                         getFunDef(
                             pt(ctx), new QualifiedName(table.pt, table),
                             params, cols, retVar, retType, compound, exp));
    setAst(ctx, branch);
  }

  @Override
  public void exitExplainStatement(OdpsParser.ExplainStatementContext ctx) {

    ExplainStatement.ExplainOption explainOption = ExplainStatement.ExplainOption.NONE;

    if (ctx.option != null) {
      // EXTENDED is tested before FORMATTED. Any other option is reported and the option stays
      // NONE.
      if (ctx.option.KW_EXTENDED() != null) {
        explainOption = ExplainStatement.ExplainOption.EXTENDED;
      } else if (ctx.option.KW_FORMATTED() != null) {
        explainOption = ExplainStatement.ExplainOption.FORMATTED;
      } else {
        // any other explain option is not supported
        unsupported(ctx, "EXPLAIN DEPENDENCY|LOGICAL|AUTHORIZATION ...");
      }
    }

    if (ctx.KW_REWRITE() != null) {
      unsupported(ctx, "EXPLAIN REWRITE ...");
    }

    Statement stmt = ast(ctx.execStatement());
    setAst(ctx, new ExplainStatement(pt(ctx), stmt, explainOption));
  }

  @Override
  public void exitLoadStatement(OdpsParser.LoadStatementContext ctx) {
    // LOAD is rejected unless enabled on this parser, in which case no AST is set.
    if (!isLoadEnabled) {
      unsupported(ctx, "LOAD DATA ... INTO TABLE ...");
      return;
    }

    StringLiteral inPath = ast(ctx.path);
    TablePartition table = ast(ctx.tableOrPartition());
    boolean isLocal = ctx.islocal != null;
    boolean isOverwrite = ctx.isoverwrite != null;
    setAst(ctx, new LoadStatement(pt(ctx), inPath, table, isLocal, isOverwrite));
  }

  @Override
  public void exitExportStatement(OdpsParser.ExportStatementContext ctx) {
    // EXPORT is accepted only without a TO target and without partitions, and is then turned into
    // SHOW CREATE TABLE. The cast assumes the table part is a plain table name.
    if (ctx.to != null) {
      unsupported(ctx, "EXPORT TABLE xxx TO ...");
      return;
    }
    TablePartition tp = ast(ctx.tab);
    if (tp.getPartitions() != null) {
      unsupported(ctx, "EXPORT TABLE xxx TO ...");
      return;
    }
    setAst(ctx, new ShowCreateTableStatement(pt(ctx), ((TableNameRef) tp.getTable())));
  }

  @Override
  public void exitImportStatement(OdpsParser.ImportStatementContext ctx) {
    unsupported(ctx, "IMPORT TABLE xxx FROM ...");
  }

  @Override
  public void exitDeleteStatement(OdpsParser.DeleteStatementContext ctx) {
    unsupported(ctx, "DELETE FROM table ...");
  }

  @Override
  public void exitUpdateStatement(OdpsParser.UpdateStatementContext ctx) {
    unsupported(ctx, "UPDATE xxx SET ...");
  }

  @Override
  public void exitReadStatement(OdpsParser.ReadStatementContext ctx) {
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = astOrNull(ctx.partitionSpec());
    SyntaxTreeNodeList<Identifier> columns = astOrNull(ctx.columnNameList());
    // May be null when the number is absent or does not fit in a long; ReadStatement receives the
    // null as is.
    BigintLiteral lines = getBigint(ctx.Number());
    setAst(ctx, new ReadStatement(pt(ctx), table, partitions, columns, lines));
  }

  @Override
  public void exitUndoStatement(OdpsParser.UndoStatementContext ctx) {
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = astOrNull(ctx.partitionSpec());
    if (ctx.Number() == null) {
      throw new MissingAstPartException();
    }

    // The log id stays as text rather than being parsed, so digit strings longer than a long are
    // accepted. Any non-digit character, such as "1.5", is reported and no AST is set for this
    // node.
    String logId = ctx.Number().getText();
    for (char c : logId.toCharArray()) {
      if (c < '0' || c > '9') {
        error(ctx.Number().getSymbol(), "invalid.format", "logId", logId);
        return;
      }
    }

    Identifier log = new Identifier(pt(ctx.Number().getSymbol()), logId);
    setAst(ctx, new UndoStatement(pt(ctx), new TablePartition(table.pt, table, partitions), log));
  }

  @Override
  public void exitRedoStatement(OdpsParser.RedoStatementContext ctx) {
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = astOrNull(ctx.partitionSpec());
    if (ctx.Number() == null) {
      throw new MissingAstPartException();
    }

    String logId = ctx.Number().getText();
    for (char c : logId.toCharArray()) {
      if (c < '0' || c > '9') {
        error(ctx.Number().getSymbol(), "invalid.format", "logId", logId);
        return;
      }
    }

    Identifier log = new Identifier(pt(ctx.Number().getSymbol()), logId);
    setAst(ctx, new RedoStatement(pt(ctx),
                                    new TablePartition(table.pt, table, partitions),
                                    log));
  }

  @Override
  public void exitPurgeStatement(OdpsParser.PurgeStatementContext ctx) {
    // With TEMPORARY the target is an optional instance id, otherwise an optional table; either
    // may be null.
    if (ctx.KW_TEMPORARY() != null) {
      Identifier id = astOrNull(ctx.instanceId());
      setAst(ctx, new PurgeStatement(pt(ctx), id));
    } else {
      TableNameRef table = astOrNull(ctx.t);
      setAst(ctx, new PurgeStatement(pt(ctx), table));
    }

  }

  /**
   * Returns null for a null token and for text Long.parseLong rejects, such as
   * "9223372036854775808" (one past Long.MAX_VALUE). The parse error is logged rather than thrown,
   * so callers see only the null.
   */
  private BigintLiteral getBigint(org.antlr.v4.runtime.Token tok) {

    if (tok != null) {
      try {
        return new BigintLiteral(pt(tok), Long.parseLong(tok.getText()));
      } catch (NumberFormatException ex) {
        logger.log(new ParseError(pt(tok), "invalid.format", "BIGINT", tok.getText()));
      }
    }

    return null;
  }

  private BigintLiteral getBigint(TerminalNode number) {
    return number == null ? null : getBigint(number.getSymbol());
  }
}
