package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;

/**
 * Builds the syntax tree bottom-up from listener exit callbacks. A rule exits only after all its
 * children have exited, so each exit method can read the children's nodes with ast() and then
 * attach its own node with setAst().
 */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {
  CompilerContext context;

  public void exitHavingClause(OdpsParser.HavingClauseContext ctx) {
    Expression condition = ast(ctx.havingCondition());
    Filter ast = new Filter(pt(ctx), condition, true);
    setAst(ctx, ast);
  }

  public void exitHavingCondition(OdpsParser.HavingConditionContext ctx) {
    Expression ast = ast(ctx.expression());
    setAst(ctx, ast);
  }

  public void exitDistributeByClause(OdpsParser.DistributeByClauseContext ctx) {
    // Exactly one of the parenthesized or unparenthesized forms is present, and either form yields
    // the same expression list.
    SyntaxTreeNodeList<Expression> exps = ast(ctx.expsParen != null ? ctx.expsParen : ctx.expsNoParen);
    DistributeByClause ast = new DistributeByClause(pt(ctx), exps);
    setAst(ctx, ast);
  }

  public void exitSortByClause(OdpsParser.SortByClauseContext ctx) {
    SyntaxTreeNodeList<OrderByExpression> exps = ast(ctx.expsNoParen != null ? ctx.expsNoParen : ctx.expsParen);
    SortByClause ast = new SortByClause(pt(ctx), exps);
    setAst(ctx, ast);
  }

  public void exitClusterByClause(OdpsParser.ClusterByClauseContext ctx) {
    SyntaxTreeNodeList<Expression> exps = ast(ctx.expsParen != null ? ctx.expsParen : ctx.expsNoParen);
    ClusterByClause ast = new ClusterByClause(pt(ctx), exps);
    setAst(ctx, ast);
  }

  public void exitColumnRefOrderInParenthese(OdpsParser.ColumnRefOrderInParentheseContext ctx) {
    setAst(ctx, ast(ctx.columnRefOrderNotInParenthese()));
  }

  public void exitColumnRefOrderNotInParenthese(OdpsParser.ColumnRefOrderNotInParentheseContext ctx) {
    SyntaxTreeNodeList<OrderByExpression> ast = ast(ctx.columnRefOrder());
    setAst(ctx, ast);
  }

  /**
   * nullFirst stays null when neither NULLS FIRST nor NULLS LAST is written, which means no null
   * ordering was given. Either explicit choice is checked by checkStreamlineV2Enabled before it is
   * recorded.
   */
  public void exitColumnRefOrder(OdpsParser.ColumnRefOrderContext ctx) {
    Expression exp = ast(ctx.expression());
    boolean desc = ctx.desc != null;
    Boolean nullFirst = null;
    if (ctx.first != null) {
      checkStreamlineV2Enabled(ctx);
      nullFirst = true;
    } else if (ctx.last != null) {
      checkStreamlineV2Enabled(ctx);
      nullFirst = false;
    }
    OrderByExpression ast = new OrderByExpression(exp, desc, nullFirst);
    setAst(ctx, ast);
  }

  public void exitOrderByClause(OdpsParser.OrderByClauseContext ctx) {
    SyntaxTreeNodeList<OrderByExpression> exps = ast(ctx.exp);
    OrderByClause ast = new OrderByClause(pt(ctx), exps, false);
    setAst(ctx, ast);
  }

  public void exitLimitClause(OdpsParser.LimitClauseContext ctx) {
    // The offset is optional and may be null.
    LimitClause ast = new LimitClause(pt(ctx.start), ast(ctx.exp), astOrNull(ctx.offset));
    setAst(ctx, ast);
  }

  public void exitTableSource(OdpsParser.TableSourceContext ctx) {
    Identifier alias = astOrNull(ctx.alias);
    // The alias is taken from the alias child first and from the extra child only when the first
    // is absent.
    if (alias == null) {
      alias = astOrNull(ctx.extra);
    }
    SyntaxTreeNodeList<Identifier> cols = astOrNull(ctx.col);
    TableFactor ast = new TableFactor(pt(ctx.start), ast(ctx.tableName()), alias,
                                      cols, astOrNull(ctx.ts));
    setAst(ctx, ast);
  }

  public void exitAvailableSql11KeywordsForOdpsTableAlias(OdpsParser.AvailableSql11KeywordsForOdpsTableAliasContext ctx) {
    // The keyword's own text is used as the identifier name.
    setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
  }

  public void exitTableSample(OdpsParser.TableSampleContext ctx) {
    TableSampleExp ast = new TableSampleExp(pt(ctx),
            ctx.tableBucketSample() != null, ctx.splitSample() != null);
    setAst(ctx, ast);
  }

  public void exitVirtualTableSource(OdpsParser.VirtualTableSourceContext ctx) {
    // Using a VALUES table marks the compile as needing a 2.0-only feature. This happens before
    // any child node is read.
    context.getCompileCommand().setCompiling2dot0OnlyFeature();
    ValuesTable values = ast(ctx.values);
    Identifier tableName = ast(ctx.tableDecl.table);
    SyntaxTreeNodeList<Identifier> cols = ast(ctx.tableDecl.col);
    ValuesTable ast = new ValuesTable(pt(ctx), values.getValues(), tableName, cols);
    setAst(ctx, ast);
  }

  public void exitTableVariableSource(OdpsParser.TableVariableSourceContext ctx) {
    TableNameWithCols alias = astOrNull(ctx.alias);
    // A variable source aliased as left or right is reported as a keyword used as an alias. The
    // check compares the alias without regard to case.
    if (alias != null && alias.table != null &&
        (alias.table.name().equalsIgnoreCase("left") || alias.table.name().equalsIgnoreCase("right"))) {
      error(alias, "sql11.keyword.as.alias", alias);
    }
    TableVariableRef tableVariableRef = new TableVariableRef(ast(ctx.var));
    TableFactor ast = new TableFactor(tableVariableRef.pt, tableVariableRef,
                                      alias == null ? null : alias.table,
                                      alias == null ? null : alias.cols, null);
    setAst(ctx, ast);
  }

  public void exitTableFunctionSource(OdpsParser.TableFunctionSourceContext ctx) {
    Identifier alias = null;
    if (ctx.alias != null) {
      // The alias is built from the alias token's raw text, not from a child node.
      alias = new Identifier(pt(ctx.alias), ctx.alias.getText());
    }
    TableFunctionRef tableFunctionRef = new TableFunctionRef(pt(ctx), ast(ctx.fun));
    TableFactor ast = new TableFactor(tableFunctionRef.pt, tableFunctionRef, alias);
    setAst(ctx, ast);
  }

  public void exitPartitionedTableFunction(OdpsParser.PartitionedTableFunctionContext ctx) {
    unsupported(ctx, "partitioned table source");
  }

  /**
   * This is an intermediate node that carries an alias and its optional column list up to the
   * table source that owns them. Its position is the position of the alias name.
   */
  private static class TableNameWithCols extends SyntaxTreeNode {
    Identifier table;
    SyntaxTreeNodeList<Identifier> cols; // optional

    TableNameWithCols(Identifier tableName, SyntaxTreeNodeList<Identifier> cols) {
      super(tableName.pt);
      this.table = tableName;
      this.cols = cols;
    }
  }

  public void exitTableAliasWithCols(OdpsParser.TableAliasWithColsContext ctx) {
    Identifier alias = ast(ctx.table);
    SyntaxTreeNodeList<Identifier> cols = astOrNull(ctx.col);
    setAst(ctx, new TableNameWithCols(alias, cols));
  }

  public void exitSubQuerySource(OdpsParser.SubQuerySourceContext ctx) {
    // A subquery source always carries an alias, so ast() is used here; that is why alias.table is
    // read without a null check.
    TableNameWithCols alias = ast(ctx.alias);
    SubQuery subQuery = ast(ctx.subQuery);
    TableFactor ast = new TableFactor(subQuery.pt, subQuery, alias.table, alias.cols, null);
    setAst(ctx, ast);
  }

  public void exitTableName(OdpsParser.TableNameContext ctx) {
    Identifier project = astOrNull(ctx.db);
    Identifier table = ast(ctx.tab);
    // The qualified name starts at the project when one is given, and at the table otherwise.
    QualifiedName fullTableName = new QualifiedName(project != null ? project.pt : table.pt,
                                                    project, table);
    setAst(ctx, new TableNameRef(fullTableName));
  }

  public void exitVariableName(OdpsParser.VariableNameContext ctx) {
    Variable ast = new Variable(pt(ctx.start));
    setAst(ctx, ast);
  }

  public void exitExpression(OdpsParser.ExpressionContext ctx) {
    setAst(ctx, ast(ctx.logicalExpression()));
  }

  public void exitLogicalExpression(OdpsParser.LogicalExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      Expression lhs = ast(ctx.lhs);
      Expression rhs = ast(ctx.rhs);
      OperatorType opType = null;
      switch (ctx.op.getType()) {
      case 5:
        opType = OperatorType.AND;
        break;
      case 6:
        opType = OperatorType.OR;
        break;
      default:
        assert false;
      }
      Operator op = new Operator(pt(ctx), opType);
      ast = new BinaryExpression(lhs.pt, lhs, rhs, op);
    }
    setAst(ctx, ast);
  }

  public void exitNotExpression(OdpsParser.NotExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      ast = ast(ctx.operand);
      // fold NOT into a following EXISTS or IN subquery by inverting it, otherwise wrap in a unary NOT
      if (ast instanceof ExistsExpression) {
        ExistsExpression exists = (ExistsExpression) ast;
        exists.setNot(!exists.isNot());
      } else if (ast instanceof InSubQuery){
        InSubQuery inSubQuery = (InSubQuery) ast;
        inSubQuery.setNot(!inSubQuery.isNot());
      } else {
        Operator notOp = new Operator(pt(ctx.op), OperatorType.NOT);
        ast = new UnaryExpression(ast, notOp);
      }
    }
    setAst(ctx, ast);
  }

  public void exitEqualExpression(OdpsParser.EqualExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      Expression lhs = ast(ctx.lhs);
      if (ctx.in != null) {
        SubQuery subQuery = null;
        SyntaxTreeNodeList<Expression> exps = null;
        if (ctx.in.subQuery != null) {
          subQuery = ast(ctx.in.subQuery);
          ast = new InSubQuery(pt(ctx.in), lhs, subQuery, ctx.in.not != null);
        } else {
          exps = ast(ctx.in.exp);
          ast = new InExpression(lhs, exps);
          // combine NOT with in
          if (ctx.in.not != null) {
            Operator op = new Operator(pt(ctx.in.not), OperatorType.NOT);
            ast = new UnaryExpression(ast, op);
          }
        }
      } else if (ctx.between != null) {
        // x BETWEEN 1 AND 5 is expanded to (x >= 1) AND (x <= 5). Both comparisons take their
        // position from the BETWEEN keyword, and the AND takes its position from the AND keyword.
        Expression rhs = ast(ctx.between.min);
        Operator op = new Operator(pt(ctx.between.KW_BETWEEN()), OperatorType.GE);
        Expression lowerBound = new BinaryExpression(lhs.pt, lhs, rhs, op);
        rhs = ast(ctx.between.max);
        op = new Operator(pt(ctx.between.KW_BETWEEN()), OperatorType.LE);
        // lhs is cloned so that the lower and upper comparisons do not share one node.
        Expression upperBound = new BinaryExpression(lhs.pt, TreeExt.clone(lhs), rhs, op);
        op = new Operator(pt(ctx.between.KW_AND()), OperatorType.AND);
        ast = new BinaryExpression(lhs.pt, lowerBound, upperBound, op);
        // combine NOT with between
        if (ctx.between.not != null) {
          op = new Operator(pt(ctx.between.not), OperatorType.NOT);
          ast = new UnaryExpression(ast, op);
        }
      } else {
        assert ctx.op != null && ctx.rhs != null;
        boolean not = ctx.not != null;
        Expression rhs = ast(ctx.rhs);
        OperatorType opType = null;
        // These are raw token type values, and they must match the lexer's numbering. If the
        // grammar's tokens are renumbered, these operators change silently.
        switch (ctx.op.getType()) {
        case 8:
          opType = OperatorType.LIKE;
          break;
        case 22:
          opType = OperatorType.EQUAL_NS;
          // If an explicit NOT is also present, the two negations cancel and leave a plain
          // null-safe equality.
          not = !not; // negated null-safe equal operator
          break;
        case 135:
        case 136:
          opType = OperatorType.RLIKE;
          break;
        case 366:
          opType = OperatorType.EQUAL;
          break;
        case 367:
          opType = OperatorType.EQUAL_NS;
          break;
        case 368:
          opType = OperatorType.NE;
          break;
        case 369:
          opType = OperatorType.LE;
          break;
        case 370:
          opType = OperatorType.LT;
          break;
        case 371:
          opType = OperatorType.GE;
          break;
        case 372:
          opType = OperatorType.GT;
          break;
        default:
          assert false;
        }
        Operator op = new Operator(pt(ctx), opType);
        ast = new BinaryExpression(lhs.pt, lhs, rhs, op);
        if (not) {
          // wrap the comparison in a unary NOT
          ParseTreeInfo pt = ctx.not != null ? pt(ctx.not) : ast.pt;
          op = new Operator(pt, OperatorType.NOT);
          ast = new UnaryExpression(ast, op);
        }
      }
    }
    setAst(ctx, ast);
  }

  public void exitExpressionsInParenthese(OdpsParser.ExpressionsInParentheseContext ctx) {
    SyntaxTreeNodeList<Expression> exps = ast(ctx.expressionsNotInParenthese());
    // The list is wrapped in a new list node for the parenthesized form.
    SyntaxTreeNodeList<Expression> ast = new SyntaxTreeNodeList<Expression>(exps);
    setAst(ctx, ast);
  }

  public void exitExpressionsNotInParenthese(OdpsParser.ExpressionsNotInParentheseContext ctx) {
    SyntaxTreeNodeList<Expression> ast = new SyntaxTreeNodeList<Expression>();
    for (OdpsParser.ExpressionContext expCtx : ctx.expression()) {
      ast.add(ast(expCtx));
    }
    setAst(ctx, ast);
  }

  public void exitSubQueryExpression(OdpsParser.SubQueryExpressionContext ctx) {
    TableExpression query = ast(ctx.query);
    SubQuery ast = new SubQuery(pt(ctx), query);
    setAst(ctx, ast);
  }

  @SuppressWarnings("deprecation")
  public void exitMathExpression(OdpsParser.MathExpressionContext ctx) {
    Expression ast = null;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else if (ctx.op.getType() == 382) {
      // When the left side is already a built-in CONCAT call, rhs is appended to that call's
      // arguments in place. So a || b || c becomes CONCAT(a, b, c) instead of a nested
      // CONCAT(CONCAT(a, b), c).
      SyntaxTreeNode expression = ast(ctx.lhs);
      if (expression instanceof FunctionCall) {
        FunctionCall call = (FunctionCall) expression;
        if (TreeExt.requireBuiltIn(call)) {
          if (call.getName().getName().name.equals("CONCAT")) {
            call.getArguments().add(ast(ctx.rhs));
            ast = call;
          }
        }
      }
      // This is reached when lhs is not a built-in CONCAT call, and it builds a new two-argument
      // call.
      if (ast == null) {
        // f1 || f2 => concat(f1, f2)
        ast = function(ctx, "CONCAT", ast(ctx.lhs), ast(ctx.rhs));
      }
    } else {
      Expression lhs = ast(ctx.lhs);
      Expression rhs = ast(ctx.rhs);
      OperatorType opType = null;
      switch (ctx.op.getType()) {
      case 373:
        opType = OperatorType.DIVIDE;
        break;
      case 374:
        opType = OperatorType.ADD;
        break;
      case 375:
        opType = OperatorType.SUBTRACT;
        break;
      case 376:
        opType = OperatorType.MULTIPLY;
        break;
      case 377:
        opType = OperatorType.MOD;
        break;
      case 378:
        opType = OperatorType.DIV;
        break;
      case 379:
        opType = OperatorType.BITAND;
        break;
      case 381:
        opType = OperatorType.BITOR;
        break;
      case 383:
        opType = OperatorType.BITXOR;
        break;
      default:
        assert false;
      }
      Operator op = new Operator(pt(ctx.op), opType);
      ast = new BinaryExpression(pt(ctx), lhs, rhs, op);
    }
    setAst(ctx, ast);
  }

  public void exitUnarySuffixExpression(OdpsParser.UnarySuffixExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      Expression operand = ast(ctx.operand);
      ast = new IsNull(operand, ctx.op.not != null);
    }
    setAst(ctx, ast);
  }

  public void exitUnaryPrefixExpression(OdpsParser.UnaryPrefixExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      // An operator missing here means the tree is incomplete, so building stops with
      // MissingAstPartException rather than going through the switch.
      if (ctx.op == null) {
        throw new MissingAstPartException();
      }
      OperatorType opType = null;
      switch (ctx.op.getType()) {
      case 374:
        opType = OperatorType.PLUS;
        break;
      case 375:
        opType = OperatorType.NEG;
        break;
      case 380:
        opType = OperatorType.BITNOT;
        break;
      default:
        assert false;
      }
      Operator op = new Operator(pt(ctx.op), opType);
      Expression operand = ast(ctx.operand);
      ast = new UnaryExpression(operand, op);
    }
    setAst(ctx, ast);
  }

  public void exitClassNameOrArrayDecl(OdpsParser.ClassNameOrArrayDeclContext ctx) {
    UdtTypeNameRef ref = new UdtTypeNameRef(ast(ctx.classNameWithPackage()),
        ctx.arr.size());
    setAst(ctx, new UdtTypeDeclaration(pt(ctx), ref));
  }

  public void exitFieldExpression(OdpsParser.FieldExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      Expression operand = ast(ctx.operand);
      if (ctx.member != null) {
        Identifier field = ast(ctx.member.field);
        // An unqualified column followed by .field is read again as a two-part column reference,
        // built from the operand's name and the field. If the operand already has a table name,
        // the result stays a field access.
        if (operand instanceof ColumnVariableFactor && ((ColumnVariableFactor) operand).getTableName() == null) {
          ast = new ColumnVariableFactor(operand.pt, ((ColumnVariableFactor) operand).getName(), field);
        } else {
          ast = new FieldExpression(pt(ctx), operand, field);
        }
      } else if (ctx.method != null) {
        Identifier field = ast(ctx.method.field);
        ast = new UdtMethodCall(operand, null, new QualifiedName(field.pt, field),
                                astOrNull(ctx.method.arguments), astOrNull(ctx.method.types));
      } else {
        // For a[i], the INDEX operator is positioned at the left bracket.
        Expression index = ast(ctx.index);
        Operator op = new Operator(pt(ctx.ls), OperatorType.INDEX);
        ast = new BinaryExpression(pt(ctx), operand, index, op);
      }
    }
    setAst(ctx, ast);
  }

  public void exitNewExpression(OdpsParser.NewExpressionContext ctx) {
    UdtTypeNameRef udtName = (UdtTypeNameRef) ast(ctx.classNameWithPackage());
    // The number of bracket pairs gives the number of array dimensions.
    if (ctx.arr != null && !ctx.arr.isEmpty()) {
      udtName = new UdtTypeNameRef(udtName, ctx.arr.size());
      SyntaxTreeNodeList<Expression> elems = astOrNull(ctx.elem);
      SyntaxTreeNodeList<Expression> len = astOrNull(ctx.len);
      // When explicit lengths are given, the dimension count passed to NewExpression is the number
      // of lengths. For example, new T[2][3] passes two lengths and a count of 2.
      if (len != null) {
        setAst(ctx, new NewExpression(pt(ctx), udtName, len, len.size()));
      } else if (elems == null) {
        elems = new SyntaxTreeNodeList<Expression>(
            new IntLiteral(Token.EOF, 0));
        setAst(ctx, new NewExpression(pt(ctx), udtName, elems, 1));
      } else {
        setAst(ctx, new NewExpression(pt(ctx), udtName, elems, 0));
      }
    } else {
      SyntaxTreeNodeList<Expression> args = astOrNull(ctx.args);
      setAst(ctx, new NewExpression(pt(ctx), udtName, args));
    }
  }

  public void exitClassNameWithPackage(OdpsParser.ClassNameWithPackageContext ctx) {
    SyntaxTreeNodeList<Identifier> packages = astOrNull(ctx.packages);
    SyntaxTreeNodeList<UdtTypeDeclaration> typeArgs = astOrNull(ctx.types);
    Identifier className = ast(ctx.className);
    setAst(ctx, new UdtTypeNameRef(pt(ctx), packages, className, typeArgs));
  }

  public void exitClassNameList(OdpsParser.ClassNameListContext ctx) {
    setAst(ctx, ast(ctx.cn));
  }

  public void exitExistsExpression(OdpsParser.ExistsExpressionContext ctx) {
    // created un-negated; a preceding NOT is folded in by exitNotExpression
    ExistsExpression ast = new ExistsExpression(pt(ctx), ast(ctx.query), false);
    setAst(ctx, ast);
  }

  public void exitScalarSubQueryExpression(OdpsParser.ScalarSubQueryExpressionContext ctx) {
    ScalarSubQuery ast = new ScalarSubQuery(pt(ctx), ast(ctx.subQuery));
    setAst(ctx, ast);
  }

  public void exitAtomExpression(OdpsParser.AtomExpressionContext ctx) {
    Expression ast;
    // The NULL literal has no child context to take a node from, so it is built directly from the
    // start token.
    if (ctx.KW_NULL() != null) {
      ast = new Null(pt(ctx.start));
    } else {
      ast = ast(ctx.con, ctx.caseExp, ctx.whenExp, ctx.castExp, ctx.fun, ctx.col, ctx.exp, ctx.var,
                ctx.varFun, ctx.newExp, ctx.exists, ctx.subQuery);
    }
    setAst(ctx, ast);
  }

  public void exitFunctionArgument(OdpsParser.FunctionArgumentContext ctx) {
    setAst(ctx, astOrNull(ctx.f, ctx.s, ctx.l));
  }

  public void exitSelectExpression(OdpsParser.SelectExpressionContext ctx) {
    setAst(ctx, astOrNull(ctx.exp));
  }

}
