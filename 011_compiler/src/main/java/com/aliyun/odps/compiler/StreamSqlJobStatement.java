/*
 * Syntax node for a stream job: a named list of body statements. accept dispatches to the
 * visitor's overload for this type, and getCategory reports STREAM. toString prints CREATE
 * STREAMJOB name AS, then each body statement on its own four-space-indented line, then END
 * STREAMJOB;.
 */
package com.aliyun.odps.compiler;

public class StreamSqlJobStatement extends Statement {
  private SyntaxTreeNodeList<Statement> body;
  private Identifier jobName;

  StreamSqlJobStatement(ParseTreeInfo pt, Identifier jobName, SyntaxTreeNodeList<Statement> body) {
    super(pt);
    this.jobName = jobName;
    this.body = body;
  }

  public SyntaxTreeNodeList<Statement> getBody() {
    return body;
  }

  public void setBody(SyntaxTreeNodeList<Statement> body) {
    this.body = body;
  }

  public Identifier getJobName() {
    return jobName;
  }

  public void setJobName(Identifier jobName) {
    this.jobName = jobName;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public Category getCategory() {
    return Category.STREAM;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("CREATE STREAMJOB ").append(jobName).append(" AS\n    ");
    appendList(sb, body, "\n    ");
    sb.append("\nEND STREAMJOB;");
    return sb.toString();
  }
}
