package com.aliyun.odps.compiler;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.RuleNode;

/**
 * Walks a parse tree for the script parser. A rule whose parts are missing because of a syntax
 * error, already reported, gets no syntax tree node and the walk goes on. For code completion,
 * where the input is unfinished, any failure of a rule is passed over the same way.
 */
class AntlrAstTreeWalker extends ParseTreeWalker {

  private final boolean forCodeCompletion;

  AntlrAstTreeWalker(boolean forCodeCompletion) {
    this.forCodeCompletion = forCodeCompletion;
  }

  @Override
  protected void exitRule(ParseTreeListener listener, RuleNode r) {
    try {
      super.exitRule(listener, r);
    } catch (MissingAstPartException e) {
      // the syntax error that left the part out has been logged
    } catch (RuntimeException e) {
      // A missing part is passed over in both modes. Any other runtime failure is passed over only
      // during code completion.
      if (!forCodeCompletion) {
        throw e;
      }
    }
  }
}
