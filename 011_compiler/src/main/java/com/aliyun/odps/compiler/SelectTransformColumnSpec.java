package com.aliyun.odps.compiler;

public class SelectTransformColumnSpec extends ColumnSpec {
  protected static final int CHILD_COUNT = 8;

  private SyntaxTreeNodeList<Expression> inputs;
  private SyntaxTreeNodeList<NameType> outputs;
  private StringLiteral using;
  private SyntaxTreeNodeList<StringLiteral> resources;
  private TableRowFormat readerFormat;
  private StringLiteral reader;
  private TableRowFormat writerFormat;
  private StringLiteral writer;

  public SelectTransformColumnSpec(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> inputs, SyntaxTreeNodeList<NameType> outputs, StringLiteral using, SyntaxTreeNodeList<StringLiteral> resources, TableRowFormat readerFormat, StringLiteral reader, TableRowFormat writerFormat, StringLiteral writer) {
    super(pt);
    setInputs(inputs);
    setOutputs(outputs);
    setUsing(using);
    setResources(resources);
    setReaderFormat(readerFormat);
    setReader(reader);
    setWriterFormat(writerFormat);
    setWriter(writer);
  }

  public SyntaxTreeNodeList<Expression> getInputs() {
    return inputs;
  }

  public void setInputs(SyntaxTreeNodeList<Expression> inputs) {
    setChild(0, inputs);
  }

  public SyntaxTreeNodeList<NameType> getOutputs() {
    return outputs;
  }

  public void setOutputs(SyntaxTreeNodeList<NameType> outputs) {
    setChild(1, outputs);
  }

  public StringLiteral getUsing() {
    return using;
  }

  public void setUsing(StringLiteral using) {
    setChild(2, using);
  }

  public SyntaxTreeNodeList<StringLiteral> getResources() {
    return resources;
  }

  public void setResources(SyntaxTreeNodeList<StringLiteral> resources) {
    setChild(3, resources);
  }

  public TableRowFormat getReaderFormat() {
    return readerFormat;
  }

  public void setReaderFormat(TableRowFormat readerFormat) {
    setChild(4, readerFormat);
  }

  public StringLiteral getReader() {
    return reader;
  }

  public void setReader(StringLiteral reader) {
    setChild(5, reader);
  }

  public TableRowFormat getWriterFormat() {
    return writerFormat;
  }

  public void setWriterFormat(TableRowFormat writerFormat) {
    setChild(6, writerFormat);
  }

  public StringLiteral getWriter() {
    return writer;
  }

  public void setWriter(StringLiteral writer) {
    setChild(7, writer);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        inputs = replaceChild(id, inputs, child);
        break;
      case 1:
        outputs = replaceChild(id, outputs, child);
        break;
      case 2:
        using = replaceChild(id, using, child);
        break;
      case 3:
        resources = replaceChild(id, resources, child);
        break;
      case 4:
        readerFormat = replaceChild(id, readerFormat, child);
        break;
      case 5:
        reader = replaceChild(id, reader, child);
        break;
      case 6:
        writerFormat = replaceChild(id, writerFormat, child);
        break;
      case 7:
        writer = replaceChild(id, writer, child);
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
