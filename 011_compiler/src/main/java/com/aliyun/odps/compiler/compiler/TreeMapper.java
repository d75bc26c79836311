package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.SyntaxTreeNode;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Finds the syntax tree node that the parser built for a parse tree node.
 */
public interface TreeMapper extends CompilerComponent {

  <T extends SyntaxTreeNode> T getAstNodeFromParseTreeNode(ParserRuleContext parserTreeNode);
}
