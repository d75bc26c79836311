/*
 * Scans a parsed script to find which cache variables it reads, what it assigns, and whether it is
 * a plain query. The static collect method runs the tree scan first, so the visit overrides can
 * fill target, expression, dependencies and the select and explain flags. It then takes the text
 * of the innermost first statement and decides the limit flag. Callers read the results through
 * the getters after collect returns.
 */
package com.aliyun.odps.sqltask.cache;

import com.aliyun.odps.compiler.AssignmentStatement;
import com.aliyun.odps.compiler.CompoundStatement;
import com.aliyun.odps.compiler.ExplainStatement;
import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.ExpressionStatement;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.Select;
import com.aliyun.odps.compiler.TreeScanner;
import com.aliyun.odps.compiler.Variable;

import java.util.HashSet;
import java.util.Set;

public class VariableDependenciesCollector extends TreeScanner<Void, Void> {
  public static final int SELECT_MAX_LINE_COUNT = 10000;
  String target;
  Expression expression;
  /**
   * Holds each variable name seen during the scan that cacheContext already knows; the set drops
   * repeated names, so a variable read three times is listed once.
   */
  Set<String> dependencies = new HashSet<>();
  CacheContext cacheContext;
  String text;
  Script script;
  boolean isSelectStatement = false;
  boolean isExplain = false;
  /**
   * Starts true and is cleared only by collect, so a collector built directly through the
   * constructor reports a limit clause.
   */
  boolean hasSelectLimitClause = true;

  public VariableDependenciesCollector(CacheContext cacheContext) {
    this.cacheContext = cacheContext;
  }

  public static VariableDependenciesCollector collect(CacheContext cacheContext, Script script) {
    VariableDependenciesCollector collector = new VariableDependenciesCollector(cacheContext);
    collector.scan(script, null);
    Object program = script.getProgram();
    //get text
    while (program instanceof CompoundStatement) {
      program = ((CompoundStatement) program).getStatements().get(0);
    }
    collector.text = program.toString();

    if (collector.isSelectStatement) {
      if (program instanceof ExpressionStatement) {
        Expression expr = ((ExpressionStatement) program).getExpression();
        if (expr instanceof Select) {
          Select sel = (Select) expr;
          // The flag is cleared only when all of these hold: a statement was visited as an
          // expression statement, the first statement is a Select with no post-select or no limit
          // in it, and its text ends with a semicolon.
          if (sel.getPostSelect() == null || sel.getPostSelect().getLimit() == null) {
            String scriptText = collector.text;
            if (scriptText != null && scriptText.length() > 0 && scriptText.charAt(
                scriptText.length() - 1) == ';') {
              collector.hasSelectLimitClause = false;
            }
          }
        }
      }
    }
    collector.script = script;
    return collector;
  }

  @Override
  public Void visit(AssignmentStatement t, Void aVoid) {
    // The right-hand side is scanned but the left-hand side is not, so the assigned variable is
    // not counted as its own dependency; with several assignments the last one visited sets target
    // and expression.
    scan(t.getRHS(), null);
    target = t.getLHS().toString();
    this.expression = t.getRHS();
    return null;
  }

  @Override
  public Void visit(Variable t, Void aVoid) {
    // A variable counts as a dependency only when the cache context returns a non-null value for
    // its name; unknown names are ignored.
    if (cacheContext.getVariable(t.toString()) != null) {
      dependencies.add(t.toString());
    }
    return super.visit(t, aVoid);
  }

  @Override
  public Void visit(ExpressionStatement stmt, Void aVoid) {
    // Any expression statement visited sets this flag, not only a select.
    isSelectStatement = true;
    return super.visit(stmt, aVoid);
  }

  @Override
  public Void visit(ExplainStatement stmt, Void aVoid) {
    isExplain = true;
    return super.visit(stmt, aVoid);
  }

  public boolean hasSelectLimitClause() {
    return hasSelectLimitClause;
  }

  public Script getScript() {
    return script;
  }

  public String getTarget() {
    return this.target;
  }

  public Expression getExpression() {
    return this.expression;
  }

  public String getText() {
    return this.text;
  }

  public Set<String> getDependencies() {
    return dependencies;
  }

  public boolean isSelectStatement() {
    // An explain of a select sets both flags, so it is not reported as a select statement.
    return isSelectStatement && !isExplain;
  }
}
