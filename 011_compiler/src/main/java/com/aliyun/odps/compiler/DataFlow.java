/*
 * Finds variables that are read before every path has assigned them, and variables that are never
 * read, then logs each one. A DataFlowContext carries the defined and used symbols through the
 * scan. Assignments with a right-hand side and function parameters define symbols, while variable
 * and table references use them. If branches and loop bodies are scanned in a branch context whose
 * definitions are intersected back, so a symbol counts as defined afterward only when every path
 * defined it.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

/**
 * 检测变量的定义-使用关系
 */
public class DataFlow extends TreeScannerWithSymbols<DataFlowContext, DataFlowContext>
    implements CompilerComponent {
  Logger logger;

  /**
   * Must run before analyze, which logs through this logger.
   */
  public void initialize(CompilerContext context) {
    this.logger = context.getLogger();
  }

  void analyze(SyntaxTreeNode s) {
    DataFlowContext ctx = new DataFlowContext();
    this.scan(s, ctx); // define-use 检测

    // Never-used variables are reported as warnings; uninitialized ones below are reported as
    // errors.
    for (Variable v: ctx.neverUsedVariables) {
      logger.log(new CompilerLogItem(LogLevel.WARNING, v.pos(), "TypeError", "flow.var.never.used",
          new Object[]{v.name}));
    }

    for (Variable v: ctx.uninitializedVariables) {
      logger.log(new CompilerLogItem(LogLevel.ERROR, v.pos(), "TypeError", "flow.var.uninitialized",
          new Object[]{v.name}));
    }
  }

  @Override
  public DataFlowContext visit(CompoundStatement t, DataFlowContext p) {
    super.visit(t, p);
    // After the block's children are scanned, each symbol in the current table that nothing read
    // is reported. Uses are shared across branches, so a read in any branch counts.
    for (Symbol s: this.symbols.table.values()) {
        if (!p.isUsed(s)) {
          p.neverUsedVariables.add(s.decl);
        }
    }
    return p;
  }

  @Override
  public DataFlowContext visit(AssignmentStatement t, DataFlowContext p) {
    super.visit(t, p);
    // An assignment without a right-hand side defines nothing, so later reads still report the
    // variable.
    if (t.getRHS() != null) {
      Symbol s = symbols.get(t.getLHS().name);
      p.define(s);
     }
    return p;
  }

  @Override
  public DataFlowContext visit(VariableFactor t, DataFlowContext p) {
    super.visit(t, p);
    Symbol s = symbols.get(t.getVariable().name);
    if (!p.isDefined(s)) {
      p.uninitializedVariables.add(t.getVariable());
    }
    p.use(s);
    return p;
  }

  @Override
  public DataFlowContext visit(TableVariableRef t, DataFlowContext p) {
    super.visit(t, p);
    Symbol s = symbols.get(t.getVariable().name);
    if (!p.isDefined(s)) {
      p.uninitializedVariables.add(t.getVariable());
    }
    p.use(s);
    return p;
  }

  @Override
  public DataFlowContext visit(IfStatement t, DataFlowContext p) {
    scan(t.getCondition(), p);
    DataFlowContext branch = p.branch();
    // each branch's context is defined and used in place (a plain statement's scan gives null)
    if (t.getTrueStatement() != null)
      scan(t.getTrueStatement(), p);
    if (t.getFalseStatement() != null)
      scan(t.getFalseStatement(), branch);
    p.merge(branch);
    return p;
  }

  @Override
  public DataFlowContext visit(LoopStatement t, DataFlowContext p) {
    scan(t.getLoopVariable(), p);
    scan(t.getLowerBound(), p);
    scan(t.getUpperBound(), p);
    // The body may run zero times, and merging intersects, so symbols first assigned only in the
    // body are not defined after the loop.
    DataFlowContext branch = p.branch();
    scan(t.getBody(), branch);
    p.merge(branch);
    return p;
  }

  @Override
  public DataFlowContext visit(FunctionDefinition t, DataFlowContext p) {
    if (t.getParameters() != null) {
      for (ParameterDefinition param: t.getParameters()) {
        p.define(this.symbols.get(param.getVariable().name));
      }
    }
    p = super.visit(t, p);
    // The return variable must be defined on every path by the end of the body. For example, one
    // assigned only in the true branch of an if without else is removed by the merge and reported
    // here.
    if (!p.isDefined(this.symbols.get(t.getReturnVariable().name))) {
      p.uninitializedVariables.add(t.getReturnVariable()); // return 值不确定
    }
    return p;
  }
}
