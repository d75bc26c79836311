/*
 * Syntax node for a SET statement that holds a key and either a plain string value or a SkewInfo,
 * plus an optional file path literal. The key, skew info and file path are tree children in slots
 * 0, 1 and 2, assigned through setChild, while the value is a plain field. toString prints the
 * value when present and falls back to the skew info otherwise.
 */
package com.aliyun.odps.compiler;

/**
 * Example Statements:
 * 1. MR Task: set 'odps.mapred.map.cache.files'='hdfs:///tmp/f.lib' ;
 * 2. Skewjoin: set odps.sql.skewjoin=[[col1, col2], [col2], ['read1', 'read2']];
 * 3. Cupid Task: set odps.cupid.table.hints='xxx.xxx.xxx.xxx:port\n...';
 */
public class SetStatement extends Statement {

  private Identifier key;
  private SkewInfo skewInfo;
  private StringLiteral filePath;
  private String value;

  SetStatement(ParseTreeInfo pt, Identifier key, String value) {
    this(pt, key, value, null, null);
  }

  /**
   * The skew form also stores the skew info's text as the value, so toString prints that text
   * rather than calling appendTo.
   */
  SetStatement(ParseTreeInfo pt, Identifier key, SkewInfo skewInfo) {
    this(pt, key, skewInfo.toString(), skewInfo, null);
  }

  SetStatement(ParseTreeInfo pt, Identifier key, String value, SkewInfo skewInfo) {
    this(pt, key, value, skewInfo, null);
  }

  SetStatement(
      ParseTreeInfo pt, Identifier key, String value, SkewInfo skewInfo, StringLiteral filePath) {
    super(pt);
    // The key is required, since toString reads its name whenever a value or skew info is present.
    assert key != null;
    setKey(key);
    setSkewInfo(skewInfo);
    setFilePath(filePath);
    this.value = value;
  }

  public Identifier getKey() {
    return key;
  }

  /**
   * Goes through setChild so the child is attached by replaceChild rather than assigned directly.
   */
  public void setKey(Identifier key) {
    setChild(0, key);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public SkewInfo getSkewInfo() {
    return skewInfo;
  }

  public void setSkewInfo(SkewInfo skewInfo) {
    setChild(1, skewInfo);
  }

  public StringLiteral getFilePath() {
    return filePath;
  }

  public void setFilePath(StringLiteral filePath) {
    setChild(2, filePath);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        key = replaceChild(0, key, child);
        break;
      case 1:
        skewInfo = replaceChild(1, skewInfo, child);
        break;
      case 2:
        filePath = replaceChild(2, filePath, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("SET ");
    // With neither a value nor skew info the key is left out and the output is just "SET ;". The
    // file path is never printed.
    if ((value != null || skewInfo != null)) {
      buf.append(key.name).append('=');
      if (value != null) {
        buf.append(value);
      } else if (skewInfo != null) {
        skewInfo.appendTo(buf);
      }
    }
    buf.append(';');
    return buf.toString();
  }
}
