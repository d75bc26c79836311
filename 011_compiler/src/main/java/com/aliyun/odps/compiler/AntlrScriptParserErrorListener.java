package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.Logger;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Reports the lexer's and the parser's syntax errors to the compiler's logger, at the place of the
 * offending token, or of the offending character when the lexer has no token.
 */
class AntlrScriptParserErrorListener extends BaseErrorListener {

  private final AntlrScriptParser parser;
  private final Logger logger;

  AntlrScriptParserErrorListener(AntlrScriptParser parser, Logger logger) {
    this.parser = parser;
    this.logger = logger;
  }

  @Override
  public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
      int charPositionInLine, String msg, RecognitionException e) {
    // The lexer reports no token, so a position token is built from its line and its 0-based
    // column, shifted to 1-based.
    ParseTreeInfo pt = offendingSymbol instanceof org.antlr.v4.runtime.Token
        ? parser.pt((org.antlr.v4.runtime.Token) offendingSymbol)
        : new Token(msg, 0, parser.currentPath, null, line, charPositionInLine + 1, -1);
    // Falls back to the parser's logger when this listener was given none.
    Logger target = logger != null ? logger : parser.logger;
    target.log(new ParseError(pt, "syntax.error", msg));
  }
}
