/*
 * Converts ODPS SQL script text into the compiler's syntax tree: each input is lexed and parsed
 * with ANTLR, then the parse tree is walked with this object as the listener. Exit callbacks read
 * the nodes their children stored through ast or astOrNull and store their own with setAst, so the
 * root node is read from the script context once the walk ends. Most problems are logged as errors
 * or warnings, while MissingAstPartException abandons a node that lacks required parts. initialize
 * must run before parsing, because callbacks rely on its context, logger, macros and flags, and
 * currentPath must name the input being walked.
 */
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
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import java.util.Date;
import org.antlr.v4.runtime.tree.TerminalNode;
import com.aliyun.odps.compiler.parser.OdpsParserRuleContext;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.operator.OperatorType;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.SyntaxTree;
import com.aliyun.odps.compiler.parser.OdpsParser.*;
import com.aliyun.odps.compiler.type.StringType;
import org.antlr.v4.runtime.CharStream;
import com.aliyun.odps.compiler.type.AbstractPrimitiveType;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.BinaryType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.DateTimeType;
import com.aliyun.odps.compiler.type.DateType;
import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.TimestampType;
import com.aliyun.odps.compiler.function.builtin.odps.DecimalUtil;
import com.aliyun.odps.compiler.util.IntervalFactory;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parse ODPS SQL scripts. */
/**
 * The listener builds AST nodes bottom-up on rule exit. Each handler reads its children's ASTs and
 * attaches its own to ctx.
 *
 * 从Antlr的SyntaxTree生成自定义的SyntaxTree
 *
 * The unchecked warnings come from casting ast(...) results to generic SyntaxTreeNodeList types
 * throughout this class.
 *
 * ANTLR4 based parser for ODPS.
 *
 * Builds the syntax tree bottom-up from ANTLR exit callbacks. Each exit method reads the nodes its
 * children already stored and stores its own with setAst, so it relies on children being exited
 * before their parent.
 *
 * Builds the syntax tree bottom-up from listener exit callbacks. A rule exits only after all its
 * children have exited, so each exit method can read the children's nodes with ast() and then
 * attach its own node with setAst().
 *
 * Listener that builds syntax tree nodes in the exit callbacks. A parse tree walker exits children
 * before their parent, so each method can read its children's nodes through ast/astOrNull and
 * attach its own node with setAst.
 */
@SuppressWarnings({"unchecked", "PrimitiveArrayArgumentToVariableArgMethod"})
public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

  // Walks one parse tree with this listener through AntlrAstTreeWalker. The walker is put in
  // code-completion mode when extra parser listeners are configured. After the walk the method
  // returns whatever node exitScript attached to the root context, or null when nothing was
  // attached there.
  private Script parseScript(OdpsParser.ScriptContext parseTree) {
    AntlrAstTreeWalker walker = new AntlrAstTreeWalker(isForCodeCompletion());
    walker.walk(this, parseTree);
    return astOrNull(parseTree);
  }

  // Wraps the single input in a one-element list so it goes through the same path as the
  // multi-input overload, including the per-input currentPath handling.
  public Script parse(CompilerInput input) {
    return parse(Arrays.asList(input));
  }

  // Parses every input in list order and appends each one's Script to a single root. Later inputs
  // therefore follow earlier ones in the combined program, and the result is one tree for the
  // whole compilation rather than one per file.
  @Override
  public Script parse(List<CompilerInput> inputs) {
    // The root is positioned at EOF because it stands for all inputs together, not for any single
    // file's text.
    Script root = new Script(Token.EOF);

    for (CompilerInput input : inputs) {
      // currentPath is read by every pt helper, so it has to be set before this input is lexed and
      // walked. After the loop it still holds the last input's name.
      currentPath = input.getName();

      try {
        // Reading the content can fail with IOException. That is rethrown unchecked with the input
        // name in the message, so the caller learns which file could not be read.
        ANTLRInputStream inputContent = new ANTLRInputStream(input.getContent());
        parse(root, inputContent);
      } catch (IOException ioe) {
        throw new RuntimeException("failed to read [" + currentPath+ "]", ioe);
      }
    }

    return root;
  }

  // Builds a fresh lexer and parser over the given stream. ANTLR's default console error listeners
  // are swapped for AntlrScriptParserErrorListener instances bound to this object and its logger.
  // Extra parse listeners and error listeners from the compile command are added afterwards, and
  // only to the parser, not to the lexer. The same method is reused by parsePolicyProperties to
  // parse condition strings embedded in privilege properties.
  public OdpsParserEx getParser(ANTLRInputStream input) {
    OdpsLexer lexer = new OdpsLexer(input);
    // Removing the default listeners first means syntax errors go only to the logger and are not
    // also printed to standard error.
    lexer.removeErrorListeners();
    lexer.addErrorListener(new AntlrScriptParserErrorListener(this, logger));
    OdpsParserEx parser = new OdpsParserEx(lexer);
    parser.removeErrorListeners();
    parser.addErrorListener(new AntlrScriptParserErrorListener(this, logger));

    // Both arrays come from the compile command in initialize. When none were supplied they stay
    // null and these loops are skipped.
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

  // Parses one input with the scriptOrEmpty rule, builds its syntax tree and appends it to the
  // shared root. An input that produced no Script node is skipped instead of appending null.
  private void parse(Script root, ANTLRInputStream scriptContent) {
    OdpsParserEx parser = getParser(scriptContent);

    // scriptOrEmpty is the entry rule, so inputs with no statements still give a context to walk
    // rather than failing at the top.
    OdpsParser.ScriptContext scriptCtx = parser.scriptOrEmpty();

    Script script = parseScript(scriptCtx);
    if (script != null) {
      root.append(script);
    }
  }

  // When set, astOfComment discards table and column comments: it returns null and also clears the
  // comment node already stored on the parse context.
  boolean ignoreSchemaComment;
  // When set, checkPartitionProperties stops validating partition property keys and values.
  boolean ignoreInvalidProperty = false;
  public void setIgnoreSchemaComment(boolean ignore) {
    this.ignoreSchemaComment = ignore;
  }

  public void setIgnoreInvalidProperty(boolean ignore) {
    this.ignoreInvalidProperty = ignore;
  }

  // Splits the script's statement nodes into function definitions and ordinary statements, keeping
  // each group in source order. Statements whose nodes failed to build are skipped instead of
  // failing the whole script. The ordinary statements become one CompoundStatement, and the Script
  // holds that program plus the function definitions.
  @Override
  public void exitScript(OdpsParser.ScriptContext ctx) {
    SyntaxTreeNodeList<Statement> stmts = new SyntaxTreeNodeList<>();
    SyntaxTreeNodeList<FunctionDefinition> funDefs = new SyntaxTreeNodeList<>();

    for (OdpsParser.StatementContext stmt : ctx.stmt) {
      SyntaxTreeNode stmtAst = astOrNull(stmt);

      // A statement whose subtree reported an error, or was abandoned with
      // MissingAstPartException, leaves no node; skipping it lets the rest of the script still be
      // built.
      if (stmtAst == null) {
        continue;
      }

      // Function definitions are kept apart from the executable program, so Script receives them
      // as a separate list.
      if (stmtAst instanceof FunctionDefinition) {
        funDefs.add((FunctionDefinition) stmtAst);
      } else {
        stmts.add((Statement) stmtAst);
      }
    }

    CompoundStatement program = null;
    if (!stmts.isEmpty()) {
      // The compound statement takes its position from the first ordinary statement, not from the
      // script context.
      program = new CompoundStatement(stmts.get(0).pt, stmts);
    }

    // When every statement failed and no function was defined there is nothing to return, so the
    // script itself is abandoned and parse(root, ...) appends nothing for this input.
    if (program == null && funDefs.isEmpty()) {
      throw new MissingAstPartException();
    }

    Script ast = new Script(pt(ctx), program, funDefs);
    setAst(ctx, ast);
  }

  @Override
  public void exitStatement(OdpsParser.StatementContext ctx) {
    // A statement that is a function definition passes the definition node through unchanged.
    // Otherwise one of the alternative children is expected to hold a node: ast returns the first
    // non-null one in the listed order and throws MissingAstPartException when none of them built.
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
    // An empty statement still gets a node, so compound statements keep a placeholder at its
    // position.
    setAst(ctx, new EmptyStatement(pt(ctx)));
  }

  @Override
  public void exitExecStatement(OdpsParser.ExecStatementContext ctx) {
    // Picks the node of whichever executable statement alternative was parsed, in the listed
    // order. When the child only reported an unsupported feature and stored nothing, ast throws
    // and this context gets no node either.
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
    // Gathers the optional parts of a script-level function and hands them to getFunDef. That
    // method supplies a default return variable and turns an expression or query body into an
    // assignment to the return variable.
    QualifiedName name = ast(ctx.name);
    SyntaxTreeNodeList<ParameterDefinition> params = astOrNull(ctx.param);

    Variable retVar = astOrNull(ctx.retvar);
    TypeDeclaration retType = astOrNull(ctx.retType);
    CompoundStatement body = astOrNull(ctx.funBody);

    // When both an expression and a query body built, the expression wins because astOrNull
    // returns the first non-null node in argument order.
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
    // Builds a variable assignment with an optional declared type.
    Variable var = ast(ctx.var);
    TypeDeclaration decl = astOrNull(ctx.decl);
    // CACHE is recorded as a flag; only then are cache properties collected and merged with cache
    // settings from the compile command.
    boolean cache = ctx.cache != null;
    // The right side is the plain expression when one was written, otherwise the query expression,
    // and it may be null if neither built.
    Expression exp = astOrNull(ctx.exp != null ? ctx.exp : ctx.queryExp);
    SyntaxTreeNodeList<KeyValueProperty> cacheProperties = null;
    if (cache) {
      cacheProperties = handleAssignmentCacheProperties(ctx.cacheprops, ctx);
    }
    AssignmentStatement ast = new AssignmentStatement(var, decl, exp, cache, cacheProperties);
    setAst(ctx, ast);
  }

  // Returns the cache properties written on the assignment, overridden or extended by every cache
  // setting key that is also set as a compile-command property. flag2Idx remembers where each
  // recognised key sits in the written list so that a command value replaces it in place; keys not
  // written are appended. For example, written [a=1, k=x] with k a cache key and the command
  // setting k=y gives [a=1, k=y]; if the command also sets cache key j=z, the result is [a=1, k=y,
  // j=z]. Null comes back only when nothing was written and no command key is set.
  public SyntaxTreeNodeList<KeyValueProperty> handleAssignmentCacheProperties(
      OdpsParser.TablePropertiesContext propsContext, OdpsParser.AssignStatementContext ctx) {
    SyntaxTreeNodeList<KeyValueProperty> props = astOrNull(propsContext);
    Map<String, Integer> flag2Idx = new HashMap<>();
    if (props != null) {
      for (int i = 0; i < props.size(); ++i) {
        // If a cache key is written twice, the later index overwrites the earlier one in flag2Idx,
        // so only the later occurrence is replaced by a command value.
        if (AssignmentStatement.CACHE_SETTING_KEYS.contains(props.get(i).getKey().value)) {
          flag2Idx.put(props.get(i).getKey().value, i);
        }
      }
    }
    // The loop runs over the known cache keys, not the written ones, so written properties that
    // are not cache settings pass through untouched and keep their order.
    for (String key : AssignmentStatement.CACHE_SETTING_KEYS) {
      // Command properties include values recorded by earlier SET statements in the same
      // compilation, since exitSetStatement writes them into the compile command as it goes.
      if (context.getCompileCommand().getProperty(key) != null) {
        if (props == null) {
          props = new SyntaxTreeNodeList<>();
        }
        // The synthesised property reuses the assignment's position for its key and value because
        // it has no source text of its own.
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

  // Handles three forms. SET LABEL builds a LabelManagementStatement and returns early. SET
  // PROJECTPROTECTION takes a TRUE or FALSE value. The generic SET key=value keeps the raw value
  // text. The last two build a SetStatement and also record the pair in the compile command, so
  // settings take effect for the rest of the compilation. Errors are logged and building mostly
  // continues; only the PROJECTPROTECTION branch returns without a node, when neither TRUE nor
  // FALSE was given.
  @Override
  public void exitSetStatement(OdpsParser.SetStatementContext ctx) {
    Identifier key;
    String value;
    if (ctx.KW_LABEL() != null) {
      // SET LABEL ...
      if (ctx.p != null && ctx.cat != null) {
        // A principal combined with a category-suffixed label is reported, yet the label statement
        // is still built.
        error(ctx.cat, "invalid.label", ctx.cat.getText());
      }
      // A leading minus sign is reported. With a principal it counts as an invalid label,
      // otherwise as a bad category format.
      if (ctx.min != null) {
        if (ctx.p != null) {
          error(ctx.min, "invalid.label", "-" + (ctx.num == null ? "" : ctx.num.getText()));
        } else {
          error(ctx.min, "invalid.format", "category", "-");
        }
      }

      // The numeric label from exitLabel, which is null when the number was out of range or
      // unparseable. The category form below replaces it.
      BigintLiteral label = (BigintLiteral) astOrNull(ctx.label());
      String category = null;
      if (ctx.cat != null) {
        // The category form is letters followed by one trailing digit. For example, text C3 gives
        // category C and label 3, while text of length one has no room for a category and is
        // rejected.
        String labelWithCategory = ctx.cat.getText();
        if (labelWithCategory.length() <= 1) {
          error(ctx.cat, "invalid.label",ctx.cat.getText());
        } else {
          // Is category valid? at most three characters, ASCII letters only
          category = labelWithCategory.substring(0, labelWithCategory.length() - 1);
          // The category is everything except the last character, and validateCategory checks its
          // length and letters.
          validateCategory(ctx.cat, category);

          // Is label valid?
          int labelNum = labelWithCategory.charAt(labelWithCategory.length() - 1) - '0';
          // Subtracting '0' from the last character gives its digit value, e.g. '3' gives 3. A
          // value outside the checked range is reported, but a label node is still built from it
          // below.
          if (labelNum < 0 || labelNum > 10) {
            error(ctx.cat, "invalid.label", labelWithCategory);
          }

          label = new BigintLiteral(pt(ctx.cat), labelNum);
        }
      }

      PrivilegePrincipal principal = (PrivilegePrincipal) astOrNull(ctx.p);
      Identifier table = (Identifier) astOrNull(ctx.t);
      SyntaxTreeNodeList<Identifier> columns = (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.cols);

      // The SET variant carries no expiry and no properties, so the two trailing arguments are
      // null.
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

      // Both position and key come from the PROJECTPROTECTION keyword token, so the key text is
      // the keyword as the user wrote it.
      key = new Identifier(pt, ctx.KW_PROJECTPROTECTION().getText());
      if (ctx.KW_TRUE() != null) {
        value = "TRUE";
      } else if (ctx.KW_FALSE() != null) {
        value = "FALSE";
      } else {
        // Anything other than TRUE or FALSE is logged as an unexpected token listing the two
        // allowed words, and the statement gets no node.
        logger.log(new UnexpectedTokenError(new String[] {"TRUE", "FALSE"}, pt(ctx)));
        return;
      }
    } else {
      // SET ...
      key = ast(ctx.key);
      // The value is taken from the context's text after the first '='. ctx.getText joins the
      // texts of the child tokens, so the value is rebuilt from tokens rather than copied with its
      // original spacing.
      value = ctx.getText().substring(ctx.getText().indexOf('=') + 1);
      
      // When the value has tokens, a first and last token on different lines is reported, keeping
      // SET values on one line; the statement is still built.
      if (value != null && !ctx.val.isEmpty() ) {
        org.antlr.v4.runtime.Token start = ctx.val.get(0).start;
        org.antlr.v4.runtime.Token stop = ctx.val.get(ctx.val.size() - 1).stop;
        
        if (start.getLine() != stop.getLine()) {
          error(ctx, "set.statement.multi.line");
        }
      }
    }
    // Skew information and a file path are optional extras of the generic SET form and stay null
    // when absent.
    SkewInfo skewInfo = (SkewInfo) astOrNull(ctx.skewInfo);
    StringLiteral filePath = (StringLiteral) astOrNull(ctx.filePath());
    SetStatement ast = new SetStatement(pt(ctx), key, value, skewInfo, filePath);
    // Recording the pair in the compile command happens during parsing, so a SET only affects what
    // is parsed after it. Cache settings read by handleAssignmentCacheProperties are one such
    // consumer.
    context.getCompileCommand().setProperty(key.name(), value);
    setAst(ctx, ast);
  }

  @Override
  public void exitAnythingButEqualOrSemi(OdpsParser.AnythingButEqualOrSemiContext ctx) {
    // The SET key is kept as a single Identifier holding the raw matched text, so a dotted key
    // such as a.b.c stays one name rather than being split into parts.
    setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
  }

  // Checks a label category. A category that is too long reports a length error and skips the
  // letter check. Otherwise the first character outside ASCII a-z and A-Z reports a format error
  // and stops the scan, so at most one error is logged per category.
  private void validateCategory(OdpsParser.IdentifierContext cat, String category) {
    if (category.length() > OdpsCaps.MAX_LABEL_CATEGORY_LENGTH) {
      error(cat, "invalid.label.category.length", category);
    } else {
      for (int i = 0; i < category.length(); ++i) {
        char c = category.charAt(i);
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
    // Unlike SET, the project setting keeps its value as a parsed expression and does not write
    // anything into the compile command.
    Identifier key = ast(ctx.key);
    Expression value = ast(ctx.expression());
    setAst(ctx, new SetProjectStatement(pt(ctx), key, value));
  }

  @Override
  public void exitLabel(OdpsParser.LabelContext ctx) {
    // Accepts labels 0 through 9 only. Larger, negative or unparseable numbers are logged as
    // invalid and leave the context without a node, so astOrNull callers see null and ast callers
    // throw MissingAstPartException.
    Integer label = null;
    if (ctx.Number() != null) {
      try {
        // Integer.parseInt rejects numbers beyond int range, e.g. 99999999999, which ends up in
        // the catch with the same invalid.label message.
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
    // The condition and the true branch are required; the else branch is optional and stays null
    // when absent.
    Expression condition = ast(ctx.exp);
    Statement trueStmt = ast(ctx.trueStatement);
    Statement falseStmt = astOrNull(ctx.falseStatement);

    IfStatement ast = new IfStatement(pt(ctx), condition, trueStmt, falseStmt);
    setAst(ctx, ast);
  }

  @Override
  public void exitLoopStatement(OdpsParser.LoopStatementContext ctx) {
    // The loop variable is flagged constant before the node is built. from, to and the body are
    // all required, so a missing one throws MissingAstPartException.
    Variable var = ast(ctx.var);
    var.isConstant = true;

    Expression from = ast(ctx.from);
    Expression to = ast(ctx.to);

    Statement body = ast(ctx.stmt);

    LoopStatement ast = new LoopStatement(pt(ctx), var, from, to, body);
    setAst(ctx, ast);
  }

  @Override
  public void exitDdlStatement(OdpsParser.DdlStatementContext ctx) {
    // Database, RELOAD FUNCTION, LOCK/UNLOCK and MACRO forms are reported as unsupported first.
    // Those alternatives are absent from the list below, so unless some listed child also built,
    // ast throws and the DDL context gets no node.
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

    // The first listed alternative that built becomes this statement; the order matters only if
    // more than one child carries a node.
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
    // USE project becomes a SwitchProjectStatement that holds only the project identifier.
    Identifier project = (Identifier) ast(ctx.identifier());
    setAst(ctx, new SwitchProjectStatement(pt(ctx), project));
  }

  @Override
  public void exitTruncateTableStatement(OdpsParser.TruncateTableStatementContext ctx) {
    // A column list or a partition spec is reported as unsupported, but the statement is still
    // built from whatever table and partitions were parsed.
    if (ctx.columnNameList() != null) {
      unsupported(ctx, "TRUNCATE TABLE ... COLUMNLIST ...");
    }

    TablePartition tp = ast(ctx.tablePartitionPrefix());
    if (tp.getPartitions() != null) {
      unsupported(ctx, "TRUNCATE TABLE ... PARTITION ...");
    }

    setAst(ctx, new TruncateTableStatement(pt(ctx), tp));
  }

  @Override
  public void exitTablePartitionPrefix(OdpsParser.TablePartitionPrefixContext ctx) {
    // The TablePartition takes the table name's position rather than the whole prefix's;
    // partitions stay null when no spec was written.
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = astOrNull(ctx.partitionSpec());
    setAst(ctx, new TablePartition(table.pt, table, partitions));
  }

  @Override
  public void exitSetExstore(OdpsParser.SetExstoreContext ctx) {
    // Unlike the prefix form, the partition spec is required here, so a missing one throws
    // MissingAstPartException.
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = ast(ctx.partitionSpec());
    setAst(ctx, new ExstoreStatement(pt(ctx), new TablePartition(table.pt, table, partitions)));
  }

  // Name of the input currently being parsed. It is set per input in parse(List) and copied into
  // every AntlrParseTreeInfo by the pt helpers.
  String currentPath;
  // Compile context from initialize. Callbacks read properties and flags from it and write to it
  // when they see SET statements, grouping sets or 2.0-only features.
  CompilerContext context;
  // Destination of every error and warning. The constructor may set it, initialize replaces it
  // with the context's logger, and parsePolicyProperties reassigns it to a proxy wrapping the
  // previous one.
  Logger logger;

  // Extra listeners supplied by the compile command. A non-null parser listener array is also what
  // isForCodeCompletion tests.
  OdpsParserListener[] additionalAntlrParserListeners;
  ANTLRErrorListener[] additionalAntlrErrorListeners;

  // Macro name-to-value table used to replace ${name} placeholders in identifiers and string
  // literals. Null or empty turns replacement off.
  Properties macros;

  // Created in initialize and used by exitConstant to build decimal literal nodes.
  TreeBuilder treeBuilder;

  // A logger can be supplied before initialize; initialize then overwrites it with the context's
  // logger.
  public AntlrScriptParser(Logger logger) {
    this.logger = logger;
  }

  // Leaves the logger null, so initialize must run before anything is reported.
  public AntlrScriptParser() {
    this(null);
  }

  // Created lazily by initDateTimeProvider the first time a date, datetime or timestamp has to be
  // parsed, and passed into the literal nodes built from them.
  BuiltInDateTimeFunctionProvider dateTimeProvider;

  // hiveCompatible relaxes several checks and turns some errors into warnings or alternative
  // readings, e.g. SORT BY as ORDER BY and CURRENT_DATE for an unquoted DATE.
  private boolean hiveCompatible;
  // True only outside Hive mode with the legacy type system enabled; it maps the INT type to
  // BIGINT and makes plain number literals skip INT.
  private boolean useLegacyTypes;
  // Gates LOAD DATA statements; set from the odps.sql.enable.load property.
  private boolean isLoadEnabled;

  // Copies everything the callbacks depend on out of the context, which is why it must run before
  // parse. Macros come from the compile command or, when those are null or empty, from a JSON
  // object in the odps.sql.compiler.macros.json property. A JSON syntax error is logged at EOF and
  // leaves macros as an empty table. The type-system flags, the LOAD flag and the tree builder are
  // set last.
  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
    CompileCommand compileCommand = context.getCompileCommand();
    additionalAntlrParserListeners = compileCommand.getAdditionalAntlrParserListeners();
    additionalAntlrErrorListeners = compileCommand.getAdditionalAntlrErrorListeners();
    logger = context.getLogger();
    macros = context.getCompileCommand().getMacros();
    // Compile-command macros take precedence; the JSON property is consulted only when they are
    // missing or empty.
    if (macros == null || macros.isEmpty()) {
      String macroJson = context.getCompileCommand().getProperty("odps.sql.compiler.macros.json");
      if (macroJson != null) {
        try {
          // macros is replaced before parsing the JSON, so a syntax error still leaves an empty
          // table rather than the earlier null or empty value.
          macros = new Properties();
          // Gson parses the object into a raw map, and each entry is copied into macros as Gson
          // produced it.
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
    // Hive compatibility overrides the legacy type system: legacy types apply only when Hive mode
    // is off.
    useLegacyTypes = !hiveCompatible && context.getCompileCommand().isLegacyTypeSystem();
    // Boolean.parseBoolean gives false for a missing property, so LOAD stays off unless the
    // property is set to true in any letter case.
    isLoadEnabled = Boolean.parseBoolean(
        context.getCompileCommand().getProperty("odps.sql.enable.load"));
    // The tree builder is initialised with the same context, so literals it builds see the same
    // settings as this parser.
    treeBuilder = new TreeBuilder();
    treeBuilder.initialize(context);
  }

    /**
     * Exits a parse tree produced by {@code descStatement}.
     *
     * @param ctx the parse tree
     */
    @Override
    public void exitDescStatement(OdpsParser.DescStatementContext ctx) {
    	// DESC has several forms, tested in this order: CHANGELOGS on a table with an optional
    	// numeric log id, a table variable, then PACKAGE or ROLE descriptions when there is no
    	// partition type expression, and finally DESCRIBE of a table or partition. Other forms
    	// without a partition type expression are reported as unsupported, with the first two
    	// tokens' text in the message.
    	if (ctx.KW_CHANGELOGS()!= null) {
    		TableNameRef table = (TableNameRef) ast(ctx.tableName());
    		SyntaxTreeNodeList<PartitionExpression> partitions = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
    		Identifier logId = null;
    		// The log id has to be all ASCII digits; a bad one is logged and the method returns
    		// without a node.
    		String log = ctx.Number() == null ? null : ctx.Number().getText();
    		if (log != null) {
    			for (char c : log.toCharArray()) {
    				if (c < '0' || c > '9') {
    					error(ctx.Number().getSymbol(), "invalid.format", "LogId", log);
    					return;
    				}
    			}
    			logId = new Identifier(pt(ctx.Number().getSymbol()), log);
    		}
    		setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.CHANGELOGS, null, new TablePartition(table.pt, table, partitions), null, logId));
    	} else if (ctx.variableName() != null) {
    		// DESC on a variable describes a table variable; EXTENDED is passed as a flag.
    		setAst(ctx, new TableVariableStatement(pt(ctx), TableVariableStatement.Type.DESCRIBE, new Variable(pt(ctx.variableName())), ctx.KW_EXTENDED() != null));
    	} else if (ctx.partTypeExpr() == null) {
    		if (ctx.KW_PACKAGE() != null) {
    			Identifier projName = (Identifier) astOrNull(ctx.proj);
    			SyntaxTreeNodeList<KeyValueProperty> properties = (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.privilegeProperties());
    			if (ctx.pkgName != null) {
    				QualifiedName packageName = (QualifiedName) ast(ctx.pkgName);
    				// A package name without its own project takes the separately written project
    				// name when there is one; otherwise it is kept as written.
    				packageName = packageName.getProjectName() == null && projName != null ? new QualifiedName(projName.pt, projName, packageName.getName()) : packageName;
    				setAst(ctx, PackageOperationStatement.desc(pt(ctx), packageName, properties));
    			} else {
    				// Without a package name the statement describes items of the given object
    				// within the optional project.
    				PrivilegeObject object = (PrivilegeObject) ast(ctx.obj);
    				setAst(ctx, PackageOperationStatement.descItems(pt(ctx), projName, object));
    			}
    		} else if (ctx.KW_ROLE() != null) {
    			Identifier roleName = (Identifier) ast(ctx.roleName());
    			setAst(ctx, new RoleOperationStatement(pt(ctx), RoleOperationStatement.Type.DESCRIBE, roleName, null));
    		} else {
        		// With fewer than two children there is nothing to name in the message, so the
        		// node is abandoned instead.
        		if (ctx.children.size() < 2) {
    				throw new MissingAstPartException();
        		}
    			unsupported(ctx, String.format("%s %s xxx",ctx.start.getText(), ctx.children.get(1)));
    		}
    	} else {
    		// FORMATTED and PRETTY are reported and leave no node.
    		if (ctx.KW_FORMATTED() != null || ctx.KW_PRETTY() != null) {
    			unsupported(ctx, "DESCRIBE FORMATTED|PRETTY ...");
    			return;
    		}
    		// EXTENDED is the only modifier kept for a plain DESCRIBE of a table or partition.
    		setAst(ctx, new DescribeStatement(pt(ctx), ctx.KW_EXTENDED() != null, (TablePartition) ast(ctx.partTypeExpr())));
    	}
    }


    /**
     * Maps a privilege object type to its enum; falls back to TABLE when it is missing or unknown.
     */
    private PrivilegeObject.ObjectType parseObjectType(OdpsParser.PrivilegeObjectTypeContext objt) {
    	if (objt == null) {
    		return PrivilegeObject.ObjectType.TABLE;
    	}
    	try {
    		// Matching is case-insensitive through toUpperCase, so "table" and "Table" both map to
    		// TABLE.
    		return PrivilegeObject.ObjectType.valueOf(objt.getText().toUpperCase());
    	} catch (IllegalArgumentException ex) {
    		logger.log(new ParseError(pt(objt), "unsupported.enum", "object type", objt.getText()));
    		return PrivilegeObject.ObjectType.TABLE;
    	}
    }


    @Override
    public void exitProjectName(OdpsParser.ProjectNameContext ctx) {
    	// Passes the identifier through so callers receive an Identifier for the project name.
    	setAst(ctx, ast(ctx.identifier()));
    }


	/**
     * Exits a parse tree produced by {@link OdpsParser#partTypeExpr}.
     * @param ctx the parse tree
     */
    @Override
	public void exitPartTypeExpr(OdpsParser.PartTypeExprContext ctx) {
    	// Builds the table or partition that DESCRIBE targets. Element, key and value type markers
    	// are reported as unsupported, as are a field reference and a name with more than two
    	// parts. A one-part name is just the table; a two-part name is project then table.
    	OdpsParser.TabTypeExprContext table = ctx.tabTypeExpr();
    	if (table.KW_ELEM_TYPE().size() > 0
    			|| table.KW_KEY_TYPE().size() > 0
    			|| table.KW_VALUE_TYPE().size() > 0) {
			unsupported(ctx, "$VALUE$ | $KEY$ | $ELEM$");
    	}

		SyntaxTreeNodeList<Identifier> names = ast(ctx.tabTypeExpr().allIdentifiers());
    	if (ctx.tabTypeExpr().identifier() != null
				|| (names != null && names.size() > 2)) {
			unsupported(ctx, "DESC field");
    	}

    	QualifiedName tableName;
    	// With more than two parts the error is already logged and only the first two are used,
    	// e.g. a.b.c builds project a and table b.
    	if (names.size() == 1) {
    		tableName = new QualifiedName(names.pt, names.get(0));
    	} else {
    		tableName = new QualifiedName(names.pt, names.get(0), names.get(1));
    	}
    	// The partition spec is optional, so DESCRIBE of a whole table carries null partitions.
    	SyntaxTreeNodeList<PartitionExpression> pars = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        setAst(ctx, new TablePartition(pt(ctx), new TableNameRef(tableName), pars));
	}


    /**
     * Exits a parse tree produced by {@code showStatement}.
     *
     * @param ctx the parse tree
     */
    @Override
	public void exitShowStatement(OdpsParser.ShowStatementContext ctx) {
    	// Dispatches on which keyword is present, in a fixed order, and each branch builds its own
    	// node type. SHOW DATABASES or SCHEMAS is logged with a hint toward LIST PROJECTS and then
    	// abandoned; unrecognised forms are reported using the second and third child texts.
    	if (ctx.KW_DATABASES() != null || ctx.KW_SCHEMAS() != null) {
    		error(ctx, "unsupported.show.statement", "SHOW DATABASES|SCHEMA", "LIST PROJECTS");
    		throw new MissingAstPartException();
    	} else if (ctx.KW_TABLES() != null) {
    		Identifier db = (Identifier) astOrNull(ctx.db_name);
    		StringLiteral pattern = (StringLiteral) astOrNull(ctx.showStmtIdentifier());
    		// SHOW TABLES patterns containing %, ^, # or ( are reported as invalid, yet the
    		// statement is still built with the pattern.
    		if (pattern != null && (pattern.value.contains("%") || pattern.value.contains("^") || pattern.value.contains("#") || pattern.value.contains("("))) {
    			error(ctx.showStmtIdentifier(), "invalid.like.pattern", pattern.value);
    		}
    		    		
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.TABLES, db, null, pattern, null));
		} else if (ctx.KW_TABLE() != null && ctx.KW_EXTENDED() != null) {
			Identifier db = (Identifier) astOrNull(ctx.db_name);
			SyntaxTreeNodeList<PartitionExpression> partition = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
    		StringLiteral pattern = (StringLiteral) ast(ctx.showStmtIdentifier());
    		TablePartition tp = null;
    		// With a partition spec the pattern is read as a table name: it becomes the table of a
    		// TablePartition under the optional project, and the pattern itself is cleared.
    		if (partition != null) {
    			tp = new TablePartition(pattern.pt, new TableNameRef(new QualifiedName(pattern.pt, db, new Identifier(pattern.pt, pattern.value))), partition);
    			pattern = null;
    		}
    		setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.TABLE_EXTENDED, db, tp, pattern, null));
		} else if (ctx.KW_VARIABLES() != null) {
    		StringLiteral pattern = (StringLiteral) astOrNull(ctx.showStmtIdentifier());
			setAst(ctx, new TableVariableStatement(pt(ctx), TableVariableStatement.Type.LIST, pattern));
		} else if (ctx.KW_FUNCTIONS() != null) {
			setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.FUNCTIONS, null, null, null, null));
			// LIKE is reported, but the plain SHOW FUNCTIONS node is kept.
			if (ctx.KW_LIKE() != null) {
				error(ctx, "unsupported.show.statement", "SHOW FUNCTIONS LIKE", "LIST FUNCTIONS");	
			}
		} else if (ctx.KW_PARTITIONS() != null) {
			TableNameRef table = (TableNameRef) ast(ctx.tabName);
			SyntaxTreeNodeList<PartitionExpression> partitions = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.PARTITIONS, null, new TablePartition(pt(ctx.tableName()), table, partitions), null, null));
		} else if (ctx.KW_P() != null) {
			try {
				// Zero dates leave both bounds null, one date gives only a start, and two give a
				// start and an end; any dates after the second are ignored.
				SyntaxTreeNodeList<StringLiteral> dates = astOrNull(ctx.bareDate());
				StringLiteral from = dates == null || dates.size() == 0 ? null : dates.get(0);
				StringLiteral to = dates != null && dates.size() >= 2 ? dates.get(1) : null;
				// getBigint logs an unparseable number itself and returns null, so the statement
				// is still built with no count.
				BigintLiteral number = getBigint(ctx.Number());
				setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.P, null, from, to, number));	
			} catch (NumberFormatException ex) {
				logger.log(new ParseError(pt(ctx), "invalid.format", "number", ctx.getText()));
			}
		} else if (ctx.KW_JOB() != null) {
			StringLiteral name = (StringLiteral) ast(ctx.stringLiteral());
			SyntaxTreeNodeList<StringLiteral> dates = astOrNull(ctx.bareDate());
			StringLiteral from = dates == null || dates.size() == 0 ? null : dates.get(0);
			StringLiteral to = dates != null && dates.size() >= 2 ? dates.get(1) : null;
			setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.JOB, name, from, to, null));	
		} else if (ctx.KW_FLAGS() != null) {
			setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.FLAGS));
		} else if (ctx.KW_CHANGELOGS() != null) {
			TableNameRef table = (TableNameRef) ast(ctx.tableName());
			SyntaxTreeNodeList<PartitionExpression> partitions = (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
			Identifier logId = null;
			String log = ctx.Number() == null ? null : ctx.Number().getText();
			// Same digit-only log id check as DESC CHANGELOGS.
			if (log != null) {
				for (char c : log.toCharArray()) {
					if (c < '0' || c > '9') {
						error(ctx.Number().getSymbol(), "invalid.format", "LogId", log);
						return;
					}
				}
				logId = new Identifier(pt(ctx.Number().getSymbol()), log);
			}
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.CHANGELOGS, null, new TablePartition(table.pt, table, partitions), null, logId));
		} else if (ctx.KW_RECYCLEBIN() != null) {
			Identifier project = (Identifier) astOrNull(ctx.db_name);
			setAst(ctx, new ShowMetaStatement(pt(ctx), ShowMetaStatement.Type.RECYCLEBIN, project, null, null, null));
		}
		else if (ctx.KW_CREATE() != null) {
			TableNameRef tableName = ast(ctx.tabName);
			setAst(ctx, new ShowCreateTableStatement(pt(ctx), tableName));
		} else {
			// The second child's text is used directly; a third child's text is added only when
			// present.
			unsupported(ctx, String.format("SHOW %s %s", ctx.children.get(1).getText(), ctx.children.size() > 2 ? ctx.children.get(2).getText() : ""));
    	} 
	}



    /**
     * Exits a parse tree produced by {@code listStatement}.
     *
     * @param ctx the parse tree
     */
    @Override
    public void exitListStatement(OdpsParser.ListStatementContext ctx) {
    	// ACCOUNTPROVIDERS and TEMPORARY have their own nodes. For the generic form the second
    	// child's keyword text is upper-cased and looked up in ListStatement.Type, so it must
    	// match a constant name, and a keyword without one throws IllegalArgumentException.
    	if (ctx.KW_ACCOUNTPROVIDERS() != null) {
        	setAst(ctx, new AccountProviderStatement(pt(ctx), AccountProviderStatement.Type.LIST, null));
  		} else if (ctx.KW_TEMPORARY() != null) {
            setAst(ctx, new ListStatement(pt(ctx), ListStatement.Type.TEMPORARY_OUTPUT));
		} else {
			setAst(ctx, new ListStatement(pt(ctx), ListStatement.Type.valueOf(ctx.children.get(1).getText().toUpperCase())));
		}
    }


    @Override
	public void exitBareDate(OdpsParser.BareDateContext ctx) {
		// A quoted date keeps its decoded string literal, while an unquoted one keeps the raw rule
		// text. Both forms therefore reach SHOW P and SHOW JOB as a StringLiteral.
		StringLiteral dateStr = (StringLiteral)astOrNull(ctx.stringLiteral());
		if (dateStr == null) {
			dateStr = new StringLiteral(pt(ctx), ctx.getText());
		}
		setAst(ctx, dateStr);
	}


	@Override
	public void exitShowStmtIdentifier(OdpsParser.ShowStmtIdentifierContext ctx) {
		// Normalises the SHOW pattern or name to a StringLiteral: quoted text is decoded with
		// escape handling, and an identifier contributes its string form and position.
		if (ctx.StringLiteral() != null) {
			setAst(ctx, new StringLiteral(pt(ctx), fromLiteralString(ctx.StringLiteral())));
		} else {
			Identifier id = (Identifier) ast(ctx.identifier());
			setAst(ctx, new StringLiteral(id.parseTreeInfo(), id.toString()));
		}
	}


	/**
     * Exits a parse tree produced by {@code metastoreCheck}.
     *
     * @param ctx the parse tree
     */
    @Override
    public void exitMetastoreCheck(OdpsParser.MetastoreCheckContext ctx) {
    	// Table and partition specs are both optional; REPAIR is recorded as a flag.
    	TableNameRef table = (TableNameRef) astOrNull(ctx.tableName());
    	SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> partitionSpecs = astOrNull(ctx.partitionSpec());
    	setAst(ctx, new MetaStoreCheckStatement(pt(ctx), ctx.KW_REPAIR() != null, table, partitionSpecs));
    }


    // Stores a SQL function as a CreateViewStatement carrying a FunctionDefinition. The full
    // statement text, from its first to its last token in the original input, is saved as the
    // query text. Columns and table properties are not used in this form and the plain-view flag
    // is false.
    @Override
    public void exitCreateSqlFunctionStatement(OdpsParser.CreateSqlFunctionStatementContext ctx) {
    	boolean replace = ctx.orReplace() != null;
        boolean ifNotExists = ctx.ifNotExists() != null;
    	// Only the function's own name and the project from the table name reach getFunDef, as a
    	// QualifiedName.
    	TableNameRef name = (TableNameRef) ast(ctx.name);
    	SyntaxTreeNodeList<ParameterDefinition> params = ast(ctx.param);
    	Variable retVar = (Variable) astOrNull(ctx.retvar);
    	TypeDeclaration retType = (TypeDeclaration) astOrNull(ctx.retType);
        FunctionDefinition funDef = getFunDef(pt(ctx), name.getName(), params, null, retVar, retType, (CompoundStatement) astOrNull(ctx.funBody), (Expression) astOrNull(ctx.query, ctx.exp));
        // Reading the character stream across the token span keeps the original spacing and
        // comments, unlike getText, which joins token texts.
        String queryText = ctx.start.getInputStream().getText(new Interval(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
		StringLiteral comments= astOfComment(ctx.tableComment());

    	SyntaxTreeNodeList<StringLiteral> resources = (SyntaxTreeNodeList<StringLiteral>) astOrNull(ctx.res);
    	CreateViewStatement ast = new CreateViewStatement(pt(ctx), replace, ifNotExists, name, null, comments, null, queryText, funDef, resources, false);
    	setAst(ctx, ast);
    }


	// Normalises every function-like construct into one FunctionDefinition: script functions, SQL
	// functions, views, CTEs and lambdas all pass through here. Without an explicit return
	// variable it creates @name, e.g. function f returns through @f. Column definitions replace
	// the return type with a table type. An expression or query body replaces any compound body
	// with a single assignment of that expression to the return variable.
	private FunctionDefinition getFunDef(ParseTreeInfo pt, QualifiedName name, SyntaxTreeNodeList<ParameterDefinition> params, SyntaxTreeNodeList<NameType> columns,
			Variable retVar, TypeDeclaration retType, CompoundStatement compoundBody, Expression expBody) {
		if (retVar == null) {
			retVar = new Variable(name.pt, "@"+name.getName(), false);
		}
		// Columns win over an explicitly declared return type, so a view's column list becomes its
		// table-typed return.
		if (columns != null) {
			retType = new TableTypeDeclaration(columns.pt, columns);
		}
		CompoundStatement body = compoundBody;
		// The generated body is positioned at the expression, so errors in it point at the
		// expression text.
		if (expBody != null) {
			AssignmentStatement assignStmt = new AssignmentStatement(retVar, null, expBody);
			body = new CompoundStatement(expBody.pt, new SyntaxTreeNodeList<Statement>(assignStmt));
		}
		// The name is passed through TreeExt.clone before it is placed in the definition.
		return new FunctionDefinition(pt, TreeExt.<QualifiedName>clone(name), params, retVar, retType, body);
	}


    /**
     * Exits a parse tree produced by {@code createViewStatement}.
     *
     * @param ctx the parse tree
     */
    @Override 
    public void exitCreateViewStatement(OdpsParser.CreateViewStatementContext ctx) {
	    // PARTITIONED ON is only a warning in Hive mode and an error otherwise; either way the
	    // view is built without partitions.
	    if (ctx.viewPartition() != null) {
	        if (hiveCompatible){
	            unsupportedWarning(ctx, "CREATE VIEW xxx PARTITIONED ON ...");
            }else{
                unsupported(ctx, "CREATE VIEW xxx PARTITIONED ON ...");
            }
        }
        boolean replace = ctx.orReplace() != null;
        boolean ifNotExists = ctx.ifNotExists() != null;
    	TableNameRef name = (TableNameRef) ast(ctx.name);
    	SyntaxTreeNodeList<ParameterDefinition> params = (SyntaxTreeNodeList<ParameterDefinition>) astOrNull(ctx.param);
    	SyntaxTreeNodeList<NameType> columns = (SyntaxTreeNodeList<NameType>) astOrNull(ctx.columnNameCommentList());
    	Variable retVar = (Variable) astOrNull(ctx.retvar);
    	TypeDeclaration retType = (TypeDeclaration) astOrNull(ctx.retType);
        // Every view, including a plain SELECT view, is wrapped into a FunctionDefinition through
        // getFunDef, with the column list becoming its table return type.
        FunctionDefinition funDef = getFunDef(pt(ctx), name.getName(), params, columns, retVar, retType, (CompoundStatement) astOrNull(ctx.funBody), (Expression) astOrNull(ctx.query));
		StringLiteral comments = astOfComment(ctx.tableComment());
    	SyntaxTreeNodeList<StringLiteral> resources = (SyntaxTreeNodeList<StringLiteral>) astOrNull(ctx.res);
    	SyntaxTreeNodeList<KeyValueProperty> tblProperties = (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.prop);    	
	    	// View properties go through the same checks as table properties.
	    	if (tblProperties != null) {
				checkTableProperties(tblProperties);
			}
    	// A view with neither parameters nor a compound body is a plain view: its stored text is
    	// just the query's span. Otherwise the whole statement's span is stored, as for SQL
    	// functions.
    	boolean isPlainOldView = ctx.param == null && ctx.funBody == null;
    	ParserRuleContext queryTextCtx = isPlainOldView ? ctx.query : ctx;
        String queryText = ctx.start.getInputStream().getText(new Interval(queryTextCtx.start.getStartIndex(), queryTextCtx.stop.getStopIndex()));
    		CreateViewStatement ast = new CreateViewStatement(pt(ctx), replace, ifNotExists, name, columns, comments, tblProperties, queryText, funDef, resources, isPlainOldView);
    	    setAst(ctx, ast);
    }

    
    
    /**
     * Exits a parse tree produced by {@link OdpsParser#viewResource}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitViewResource(OdpsParser.ViewResourceContext ctx) {
        // Passes the resource literal up so the view's resource list holds StringLiteral nodes.
        setAst(ctx, ast(ctx.res));
    }

    

    // Validates table properties in order. Outside Hive mode it stops at the first key not on the
    // whitelist, and in any mode at the first bad compression or storage strategy, so later
    // properties go unchecked after those errors. Cache keys are validated through
    // checkCacheProperties. auto.purge must be exactly lower-case true or false; a bad value there
    // is reported without stopping.
    void checkTableProperties(SyntaxTreeNodeList<KeyValueProperty> tableProperties) {
		for (KeyValueProperty property : tableProperties) {
			String key = property.getKey().value();
			// In Hive mode the whitelist is skipped entirely, so any key is accepted and only the
			// known keys below get value checks.
			if(!hiveCompatible && !checkTablePropertyWhiteList(key)) {
				error(property.getKey(), "unsupported.tblproperty", property.getKey());
				return;
			}

			StringLiteral value = property.getValue();
			checkCacheProperties(key, value);

			// Strategy values are compared ignoring case, e.g. HIGH is accepted for
			// compressionstrategy while low is not.
			if (key.equals("compressionstrategy")) {
				if (value == null
						|| !(value.value().equalsIgnoreCase("normal")
								|| value.value().equalsIgnoreCase("high")
								|| value.value().equalsIgnoreCase("extreme")
								|| value.value().equalsIgnoreCase("none")
								|| value.value()
										.equalsIgnoreCase("legacy"))) {
					error(property,
							"unsupported.tblproperty.compression.strategy",
							key);
					return;
				}
			} else if (key.equals("storagestrategy")) {
				// Storage strategy accepts normal, hot, cold, freeze or none in any case; anything
				// else is reported and stops the scan.
				if (value == null
						|| !(value.value().equalsIgnoreCase("normal")
								|| value.value().equalsIgnoreCase("hot")
								|| value.value().equalsIgnoreCase("cold")
								|| value.value().equalsIgnoreCase("freeze")
								|| value.value()
										.equalsIgnoreCase("none"))) {
					error(property, "unsupported.tblproperty.storage.strategy",
							key);
					return;
				}
			} else if (key.equals("auto.purge")) {
				// auto.purge is compared case-sensitively, so TRUE is reported while true passes.
				if(value == null || (!value.value().equals("true") && !value.value().equals("false"))) {
					error(property, "invalid.format", "BOOLEAN", key);
				}
			}
		}
	}


	// Exact names plus three prefixes; a prefix entry admits any key starting with it, e.g.
	// mcfed.anything. The comparison is case-sensitive, so COMMENT is not on the list.
	static boolean checkTablePropertyWhiteList(String key) {
		return key.equals("comment")
				|| key.equals("lifecycle")
				|| key.equals("changelogs")
				|| key.equals("auto.purge")
				|| key.equals("compressionstrategy")
				|| key.equals("storagestrategy")
				|| key.startsWith("odps.federation.jdbc.")
				|| key.startsWith("odps.federation.hbase.")
				|| key.startsWith("mcfed.")
				|| key.equals("cache")
				|| key.equals("cache_expiration");
	}


	/**
     * Exits a parse tree produced by {@link OdpsParser#tablePropertiesPrefixed}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitTablePropertiesPrefixed(OdpsParser.TablePropertiesPrefixedContext ctx) {
    	// Passes the property list up unchanged so callers can read it from either the prefixed or
    	// the plain rule.
    	SyntaxTreeNodeList<KeyValueProperty> properties = ast(ctx.tableProperties());
    		if (properties != null) {
    			setAst(ctx, properties);
    		}
    }

    
    
    /**
     * Exits a parse tree produced by {@link OdpsParser#tableProperties}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitTableProperties(OdpsParser.TablePropertiesContext ctx) {
    	// Forwards the list built by exitTablePropertiesList.
    	SyntaxTreeNodeList<KeyValueProperty> properties = ast(ctx.tablePropertiesList());
    	if (properties != null) {
    		setAst(ctx, properties);    		
    	}
    }


    /**
     * Exits a parse tree produced by {@link OdpsParser#tablePropertiesList}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitTablePropertiesList(OdpsParser.TablePropertiesListContext ctx) {
    	// An empty list, or one where no property built, leaves no node, so callers using
    	// astOrNull see null and those using ast throw.
    	SyntaxTreeNodeList<KeyValueProperty> properties = ast(ctx.keyValueProperty());
    	if (properties != null && !properties.isEmpty()) {
    		setAst(ctx, properties);    		
    	}
    }

    
    /**
	 * Exits a parse tree produced by {@link OdpsParser#privilegeProperties}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	@Override
	public void exitPrivilegeProperties(OdpsParser.PrivilegePropertiesContext ctx) {
		// Privilege properties are a plain list of KeyValueProperty nodes, either full pairs or
		// keys alone.
		setAst(ctx, ast(ctx.keyValueProperty()));
	}


    /**
     * Exits a parse tree produced by {@link OdpsParser#keyValueProperty}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitKeyValueProperty(OdpsParser.KeyValuePropertyContext ctx) {
    	// Both key and value are quoted literals decoded with escape handling. Values longer than
    	// 10240 characters are reported, but the property is still built.
    	StringLiteral key = new StringLiteral(pt(ctx.key), fromLiteralString(ctx.key));
    	StringLiteral value = new StringLiteral(pt(ctx.value), fromLiteralString(ctx.value));
    	if (value.value().length() > 10240) {
    		error(ctx, "parameter.value.too.long", 10240);
    	}
    	setAst(ctx, new KeyValueProperty(pt(ctx), key, value));
    }


    /**
     * Exits a parse tree produced by {@link OdpsParser#keyProperty}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitKeyProperty(OdpsParser.KeyPropertyContext ctx) {
    	// A TBLPROPERTIES key without a value is reported and produces no node.
    	unsupported(ctx, "TBLPROPERTIES Key without Value");
    }


	/**
	 * Exits a parse tree produced by {@link OdpsParser#keyPrivProperty}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	@Override
	public void exitKeyPrivProperty(OdpsParser.KeyPrivPropertyContext ctx) {
		// Privilege property keys may be listed without values, and the node then carries a null
		// value.
		setAst(ctx, new KeyValueProperty(pt(ctx), (StringLiteral) ast(ctx.key),
				null));
	}


	/**
	 * Exits a parse tree produced by
	 * {@link OdpsParser#privilegePropertieKeys}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	@Override
	public void exitPrivilegePropertieKeys(OdpsParser.PrivilegePropertieKeysContext ctx) {
		// Forwards the list of key-only privilege properties.
		setAst(ctx, ast(ctx.keyPrivProperty()));
	}


    /**
     * Exits a parse tree produced by {@code dropViewStatement}.
     *
     * @param ctx the parse tree
     */
    @Override 
    public void exitDropViewStatement(OdpsParser.DropViewStatementContext ctx) {
        // Only the qualified name of the view is kept, not the TableNameRef wrapper; IF EXISTS
        // becomes a flag.
        boolean checkExists = ctx.ifExists() != null;
    	TableNameRef tableName = (TableNameRef) ast(ctx.name);
    	setAst(ctx, new DropViewStatement(pt(ctx), tableName.getName(), checkExists));
    }

    
    /**
     * Exits a parse tree produced by {@link OdpsParser#columnNameCommentList}.
     * @param ctx the parse tree
     */
    @Override 
    public void exitColumnNameCommentList(OdpsParser.ColumnNameCommentListContext ctx) {
    	// Collects the view's column entries; ast throws when none of them built.
    	setAst(ctx, ast(ctx.columnNameComment()));
    }


  @Override
  public void exitColumnNameComment(OdpsParser.ColumnNameCommentContext ctx) {
    // View columns are declared without types, so each gets ANY at the EOF position. The comment
    // follows ignoreSchemaComment through astOfComment.
    Identifier name = ast(ctx.colName);
    TypeDeclaration type = new PrimitiveTypeDeclaration(Token.EOF, PrimitiveTypes.ANY);
    StringLiteral comment = astOfComment(ctx.comment);
    NameType ast = new NameType(name, type, comment);
    setAst(ctx, ast);
  }


  @Override
  public void exitCreateFunctionStatement(OdpsParser.CreateFunctionStatementContext ctx) {
    // CREATE FUNCTION needs a class path string and a resource list. A missing class path throws
    // immediately; missing resources are reported and then throw, so the statement gets no node.
    // Only the function's own name is kept, dropping any project qualifier, and temp marks a
    // temporary function.
    QualifiedName functionName = ast(ctx.functionIdentifier());
    ensureNotNull(ctx.StringLiteral());
    org.antlr.v4.runtime.Token cp = ctx.StringLiteral().getSymbol();
    // The class path is decoded from the quoted token with escape handling.
    StringLiteral classPath = new StringLiteral(pt(cp), fromLiteralString(cp));
    SyntaxTreeNodeList<StringLiteral> resources = astOrNull(ctx.resourceList());
    if (resources == null) {
      error(ctx, "create.function.resource.required");
      throw new MissingAstPartException();
    }
    CreateUserDefinedFunctionStatement ast =
        new CreateUserDefinedFunctionStatement(pt(ctx), functionName.getName(), classPath,
                                               resources, ctx.temp != null);
    setAst(ctx, ast);
  }


  // Collects the quoted resource names in order.
  @Override
  public void exitResourceList(OdpsParser.ResourceListContext ctx) {
    setAst(ctx, ast(ctx.resource()));
  }


  @Override
  public void exitResource(OdpsParser.ResourceContext ctx) {
    // A typed resource such as JAR, FILE or ARCHIVE is reported, but the quoted path still becomes
    // a literal.
    if (ctx.resourceType() != null) {
      unsupported(ctx, "... JAR|FILE|ARCHIVE '<resourceName>'");
    }
    org.antlr.v4.runtime.Token path = ctx.StringLiteral().getSymbol();
    setAst(ctx, new StringLiteral(pt(path), fromLiteralString(path)));
  }


  @Override
  public void exitDropFunctionStatement(OdpsParser.DropFunctionStatementContext ctx) {
    // DROP FUNCTION keeps the full qualified name including the project, unlike CREATE FUNCTION.
    boolean checkExists = ctx.ifExists() != null;
    QualifiedName name  = ast(ctx.functionIdentifier());
    setAst(ctx, new DropFunctionStatement(pt(ctx), name, checkExists));
  }


  // Macros are reported as unsupported and produce no node.
  @Override
  public void exitCreateMacroStatement(OdpsParser.CreateMacroStatementContext ctx) {
    unsupported(ctx, "CREATE MACRO");
  }


  // Index creation is reported as unsupported; no node is stored.
  @Override
  public void exitCreateIndexStatement(OdpsParser.CreateIndexStatementContext ctx) {
    unsupported(ctx, "INDEX");
  }


  @Override
  public void exitIndexComment(OdpsParser.IndexCommentContext ctx) {
    // The comment is kept as the raw token text, without the escape decoding done by
    // fromLiteralString.
    setAst(ctx, new StringLiteral(pt(ctx.comment), ctx.comment.getText()));
  }


  // Forwards the table name node for index statements.
  @Override
  public void exitIndexTblName(OdpsParser.IndexTblNameContext ctx) {
    setAst(ctx, ast(ctx.tableName()));
  }


  // Returns the column identifiers as a list; ast throws if none of them built.
  @Override
  public void exitColumnNameList(OdpsParser.ColumnNameListContext ctx) {
    setAst(ctx, ast(ctx.columnName()));
  }


  // A column name is just its identifier node.
  @Override
  public void exitColumnName(OdpsParser.ColumnNameContext ctx) {
    setAst(ctx, ast(ctx.identifier()));
  }


  // Index removal is reported as unsupported, like index creation.
  @Override
  public void exitDropIndexStatement(OdpsParser.DropIndexStatementContext ctx) {
    unsupported(ctx, "INDEX");
  }


  // Builds either CREATE TABLE LIKE or a full CREATE TABLE. Temporary tables, SKEWED BY and
  // EXTERNAL ... LIKE are reported, but building continues. In the full form, column and partition
  // lists become table types, numeric clauses are parsed as BIGINT with zero values reported, and
  // the file format clause becomes STORED BY when it names a storage handler or a plain file
  // format otherwise. Non-external tables may not have STORED BY, LOCATION or USING; an external
  // table without LOCATION is reported and then built as non-external.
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
    // The LIKE form keeps only the source table and the lifecycle; other clauses written alongside
    // it are ignored here.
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

      // Columns are optional, e.g. for a table defined only by its data source query.
      SyntaxTreeNodeList<NameType> columns = astOrNull(ctx.columns);

      TableTypeDeclaration columnsType = null;
      if (columns != null) {
        columnsType = new TableTypeDeclaration(columns.parseTreeInfo(), columns);
      }

      StringLiteral comment = astOfComment(ctx.comment);
      TableTypeDeclaration partitionsType = astOrNull(ctx.partitions);

      LifecycleClause lifecycleDays = astOrNull(ctx.lifecycle);
      SyntaxTreeNodeList<KeyValueProperty> tableProperties = astOrNull(ctx.prop);

      // Properties are validated as soon as they are read, before the table node exists.
      if (tableProperties != null) {
        checkTableProperties(tableProperties);
      }

      TableExpression dataSource = astOrNull(ctx.dataSource);

      BigintLiteral shards = null;
      if (ctx.shards != null) {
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

      // Zero shards, zero hub lifecycle days and zero changelogs are each reported as an invalid
      // BIGINT. Numbers that failed to parse were already logged by getBigint and stay null.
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
      // The same file format child yields either a StoredByClause or a TableFileFormat, depending
      // on whether exitTableFileFormat saw a storage handler.
      if (ctx.ff != null) {
        if (ctx.ff.storageHandler != null) {
          storedBy = ast(ctx.ff);
        } else {
          tableFileFormat = ast(ctx.ff);
        }
      }

      StringLiteral location = astOrNull(ctx.loc);
      StringLiteral resource = astOrNull(ctx.res);

      // For a regular table, any of STORED BY, LOCATION or USING is reported as unsupported, but
      // the values are still passed into the node.
      if (!isExternal) {
        if (storedBy != null || location != null || resource != null) {
          unsupported(ctx, "non-external table with STORED BY/LOCATION/USING");
        }
      } else {
        if (location == null) {
          unsupported(ctx, "CREATE EXTERANL TABLE ... without LOCATION...");
          // After the error isExternal is cleared, so the node is built as a regular table.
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
    // RANGE clustering is a flag. Bucket columns are required, sort columns optional, and the
    // bucket count is a BIGINT literal or null when absent or unparseable.
    boolean isRange = ctx.range != null;

    SyntaxTreeNodeList<OrderByExpression> bucketCols = ast(ctx.bucketCols);
    SyntaxTreeNodeList<OrderByExpression> sortCols = astOrNull(ctx.sortCols);

    Expression numOfBuckets = null;
    if (ctx.num != null) {
      numOfBuckets = getBigint(ctx.num);
    }

    ClusteredByClause ast =
        new ClusteredByClause(pt(ctx), bucketCols, sortCols, numOfBuckets, isRange);

    setAst(ctx, ast);
  }


  // The DELIMITED form maps each optional sub-clause to its separator literal, null when absent;
  // the escape character is optional even inside a FIELDS clause. The SERDE form keeps the class
  // name and optional properties.
  @Override
  public void exitTableRowFormat(OdpsParser.TableRowFormatContext ctx) {

    ParseTreeInfo pt = pt(ctx);
    TableRowFormat ast;

    if (ctx.rfd != null) {
      OdpsParser.RowFormatDelimitedContext rfd = ctx.rfd;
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
      // The grammar supplies either the delimited or the serde form, and the assertion records
      // that expectation when assertions are enabled.
      assert ctx.rfs != null;
      ast = new TableRowFormat(pt, ast(ctx.rfs.name),
                               astOrNull(ctx.rfs.serdeprops));
    }

    setAst(ctx, ast);
  }


  // Three forms: STORED BY a handler with optional SERDEPROPERTIES, an INPUTFORMAT/OUTPUTFORMAT
  // class pair with drivers reported as unsupported, or a named generic format. If none of these
  // matches, no node is set.
  @Override
  public void exitTableFileFormat(OdpsParser.TableFileFormatContext ctx) {
    SyntaxTreeNodeList<KeyValueProperty> serDeProps = null;
    if (ctx.storageHandler != null) {
      StringLiteral storageHandler = ast(ctx.storageHandler);
      serDeProps = astOrNull(ctx.serdeprops);
      StoredByClause storedBy = new StoredByClause(pt(ctx), storageHandler, serDeProps);
      setAst(ctx, storedBy);
    } else if (ctx.inFmt != null) {
      StringLiteral inputFormat = ast(ctx.inFmt);
      StringLiteral outputFormat = ast(ctx.outFmt);
      // Drivers are reported, yet the format node is still built from the two class names.
      if (ctx.inDriver != null || ctx.outDriver != null) {
        unsupported(ctx, "CREATE TABLE ... STORED AS ... INPUTDRIVER ... OUTPUTDRIVER ...");
      }
      setAst(ctx, new TableFileFormat(pt(ctx), inputFormat, outputFormat));
    } else if (ctx.genericSpec != null) {
      Identifier formatName = ast(ctx.genericSpec);
      setAst(ctx, new TableFileFormat(pt(ctx), formatName));
    }
  }


  // Table comments, serde names, external resources and locations only forward their literal so
  // callers can read it directly.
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


  // Partition columns are wrapped in a TableTypeDeclaration just like the column list, so CREATE
  // TABLE handles both the same way.
  @Override
  public void exitTablePartition(OdpsParser.TablePartitionContext ctx) {
    SyntaxTreeNodeList<NameType> partitions = ast(ctx.columnNameTypeList());
    TableTypeDeclaration partitionsType = new TableTypeDeclaration(pt(ctx), partitions);
    setAst(ctx, partitionsType);
  }


  @Override
  public void exitTableLifecycle(OdpsParser.TableLifecycleContext ctx) {

    // A lifecycle that does not parse as a long is logged by getBigint and then abandons the
    // clause.
    BigintLiteral lifecycleDays = getBigint(ctx.Number());
    if (lifecycleDays == null) {
      throw new MissingAstPartException();
    }
    LifecycleClause ast = new LifecycleClause(pt(ctx), lifecycleDays);
    setAst(ctx, ast);
  }


  @Override
  public void exitDropTableStatement(OdpsParser.DropTableStatementContext ctx) {
    // Replication clauses are reported and leave no node. PURGE and IF EXISTS become flags, and
    // only the qualified name of the table is kept.
    if (ctx.replicationClause() != null) {
      unsupported(ctx, "DROP TABLE FOR KW_REPLICATION");
      return;
    }

    TableNameRef tableName = ast(ctx.tableName());
    boolean checkExists = ctx.ifExists() != null;
    boolean purge = (ctx.KW_PURGE() != null);

    DropTableStatement ast =
        new DropTableStatement(pt(ctx), tableName.getName(), checkExists, purge);

    setAst(ctx, ast);
  }


  @Override
  public void exitWithClause(OdpsParser.WithClauseContext ctx) {
    // Each branch is a WithAsClause built by exitCteStatement, in source order.
    SyntaxTreeNodeList<WithAsClause> branches = ast(ctx.branches);
    WithClause ast = new WithClause(pt(ctx), branches);
    setAst(ctx, ast);
  }


  // Each CTE becomes a function definition named after the CTE, with its column list as a table
  // return type, and is wrapped in a WithAsClause. A query expression is preferred over a plain
  // expression when both built.
  @Override
  public void exitCteStatement(OdpsParser.CteStatementContext ctx) {
    Identifier table = ast(ctx.id);
    SyntaxTreeNodeList<NameType> cols = astOrNull(ctx.cols);
    SyntaxTreeNodeList<ParameterDefinition> params = astOrNull(ctx.param);
    Variable retVar = astOrNull(ctx.retvar);
    TypeDeclaration retType = astOrNull(ctx.retType);
    Expression exp = astOrNull(ctx.queryExp, ctx.exp);
    CompoundStatement compound = astOrNull(ctx.cpd);

    // A body without an explicit return variable gets @cte_ followed by the current time in
    // milliseconds, so that generated name depends on when parsing happens.
    if (exp != null && retVar == null) {
      retVar = new Variable(table.pt, "@cte_" + new Date().getTime(), false);
    }

    WithAsClause branch =
        new WithAsClause(pt(ctx),
                         getFunDef(
                             pt(ctx), new QualifiedName(table.pt, table),
                             params, cols, retVar, retType, compound, exp));
    setAst(ctx, branch);
  }


  // No option means NONE, and EXTENDED and FORMATTED map directly. Other options are reported
  // while the statement is still built with NONE; REWRITE is likewise only reported.
  @Override
  public void exitExplainStatement(OdpsParser.ExplainStatementContext ctx) {

    ExplainStatement.ExplainOption explainOption = ExplainStatement.ExplainOption.NONE;

    if (ctx.option != null) {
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
    // LOAD is reported and left without a node unless odps.sql.enable.load was true when
    // initialize ran.
    if (!isLoadEnabled) {
      unsupported(ctx, "LOAD DATA ... INTO TABLE ...");
      return;
    }

    StringLiteral inPath = ast(ctx.path);
    TablePartition table = ast(ctx.tableOrPartition());
    // LOCAL and OVERWRITE are flags taken from the presence of their tokens.
    boolean isLocal = ctx.islocal != null;
    boolean isOverwrite = ctx.isoverwrite != null;
    setAst(ctx, new LoadStatement(pt(ctx), inPath, table, isLocal, isOverwrite));
  }


  // Only EXPORT TABLE without a target and without partitions is accepted, and it turns into a
  // SHOW CREATE TABLE statement for that table.
  @Override
  public void exitExportStatement(OdpsParser.ExportStatementContext ctx) {
    if (ctx.to != null) {
      unsupported(ctx, "EXPORT TABLE xxx TO ...");
      return;
    }
    TablePartition tp = ast(ctx.tab);
    if (tp.getPartitions() != null) {
      unsupported(ctx, "EXPORT TABLE xxx TO ...");
      return;
    }
    setAst(ctx, new ShowCreateTableStatement(pt(ctx), tp.getTable()));
  }


  // IMPORT is reported as unsupported and gets no node.
  @Override
  public void exitImportStatement(OdpsParser.ImportStatementContext ctx) {
    unsupported(ctx, "IMPORT TABLE xxx FROM ...");
  }


  // DELETE is reported as unsupported and gets no node.
  @Override
  public void exitDeleteStatement(OdpsParser.DeleteStatementContext ctx) {
    unsupported(ctx, "DELETE FROM table ...");
  }


  // UPDATE is reported as unsupported and gets no node.
  @Override
  public void exitUpdateStatement(OdpsParser.UpdateStatementContext ctx) {
    unsupported(ctx, "UPDATE xxx SET ...");
  }


  // Partitions, a column list and a line count are optional; an unparseable count is logged and
  // left null.
  @Override
  public void exitReadStatement(OdpsParser.ReadStatementContext ctx) {
    TableNameRef table = ast(ctx.tableName());
    SyntaxTreeNodeList<PartitionExpression> partitions = astOrNull(ctx.partitionSpec());
    SyntaxTreeNodeList<Identifier> columns = astOrNull(ctx.columnNameList());
    BigintLiteral lines = getBigint(ctx.Number());
    setAst(ctx, new ReadStatement(pt(ctx), table, partitions, columns, lines));
  }


  // A missing log number throws MissingAstPartException. A log number containing a non-digit
  // character is logged and leaves no node; otherwise the digits become an Identifier.
  @Override
  public void exitUndoStatement(OdpsParser.UndoStatementContext ctx) {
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
    setAst(ctx, new UndoStatement(pt(ctx), new TablePartition(table.pt, table, partitions), log));
  }


  // Same parsing and log-id validation as UNDO, building a RedoStatement instead.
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


  // PURGE TEMPORARY takes an optional instance id; otherwise an optional table is purged. Either
  // value may be null in the built statement.
  @Override
  public void exitPurgeStatement(OdpsParser.PurgeStatementContext ctx) {
    if (ctx.KW_TEMPORARY() != null) {
      Identifier id = astOrNull(ctx.instanceId());
      setAst(ctx, new PurgeStatement(pt(ctx), id));
    } else {
      TableNameRef table = astOrNull(ctx.t);
      setAst(ctx, new PurgeStatement(pt(ctx), table));
    }

  }


  // Parses the token text as a long. A null token gives null silently. Text that is not a valid
  // long, e.g. 9223372036854775808, one past the largest long, is logged as an invalid BIGINT and
  // also gives null.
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


  // Null-safe overload for terminal nodes that delegates to the token version.
  private BigintLiteral getBigint(TerminalNode number) {
    return number == null ? null : getBigint(number.getSymbol());
  }



    // Dispatches ALTER by target. Table suffixes go to the handle methods, view suffixes are built
    // inline, index and database forms are unsupported, and user or role property changes build
    // operation statements. Branches that only report an error leave ast null, and setAst then
    // stores null, so callers see no node. Inside the partition-suffix branch the checks run in a
    // fixed order, so a suffix matching several tests is handled by the first.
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
                // SET SERDE is reported, but the chain below still runs, so another matching
                // suffix may still build a node.
                if (tableSuffix.tblPartition.alterStatementSuffixSerdeProperties() != null) {
                    unsupported(ctx, "ALTER TABLE ... SET SERDE ...");
                }
                // CONCATENATE is reported, and the statement still becomes a merge-files node.
                if (tableSuffix.tblPartition.alterStatementSuffixMergeFiles() != null) {
                    if (tableSuffix.tblPartition.alterStatementSuffixMergeFiles().KW_CONCATENATE() != null) {
                        unsupported(ctx, "ALTER TABLE ... CONCATENATE");
                    }
                    ast = handleAlterTableMergeSmallFiles(ctx);
                } else if (tableSuffix.tblPartition.alterStatementSuffixPartitionLifecycle() != null) {
                    ast =  handleAlterTableLifecycle(ctx, tableSuffix.tblPartition.alterStatementSuffixPartitionLifecycle());
                } else if (tableSuffix.tblPartition.properties != null) {
                    // Partition-level properties; handleAlterPartitionProperties reports the case
                    // where no partition was written.
                    ast = handleAlterPartitionProperties(ctx, ctx.tableSuffix.tblPartition.properties.tableProperties());
                } else if (ctx.tableSuffix.partition != null &&
                        ctx.tableSuffix.tblPartition.alterStatementSuffixRenamePart() != null) {
                    // A partition rename needs the source partition; without one the later branch
                    // reports alter.missing.source and throws.
                    ast = handleAlterTableChangePartition(ctx, ctx.tableSuffix.tblPartition);
                } else if (ctx.tableSuffix.tblPartition.alterStatementSuffixBucketNum() != null) {
                    ast = handleAlterTableChangeShards(ctx, ctx.tableSuffix.tblPartition.alterStatementSuffixBucketNum());
                } else if (ctx.tableSuffix.tblPartition.alterStatementSuffixClusterbySortby() != null) {
                    OdpsParser.AlterStatementSuffixClusterbySortbyContext cluster =
                            ctx.tableSuffix.tblPartition.alterStatementSuffixClusterbySortby();
                    // Three sub-forms: CLUSTERED BY buckets, a SHARDS clause, or NOT CLUSTERED /
                    // NOT SORTED. The last builds AlterTableClustered with no buckets and the two
                    // negation flags.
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
                    // Renaming a partition without naming its source is fatal for this statement.
                    error(ctx.tableName(), "alter.missing.source");
                    throw new MissingAstPartException();
                } else if (tableSuffix.tblPartition.alterStatementSuffixFileFormat() != null){
                    // SET FILEFORMAT on a single partition is reported, yet the table-level node
                    // is still built.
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
                // Only the comment property may be set on a view; other keys are reported, but the
                // node is still built with them.
                SyntaxTreeNodeList<KeyValueProperty> properties =
                        astOrNull(alter.alterViewSuffixProperties().prop);
                if (properties != null) {
                    for (KeyValueProperty property : properties) {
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
                // Any other view suffix is reported under the ADD/DROP PARTITION name.
                unsupported(ctx, "ALTER VIEW ADD/DROP PARTITION");
            }
        } else if (ctx.idxSuffix != null) {
            unsupported(ctx, "ALTER INDEX ...");
        } else if (ctx.dbSuffix != null) {
            unsupported(ctx, "ALTER DATABASE/SCHEMA ...");
        } else if (ctx.uname != null) {
            Identifier userName = ast(ctx.uname);
            // Properties come from the set list when present, otherwise from the key-only list.
            // ctx.p decides between SETPROPS and UNSETPROPS, and ctx.u between a user and a role
            // target.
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


    // c and p become the if-exists and purge flags; both the list of source partitions and the
    // destination are required.
    private Statement handleAlterTableMergePartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTableMergePartitionSuffixContext t) {
        TableNameRef table = ast(ctx.tableName());
        boolean checkExists = (t.c != null);
        SyntaxTreeNodeList<SyntaxTreeNodeList<PartitionExpression>> src = ast(t.src);
        SyntaxTreeNodeList<PartitionExpression> dest = ast(t.dest);
        boolean purge = (t.p != null);
        return new AlterTableMergePartition(pt(ctx), table, src, dest, checkExists, purge);
    }


    // Enabling or disabling a partition's lifecycle needs a partition; without one the error is
    // logged and the node is built with null partitions.
    private Statement handleAlterTableLifecycle(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixPartitionLifecycleContext t) {
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> partition = astOrNull(ctx.tableSuffix.partitionSpec());
        boolean enable = t.KW_ENABLE() != null;
        if (partition == null) {
            error(ctx, "alter.table.partition.required");
        }
        return new AlterPartitionLifecycle(pt(ctx), new TablePartition(table.pt, table, partition),
                enable);
    }


    // Changing the owner needs the table and the quoted new owner name.
    private Statement handleAlterTableChangeOwner(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTableChangeOwnerContext t) {
        TableNameRef table = ast(ctx.tableName());
        StringLiteral newOwner = ast(t.stringLiteral());
        return new AlterTableChangeOwner(pt(ctx), table, newOwner);
    }


    // Needs two numbers, the first read as shard count and the second as hub lifecycle; with
    // fewer, MissingAstPartException is thrown.
    private Statement handleAlterTableEnableHubTable(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTableEnableHubTableContext t) {
        TableNameRef table = ast(ctx.tableName());
        if (t.Number() != null && t.Number().size() >= 2) {
            BigintLiteral shards = getBigint(t.Number(0));
            BigintLiteral hub = getBigint(t.Number(1));
            return new AlterTableEnableHub(pt(ctx), table, shards, hub);
        }
        throw new MissingAstPartException();
    }


    // Checks each partition property: is_exstore must be true or false after lower-casing, cache
    // keys go through checkCacheProperties, and any other key is reported as unsupported. Key and
    // value are lower-cased before ignoreInvalidProperty is tested, so with the flag on the loop
    // exits at its first entry without reporting anything.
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
            if (key.equals("is_exstore")) {
                if (!value.equals("true")
                        && !value.equals("false")) {
                    error(prop.getValue(), "unsupported.enum", "boolean", value);
                }
            } else if (!checkCacheProperties(key, prop.getValue())) {
                // checkCacheProperties returns false for keys it does not know, which is what
                // marks a key as unsupported here.
                error(prop.getKey(), "unsupported.enum", "partition properties", key);
            }
        }
    }


    // Returns whether the key is a cache key at all, so callers can treat it as known; the value
    // is validated as a side effect. cache accepts true or false in any case. cache_expiration
    // must parse as an int, e.g. 3600 passes, while 1h or 3000000000 is reported.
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
                Integer.parseInt(value.value);
            } catch (NumberFormatException nfe) {
                error(value, "invalid.format", "BIGINT", value);
            }
            return true;
        }

        return false;
    }


    // Requires a partition, logging an error when there is none, and validates keys through
    // checkPartitionProperties before building the node.
    private Statement handleAlterPartitionProperties(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.TablePropertiesContext properties) {
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<KeyValueProperty> props = astOrNull(properties);
        SyntaxTreeNodeList<PartitionExpression> partition = astOrNull(ctx.tableSuffix.partitionSpec());
        if (partition == null) {
            error(ctx, "alter.table.partition.required");
        }
        checkPartitionProperties(props);
        return new AlterPartitionProperties(pt(ctx), new TablePartition(table.pt, table, partition),
                props);
    }


    // Each partition spec becomes one list entry; when none were written, null is passed instead
    // of an empty list.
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
        return new AlterTableTouch(pt(ctx), table, partitions.isEmpty() ? null : partitions);
    }


    // Number(0) and Number(1) are read only when their labelled tokens exist, so a missing clause
    // stays null. This form passes no cluster or sort keys.
    private Statement handleAlterTableChangeShards(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixBucketNumContext bucket) {
        TableNameRef table = ast(ctx.tableName());
        BigintLiteral shards = bucket.num == null ? null : getBigint(bucket.Number(0));
        BigintLiteral hub = bucket.hubLifeCycle == null ? null : getBigint(bucket.Number(1));
        return new AlterTableShards(pt(ctx), table, null, null, shards, hub);
    }


    // SHARDS with optional cluster and sort column lists; hub lifecycle is not part of this form.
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


    // Returns null rather than throwing when no column built, so an absent sort list stays absent.
    @Override
    public void exitColumnNameOrderList(OdpsParser.ColumnNameOrderListContext ctx) {
        setAst(ctx, astOrNull(ctx.columnNameOrder()));
    }


    // Same as the plain order list: null when no column built.
    @Override
    public void exitClusterColumnNameOrderList(OdpsParser.ClusterColumnNameOrderListContext ctx) {
        setAst(ctx, astOrNull(ctx.columnNameOrder()));
    }


    // NULLS FIRST/LAST ordering depends on two execution settings in the context properties. Each
    // one that is missing or holds another value logs its own error naming the required setting,
    // so up to two errors may appear for a single use.
    private void checkStreamlineV2Enabled(OdpsParserRuleContext ctx) {
        Properties properties = context.getProperties();
        String streamlinexEnable = properties.getProperty("odps.sql.executionengine.streamlinex.enable.all");
        if (streamlinexEnable == null || !streamlinexEnable.equalsIgnoreCase("true")) {
            error(ctx, "nullOrder.dependency", "odps.sql.executionengine.streamlinex.enable.all=true");
        }
        // The version is compared ignoring case, so V2 and v2 both pass.
        String streamlineVer = properties.getProperty("odps.sql.executionengine.streamline.version");
        if (streamlineVer == null || !streamlineVer.equalsIgnoreCase("v2")) {
            error(ctx, "nullOrder.dependency", "odps.sql.executionengine.streamline.version=v2");
        }
    }


    // nullFirst stays null when neither FIRST nor LAST was written, keeping the unspecified case
    // distinct from an explicit choice. The column is wrapped as a reference with no table name.
    @Override
    public void exitColumnNameOrder(OdpsParser.ColumnNameOrderContext ctx) {
        Identifier columnName = ast(ctx.identifier());
        boolean desc = (ctx.desc != null);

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


    // Logs merge.task.supported and still builds a node: a partition-level merge when a non-empty
    // partition spec was given, otherwise a table-level one.
    private Statement handleAlterTableMergeSmallFiles(OdpsParser.AlterStatementContext ctx) {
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


    // Validates table properties the same way CREATE TABLE does, and UNSET is reported. CHANGELOGS
    // and HUBLIFECYCLE both read the same single Number token, and each is built only when its
    // keyword is present.
    private Statement handleAlterTableSetProperties(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixPropertiesContext t) {
        TableNameRef table = ast(ctx.tableName());
        SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(t.tableProperties());
        if (properties != null) {
            checkTableProperties(properties);
        }
        if (t.KW_UNSET() != null) {
            unsupported(ctx, "ALTER TABLE UNSET TBLPROPERTIES ...");
        }
        LifecycleClause lifecycle = astOrNull(t.tableLifecycle());
        StringLiteral comment = astOrNull(t.tableComment());
        BigintLiteral logs = (t.KW_CHANGELOGS() == null) ? null : getBigint(t.Number());
        BigintLiteral hubLifecycle = (t.KW_HUBLIFECYCLE() == null) ? null : getBigint(t.Number());
        return new AlterTableProperties(pt(ctx), table, properties, lifecycle, comment, logs, hubLifecycle);
    }


    // Renames the partition written after the table to the spec returned by the rename suffix;
    // both specs are required.
    private Statement handleAlterTableChangePartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterTblPartitionStatementSuffixContext alter) {
        TableNameRef t = ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> from = ast(ctx.tableSuffix.partitionSpec());
        SyntaxTreeNodeList<PartitionExpression> to = ast(alter.alterStatementSuffixRenamePart());
        return new AlterPartitionRename(pt(ctx), new TablePartition(t.pt, t, from), to);
    }


    // Forwards the target partition spec of a rename.
    @Override
    public void exitAlterStatementSuffixRenamePart(OdpsParser.AlterStatementSuffixRenamePartContext ctx) {
        setAst(ctx, ast(ctx.partitionSpec()));
    }


    // Collects the optional new name, type, comment, nullability and default for CHANGE COLUMN. A
    // position clause is recorded but also logged as an error, and RESTRICT/CASCADE is
    // unsupported. If none of the five changes is present, the statement is abandoned with
    // MissingAstPartException.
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
        if (newName == null && comment == null && type == null
                && nullable == null && defaultValue == null) {
            throw new MissingAstPartException();
        }
        return new AlterTableChangeColumn(pt(ctx), table, column, newName,
                type, comment, changePosition, afterColumn, nullable, defaultValue);
    }


    // Returns the first constraint that carries a default, in written order, or null; later
    // defaults are ignored.
    private DefaultValueSpec defaultValue(List<OdpsParser.ConstraintsContext> n) {
        for (OdpsParser.ConstraintsContext ctx : n) {
            if (ctx.d != null) {
                return ast(ctx.d);
            }
        }
        return null;
    }


    // Wraps the constant in a DefaultValueSpec; the constant is required.
    @Override
    public void exitDefaultValue(OdpsParser.DefaultValueContext ctx) {
        setAst(ctx, new DefaultValueSpec(pt(ctx), ast(ctx.constant())));
    }


    // Returns the first NULL or NOT NULL constraint in written order; later ones are ignored.
    private NullableSpec nullableSpec(List<OdpsParser.ConstraintsContext> n) {
        for (OdpsParser.ConstraintsContext ctx : n) {
            if (ctx.n != null) {
                return ast(ctx.n);
            }
        }
        return null;
    }


    // The not token distinguishes NOT NULL, built with true, from NULL, built with false.
    @Override
    public void exitNullableSpec(OdpsParser.NullableSpecContext ctx) {
        setAst(ctx, new NullableSpec(pt(ctx), ctx.not != null));
    }


    // Renaming keeps the full source name and takes a plain identifier as the new name.
    private Statement handleAlterTableRename(OdpsParser.AlterStatementContext ctx,
                                             OdpsParser.AlterStatementSuffixRenameContext rename) {
        Identifier toName = (Identifier) ast(rename.identifier());
        TableNameRef fromName = (TableNameRef) ast(ctx.tableName());
        return new AlterTableRename(pt(ctx), fromName, toName);
    }


    // Each element becomes a partition spec with its optional location, and an empty element list
    // throws. The boolean right after the table is false here and true in the drop handler, which
    // is how the node tells ADD from DROP.
    Statement handleAlterTableAddPartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixAddPartitionsContext addPartition) {
        if (addPartition.elem.size() == 0) {
            throw new MissingAstPartException();
        }
        SyntaxTreeNodeList<PartitionWithLocation> partitionSpecs =
                new SyntaxTreeNodeList<PartitionWithLocation>();
        for (OdpsParser.AlterStatementSuffixAddPartitionsElementContext elem : addPartition.elem) {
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


    // DROP PARTITION accepts only equality comparisons. Each other operator is reported and that
    // value skipped, so a spec can end up shorter or even empty. Specs are stored without a
    // location.
    Statement handleAlterTableDropPartition(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixDropPartitionsContext dropPartition) {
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
                    continue;
                }
                Identifier col = (Identifier) ast(dropVal.col);
                Expression val = (Expression) ast(dropVal.val);
                PartitionExpression exp = new PartitionExpression(col, val);
                partitions.add(exp);
            }
            // The spec takes its position from the list node, since it has no location part.
            partitionSpecs.add(new PartitionWithLocation(partitions.pt, partitions, null));
        }
        TableNameRef table = (TableNameRef) ast(ctx.tableName());

        boolean checkExits = (dropPartition.ifExists() != null);
        boolean purge = (dropPartition.purge != null);
        return new AlterTablePartition(pt(ctx), table, true, checkExits, purge, partitionSpecs);
    }


    // RESTRICT/CASCADE and REPLACE COLUMNS are reported, yet the node is still built as ADD
    // COLUMNS.
    Statement handleAlterTableAddColumns(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixAddColContext addCol) {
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
        if (columns != null) {
            columnsType = new TableTypeDeclaration(columns.pt, columns);
        }
        return new AlterTableAddColumns(pt(ctx), table, columnsType);
    }


    // Only the named-format form is built. Any input format, output format, serde or driver clause
    // is reported, and the format name is still required.
    Statement handleAlterTableSetFileFormat(
            OdpsParser.AlterStatementContext ctx,
            OdpsParser.AlterStatementSuffixFileFormatContext alterCtx) {
        OdpsParser.FileFormatContext fileFormatCtx = alterCtx.fileFormat();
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


    // Picks whichever statistics statement alternative built, in the listed order.
    @Override
    public void exitStatisticStatement(OdpsParser.StatisticStatementContext ctx) {
        setAst(ctx, ast(
                ctx.addRemoveStatisticStatement(),
                ctx.showStatisticStatement(),
                ctx.showStatisticListStatement(),
                ctx.analyzeStatement(),
                ctx.countTableStatement()));
    }


    // ADD when the keyword is present, REMOVE otherwise.
    @Override
    public void exitAddRemoveStatisticStatement(OdpsParser.AddRemoveStatisticStatementContext ctx) {
        StatisticStatement.Type opType = StatisticStatement.Type.ADD;
        if (ctx.KW_ADD() == null) {
            opType = StatisticStatement.Type.REMOVE;
        }

        TableNameRef table = (TableNameRef) ast(ctx.tab);
        StatisticInfo info = (StatisticInfo) ast(ctx.info);
        setAst(ctx, new StatisticStatement(pt(ctx), opType, table, info));
    }


    // The statistic name is upper-cased and looked up in StatisticInfo.Category, so an unknown
    // name throws IllegalArgumentException. Listed columns become column references with no table
    // name. A filter expression also gets its original source text attached through TreeExt, read
    // from the input between its first and last token.
    @Override
    public void exitStatisticInfo(OdpsParser.StatisticInfoContext ctx) {
        if (ctx.sName == null) {
            throw new MissingAstPartException();
        }

        StatisticInfo.Category cat = StatisticInfo.Category.valueOf(ctx.sName.getText().toUpperCase());
        SyntaxTreeNodeList<ColumnVariableFactor> columns = null;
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


    // A list of expressions; ast throws when none built.
    @Override
    public void exitExpressionList(OdpsParser.ExpressionListContext ctx) {
        setAst(ctx, ast(ctx.expression()));
    }


    // COUNT on a table with an optional partition spec.
    @Override
    public void exitCountTableStatement(OdpsParser.CountTableStatementContext ctx) {
        TableNameRef table = (TableNameRef) ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> partitions =
                (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        TablePartition tp = new TablePartition(table.pt, table, partitions);
        setAst(ctx, new CountTableStatement(pt(ctx), tp));
    }


    // COLUMNS without a list gives an empty list, which differs from no COLUMNS keyword, where
    // columns stays null.
    @Override
    public void exitShowStatisticStatement(OdpsParser.ShowStatisticStatementContext ctx) {
        TableNameRef table = (TableNameRef) ast(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> par =
                (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        TablePartition tp = new TablePartition(table.pt, table, par);

        SyntaxTreeNodeList<Identifier> columns = null;
        if (ctx.KW_COLUMNS() != null) {
            if (ctx.columnNameList() == null) {
                columns = new SyntaxTreeNodeList<Identifier>();
            } else {
                columns = (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.columnNameList());
            }
        }

        setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.STATISTIC, tp, columns));
    }


    // The table is optional; without it no TablePartition is built.
    @Override
    public void exitShowStatisticListStatement(OdpsParser.ShowStatisticListStatementContext ctx) {
        TableNameRef table = (TableNameRef) astOrNull(ctx.tableName());
        TablePartition tp = table == null ? null : new TablePartition(table.pt, table, null);
        setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.STATISTIC_LIST, tp, null));
    }


    // NOSCAN and PARTIALSCAN are reported. With the delete marker the column groups make a
    // DeleteStatisticValueStatement; otherwise FOR COLUMNS and its optional names build an
    // AnalyzeStatement.
    @Override
    public void exitAnalyzeStatement(OdpsParser.AnalyzeStatementContext ctx) {
        if (ctx.KW_NOSCAN() != null || ctx.KW_PARTIALSCAN() != null) {
            unsupported(ctx, "ANALYZE TABLE ... (NOSCAN | PARTIALSCAN)...");
        }
        boolean forColumns = (ctx.forColumns != null);
        SyntaxTreeNodeList<Identifier> colNames =
                (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.statsColumnName);
        TablePartition table = (TablePartition) ast(ctx.parttype);
        if (ctx.del != null) {
            SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>> columns =
                    (SyntaxTreeNodeList<SyntaxTreeNodeList<Identifier>>) astOrNull(ctx.cols);
            setAst(ctx, new DeleteStatisticValueStatement(pt(ctx), table, columns));
        } else {
            setAst(ctx, new AnalyzeStatement(pt(ctx), table, forColumns, colNames));
        }
    }


    // Normalises a single column or a column list into a list, so callers receive a list either
    // way.
    @Override
    public void exitColumnNameOrList(OdpsParser.ColumnNameOrListContext ctx) {
        SyntaxTreeNodeList<Identifier> res =
                (SyntaxTreeNodeList<Identifier>) astOrNull(ctx.columnNameList());
        if (res == null) {
            res = new SyntaxTreeNodeList<Identifier>((Identifier) ast(ctx.columnName()));
        }
        setAst(ctx, res);
    }


    // Picks whichever resource statement alternative built.
    @Override
    public void exitResourceManagement(OdpsParser.ResourceManagementContext ctx) {
        setAst(ctx, ast(ctx.addResource(), ctx.dropResource(), ctx.getResource(), ctx.dropOfflineModel()));
    }


    // Only the -F option, in any case, is accepted and sets withF; any other option is reported
    // and ignored. The resource type is the second child's text upper-cased, so it has to name a
    // ResourceType constant. A table resource becomes a TablePartition with its optional partition
    // spec.
    @Override
    public void exitAddResource(OdpsParser.AddResourceContext ctx) {
        boolean withF = false;
        if (ctx.options() != null) {
            if (ctx.options().getText().toUpperCase().equals("-F")) {
                withF = true;
            } else {
                error(ctx.options(), "unsupported.options", ctx.options().getText());
            }
        }

        ResourceManagementStatement.ResourceType type =
                ResourceManagementStatement.ResourceType.valueOf(
                        ctx.getChild(1).getText().toUpperCase());
        StringLiteral path = (StringLiteral) astOrNull(ctx.filePath());
        TableNameRef table = (TableNameRef) astOrNull(ctx.tableName());
        SyntaxTreeNodeList<PartitionExpression> pe =
                (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
        TablePartition tp = table == null ? null : new TablePartition(table.pt, table, pe);
        Identifier alias = (Identifier) astOrNull(ctx.identifier());
        StringLiteral comment = (StringLiteral) astOrNull(ctx.stringLiteral());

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


    // DROP RESOURCE needs only the resource id.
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


    // The id is the rule's raw text, kept as one identifier.
    @Override
    public void exitResourceId(OdpsParser.ResourceIdContext ctx) {
        setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
    }


    // The project is optional; the resource name and the local path are required.
    @Override
    public void exitGetResource(OdpsParser.GetResourceContext ctx) {
        Identifier project = (Identifier) astOrNull(ctx.identifier());
        Identifier name = (Identifier) ast(ctx.resourceId());
        StringLiteral path = (StringLiteral) ast(ctx.filePath());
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


    // IF EXISTS is a flag; the model name is required.
    @Override
    public void exitDropOfflineModel(OdpsParser.DropOfflineModelContext ctx) {
        Identifier modelName = (Identifier) ast(ctx.identifier());
        boolean checkExists = ctx.ifExists() != null;
        setAst(ctx, new DropOfflineModelStatement(pt(ctx), checkExists, modelName));
    }


    // Picks the instance status or kill statement.
    @Override
    public void exitInstanceManagement(OdpsParser.InstanceManagementContext ctx) {
        setAst(ctx, ast(ctx.instanceStatus(), ctx.killInstance()));
    }


    // Reports the status of the instance named by the id.
    @Override
    public void exitInstanceStatus(OdpsParser.InstanceStatusContext ctx) {
        setAst(ctx, new InstanceManagementStatement(
                pt(ctx),
                InstanceManagementStatement.Type.STATUS,
                (Identifier) ast(ctx.instanceId())));
    }


    // Instance ids are kept as their raw text.
    @Override
    public void exitInstanceId(OdpsParser.InstanceIdContext ctx) {
        setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
    }


    // Kills the instance named by the id.
    @Override
    public void exitKillInstance(OdpsParser.KillInstanceContext ctx) {
        setAst(ctx, new InstanceManagementStatement(
                pt(ctx),
                InstanceManagementStatement.Type.KILL,
                (Identifier) ast(ctx.instanceId())));
    }


    // SET ROLE and SHOW CURRENT ROLE are reported. They are not in the list below, so ast throws
    // unless another child built; every other authorization statement passes through whichever
    // child produced a node.
    @Override
    public void exitAuthorizationStatement(OdpsParser.AuthorizationStatementContext ctx) {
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


    // The user name is required and the comment optional.
    @Override
    public void exitAddUserStatement(OdpsParser.AddUserStatementContext ctx) {
        setAst(ctx,
               new UserOperationStatement(pt(ctx), UserOperationStatement.Type.ADD,
                                          (Identifier)ast(ctx.name),
                                          (StringLiteral)astOrNull(ctx.comment)));
    }


    // Groups are added with an optional comment and no user filter.
    @Override
    public void exitAddGroupStatement(OdpsParser.AddGroupStatementContext ctx) {
        setAst(ctx,
                new GroupOperationStatement(pt(ctx), GroupOperationStatement.Type.ADD,
                                          (Identifier)ast(ctx.name),
                                          (StringLiteral)astOrNull(ctx.comment), null));
    }


    // Only the -m option is accepted; anything else is reported, but the comment string is still
    // passed through.
    @Override
    public void exitUserRoleComments(OdpsParser.UserRoleCommentsContext ctx) {
        if (ctx.options() != null && !ctx.options().getText().equals("-m")) {
            error(ctx.options(), "invalid.format", "option", ctx.options().getText());
        }
        setAst(ctx, ast(ctx.stringLiteral()));
    }


    // Removing a user needs only the name.
    @Override
    public void exitRemoveUserStatement(OdpsParser.RemoveUserStatementContext ctx) {
        setAst(ctx,
               new UserOperationStatement(pt(ctx), UserOperationStatement.Type.REMOVE,
                                          (Identifier)ast(ctx.user()), null));
    }


    // Group removal takes the principal identifier as the group name.
    @Override
    public void exitRemoveGroupStatement(OdpsParser.RemoveGroupStatementContext ctx) {
        setAst(ctx,
                new GroupOperationStatement(pt(ctx), GroupOperationStatement.Type.REMOVE,
                                          (Identifier)ast(ctx.principalIdentifier()),
                                          null, null));
    }


    // The account provider is taken as a plain identifier.
    @Override
    public void exitAddAccountProvider(OdpsParser.AddAccountProviderContext ctx) {
        setAst(ctx,
               new AccountProviderStatement(pt(ctx), AccountProviderStatement.Type.ADD,
                                            (Identifier)ast(ctx.accountProvider().identifier())));
    }


    // Same shape as adding an account provider.
    @Override
    public void exitRemoveAccountProvider(OdpsParser.RemoveAccountProviderContext ctx) {
        setAst(ctx,
                new AccountProviderStatement(pt(ctx), AccountProviderStatement.Type.REMOVE,
                                             (Identifier)ast(ctx.accountProvider().identifier())));
    }


    // Lists users with no filter.
    @Override
    public void exitListUsers(OdpsParser.ListUsersContext ctx) {
        setAst(ctx,
               new UserOperationStatement(pt(ctx), UserOperationStatement.Type.LIST, null, null));
    }


    // An optional user restricts the group listing.
    @Override
    public void exitListGroups(OdpsParser.ListGroupsContext ctx) {
        setAst(ctx,
                new GroupOperationStatement(pt(ctx), GroupOperationStatement.Type.LIST, null, null, (Identifier)astOrNull(ctx.user())));
    }


    // WHOAMI carries nothing but its position.
    @Override
    public void exitWhoami(OdpsParser.WhoamiContext ctx) {
        setAst(ctx, new WhoAmIStatement(pt(ctx)));
    }


    // Lists trusted projects with no filter.
    @Override
    public void exitListTrustedProjects(OdpsParser.ListTrustedProjectsContext ctx) {
        setAst(ctx,
               new TrustedProjectOperationStatement(pt(ctx),
                                                    TrustedProjectOperationStatement.Type.LIST,
                                                    null));
    }


    // The project name is unwrapped to its identifier.
    @Override
    public void exitAddTrustedProject(OdpsParser.AddTrustedProjectContext ctx) {
        Identifier projectName = (Identifier)ast(ctx.projectName().identifier());
        setAst(ctx,
               new TrustedProjectOperationStatement(pt(ctx),
                                                    TrustedProjectOperationStatement.Type.ADD,
                                                    projectName));
    }


    // Same shape as adding a trusted project.
    @Override
    public void exitRemoveTrustedProject(OdpsParser.RemoveTrustedProjectContext ctx) {
        Identifier projectName = (Identifier)ast(ctx.projectName().identifier());
        setAst(ctx,
               new TrustedProjectOperationStatement(pt(ctx),
                                                    TrustedProjectOperationStatement.Type.REMOVE,
                                                    projectName));
    }


    // Shows the security configuration; no arguments.
    @Override
    public void exitShowSecurityConfiguration(OdpsParser.ShowSecurityConfigurationContext ctx) {
        setAst(ctx, new ShowStatement(pt(ctx), ShowStatement.Type.SECURITYCONFIGURATION));
    }


    // Both the object filter and the properties are optional.
    @Override
    public void exitShowPackages(OdpsParser.ShowPackagesContext ctx) {
        PrivilegeObject object = (PrivilegeObject) astOrNull(ctx.privilegeObject());
        SyntaxTreeNodeList<KeyValueProperty> properties =
                (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.privilegeProperties());

        setAst(ctx, PackageOperationStatement.list(pt(ctx), object, properties));
    }


    // A bare package name has no project part.
    @Override
    public void exitPackageName(OdpsParser.PackageNameContext ctx) {
        Identifier name = (Identifier) ast(ctx.identifier());
        setAst(ctx, new QualifiedName(pt(ctx), name));
    }


    // The project is required; without it an error is logged and the name is built with a null
    // project.
    @Override
    public void exitPackageNameWithProject(OdpsParser.PackageNameWithProjectContext ctx) {
        Identifier name = (Identifier) ast(ctx.name);
        Identifier proj = (Identifier) astOrNull(ctx.proj);

        if (proj == null) {
            error(ctx, "package.project.required");
        }

        setAst(ctx, new QualifiedName(pt(ctx), proj, name));
    }


    // Creates the package named in the statement.
    @Override
    public void exitCreatePackage(OdpsParser.CreatePackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        setAst(ctx, PackageOperationStatement.create(pt(ctx), packageName));
    }


    // Deletes the package named in the statement.
    @Override
    public void exitDeletePackage(OdpsParser.DeletePackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        setAst(ctx, PackageOperationStatement.delete(pt(ctx), packageName));
    }


    // Each privilege is checked against the object's type through the privilege type's allowed
    // object types; a mismatch is logged but kept.
    @Override
    public void exitAddToPackage(OdpsParser.AddToPackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        PrivilegeObject object = (PrivilegeObject) ast(ctx.privilegeObject());
        SyntaxTreeNodeList<Privilege> privileges =
                astOrNull(ctx.privilege());
        SyntaxTreeNodeList<KeyValueProperty> properties =
                (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.props);

        if (privileges != null) {
            for (Privilege priv : privileges) {
                if (!priv.type.objectTypes.contains(object.type)) {
                    logger.log(new ParseError(priv.pt, "invalid.privilege.type",
                                              priv.type.name(), object.type.name()));
                }
            }

        }
        setAst(ctx, PackageOperationStatement.addItem(pt(ctx), packageName, privileges, object, properties));
    }


    // Removes one object from the package.
    @Override
    public void exitRemoveFromPackage(OdpsParser.RemoveFromPackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.packageName());
        PrivilegeObject object = (PrivilegeObject) ast(ctx.privilegeObject());
        setAst(ctx, PackageOperationStatement.removeItem(pt(ctx), packageName, object));
    }


    // Installs a package with optional properties.
    @Override
    public void exitInstallPackage(OdpsParser.InstallPackageContext ctx) {
        QualifiedName packageName = (QualifiedName) ast(ctx.pkg);
        SyntaxTreeNodeList<KeyValueProperty> properties =
                (SyntaxTreeNodeList<KeyValueProperty>) astOrNull(ctx.privilegeProperties());
        setAst(ctx, PackageOperationStatement.install(pt(ctx), packageName, properties));
    }


  // Uninstalls a package with optional properties.
  @Override
  public void exitUninstallPackage(OdpsParser.UninstallPackageContext ctx) {
    QualifiedName packageName = ast(ctx.pkg);
    SyntaxTreeNodeList<KeyValueProperty> properties = astOrNull(ctx.privilegeProperties());
    setAst(ctx, PackageOperationStatement.uninstall(pt(ctx), packageName, properties));
  }


  // Without an explicit project the target is "*", positioned at the st token. Label and expiry
  // are optional, the expiry being parsed from the Number token.
  @Override
  public void exitAllowPackage(OdpsParser.AllowPackageContext ctx) {
    QualifiedName packageName = ast(ctx.packageName());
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


  // A missing project becomes "*", as in ALLOW.
  @Override
  public void exitDisallowPackage(OdpsParser.DisallowPackageContext ctx) {
    QualifiedName packageName = ast(ctx.packageName());
    Identifier projectName = astOrNull(ctx.projectName());
    if (projectName == null) {
      projectName = new Identifier(pt(ctx.st), "*");
    }
    setAst(ctx, PackageOperationStatement.disallow(pt(ctx), packageName, projectName));
  }


  // The object type falls back to TABLE through parseObjectType when it is absent or unknown.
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


  // LIST ROLES and SHOW ROLES both produce the same RoleOperationStatement of type LIST.
  @Override
  public void exitListRoles(OdpsParser.ListRolesContext ctx) {
    setAst(ctx, new RoleOperationStatement(pt(ctx), RoleOperationStatement.Type.LIST, null, null));
  }


  // The role name is required and the comment optional.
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


  // Dropping a role needs only its name.
  @Override
  public void exitDropRoleStatement(OdpsParser.DropRoleStatementContext ctx) {
    Identifier name = ast(ctx.roleName());
    setAst(ctx,
           new RoleOperationStatement(pt(ctx),
                                      RoleOperationStatement.Type.DROP,
                                      name,
                                      null));
  }


  // WITH ADMIN OPTION and role principals are reported, but the grant is still built with all role
  // names and principals.
  @Override
  public void exitGrantRole(OdpsParser.GrantRoleContext ctx) {
    if (ctx.withAdminOption() != null) {
      unsupported(ctx, "WITH ADMIN OPTION");
    }

    SyntaxTreeNodeList<Identifier> roleNames = ast(ctx.roleName());
    SyntaxTreeNodeList<PrivilegePrincipal> privPrincipal = ast(ctx.principalSpecification());
    for (PrivilegePrincipal pri : privPrincipal) {
      if (pri.getType() == PrivilegePrincipal.PrincipalType.ROLE) {
        unsupported(ctx, "GRANT ROLE to ROLE");
      }
    }
    setAst(ctx, new GrantRoleStatement(pt(ctx), roleNames, privPrincipal));
  }


  // Mirrors GRANT ROLE: ADMIN OPTION FOR and role principals are reported and the revoke is still
  // built.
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


  // The role is optional; the file path is required.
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


  // GET POLICY takes only an optional role.
  @Override
  public void exitGetPolicy(OdpsParser.GetPolicyContext ctx) {
    Identifier roleName = astOrNull(ctx.roleName());
    setAst(ctx,
           new PolicyManagementStatement(pt(ctx),
                                         PolicyManagementStatement.Type.GET,
                                         null,
                                         roleName));
  }


  // The label must have built, so an out-of-range label rejected by exitLabel makes ast throw
  // here. The table and principal are required; expiry and properties are optional.
  @Override
  public void exitGrantLabel(OdpsParser.GrantLabelContext ctx) {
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


  // Revoking carries no label and no expiry.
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


  // Clearing expired grants has no operands.
  @Override
  public void exitClearExpiredGrants(OdpsParser.ClearExpiredGrantsContext ctx) {
    setAst(ctx, new LabelManagementStatement(
        pt(ctx),
        LabelManagementStatement.Type.CLEAR
    ));
  }


  // FOR TABLE only draws a warning. Every filter is optional, and columns are not part of SHOW.
  @Override
  public void exitShowLabel(OdpsParser.ShowLabelContext ctx) {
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


  // A quoted path keeps its decoded literal. An unquoted one is rebuilt by joining every child's
  // text, so only tokens in the tree contribute, e.g. tokens a, / and b.txt give a/b.txt.
  @Override
  public void exitFilePath(OdpsParser.FilePathContext ctx) {
    if (ctx.stringLiteral() != null) {
      setAst(ctx, ast(ctx.stringLiteral()));
    } else {
      StringBuilder sb = new StringBuilder();
      if (ctx.children != null) {
        for (ParseTree pt : ctx.children) {
          sb.append(pt.getText());
        }
      }
      setAst(ctx, new StringLiteral(pt(ctx), sb.toString()));
    }
  }


  // WITH GRANT OPTION is reported. Each privilege is checked against the object type and
  // mismatches are logged. Conditions among the properties are parsed into an expression by
  // parsePolicyProperties and attached as the policy_conditions tag only when present.
  @Override
  public void exitGrantPrivileges(OdpsParser.GrantPrivilegesContext ctx) {
    if (ctx.withGrantOption() != null) {
      unsupported(ctx, "WITH GRANT OPTION");
    }

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    PrivilegeObject privObject = ast(ctx.privilegeObject());
    for (Privilege priv : privileges) {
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


  // Finds the conditions property, the last one when repeated, and parses its value as a policy
  // condition with a fresh parser, walking that tree with this same listener. The expression built
  // on the condition's root context is returned. Before parsing, the logger field is reassigned to
  // a TypeChecker.ProxyLogger wrapping the previous logger and positioned at the conditions
  // literal. Returns null when there are no properties or no conditions key.
  private Expression parsePolicyProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    if (properties == null) {
      return null;
    }

    StringLiteral conditions = null;
    for (KeyValueProperty property : properties) {
      switch (property.getKey().value) {
        case "conditions":
          conditions = property.getValue();
          break;
        default:
          break;
      }
    }

    if (conditions != null) {
      logger = new TypeChecker.ProxyLogger(
          logger, conditions.pos(), "ParseError", "illegal.condition.format", "conditions");
      // getParser attaches this object's error listeners, so syntax errors in the condition text
      // also go through the logger set just above.
      OdpsParserEx parser = getParser(new ANTLRInputStream(conditions.value));
      OdpsParser.PolicyConditionContext policyConditionContext = parser.policyCondition();
      // A plain ParseTreeWalker is used here rather than AntlrAstTreeWalker.
      new ParseTreeWalker().walk(this, policyConditionContext);
      return ast(policyConditionContext);
    }

    return null;
  }


  // A single condition passes through. With AND, the left part op and the right part rhs become a
  // binary AND positioned at the whole condition.
  @Override
  public void exitPolicyCondition(OdpsParser.PolicyConditionContext ctx) {
    Expression lhs = ast(ctx.op);
    if (ctx.and == null) {
      setAst(ctx, lhs);
      return;
    }

    Expression rhs = ast(ctx.rhs);
    setAst(ctx, new BinaryExpression(pt(ctx), lhs, rhs,
                                     new Operator(pt(ctx.and), OperatorType.AND)));
  }


  // IN builds an InExpression, wrapped in NOT when negated. Otherwise one comparison token selects
  // the operator, tested in the listed order, with GE as the fallback; NOT combines only with LIKE
  // in this branch. The comparison form takes a single value.
  @Override
  public void exitPolicyConditionOp(OdpsParser.PolicyConditionOpContext ctx) {
    PolicyKey key = astOrNull(ctx.key);
    SyntaxTreeNodeList<Expression> expr = ast(ctx.val);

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

    assert expr.size() == 1;
    setAst(ctx, new BinaryExpression(pt(ctx), key, expr.get(0), op));
  }


  // An optional function name and prefix qualify the required key.
  @Override
  public void exitPolicyKey(OdpsParser.PolicyKeyContext ctx) {
    Identifier fn = astOrNull(ctx.lower);
    Identifier prefix = astOrNull(ctx.prefix);
    Identifier key = ast(ctx.key);
    setAst(ctx, new PolicyKey(pt(ctx), fn, prefix, key));
  }


  // Unquoted values are kept as their raw text.
  @Override
  public void exitPolicyValue(OdpsParser.PolicyValueContext ctx) {
    if (ctx.str != null) {
      setAst(ctx, ast(ctx.str));
    } else {
      setAst(ctx, new StringLiteral(pt(ctx), ctx.getText()));
    }
  }


  // A super privilege targets a single user or, when no user is written, a group. No object and no
  // properties are passed, and the true flag marks a super grant.
  @Override
  public void exitGrantSuperPrivilege(OdpsParser.GrantSuperPrivilegeContext ctx) {

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    Identifier user = astOrNull(ctx.user());
    PrivilegePrincipal principal;
    if (user != null) {
      principal = new PrivilegePrincipal(user.pt, PrivilegePrincipal.PrincipalType.USER, user);
    } else {
      Identifier group = ast(ctx.principalIdentifier());
      principal = new PrivilegePrincipal(group.pt, PrivilegePrincipal.PrincipalType.GROUP, group);
    }

    SyntaxTreeNodeList<PrivilegePrincipal> principals = new SyntaxTreeNodeList<>(principal);

    setAst(ctx, new GrantPrivilegesStatement(pt(ctx), true, privileges, null, principals, null));
  }


  // Mirrors GRANT, except that the policy_conditions tag is set even when no conditions were
  // parsed, so it may hold null.
  @Override
  public void exitRevokePrivileges(OdpsParser.RevokePrivilegesContext ctx) {
    if (ctx.grantOptionFor() != null) {
      unsupported(ctx, "GRANT OPTION FOR");
    }

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    PrivilegeObject privObject = ast(ctx.privilegeObject());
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

    stmt.setTag("policy_conditions", exp);
    setAst(ctx, stmt);
  }


  // Same principal handling as the super grant, building a revoke.
  @Override
  public void exitRevokeSuperPrivilege(OdpsParser.RevokeSuperPrivilegeContext ctx) {

    SyntaxTreeNodeList<Privilege> privileges = ast(ctx.privilege());
    Identifier user = astOrNull(ctx.user());
    PrivilegePrincipal principal;
    if (user != null) {
      principal = new PrivilegePrincipal(user.pt, PrivilegePrincipal.PrincipalType.USER, user);
    } else {
      Identifier group = ast(ctx.principalIdentifier());
      principal = new PrivilegePrincipal(group.pt, PrivilegePrincipal.PrincipalType.GROUP, group);
    }

    SyntaxTreeNodeList<PrivilegePrincipal> principals = new SyntaxTreeNodeList<>(principal);

    setAst(ctx, new RevokePrivilegesStatement(pt(ctx), true, privileges, null, principals, null));
  }


  // When only an object type is given, an object of that type with no name is created.
  @Override
  public void exitShowGrants(OdpsParser.ShowGrantsContext ctx) {
    PrivilegePrincipal privPrincipal = astOrNull(ctx.principalName());
    PrivilegeObject object = astOrNull(ctx.privilegeObject());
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


  // With a package name, the items of that package are listed. Otherwise items of an optional
  // project are listed, filtered by an object type that parseObjectType resolves to TABLE when
  // none was written.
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


  // Role principals are reported; the statement keeps only the principal's name.
  @Override
  public void exitShowRoleGrants(OdpsParser.ShowRoleGrantsContext ctx) {
    PrivilegePrincipal privPrincipal = ast(ctx.principalName());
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
    setAst(ctx, new RoleOperationStatement(pt(ctx), RoleOperationStatement.Type.LIST, null, null));
  }


  // Lists the principals granted one role.
  @Override
  public void exitShowRolePrincipals(OdpsParser.ShowRolePrincipalsContext ctx) {
    Identifier roleName = ast(ctx.roleName());
    setAst(ctx,
           new RoleOperationStatement(pt(ctx),
                                      RoleOperationStatement.Type.SHOWPRINCIPAL,
                                      roleName,
                                      null));
  }


  // User names are taken from the source text through getIdentifierWithoutWhitespaces.
  @Override
  public void exitUser(OdpsParser.UserContext ctx) {
    getIdentifierWithoutWhitespaces(ctx);
  }


  // A role name is its identifier node.
  @Override
  public void exitRoleName(OdpsParser.RoleNameContext ctx) {
    setAst(ctx, ast(ctx.identifier()));
  }


  // The principals are kept in written order; ast throws when none built.
  @Override
  public void exitPrincipalSpecification(OdpsParser.PrincipalSpecificationContext ctx) {
    SyntaxTreeNodeList<PrivilegePrincipal> principals = ast(ctx.principalName());
    setAst(ctx, principals);
  }


  // A single child is a bare name and gives a USER principal. Otherwise the first child's keyword,
  // upper-cased, selects the PrincipalType constant and the second child is the name, e.g. ROLE r
  // gives a ROLE principal named r.
  @Override
  public void exitPrincipalName(OdpsParser.PrincipalNameContext ctx) {
    if (ctx.children == null) {
      throw new MissingAstPartException();
    }
    if (ctx.children.size() == 1) {
      Identifier identifier = ast((SyntaxTree) ctx.children.get(0));
      setAst(ctx, new PrivilegePrincipal(pt(ctx),
                                         PrivilegePrincipal.PrincipalType.USER, identifier));
      return;
    }

    PrivilegePrincipal.PrincipalType type =
        PrivilegePrincipal.PrincipalType.valueOf(ctx.children.get(0).getText().toUpperCase());
    Identifier identifier = ast((SyntaxTree) ctx.children.get(1));
    setAst(ctx, new PrivilegePrincipal(pt(ctx), type, identifier));
  }


  @Override
  public void exitPrincipalIdentifier(OdpsParser.PrincipalIdentifierContext ctx) {
    // the principal as written, as exitUser takes it: p2.bob, RAM:bob and 'bob' are whole names
    getIdentifierWithoutWhitespaces(ctx);
  }


  // Column lists are reported. The privilege keyword is upper-cased and looked up in
  // PrivilegeType; an unknown keyword is logged and falls back to ALL. A type whose enabled flag
  // is off is reported as unsupported but still built.
  @Override
  public void exitPrivilege(OdpsParser.PrivilegeContext ctx) {
    if (ctx.columnNameList() != null) {
      unsupported(ctx, "column name in privilege type");
    }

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


  // The name comes from an explicit object name, or else from the last part of the table name, and
  // partitions are reported in either case. SERVER and URI object types are rejected and abandon
  // the node. The object type defaults to TABLE.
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
      name = table.getName().getName();
    }
    if (name == null) {
      throw new MissingAstPartException();
    }

    PrivilegeObject.ObjectType type =
        parseObjectType(ctx.privilegeObjectType());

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



  // @, $, # and - in object names only draw a deprecation warning.
  @Override
  public void exitPrivilegeObjectName(PrivilegeObjectNameContext ctx) {
    if (ctx.AT().size() > 0 || ctx.DOLLAR().size() > 0 || ctx.SHARP().size() > 0
        || ctx.MINUS().size() >0) {
      warning(ctx, "deprecated.character");
    }
    getIdentifierWithoutWhitespaces(ctx);
  }


  // Reads the raw source between the rule's first and last token and compares it with getText,
  // which joins token texts, so whitespace inside the name is reported. The raw text is then
  // unquoted: doubled backticks become one literal backtick and every other backtick is removed,
  // e.g. `a``b` becomes a`b and `p`.`q` becomes p.q.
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


  // Attaches an optional WITH clause to whichever query form was parsed. A SELECT statement gets a
  // WithTableExpression around its table expression. A FROM-first statement is either a single
  // expression statement, wrapped the same way, or a multi-insert rebuilt with the clause. An
  // insert is rebuilt as an InsertTableStatement carrying it; rebuilt inserts and multi-inserts
  // take the WITH clause's position.
  @Override
  public void exitQueryStatement(QueryStatementContext ctx) {

    WithClause withClause = (WithClause) astOrNull(ctx.w);
    Statement ast;
    if (ctx.s != null) {
      ast = (Statement) ast(ctx.s);
      if (withClause != null) {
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
        MultiInsertStatement multiInsertStmt = (MultiInsertStatement) ast(ctx.f);
        if (withClause != null) {
          ast = new MultiInsertStatement(
                  withClause.pt, withClause, multiInsertStmt.getFrom(), multiInsertStmt.getBranches());
        } else {
          ast = multiInsertStmt;
        }
      }
    } else {
      // Only InsertTableStatement results are rebuilt with the WITH clause; any other node from
      // this child is passed on as is.
      ast = (Statement) ast(ctx.i);
      if (ast instanceof InsertTableStatement) {
        InsertTableStatement insertStmt = (InsertTableStatement) ast;
        if (withClause != null) {
          ast = new InsertTableStatement(withClause.pt, withClause, insertStmt.getInsert());
        }
      }
    }
    setAst(ctx, ast);
  }


  // Same WITH handling as the insert branch of exitQueryStatement, for the standalone
  // insert-with-CTE rule.
  public void exitInsertStatementWithCTE(InsertStatementWithCTEContext ctx) {
    InsertTableStatement ast = (InsertTableStatement) ast(ctx.i);
    WithClause withClause = (WithClause) astOrNull(ctx.w);
    if (withClause != null) {
      ast = new InsertTableStatement(withClause.pt, withClause, ast.getInsert());
    }
    setAst(ctx, ast);
  }


  // Data comes from a VALUES clause when present, otherwise from the query. The statement is
  // positioned at the insert clause and has no WITH clause yet.
  @Override
  public void exitInsertStatement(OdpsParser.InsertStatementContext ctx) {
    InsertTableClause insertClause = (InsertTableClause) ast(ctx.i);
    TableExpression dataSource = (TableExpression) ast(ctx.v != null ? ctx.v : ctx.q);
    InsertTable insertTable = new InsertTable(insertClause, dataSource);
    InsertTableStatement
        ast = new InsertTableStatement(insertClause.pt, null, insertTable);
    setAst(ctx, ast);
  }


  // Marks the compilation as using a 2.0-only feature, then builds one expression list per row in
  // source order. Row lengths are not compared here.
  @Override
  public void exitValuesClause(ValuesClauseContext ctx) {
    context.getCompileCommand().setCompiling2dot0OnlyFeature();
    SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> rows = new SyntaxTreeNodeList<>();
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


  // Values from every expression list are flattened into one list, so the grouping per list is not
  // kept, e.g. (1,2),(3) becomes [1,2,3].
  @Override
  public void exitSkewInfoVal(SkewInfoValContext ctx) {
    TableNameRef skewSourceTable = (TableNameRef) ast(ctx.skewSource);
    QualifiedName skewedSource = skewSourceTable.getName();

    SyntaxTreeNodeList<Identifier> skewedKey = ast(ctx.key);
    SyntaxTreeNodeList<Expression> skewedValues = new SyntaxTreeNodeList<>();

    for (ExpressionListContext expressionListContext : ctx.expressionList()) {
      SyntaxTreeNodeList<Expression> exps = ast(expressionListContext.expression());
      skewedValues.addAll(exps);
    }
    SkewInfo ast = new SkewInfo(skewedSource, skewedKey, skewedValues);
    setAst(ctx, ast);
  }


  // A set operand is either a query or a subquery node.
  @Override
  public void exitSetOperationFactor(SetOperationFactorContext ctx) {
    setAst(ctx, ast(ctx.q, ctx.s));
  }


  // Set operations fold left to right, so a UNION b MINUS c becomes (a UNION b) MINUS c.
  @Override
  public void exitQueryExpression(QueryExpressionContext ctx) {
    TableExpression expr = (TableExpression) ast(ctx.s, ctx.q);
    for (SetRHSContext rhs : ctx.rhs) {
      expr = handleTableSetOp(expr, rhs.op, rhs.operand);
    }
    setAst(ctx, expr);
  }


  // Wraps the expression with its WITH clause when one was written.
  public void exitQueryExpressionWithCTE(QueryExpressionWithCTEContext ctx) {
    WithClause withClause = (WithClause) astOrNull(ctx.w);
    TableExpression ast = (TableExpression) ast(ctx.exp);
    if (withClause != null) {
      ast = new WithTableExpression(pt(ctx), withClause, ast);
    }
    setAst(ctx, ast);
  }


  // SELECT-first queries take FROM, lateral view and pre/post clauses from the rest part.
  @Override
  public void exitSelectQueryExpression(SelectQueryExpressionContext ctx) {
    setAst(ctx, handleQueryExpression(ctx, ctx.s, ctx.rest.f, ctx.rest.lv,
            ctx.rest.pre, ctx.rest.post));
  }


  // FROM-first queries pass no lateral view into handleQueryExpression.
  @Override
  public void exitFromQueryExpression(FromQueryExpressionContext ctx) {
    setAst(ctx, handleQueryExpression(ctx, ctx.rest.s, ctx.f, null,
            ctx.rest.pre, ctx.rest.post));
  }


  // A simple query is either its FROM form or its SELECT form.
  @Override
  public void exitSimpleQueryExpression(SimpleQueryExpressionContext ctx) {
    setAst(ctx, ast(ctx.f, ctx.s));
  }


  // A FROM-first statement is one of three shapes: a single query with set operations, a
  // multi-insert where each branch pairs an insert clause with its own query, or a bare FROM with
  // nothing after it.
  @Override
  public void exitFromStatement(FromStatementContext ctx) {
    assert ctx.f != null;
    Statement ast;
    if (ctx.rest != null) {
      TableExpression exp = handleQueryExpression(ctx, ctx.rest.s, ctx.f, null,
              ctx.rest.pre, ctx.rest.post);
      for (SetRHSContext rhs : ctx.rhs) {
        exp = handleTableSetOp(exp, rhs.op, rhs.operand);
      }
      ast = new ExpressionStatement(exp);
    } else if (!ctx.branch.isEmpty()) {
      // In a multi-insert the shared FROM belongs to the statement, and each branch carries only
      // its insert target and select part.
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
      // The bare form calls handleQueryExpression with no select context, which throws
      // MissingAstPartException outside code-completion mode.
      TableExpression exp = handleQueryExpression(
              ctx, null, ctx.f, null, null, null);
      ast = new ExpressionStatement(exp);
    }
    setAst(ctx, ast);
  }


  // A multi-insert set operand is either a FROM-based query or a branch select.
  @Override
  public void exitMultiInsertSetOperationFactor(MultiInsertSetOperationFactorContext ctx) {
    setAst(ctx, ast(ctx.f, ctx.m));
  }


  // Each multi-insert branch is built without a FROM part; the shared FROM is held by the
  // MultiInsertStatement.
  @Override
  public void exitMultiInsertFromRest(MultiInsertFromRestContext ctx) {
    Select
        select = (Select) handleQueryExpression(ctx, ctx.s, null, ctx.lv,
        ctx.pre, ctx.post);
    setAst(ctx, select);
  }


  // The rest of a FROM-first query, built without FROM or lateral view.
  @Override
  public void exitFromRest(FromRestContext ctx) {
    setAst(ctx, handleQueryExpression(ctx, ctx.s, null, null,
        ctx.pre, ctx.post));
  }


  // Set operations inside a multi-insert branch fold left to right, as in exitQueryExpression.
  @Override
  public void exitMultiInsertSelect(MultiInsertSelectContext ctx) {
    TableExpression expr = (TableExpression) ast(ctx.f, ctx.m);
    for (MultiInsertSetRHSContext rh : ctx.rhs) {
      expr = handleTableSetOp(expr, rh.op, rh.operand);
    }
    setAst(ctx, expr);
  }


  // The folded query is wrapped as an ExpressionStatement.
  @Override
  public void exitSelectQueryStatement(SelectQueryStatementContext ctx) {
    TableExpression exp = (TableExpression) ast(ctx.s, ctx.q);
    for (SetRHSContext rhs : ctx.rhs) {
      exp = handleTableSetOp(exp, rhs.op, rhs.operand);
    }

    setAst(ctx, new ExpressionStatement(exp));
  }


  // INSERT OVERWRITE uses a destination TablePartition and takes no column list. INSERT INTO has
  // its own table, optional partitions and optional target columns. ine records IF NOT EXISTS.
  @Override
  public void exitInsertClause(InsertClauseContext ctx) {
    boolean ifNotExists = ctx.ine != null;
    boolean overwrite;
    TableNameRef table;
    SyntaxTreeNodeList<PartitionExpression> partitionSpec;
    SyntaxTreeNodeList<Identifier> targetCols;
    if (ctx.dest != null) {
      overwrite = true;
      TablePartition tp = (TablePartition) ast(ctx.dest);
      table = tp.getTable();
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


  // Partitions are optional, so a plain table gives null partitions.
  @Override
  public void exitTableOrPartition(TableOrPartitionContext ctx) {
    TableNameRef table = (TableNameRef) ast(ctx.table);
    SyntaxTreeNodeList<PartitionExpression> partitionSpec =
        (SyntaxTreeNodeList<PartitionExpression>) astOrNull(ctx.partitionSpec());
    setAst(ctx, new TablePartition(pt(ctx), table, partitionSpec));
  }


  // DIRECTORY destinations are reported, but the table child is still required.
  @Override
  public void exitDestination(DestinationContext ctx) {
    if (ctx.KW_DIRECTORY() != null) {
      unsupported(ctx, "INSERT ... DIRECTORY");
    }
    setAst(ctx, ast(ctx.table));
  }



  // Forwards the partition location literal.
  @Override
  public void exitPartitionLocation(PartitionLocationContext ctx) {
    setAst(ctx, ast(ctx.locn));
  }


  // Throws when no partition value built, so a spec needs at least one value.
  @Override
  public void exitPartitionSpec(PartitionSpecContext ctx) {
    SyntaxTreeNodeList<PartitionExpression> ast = ast(ctx.partitionVal());
    setAst(ctx, ast);
  }


  // The value is a constant or a variable reference, and null when neither is present.
  @Override
  public void exitPartitionVal(PartitionValContext ctx) {
    Identifier name = (Identifier) ast(ctx.identifier());
    Expression value = (Expression) astOrNull(ctx.constant(), ctx.variableRef());
    PartitionExpression ast = new PartitionExpression(name, value);
    setAst(ctx, ast);
  }


  // Parses the unquoted date strictly through the date-time provider; an invalid date is logged
  // and the node abandoned.
  @Override
  public void exitDateWithoutQuote(DateWithoutQuoteContext ctx) {
    String dateStr = ctx.getText();
    java.sql.Date date = makeDate(dateStr);
    if (date == null) {
      error(ctx, "invalid.format", "DATE", dateStr);
      throw new MissingAstPartException(); // skip
    }
    setAst(ctx, new DateLiteral(pt(ctx), date, dateTimeProvider));
  }


  // Assembles a Select from the clause contexts shared by all query forms; any of them may be
  // null. SELECT hints are copied onto FROM. Pre-select clauses are created only when WHERE, GROUP
  // BY, HAVING, WINDOW or a lateral view exists. A standalone SORT BY becomes ORDER BY in Hive
  // mode when no ORDER BY was given and is reported otherwise. Post-select clauses are built only
  // when at least one is present.
  private TableExpression handleQueryExpression(
      ParserRuleContext ctx,
      SelectClauseContext s,
      FromClauseContext f,
      LateralViewContext lv,
      PreSelectClausesContext pre,
      PostSelectClausesContext post) {
    ParseTreeInfo pt = pt(ctx);

    // Without a select node, code-completion mode substitutes the SELECT * fallback and normal
    // mode throws MissingAstPartException.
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
        preSelect = new PreSelectClauses(pt(pre.start), null, where, groupBy, having, windows);
      }
      // A lateral view is attached to the pre-select clauses, creating them first when no other
      // pre-select clause existed.
      if (lv != null) {
        if (preSelect == null) {
          preSelect = new PreSelectClauses(pt(lv), null, null, null, null, null);
        }
        preSelect.setLateralView((LateralView) ast(lv));
      }
    } else if (lv != null) {
      // Without a pre-select context, the lateral view alone makes up the pre-select clauses.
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
    // SORT BY with DISTRIBUTE BY stays as is. Without DISTRIBUTE BY, Hive mode rewrites it, e.g.
    // SELECT ... SORT BY a becomes ORDER BY a when no ORDER BY exists; otherwise it is reported.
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
      // post is non-null here, because all five clauses are null whenever post is null.
      postSelectClauses = new PostSelectClauses(
          pt(post.start), orderBy, distributeBy, sortBy, clusterBy, limit);
    }

    return new Select(pt, from, preSelect, select, postSelectClauses);
  }


  // Builds one set operation from the accumulated left side and the next operand. INTERSECT and
  // MINUS mark a 2.0-only feature; anything else is UNION, with ALL as a flag.
  private TableExpression handleTableSetOp(
      TableExpression lhs, SetOperatorContext op, ParserRuleContext operand) {
    TableExpression rhs = (TableExpression) ast(operand);
    SetOperation.Operator type;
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

    // The new node is flagged top-level and a set operation directly beneath it on either side is
    // flagged not top-level, so after a chain only the outermost one keeps the flag.
    TreeExt.setTopLevel(setOperation, true);
    if (lhs instanceof SetOperation) {
      TreeExt.setTopLevel((SetOperation) lhs, false);
    }

    if (rhs instanceof SetOperation) {
      TreeExt.setTopLevel((SetOperation) rhs, false);
    }
    return setOperation;
  }


  // Columns come from the select list or a transform clause; DISTINCT and the optional hints are
  // recorded.
  @Override
  public void exitSelectClause(SelectClauseContext ctx) {
    SyntaxTreeNodeList<ColumnSpec> columns;
    columns = (SyntaxTreeNodeList<ColumnSpec>) ast(ctx.selectList(), ctx.trfm, ctx.trfmc);
    SyntaxTreeNodeList<Hint> hints = (SyntaxTreeNodeList<Hint>) astOrNull(ctx.hintClause());
    SelectClause ast = new SelectClause(pt(ctx.start), ctx.dist != null, hints, columns);
    setAst(ctx, ast);
  }


  // A SELECT TRANSFORM becomes a single SelectTransformColumnSpec holding the input expressions,
  // the output columns from a typed list or plain aliases, the USING script, resources, and the
  // row formats and record reader or writer for each direction.
  @Override
  public void exitSelectTrfmClause(SelectTrfmClauseContext ctx) {
    StringLiteral using = (StringLiteral) ast(ctx.using);
    SyntaxTreeNodeList<Expression> inputs = (SyntaxTreeNodeList<Expression>) ast(ctx.exprs);
    SyntaxTreeNodeList<NameType> outputs =
        (SyntaxTreeNodeList<NameType>) astOrNull(ctx.columnNameTypeList(), ctx.aliases);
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


  // Same as the SELECT TRANSFORM form, but outside Hive mode a RECORDREADER or RECORDWRITER is
  // reported.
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


  // Wildcards become WildCardColumnExpression with an optional table; other entries use their
  // expression, and an entry with neither is dropped. An empty list throws.
  @Override
  public void exitSelectExpressionList(SelectExpressionListContext ctx) {
    List<SelectExpressionContext> exprs = ctx.selectExpression();
    if (exprs == null || exprs.isEmpty()) {
      throw new MissingAstPartException();
    }
    SyntaxTreeNodeList<Expression> columnSpecs = new SyntaxTreeNodeList<>();
    for (SelectExpressionContext expr : exprs) {
      if (expr.wildcardCol != null) {
        Identifier tableName = (Identifier) astOrNull(expr.wildcardCol.table);
        WildCardColumnExpression column =
            new WildCardColumnExpression(pt(expr), tableName);
        columnSpecs.add(column);
        continue;
      }
      if (expr.exp != null) {
        columnSpecs.add((Expression)ast(expr.exp));
      }
    }
    setAst(ctx, columnSpecs);
  }


  // Aliases written without types become STRING columns.
  @Override
  public void exitAliasList(AliasListContext ctx) {
    SyntaxTreeNodeList<Identifier> ids = ast(ctx.ids);
    SyntaxTreeNodeList<NameType> cols = new SyntaxTreeNodeList<>();
    for (Identifier id : ids) {
      cols.add(new NameType(id, new PrimitiveTypeDeclaration(Token.EOF, StringType.STRING), null));
    }
    setAst(ctx, cols);
  }


  // Forwards the hint list, which may be null when every hint was dropped.
  @Override
  public void exitHintClause(HintClauseContext ctx) {
    setAst(ctx, ast(ctx.hintList()));
  }


  // Merges every MAPJOIN hint into the first one by appending the small tables of the later ones.
  // The merged hint is added after all other hints, and an empty result stores null so the clause
  // counts as absent.
  @Override
  public void exitHintList(HintListContext ctx) {
    MapJoinHint mapjoin = null;
    SyntaxTreeNodeList<Hint> hints = new SyntaxTreeNodeList<>();
    for (HintItemContext hintItem : ctx.hintItem()) {
      Hint item = (Hint) ast(hintItem);
      if (item == null) {
        continue;
      }
      if (MapJoinHint.isMapJoinHint(item)) {
        MapJoinHint mapJoinHintItem = (MapJoinHint) item;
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
    setAst(ctx, hints.isEmpty() ? null : hints);
  }


  // Hints with a name draw an unsupported warning; only MAPJOIN and selectivity hints contribute
  // nodes.
  @Override
  public void exitHintItem(HintItemContext ctx) {
    HintNameContext hintName = ctx.hintName();
    if (hintName != null) {
      unsupportedWarning(hintName, "hint " + hintName.getText());
    }
    setAst(ctx, astOrNull(ctx.mapjoin, ctx.selectivity));
  }


    // MAPJOIN without table arguments is an error and leaves no node, so exitHintList skips it.
    public void exitMapJoinHint(OdpsParser.MapJoinHintContext ctx) {
        if (ctx.hintArgs() != null) {
            SyntaxTreeNodeList<Identifier> args = ast(ctx.hintArgs());
            Hint ast = new MapJoinHint(pt(ctx), args);
            setAst(ctx, ast);
        } else {
            error(ctx, "mapjoin.no.smalltable");
        }
    }


    // Builds a hint with one double argument when a number is given; a malformed number is
    // reported as a lexer error.
    public void exitSelectivityHint(OdpsParser.SelectivityHintContext ctx) {
        try {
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


    // The MAPJOIN arguments are table identifiers, in written order.
    public void exitHintArgs(OdpsParser.HintArgsContext ctx) {
        SyntaxTreeNodeList<Identifier> ast = ast(ctx.hintArgName());
        setAst(ctx, ast);
    }


    public void exitHintArgName(OdpsParser.HintArgNameContext ctx) {
        setAst(ctx, ast(ctx.identifier()));
    }




    // Select items are kept in order; ast throws when none built.
    public void exitSelectList(OdpsParser.SelectListContext ctx) {
        SyntaxTreeNodeList<ColumnSpec> ast = ast(ctx.selectItem());
        setAst(ctx, ast);
    }


    // One alias makes an ordinary aliased column. Several aliases need a function call and give a
    // table-valued column spec; otherwise the first alias is used after an error.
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
                // Without an alias, a column whose name is not a plain identifier is turned into a
                // regex column.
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
        // A bare column reference keeps its table name and its name becomes the pattern.
        if (exp instanceof ColumnVariableFactor) {
            ColumnVariableFactor colVar = (ColumnVariableFactor) exp;
            if (isRegex(colVar.getName().name())) {
                exp = new RegexColumnExpression(exp.pt, colVar.getTableName(), colVar.getName());
            }
        } else if (exp instanceof FieldExpression) {
            // When a field of a column reference looks like a regex, the referenced column's name
            // is used as the table name of the regex column and the field as the pattern.
            FieldExpression fieldExp = (FieldExpression) exp;
            if (fieldExp.getOperand() instanceof ColumnVariableFactor
                && isRegex(fieldExp.getField().name)) {
                Identifier tableName = ((ColumnVariableFactor) fieldExp.getOperand()).getName();
                exp = new RegexColumnExpression(exp.pt, tableName, fieldExp.getField());
            }
        }
        return exp;
    }


    // For example, abc_1 is plain while a.* or (x|y) counts as a regex. Letters from other scripts
    // also count as plain, because Character.isLetterOrDigit accepts them.
    static boolean isRegex(String name) {
        // a column reference with anything but letters, digits or '_' is treated as a regex
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_') return true;
        }
        return false;
    }


    // t.* becomes a wildcard with table t; a bare * has no table.
    public void exitTableAllColumns(OdpsParser.TableAllColumnsContext ctx) {
        Identifier tableName = astOrNull(ctx.table);
        Expression ast = new WildCardColumnExpression(pt(ctx.start), tableName);
        setAst(ctx, ast);
    }


    // FROM-level hints are optional; handleQueryExpression replaces them with the SELECT hints
    // when the SELECT has any.
    public void exitFromClause(OdpsParser.FromClauseContext ctx) {
        TableExpression dataSource = ast(ctx.joinSource());

        SyntaxTreeNodeList<Hint> hint = astOrNull(ctx.hintClause());

        From ast = new From(pt(ctx.start), dataSource, hint);
        setAst(ctx, ast);
    }


    // Folds the join chain left to right: each right-hand part either applies a lateral view to
    // everything built so far or joins a new table to it. The TableNameRef class argument lets
    // code completion substitute a placeholder table when the first source is missing.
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
                    lv.setOperand(ast);
                    SyntaxTreeNodeList<Expression> conditions = astOrNull(joinRHS.joinOn);
                    if (null != conditions) {
                        if (conditions.size() > 1) {
                            error(conditions.get(1), "multiple.on.not.supported");
                        }

                        // Walks down through nested lateral views to the first non-lateral
                        // operand, remembering the last one passed. If that operand is a join
                        // still lacking a condition, the ON applies to it: the join's right side
                        // moves under the innermost lateral view and the lateral chain becomes the
                        // join's right side, e.g. a JOIN b LATERAL VIEW f ON c becomes a JOIN (b
                        // LATERAL VIEW f) ON c.
                        LateralView parent = lv;
                        TableExpression op = lv.getOperand();
                        while (op instanceof LateralView) {
                            parent = (LateralView) op;
                            op = ((LateralView) op).getOperand();
                        }

                        if (op instanceof Join && ((Join) op).getCondition() == null) {
                            Join join= (Join) op;
                            join.setCondition(conditions.get(0));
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

            // A join whose token has this one token type counts as implicit; such joins may not
            // carry ON, USING or NATURAL.
            boolean implicit = joinRHS.joinType != null && joinRHS.joinType.start.getType() == 358;
            boolean natural = joinRHS.natural != null;


            TableExpression rhs = ast(joinRHS.joinTable);

            JoinType joinType = getJoinType(joinRHS.joinType);
            ParseTreeInfo joinTokenPt = pt(joinRHS.joinType);

            // On the first join only, a table factor aliased inner followed by JOIN is read as an
            // INNER JOIN: the join position moves to the alias and the alias is dropped.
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

                    // An alias of left always draws a warning; right does so only when the joined
                    // table's text is join.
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
                // Only the first ON expression is used; extra ones are reported.
                if (conditions.size() > 1) {
                    error(conditions.get(1), "multiple.on.not.supported");
                }

                condition = conditions.get(0);
            }

            // An implicit join given an explicit condition is reported and from then on treated as
            // an explicit join.
            if (implicit && (condition != null || usingCols != null || natural)) {
                error(joinTokenPt, "implicit.join.with.explicit.condition");
                implicit = false;
            }


            UserDefinedJoin cj = null;
            // Collects the user-defined join's name, parameters, output aliases, properties and
            // sort columns.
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
                    // Without a table alias, one is generated from _UDJ_TBL_ALIAS_ and the current
                    // time, so it varies between runs.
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

                // Only plain INNER or already user-defined join types may carry a user-defined
                // join; other types are reported, and the join becomes USER_DEFINED anyway.
                if (joinType != JoinType.INNER
                    && joinType != JoinType.USER_DEFINED) {
                    error(cj, "userdefinedjoin.redu.specifier", joinType);
                }

                joinType = JoinType.USER_DEFINED;

                // specified $jointype for subcomponent
                if (ast instanceof Join) {
                    // When the left side is already a join, it and its inner joins are converted
                    // to use this user-defined join and marked as subsets, while this outer one is
                    // marked as not a subset.
                    convertUserDefined((Join) ast, cj);
                    cj.setIsSubset(false);
                }


                // Parameters and sort keys are split by which side's table they name, and only
                // non-empty results replace the originals.
                SyntaxTreeNodeList<Expression> params2 = resolveUserDefinedJoinParams(cj, ast, rhs);
                SyntaxTreeNodeList<OrderByExpression> columnList2 = resloveUserDefinedJoinSortKey(cj, ast, rhs);
                if (!params2.isEmpty()) {
                    cj.setParams(params2);
                }

                if (!columnList2.isEmpty()) {
                    cj.setColumnList(columnList2);
                }


            }

            // Each step wraps the chain so far as the left side, positioned at the whole join
            // source.
            ast = new Join(pt(ctx), ast, rhs,
                new JoinToken(joinTokenPt, joinType),
                implicit,
                condition, cj,
                natural,
                usingCols);
        }

        setAst(ctx, ast);
    }


    // Recursively turns an INNER join chain into user-defined joins. It stops at joins already
    // converted and reports and stops at other join types. Otherwise it sets a TreeExt.clone of t,
    // switches the join type, recurses into a join on the left, resolves parameters and sort keys
    // against this join's own sides, clears the aliases and marks the result as a subset.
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

        u.setAliases(null);
        u.setIsSubset(true);
    }


    // Keeps the parameters that name a column of the left or right table factor, matching the
    // qualifier case-sensitively against the factor's alias or, without one, its table name, and
    // records them per side. The first non-column or unqualified parameter is reported and ends
    // the scan with what was collected so far, and the per-side lists are then not appended. A
    // parameter matching both sides appears twice in the result.
    SyntaxTreeNodeList<Expression> resolveUserDefinedJoinParams(UserDefinedJoin cj, TableExpression lhs, TableExpression rhs) {
        SyntaxTreeNodeList<Expression> param = new SyntaxTreeNodeList<>();

        if (cj.getParams() != null) {
            SyntaxTreeNodeList<Expression> leftParams = null;
            SyntaxTreeNodeList<Expression> rightParams = null;

            for (Expression e : cj.getParams()) {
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
                    // A factor without an alias is matched by the last part of its table name,
                    // e.g. p.t matches a parameter qualified t.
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


    // Same matching as the parameters, applied to the sort entries of the user-defined join.
    // Entries are cast to column references, and an unqualified one matches neither side.
    SyntaxTreeNodeList<OrderByExpression> resloveUserDefinedJoinSortKey(UserDefinedJoin cj, TableExpression lhs, TableExpression rhs) {
        SyntaxTreeNodeList<OrderByExpression> columnList = new SyntaxTreeNodeList<>();

        if (cj.getColumnList() != null && !cj.getColumnList().isEmpty()) {
            SyntaxTreeNodeList<OrderByExpression> leftSortByList = null;
            SyntaxTreeNodeList<OrderByExpression> rightSortByList = null;

            for (OrderByExpression orderByExpression : cj.getColumnList()) {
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


    // Maps the first token of the join keyword to a JoinType by its token type. One type splits
    // into LEFT SEMI, LEFT ANTI (both 2.0-only features) and LEFT OUTER depending on the semi and
    // anti markers. The type reported as CROSS JOIN abandons the node, and several types map to
    // INNER. An unexpected type leaves null, with an assertion failure when assertions are
    // enabled.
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


    // UNIQUEJOIN is reported as unsupported and gets no node.
    public void exitUniqueJoinSource(OdpsParser.UniqueJoinSourceContext ctx) {
        unsupported(ctx, "UNIQUEJOIN");
    }


    // Takes whichever table source alternative built, in the listed order.
    public void exitFromSource(OdpsParser.FromSourceContext ctx) {
        TableExpression ast = ast(ctx.t, ctx.sq, ctx.vt, ctx.tv, ctx.tf, ctx.js);
        setAst(ctx, ast);
    }


    // The operand is left null here and set by exitJoinSource when the view is chained onto a
    // source; OUTER is a flag.
    @Override
    public void exitLateralView(OdpsParser.LateralViewContext ctx) {
        FunctionCall tableFunctionCall = (FunctionCall) ast(ctx.function());
        Identifier tableAlias = ast(ctx.tableAlias().identifier());
        SyntaxTreeNodeList<Identifier> columnsAliases = ast(ctx.identifier());
        LateralView lateralView = new LateralView(pt(ctx), null, tableFunctionCall, tableAlias, columnsAliases, ctx.outer != null);
        setAst(ctx, lateralView);
    }


    // The false flag marks WHERE, while HAVING builds its Filter with true.
    public void exitWhereClause(OdpsParser.WhereClauseContext ctx) {
        Expression condition = ast(ctx.expression());
        Filter ast = new Filter(pt(ctx), condition, false);
        setAst(ctx, ast);
    }


    // Both forms store a list, a single expression being wrapped into a one-element list, so every
    // grouping-sets entry is a list.
    @Override
    public void exitGroupingSetExpression(OdpsParser.GroupingSetExpressionContext ctx) {
        if (ctx.groupingSetExpressionMultiple() != null) {
            setAst(ctx, ast(ctx.groupingSetExpressionMultiple()));
        }

        if (ctx.groupingExpressionSingle() != null) {
            setAst(ctx, ast(ctx.groupingExpressionSingle()));
        }
    }


    // Empty parentheses give an empty list, which keeps () as its own grouping set.
    @Override
    public void exitGroupingSetExpressionMultiple(OdpsParser.GroupingSetExpressionMultipleContext ctx) {
        List<OdpsParser.ExpressionContext> expression = ctx.expression();

        SyntaxTreeNodeList<Expression> expressions;

        if (expression.isEmpty()) {
            expressions = new SyntaxTreeNodeList<>();
        } else {
            expressions = ast(expression);
        }


        setAst(ctx, expressions);
    }


    // A lone expression becomes a one-element list.
    @Override
    public void exitGroupingExpressionSingle(OdpsParser.GroupingExpressionSingleContext ctx) {
        Expression exp = ast(ctx.expression());
        setAst(ctx, new SyntaxTreeNodeList<>(new Expression[]{exp}));
    }


    // Determines the grouping kind from the cube, rollup and sets markers, each a 2.0-only
    // feature; sets is checked last, so it wins. A CUBE or ROLLUP expression form applies only
    // when no other kind and no plain keys were given, and then supplies the keys; extra such
    // expressions are reported. Keys are required. Any grouping kind also sets
    // odps.sql.has.groupingsets in the context properties.
    @Override
    public void exitGroupByClause(OdpsParser.GroupByClauseContext ctx) {
        GroupByClause.GroupingSetsType groupingSetsType = GroupByClause.GroupingSetsType.NONE;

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

        if (ctx.gpexp != null && !ctx.gpexp.isEmpty()) {
            if (ctx.gpexp.size() > 1) {
                error((ParserRuleContext) ctx.gpexp.get(1), "group.by.groupingsets.expression");
            }
            OdpsParser.ExpressionTypeGroupingSetContext expressionTypeGroupingSetContext =
                ctx.gpexp.get(0);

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

        if (groupKeys == null) {
            throw new MissingAstPartException();
        }

        // The cube key limit comes from odps.sql.groupingsets.cube.count.max, default 13, and is
        // capped at 20 below.
        int maxCubeCount =
            Integer.parseInt(context.getCompileCommand().getProperty(
                "odps.sql.groupingsets.cube.count.max", "13"));

        if (maxCubeCount > 20) {
            maxCubeCount = 20;
        }
        if (groupingSetsType == GroupByClause.GroupingSetsType.CUBE && groupKeys.size() > maxCubeCount) {
            // groupKeys.get(maxCubeCount) is the first key beyond the limit, e.g. with the default
            // of 13 a 14-key cube reports at its 14th key, index 13.
            error(groupKeys.get(maxCubeCount), "group.by.groupingsets.maxgroupkeys", maxCubeCount);
        }

        GroupByClause ast = null;

        // Only the sets kind carries explicit grouping sets; the others are derived from the keys
        // and kind.
        if (groupingSetsType != GroupByClause.GroupingSetsType.SETS) {
            ast = new GroupByClause(pt(ctx.start), groupKeys, groupingSetsType);
        } else {
            ast = new GroupByClause(pt(ctx.start), groupKeys, groupingSets);
        }

        if (groupingSetsType != GroupByClause.GroupingSetsType.NONE) {
            context.getProperties().setProperty("odps.sql.has.groupingsets", Boolean.TRUE.toString());
        }

        setAst(ctx, ast);
    }


  // HAVING is a Filter flagged true.
  public void exitHavingClause(OdpsParser.HavingClauseContext ctx) {
    Expression condition = ast(ctx.havingCondition());
    Filter ast = new Filter(pt(ctx), condition, true);
    setAst(ctx, ast);
  }


  // Forwards the HAVING condition expression.
  public void exitHavingCondition(OdpsParser.HavingConditionContext ctx) {
    Expression ast = ast(ctx.expression());
    setAst(ctx, ast);
  }


  // Accepts either the parenthesised or the bare column list, whichever was written; SORT BY and
  // CLUSTER BY below do the same.
  public void exitDistributeByClause(OdpsParser.DistributeByClauseContext ctx) {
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


  // Forwards the order list inside the parentheses.
  public void exitColumnRefOrderInParenthese(OdpsParser.ColumnRefOrderInParentheseContext ctx) {
    setAst(ctx, ast(ctx.columnRefOrderNotInParenthese()));
  }


  // Sort entries are kept in written order.
  public void exitColumnRefOrderNotInParenthese(OdpsParser.ColumnRefOrderNotInParentheseContext ctx) {
    SyntaxTreeNodeList<OrderByExpression> ast = ast(ctx.columnRefOrder());
    setAst(ctx, ast);
  }


  // Same NULLS FIRST/LAST handling as exitColumnNameOrder, but the sort key can be any expression.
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


  // The false flag differs from window ORDER BY, which exitWindow_specification builds with true.
  public void exitOrderByClause(OdpsParser.OrderByClauseContext ctx) {
    SyntaxTreeNodeList<OrderByExpression> exps = ast(ctx.exp);
    OrderByClause ast = new OrderByClause(pt(ctx), exps, false);
    setAst(ctx, ast);
  }


  // The limit expression is required and OFFSET is optional.
  public void exitLimitClause(OdpsParser.LimitClauseContext ctx) {
    LimitClause ast = new LimitClause(pt(ctx.start), ast(ctx.exp), astOrNull(ctx.offset));
    setAst(ctx, ast);
  }


  // The alias comes from the alias child or, failing that, from the extra child; column aliases
  // and TABLESAMPLE are optional.
  public void exitTableSource(OdpsParser.TableSourceContext ctx) {
    Identifier alias = astOrNull(ctx.alias);
    if (alias == null) {
      alias = astOrNull(ctx.extra);
    }
    SyntaxTreeNodeList<Identifier> cols = astOrNull(ctx.col);
    TableFactor ast = new TableFactor(pt(ctx.start), ast(ctx.tableName()), alias,
                                      cols, astOrNull(ctx.ts));
    setAst(ctx, ast);
  }


  // Lets certain keywords serve as table aliases by turning their text into an identifier.
  public void exitAvailableSql11KeywordsForOdpsTableAlias(OdpsParser.AvailableSql11KeywordsForOdpsTableAliasContext ctx) {
    setAst(ctx, new Identifier(pt(ctx), ctx.getText()));
  }


  // Only records whether a bucket or a split sample was written; the sample values themselves are
  // not kept.
  public void exitTableSample(OdpsParser.TableSampleContext ctx) {
    TableSampleExp ast = new TableSampleExp(pt(ctx),
            ctx.tableBucketSample() != null, ctx.splitSample() != null);
    setAst(ctx, ast);
  }


  // A VALUES table in FROM needs its table name and column names; it also marks a 2.0-only
  // feature.
  public void exitVirtualTableSource(OdpsParser.VirtualTableSourceContext ctx) {
    context.getCompileCommand().setCompiling2dot0OnlyFeature();
    ValuesTable values = ast(ctx.values);
    Identifier tableName = ast(ctx.tableDecl.table);
    SyntaxTreeNodeList<Identifier> cols = ast(ctx.tableDecl.col);
    ValuesTable ast = new ValuesTable(pt(ctx), values.getValues(), tableName, cols);
    setAst(ctx, ast);
  }


  // Aliases named left or right are reported as SQL keywords, yet still used.
  public void exitTableVariableSource(OdpsParser.TableVariableSourceContext ctx) {
    TableNameWithCols alias = astOrNull(ctx.alias);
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


  // The alias is a raw token turned into an identifier, without the backtick or macro handling of
  // handleIdentifier.
  public void exitTableFunctionSource(OdpsParser.TableFunctionSourceContext ctx) {
    Identifier alias = null;
    if (ctx.alias != null) {
      alias = new Identifier(pt(ctx.alias), ctx.alias.getText());
    }
    TableFunctionRef tableFunctionRef = new TableFunctionRef(pt(ctx), ast(ctx.fun));
    TableFactor ast = new TableFactor(tableFunctionRef.pt, tableFunctionRef, alias);
    setAst(ctx, ast);
  }


  // Partitioned table functions are reported as unsupported.
  public void exitPartitionedTableFunction(OdpsParser.PartitionedTableFunctionContext ctx) {
    unsupported(ctx, "partitioned table source");
  }


  // Carrier node pairing an alias with its optional column aliases; exitTableAliasWithCols builds
  // it and the variable and subquery sources unpack it.
  private static class TableNameWithCols extends SyntaxTreeNode {
    Identifier table;
    SyntaxTreeNodeList<Identifier> cols; // optional

    TableNameWithCols(Identifier tableName, SyntaxTreeNodeList<Identifier> cols) {
      super(tableName.pt);
      this.table = tableName;
      this.cols = cols;
    }
  }


  // The table alias is required and the column list optional.
  public void exitTableAliasWithCols(OdpsParser.TableAliasWithColsContext ctx) {
    Identifier alias = ast(ctx.table);
    SyntaxTreeNodeList<Identifier> cols = astOrNull(ctx.col);
    setAst(ctx, new TableNameWithCols(alias, cols));
  }


  // Subqueries require an alias, and its columns become column aliases of the factor.
  public void exitSubQuerySource(OdpsParser.SubQuerySourceContext ctx) {
    TableNameWithCols alias = ast(ctx.alias);
    SubQuery subQuery = ast(ctx.subQuery);
    TableFactor ast = new TableFactor(subQuery.pt, subQuery, alias.table, alias.cols, null);
    setAst(ctx, ast);
  }


  // The name is positioned at the project when one is given, else at the table.
  public void exitTableName(OdpsParser.TableNameContext ctx) {
    Identifier project = astOrNull(ctx.db);
    Identifier table = ast(ctx.tab);
    QualifiedName fullTableName = new QualifiedName(project != null ? project.pt : table.pt,
                                                    project, table);
    setAst(ctx, new TableNameRef(fullTableName));
  }


  // The variable is built from the rule's start token alone.
  public void exitVariableName(OdpsParser.VariableNameContext ctx) {
    Variable ast = new Variable(pt(ctx.start));
    setAst(ctx, ast);
  }


  // An expression is its logical expression.
  public void exitExpression(OdpsParser.ExpressionContext ctx) {
    setAst(ctx, ast(ctx.logicalExpression()));
  }


  // A single operand passes through; otherwise the operator token's type picks AND or OR, and the
  // binary node takes the left operand's position.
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


  // A single operand passes through; a NOT either folds into the operand or wraps it.
  public void exitNotExpression(OdpsParser.NotExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      ast = ast(ctx.operand);
      // fold NOT into a following EXISTS or IN subquery by inverting it, otherwise wrap in a unary NOT
      if (ast instanceof ExistsExpression) {
        ExistsExpression exists = (ExistsExpression) ast;
        // Toggling rather than setting means NOT NOT EXISTS cancels out.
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


  // Handles IN, BETWEEN and binary comparisons. IN with a subquery builds InSubQuery carrying the
  // negation; IN with a list builds InExpression, wrapped in NOT when negated.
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
        // BETWEEN expands to lhs >= min AND lhs <= max, with lhs passed through TreeExt.clone for
        // the upper bound; NOT BETWEEN wraps the whole conjunction, e.g. x BETWEEN 1 AND 5 becomes
        // x >= 1 AND x <= 5.
        Expression rhs = ast(ctx.between.min);
        Operator op = new Operator(pt(ctx.between.KW_BETWEEN()), OperatorType.GE);
        Expression lowerBound = new BinaryExpression(lhs.pt, lhs, rhs, op);
        rhs = ast(ctx.between.max);
        op = new Operator(pt(ctx.between.KW_BETWEEN()), OperatorType.LE);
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
        // The comparison operator comes from the op token's type; an unknown type fails the
        // assertion when assertions are enabled.
        boolean not = ctx.not != null;
        Expression rhs = ast(ctx.rhs);
        OperatorType opType = null;
        switch (ctx.op.getType()) {
        case 8:
          opType = OperatorType.LIKE;
          break;
        case 22:
          opType = OperatorType.EQUAL_NS;
          // Flipping not means this operator alone yields a negated null-safe equality, and
          // combined with an explicit NOT the two negations cancel.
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
        // The operator is positioned at the whole comparison, while the binary node takes the left
        // operand's position.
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


  // Wraps the inner expression list in a new list node.
  public void exitExpressionsInParenthese(OdpsParser.ExpressionsInParentheseContext ctx) {
    SyntaxTreeNodeList<Expression> exps = ast(ctx.expressionsNotInParenthese());
    SyntaxTreeNodeList<Expression> ast = new SyntaxTreeNodeList<Expression>(exps);
    setAst(ctx, ast);
  }


  // Every expression is required; ast throws for one that did not build.
  public void exitExpressionsNotInParenthese(OdpsParser.ExpressionsNotInParentheseContext ctx) {
    SyntaxTreeNodeList<Expression> ast = new SyntaxTreeNodeList<Expression>();
    for (OdpsParser.ExpressionContext expCtx : ctx.expression()) {
      ast.add(ast(expCtx));
    }
    setAst(ctx, ast);
  }


  // A subquery wraps its table expression.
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
      // A concatenation appends to an existing builtin CONCAT on its left, so a || b || c becomes
      // one CONCAT(a, b, c) rather than nested calls; anything else becomes a new builtin CONCAT
      // of both sides.
      SyntaxTreeNode expression = ast(ctx.lhs);
      if (expression instanceof FunctionCall) {
        FunctionCall call = (FunctionCall) expression;
        if (TreeExt.requireBuiltIn(call)) {
          if (call.getName().getName().name.equals("CONCAT")) {
            // The existing call node is reused and its argument list extended in place.
            call.getArguments().add(ast(ctx.rhs));
            ast = call;
          }
        }
      }
      if (ast == null) {
        // f1 || f2 => concat(f1, f2)
        ast = function(ctx, "CONCAT", ast(ctx.lhs), ast(ctx.rhs));
      }
    } else {
      // Other operators map by token type to arithmetic or bitwise operators, positioned at the
      // operator token.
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


  // IS [NOT] NULL builds IsNull with the negation flag.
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


  // A single operand passes through. A missing operator token abandons the node; otherwise the
  // token type picks unary plus, negation or bitwise NOT.
  public void exitUnaryPrefixExpression(OdpsParser.UnaryPrefixExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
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


  // Array dimensions are counted from the arr brackets, e.g. Foo[][] gives 2.
  public void exitClassNameOrArrayDecl(OdpsParser.ClassNameOrArrayDeclContext ctx) {
    UdtTypeNameRef ref = new UdtTypeNameRef(ast(ctx.classNameWithPackage()),
        ctx.arr.size());
    setAst(ctx, new UdtTypeDeclaration(pt(ctx), ref));
  }


  // a.b on a column a with no table is read as column b of table a; other operands build a
  // FieldExpression. A method call builds a UDT call with optional arguments and type arguments,
  // and brackets build an INDEX operation.
  public void exitFieldExpression(OdpsParser.FieldExpressionContext ctx) {
    Expression ast;
    if (ctx.exp != null) {
      ast = ast(ctx.exp);
    } else {
      Expression operand = ast(ctx.operand);
      if (ctx.member != null) {
        Identifier field = ast(ctx.member.field);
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
        Expression index = ast(ctx.index);
        Operator op = new Operator(pt(ctx.ls), OperatorType.INDEX);
        ast = new BinaryExpression(pt(ctx), operand, index, op);
      }
    }
    setAst(ctx, ast);
  }


  // For arrays, explicit lengths give one dimension per length; with neither lengths nor elements
  // a single zero length is used, count 1; an element list builds an initialised array with final
  // count argument 0. Without brackets, constructor arguments are optional.
  public void exitNewExpression(OdpsParser.NewExpressionContext ctx) {
    UdtTypeNameRef udtName = (UdtTypeNameRef) ast(ctx.classNameWithPackage());
    if (ctx.arr != null && !ctx.arr.isEmpty()) {
      udtName = new UdtTypeNameRef(udtName, ctx.arr.size());
      SyntaxTreeNodeList<Expression> elems = astOrNull(ctx.elem);
      SyntaxTreeNodeList<Expression> len = astOrNull(ctx.len);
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


  // Package parts and type arguments are optional; the class name is required.
  public void exitClassNameWithPackage(OdpsParser.ClassNameWithPackageContext ctx) {
    SyntaxTreeNodeList<Identifier> packages = astOrNull(ctx.packages);
    SyntaxTreeNodeList<UdtTypeDeclaration> typeArgs = astOrNull(ctx.types);
    Identifier className = ast(ctx.className);
    setAst(ctx, new UdtTypeNameRef(pt(ctx), packages, className, typeArgs));
  }


  // Forwards the list of class names.
  public void exitClassNameList(OdpsParser.ClassNameListContext ctx) {
    setAst(ctx, ast(ctx.cn));
  }


  public void exitExistsExpression(OdpsParser.ExistsExpressionContext ctx) {
    // created un-negated; a preceding NOT is folded in by exitNotExpression
    ExistsExpression ast = new ExistsExpression(pt(ctx), ast(ctx.query), false);
    setAst(ctx, ast);
  }


  // A scalar subquery wraps the subquery node.
  public void exitScalarSubQueryExpression(OdpsParser.ScalarSubQueryExpressionContext ctx) {
    ScalarSubQuery ast = new ScalarSubQuery(pt(ctx), ast(ctx.subQuery));
    setAst(ctx, ast);
  }


  // NULL builds a Null literal; otherwise the first alternative that built is used, in the listed
  // order.
  public void exitAtomExpression(OdpsParser.AtomExpressionContext ctx) {
    Expression ast;
    if (ctx.KW_NULL() != null) {
      ast = new Null(pt(ctx.start));
    } else {
      ast = ast(ctx.con, ctx.caseExp, ctx.whenExp, ctx.castExp, ctx.fun, ctx.col, ctx.exp, ctx.var,
                ctx.varFun, ctx.newExp, ctx.exists, ctx.subQuery);
    }
    setAst(ctx, ast);
  }


  // An argument that built nothing gives no node; exitFunction skips wildcard arguments before
  // reading it.
  public void exitFunctionArgument(OdpsParser.FunctionArgumentContext ctx) {
    setAst(ctx, astOrNull(ctx.f, ctx.s, ctx.l));
  }


  // The select expression's node, or null for a wildcard entry.
  public void exitSelectExpression(OdpsParser.SelectExpressionContext ctx) {
    setAst(ctx, astOrNull(ctx.exp));
  }


  // Simple CASE with a value operand. WHEN and THEN lists are built through toAstList, which
  // requires every entry, so the two lists stay position-aligned; ELSE is optional.
  public void exitCaseExpression(OdpsParser.CaseExpressionContext ctx) {
    Expression valueExp = ast(ctx.caseExp);
    SyntaxTreeNodeList<Expression> conditions = toAstList(ctx.whenExp);
    SyntaxTreeNodeList<Expression> results = toAstList(ctx.thenExp);
    Expression elseResult = astOrNull(ctx.elseExp);

    CaseWhen ast = new CaseWhen(pt(ctx.start), valueExp, conditions, results, elseResult);

    setAst(ctx, ast);
  }


  // Searched CASE: the same lists, with no value operand.
  public void exitWhenExpression(OdpsParser.WhenExpressionContext ctx) {
    SyntaxTreeNodeList<Expression> conditions = toAstList(ctx.whenExp);
    SyntaxTreeNodeList<Expression> results = toAstList(ctx.thenExp);
    Expression elseResult = astOrNull(ctx.elseExp);

    CaseWhen ast = new CaseWhen(pt(ctx.start), null, conditions, results, elseResult);

    setAst(ctx, ast);
  }


  // CAST needs both the operand and the target type.
  @Override
  public void exitCastExpression(OdpsParser.CastExpressionContext ctx) {
    Expression exp    = ast(ctx.exp);
    TypeDeclaration targetType = ast(ctx.typeDecl);

    CastFunction ast = new CastFunction(pt(ctx.start), exp, targetType);
    setAst(ctx, ast);
  }


  // Identifiers of all three kinds go through handleIdentifier.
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


  // Strips enclosing backticks and turns doubled backticks into one, e.g. `a``b` gives a`b, then
  // replaces ${name} macros when any are defined. An empty result, such as from ``, is reported
  // but still built.
  Identifier handleIdentifier(ParserRuleContext ctx) {
    String name = ctx.getText();

    if(name.startsWith("`")) {
      name = name.substring(1, name.length() - 1).replace("``", "`");
    }

    if(macros != null && macros.isEmpty() == false) {
      name = replaceMacros(name).toString();
    }

    if(name.length() == 0) {
      error(ctx, "empty.identifier");
    }

    return new Identifier(pt(ctx), name);
  }


  // Parameter definitions in written order.
  @Override
  public void exitFunctionParameters(OdpsParser.FunctionParametersContext ctx) {
    SyntaxTreeNodeList<ParameterDefinition> ast = ast(ctx.param);
    setAst(ctx, ast);
  }


  // The default value and the comment are optional.
  @Override
  public void exitParameterDefinition(OdpsParser.ParameterDefinitionContext ctx) {
    Variable            var     = ast(ctx.var);
    TypeDeclaration            decl    = ast(ctx.decl);
    Expression          defValue= astOrNull(ctx.init);
    StringLiteral           comment = astOrNull(ctx.comment);

    ParameterDefinition ast = new ParameterDefinition(var, decl, defValue, comment);
    setAst(ctx, ast);
  }


  // A single type passes through; otherwise the column list becomes a table type.
  @Override
  public void exitTypeDeclaration(OdpsParser.TypeDeclarationContext ctx) {
    TypeDeclaration ast;

    if(ctx.singleType != null) {
      ast = ast(ctx.singleType);
    } else {
      assert ctx.columnsType != null;
      SyntaxTreeNodeList<NameType> columnsType = ast(ctx.columnsType);
      ast = new TableTypeDeclaration(pt(ctx.start), columnsType);
    }

    setAst(ctx, ast);
  }


  // Without a single or function type, a table type is built from optional columns and an optional
  // var-size part.
  @Override
  public void exitParameterTypeDeclaration(OdpsParser.ParameterTypeDeclarationContext ctx) {
    TypeDeclaration ast;

    if(ctx.singleType != null || ctx.funType != null) {
      ast = ast(ctx.singleType, ctx.funType);
    } else {
      SyntaxTreeNodeList<NameType> columnsType = astOrNull(ctx.columnsType);
      TypeDeclaration td = astOrNull(ctx.var);
      ast = new TableTypeDeclaration(pt(ctx.start), columnsType, td);
    }

    setAst(ctx, ast);
  }


  // Parameter types are optional, so a function taking nothing has a null list.
  @Override
  public void exitFunctionTypeDeclaration(OdpsParser.FunctionTypeDeclarationContext ctx) {
    SyntaxTreeNodeList<TypeDeclaration> paramTypes = astOrNull(ctx.argType);
    TypeDeclaration returnType = ast(ctx.ret);
    setAst(ctx, new FunctionTypeDeclaration( pt(ctx), paramTypes, returnType));
  }


  // Null when no parameter type built.
  @Override
  public void exitParameterTypeDeclarationList(OdpsParser.ParameterTypeDeclarationListContext ctx) {
    setAst(ctx, astOrNull(ctx.parameterTypeDeclaration()));
  }


  // Arguments are optional.
  @Override
  public void exitVariableCall(OdpsParser.VariableCallContext ctx) {
    Variable var = ast(ctx.variableName());
    SyntaxTreeNodeList<Expression> params = astOrNull(ctx.expressionList());
    setAst(ctx, new VariableCall(pt(ctx), var, params));
  }


  // The project qualifier is optional.
  @Override
  public void exitFunNameRef(OdpsParser.FunNameRefContext ctx) {
    Identifier projectName = astOrNull(ctx.db);
    Identifier funName = ast(ctx.fn);
    setAst(ctx, new FunctionNameReference(pt(ctx), new QualifiedName(pt(ctx), projectName, funName)));

  }


  // Lambdas become function definitions through getFunDef.
  @Override
  public void exitLambdaExpression(OdpsParser.LambdaExpressionContext ctx) {
    SyntaxTreeNodeList<ParameterDefinition> params = astOrNull(ctx.p);

    ParseTreeInfo pt = pt(ctx);

    Variable ret = astOrNull(ctx.retvar);
    TypeDeclaration retType = astOrNull(ctx.retType);
    CompoundStatement c = astOrNull(ctx.c);
    Expression e = astOrNull(ctx.q, ctx.e);

    // The name is lamda followed by the context's identity hash code; a query body is preferred
    // over an expression body.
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


  // The parameter type is optional and there is no default or comment.
  @Override
  public void exitLambdaParameter(OdpsParser.LambdaParameterContext ctx) {

    ParameterDefinition p = new ParameterDefinition(ast(ctx.v), astOrNull(ctx.p), null, null);

    setAst(ctx, p);
  }


  // A var-size parameter is its inner type.
  @Override
  public void exitVarSizeParam(OdpsParser.VarSizeParamContext ctx) {
    setAst(ctx, ast(ctx.any));
  }


  // Column parameters in written order.
  @Override
  public void exitParameterColumnNameTypeList(OdpsParser.ParameterColumnNameTypeListContext ctx) {
    SyntaxTreeNodeList<NameType> ast = ast(ctx.parameterColumnNameType());
    setAst(ctx, ast);

  }


  // Nullability and default are the first ones written among the constraints.
  @Override
  public void exitParameterColumnNameType(OdpsParser.ParameterColumnNameTypeContext ctx) {
    Identifier name = ast(ctx.colName);
    TypeDeclaration type = ast(ctx.t);
    StringLiteral comment = astOfComment(ctx.comment);
    NameType ast = new NameType(name, type, comment, nullableSpec(ctx.n), defaultValue(ctx.n));
    setAst(ctx, ast);
  }


  // Without an explicit type, ANY is used.
  @Override
  public void exitAnyType(OdpsParser.AnyTypeContext ctx) {
    TypeDeclaration td = astOrNull(ctx.t);
    if (td == null) {
      td = new PrimitiveTypeDeclaration(pt(ctx), AnyType.ANY);
    }
    setAst(ctx, td);
  }


  // Column definitions in written order; ast throws when none built.
  @Override
  public void exitColumnNameTypeList(OdpsParser.ColumnNameTypeListContext ctx) {
    SyntaxTreeNodeList<NameType> ast = ast(ctx.columnNameType());
    setAst(ctx, ast);
  }


  // Same as parameter columns: comment through astOfComment, first nullability and default.
  @Override
  public void exitColumnNameType(OdpsParser.ColumnNameTypeContext ctx) {
    Identifier name = ast(ctx.colName);
    TypeDeclaration type = ast(ctx.t);
    StringLiteral comment = astOfComment(ctx.comment);
    NameType ast = new NameType(name, type, comment, nullableSpec(ctx.n), defaultValue(ctx.n));

    setAst(ctx, ast);
  }


  // Struct fields keep their comment directly, not through astOfComment.
  @Override
  public void exitColumnNameColonType(OdpsParser.ColumnNameColonTypeContext ctx) {
    Identifier name = ast(ctx.n);
    TypeDeclaration typeDecl = ast(ctx.t);
    StringLiteral comment = astOrNull(ctx.c);

    FieldDeclaration ast = new FieldDeclaration(pt(ctx), name, typeDecl, comment);
    setAst(ctx, ast);
  }


  // A column type is its inner type.
  @Override
  public void exitColType(OdpsParser.ColTypeContext ctx) {
    setAst(ctx, ast(ctx.t));
  }


  // Union types are reported and replaced by an ErrorTypeDeclaration, so the enclosing declaration
  // still has a node.
  @Override
  public void exitType(OdpsParser.TypeContext ctx) {

    if (ctx.ut != null) {
      unsupported(ctx, "union type");
      ErrorTypeDeclaration ast = new ErrorTypeDeclaration(pt(ctx));
      setAst(ctx, ast);
    } else {
      setAst(ctx, ast(ctx.pt, ctx.lt, ctx.mt, ctx.st));
    }
  }


  // Either a primitive type or a class name.
  @Override
  public void exitPrimitiveTypeOrUdt(OdpsParser.PrimitiveTypeOrUdtContext ctx) {
    setAst(ctx, ast(ctx.t, ctx.cn));
  }


  // Either a builtin type or a class name.
  @Override
  public void exitBuiltinTypeOrUdt(OdpsParser.BuiltinTypeOrUdtContext ctx) {
    setAst(ctx, ast(ctx.t, ctx.cn));
  }


  // Maps the type keyword's token type to a type. DECIMAL keeps an optional precision and, only
  // with a precision, a scale. VARCHAR and CHAR take a length. Unlisted keywords are reported and
  // get an ErrorTypeDeclaration.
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
        // Under legacy types INT is read as BIGINT.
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
        BigintLiteral precision = null, scale = null;
        if(ctx.prec != null) {
          precision = getBigint(ctx.prec);
          if(ctx.scale != null) {
            scale = getBigint(ctx.scale);
          }
        }
        // A scale without a precision is dropped.
        ast = new DecimalTypeDeclaration(pt(ctx), precision, precision != null ? scale : null);
        break;
      }


      case 92: // VARCHAR
        ast = new VarCharTypeDeclaration(pt(ctx), getBigint(ctx.length));
        break;
      case 91: // CHAR
        ast = new CharTypeDeclaration(pt(ctx), getBigint(ctx.length));
        break;
      default:
        unsupported(ctx, "primitive type " + ctx.getText());
        ErrorTypeDeclaration errAst = new ErrorTypeDeclaration(pt(ctx));
        setAst(ctx, errAst);
        return;
    }

    // Only the simple types reach here with ast still null and get a PrimitiveTypeDeclaration.
    if(ast == null) {
      ast = new PrimitiveTypeDeclaration(pt(ctx.start), type);
    }

    setAst(ctx, ast);
  }


  // Arrays need an element type.
  @Override
  public void exitListType(OdpsParser.ListTypeContext ctx) {
    TypeDeclaration elementTypeDecl = ast(ctx.elemType);
    ArrayTypeDeclaration ast = new ArrayTypeDeclaration(pt(ctx), elementTypeDecl);
    setAst(ctx, ast);
  }


  // Maps need both key and value types.
  @Override
  public void exitMapType(OdpsParser.MapTypeContext ctx) {
    TypeDeclaration keyTypeDecl = ast(ctx.left);
    TypeDeclaration valueTypeDecl = ast(ctx.right);

    MapTypeDeclaration ast = new MapTypeDeclaration(pt(ctx), keyTypeDecl, valueTypeDecl);
    setAst(ctx, ast);
  }


  // Struct fields in written order.
  @Override
  public void exitStructType(OdpsParser.StructTypeContext ctx) {
    SyntaxTreeNodeList<FieldDeclaration> fields = ast(ctx.tl);

    StructTypeDeclaration ast = new StructTypeDeclaration(pt(ctx), fields);
    setAst(ctx, ast);
  }


  // Fields in written order; ast throws when none built.
  @Override
  public void exitColumnNameColonTypeList(OdpsParser.ColumnNameColonTypeListContext ctx) {
    SyntaxTreeNodeList<FieldDeclaration> fields = ast(ctx.t);
    setAst(ctx, fields);
  }


  // Builds a call to a builtin function by name and flags it through TreeExt as requiring the
  // builtin. Used for || concatenation, CURRENT_DATE and the builtin function structures.
  private FunctionCall function(ParserRuleContext ctx, String name, Expression... args) {
    FunctionCall fun = new FunctionCall(pt(ctx), new QualifiedName(pt(ctx), name),
        new SyntaxTreeNodeList<Expression>(args), false, false);
    TreeExt.setRequireBuiltIn(fun);
    return fun;
  }


  // Either a one-argument builtin named by the u token, or SUBSTRING with a start and an optional
  // end, both parsed as BIGINT literals.
  @Override
  public void exitBuiltinFunctionStructure(OdpsParser.BuiltinFunctionStructureContext ctx) {
    FunctionCall fun = null;
    if (ctx.u != null) {
      fun = function(ctx, ctx.u.getText(), ast(ctx.arg));
    }
    if (ctx.st != null) {
      fun = function(ctx, "SUBSTRING", ast(ctx.arg), getBigint(ctx.st));
      if (ctx.end != null) {
        fun.getArguments().add(getBigint(ctx.end));
      }
    }

    assert fun != null;
    setAst(ctx, fun);
  }


  // A builtin structure passes through. Otherwise wildcard arguments are dropped after an error,
  // star and DISTINCT become flags, and an OVER clause turns the call into a window function call.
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
        ast = new WindowFunctionCall(name.pt, name, distinct, star, paramExps, winSpec);
      }

      setAst(ctx, ast);
    }
  }


  // Names without an id child use the whole text as a single-part name.
  @Override
  public void exitFunctionName(OdpsParser.FunctionNameContext ctx) {
    QualifiedName functionName;
    if(ctx.id != null) {
      functionName = ast(ctx.id);
    } else {
      functionName = new QualifiedName(pt(ctx), ctx.getText());
    }
    setAst(ctx, functionName);
  }


  // Records through TreeExt whether a dot was written.
  @Override
  public void exitFunctionIdentifier(OdpsParser.FunctionIdentifierContext ctx) {
    Identifier db = astOrNull(ctx.db);
    Identifier fn = ast(ctx.fn);

    QualifiedName ast = new QualifiedName(pt(ctx), db, fn);
    if(ctx.DOT() != null) {
      TreeExt.setUsingDot(ast);
    }
    setAst(ctx, ast);
  }


  // WINDOW definitions in written order.
  @Override
  public void exitWindow_clause(OdpsParser.Window_clauseContext ctx) {
    SyntaxTreeNodeList<WindowAsClause> windows = ast(ctx.winDef);

    setAst(ctx, new WindowClause(pt(ctx), windows));
  }


  // A named window needs both its name and its specification.
  @Override
  public void exitWindow_defn(OdpsParser.Window_defnContext ctx) {

    setAst(ctx, new WindowAsClause(pt(ctx), ast(ctx.name), ast(ctx.spec)));
  }


  // PARTITION BY and ORDER BY map directly. CLUSTER BY supplies both, with ascending order per
  // column; otherwise DISTRIBUTE BY partitions and SORT BY orders. Window order clauses are built
  // with true, and the frame is optional.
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
        orderBy = orderBy == null ? null : new OrderByClause(orderBy.pt, orderBy.getColumns(), true);
      } else {
        // CLUSTER BY partitions and orders by the same columns
        if(ctx.p.c != null) {
          ClusterByClause cluster = ast(ctx.p.c);
          partitionBy = new PartitionByClause(cluster.pt, cluster.getColumns());
          SyntaxTreeNodeList<OrderByExpression> orders = new SyntaxTreeNodeList<>();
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


  // RANGE frames are reported and give no node, so the window specification sees no frame.
  @Override
  public void exitWindow_frame(OdpsParser.Window_frameContext ctx) {

    if (ctx.range != null) {
      unsupported(ctx, "windowing with RANGE");
    } else {
      setAst(ctx, ast(ctx.rows));
    }

  }


  // Accepts either the parenthesised or the bare list.
  @Override
  public void exitPartitionByClause(OdpsParser.PartitionByClauseContext ctx) {
    SyntaxTreeNodeList<Expression> columnList = ast(ctx.expsParen != null ? ctx.expsParen : ctx.expsNoParen);
    PartitionByClause ast = new PartitionByClause(pt(ctx), columnList);

    setAst(ctx, ast);
  }


  // A single boundary sets the start when it is PRECEDING, otherwise the end; BETWEEN sets both.
  @Override
  public void exitWindow_range_expression(OdpsParser.Window_range_expressionContext ctx) {

    WindowingBoundary start = null;
    WindowingBoundary end = null;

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


  // Start boundaries are built with the preceding flag set to true.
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

    WindowingBoundary ast = new WindowingBoundary(pt(ctx), type, valueExp, true);
    setAst(ctx, ast);
  }


  // Type is UNBOUNDED, CURRENT ROW or a value expression.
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


  // A variable used as a value is wrapped in a VariableFactor.
  @Override
  public void exitVariableRef(OdpsParser.VariableRefContext ctx) {
    Variable    var = ast(ctx.variableName());
    VariableFactor  ast = new VariableFactor(var.pt, var);
    setAst(ctx, ast);
  }


  // Placeholders used by ast(node, class) in code-completion mode: SELECT * for a missing select
  // clause and a placeholder table name for a missing table. Only these two classes have
  // fallbacks.
  private static final HashMap<Class, SyntaxTreeNode> FALLBACK_AST = new HashMap<Class, SyntaxTreeNode>();


  static {
    FALLBACK_AST.put(
        SelectClause.class,
        new SelectClause(Token.EOF, false, null,
                         new SyntaxTreeNodeList<ColumnSpec>(
                             new ExpressionColumnSpec(
                                 new WildCardColumnExpression(Token.EOF)))));
    FALLBACK_AST.put(TableNameRef.class,
                     new TableNameRef(new QualifiedName(Token.EOF, "___ODPS_PLACEHOLDER_TABLE__")));
  }


  // Suffixed numbers drop a one-character suffix and parse into the matching width, reporting
  // overflow as a lexer error, e.g. a SMALLINT literal above 32767. Unsuffixed numbers try INT,
  // unless legacy types apply, then BIGINT, then DOUBLE: 5 is INT, 3000000000 is BIGINT, 1.5 is
  // DOUBLE, and under legacy types 5 is BIGINT. A number failing every parse leaves a null node.
  @SuppressWarnings("unchecked")
  @Override
  public void exitConstant(OdpsParser.ConstantContext ctx) {
    ParseTreeInfo pt = pt(ctx.start);
    Expression ast = null;
    String text = ctx.getText();

    // 带 bi si ti 后缀的数字常量
    if (ctx.bi != null) {
      try {
        ast = new BigintLiteral(pt, Long.parseLong(text.substring(0, text.length() - 1)), false);
      } catch (NumberFormatException nfe) {
        lexerError(pt, "invalid.number", "BIGINT");
      }
    } else if (ctx.si != null) {
      try {
        ast = new SmallintLiteral(pt, Short.parseShort(text.substring(0, text.length() - 1)));
      } catch (NumberFormatException nfe) {
        lexerError(pt, "invalid.number", "SMALLINT");
      }
    } else if (ctx.ti != null) {
      try {
        ast = new TinyintLiteral(pt, Byte.parseByte(text.substring(0, text.length() - 1)));
      } catch (NumberFormatException nfe) {
        lexerError(pt, "invalid.number", "TINYINT");
      }
    } else if (ctx.b != null) {
      // 布尔值
      ast = ast(ctx.b);
    } else if (ctx.s != null) {
      // string text
      ast = ast(ctx.s);
    } else if (ctx.n != null) {
      if (!useLegacyTypes) {
        // 尝试 INT
        try {
          int value = Integer.parseInt(text);
          ast = new IntLiteral(pt, value);
        } catch (NumberFormatException e) {
        }
      }
      // 尝试 BIGINT
      if (ast == null) {
        try {
          long value = Long.parseLong(text);
          if (value == Long.MIN_VALUE) {
            lexerError(pt, "invalid.number", "BIGINT");
          }
          ast = new BigintLiteral(pt, value);
        } catch (NumberFormatException e) {
        }
      }
      // 尝试 DOUBLE
      if (ast == null) {
        try {
          ast = new DoubleLiteral(pt, Double.parseDouble(text));
        } catch (NumberFormatException nfe2) {
          lexerError(pt, "invalid.number", "DOUBLE");
        }
      }
    } else if (ctx.date != null) {
      ast = ast(ctx.date);
    } else if (ctx.timestamp != null) {
      ast = ast(ctx.timestamp);
    } else if (ctx.datetime != null) {
      ast = ast(ctx.datetime);
    } else if (ctx.df != null) {
      // The two-character suffix is stripped and the rest handed to the tree builder, e.g. 1.5BD
      // becomes decimal 1.5; overflow is logged as a type error with its limit.
      assert text.toUpperCase().endsWith("BD");
      try {
        ast = treeBuilder.literal(pt, new BigDecimal(text.substring(0, text.length() - 2)));
      } catch (NumberFormatException nfe) {
        lexerError(pt, "invalid.number", "DECIMAL");
      } catch (DecimalUtil.DecimalOverflowException ex) {
        logger.log(
            new TypeError(pt, ex.getMessageKey(), ex.getActual(), ex.getLimit()));
      }
    } else if (ctx.i != null) {
      ast = ast(ctx.i);
    } else if (ctx.cs != null) {
      ast = ast(ctx.cs);
    } else {
      // Unknown literal forms are reported and replaced by a Null literal.
      unsupported(pt, "literal value " + text);
      ast = new Null(pt);
    }
    setAst(ctx, ast);
  }


  // The quoted form parses strictly and abandons the node when invalid. The unquoted keyword form
  // becomes CURRENT_DATE in Hive mode and otherwise a column named by the keyword's text.
  @Override
  public void exitDateLiteral(OdpsParser.DateLiteralContext ctx) {
    if (ctx.s != null) {
      String dateStr = fromLiteralString(ctx.s);
      java.sql.Date date = makeDate(dateStr);
      if (date == null) {
        error(ctx, "invalid.format", "DATE", dateStr);
        throw new MissingAstPartException();
      }
      setAst(ctx, new DateLiteral(pt(ctx), date, dateTimeProvider));
    } else {
      if (hiveCompatible) {
        initDateTimeProvider();
        // 函数形式
        setAst(ctx, function(ctx, "CURRENT_DATE"));
      } else {
        //列名形式
        setAst(ctx, new ColumnVariableFactor(pt(ctx), null, new Identifier(pt(ctx), ctx.getText())) );
      }
    }
  }


  // Any exception from parsing is treated like an invalid datetime.
  @Override
  public void exitDateTimeLiteral(OdpsParser.DateTimeLiteralContext ctx) {
    String dateStr = fromLiteralString(ctx.s);
    Date date = null;
    try {
      date = makeDateTime(dateStr);
    } catch (Exception e) {
    }
    if (date == null) {
      error(ctx, "invalid.format", "DATETIME", dateStr);
      throw new MissingAstPartException();
    }
    setAst(ctx, new DateTimeLiteral(pt(ctx), date, dateTimeProvider));
  }


  // The unquoted form becomes the context's query timestamp in Hive mode and otherwise a column
  // named by the text.
  @Override
  public void exitTimestampLiteral(OdpsParser.TimestampLiteralContext ctx) {
    Timestamp ts;
    if (ctx.s != null) {
      String timestampStr = fromLiteralString(ctx.s);
      ts = makeTimestamp(timestampStr);
      if (ts == null) {
        error(ctx, "invalid.format", "TIMESTAMP", timestampStr);
        throw new MissingAstPartException();
      }
    } else {
      if (hiveCompatible) {
        initDateTimeProvider();
        ts = context.getQueryTimestamp();
      }else {
        //列名形式
        setAst(ctx, new ColumnVariableFactor(pt(ctx), null, new Identifier(pt(ctx), ctx.getText())));
        return;
      }
    }
    setAst(ctx, new TimestampLiteral(pt(ctx), ts, dateTimeProvider));
  }


  // Each parsing helper makes sure the provider exists first, so they work in any call order.
  java.sql.Date makeDate(String s) {
    initDateTimeProvider();
    return dateTimeProvider.parseDateStrict(s);
  }


  Timestamp makeTimestamp(String s) {
    initDateTimeProvider();
    return dateTimeProvider.parseTimestamp(s);
  }


  Date makeDateTime(String s) {
    initDateTimeProvider();
    return dateTimeProvider.parseDateTime(s);
  }


  // Lazy creation using the compile context, so initialize must already have run.
  void initDateTimeProvider() {
    if (dateTimeProvider == null) {
      dateTimeProvider = new BuiltInDateTimeFunctionProvider();
      dateTimeProvider.initialize(context);
    }
  }


  // Parses the quoted value according to the qualifier. A y2m qualifier gives a year-month
  // interval; d2h, d2m, d2s, h2m, h2s and m2s give day-time intervals. A single unit parses an
  // integer count of that unit, seconds being passed as text. A missing qualifier abandons the
  // node.
  @Override
  public void exitIntervalLiteral(OdpsParser.IntervalLiteralContext ctx) {
    StringLiteral v = ast(ctx.v);
    String valueStr = v.value;
    IntervalYearMonth intervalYearMonth = null;
    IntervalDayTime intervalDayTime = null;
    Type intervalType = PrimitiveTypes.INTERVAL_DAY_TIME;
    try {
      if (ctx.q.y2m != null) {
        intervalType = PrimitiveTypes.INTERVAL_YEAR_MONTH;
        intervalYearMonth = IntervalFactory.parseIntervalIntervalYearMonth(valueStr);
      } else if (ctx.q.d2h != null || ctx.q.d2m != null || ctx.q.d2s != null ||
                 ctx.q.h2m != null || ctx.q.h2s != null) {
        intervalDayTime = IntervalFactory.parseIntervalDayTime(valueStr);
      } else if (ctx.q.m2s != null) {
        intervalDayTime = IntervalFactory.parseIntervalMinuteSeconds(valueStr);
      } else if (ctx.q.u != null) {
        if (ctx.q.u.y != null) {
          intervalType = PrimitiveTypes.INTERVAL_YEAR_MONTH;
          intervalYearMonth = IntervalFactory.ofYears(Integer.parseInt(valueStr));
        } else if (ctx.q.u.M != null) {
          intervalType = PrimitiveTypes.INTERVAL_YEAR_MONTH;
          intervalYearMonth = IntervalFactory.ofTotalMonths(Integer.parseInt(valueStr));
        } else if (ctx.q.u.d != null) {
          intervalDayTime = IntervalFactory.ofDays(Integer.parseInt(valueStr));
        } else if (ctx.q.u.h != null) {
          intervalDayTime = IntervalFactory.ofTotalHours(Integer.parseInt(valueStr));
        } else if (ctx.q.u.m != null) {
          intervalDayTime = IntervalFactory.ofTotalMinutes(Integer.parseInt(valueStr));
        } else if (ctx.q.u.s != null) {
          intervalDayTime = IntervalFactory.ofTotalSeconds(valueStr);
        }
      } else {
        throw new MissingAstPartException();
      }
      Literal ast;
      if (intervalYearMonth != null) {
        ast = new IntervalYearMonthLiteral(pt(ctx), intervalYearMonth);
      } else if (intervalDayTime != null) {
        ast = new IntervalDayTimeLiteral(pt(ctx), intervalDayTime);
      } else {
        throw new MissingAstPartException();
      }
      setAst(ctx, ast);
    } catch (IllegalArgumentException e) {
      error(v, "invalid.interval.format", valueStr, intervalType);
    }
  }


  // A bare identifier becomes a column reference with no table name.
  @Override
  public void exitTableOrColumnRef(OdpsParser.TableOrColumnRefContext ctx) {
    Identifier id = ast(ctx.identifier());
    Expression ast = new ColumnVariableFactor(null, id);
    setAst(ctx, ast);
  }


  // Splits a charset literal into the charset name and the quoted value. For _utf8'0x41' the first
  // quote is at index 5, so the name is _utf8 and the value '0x41'. With whitespace before the
  // quote, sepSt marks the whitespace and the name still ends there.
  @Override
  public void exitCharSetStringLiteral(OdpsParser.CharSetStringLiteralContext ctx) {
    String text = ctx.getText();
    char[] chars = text.toCharArray();
    int sepSt = 0;
    int sepEnd = 0;
    boolean match = false;
    for (int i = 0; i < chars.length; ++i) {
      if (chars[i] == '\'' || chars[i] == '"') { // string开始
        if (sepSt == 0) {
          sepSt = i;
        }
        sepEnd = i;
        break;
      } else if (chars[i] == ' ' || chars[i] == '\t' || chars[i] == '\n') {
        // 空格内容可能为空格、制表符、空行
        sepSt = i;
      } else if (sepSt > 0) {
        sepEnd = i;
        break;
      }
    }
    assert sepSt > 0 && sepEnd < chars.length;
    String name = text.substring(0, sepSt);
    String value = text.substring(sepEnd);
    StringLiteral ast = new StringLiteral(pt(ctx), charSetString(ctx, name, value));
    setAst(ctx, ast);
  }


  // The literal is true only when the TRUE keyword is present.
  @Override
  public void exitBooleanValue(OdpsParser.BooleanValueContext ctx) {
    BooleanLiteral ast = new BooleanLiteral(pt(ctx.start), ctx.KW_TRUE() != null);
    setAst(ctx, ast);
  }


  // Adjacent quoted pieces are concatenated, each decoded with Hive or ODPS escape rules depending
  // on hiveCompatible, e.g. 'a' 'b' gives ab. Macros are replaced afterwards, over the joined
  // text.
  @Override
  public void exitStringLiteral(OdpsParser.StringLiteralContext ctx) {
    StringBuilder buf = new StringBuilder();
    for (TerminalNode s : ctx.StringLiteral()) {
      appendStringFromLiteral(s, buf);
    }

    if (macros != null && !macros.isEmpty()) {
      buf = replaceMacros(buf);
    }

    StringLiteral ast = new StringLiteral(pt(ctx.start), buf.toString());
    setAst(ctx, ast);
  }


  // Matches ${name} where name has at least one character and no braces, e.g. ${day}, but not ${}
  // or ${a{b}.
  private static final Pattern ScriptMacroPattern = Pattern.compile("\\$\\{[^}\\{]+}");


  // Copies the text, replacing each ${name} with the macro value; names without a value keep the
  // placeholder text, e.g. with day=20 defined, x_${day}_${hour} becomes x_20_${hour}. Replacement
  // is single-pass, so values containing ${...} are not expanded again. macros must be non-null,
  // which callers check first.
  public StringBuilder replaceMacros(CharSequence value) {
    StringBuilder sb = new StringBuilder(value.length());
    int lastIndex = 0;
    Matcher matcher = ScriptMacroPattern.matcher(value);
    while (matcher.find()) {
      sb.append(value.subSequence(lastIndex, matcher.start()));
      lastIndex = matcher.end();
      String macro = macros.getProperty(matcher.group().substring(2, matcher.group().length() - 1));
      if (macro != null) {
        sb.append(macro);
      } else {
        sb.append(matcher.group());
      }
    }
    sb.append(value.subSequence(lastIndex, value.length()));
    return sb;
  }


  // Escape errors are logged with the offending sequence cut out of the token text using the
  // exception's offset and length.
  public void appendStringFromLiteral(TerminalNode node, StringBuilder buf) {
    try {
      StringLiteral.appendStringFromLiteral(buf, node.getText(), hiveCompatible);
    } catch (UnexpectedEscapeSequenceException ex) {
      error(node.getSymbol(), "unexpected.escape", node.getText().substring(ex.offset, ex.offset + ex.length));
    }
  }


  // Removes the leading underscore and the quotes, requires a 0x or 0X prefix, then decodes each
  // pair of hex digits into a byte and decodes the bytes with the named charset. A missing prefix,
  // an odd or too short digit count, or an unknown charset is logged and returns null.
  public String charSetString(OdpsParser.CharSetStringLiteralContext ctx, String charSetName, String charSetString) {
    charSetName = charSetName.substring(1); // 去掉打头的下划线

    if (charSetString.startsWith("\"") || charSetString.startsWith("'")) {
      charSetString = charSetString.substring(1, charSetString.length() - 1);
    }

    // 解码16进制数据
    if (charSetString.charAt(0) != '0' || (charSetString.charAt(1) != 'x' && charSetString.charAt(1) != 'X')) {
      error(ctx, "charset.hex.format", charSetName);
      return null;
    }
    charSetString = charSetString.substring(2);

    int len = charSetString.length();
    // At least one full byte is needed, e.g. 0x4 with one digit is rejected, as is any odd count.
    if (len < 2 || (len % 2) != 0) {
      error(ctx, "charset.hex.valid", charSetName);
      return null;
    }
    byte[] bytes = new byte[len / 2];
    int val, j = 0;
    for(int i = 0; i < charSetString.length(); i = i + 2) {
      val = Character.digit(charSetString.charAt(i), 16) * 16 +
            Character.digit(charSetString.charAt(i + 1), 16);
      // Values above 127 are shifted by 256 to fit a signed byte, e.g. ff is 255 and becomes -1,
      // while 7f stays 127.
      if (val > 127) {
        val = val - 256;
      }
      bytes[j] = (byte)val;
      j++;
    }

    try {
      return new String(bytes, charSetName);
    } catch (UnsupportedEncodingException e) {
      error(ctx, "charset.unsupported.encode", charSetName, e.getMessage());
      return null;
    }
  }


  // Terminal-node overload that decodes the node's token.
  private String fromLiteralString(TerminalNode node) {
    return fromLiteralString(node.getSymbol());
  }


  // A bad escape is logged and the literal becomes the empty string.
  private String fromLiteralString(org.antlr.v4.runtime.Token node) {
    try {
      return StringLiteral.fromLiteralString(node.getText(), hiveCompatible);
    } catch (UnexpectedEscapeSequenceException ex) {
      error(node, "unexpected.escape", node.getText().substring(ex.offset, ex.offset + ex.length));
      return "";
    }
  }


  <T extends ParserRuleContext, R extends SyntaxTreeNode> SyntaxTreeNodeList<R> toAstList(List<T> nodes) {
    // Unlike the list form of ast, every element must have built, so a missing one throws and
    // positions stay aligned with the input list.
    SyntaxTreeNodeList<R> astList = new SyntaxTreeNodeList<R>(nodes.size());
    for (T node : nodes) {
      astList.add((R) ast(node));
    }
    return astList;
  }


  // Returns null for a missing comment. With ignoreSchemaComment set it also clears the comment
  // node stored on the context, so later readers of that context find nothing.
  StringLiteral astOfComment(SyntaxTree parseTreeNode) {
    if (parseTreeNode == null) {
      return null;
    }
    if (ignoreSchemaComment) {
      ((OdpsParserRuleContext) parseTreeNode).data = null;
      return null;
    }
    return (StringLiteral) astOrNull(parseTreeNode);
  }


  // Throws when a required parse tree child is absent.
  void ensureNotNull(SyntaxTree parseTreeNode) {
    if (parseTreeNode == null) {
      throw new MissingAstPartException();
    }
  }


  // Reads the node stored by setAst in the context's data field; a null context gives null. The
  // cast is unchecked, so a wrong expected type fails only where the caller uses the result as
  // that type.
  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T astOrNull(SyntaxTree parseTreeNode) {
    if (parseTreeNode == null) {
      return null;
    }
    return (T) ((OdpsParserRuleContext) parseTreeNode).data;
  }


  // Code-completion mode passes a FALLBACK_AST entry through TreeExt.clone for classes that have
  // one; any other missing node throws MissingAstPartException.
  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T ast(SyntaxTree parseTreeNode, Class<T> astClass) {
    T ast = astOrNull(parseTreeNode);
    if (ast == null) {
      if (isForCodeCompletion()) {
        T fallbackAst = (T) FALLBACK_AST.get(astClass);
        if (fallbackAst != null) {
          ast = TreeExt.clone(fallbackAst);
        } else {
          throw new MissingAstPartException();
        }
      } else {
        throw new MissingAstPartException();
      }
    }
    return ast;
  }


  // Returns the first non-null node in argument order, so the order in which callers pass
  // alternatives sets their priority; null contexts are skipped.
  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T astOrNull(SyntaxTree... nodes) {
    for (SyntaxTree pst : nodes) {
      T ast = astOrNull(pst);
      if (ast != null) {
        return ast;
      }
    }
    return null;
  }


  <T extends SyntaxTreeNode> T ast(SyntaxTree... parseTreeNodes) {
    // Throws MissingAstPartException when none of the alternatives built.
    T ast = astOrNull(parseTreeNodes);
    if (ast == null) {
      throw new MissingAstPartException();
    }
    return ast;
  }


  // Collects the nodes of the listed contexts, skipping those that built nothing. An empty input
  // or an all-missing result gives null, never an empty list.
  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode, U extends SyntaxTree> SyntaxTreeNodeList<T> astOrNull(List<U> nodes) {
    if (nodes == null || nodes.isEmpty()) {
      return null;
    }
    SyntaxTreeNodeList<T> astList = new SyntaxTreeNodeList<T>(nodes.size());
    for (SyntaxTree pst : nodes) {
      T ast = astOrNull(pst);
      if (ast == null) {
        continue;
      }
      astList.add(ast);
    }
    return astList.isEmpty() ? null : astList;
  }


  <T extends SyntaxTreeNode, U extends SyntaxTree> SyntaxTreeNodeList<T> ast(List<U> nodes) {
    // Throws when no element built; elements that failed are left out without notice.
    SyntaxTreeNodeList<T> ast = astOrNull(nodes);
    if (ast == null) {
      throw new MissingAstPartException();
    }
    return ast;
  }


  // Code-completion mode is inferred from extra parser listeners being configured, even an empty
  // array.
  boolean isForCodeCompletion() {
    return additionalAntlrParserListeners != null;
  }


  // Stores the node in the context's data field, overwriting any earlier value; passing null
  // clears it.
  void setAst(ParserRuleContext parseTreeNode, SyntaxTreeNode astNode) {
    ((OdpsParserRuleContext) parseTreeNode).data = astNode;
  }


  // Position helpers attach currentPath, so nodes built during a walk record the input being
  // parsed.
  ParseTreeInfo pt(TerminalNode terminalNode) {
    return new AntlrParseTreeInfo(terminalNode.getSymbol(), currentPath);
  }


  // A rule's position spans from its start token to its stop token.
  ParseTreeInfo pt(ParserRuleContext ctx) {
    return pt(ctx.start, ctx.stop);
  }


  // A single token's position starts and ends at that token.
  ParseTreeInfo pt(org.antlr.v4.runtime.Token token) {
    return new AntlrParseTreeInfo(token, token, currentPath);
  }


  // Explicit span between two tokens in the current input.
  ParseTreeInfo pt(org.antlr.v4.runtime.Token token, org.antlr.v4.runtime.Token endToken) {
    return new AntlrParseTreeInfo(token, endToken, currentPath);
  }


  // Unsupported features are logged as errors under the unsupported.hive.feature key.
  void unsupported(ParserRuleContext ctx, String feature) {
    unsupported(pt(ctx), feature);
  }


  void unsupported(org.antlr.v4.runtime.Token token, String feature) {
    unsupported(pt(token), feature);
  }


  // Every unsupported overload ends here with the same message key.
  void unsupported(ParseTreeInfo pt, String feature) {
    error(pt, "unsupported.hive.feature", feature);
  }


  // The warning form is positioned at the rule's start token only.
  void unsupportedWarning(ParserRuleContext ctx, String feature) {
    unsupportedWarning(pt(ctx.start), feature);
  }


  // Same key as unsupported, logged as a warning instead of an error.
  void unsupportedWarning(ParseTreeInfo pt, String feature) {
    warning(pt, "unsupported.hive.feature", feature);
  }


  void warning(org.antlr.v4.runtime.Token token, String key, Object... params) {
    warning(pt(token), key, params);
  }


  void warning(ParserRuleContext ctx, String key, Object... params) {
    warning(pt(ctx), key, params);
  }


  // Every warning overload ends here as a ParseWarning.
  void warning(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new ParseWarning(pt, key, params));
  }


  void error(org.antlr.v4.runtime.Token token, String key, Object... params) {
    error(pt(token), key, params);
  }


  // Errors about an already built node use that node's position.
  void error(SyntaxTreeNode t, String key, Object... params) {
    error(t.pt, key, params);
  }


  // Every error overload that takes a position ends here as a ParseError.
  void error(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new ParseError(pt, key, params));
  }


  // Logs directly with the rule's full span.
  void error(ParserRuleContext ctx, String key, Object... params) {
    logger.log(new ParseError(pt(ctx), key, params));
  }


  // Used for literal values that do not parse, which are classed as lexer errors rather than parse
  // errors.
  void lexerError(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new LexerError(pt, key, params));
  }
}
