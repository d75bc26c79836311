package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import java.util.List;
import org.antlr.v4.runtime.ParserRuleContext;

/** Parse ODPS SQL scripts. */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

    CompilerContext context;

    public void exitMapJoinHint(OdpsParser.MapJoinHintContext ctx) {
        // A mapjoin hint must name at least one table.
        if (ctx.hintArgs() != null) {
            SyntaxTreeNodeList<Identifier> args = ast(ctx.hintArgs());
            Hint ast = new MapJoinHint(pt(ctx), args);
            setAst(ctx, ast);
        } else {
            error(ctx, "mapjoin.no.smalltable");
        }
    }

    public void exitSelectivityHint(OdpsParser.SelectivityHintContext ctx) {
        try {
            // Without a number no hint is set. A number Double.parseDouble rejects is reported as
            // a lexer error.
            if (ctx.num != null) {
                setAst(
                    ctx,
                    new Hint<>(
                        pt(ctx),
                        new Identifier(pt(ctx), ctx.name.getText()),
                        new DoubleLiteral[]{new DoubleLiteral(pt(ctx), Double.parseDouble(ctx.num.getText()))}));
            }
        } catch (NumberFormatException nfe) {
            lexerError(pt(ctx), "invalid.number", "DOUBLE");
        }
    }

    public void exitHintArgs(OdpsParser.HintArgsContext ctx) {
        SyntaxTreeNodeList<Identifier> ast = ast(ctx.hintArgName());
        setAst(ctx, ast);
    }

    public void exitHintArgName(OdpsParser.HintArgNameContext ctx) {
        setAst(ctx, ast(ctx.identifier()));
    }



    public void exitSelectList(OdpsParser.SelectListContext ctx) {
        SyntaxTreeNodeList<ColumnSpec> ast = ast(ctx.selectItem());
        setAst(ctx, ast);
    }

    /**
     * Several aliases need a function call (a table-valued function). Otherwise an error is
     * reported and only the first alias is kept. Only an item without alias is checked for a regex
     * column name.
     */
    public void exitSelectItem(OdpsParser.SelectItemContext ctx) {
        ColumnSpec ast;

        if (ctx.tableAllColumns() != null) {

            Expression colExp = ast(ctx.tableAllColumns());
            ast = new ExpressionColumnSpec(colExp);

        } else {

            Expression colExp = ast(ctx.expression());

            SyntaxTreeNodeList<Identifier> aliases = astOrNull(ctx.alias);
            if (aliases != null && !aliases.isEmpty()) {
                if (aliases.size() == 1) {
                    // normal column
                    ast = new ExpressionColumnSpec(colExp, aliases.get(0));
                } else {
                    // udtf with multiple aliases
                    if (colExp instanceof FunctionCall) {
                        ast = new TableValuedColumnSpec((FunctionCall) colExp, aliases);
                    } else {
                        error(ctx, "expect.table.function");
                        // pick one alias
                        ast = new ExpressionColumnSpec(colExp, aliases.get(0));
                    }
                }
            } else {
                colExp = handleRegexCol(colExp);
                ast = new ExpressionColumnSpec(colExp);
            }
        }

        setAst(ctx, ast);
    }

    /**
     * Returns RegexColumnExpression if the argument is a column with regex
     * name, or the input if it is not.
     */
    static Expression handleRegexCol(Expression exp) {
        if (exp instanceof ColumnVariableFactor) {
            ColumnVariableFactor colVar = (ColumnVariableFactor) exp;
            if (isRegex(colVar.getName().name())) {
                exp = new RegexColumnExpression(exp.pt, colVar.getTableName(), colVar.getName());
            }
        } else if (exp instanceof FieldExpression) {
            FieldExpression fieldExp = (FieldExpression) exp;
            if (fieldExp.getOperand() instanceof ColumnVariableFactor
                && isRegex(fieldExp.getField().name)) {
                Identifier tableName = ((ColumnVariableFactor) fieldExp.getOperand()).getName();
                exp = new RegexColumnExpression(exp.pt, tableName, fieldExp.getField());
            }
        }
        return exp;
    }

    /**
     * An empty name is not a regex. "col_1" is not one, while "a.*" is, because of '.' and '*'.
     * Letters and digits are judged by Character.isLetterOrDigit, so non-ASCII letters count as
     * plain.
     */
    static boolean isRegex(String name) {
        // a column reference with anything but letters, digits or '_' is treated as a regex
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_') return true;
        }
        return false;
    }

    public void exitTableAllColumns(OdpsParser.TableAllColumnsContext ctx) {
        Identifier tableName = astOrNull(ctx.table);
        Expression ast = new WildCardColumnExpression(pt(ctx.start), tableName);
        setAst(ctx, ast);
    }

    public void exitFromClause(OdpsParser.FromClauseContext ctx) {
        TableExpression dataSource = ast(ctx.joinSource());

        SyntaxTreeNodeList<Hint> hint = astOrNull(ctx.hintClause());

        From ast = new From(pt(ctx.start), dataSource, hint);
        setAst(ctx, ast);
    }

    public void exitJoinSource(OdpsParser.JoinSourceContext ctx) {
        TableExpression ast = ast(ctx.lhs, TableNameRef.class);

        if (ctx.rhs.isEmpty()) {
            setAst(ctx, ast);
            return;
        }

        List<OdpsParser.JoinRHSContext> rhsCtx = ctx.rhs;

        for (int r = 0; r < rhsCtx.size(); r++) {
            OdpsParser.JoinRHSContext joinRHS = rhsCtx.get(r);
            if (joinRHS.lv != null) {
                // lateral views may be chained; an ON condition following them belongs to
                // the join below them, so the lateral views are moved onto that join's right side
                LateralView lv = astOrNull(joinRHS.lv);
                if (lv != null) {
                    // The tree built so far becomes the input of the lateral view. A lateral view
                    // entry never produces a Join node of its own.
                    lv.setOperand(ast);
                    SyntaxTreeNodeList<Expression> conditions = astOrNull(joinRHS.joinOn);
                    if (null != conditions) {
                        if (conditions.size() > 1) {
                            error(conditions.get(1), "multiple.on.not.supported");
                        }

                        // Walk down the chain of lateral views to the first operand that is not
                        // one. If that operand is a join still lacking a condition, the ON belongs
                        // to that join. Example: "a JOIN b LATERAL VIEW f(x) t AS c ON cond"
                        // becomes Join(a, LateralView(b)) with condition cond, not a lateral view
                        // over a conditionless join.
                        LateralView parent = lv;
                        TableExpression op = lv.getOperand();
                        while (op instanceof LateralView) {
                            parent = (LateralView) op;
                            op = ((LateralView) op).getOperand();
                        }

                        if (op instanceof Join && ((Join) op).getCondition() == null) {
                            Join join= (Join) op;
                            join.setCondition(conditions.get(0));
                            // The bottom lateral view now reads the join's right side, and the
                            // whole lateral chain becomes the join's new right side. The join then
                            // replaces the chain as the current tree.
                            parent.setOperand(join.getRHS());
                            join.setRHS(lv);

                            ast = join;
                        } else {
                            ast = lv;
                        }

                        continue;
                    }

                    ast = lv;
                }
                continue;
            }

            // Token type 358 is the same one getJoinType maps to INNER.
            boolean implicit = joinRHS.joinType != null && joinRHS.joinType.start.getType() == 358;
            boolean natural = joinRHS.natural != null;


            TableExpression rhs = ast(joinRHS.joinTable);

            JoinType joinType = getJoinType(joinRHS.joinType);
            ParseTreeInfo joinTokenPt = pt(joinRHS.joinType);

            // Only the first right-hand side can follow the plain left table factor. In "t inner
            // join u" the word "inner" may have been taken as t's alias, so the alias is dropped
            // and the join token position moves to it.
            if (r == 0 && ast instanceof TableFactor) {
                TableFactor lhsTableFactor = (TableFactor) ast;
                if (lhsTableFactor.getAlias() != null) {
                    String alias = lhsTableFactor.getAlias().name();

                    if (!(lhsTableFactor.getTable() instanceof SubQuery)) {
                        if (alias.equalsIgnoreCase("inner") &&
                            joinRHS.joinType.getText().equalsIgnoreCase("join")) {
                            joinTokenPt = lhsTableFactor.getAlias().pt;
                            // "inner" was parsed as an alias before "join"; drop the alias
                            lhsTableFactor.setAlias(null);
                        }
                    }

                    if (alias.equalsIgnoreCase("left") ||
                        alias.equalsIgnoreCase("right") && joinRHS.joinTable.getText().equalsIgnoreCase("join")) {
                        warning(lhsTableFactor.getAlias().pt, "token.used.as.alias", alias);
                    }
                }
            }

            SyntaxTreeNodeList<Expression> conditions = astOrNull(joinRHS.joinOn);
            SyntaxTreeNodeList<Identifier> usingCols = astOrNull(joinRHS.commonCols);
            Expression condition = null;

            // handle invalid input
            if (null != conditions) {
                if (conditions.size() > 1) {
                    error(conditions.get(1), "multiple.on.not.supported");
                }

                condition = conditions.get(0);
            }

            // An implicit join cannot carry ON, USING or NATURAL. The error is reported and the
            // join is then built as an explicit one.
            if (implicit && (condition != null || usingCols != null || natural)) {
                error(joinTokenPt, "implicit.join.with.explicit.condition");
                implicit = false;
            }


            UserDefinedJoin cj = null;
            if (joinRHS.cbn != null) {
                QualifiedName name = ast(joinRHS.cbn);
                Identifier tableAlias = null;
                SyntaxTreeNodeList<Expression> params =
                    astOrNull(joinRHS.exprs);
                SyntaxTreeNodeList<Identifier> aliases = astOrNull(joinRHS.alias);
                SyntaxTreeNodeList<KeyValueProperty> properties = null;

                OdpsParser.UserDefinedJoinPropertiesListContext
                    userDefinedJoinPropertiesListContext = joinRHS.userDefinedJoinPropertiesList();
                if (userDefinedJoinPropertiesListContext != null &&
                    userDefinedJoinPropertiesListContext.keyValueProperty() != null &&
                    !userDefinedJoinPropertiesListContext.keyValueProperty().isEmpty()) {
                    properties = ast(userDefinedJoinPropertiesListContext.keyValueProperty());
                }

                SyntaxTreeNodeList<OrderByExpression> columnList = null;

                if (joinRHS.tableAlias() != null) {
                    tableAlias = astOrNull(joinRHS.tableAlias().identifier());
                } else {
                    // Without an explicit alias a generated one is used, built from the current
                    // time in milliseconds.
                    tableAlias = new Identifier("_UDJ_TBL_ALIAS_" + System.currentTimeMillis());
                }

                if (joinRHS.sort != null) {
                    OdpsParser.SortByClauseContext sort = joinRHS.sort;
                    columnList = astOrNull(sort.expsNoParen != null ? sort.expsNoParen : sort.expsParen);
                }

                cj = new UserDefinedJoin(
                    name, tableAlias,
                    params, aliases, properties,
                    columnList, null,
                    null, null, null);

                // A user-defined join may only be written over an inner or user-defined join type.
                // After reporting, the type is forced to USER_DEFINED regardless.
                if (joinType != JoinType.INNER
                    && joinType != JoinType.USER_DEFINED) {
                    error(cj, "userdefinedjoin.redu.specifier", joinType);
                }

                joinType = JoinType.USER_DEFINED;

                // specified $jointype for subcomponent
                if (ast instanceof Join) {
                    convertUserDefined((Join) ast, cj);
                    cj.setIsSubset(false);
                }


                SyntaxTreeNodeList<Expression> params2 = resolveUserDefinedJoinParams(cj, ast, rhs);
                SyntaxTreeNodeList<OrderByExpression> columnList2 = resloveUserDefinedJoinSortKey(cj, ast, rhs);
                // An empty result keeps the parameters or sort keys as written. A non-empty one
                // replaces them with the entries that matched either side.
                if (!params2.isEmpty()) {
                    cj.setParams(params2);
                }

                if (!columnList2.isEmpty()) {
                    cj.setColumnList(columnList2);
                }


            }

            ast = new Join(pt(ctx), ast, rhs,
                new JoinToken(joinTokenPt, joinType),
                implicit,
                condition, cj,
                natural,
                usingCols);
        }

        setAst(ctx, ast);
    }

    /**
     * Rewrites a left-deep chain of inner joins into user-defined joins, recursing down the left
     * side. A join already of type USER_DEFINED ends the recursion, and any other type reports an
     * error and stops there.
     */
    void convertUserDefined(Join l, UserDefinedJoin t) {
        if (JoinType.USER_DEFINED == l.getJoinType()) {
            // already converted
            return;
        }

        // t is valid only if l is INNER_JOIN
        if (JoinType.INNER != l.getJoinType()) {
            error(t, "userdefinedjoin.invalid.jointype",
                t.getName(), (l.getJoinType()));
            return;
        }

        // Each nested join gets a clone, so the per-side params and sort keys resolved below
        // belong to that join alone.
        UserDefinedJoin u = TreeExt.clone(t);
        l.setUserDefinedJoin(u);
        l.setJoinType(JoinType.USER_DEFINED);

        if (l.getLHS() instanceof Join) {
            convertUserDefined((Join) l.getLHS(), l.getUserDefinedJoin());
        }


        SyntaxTreeNodeList<Expression> params = resolveUserDefinedJoinParams(u, l.getLHS(), l.getRHS());
        SyntaxTreeNodeList<OrderByExpression> columnList = resloveUserDefinedJoinSortKey(u, l.getLHS(), l.getRHS());
        if (!params.isEmpty()) {
            u.setParams(params);
        }

        if (!columnList.isEmpty()) {
            u.setColumnList(columnList);
        }

        // Nested copies carry no output aliases and are marked as subsets. Only the outermost join
        // keeps the aliases.
        u.setAliases(null);
        u.setIsSubset(true);
    }

    /**
     * Keeps only qualified column references whose qualifier equals the alias of a side. A side
     * without an alias uses its table name. The comparison is case-sensitive, and a side is
     * checked only when it is a TableFactor. A column matching both sides is added twice.
     */
    SyntaxTreeNodeList<Expression> resolveUserDefinedJoinParams(UserDefinedJoin cj, TableExpression lhs, TableExpression rhs) {
        SyntaxTreeNodeList<Expression> param = new SyntaxTreeNodeList<>();

        if (cj.getParams() != null) {
            SyntaxTreeNodeList<Expression> leftParams = null;
            SyntaxTreeNodeList<Expression> rightParams = null;

            for (Expression e : cj.getParams()) {
                // The first unqualified or non-column parameter reports an error and returns what
                // was collected so far, without appending per-side lists.
                if (!(e instanceof ColumnVariableFactor)) {
                    error(cj, "userdefinedjoin.invalid.param", (e.toString()));
                    return param;
                }

                ColumnVariableFactor col = ((ColumnVariableFactor) e);
                Identifier tableName = col.getTableName();
                if (null == tableName) {
                    error(cj, "userdefinedjoin.invalid.param", (e.toString()));
                    return param;
                }


                String tableRefName = col.getTableName() != null ? col.getTableName().name() : null;

                if (lhs instanceof TableFactor) {
                    TableFactor tf = (TableFactor) lhs;
                    String tblName = tf.getAlias() == null ? ((TableNameRef) tf.getTable()).getName().getName().name : tf.getAlias().name();

                    if (tblName.equals(tableRefName)) {
                        param.add(e);
                        if (leftParams == null) {
                            leftParams = new SyntaxTreeNodeList<>();
                        }
                        leftParams.add(e);
                    }
                }

                if (rhs instanceof TableFactor) {
                    TableFactor tf = (TableFactor) rhs;
                    String tblName = tf.getAlias() == null ? ((TableNameRef) tf.getTable()).getName().getName().name : tf.getAlias().name();

                    if (tblName.equals(tableRefName)) {
                        param.add(e);
                        if (rightParams == null) {
                            rightParams = new SyntaxTreeNodeList<>();
                        }
                        rightParams.add(e);
                    }
                }
            }

            cj.appendParams(leftParams, rightParams);
        }

        return param;
    }

    /**
     * Splits sort keys by side in the same way as the parameters. An unqualified column has a null
     * qualifier, matches neither side and is skipped.
     */
    SyntaxTreeNodeList<OrderByExpression> resloveUserDefinedJoinSortKey(UserDefinedJoin cj, TableExpression lhs, TableExpression rhs) {
        SyntaxTreeNodeList<OrderByExpression> columnList = new SyntaxTreeNodeList<>();

        if (cj.getColumnList() != null && !cj.getColumnList().isEmpty()) {
            SyntaxTreeNodeList<OrderByExpression> leftSortByList = null;
            SyntaxTreeNodeList<OrderByExpression> rightSortByList = null;

            for (OrderByExpression orderByExpression : cj.getColumnList()) {
                // Each sort expression is expected to be a column reference for this cast.
                ColumnVariableFactor col =
                    (ColumnVariableFactor) orderByExpression.getExpression();
                String tableRefName = col.getTableName() != null ? col.getTableName().name() : null;

                if (lhs instanceof TableFactor) {
                    TableFactor tf = (TableFactor) lhs;
                    String tblName = tf.getAlias() == null ? ((TableNameRef) tf.getTable()).getName().getName().name : tf.getAlias().name();

                    if (tblName.equals(tableRefName)) {
                        if (leftSortByList == null) {
                            leftSortByList = new SyntaxTreeNodeList<>();
                        }
                        leftSortByList.add(orderByExpression);
                        columnList.add(orderByExpression);
                    }
                }

                if (rhs instanceof TableFactor) {
                    TableFactor tf = (TableFactor) rhs;
                    String tblName = tf.getAlias() == null ? ((TableNameRef) tf.getTable()).getName().getName().name : tf.getAlias().name();

                    if (tblName.equals(tableRefName)) {
                        if (rightSortByList == null) {
                            rightSortByList = new SyntaxTreeNodeList<>();
                        }
                        rightSortByList.add(orderByExpression);
                        columnList.add(orderByExpression);
                    }
                }
            }

            cj.appendSortByList(leftSortByList, rightSortByList);
        }

        return columnList;
    }

    /**
     * Maps the first token of the join keyword to a join type. LEFT SEMI and LEFT ANTI mark the
     * compile as needing a 2.0-only feature.
     */
    JoinType getJoinType(OdpsParser.JoinTokenContext ctx) {
        JoinType joinType = null;

        // token types of the first token of the join keyword
        switch (ctx.start.getType()) {
            case 28:
                joinType = JoinType.INNER;
                break;
            case 29:
                if (ctx.semi != null) {
                    joinType = JoinType.LEFT_SEMI;
                    context.getCompileCommand().setCompiling2dot0OnlyFeature();
                } else if (ctx.anti != null) {
                    joinType = JoinType.LEFT_ANTI;
                    context.getCompileCommand().setCompiling2dot0OnlyFeature();
                } else {
                    joinType = JoinType.LEFT_OUTER;
                }
                break;
            case 30:
                joinType = JoinType.RIGHT_OUTER;
                break;
            case 31:
                joinType = JoinType.FULL_OUTER;
                break;
            case 207:
                // CROSS JOIN is reported and building this part of the tree is abandoned.
                unsupported(ctx, "CROSS JOIN");
                throw new MissingAstPartException();
            case 259:
                joinType = JoinType.INNER;
                break;
            case 358:
                joinType = JoinType.INNER;
                break;
            default:
                assert false;
        }

        return joinType;
    }

    public void exitUniqueJoinSource(OdpsParser.UniqueJoinSourceContext ctx) {
        unsupported(ctx, "UNIQUEJOIN");
    }

    public void exitFromSource(OdpsParser.FromSourceContext ctx) {
        TableExpression ast = ast(ctx.t, ctx.sq, ctx.vt, ctx.tv, ctx.tf, ctx.js);
        setAst(ctx, ast);
    }

    @Override
    public void exitLateralView(OdpsParser.LateralViewContext ctx) {
        FunctionCall tableFunctionCall = (FunctionCall) ast(ctx.function());
        Identifier tableAlias = ast(ctx.tableAlias().identifier());
        SyntaxTreeNodeList<Identifier> columnsAliases = ast(ctx.identifier());
        LateralView lateralView = new LateralView(pt(ctx), null, tableFunctionCall, tableAlias, columnsAliases, ctx.outer != null);
        setAst(ctx, lateralView);
    }

    public void exitWhereClause(OdpsParser.WhereClauseContext ctx) {
        Expression condition = ast(ctx.expression());
        Filter ast = new Filter(pt(ctx), condition, false);
        setAst(ctx, ast);
    }

    @Override
    public void exitGroupingSetExpression(OdpsParser.GroupingSetExpressionContext ctx) {
        // If both alternatives are present, the single expression is set last and wins.
        if (ctx.groupingSetExpressionMultiple() != null) {
            setAst(ctx, ast(ctx.groupingSetExpressionMultiple()));
        }

        if (ctx.groupingExpressionSingle() != null) {
            setAst(ctx, ast(ctx.groupingExpressionSingle()));
        }
    }

    @Override
    public void exitGroupingSetExpressionMultiple(OdpsParser.GroupingSetExpressionMultipleContext ctx) {
        List<OdpsParser.ExpressionContext> expression = ctx.expression();

        SyntaxTreeNodeList<Expression> expressions;

        // An empty "()" becomes an empty key list, a grouping set with no keys.
        if (expression.isEmpty()) {
            expressions = new SyntaxTreeNodeList<>();
        } else {
            expressions = ast(expression);
        }


        setAst(ctx, expressions);
    }

    @Override
    public void exitGroupingExpressionSingle(OdpsParser.GroupingExpressionSingleContext ctx) {
        Expression exp = ast(ctx.expression());
        setAst(ctx, new SyntaxTreeNodeList<>(new Expression[]{exp}));
    }

    @Override
    public void exitGroupByClause(OdpsParser.GroupByClauseContext ctx) {
        GroupByClause.GroupingSetsType groupingSetsType = GroupByClause.GroupingSetsType.NONE;

        // CUBE, ROLLUP and SETS are checked in this order, so a later one overrides an earlier
        // one.
        if (ctx.cube != null) {
            groupingSetsType = GroupByClause.GroupingSetsType.CUBE;
            context.getCompileCommand().setCompiling2dot0OnlyFeature();
        }

        if (ctx.rollup != null) {
            groupingSetsType = GroupByClause.GroupingSetsType.ROLLUP;
            context.getCompileCommand().setCompiling2dot0OnlyFeature();
        }

        SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> groupingSets = null;

        if (ctx.sets != null) {
            groupingSetsType = GroupByClause.GroupingSetsType.SETS;
            groupingSets = ast(ctx.groupingSetExpression());
            context.getCompileCommand().setCompiling2dot0OnlyFeature();
        }

        SyntaxTreeNodeList<Expression> groupKeys = astOrNull(ctx.exp);

        // Only the first cube(...) or rollup(...) expression form is used, and any further one is
        // an error. It also cannot be combined with an explicit grouping keyword or with plain
        // group keys.
        if (ctx.gpexp != null && !ctx.gpexp.isEmpty()) {
            if (ctx.gpexp.size() > 1) {
                error((ParserRuleContext) ctx.gpexp.get(1), "group.by.groupingsets.expression");
            }
            OdpsParser.ExpressionTypeGroupingSetContext expressionTypeGroupingSetContext =
                (OdpsParser.ExpressionTypeGroupingSetContext) ctx.gpexp.get(0);

            if (groupingSetsType != GroupByClause.GroupingSetsType.NONE) {
                error(expressionTypeGroupingSetContext, "group.by.groupingsets.expression");
            } else {
                if (expressionTypeGroupingSetContext.KW_CUBE() != null) {
                    groupingSetsType = GroupByClause.GroupingSetsType.CUBE;
                } else if (expressionTypeGroupingSetContext.KW_ROLLUP() != null) {
                    groupingSetsType = GroupByClause.GroupingSetsType.ROLLUP;
                }
            }

            if (groupKeys != null && !groupKeys.isEmpty()) {
                error(expressionTypeGroupingSetContext, "group.by.groupingsets.expression");
            } else {
                groupKeys =
                    ast(expressionTypeGroupingSetContext.groupingSetExpressionMultiple());
            }
        }

        // No group keys from either form leaves nothing to build.
        if (groupKeys == null) {
            throw new MissingAstPartException();
        }

        // The limit defaults to 13 and is capped at 20. A non-numeric property value makes
        // parseInt throw.
        int maxCubeCount =
            Integer.parseInt(context.getCompileCommand().getProperty(
                "odps.sql.groupingsets.cube.count.max", "13"));

        if (maxCubeCount > 20) {
            maxCubeCount = 20;
        }
        // With 15 cube keys and a limit of 13, the error points at the key at index 13, the first
        // one past the limit.
        if (groupingSetsType == GroupByClause.GroupingSetsType.CUBE && groupKeys.size() > maxCubeCount) {
            error(groupKeys.get(maxCubeCount), "group.by.groupingsets.maxgroupkeys", maxCubeCount);
        }

        GroupByClause ast = null;

        if (groupingSetsType != GroupByClause.GroupingSetsType.SETS) {
            ast = new GroupByClause(pt(ctx.start), groupKeys, groupingSetsType);
        } else {
            ast = new GroupByClause(pt(ctx.start), groupKeys, groupingSets);
        }

        // Downstream compilation is told through this property that grouping sets occur.
        if (groupingSetsType != GroupByClause.GroupingSetsType.NONE) {
            context.getProperties().setProperty("odps.sql.has.groupingsets", Boolean.TRUE.toString());
        }

        setAst(ctx, ast);
    }
}
