package com.aliyun.odps.compiler;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.ScriptParser;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.function.builtin.odps.DecimalUtil;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.compiler.parser.OdpsParserBaseListener;
import com.aliyun.odps.compiler.parser.OdpsParserListener;
import com.aliyun.odps.compiler.parser.OdpsParserRuleContext;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.IntervalFactory;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.SyntaxTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class AntlrScriptParser extends OdpsParserBaseListener implements ScriptParser {

  String currentPath;
  boolean ignoreSchemaComment;
  CompilerContext context;
  Logger logger;
  Properties macros;
  TreeBuilder treeBuilder;
  OdpsParserListener[] additionalAntlrParserListeners;
  private boolean hiveCompatible;
  private boolean useLegacyTypes;
  BuiltInDateTimeFunctionProvider dateTimeProvider;

  /**
   * Placeholders used only in code-completion mode, when a SELECT clause or table name has no AST:
   * "SELECT *" and a fixed placeholder table name.
   */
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

  @SuppressWarnings("unchecked")
  @Override
  public void exitConstant(OdpsParser.ConstantContext ctx) {
    ParseTreeInfo pt = pt(ctx.start);
    Expression ast = null;
    String text = ctx.getText();

    // 带 bi si ti 后缀的数字常量
    if (ctx.bi != null) {
      try {
        // The type suffix is one character and is dropped before parsing. Out-of-range values
        // throw and are logged as lexer errors.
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
      // Numeric literals take the narrowest type that parses. "5" becomes INT, "3000000000"
      // overflows int and becomes BIGINT, and "1.5" fails both integer parses and becomes DOUBLE.
      // With useLegacyTypes the INT step is skipped, so "5" becomes BIGINT.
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
          // Long.MIN_VALUE is reported as a lexer error, but the BigintLiteral is still built
          // below, so parsing carries on.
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
      assert text.toUpperCase().endsWith("BD");
      try {
        // Drops the two-character "BD" suffix, so "1.5BD" parses 1.5. Decimal overflow is reported
        // as a type error rather than a lexer error.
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
      unsupported(pt, "literal value " + text);
      ast = new Null(pt);
    }
    // After a logged number error ast is still null and null is stored. A later ast() on this node
    // then throws MissingAstPartException, except where the code-completion fallback applies.
    setAst(ctx, ast);
  }

  @Override
  public void exitDateLiteral(OdpsParser.DateLiteralContext ctx) {
    if (ctx.s != null) {
      String dateStr = fromLiteralString(ctx.s);
      java.sql.Date date = makeDate(dateStr);
      if (date == null) {
        error(ctx, "invalid.format", "DATE", dateStr);
        // Thrown after the error is logged, so the enclosing rule gets no AST.
        throw new MissingAstPartException();
      }
      setAst(ctx, new DateLiteral(pt(ctx), date, dateTimeProvider));
    } else {
      // A DATE keyword without a string is a CURRENT_DATE call in Hive mode. Otherwise it is a
      // column named by its own text.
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
        // Takes the timestamp from the compiler context, not the clock.
        ts = context.getQueryTimestamp();
      }else {
        //列名形式
        setAst(ctx, new ColumnVariableFactor(pt(ctx), null, new Identifier(pt(ctx), ctx.getText())));
        return;
      }
    }
    setAst(ctx, new TimestampLiteral(pt(ctx), ts, dateTimeProvider));
  }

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

  /**
   * Creates the provider lazily, at most once per parser. It is then reused for every date and
   * timestamp literal.
   */
  void initDateTimeProvider() {
    if (dateTimeProvider == null) {
      dateTimeProvider = new BuiltInDateTimeFunctionProvider();
      dateTimeProvider.initialize(context);
    }
  }

  @Override
  public void exitIntervalLiteral(OdpsParser.IntervalLiteralContext ctx) {
    StringLiteral v = ast(ctx.v);
    String valueStr = v.value;
    IntervalYearMonth intervalYearMonth = null;
    IntervalDayTime intervalDayTime = null;
    // Default for error messages only. The year-month branches set it before parsing, so a failure
    // reports the type that was being parsed.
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
          // Seconds are passed to the factory as text. The other single units go through
          // Integer.parseInt, whose NumberFormatException is an IllegalArgumentException and so is
          // caught below.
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

  @Override
  public void exitTableOrColumnRef(OdpsParser.TableOrColumnRefContext ctx) {
    Identifier id = ast(ctx.identifier());
    // A bare identifier becomes a column reference with no table qualifier.
    Expression ast = new ColumnVariableFactor(null, id);
    setAst(ctx, ast);
  }

  @Override
  public void exitCharSetStringLiteral(OdpsParser.CharSetStringLiteralContext ctx) {
    String text = ctx.getText();
    char[] chars = text.toCharArray();
    int sepSt = 0;
    int sepEnd = 0;
    boolean match = false;
    // Splits the text into the charset name and the value. "_utf8 '0x41'" gives name "_utf8" and
    // value "'0x41'". With no whitespace the split is at the opening quote.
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

  @Override
  public void exitBooleanValue(OdpsParser.BooleanValueContext ctx) {
    BooleanLiteral ast = new BooleanLiteral(pt(ctx.start), ctx.KW_TRUE() != null);
    setAst(ctx, ast);
  }

  @Override
  public void exitStringLiteral(OdpsParser.StringLiteralContext ctx) {
    StringBuilder buf = new StringBuilder();
    for (TerminalNode s : ctx.StringLiteral()) {
      appendStringFromLiteral(s, buf);
    }

    // Macros are replaced after adjacent literal pieces are joined, so a ${...} that spans two
    // pieces is still found.
    if (macros != null && !macros.isEmpty()) {
      buf = replaceMacros(buf);
    }

    StringLiteral ast = new StringLiteral(pt(ctx.start), buf.toString());
    setAst(ctx, ast);
  }

  /**
   * Matches ${name} where the name is non-empty and contains no braces.
   */
  private static final Pattern ScriptMacroPattern = Pattern.compile("\\$\\{[^}\\{]+}");

  public StringBuilder replaceMacros(CharSequence value) {
    StringBuilder sb = new StringBuilder(value.length());
    int lastIndex = 0;
    Matcher matcher = ScriptMacroPattern.matcher(value);
    while (matcher.find()) {
      sb.append(value.subSequence(lastIndex, matcher.start()));
      lastIndex = matcher.end();
      // Strips "${" and "}" to get the key. With macros {a=1}, "x${a}y${b}" becomes "x1y${b}".
      // Unknown keys are kept as written.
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

  public void appendStringFromLiteral(TerminalNode node, StringBuilder buf) {
    try {
      StringLiteral.appendStringFromLiteral(buf, node.getText(), hiveCompatible);
    } catch (UnexpectedEscapeSequenceException ex) {
      // The message quotes only the offending escape, taken from the reported offset and length.
      error(node.getSymbol(), "unexpected.escape", node.getText().substring(ex.offset, ex.offset + ex.length));
    }
  }

  public String charSetString(OdpsParser.CharSetStringLiteralContext ctx, String charSetName, String charSetString) {
    // "_utf8" becomes "utf8".
    charSetName = charSetName.substring(1); // 去掉打头的下划线

    if (charSetString.startsWith("\"") || charSetString.startsWith("'")) {
      // Both quotes are stripped, leaving only the hex text.
      charSetString = charSetString.substring(1, charSetString.length() - 1);
    }

    // 解码16进制数据
    if (charSetString.charAt(0) != '0' || (charSetString.charAt(1) != 'x' && charSetString.charAt(1) != 'X')) {
      error(ctx, "charset.hex.format", charSetName);
      return null;
    }
    charSetString = charSetString.substring(2);

    int len = charSetString.length();
    // The value needs at least one byte and an even digit count, so "0x414" is rejected.
    if (len < 2 || (len % 2) != 0) {
      error(ctx, "charset.hex.valid", charSetName);
      return null;
    }
    byte[] bytes = new byte[len / 2];
    int val, j = 0;
    for(int i = 0; i < charSetString.length(); i = i + 2) {
      // Each pair of hex digits makes one byte, mapped into the signed byte range. "0x41FF" gives
      // 0x41 and 255, and 255 is stored as -1.
      val = Character.digit(charSetString.charAt(i), 16) * 16 +
            Character.digit(charSetString.charAt(i + 1), 16);
      if (val > 127) {
        val = val - 256;
      }
      bytes[j] = (byte)val;
      j++;
    }

    try {
      // The name is looked up as a Java charset. An unknown name is logged and the literal value
      // becomes null.
      return new String(bytes, charSetName);
    } catch (UnsupportedEncodingException e) {
      error(ctx, "charset.unsupported.encode", charSetName, e.getMessage());
      return null;
    }
  }

  private String fromLiteralString(TerminalNode node) {
    return fromLiteralString(node.getSymbol());
  }

  private String fromLiteralString(org.antlr.v4.runtime.Token node) {
    try {
      return StringLiteral.fromLiteralString(node.getText(), hiveCompatible);
    } catch (UnexpectedEscapeSequenceException ex) {
      error(node, "unexpected.escape", node.getText().substring(ex.offset, ex.offset + ex.length));
      // Returns an empty string after logging, so the caller keeps parsing instead of aborting.
      return "";
    }
  }

  <T extends ParserRuleContext, R extends SyntaxTreeNode> SyntaxTreeNodeList<R> toAstList(List<T> nodes) {
    // Every node must have an AST, or this throws. The list size then equals the input size.
    SyntaxTreeNodeList<R> astList = new SyntaxTreeNodeList<R>(nodes.size());
    for (T node : nodes) {
      astList.add((R) ast(node));
    }
    return astList;
  }

  StringLiteral astOfComment(SyntaxTree parseTreeNode) {
    if (parseTreeNode == null) {
      return null;
    }
    // Clears the stored node, so later lookups of this comment also see null.
    if (ignoreSchemaComment) {
      ((OdpsParserRuleContext) parseTreeNode).data = null;
      return null;
    }
    return (StringLiteral) astOrNull(parseTreeNode);
  }

  void ensureNotNull(SyntaxTree parseTreeNode) {
    if (parseTreeNode == null) {
      throw new MissingAstPartException();
    }
  }

  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T astOrNull(SyntaxTree parseTreeNode) {
    if (parseTreeNode == null) {
      return null;
    }
    return (T) ((OdpsParserRuleContext) parseTreeNode).data;
  }

  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T ast(SyntaxTree parseTreeNode, Class<T> astClass) {
    // In code-completion mode, incomplete input gets a clone of the placeholder for the requested
    // class. The shared static template itself is never returned.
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

  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode> T astOrNull(SyntaxTree... nodes) {
    // The first node with an AST wins, so argument order sets priority.
    for (SyntaxTree pst : nodes) {
      T ast = astOrNull(pst);
      if (ast != null) {
        return ast;
      }
    }
    return null;
  }

  <T extends SyntaxTreeNode> T ast(SyntaxTree... parseTreeNodes) {
    T ast = astOrNull(parseTreeNodes);
    if (ast == null) {
      throw new MissingAstPartException();
    }
    return ast;
  }

  @SuppressWarnings("unchecked")
  <T extends SyntaxTreeNode, U extends SyntaxTree> SyntaxTreeNodeList<T> astOrNull(List<U> nodes) {
    // Nodes without an AST are skipped, so the list can be shorter than the input. It is null when
    // empty or when nothing has an AST.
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
    SyntaxTreeNodeList<T> ast = astOrNull(nodes);
    if (ast == null) {
      throw new MissingAstPartException();
    }
    return ast;
  }

  /**
   * Code-completion mode is identified solely by additional listeners being set.
   */
  boolean isForCodeCompletion() {
    return additionalAntlrParserListeners != null;
  }

  void setAst(ParserRuleContext parseTreeNode, SyntaxTreeNode astNode) {
    ((OdpsParserRuleContext) parseTreeNode).data = astNode;
  }

  ParseTreeInfo pt(TerminalNode terminalNode) {
    return new AntlrParseTreeInfo(terminalNode.getSymbol(), currentPath);
  }

  ParseTreeInfo pt(ParserRuleContext ctx) {
    // The position spans from the rule's first token to its last.
    return pt(ctx.start, ctx.stop);
  }

  ParseTreeInfo pt(org.antlr.v4.runtime.Token token) {
    return new AntlrParseTreeInfo(token, token, currentPath);
  }

  ParseTreeInfo pt(org.antlr.v4.runtime.Token token, org.antlr.v4.runtime.Token endToken) {
    return new AntlrParseTreeInfo(token, endToken, currentPath);
  }

  void unsupported(ParserRuleContext ctx, String feature) {
    unsupported(pt(ctx), feature);
  }

  void unsupported(org.antlr.v4.runtime.Token token, String feature) {
    unsupported(pt(token), feature);
  }

  void unsupported(ParseTreeInfo pt, String feature) {
    error(pt, "unsupported.hive.feature", feature);
  }

  void unsupportedWarning(ParserRuleContext ctx, String feature) {
    unsupportedWarning(pt(ctx.start), feature);
  }

  void unsupportedWarning(ParseTreeInfo pt, String feature) {
    warning(pt, "unsupported.hive.feature", feature);
  }

  void warning(org.antlr.v4.runtime.Token token, String key, Object... params) {
    warning(pt(token), key, params);
  }

  void warning(ParserRuleContext ctx, String key, Object... params) {
    warning(pt(ctx), key, params);
  }

  void warning(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new ParseWarning(pt, key, params));
  }

  void error(org.antlr.v4.runtime.Token token, String key, Object... params) {
    error(pt(token), key, params);
  }

  void error(SyntaxTreeNode t, String key, Object... params) {
    error(t.pt, key, params);
  }

  void error(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new ParseError(pt, key, params));
  }

  void error(ParserRuleContext ctx, String key, Object... params) {
    logger.log(new ParseError(pt(ctx), key, params));
  }

  void lexerError(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new LexerError(pt, key, params));
  }

}
