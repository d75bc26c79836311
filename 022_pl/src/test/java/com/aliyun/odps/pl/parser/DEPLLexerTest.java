package com.aliyun.odps.pl.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DEPLLexerTest {
  /** The generated lexer must give every token the number DEPLParser tests for. */
  @Test
  public void lexerEmitsParserTokenNumbers() throws Exception {
    for (int type = 4; type < DEPLParser.tokenNames.length; type++) {
      String name = DEPLParser.tokenNames[type];
      // Each token name must be a public int field of DEPLLexer holding the same index.
      assertEquals(name, type, DEPLLexer.class.getField(name).getInt(null));
    }
  }
}
