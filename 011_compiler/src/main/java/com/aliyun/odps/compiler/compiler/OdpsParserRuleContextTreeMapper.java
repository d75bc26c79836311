package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.parser.OdpsParserRuleContext;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Reads the syntax tree node that the script parser left in each parse tree node's data.
 */
public class OdpsParserRuleContextTreeMapper implements TreeMapper {

  @Override
  @SuppressWarnings("unchecked")
  public <T extends SyntaxTreeNode> T getAstNodeFromParseTreeNode(ParserRuleContext parserTreeNode) {
    // Other parse tree node types carry no data field, so they map to nothing.
    if (!(parserTreeNode instanceof OdpsParserRuleContext)) {
      return null;
    }
    Object data = ((OdpsParserRuleContext) parserTreeNode).data;
    // The cast is unchecked: asking for the wrong node type fails with ClassCastException at the
    // caller's assignment, not here.
    return data instanceof SyntaxTreeNode ? (T) data : null;
  }

  @Override
  public void initialize(CompilerContext context) {
  }
}
