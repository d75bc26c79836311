/*
 * Looks up the syntax-tree node built for a given parser rule context in the map passed at
 * construction; initialize only supplies an empty map when none was given.
 */
package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.SyntaxTreeNode;

import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;

public class DefaultTreeMapper implements TreeMapper {
  private Map<ParserRuleContext, SyntaxTreeNode> pt2ast;

  public DefaultTreeMapper(Map<ParserRuleContext, SyntaxTreeNode> pt2ast) {
    this.pt2ast = pt2ast;
  }

  @Override
  public <T extends SyntaxTreeNode> T getAstNodeFromParseTreeNode(ParserRuleContext parserTreeNode) {
    if (parserTreeNode == null) {
      return null;
    }
    SyntaxTreeNode astNode = pt2ast.get(parserTreeNode);
    // Unchecked cast: the caller's T decides the type, so a wrong T fails later at the caller's
    // assignment.
    return (T) astNode;
  }

  @Override
  public void initialize(CompilerContext context) {
    if (pt2ast == null) {
      pt2ast = new HashMap<>();
    }
  }
}
