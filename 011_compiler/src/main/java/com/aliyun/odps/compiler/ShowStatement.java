/*
 * Represents a parsed SHOW statement as a syntax-tree node. A Type picks the kind of SHOW, and up
 * to six optional parts are kept as numbered child slots: table partition, job name, from, to,
 * limit and column list. Every constructor leads into the eight-argument one, which stores the
 * type directly and passes each part through its setter, so every part enters through setChild.
 * accept hands the node to a TreeVisitor, and toString prints the statement back as text.
 */
package com.aliyun.odps.compiler;

public final class ShowStatement extends Statement {

  enum Type {
    SECURITYCONFIGURATION,
    FLAGS,
    P,
    JOB,
    STATISTIC_LIST,
    STATISTIC,
    FUNCTIONS
  }

  private Type type;
  private TablePartition tablePartition;
  private StringLiteral jobName;
  private StringLiteral from;
  private StringLiteral to;
  private BigintLiteral limit;
  private SyntaxTreeNodeList<Identifier> columns;

  ShowStatement(ParseTreeInfo pt, Type type) {
    this(pt, type, null, null);
  }

  ShowStatement(ParseTreeInfo pt, Type type, TablePartition tp, SyntaxTreeNodeList<Identifier> columns) {
    this(pt, type, tp, columns, null, null, null, null);
  }

  public ShowStatement(
      ParseTreeInfo pt,
      Type type,
      StringLiteral name,
      StringLiteral from,
      StringLiteral to,
      BigintLiteral number) {
    this(pt, type, null, null, name, from, to, number);
  }

  /**
   * Parts that a kind of SHOW does not use are passed as null, which is how the shorter
   * constructors fill them.
   */
  ShowStatement(
      ParseTreeInfo pt,
      Type type,
      TablePartition tp,
      SyntaxTreeNodeList<Identifier> columns,
      StringLiteral name,
      StringLiteral from,
      StringLiteral to,
      BigintLiteral number) {
    super(pt);
    setType(type);
    setTablePartition(tp);
    setJobName(name);
    setFrom(from);
    setTo(to);
    setLimit(number);
    setColumns(columns);
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public TablePartition getTablePartition() {
    return tablePartition;
  }

  public void setTablePartition(TablePartition tablePartition) {
    setChild(0, tablePartition);
  }

  public StringLiteral getJobName() {
    return jobName;
  }

  public void setJobName(StringLiteral jobName) {
    setChild(1, jobName);
  }

  public StringLiteral getFrom() {
    return from;
  }

  public void setFrom(StringLiteral from) {
    setChild(2, from);
  }

  public StringLiteral getTo() {
    return to;
  }

  public void setTo(StringLiteral to) {
    setChild(3, to);
  }

  public BigintLiteral getLimit() {
    return limit;
  }

  public void setLimit(BigintLiteral limit) {
    setChild(4, limit);
  }

  public SyntaxTreeNodeList<Identifier> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<Identifier> columns) {
    setChild(5, columns);
  }

  /**
   * Maps slot ids 0 to 5 onto the six part fields and stores whatever replaceChild returns, so the
   * setters and any code that sets children by id update the same fields. Other ids go to the
   * superclass, and these ids must stay in step with the setters above.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        tablePartition = replaceChild(id, tablePartition, child);
        break;
      case 1:
        jobName = replaceChild(id, jobName, child);
        break;
      case 2:
        from = replaceChild(id, from, child);
        break;
      case 3:
        to = replaceChild(id, to, child);
        break;
      case 4:
        limit = replaceChild(id, limit, child);
        break;
      case 5:
        columns = replaceChild(id, columns, child);
        break;
      default:
        super.setChild(id, child);
        break;
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // Parts print after the type name in a fixed order, each only when non-null, and a ';' ends
    // the text; for example type FUNCTIONS with no parts gives "SHOW FUNCTIONS;".
    StringBuilder sb = new StringBuilder("SHOW ").append(type.name());
    if (tablePartition != null) {
      sb.append(' ').append(tablePartition);
    }
    if (columns != null) {
      sb.append(" COLUMNS ");
      // An empty column list still prints the COLUMNS keyword but no parentheses.
      if (!columns.isEmpty()) {
        sb.append("(").append(columns).append(")");
      }
    }
    if (jobName != null) {
      sb.append(' ').append(jobName);
    }
    if (from != null) {
      // From and to print their raw value inside single quotes, while the job name prints through
      // its own toString.
      sb.append(" FROM '").append(from.value).append('\'');
    }
    if (to != null) {
      sb.append(" TO '").append(to.value).append('\'');
    }
    if (limit != null) {
      sb.append(' ').append(limit);
    }
    return sb.append(';').toString();
  }
}
