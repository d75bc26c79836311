package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.parser.OdpsLexer;
import com.aliyun.odps.compiler.parser.OdpsParser;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.misc.IntervalSet;

/**
 * A name as written in a script: a column, table, alias, project or function name.
 */
public class Identifier extends SyntaxTreeNode {

  /** The tokens the grammar reads as a name without back quotes. */
  private static final IntervalSet NAME_TOKENS =
      OdpsParser._ATN.nextTokens(OdpsParser._ATN.ruleToStartState[OdpsParser.RULE_identifier]);

  final String name;

  public Identifier(ParseTreeInfo pt, String name) {
    super(pt);
    this.name = name;
  }

  public Identifier(String name) {
    this(Token.EOF, name);
  }

  public String name() {
    return name;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  /**
   * The name, back-quoted when it needs them: when it has other characters than letters, digits
   * and '_', or is a keyword the grammar takes as no name (FROM, ORDER).
   */
  @Override
  public String toString() {
    // Only names made of ASCII letters, digits and '_' can stand bare; a name such as a-b is
    // always back-quoted.
    if (name.matches("\\w+")) {
      OdpsLexer lexer = new OdpsLexer(CharStreams.fromString(name));
      // Drops ANTLR's console listener so that lexing a name prints nothing on stderr.
      lexer.removeErrorListeners();
      int type = lexer.nextToken().getType();
      String symbol = OdpsLexer.VOCABULARY.getSymbolicName(type);
      // Bare when the grammar takes this token as a name, or when the token is no KW_ keyword at
      // all.
      if (NAME_TOKENS.contains(type) || symbol == null || !symbol.startsWith("KW_")) {
        return name;
      }
    }
    // Embedded back quotes are doubled: a`b prints as `a``b`.
    return '`' + name.replace("`", "``") + '`';
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use the name alone, case-sensitively, ignoring the parse position.
    return o instanceof Identifier && name.equals(((Identifier) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
