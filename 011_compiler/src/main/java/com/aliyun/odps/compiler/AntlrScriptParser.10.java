package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.type.AbstractPrimitiveType;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.BinaryType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.DateTimeType;
import com.aliyun.odps.compiler.type.DateType;
import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TimestampType;
import java.util.Properties;
import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Listener that builds syntax tree nodes in the exit callbacks. A parse tree walker exits children
 * before their parent, so each method can read its children's nodes through ast/astOrNull and
 * attach its own node with setAst.
 */
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

  Properties macros;
  private boolean useLegacyTypes;

  /**
   * Simple CASE form, where each WHEN value is compared against caseExp. The else branch may be
   * null.
   */
  public void exitCaseExpression(OdpsParser.CaseExpressionContext ctx) {
    Expression valueExp = ast(ctx.caseExp);
    SyntaxTreeNodeList<Expression> conditions = toAstList(ctx.whenExp);
    SyntaxTreeNodeList<Expression> results = toAstList(ctx.thenExp);
    Expression elseResult = astOrNull(ctx.elseExp);

    CaseWhen ast = new CaseWhen(pt(ctx.start), valueExp, conditions, results, elseResult);

    setAst(ctx, ast);
  }

  /**
   * Searched CASE form. A null value expression marks that each WHEN is a condition on its own.
   */
  public void exitWhenExpression(OdpsParser.WhenExpressionContext ctx) {
    SyntaxTreeNodeList<Expression> conditions = toAstList(ctx.whenExp);
    SyntaxTreeNodeList<Expression> results = toAstList(ctx.thenExp);
    Expression elseResult = astOrNull(ctx.elseExp);

    CaseWhen ast = new CaseWhen(pt(ctx.start), null, conditions, results, elseResult);

    setAst(ctx, ast);
  }

  @Override
  public void exitCastExpression(OdpsParser.CastExpressionContext ctx) {
    Expression exp    = ast(ctx.exp);
    TypeDeclaration targetType = ast(ctx.typeDecl);

    CastFunction ast = new CastFunction(pt(ctx.start), exp, targetType);
    setAst(ctx, ast);
  }

  @Override
  public void exitIdentifier(OdpsParser.IdentifierContext ctx) {
    Identifier ast = handleIdentifier(ctx);
    setAst(ctx, ast);
  }

  @Override
  public void exitAllIdentifiers(OdpsParser.AllIdentifiersContext ctx) {
    Identifier ast = handleIdentifier(ctx);
    setAst(ctx, ast);
  }

  @Override
  public void exitIdentifierWithoutSql11(OdpsParser.IdentifierWithoutSql11Context ctx) {
    Identifier ast = handleIdentifier(ctx);
    setAst(ctx, ast);
  }

  /**
   * Shared by every identifier rule. For a backtick-quoted name, the first and last characters are
   * dropped and doubled backticks are collapsed, so `a``b` becomes a`b. Macros are expanded only
   * after unquoting, and only when a non-empty macro set is present.
   */
  Identifier handleIdentifier(ParserRuleContext ctx) {
    String name = ctx.getText();

    if(name.startsWith("`")) {
      name = name.substring(1, name.length() - 1).replace("``", "`");
    }

    if(macros != null && macros.isEmpty() == false) {
      name = replaceMacros(name).toString();
    }

    // An empty name, such as `` or a macro that expands to nothing, is reported as an error, but
    // an Identifier is still returned so the tree stays complete.
    if(name.length() == 0) {
      error(ctx, "empty.identifier");
    }

    return new Identifier(pt(ctx), name);
  }

  @Override
  public void exitFunctionParameters(OdpsParser.FunctionParametersContext ctx) {
    SyntaxTreeNodeList<ParameterDefinition> ast = ast(ctx.param);
    setAst(ctx, ast);
  }

  @Override
  public void exitParameterDefinition(OdpsParser.ParameterDefinitionContext ctx) {
    Variable            var     = ast(ctx.var);
    TypeDeclaration            decl    = ast(ctx.decl);
    Expression          defValue= astOrNull(ctx.init);
    StringLiteral           comment = astOrNull(ctx.comment);

    ParameterDefinition ast = new ParameterDefinition(var, decl, defValue, comment);
    setAst(ctx, ast);
  }

  @Override
  public void exitTypeDeclaration(OdpsParser.TypeDeclarationContext ctx) {
    TypeDeclaration ast;

    if(ctx.singleType != null) {
      ast = ast(ctx.singleType);
    } else {
      // The grammar gives either a single type or a column list, so the columns must be present
      // here.
      assert ctx.columnsType != null;
      SyntaxTreeNodeList<NameType> columnsType = ast(ctx.columnsType);
      ast = new TableTypeDeclaration(pt(ctx.start), columnsType);
    }

    setAst(ctx, ast);
  }

  @Override
  public void exitParameterTypeDeclaration(OdpsParser.ParameterTypeDeclarationContext ctx) {
    TypeDeclaration ast;

    if(ctx.singleType != null || ctx.funType != null) {
      ast = ast(ctx.singleType, ctx.funType);
    } else {
      // In the table form, both the column list and the type variable are optional and may be
      // null.
      SyntaxTreeNodeList<NameType> columnsType = astOrNull(ctx.columnsType);
      TypeDeclaration td = astOrNull(ctx.var);
      ast = new TableTypeDeclaration(pt(ctx.start), columnsType, td);
    }

    setAst(ctx, ast);
  }

  @Override
  public void exitFunctionTypeDeclaration(OdpsParser.FunctionTypeDeclarationContext ctx) {
    SyntaxTreeNodeList<TypeDeclaration> paramTypes = astOrNull(ctx.argType);
    TypeDeclaration returnType = ast(ctx.ret);
    setAst(ctx, new FunctionTypeDeclaration( pt(ctx), paramTypes, returnType));
  }

  @Override
  public void exitParameterTypeDeclarationList(OdpsParser.ParameterTypeDeclarationListContext ctx) {
    setAst(ctx, astOrNull(ctx.parameterTypeDeclaration()));
  }

  @Override
  public void exitVariableCall(OdpsParser.VariableCallContext ctx) {
    Variable var = ast(ctx.variableName());
    SyntaxTreeNodeList<Expression> params = astOrNull(ctx.expressionList());
    setAst(ctx, new VariableCall(pt(ctx), var, params));
  }

  @Override
  public void exitFunNameRef(OdpsParser.FunNameRefContext ctx) {
    Identifier projectName = ast(ctx.db);
    Identifier funName = ast(ctx.fn);
    setAst(ctx, new FunctionNameReference(pt(ctx), new QualifiedName(pt(ctx), projectName, funName)));

  }

  @Override
  public void exitLambdaExpression(OdpsParser.LambdaExpressionContext ctx) {
    SyntaxTreeNodeList<ParameterDefinition> params = astOrNull(ctx.p);

    ParseTreeInfo pt = pt(ctx);

    Variable ret = astOrNull(ctx.retvar);
    TypeDeclaration retType = astOrNull(ctx.retType);
    CompoundStatement c = astOrNull(ctx.c);
    Expression e = astOrNull(ctx.q, ctx.e);

    // The lambda gets a synthetic name built from the identity hash of its parse context. It has
    // no declared name of its own.
    FunctionDefinition def = getFunDef(pt,
        new QualifiedName(pt, "lamda" + System.identityHashCode( ctx )),
        params,
        null,
        ret,
        retType,
        c,
        e);

    setAst(ctx, new LambdaExpression(pt, def));
  }

  @Override
  public void exitLambdaParameter(OdpsParser.LambdaParameterContext ctx) {

    // The lambda parameter's type is optional, and it has no default value or comment.
    ParameterDefinition p = new ParameterDefinition(ast(ctx.v), astOrNull(ctx.p), null, null);

    setAst(ctx, p);
  }

  @Override
  public void exitVarSizeParam(OdpsParser.VarSizeParamContext ctx) {
    setAst(ctx, ast(ctx.any));
  }

  @Override
  public void exitParameterColumnNameTypeList(OdpsParser.ParameterColumnNameTypeListContext ctx) {
    SyntaxTreeNodeList<NameType> ast = ast(ctx.parameterColumnNameType());
    setAst(ctx, ast);

  }

  @Override
  public void exitParameterColumnNameType(OdpsParser.ParameterColumnNameTypeContext ctx) {
    Identifier name = ast(ctx.colName);
    TypeDeclaration type = ast(ctx.t);
    StringLiteral comment = astOfComment(ctx.comment);
    NameType ast = new NameType(name, type, comment, nullableSpec(ctx.n), defaultValue(ctx.n));
    setAst(ctx, ast);
  }

  @Override
  public void exitAnyType(OdpsParser.AnyTypeContext ctx) {
    // When no explicit type is written, the declaration falls back to ANY.
    TypeDeclaration td = astOrNull(ctx.t);
    if (td == null) {
      td = new PrimitiveTypeDeclaration(pt(ctx), AnyType.ANY);
    }
    setAst(ctx, td);
  }

  @Override
  public void exitColumnNameTypeList(OdpsParser.ColumnNameTypeListContext ctx) {
    SyntaxTreeNodeList<NameType> ast = ast(ctx.columnNameType());
    setAst(ctx, ast);
  }

  @Override
  public void exitColumnNameType(OdpsParser.ColumnNameTypeContext ctx) {
    Identifier name = ast(ctx.colName);
    TypeDeclaration type = ast(ctx.t);
    StringLiteral comment = astOfComment(ctx.comment);
    NameType ast = new NameType(name, type, comment, nullableSpec(ctx.n), defaultValue(ctx.n));

    setAst(ctx, ast);
  }

  @Override
  public void exitColumnNameColonType(OdpsParser.ColumnNameColonTypeContext ctx) {
    Identifier name = ast(ctx.n);
    TypeDeclaration typeDecl = ast(ctx.t);
    StringLiteral comment = astOrNull(ctx.c);

    FieldDeclaration ast = new FieldDeclaration(pt(ctx), name, typeDecl, comment);
    setAst(ctx, ast);
  }

  @Override
  public void exitColType(OdpsParser.ColTypeContext ctx) {
    setAst(ctx, ast(ctx.t));
  }

  @Override
  public void exitType(OdpsParser.TypeContext ctx) {

    // Union types are reported as unsupported, but a placeholder is still attached so parents
    // reading this node get a value.
    if (ctx.ut != null) {
      unsupported(ctx, "union type");
      ErrorTypeDeclaration ast = new ErrorTypeDeclaration(pt(ctx));
      setAst(ctx, ast);
    } else {
      setAst(ctx, ast(ctx.pt, ctx.lt, ctx.mt, ctx.st));
    }
  }

  @Override
  public void exitPrimitiveTypeOrUdt(OdpsParser.PrimitiveTypeOrUdtContext ctx) {
    setAst(ctx, ast(ctx.t, ctx.cn));
  }

  @Override
  public void exitBuiltinTypeOrUdt(OdpsParser.BuiltinTypeOrUdtContext ctx) {
    setAst(ctx, ast(ctx.t, ctx.cn));
  }

  @Override
  public void exitPrimitiveType(OdpsParser.PrimitiveTypeContext ctx) {
    TypeDeclaration ast  = null;
    AbstractPrimitiveType type = null;

    pt(ctx);

    // token types of the type keywords
    switch ( ctx.start.getType() ) {
      case 79: // TINYINT
        type = IntegerType.TINYINT;
        break;
      case 80: // SMALLINT
        type = IntegerType.SMALLINT;
        break;
      case 81: // INT
        // Under legacy types, INT widens to BIGINT. Every other keyword maps to the same type in
        // both modes.
        type = useLegacyTypes ? IntegerType.BIGINT : IntegerType.INT;
        break;
      case 82: // BIGINT
        type = IntegerType.BIGINT;
        break;
      case 83: // FLOAT
        type = FloatingPointType.FLOAT;
        break;
      case 84: // DOUBLE
        type = FloatingPointType.DOUBLE;
        break;
      case 90: // STRING
        type = StringType.STRING;
        break;
      case 78: // BOOLEAN
        type = BooleanType.BOOLEAN;
        break;
      case 206: // BINARY
        type = BinaryType.BINARY;
        break;
      case 85: // DATE
        type = DateType.DATE;
        break;
      case 86: // DATETIME
        type = DateTimeType.DATETIME;
        break;
      case 87: // TIMESTAMP
        type = TimestampType.TIMESTAMP;
        break;
      case 89: // DECIMAL
      {
        // Scale is read only when precision is present, and it is passed only alongside a
        // precision, so DECIMAL(10,2) keeps both values while a bare DECIMAL keeps neither.
        BigintLiteral precision = null, scale = null;
        if(ctx.prec != null) {
          precision = getBigint(ctx.prec);
          if(ctx.scale != null) {
            scale = getBigint(ctx.scale);
          }
        }
        ast = new DecimalTypeDeclaration(pt(ctx), precision, precision != null ? scale : null);
        break;
      }


      case 92: // VARCHAR
        ast = new VarCharTypeDeclaration(pt(ctx), getBigint(ctx.length));
        break;
      case 91: // CHAR
        ast = new CharTypeDeclaration(pt(ctx), getBigint(ctx.length));
        break;
      // Unknown keywords report an error, attach a placeholder node and return early, which skips
      // the PrimitiveTypeDeclaration fallback below.
      default:
        unsupported(ctx, "primitive type " + ctx.getText());
        ErrorTypeDeclaration errAst = new ErrorTypeDeclaration(pt(ctx));
        setAst(ctx, errAst);
        return;
    }

    // Only DECIMAL, VARCHAR and CHAR build their own node. All other cases have set just the type.
    if(ast == null) {
      ast = new PrimitiveTypeDeclaration(pt(ctx.start), type);
    }

    setAst(ctx, ast);
  }

  @Override
  public void exitListType(OdpsParser.ListTypeContext ctx) {
    TypeDeclaration elementTypeDecl = ast(ctx.elemType);
    ArrayTypeDeclaration ast = new ArrayTypeDeclaration(pt(ctx), elementTypeDecl);
    setAst(ctx, ast);
  }

  @Override
  public void exitMapType(OdpsParser.MapTypeContext ctx) {
    TypeDeclaration keyTypeDecl = ast(ctx.left);
    TypeDeclaration valueTypeDecl = ast(ctx.right);

    MapTypeDeclaration ast = new MapTypeDeclaration(pt(ctx), keyTypeDecl, valueTypeDecl);
    setAst(ctx, ast);
  }

  @Override
  public void exitStructType(OdpsParser.StructTypeContext ctx) {
    SyntaxTreeNodeList<FieldDeclaration> fields = ast(ctx.tl);

    StructTypeDeclaration ast = new StructTypeDeclaration(pt(ctx), fields);
    setAst(ctx, ast);
  }

  @Override
  public void exitColumnNameColonTypeList(OdpsParser.ColumnNameColonTypeListContext ctx) {
    SyntaxTreeNodeList<FieldDeclaration> fields = ast(ctx.t);
    setAst(ctx, fields);
  }

  /**
   * Builds a call marked as requiring the built-in function, with the distinct and star flags both
   * false.
   */
  private FunctionCall function(ParserRuleContext ctx, String name, Expression... args) {
    FunctionCall fun = new FunctionCall(pt(ctx), new QualifiedName(pt(ctx), name),
        new SyntaxTreeNodeList<Expression>(args), false, false);
    TreeExt.setRequireBuiltIn(fun);
    return fun;
  }

  @Override
  public void exitBuiltinFunctionStructure(OdpsParser.BuiltinFunctionStructureContext ctx) {
    FunctionCall fun = null;
    // If both u and st are present, the SUBSTRING call from the st branch overwrites this one.
    if (ctx.u != null) {
      fun = function(ctx, ctx.u.getText(), ast(ctx.arg));
    }
    if (ctx.st != null) {
      // Arguments are (arg, start), with the end bound appended as a third argument only when
      // given.
      fun = function(ctx, "SUBSTRING", ast(ctx.arg), getBigint(ctx.st));
      if (ctx.end != null) {
        fun.getArguments().add(getBigint(ctx.end));
      }
    }

    assert fun != null;
    setAst(ctx, fun);
  }

  @Override
  public void exitFunction(OdpsParser.FunctionContext ctx) {
    FunctionCall fun = astOrNull(ctx.bfs);

    if (fun != null) {
      setAst(ctx, fun);
    } else {
      QualifiedName name = ast(ctx.name);
      boolean star = ctx.star != null;
      boolean distinct = ctx.distinct != null;

      SyntaxTreeNodeList<Expression> paramExps = new SyntaxTreeNodeList<>();

      for (OdpsParser.FunctionArgumentContext param : ctx.arg) {

        // Star arguments are reported and then skipped. A qualified t.* is reported as
        // unsupported, and a bare * is reported as an error. Either way it never reaches
        // paramExps, so the call is built without it.
        if (param.s != null && param.s.wildcardCol != null) {
          if (param.s.wildcardCol.table != null) {
            unsupported(ctx, "wildcard function parameter");
          } else {
            error(ctx, "star.context");
          }

          continue;
        }

        Expression paramExp = ast(param);

        paramExps.add(paramExp);
      }

      FunctionCall ast;

      if (ctx.ws == null) {
        ast = new FunctionCall(name, paramExps, distinct, star);
      } else {
        WindowSpec winSpec = ast(ctx.ws);
        // Window calls take their position from the function name, not from the whole call.
        ast = new WindowFunctionCall(name.pt, name, distinct, star, paramExps, winSpec);
      }

      setAst(ctx, ast);
    }
  }

  @Override
  public void exitFunctionName(OdpsParser.FunctionNameContext ctx) {
    QualifiedName functionName;
    if(ctx.id != null) {
      functionName = ast(ctx.id);
    } else {
      // With no identifier child, the raw rule text becomes the name.
      functionName = new QualifiedName(pt(ctx), ctx.getText());
    }
    setAst(ctx, functionName);
  }

  @Override
  public void exitFunctionIdentifier(OdpsParser.FunctionIdentifierContext ctx) {
    Identifier db = astOrNull(ctx.db);
    Identifier fn = ast(ctx.fn);

    QualifiedName ast = new QualifiedName(pt(ctx), db, fn);
    // Records whether the name was written with a dot, so db.fn can be distinguished from fn
    // downstream.
    if(ctx.DOT() != null) {
      TreeExt.setUsingDot(ast);
    }
    setAst(ctx, ast);
  }

  @Override
  public void exitWindow_clause(OdpsParser.Window_clauseContext ctx) {
    SyntaxTreeNodeList<WindowAsClause> windows = ast(ctx.winDef);

    setAst(ctx, new WindowClause(pt(ctx), windows));
  }

  @Override
  public void exitWindow_defn(OdpsParser.Window_defnContext ctx) {

    setAst(ctx, new WindowAsClause(pt(ctx), ast(ctx.name), ast(ctx.spec)));
  }

  @Override
  public void exitWindow_specification(OdpsParser.Window_specificationContext ctx) {
    Identifier refName = astOrNull(ctx.id);

    PartitionByClause partitionBy = null;
    OrderByClause orderBy = null;

    if(ctx.p != null) {

      // PARTITION BY / ORDER BY
      if(ctx.p.p != null || ctx.p.o != null) {
        partitionBy = astOrNull(ctx.p.p);
        orderBy = astOrNull(ctx.p.o);
        // The order-by clause is rebuilt with its third constructor argument set to true, matching
        // what the CLUSTER BY and SORT BY branches produce.
        orderBy = orderBy == null ? null : new OrderByClause(orderBy.pt, orderBy.getColumns(), true);
      } else {
        // CLUSTER BY partitions and orders by the same columns
        if(ctx.p.c != null) {
          ClusterByClause cluster = ast(ctx.p.c);
          partitionBy = new PartitionByClause(cluster.pt, cluster.getColumns());
          SyntaxTreeNodeList<OrderByExpression> orders = new SyntaxTreeNodeList<>();
          // Each CLUSTER BY column becomes an order key built with false as its second argument.
          for (Expression expression : cluster.getColumns()) {
            orders.add(new OrderByExpression(expression, false));
          }
          orderBy = new OrderByClause(cluster.pt, orders, true);
        } else {
          // DISTRIBUTE BY acts as partitioning
          if(ctx.p.d != null) {
            DistributeByClause dist = ast(ctx.p.d);
            partitionBy = new PartitionByClause(dist.pt, dist.getColumns());
          }

          // SORT BY acts as ordering
          if(ctx.p.s != null) {
            SortByClause sort = ast(ctx.p.s);
            orderBy = new OrderByClause(sort.pt, sort.getColumns(), true);
          }
        }
      }
    }

    WindowingRangeClause windowingRange = astOrNull(ctx.w);

    WindowSpec ast = new WindowSpec(pt(ctx), refName, partitionBy, orderBy, windowingRange);

    setAst(ctx, ast);
  }

  @Override
  public void exitWindow_frame(OdpsParser.Window_frameContext ctx) {

    // For RANGE frames, only the unsupported report is made and no node is attached to this
    // context.
    if (ctx.range != null) {
      unsupported(ctx, "windowing with RANGE");
    } else {
      setAst(ctx, ast(ctx.rows));
    }

  }

  @Override
  public void exitPartitionByClause(OdpsParser.PartitionByClauseContext ctx) {
    SyntaxTreeNodeList<Expression> columnList = ast(ctx.expsParen != null ? ctx.expsParen : ctx.expsNoParen);
    PartitionByClause ast = new PartitionByClause(pt(ctx), columnList);

    setAst(ctx, ast);
  }

  @Override
  public void exitWindow_range_expression(OdpsParser.Window_range_expressionContext ctx) {

    WindowingBoundary start = null;
    WindowingBoundary end = null;

    // A single boundary fills one side depending on its direction. For example, "5 PRECEDING" sets
    // only start, and "5 FOLLOWING" sets only end.
    if (ctx.b != null) {
      WindowingBoundary b = ast(ctx.b);
      if (b.preceding) {
        start = b;
      } else {
        end = b;
      }
    } else {
      start = ast(ctx.s);
      end = ast(ctx.end);
    }

    WindowingRangeClause ast = new WindowingRangeClause(pt(ctx), start, end);

    setAst(ctx, ast);
  }

  @Override
  public void exitWindow_frame_start_boundary(OdpsParser.Window_frame_start_boundaryContext ctx) {
    Expression            valueExp = null;
    WindowingBoundary.BoundaryType   type;
    if (ctx.KW_UNBOUNDED() != null) {
      type = WindowingBoundary.BoundaryType.UNBOUNDED;
    } else if (ctx.KW_CURRENT() != null) {
      type = WindowingBoundary.BoundaryType.CURRENT_ROW;
    } else {
      type = WindowingBoundary.BoundaryType.VALUED;
      valueExp = ast(ctx.value);
    }

    // Start boundaries are always marked preceding.
    WindowingBoundary ast = new WindowingBoundary(pt(ctx), type, valueExp, true);
    setAst(ctx, ast);
  }

  @Override
  public void exitWindow_frame_boundary(OdpsParser.Window_frame_boundaryContext ctx) {
    Expression            valueExp = null;
    WindowingBoundary.BoundaryType   type     = null;

    if (ctx.KW_UNBOUNDED() != null) {
      type = WindowingBoundary.BoundaryType.UNBOUNDED;
    } else if (ctx.KW_CURRENT() != null) {
      type = WindowingBoundary.BoundaryType.CURRENT_ROW;
    } else {
      type = WindowingBoundary.BoundaryType.VALUED;
      valueExp = ast(ctx.value);
    }

    // 242 is the token type of the PRECEDING keyword
    boolean preceding = ctx.d != null && ctx.d.getType() == 242;

    WindowingBoundary ast = new WindowingBoundary(pt(ctx), type, valueExp, preceding);
    setAst(ctx, ast);
  }

  @Override
  public void exitVariableRef(OdpsParser.VariableRefContext ctx) {
    Variable    var = ast(ctx.variableName());
    VariableFactor  ast = new VariableFactor(var.pt, var);
    setAst(ctx, ast);
  }

}
