package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.CompilerInput;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.parser.OdpsLexer;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.parser.OdpsParserEx;
import com.aliyun.odps.compiler.parser.OdpsParserListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;

public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

  private Script parseScript(OdpsParser.ScriptContext parseTree) {
    AntlrAstTreeWalker walker = new AntlrAstTreeWalker(isForCodeCompletion());
    walker.walk(this, parseTree);
    return astOrNull(parseTree);
  }

  public Script parse(CompilerInput input) {
    return parse(Arrays.asList(input));
  }

  @Override
  public Script parse(List<CompilerInput> inputs) {
    // All inputs append to one root script, so definitions from every input share a single tree.
    Script root = new Script(Token.EOF);

    for (CompilerInput input : inputs) {
      // This is set before parsing, so errors raised while this input is parsed are tied to its
      // name.
      currentPath = input.getName();

      try {
        ANTLRInputStream inputContent = new ANTLRInputStream(input.getContent());
        parse(root, inputContent);
      } catch (IOException ioe) {
        // Read failures become unchecked exceptions. The remaining inputs are not parsed.
        throw new RuntimeException("failed to read [" + currentPath+ "]", ioe);
      }
    }

    return root;
  }

  public OdpsParserEx getParser(ANTLRInputStream input) {
    OdpsLexer lexer = new OdpsLexer(input);
    // ANTLR's default listeners are removed so that lexer and parser errors reach only the
    // compiler's logger.
    lexer.removeErrorListeners();
    lexer.addErrorListener(new AntlrScriptParserErrorListener(this, logger));
    OdpsParserEx parser = new OdpsParserEx(lexer);
    parser.removeErrorListeners();
    parser.addErrorListener(new AntlrScriptParserErrorListener(this, logger));

    // Listeners supplied through the compile command are added after the built-in ones.
    if (additionalAntlrParserListeners != null) {
      for (int i = 0; i < additionalAntlrParserListeners.length; i++) {
        parser.addParseListener(additionalAntlrParserListeners[i]);
      }
    }

    if(additionalAntlrErrorListeners != null) {
      for (int i = 0; i < additionalAntlrErrorListeners.length; i++) {
        parser.addErrorListener(additionalAntlrErrorListeners[i]);
      }
    }
    return parser;
  }

  private void parse(Script root, ANTLRInputStream scriptContent) {
    OdpsParserEx parser = getParser(scriptContent);

    OdpsParser.ScriptContext scriptCtx = parser.scriptOrEmpty();

    Script script = parseScript(scriptCtx);
    if (script != null) {
      root.append(script);
    }
  }

  boolean ignoreSchemaComment;
  boolean ignoreInvalidProperty = false;
  public void setIgnoreSchemaComment(boolean ignore) {
    this.ignoreSchemaComment = ignore;
  }

  public void setIgnoreInvalidProperty(boolean ignore) {
    this.ignoreInvalidProperty = ignore;
  }

  @Override
  public void exitScript(OdpsParser.ScriptContext ctx) {
    SyntaxTreeNodeList<Statement> stmts = new SyntaxTreeNodeList<>();
    SyntaxTreeNodeList<FunctionDefinition> funDefs = new SyntaxTreeNodeList<>();

    // Statements with no AST are skipped. Function definitions are kept apart from executable
    // statements, so the program body holds statements only.
    for (OdpsParser.StatementContext stmt : ctx.stmt) {
      SyntaxTreeNode stmtAst = astOrNull(stmt);

      if (stmtAst == null) {
        continue;
      }

      if (stmtAst instanceof FunctionDefinition) {
        funDefs.add((FunctionDefinition) stmtAst);
      } else {
        stmts.add((Statement) stmtAst);
      }
    }

    CompoundStatement program = null;
    if (!stmts.isEmpty()) {
      // The compound statement takes its position from the first statement.
      program = new CompoundStatement(stmts.get(0).pt, stmts);
    }

    // A script needs at least one statement or one function definition.
    if (program == null && funDefs.isEmpty()) {
      throw new MissingAstPartException();
    }

    Script ast = new Script(pt(ctx), program, funDefs);
    setAst(ctx, ast);
  }

  @Override
  public void exitStatement(OdpsParser.StatementContext ctx) {
    // A function definition handled through the funDef label bypasses the generic child lookup
    // below.
    if (ctx.funDef != null) {
      setAst(ctx, ast(ctx.funDef));
      return;
    }

    Statement ast = ast(
      ctx.compoundStatement(),
      ctx.execStatement(),
      ctx.ifStatement(),
      ctx.loopStatement(),
      ctx.explainStatement(),
      ctx.setStatement(),
      ctx.setProjectStatement(),
      ctx.functionDefinition(),
      ctx.emptyStatement());
    setAst(ctx, ast);
  }

  @Override
  public void exitEmptyStatement(OdpsParser.EmptyStatementContext ctx) {
    setAst(ctx, new EmptyStatement(pt(ctx)));
  }

  @Override
  public void exitExecStatement(OdpsParser.ExecStatementContext ctx) {
    Statement stmt = ast(
      ctx.queryStatement(),
      ctx.ddlStatement(),
      ctx.deleteStatement(),
      ctx.exportStatement(),
      ctx.importStatement(),
      ctx.loadStatement(),
      ctx.updateStatement(),
      ctx.assignStatement(),
      ctx.readStatement(),
      ctx.undoStatement(),
      ctx.redoStatement(),
      ctx.purgeStatement(),
      ctx.authorizationStatement(),
      ctx.statisticStatement(),
      ctx.resourceManagement(),
      ctx.instanceManagement()
    );

    setAst(ctx, stmt);
  }

  @Override
  public void exitFunctionDefinition(OdpsParser.FunctionDefinitionContext ctx) {
    QualifiedName name = ast(ctx.name);
    SyntaxTreeNodeList<ParameterDefinition> params = astOrNull(ctx.param);

    Variable retVar = astOrNull(ctx.retvar);
    TypeDeclaration retType = astOrNull(ctx.retType);
    CompoundStatement body = astOrNull(ctx.funBody);

    Expression expr = astOrNull(ctx.expr, ctx.queryExp);

    FunctionDefinition ast = getFunDef(pt(ctx), name, params, null, retVar, retType, body, expr);
    setAst(ctx, ast);
  }

  @Override
  public void exitCompoundStatement(OdpsParser.CompoundStatementContext ctx) {
    SyntaxTreeNodeList<Statement> stmts = new SyntaxTreeNodeList<>();

    for (OdpsParser.StatementContext stmtCtx : ctx.statement()) {
      stmts.add(ast(stmtCtx));
    }

    CompoundStatement ast = new CompoundStatement(pt(ctx), stmts);
    setAst(ctx, ast);
  }

  @Override
  public void exitAssignStatement(OdpsParser.AssignStatementContext ctx) {
    Variable var = ast(ctx.var);
    TypeDeclaration decl = astOrNull(ctx.decl);
    boolean cache = ctx.cache != null;
    // The value comes from a plain expression if there is one, otherwise from a query expression.
    Expression exp = astOrNull(ctx.exp != null ? ctx.exp : ctx.queryExp);
    SyntaxTreeNodeList<KeyValueProperty> cacheProperties = null;
    if (cache) {
      cacheProperties = handleAssignmentCacheProperties(ctx.cacheprops, ctx);
    }
    AssignmentStatement ast = new AssignmentStatement(var, decl, exp, cache, cacheProperties);
    setAst(ctx, ast);
  }

  public SyntaxTreeNodeList<KeyValueProperty> handleAssignmentCacheProperties(
      OdpsParser.TablePropertiesContext propsContext, OdpsParser.AssignStatementContext ctx) {
    // Script properties that name a cache setting key remember their index. A compile command
    // value for the same key then replaces that entry in place, keeping its position. A key set
    // only in the command is appended. For example, script props [x, k1] with command k1 and k2
    // give [x, k1(command), k2].
    SyntaxTreeNodeList<KeyValueProperty> props = astOrNull(propsContext);
    Map<String, Integer> flag2Idx = new HashMap<>();
    if (props != null) {
      for (int i = 0; i < props.size(); ++i) {
        if (AssignmentStatement.CACHE_SETTING_KEYS.contains(props.get(i).getKey().value)) {
          flag2Idx.put(props.get(i).getKey().value, i);
        }
      }
    }
    for (String key : AssignmentStatement.CACHE_SETTING_KEYS) {
      if (context.getCompileCommand().getProperty(key) != null) {
        // The list is created only when the script gave none and the command sets at least one
        // key. If neither sets anything, null is returned.
        if (props == null) {
          props = new SyntaxTreeNodeList<>();
        }
        KeyValueProperty kv =
            new KeyValueProperty(
                pt(ctx),
                new StringLiteral(pt(ctx), key),
                new StringLiteral(pt(ctx), context.getCompileCommand().getProperty(key)));
        if (flag2Idx.containsKey(key)) {
          props.set(flag2Idx.get(key), kv);
        } else {
          props.add(kv);
        }
      }
    }
    return props;
  }

  @Override
  public void exitSetStatement(OdpsParser.SetStatementContext ctx) {
    Identifier key;
    String value;
    if (ctx.KW_LABEL() != null) {
      // SET LABEL ...
      if (ctx.p != null && ctx.cat != null) {
        error(ctx.cat, "invalid.label", ctx.cat.getText());
      }
      if (ctx.min != null) {
        if (ctx.p != null) {
          error(ctx.min, "invalid.label", "-" + (ctx.num == null ? "" : ctx.num.getText()));
        } else {
          error(ctx.min, "invalid.format", "category", "-");
        }
      }

      BigintLiteral label = (BigintLiteral) astOrNull(ctx.label());
      String category = null;
      if (ctx.cat != null) {
        // A category label comes as one identifier whose last character is the level digit. For
        // "abc3", the category is "abc" and the label is 3. A single character has no room for a
        // category, so it is reported.
        String labelWithCategory = ctx.cat.getText();
        if (labelWithCategory.length() <= 1) {
          error(ctx.cat, "invalid.label",ctx.cat.getText());
        } else {
          // Is category valid? at most three characters, ASCII letters only
          category = labelWithCategory.substring(0, labelWithCategory.length() - 1);
          validateCategory(ctx.cat, category);

          // Is label valid?
          int labelNum = labelWithCategory.charAt(labelWithCategory.length() - 1) - '0';
          if (labelNum < 0 || labelNum > 10) {
            error(ctx.cat, "invalid.label", labelWithCategory);
          }

          // A category-style label replaces any label parsed from the separate label rule.
          label = new BigintLiteral(pt(ctx.cat), labelNum);
        }
      }

      PrivilegePrincipal principal = (PrivilegePrincipal) astOrNull(ctx.p);
      Identifier table = (Identifier) astOrNull(ctx.t);
      SyntaxTreeNodeList<Identifier> columns = (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.cols);

      setAst(ctx,
        new LabelManagementStatement(
        pt(ctx),
        LabelManagementStatement.Type.SET,
        category,
        label,
        table,
        columns,
        principal,
        null,
          null
      ));

      return;
    } else if (ctx.KW_PROJECTPROTECTION() != null) {
      // SET PROJECTPROTECTION
      ParseTreeInfo pt = pt(ctx.KW_PROJECTPROTECTION().getSymbol());

      key = new Identifier(pt, ctx.KW_PROJECTPROTECTION().getText());
      if (ctx.KW_TRUE() != null) {
        value = "TRUE";
      } else if (ctx.KW_FALSE() != null) {
        value = "FALSE";
      } else {
        logger.log(new UnexpectedTokenError(new String[] {"TRUE", "FALSE"}, pt(ctx)));
        return;
      }
    } else {
      // SET ...
      key = ast(ctx.key);
      // The value is the raw text after the first '=', with no further trimming. For "a.b=x=y" the
      // key is "a.b" and the value is "x=y".
      value = ctx.getText().substring(ctx.getText().indexOf('=') + 1);
      
      if (value != null && !ctx.val.isEmpty() ) {
        org.antlr.v4.runtime.Token start = ((OdpsParser.AnythingButSemiContext) ctx.val.get(0)).start;
        org.antlr.v4.runtime.Token stop = ((OdpsParser.AnythingButSemiContext) ctx.val.get(ctx.val.size() - 1)).stop;
        
        // A SET value has to fit on one line. Its first and last tokens are compared to enforce
        // this.
        if (start.getLine() != stop.getLine()) {
          error(ctx, "set.statement.multi.line");
        }
      }
    }
    SkewInfo skewInfo = (SkewInfo) astOrNull(ctx.skewInfo);
    StringLiteral filePath = (StringLiteral) astOrNull(ctx.filePath());
    SetStatement ast = new SetStatement(pt(ctx), key, value, skewInfo, filePath);
    // Storing the SET value in the compile command while walking lets statements later in the same
    // script see it. For example, cache settings on a following assignment are read from these
    // properties.
    context.getCompileCommand().setProperty(key.name(), value);
    setAst(ctx, ast);
  }

  @Override
  public void exitAnythingButEqualOrSemi(OdpsParser.AnythingButEqualOrSemiContext ctx) {
    setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
  }

  private void validateCategory(OdpsParser.IdentifierContext cat, String category) {
    if (category.length() > 3) {
      error(cat, "invalid.label.category.length", category);
    } else {
      for (int i = 0; i < category.length(); ++i) {
        char c = category.charAt(i);
        // Only ASCII letters are allowed. The loop stops at the first bad character, so the error
        // is reported once.
        if (!('a' <= c && c <= 'z')
            && !('A' <= c && c <= 'Z')) {
          error(cat, "invalid.format", "category", category);
          break;
        }
      }
    }
  }

  @Override
  public void exitSetProjectStatement(OdpsParser.SetProjectStatementContext ctx) {
    Identifier key = ast(ctx.key);
    Expression value = ast(ctx.expression());
    setAst(ctx, new SetProjectStatement(pt(ctx), key, value));
  }

  @Override
  public void exitLabel(OdpsParser.LabelContext ctx) {
    Integer label = null;
    // Only 0 to 9 is accepted. An out-of-range or unparsable number is logged and leaves this node
    // without an AST. The SET LABEL handler then sees null.
    if (ctx.Number() != null) {
      try {
        label  = Integer.parseInt(ctx.Number().getText());
        if (label > 9 || label < 0) {
          logger.log(new ParseError(pt(ctx.Number().getSymbol()), "invalid.label", ctx.Number().getText()));
          label = null;
        }
      } catch (NumberFormatException ex) {
        logger.log(new ParseError(pt(ctx.Number().getSymbol()), "invalid.label", ctx.Number().getText()));
      }
    }

    if (label != null) {
      setAst(ctx, new BigintLiteral(pt(ctx), label));
    }
  }

  @Override
  public void exitIfStatement(OdpsParser.IfStatementContext ctx) {
    Expression condition = ast(ctx.exp);
    Statement trueStmt = ast(ctx.trueStatement);
    Statement falseStmt = astOrNull(ctx.falseStatement);

    IfStatement ast = new IfStatement(pt(ctx), condition, trueStmt, falseStmt);
    setAst(ctx, ast);
  }

  @Override
  public void exitLoopStatement(OdpsParser.LoopStatementContext ctx) {
    Variable var = ast(ctx.var);
    // The loop variable is flagged constant.
    var.isConstant = true;

    Expression from = ast(ctx.from);
    Expression to = ast(ctx.to);

    Statement body = ast(ctx.stmt);

    LoopStatement ast = new LoopStatement(pt(ctx), var, from, to, body);
    setAst(ctx, ast);
  }

  @Override
  public void exitDdlStatement(OdpsParser.DdlStatementContext ctx) {
    if (ctx.createDatabaseStatement() != null
        || ctx.dropDatabaseStatement() != null
        || ctx.lockDatabase() != null
        || ctx.unlockDatabase() != null) {
      unsupported(ctx, "Database operation");
    }

    if (ctx.reloadFunctionStatement() != null) {
      unsupported(ctx, "RELOAD FUNCTION");
    }

    if (ctx.lockStatement() != null
        || ctx.unlockStatement() != null) {
      unsupported(ctx, "LOCK / UNLOCK ...");
    }

    if (ctx.createMacroStatement() != null
        || ctx.dropMacroStatement() != null) {
      unsupported(ctx, "MACRO");
    }

    Statement ast = ast(
      ctx.switchDatabaseStatement(),
      ctx.createTableStatement(),
      ctx.dropTableStatement(),
      ctx.truncateTableStatement(),
      ctx.alterStatement(),
      ctx.descStatement(),
      ctx.showStatement(),
      ctx.listStatement(),
      ctx.metastoreCheck(),
      ctx.createViewStatement(),
      ctx.createSqlFunctionStatement(),
      ctx.dropViewStatement(),
      ctx.createFunctionStatement(),
      ctx.dropFunctionStatement(),
      ctx.setExstore()
    );

    setAst(ctx, ast);
  }

  @Override
  public void exitSwitchDatabaseStatement(OdpsParser.SwitchDatabaseStatementContext ctx) {
    Identifier project = (Identifier) ast(ctx.identifier());
    setAst(ctx, new SwitchProjectStatement(pt(ctx), project));
  }

  @Override
  public void exitTruncateTableStatement(OdpsParser.TruncateTableStatementContext ctx) {
    if (ctx.columnNameList() != null) {
      unsupported(ctx, "TRUNCATE TABLE ... COLUMNLIST ...");
    }

    TablePartition tp = ast(ctx.tablePartitionPrefix());
    // Truncating only part of a table by partition is not supported.
    if (tp.getPartitions() != null) {
      unsupported(ctx, "TRUNCATE TABLE ... PARTITION ...");
    }

    setAst(ctx, new TruncateTableStatement(pt(ctx), tp));
  }

  @Override
  public void exitTablePartitionPrefix(OdpsParser.TablePartitionPrefixContext ctx) {
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = astOrNull(ctx.partitionSpec());
    setAst(ctx, new TablePartition(table.pt, table, partitions));
  }

  @Override
  public void exitSetExstore(OdpsParser.SetExstoreContext ctx) {
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = ast(ctx.partitionSpec());
    setAst(ctx, new ExstoreStatement(pt(ctx), new TablePartition(table.pt, table, partitions)));
  }

  String currentPath;
  CompilerContext context;
  Logger logger;

  OdpsParserListener[] additionalAntlrParserListeners;
  ANTLRErrorListener[] additionalAntlrErrorListeners;

  Properties macros;

  TreeBuilder treeBuilder;

  /**
   * The logger may be null here. initialize replaces it with the context's logger.
   */
  public AntlrScriptParser(Logger logger) {
    this.logger = logger;
  }

  public AntlrScriptParser() {
    this(null);
  }

  BuiltInDateTimeFunctionProvider dateTimeProvider;

  private boolean hiveCompatible;
  private boolean useLegacyTypes;
  private boolean isLoadEnabled;

  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
    CompileCommand compileCommand = context.getCompileCommand();
    additionalAntlrParserListeners = compileCommand.getAdditionalAntlrParserListeners();
    additionalAntlrErrorListeners = compileCommand.getAdditionalAntlrErrorListeners();
    logger = context.getLogger();
    macros = context.getCompileCommand().getMacros();
    // JSON macros are used only when the compile command provides no macros.
    if (macros == null || macros.isEmpty()) {
      String macroJson = context.getCompileCommand().getProperty("odps.sql.compiler.macros.json");
      if (macroJson != null) {
        try {
          // The Properties object is created before parsing. On malformed JSON, the macros stay
          // empty and an error is reported.
          macros = new Properties();
          Map map = new Gson().fromJson(macroJson, Map.class);
          for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            macros.put(entry.getKey(), entry.getValue());
          }
        } catch (JsonSyntaxException ex) {
          error(Token.EOF, "invalid.json.string", macroJson);
        }
      }
    }
    hiveCompatible = context.isHiveCompatible();
    // Legacy types never apply in Hive-compatible mode.
    useLegacyTypes = !hiveCompatible && context.getCompileCommand().isLegacyTypeSystem();
    // A missing property parses as false.
    isLoadEnabled = Boolean.parseBoolean(
        context.getCompileCommand().getProperty("odps.sql.enable.load"));
    treeBuilder = new TreeBuilder();
    treeBuilder.initialize(context);
  }
}
