/*
 * The root syntax node for a script. It pairs a compound statement holding the top-level program
 * with an optional list of function definitions, stored in child slots 0 and 1. append merges
 * another script into this one in place and returns this.
 */
package com.aliyun.odps.compiler;

public class Script extends SyntaxTreeNode {
  private CompoundStatement program;
  private SyntaxTreeNodeList<FunctionDefinition> functions;

  Script(ParseTreeInfo parseTreeInfo, CompoundStatement program, SyntaxTreeNodeList<FunctionDefinition> functions) {
    super(parseTreeInfo);
    setProgram(program);
    setFunctions(functions);
  }

  Script append(Script script) {
    // The other script's whole program is added as one nested statement, not flattened into this
    // program. Its functions are appended, or taken over through setFunctions when this script has
    // none.
    if (script.program != null)
      program.getStatements().add(script.program);

    if (script.functions != null) {
      if (functions != null)
        functions.addAll(script.functions);
      else
        setFunctions(script.functions);
    }

    return this;
  }

  public Script(ParseTreeInfo parseTreeInfo) {
    // The public constructor starts with an empty program so that append always has statements to
    // add to, and with functions set to null.
    this(parseTreeInfo, new CompoundStatement(parseTreeInfo), null);
  }

  public CompoundStatement getProgram() {
    return program;
  }

  public void setProgram(CompoundStatement program) {
    setChild(0, program);
  }

  public SyntaxTreeNodeList<FunctionDefinition> getFunctions() {
    // A null function list is returned as an empty list, so callers can iterate without a null
    // check.
    return functions != null ? functions : SyntaxTreeNodeList.emptyList();
  }

  public void setFunctions(SyntaxTreeNodeList<FunctionDefinition> functions) {
    setChild(1, functions);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
    case 0:
      program = replaceChild(id, program, child);
      break;
    case 1:
      functions = replaceChild(id, functions, child);
      break;
    default:
      super.setChild(id, child);
      break;
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(program.toString());
    buf.append('\n');
    // The program comes first, followed by each function on its own line ending in a semicolon.
    if (functions != null) {
      for (FunctionDefinition fun : functions) {
        buf.append(fun).append(';').append('\n');
      }
    }
    return buf.toString();
  }

  @Override
  public <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
