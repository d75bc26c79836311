package com.aliyun.odps.compiler.log;

/**
 * A place in a script: its source name, line and column (1-based) and character offset.
 */
public class TokenPosition {

  /** The position of an item that belongs to no place in a script. */
  public static final TokenPosition DUMMY = new TokenPosition("", 0, 0, 0);

  /**
   * null is allowed here; toString then omits the path and its colon.
   */
  private final String path;
  private final int line;
  private final int col;
  /**
   * A character offset, separate from line and column; toString leaves it out.
   */
  private final int pos;

  public TokenPosition(String path, int line, int col, int pos) {
    this.path = path;
    this.line = line;
    this.col = col;
    this.pos = pos;
  }

  public String getPath() {
    return path;
  }

  public int getLine() {
    return line;
  }

  public int getCol() {
    return col;
  }

  public int getPos() {
    return pos;
  }

  @Override
  public String toString() {
    return (path == null ? "" : path + ":") + line + ":" + col;
  }
}
