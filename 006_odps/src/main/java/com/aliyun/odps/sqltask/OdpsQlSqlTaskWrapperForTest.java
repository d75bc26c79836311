/*
 * Test helper that compiles script text with an empty environment map and exposes the parsed tree
 * and a pre-parse result per statement. Both public compile methods follow the same steps. Each
 * builds a command through the inherited makeCompileCommand, wraps the inherited external logger,
 * compiles with a new compiler and reads its AST. preParse4Script then flattens the tree into
 * statements and pre-parses each one against that compiler's default project and table resolver.
 * setEnv writes into the inherited env map, so a value set before the call changes the partition
 * rollback setting read during pre-parse.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.CompoundStatement;
import com.aliyun.odps.compiler.CreateViewStatement;
import com.aliyun.odps.compiler.EmptyStatement;
import com.aliyun.odps.compiler.ExplainStatement;
import com.aliyun.odps.compiler.OdpsQlCompiler;
import com.aliyun.odps.compiler.PreParseUtils;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.Statement;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TreeScanner;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.log.WrapperLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OdpsQlSqlTaskWrapperForTest  extends OdpsCompilerWrapper {

  public OdpsQlSqlTaskWrapperForTest() {
    super(new HashMap<>());
  }

  public List<PreParseUtils.PreParseResult> preParse4Script(String task) throws IOException {
    CompileCommand cmd = this.makeCompileCommand(task, true);
    WrapperLogger logger =
        new WrapperLogger(externalLogger, cmd.isReportMessageKey(), isWarningDisable(), false);

    OdpsQlCompiler compiler = new OdpsQlCompiler();
    compiler.compile(cmd, logger);
    List<Statement> stmts = getStatements(compiler.getAst());
    List<PreParseUtils.PreParseResult> results = new ArrayList<>();
    for (Statement stmt : stmts) {
      PreParseUtils.PreParseResult res = PreParseUtils.preParse(stmt, compiler.getDefaultProject(),
          compiler.getTableResolver(),
          env.get("odps.ddl.create.table.partition.rollback"), true);
      results.add(res);
    }
    return results;
  }

  public Script getAst(String task) throws IOException {
    CompileCommand cmd = this.makeCompileCommand(task, true);
    WrapperLogger logger =
        new WrapperLogger(externalLogger, cmd.isReportMessageKey(), isWarningDisable(), false);

    OdpsQlCompiler compiler = new OdpsQlCompiler();
    compiler.compile(cmd, logger);
    return compiler.getAst();
  }

  /**
   * Collects statements depth-first in tree order. Compound and empty statements are not added,
   * but their children are still scanned.
   */
  private List<Statement> getStatements(Script s) {
    List<Statement> stmts = new ArrayList<>();
    new TreeScanner<Void, Void>() {

      // Returning null here stops the scanner from descending into explain and create-view nodes,
      // so statements nested inside them are not collected.
      @Override
      public Void visit(ExplainStatement t, Void aVoid) { return null; }

      @Override
      public Void visit(CreateViewStatement t, Void aVoid) { return null; }

      @Override
      public Void scan(SyntaxTreeNode t, Void aVoid) {
        if (t == null) {
          return null;
        }
        if (t instanceof Statement && !(t instanceof CompoundStatement) && !(t instanceof EmptyStatement)) {
          stmts.add((Statement)t);
        }
        return super.scan(t, aVoid);
      }
    }.scan(s, null);
    return stmts;
  }

  /**
   * Returns the inherited cmd field, not the command built by the compile methods, which is held
   * only in a local variable.
   */
  public CompileCommand getCmd() {
    return cmd;
  }

  @Override
  public void setEnv(String key, String value) {
    env.put(key, value);
  }

}
