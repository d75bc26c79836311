package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.TokenPosition;

/**
 * A single token made by the compiler itself rather than read from a script, such as the end of
 * input or a generated variable name.
 */
public class Token implements ParseTreeInfo {

  /**
   * End-of-input marker: type -1, no path or source, and line, column and pos all 0.
   */
  public static final Token EOF = new Token("<EOF>", -1, null, null, 0, 0, 0);

  private final String text;
  private final int type;
  private final String path;
  private final String source;
  private final TokenPosition pos;

  public Token(String text, int type, String path, String source, int line, int col, int pos) {
    this.text = text;
    this.type = type;
    this.path = path;
    this.source = source;
    this.pos = new TokenPosition(path, line, col, pos);
  }

  public int getType() {
    return type;
  }

  public String getSource() {
    return source;
  }

  @Override
  public String text() {
    return text;
  }

  @Override
  public TokenPosition pos() {
    return pos;
  }

  @Override
  public TokenPosition endPos() {
    // A token is a single point: the end position is the same object as the start.
    return pos;
  }

  @Override
  public String toString() {
    return text;
  }
}
