/*
 * Decides whether a parsed script holds more than one statement by walking its syntax tree. The
 * scan override counts each Statement node that is neither compound nor empty, and the second such
 * node sets the flag. IF and LOOP statements set the flag at once. View definitions, EXPLAIN and
 * WITH clauses are not descended into. The count and the flag live on the instance and are never
 * reset, so they build up over repeated check calls.
 */
package com.aliyun.odps.compiler;

import java.util.HashSet;
import java.util.Set;

public class MultiStatementScanner extends TreeScanner<Void, Void>{
  /**
   * Project names read by isInWhiteList; check does not consult this set.
   */
  private static Set<String> projectWhiteList = new HashSet<>();

  static {

    projectWhiteList.add("ant_fundcheck");

    projectWhiteList.add("amap_db_track");

    projectWhiteList.add("ytad");

    projectWhiteList.add("juhe");

    projectWhiteList.add("dataplus");

    projectWhiteList.add("yunji");

  }

  public boolean isHasMultiStatement() {
    return hasMultiStatement;
  }

  private boolean hasMultiStatement;

  private int statementCount = 0;

  /**
   * multi statement检测
   *
   * @return true 代表有multi statement
   */
  public boolean check(final Script script, final String projectName) {
    if (script == null) {
      return false;
    }

    script.accept(this, null);
    return hasMultiStatement;
  }

  /**
   * whitelist判断
   */
  public boolean isInWhiteList(final String projectName) {
    return projectWhiteList.contains(projectName);
  }

  @Override
  public Void visit(Script t, Void param) {
    return super.visit(t, param);
  }

  /**
   * Returning without calling super stops the scan from descending, so nothing beneath these nodes
   * adds to the count.
   */
  @Override
  public Void visit(CreateViewStatement t, Void param) {
    // skip view
    return null;
  }

  @Override
  public Void visit(ExplainStatement t, Void param) {
    return null;
  }

  @Override
  public Void visit(IfStatement t, Void param) {
    hasMultiStatement = true;
    return null;
  }

  @Override
  public Void visit(LoopStatement ls, Void param) {
    hasMultiStatement = true;
    return null;
  }

  @Override
  public Void visit(WithClause t, Void param) {
    // skip with clause
    return null;
  }

  @Override
  protected Void scan(SyntaxTreeNode t, Void param) {
    // Example: for "a; b;" the first statement gives count 1 and the second gives count 2 and sets
    // the flag. A block wrapping them is not counted itself, but its children are.
    if (t instanceof Statement && !(t instanceof CompoundStatement) && !(t instanceof EmptyStatement)) {
      // 两条及以上的语句算multi-statement, 设置hasMultiStatement = true
      statementCount++;
      if (statementCount > 1) {
        hasMultiStatement = true;
      }
    }

    return super.scan(t, param);
  }
}
