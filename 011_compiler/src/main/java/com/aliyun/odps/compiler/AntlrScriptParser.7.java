package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParser.*;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.type.StringType;
import java.util.List;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Builds the syntax tree bottom-up from ANTLR exit callbacks. Each exit method reads the nodes its
 * children already stored and stores its own with setAst, so it relies on children being exited
 * before their parent.
 */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {
  CompilerContext context;
  /**
   * Changes how standalone SORT BY and TRANSFORM record readers and writers are handled.
   */
  private boolean hiveCompatible;
  BuiltInDateTimeFunctionProvider dateTimeProvider;


  @Override
  public void exitPrivilegeObjectName(PrivilegeObjectNameContext ctx) {
    // These characters only raise a warning; the name is still built below.
    if (ctx.AT().size() > 0 || ctx.DOLLAR().size() > 0 || ctx.SHARP().size() > 0
        || ctx.MINUS().size() >0) {
      warning(ctx, "deprecated.character");
    }
    getIdentifierWithoutWhitespaces(ctx);
  }

  /**
   * The text between the first and last token is compared with the concatenated token text, so any
   * whitespace between tokens is reported. The identifier is still built after the error. A
   * doubled backtick stands for a literal one and single backticks are dropped, so `a``b` becomes
   * a`b.
   */
  private void getIdentifierWithoutWhitespaces(ParserRuleContext ctx) {
    CharStream charStream = ctx.start.getInputStream();
    String ori = charStream.getText(new Interval(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
    if (!ori.equals(ctx.getText())) {
      error(ctx, "invalid.white.space");
    }
    String[] parts = ori.split("``");
    StringBuilder value = new StringBuilder();
    for (int i = 0; i < parts.length; ++i) {
      if (i != 0) {
        value.append("`");
      }
      value.append(parts[i].replace("`",""));
    }
    setAst(ctx,
        new Identifier(
            pt(ctx),
            value.toString()));
  }

  @Override
  public void exitQueryStatement(QueryStatementContext ctx) {

    // The WITH clause is optional. Each of the three statement forms below wraps it in its own
    // way.
    WithClause withClause = (WithClause) astOrNull(ctx.w);
    Statement ast;
    if (ctx.s != null) {
      ast = (Statement) ast(ctx.s);
      if (withClause != null) {
        // The statement from a SELECT is taken to be an ExpressionStatement holding a
        // TableExpression; the cast fails otherwise.
        TableExpression exp = (TableExpression) ((ExpressionStatement) ast).getExpression();
        ast = new ExpressionStatement(new WithTableExpression(pt(ctx), withClause, exp));
      }
    } else if (ctx.f != null) {
      SyntaxTreeNode fromAst = ast(ctx.f);
      if (fromAst instanceof ExpressionStatement) {
        ExpressionStatement fromStmt = (ExpressionStatement) fromAst;
        if (withClause != null) {
          WithTableExpression withExp =
                  new WithTableExpression(pt(ctx), withClause, (TableExpression) fromStmt.getExpression());
          ast = new ExpressionStatement(withExp);
        } else {
          ast = fromStmt;
        }
      } else {
        // A FROM statement that is not an expression statement is a multi-insert, and it keeps its
        // branches unchanged.
        MultiInsertStatement multiInsertStmt = (MultiInsertStatement) ast(ctx.f);
        if (withClause != null) {
          // The WITH clause's position is used because it starts the statement.
          ast = new MultiInsertStatement(
                  withClause.pt, withClause, multiInsertStmt.getFrom(), multiInsertStmt.getBranches());
        } else {
          ast = multiInsertStmt;
        }
      }
    } else {
      ast = (Statement) ast(ctx.i);
      // Only an InsertTableStatement picks up the WITH clause; any other statement is left as it
      // is.
      if (ast instanceof InsertTableStatement) {
        InsertTableStatement insertStmt = (InsertTableStatement) ast;
        if (withClause != null) {
          ast = new InsertTableStatement(withClause.pt, withClause, insertStmt.getInsert());
        }
      }
    }
    setAst(ctx, ast);
  }

  public void exitInsertStatementWithCTE(InsertStatementWithCTEContext ctx) {
    InsertTableStatement ast = (InsertTableStatement) ast(ctx.i);
    WithClause withClause = (WithClause) astOrNull(ctx.w);
    if (withClause != null) {
      ast = new InsertTableStatement(withClause.pt, withClause, ast.getInsert());
    }
    setAst(ctx, ast);
  }

  @Override
  public void exitInsertStatement(OdpsParser.InsertStatementContext ctx) {
    InsertTableClause insertClause = (InsertTableClause) ast(ctx.i);
    // The data source is the VALUES table when present, otherwise the query.
    TableExpression dataSource = (TableExpression) ast(ctx.v != null ? ctx.v : ctx.q);
    InsertTable insertTable = new InsertTable(insertClause, dataSource);
    // Built without a WITH clause; the enclosing CTE rules add it.
    InsertTableStatement
        ast = new InsertTableStatement(insertClause.pt, null, insertTable);
    setAst(ctx, ast);
  }

  @Override
  public void exitValuesClause(ValuesClauseContext ctx) {
    // VALUES is a 2.0-only feature.
    context.getCompileCommand().setCompiling2dot0OnlyFeature();
    SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> rows = new SyntaxTreeNodeList<>();
    // Rows keep source order. Row widths are not checked here.
    for (ValueRowConstructorContext rowCtx : ctx.values.rows) {
      SyntaxTreeNodeList<Expression> row = new SyntaxTreeNodeList<>();
      for (MathExpressionContext colCtx : rowCtx.cols) {
        row.add((Expression)ast(colCtx));
      }
      rows.add(row);
    }

    ValuesTable ast = new ValuesTable(pt(ctx), rows);
    setAst(ctx, ast);
  }

  @Override
  public void exitSkewInfoVal(SkewInfoValContext ctx) {
    TableNameRef skewSourceTable = (TableNameRef) ast(ctx.skewSource);
    QualifiedName skewedSource = skewSourceTable.getName();

    SyntaxTreeNodeList<Identifier> skewedKey = ast(ctx.key);
    SyntaxTreeNodeList<Expression> skewedValues = new SyntaxTreeNodeList<>();

    // All value lists are flattened into one list, so (1,2),(3,4) becomes [1,2,3,4] and the row
    // boundaries are lost.
    for (ExpressionListContext expressionListContext : ctx.expressionList()) {
      SyntaxTreeNodeList<Expression> exps = ast(expressionListContext.expression());
      skewedValues.addAll(exps);
    }
    SkewInfo ast = new SkewInfo(skewedSource, skewedKey, skewedValues);
    setAst(ctx, ast);
  }

  @Override
  public void exitSetOperationFactor(SetOperationFactorContext ctx) {
    setAst(ctx, ast(ctx.q, ctx.s));
  }

  @Override
  public void exitQueryExpression(QueryExpressionContext ctx) {
    TableExpression expr = (TableExpression) ast(ctx.s, ctx.q);
    // Set operations fold left to right with no precedence: a UNION b INTERSECT c gives ((a UNION
    // b) INTERSECT c).
    for (SetRHSContext rhs : ctx.rhs) {
      expr = handleTableSetOp(expr, rhs.op, rhs.operand);
    }
    setAst(ctx, expr);
  }

  public void exitQueryExpressionWithCTE(QueryExpressionWithCTEContext ctx) {
    WithClause withClause = (WithClause) astOrNull(ctx.w);
    TableExpression ast = (TableExpression) ast(ctx.exp);
    if (withClause != null) {
      ast = new WithTableExpression(pt(ctx), withClause, ast);
    }
    setAst(ctx, ast);
  }

  @Override
  public void exitSelectQueryExpression(SelectQueryExpressionContext ctx) {
    setAst(ctx, handleQueryExpression(ctx, ctx.s, ctx.rest.f, ctx.rest.lv,
            ctx.rest.pre, ctx.rest.post));
  }

  @Override
  public void exitFromQueryExpression(FromQueryExpressionContext ctx) {
    setAst(ctx, handleQueryExpression(ctx, ctx.rest.s, ctx.f, null,
            ctx.rest.pre, ctx.rest.post));
  }

  @Override
  public void exitSimpleQueryExpression(SimpleQueryExpressionContext ctx) {
    setAst(ctx, ast(ctx.f, ctx.s));
  }

  @Override
  public void exitFromStatement(FromStatementContext ctx) {
    assert ctx.f != null;
    Statement ast;
    // Three shapes: FROM followed by a query, FROM with insert branches, or a bare FROM that
    // becomes a Select with no select clause.
    if (ctx.rest != null) {
      TableExpression exp = handleQueryExpression(ctx, ctx.rest.s, ctx.f, null,
              ctx.rest.pre, ctx.rest.post);
      for (SetRHSContext rhs : ctx.rhs) {
        exp = handleTableSetOp(exp, rhs.op, rhs.operand);
      }
      ast = new ExpressionStatement(exp);
    } else if (!ctx.branch.isEmpty()) {
      From f = (From) ast(ctx.f);
      SyntaxTreeNodeList<InsertTable> branches = new SyntaxTreeNodeList<>();
      for (MultiInsertBranchContext b : ctx.branch) {
        InsertTableClause insertClause = (InsertTableClause) ast(b.i);
        TableExpression dataSource = (TableExpression) ast(b.m);
        InsertTable branch = new InsertTable(insertClause, dataSource);
        branches.add(branch);
      }
      ast = new MultiInsertStatement(f.pt, null, f, branches);
    } else {
      TableExpression exp = handleQueryExpression(
              ctx, null, ctx.f, null, null, null);
      ast = new ExpressionStatement(exp);
    }
    setAst(ctx, ast);
  }

  @Override
  public void exitMultiInsertSetOperationFactor(MultiInsertSetOperationFactorContext ctx) {
    setAst(ctx, ast(ctx.f, ctx.m));
  }

  @Override
  public void exitMultiInsertFromRest(MultiInsertFromRestContext ctx) {
    Select
        select = (Select) handleQueryExpression(ctx, ctx.s, null, ctx.lv,
        ctx.pre, ctx.post);
    setAst(ctx, select);
  }

  @Override
  public void exitFromRest(FromRestContext ctx) {
    setAst(ctx, handleQueryExpression(ctx, ctx.s, null, null,
        ctx.pre, ctx.post));
  }

  @Override
  public void exitMultiInsertSelect(MultiInsertSelectContext ctx) {
    TableExpression expr = (TableExpression) ast(ctx.f, ctx.m);
    for (MultiInsertSetRHSContext rh : ctx.rhs) {
      expr = handleTableSetOp(expr, rh.op, rh.operand);
    }
    setAst(ctx, expr);
  }

  @Override
  public void exitSelectQueryStatement(SelectQueryStatementContext ctx) {
    TableExpression exp = (TableExpression) ast(ctx.s, ctx.q);
    for (SetRHSContext rhs : ctx.rhs) {
      exp = handleTableSetOp(exp, rhs.op, rhs.operand);
    }

    setAst(ctx, new ExpressionStatement(exp));
  }

  @Override
  public void exitInsertClause(InsertClauseContext ctx) {
    boolean ifNotExists = ctx.ine != null;
    boolean overwrite;
    TableNameRef table;
    SyntaxTreeNodeList<PartitionExpression> partitionSpec;
    SyntaxTreeNodeList<Identifier> targetCols;
    // A destination clause means overwrite. Target columns are only read on the INTO path.
    if (ctx.dest != null) {
      overwrite = true;
      TablePartition tp = (TablePartition) ast(ctx.dest);
      table = (TableNameRef) tp.getTable();
      partitionSpec = tp.getPartitions();
      targetCols = null;
    } else {
      overwrite = false;
      table = (TableNameRef) ast(ctx.intoTable.table);
      partitionSpec = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.intoTable.partitions);
      targetCols = (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.targetCols);
    }

    InsertTableClause ast =
        new InsertTableClause(pt(ctx), overwrite, ifNotExists, table, partitionSpec, targetCols);
    setAst(ctx, ast);
  }

  @Override
  public void exitTableOrPartition(TableOrPartitionContext ctx) {
    TableNameRef table = (TableNameRef) ast(ctx.table);
    SyntaxTreeNodeList<PartitionExpression> partitionSpec =
        (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
    setAst(ctx, new TablePartition(pt(ctx), table, partitionSpec));
  }

  @Override
  public void exitDestination(DestinationContext ctx) {
    if (ctx.KW_DIRECTORY() != null) {
      unsupported(ctx, "INSERT ... DIRECTORY");
    }
    setAst(ctx, ast(ctx.table));
  }


  @Override
  public void exitPartitionLocation(PartitionLocationContext ctx) {
    setAst(ctx, ast(ctx.locn));
  }

  @Override
  public void exitPartitionSpec(PartitionSpecContext ctx) {
    SyntaxTreeNodeList<PartitionExpression> ast = ast(ctx.partitionVal());
    setAst(ctx, ast);
  }

  @Override
  public void exitPartitionVal(PartitionValContext ctx) {
    Identifier name = (Identifier) ast(ctx.identifier());
    // The value may be a constant or a variable reference. It is null when neither is given.
    Expression value = (Expression) astOrNull(ctx.constant(), ctx.variableRef());
    PartitionExpression ast = new PartitionExpression(name, value);
    setAst(ctx, ast);
  }

  @Override
  public void exitDateWithoutQuote(DateWithoutQuoteContext ctx) {
    String dateStr = ctx.getText();
    java.sql.Date date = makeDate(dateStr);
    // makeDate returns null for text it cannot parse. After the error is reported, the throw
    // leaves this context without a node.
    if (date == null) {
      error(ctx, "invalid.format", "DATE", dateStr);
      throw new MissingAstPartException(); // skip
    }
    setAst(ctx, new DateLiteral(pt(ctx), date, dateTimeProvider));
  }

  private TableExpression handleQueryExpression(
      ParserRuleContext ctx,
      SelectClauseContext s,
      FromClauseContext f,
      LateralViewContext lv,
      PreSelectClausesContext pre,
      PostSelectClausesContext post) {
    ParseTreeInfo pt = pt(ctx);

    SelectClause select = ast(s, SelectClause.class);
    From from = (From) astOrNull(f);
    // hints given in the SELECT clause are also applied to the FROM clause
    if (from != null && select != null && select.getHints() != null) {
      from.setHints(select.getHints());
    }

    PreSelectClauses preSelect = null;
    if (pre != null) {
      Filter where = (Filter) astOrNull(pre.w);
      GroupByClause groupBy = (GroupByClause) astOrNull(pre.g);
      Filter having = (Filter) astOrNull(pre.h);
      WindowClause windows = (WindowClause) astOrNull(pre.win);
      if (where != null || groupBy != null || having != null || windows != null) {
        // The pre-select node is only created when at least one of these clauses is present.
        preSelect = new PreSelectClauses(pt(pre.start), null, where, groupBy, having, windows);
      }
      if (lv != null) {
        preSelect.setLateralView((LateralView) ast(lv));
      }
    } else if (lv != null) {
      preSelect =
          new PreSelectClauses(pt(lv), (LateralView) ast(lv), null, null, null, null);
    }

    OrderByClause orderBy;
    DistributeByClause distributeBy;
    SortByClause sortBy;
    ClusterByClause clusterBy;
    LimitClause limit;
    if (post != null) {
      orderBy = (OrderByClause) astOrNull(post.o);
      distributeBy = (DistributeByClause) astOrNull(post.d);
      sortBy = (SortByClause) astOrNull(post.sort);
      clusterBy = (ClusterByClause) astOrNull(post.c);
      limit = (LimitClause) astOrNull(post.l);
    } else {
      orderBy = null;
      distributeBy = null;
      sortBy = null;
      clusterBy = null;
      limit = null;
    }
    // SORT BY without DISTRIBUTE BY is turned into ORDER BY only in Hive-compatible mode and when
    // no ORDER BY exists. Otherwise it is reported as unsupported.
    if (distributeBy == null && sortBy != null) {
      if (hiveCompatible && orderBy == null) {
        // SORT BY as ORDER BY
        orderBy = new OrderByClause(sortBy.pt, sortBy.getColumns(), false);
        sortBy = null;
      } else {
        unsupported(sortBy.pt, "standalone SORT BY");
      }
    }

    PostSelectClauses postSelectClauses;
    if (orderBy == null && distributeBy == null && sortBy == null && clusterBy == null
        && limit == null) {
      postSelectClauses = null;
    } else {
      // post is non-null here, because these clauses can only be set from it.
      postSelectClauses = new PostSelectClauses(
          pt(post.start), orderBy, distributeBy, sortBy, clusterBy, limit);
    }

    TableExpression ast = new Select(pt, from, preSelect, select, postSelectClauses);
    return ast;
  }

  /**
   * The new operation is marked top-level and its operands are not, so after folding only the
   * outermost operation stays top-level.
   */
  private TableExpression handleTableSetOp(
      TableExpression lhs, SetOperatorContext op, ParserRuleContext operand) {
    TableExpression rhs = (TableExpression) ast(operand);
    SetOperation.Operator type;
    // INTERSECT and MINUS are 2.0-only features; anything else is UNION. The ALL flag comes from
    // op.all.
    if (op.intersect != null) {
      type = SetOperation.Operator.INTERSECT;
      context.getCompileCommand().setCompiling2dot0OnlyFeature();
    } else if (op.minus != null) {
      type = SetOperation.Operator.MINUS;
      context.getCompileCommand().setCompiling2dot0OnlyFeature();
    } else {
      type = SetOperation.Operator.UNION;
    }
    SetOperation setOperation = new SetOperation(pt(op.start), lhs, rhs, type, op.all != null);

    TreeExt.setTopLevel(setOperation, true);
    if (lhs instanceof SetOperation) {
      TreeExt.setTopLevel((SetOperation) lhs, false);
    }

    if (rhs instanceof SetOperation) {
      TreeExt.setTopLevel((SetOperation) rhs, false);
    }
    return setOperation;
  }

  @Override
  public void exitSelectClause(SelectClauseContext ctx) {
    SyntaxTreeNodeList<ColumnSpec> columns;
    // Columns come from exactly one of the select list, a TRANSFORM clause, or a transform column
    // clause. DISTINCT is set when dist is present.
    columns = (SyntaxTreeNodeList<ColumnSpec>) ast(ctx.selectList(), ctx.trfm, ctx.trfmc);
    SyntaxTreeNodeList<Hint> hints = (SyntaxTreeNodeList<Hint>) astOrNull(ctx.hintClause());
    SelectClause ast = new SelectClause(pt(ctx.start), ctx.dist != null, hints, columns);
    setAst(ctx, ast);
  }

  @Override
  public void exitSelectTrfmClause(SelectTrfmClauseContext ctx) {
    StringLiteral using = (StringLiteral) ast(ctx.using);
    SyntaxTreeNodeList<Expression> inputs = (SyntaxTreeNodeList<Expression>) ast(ctx.exprs);
    SyntaxTreeNodeList<NameType> outputs =
        (SyntaxTreeNodeList<NameType>) astOrNull(ctx.columnNameTypeList(), ctx.aliases);
    // The output serde and reader are used to parse what the script emits. The input serde and
    // writer are used to feed rows to it.
    TableRowFormat readFormat = (TableRowFormat) astOrNull(ctx.outSerde);
    StringLiteral reader = (StringLiteral) astOrNull(ctx.outRec.reader);
    TableRowFormat writerFormat = (TableRowFormat) astOrNull(ctx.inSerde);
    StringLiteral writer = (StringLiteral) astOrNull(ctx.inRec.writer);
    SyntaxTreeNodeList<StringLiteral> resources = astOrNull(ctx.res);
    SyntaxTreeNodeList<ColumnSpec> columns =
        new SyntaxTreeNodeList<>(new SelectTransformColumnSpec(pt(ctx), inputs, outputs, using,
            resources, readFormat, reader, writerFormat, writer));
    setAst(ctx, columns);
  }

  @Override
  public void exitTrfmClause(TrfmClauseContext ctx) {
    StringLiteral using = (StringLiteral) ast(ctx.using);
    SyntaxTreeNodeList<Expression> inputs = (SyntaxTreeNodeList<Expression>) ast(ctx.exprs);
    SyntaxTreeNodeList<NameType> outputs =
        (SyntaxTreeNodeList<NameType>) astOrNull(ctx.columnNameTypeList(), ctx.aliases);
    TableRowFormat readFormat = (TableRowFormat) astOrNull(ctx.outSerde);
    StringLiteral reader = (StringLiteral) astOrNull(ctx.outRec.reader);
    TableRowFormat writerFormat = (TableRowFormat) astOrNull(ctx.inSerde);
    StringLiteral writer = (StringLiteral) astOrNull(ctx.inRec.writer);
    SyntaxTreeNodeList<StringLiteral> resources = astOrNull(ctx.res);
    // Unlike exitSelectTrfmClause, this form rejects custom record readers and writers outside
    // Hive-compatible mode.
    if (!hiveCompatible) {
      if (reader != null) {
        unsupported(reader.pt, "RECORDREADER");
      }
      if (writer != null) {
        unsupported(writer.pt, "RECORDWRITER");
      }
    }
    SyntaxTreeNodeList<ColumnSpec> columns =
        new SyntaxTreeNodeList<>(new SelectTransformColumnSpec(pt(ctx), inputs, outputs, using,
            resources, readFormat, reader, writerFormat, writer));
    setAst(ctx, columns);
  }

  @Override
  public void exitSelectExpressionList(SelectExpressionListContext ctx) {
    List<SelectExpressionContext> exprs = ctx.selectExpression();
    // An empty select list yields no node.
    if (exprs == null || exprs.isEmpty()) {
      throw new MissingAstPartException();
    }
    SyntaxTreeNodeList<Expression> columnSpecs = new SyntaxTreeNodeList<>();
    for (SelectExpressionContext expr : exprs) {
      if (expr.wildcardCol != null) {
        // tableName is null for a bare *, and set for t.*.
        Identifier tableName = (Identifier) astOrNull(expr.wildcardCol.table);
        WildCardColumnExpression column =
            new WildCardColumnExpression(pt(expr), tableName);
        columnSpecs.add(column);
        continue;
      }
      // Entries with neither a wildcard nor an expression are skipped.
      if (expr.exp != null) {
        columnSpecs.add((Expression)ast(expr.exp));
      }
    }
    setAst(ctx, columnSpecs);
  }

  @Override
  public void exitAliasList(AliasListContext ctx) {
    SyntaxTreeNodeList<Identifier> ids = (SyntaxTreeNodeList<Identifier>) ast(ctx.ids);
    SyntaxTreeNodeList<NameType> cols = new SyntaxTreeNodeList<>();
    for (Identifier id : ids) {
      // Columns given only by alias default to STRING. Token.EOF serves as their position token.
      cols.add(new NameType(id, new PrimitiveTypeDeclaration(Token.EOF, StringType.STRING), null));
    }
    setAst(ctx, cols);
  }

  @Override
  public void exitHintClause(HintClauseContext ctx) {
    setAst(ctx, ast(ctx.hintList()));
  }

  @Override
  public void exitHintList(HintListContext ctx) {
    MapJoinHint mapjoin = null;
    SyntaxTreeNodeList<Hint> hints = new SyntaxTreeNodeList<>();
    for (HintItemContext hintItem : ctx.hintItem()) {
      Hint item = (Hint) ast(hintItem);
      // Unsupported hints produce no node and are skipped.
      if (item == null) {
        continue;
      }
      if (MapJoinHint.isMapJoinHint(item)) {
        MapJoinHint mapJoinHintItem = (MapJoinHint) item;
        // All MAPJOIN hints are merged into the first one's small-table list, so at most one
        // remains.
        if (mapjoin == null) {
          mapjoin = mapJoinHintItem;
        } else {
          mapjoin.getSmallTables().addAll(mapJoinHintItem.getSmallTables());
        }
      } else {
        hints.add(item);
      }
    }
    // mapjoin hint 放最后
    if (mapjoin != null) {
      hints.add(mapjoin);
    }
    // An empty list becomes null. The hint propagation in handleQueryExpression tests for null,
    // not emptiness.
    setAst(ctx, hints.isEmpty() ? null : hints);
  }

  @Override
  public void exitHintItem(HintItemContext ctx) {
    HintNameContext hintName = ctx.hintName();
    // Named hints other than MAPJOIN or selectivity only raise a warning and produce no node.
    if (hintName != null) {
      unsupportedWarning(hintName, "hint " + hintName.getText());
    }
    setAst(ctx, astOrNull(ctx.mapjoin, ctx.selectivity));
  }

}
