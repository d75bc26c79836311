package com.aliyun.odps.compiler;

public class TableFileFormat extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 3;

  private Identifier formatName;
  private StringLiteral inputFormat;
  private StringLiteral outputFormat;

  public TableFileFormat(ParseTreeInfo pt, Identifier formatName, StringLiteral inputFormat, StringLiteral outputFormat) {
    super(pt);
    setFormatName(formatName);
    setInputFormat(inputFormat);
    setOutputFormat(outputFormat);
  }
  public TableFileFormat(ParseTreeInfo pt, StringLiteral inputFormat, StringLiteral outputFormat) {
    this(pt, null, inputFormat, outputFormat);
  }

  public TableFileFormat(ParseTreeInfo pt, Identifier formatName) {
    this(pt, formatName, null, null);
  }


  public Identifier getFormatName() {
    return formatName;
  }

  public void setFormatName(Identifier formatName) {
    setChild(0, formatName);
  }

  public StringLiteral getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(StringLiteral inputFormat) {
    setChild(1, inputFormat);
  }

  public StringLiteral getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(StringLiteral outputFormat) {
    setChild(2, outputFormat);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        formatName = replaceChild(id, formatName, child);
        break;
      case 1:
        inputFormat = replaceChild(id, inputFormat, child);
        break;
      case 2:
        outputFormat = replaceChild(id, outputFormat, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
