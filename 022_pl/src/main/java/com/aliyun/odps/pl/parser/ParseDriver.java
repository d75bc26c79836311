package com.aliyun.odps.pl.parser;

import com.aliyun.odps.pl.common.DEPLException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

/**
 * Lexes and parses a script into the AST that DEPLTreeWalker reads. The first lexical or syntax
 * error is raised as a DEPLException that names its line and column.
 */
public class ParseDriver {

  /**
   * Keywords are case-insensitive: the lexer sees upper-cased lookahead, while the token text keeps
   * the script's own spelling.
   */
  static class ANTLRNoCaseStringStream extends ANTLRStringStream {
    ANTLRNoCaseStringStream(String input) {
      super(input);
    }

    @Override
    public int LA(int i) {
      int c = super.LA(i);
      // EOF (-1) passes through unchanged; casting it to char would turn it into a real character.
      return c <= 0 ? c : Character.toUpperCase((char) c);
    }
  }

  public static CommonTree parse(String command) throws DEPLException {
    DEPLLexer lexer = new DEPLLexer(new ANTLRNoCaseStringStream(command));
    DEPLParser parser = new DEPLParser(new CommonTokenStream(lexer));
    DEPLParser.depl_return result;
    try {
      result = parser.depl();
    } catch (RecognitionException e) {
      // Lexical errors take precedence, since a bad token is often what broke the parse.
      checkLexer(lexer);
      throw new DEPLException("ODPS-0210011: Syntax error - " + parser.getErrorHeader(e) + " "
          + parser.getErrorMessage(e, parser.getTokenNames()));
    }
    // The parser can recover and return a tree even though the lexer recorded errors.
    checkLexer(lexer);
    return (CommonTree) result.getTree();
  }

  private static void checkLexer(DEPLLexer lexer) throws DEPLException {
    if (!lexer.errors.isEmpty()) {
      // Only the first lexical error is reported.
      throw new DEPLException("ODPS-0210001: Lexical error - " + lexer.errors.get(0));
    }
  }
}
