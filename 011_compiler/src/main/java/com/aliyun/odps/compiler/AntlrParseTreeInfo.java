package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.TokenPosition;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Source info of a node built from ANTLR tokens: the text spans from the first token's start to
 * the last token's end in the script named by path.
 */
public class AntlrParseTreeInfo implements ParseTreeInfo {

  private final org.antlr.v4.runtime.Token start;
  private final org.antlr.v4.runtime.Token stop;
  private final String path;

  public AntlrParseTreeInfo(org.antlr.v4.runtime.Token token, String path) {
    this(token, token, path);
  }

  public AntlrParseTreeInfo(org.antlr.v4.runtime.Token start, org.antlr.v4.runtime.Token stop,
      String path) {
    this.start = start;
    // A rule that matched nothing has its stop token before its start token.
    this.stop = stop == null || stop.getStopIndex() < start.getStartIndex() ? start : stop;
    this.path = path;
  }

  @Override
  public String text() {
    CharStream input = start.getInputStream();
    // Without an input stream or a start offset, for example on a token that was made up, the
    // token's own text is used.
    if (input == null || start.getStartIndex() < 0 || stop.getStopIndex() < start.getStartIndex()) {
      return start.getText();
    }
    return input.getText(Interval.of(start.getStartIndex(), stop.getStopIndex()));
  }

  @Override
  public TokenPosition pos() {
    // ANTLR counts columns from 0; positions here count from 1.
    return new TokenPosition(path, start.getLine(), start.getCharPositionInLine() + 1,
        start.getStartIndex());
  }

  @Override
  public TokenPosition endPos() {
    // The end column is one past the last character: "abc" at 0-based column 4 ends at column 8.
    // The end offset is exclusive, hence stopIndex + 1.
    int len = stop.getText() == null ? 0 : stop.getText().length();
    return new TokenPosition(path, stop.getLine(), stop.getCharPositionInLine() + 1 + len,
        stop.getStopIndex() + 1);
  }

  @Override
  public String toString() {
    return text();
  }
}
