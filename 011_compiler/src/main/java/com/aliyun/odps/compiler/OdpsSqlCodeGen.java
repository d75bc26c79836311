/*
 * Rewrites a parsed script into SQL text. generate first scans the program: assignments to
 * table-typed variables become inserts into per-variable temporary tables, references to those
 * variables and their columns are redirected to the temporary tables, unresolved insert targets
 * are collected, and typed NULL or retyped decimal literals are wrapped in casts. It then prepends
 * drop and create statements, runs dependency analysis and prints each non-empty statement under a
 * numbered header comment. initialize must run before generate, because it sets the logger and the
 * default project used for temporary table names.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CodeGenerator;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Translates a script into plain SQL: table variables are materialized as temporary
 * tables (lifecycle 3) and unresolved output tables are dropped and recreated
 * (lifecycle 90) before the script statements.
 */

public class OdpsSqlCodeGen extends TreeScannerWithSymbols<Void, Void> implements CodeGenerator {
  /**
   * Maps a table variable's name, stored lowercased, to the temporary table holding its value;
   * filled by substAssignement and read by the TableVariableRef and ColumnVariableFactor visitors.
   */
  HashMap<String, QualifiedName> var2tmpTable = new HashMap<>();
  /**
   * Insert targets found unresolved during the scan, with the type info seen at the first insert
   * into each; every entry later gets a drop and a create with lifecycle 90.
   */
  HashMap<QualifiedName, TableTypeInfo> outputTables = new HashMap<>();
  String defaultProject;
  Logger logger;
  boolean useLegacyDecimalType;

  OdpsSqlCodeGen() {
  }

  @Override
  public void initialize(CompilerContext cc) {
    logger = cc.getLogger();
    defaultProject = cc.getDefaultProject();
    useLegacyDecimalType = cc.usingLegacyDecimal();
  }

  @Override
  public String getFormat() {
    return "sql";
  }

  @Override
  public StringCodeOutput generate(Script s) {
    CompoundStatement program = s.getProgram();
    // The scan must come first: the visitors fill var2tmpTable and outputTables, which the two
    // generators below read.
    scan(program, null);
    List<Statement> createTmpTableStmts = generateCreateTmpTableStatements();
    program.getStatements().addAll(0, createTmpTableStmts);
    List<Statement> createOutputTableStmts = generateCreateTableStatementsForOutputs();
    // Both lists are inserted at index 0, so the output-table statements end up before the
    // temporary-table ones, and both precede the script's own statements.
    program.getStatements().addAll(0, createOutputTableStmts);
    StringWriter w = new StringWriter();
    PrintWriter pw = new PrintWriter(w);
    try {
      // Dependency analysis runs on the complete list, prepended statements included, before emit
      // numbers and prints it.
      Dependency.build(program);
      emit(program.getStatements(), pw);
      // the script's functions as written, after its statements (Script.toString)
      for (FunctionDefinition fun : s.getFunctions()) {
        pw.println(fun.pt.text());
      }
    } catch (CompilerException ex) {
      logger.log(ex);
    }
    return new StringCodeOutput("sql", w.toString());
  }

  /**
   * Numbers statements from 1 in list order, skipping empty ones, which substAssignement leaves
   * behind; e.g. [create, empty, insert] gives the create id 1 and the insert id 2. Ids are stored
   * on the nodes so headers can cite the statements they depend on.
   */
  static void emit(List<Statement> stmts, PrintWriter output) {
    int id = 0;
    for (Statement stmt : stmts) {
      if (stmt instanceof EmptyStatement) {
        continue;
      }
      ++id;
      TreeExt.setId(stmt, id);
      emit(stmt, output);
    }
  }
  
  static void emit(Statement stmt, PrintWriter output) {
    Integer id = TreeExt.id(stmt);
    emitStatementComment(stmt, id, output);
    output.println(stmt);
  }
  
  /**
   * Writes a header such as "-- 3 depends 1,2; inputs a; outputs b", then one line per input
   * table, followed by its type info when that is known, and one line per output table.
   */
  static void emitStatementComment(Statement stmt, int id, PrintWriter output) {
    output.print("-- " + id);
    Set<Statement> dependency = TreeExt.dependency(stmt);
    if (dependency != null && !dependency.isEmpty()) {
      // A sorted set makes dependency ids print in ascending order, whatever the order of the
      // dependency set.
      SortedSet<Integer> depStmtIds = new TreeSet<>();
      for (Statement dep : dependency) {
        depStmtIds.add(TreeExt.id(dep));
      }
      output(depStmtIds, " depends ", output);
    }
    Set<TableNameRef> inputTableNames = TreeExt.inputs(stmt);
    if (inputTableNames != null) {
      output(inputTableNames, "; inputs ", output);
    }
    Set<TableNameRef> outputTableNames = TreeExt.outputs(stmt);
    if (outputTableNames != null) {
      output(outputTableNames, "; outputs ", output);
    }
    output.println();
    if (inputTableNames != null) {
      for (TableNameRef tableName : inputTableNames) {
        TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(tableName);
        output.write("--   input ");
        output.write(tableName.toString());
        if (tableTypeInfo != null) {
          output.write(' ');
          output.write(tableTypeInfo.toString());
        }
        output.println();
      }
    }
    if (outputTableNames != null) {
      for (TableNameRef tableName : outputTableNames) {
        TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(tableName);
        output.write("--   output ");
        output.write(tableName.toString());
        output.println();
      }
    }
  }

  /**
   * Prints the prefix, then the items separated by commas with no trailing separator; an empty
   * collection prints only the prefix.
   */
  static <T> void output(Collection<T> srcs, String prefix, PrintWriter output) {
    output.print(prefix);
    boolean first = true;
    for (T t : srcs) {
      if (first) {
        first = false;
      } else {
        output.print(',');
      }
      output.print(t);
    }
  }
  
  QualifiedName generateTempTableId(Variable v) {
    QualifiedName tempTableName;
    Identifier project = new Identifier(v.pt, defaultProject);
    Identifier id = new Identifier(v.pt, "_tmp_" + v.name.substring(1));
    tempTableName = new QualifiedName(v.pt, project, id);
    TreeExt.setType(tempTableName, symbols.getType(v.name));
    return tempTableName;
  }
  
  /**
   * Emits a drop and then a create with lifecycle 3 for each temporary table. The column
   * declarations come from the table type attached in generateTempTableId. generatedTmpTables
   * keeps a table to one pair even if several variables map to it.
   */
  List<Statement> generateCreateTmpTableStatements() {
    List<Statement> stmts = new ArrayList<>();
    HashSet<String> generatedTmpTables = new HashSet<>();
    for (QualifiedName tmpTableId : var2tmpTable.values()) {
      if (!generatedTmpTables.contains(tmpTableId.getName().toString())) {
        stmts.add(new DropTableStatement(Token.EOF, TreeExt.clone(tmpTableId), true, false));
        TableNameRef tmpTableRef = new TableNameRef(TreeExt.clone(tmpTableId));
        TableType tmpTableType = TreeExt.tableType(tmpTableId);
        TreeExt.setType(tmpTableRef, tmpTableType);
        TreeExt.setTableTypeInfo(tmpTableRef, new TableTypeInfo(tmpTableType));
        stmts.add(new CreateTableStatement(Token.EOF, tmpTableRef, true,
            Type2Decl.fromType((TableType)TreeExt.type(tmpTableRef)), null, 
            null, new LifecycleClause(Token.EOF, new BigintLiteral(3)),
            null, null, null, null, null));
        generatedTmpTables.add(tmpTableId.getName().name());
      }
    }
    return stmts;
  }

  /**
   * Emits a drop and a create, with lifecycle 90, for each collected output table. The partition
   * clause appears only when the table has partition types. HashMap iteration leaves the order
   * between tables unspecified.
   */
  List<Statement> generateCreateTableStatementsForOutputs() {
    List<Statement> stmts = new ArrayList<>();
    for (Map.Entry<QualifiedName, TableTypeInfo> entry : outputTables.entrySet()) {
      QualifiedName tableName = entry.getKey();
      TableTypeInfo tableTypeInfo = entry.getValue();
      stmts.add(new DropTableStatement(Token.EOF, TreeExt.clone(tableName), true, false));
      TableNameRef tableRef = new TableNameRef(TreeExt.clone(tableName));
      TreeExt.setTableTypeInfo(tableRef, tableTypeInfo);
      stmts.add(new CreateTableStatement(Token.EOF, tableRef, true,
          Type2Decl.fromType(tableTypeInfo.columnsType), 
          tableTypeInfo.partitionsType == null ? null :
              Type2Decl.fromType(tableTypeInfo.partitionsType), 
          null, new LifecycleClause(Token.EOF, new BigintLiteral(90)),
          null, null, null, null, null));
    }
    return stmts;
  }

  /**
   * Assignments to built-in-typed variables, or with no right-hand side, become empty statements
   * that emit skips. Any other assignment becomes an insert of the right-hand table expression
   * into the variable's temporary table, which is created on first use.
   */
  Statement substAssignement(Variable lhs, Expression rhs) {
    if (TreeExt.type(lhs).isBuiltIn()) {
      return new EmptyStatement(lhs.pt);
    }

    if (rhs == null) {
      return new EmptyStatement(lhs.pt);
    }

    QualifiedName tmpTable = var2tmpTable.get(lhs.name);
    if (tmpTable == null) {
      tmpTable = generateTempTableId(lhs);
      var2tmpTable.put(lhs.name.toLowerCase(), tmpTable);
    }
    TableNameRef tmpTableRef = new TableNameRef(tmpTable);
    TableType tmpTableType = TreeExt.tableType(tmpTable);
    TreeExt.setType(tmpTableRef, tmpTableType);
    TreeExt.setTableTypeInfo(tmpTableRef, new TableTypeInfo(tmpTableType));
    return new InsertTableStatement(new InsertTable(new InsertTableClause(Token.EOF, true, false,
        tmpTableRef, null, null), (TableExpression)rhs));
  }

  @Override
  public Void visit(AssignmentStatement t, Void v) {
    // Children are scanned first, so variable references and literals inside the right-hand side
    // are rewritten before the assignment itself is replaced.
    super.visit(t, v);
    Statement subst = substAssignement(t.getLHS(), t.getRHS());
    // The replacement keeps the dependency set recorded on the assignment.
    TreeExt.setDependency(subst, TreeExt.dependency(t));
    t.replaceBy(subst);
    return null;
  }

  @Override
  public Void visit(InsertTableClause t, Void v) {
    // This visitor does not call super, so nodes below the insert clause are not scanned. Only the
    // first type info seen for a target is recorded.
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t.getTable());
    assert tableTypeInfo != null;
    if (TreeExt.unresolved(t) && !outputTables.containsKey(t.getTable().getName())) {
      outputTables.put(t.getTable().getName(), tableTypeInfo);
    }
    return null;
  }

  @Override
  public Void visit(TableVariableRef t, Void v) {
    // The lookup lowercases the name to match how var2tmpTable is keyed. The reference is then
    // swapped for a typed table name reference to the temporary table.
    QualifiedName tmpTable = var2tmpTable.get(t.getVariable().name.toLowerCase());
    TableNameRef tmpTableRef = new TableNameRef(TreeExt.clone(tmpTable));
    TableType tmpTableType = TreeExt.tableType(tmpTable);
    TreeExt.setType(tmpTableRef, tmpTableType);
    TreeExt.setTableTypeInfo(tmpTableRef, new TableTypeInfo(tmpTableType));
    t.replaceBy(tmpTableRef);
    return null;
  }

  @Override
  public Void visit(ColumnVariableFactor t, Void v) {
    // A column read under a table variable's name is read under its temporary table's.
    QualifiedName tmpTable = t.getTableName() == null ? null
        : var2tmpTable.get(t.getTableName().name().toLowerCase());
    if (tmpTable != null) {
      t.setTableName(TreeExt.clone(tmpTable.getName()));
    }
    return null;
  }
  
  @Override
  public Void visit(Literal t, Void v) {
    // A typed NULL of a primitive type is wrapped in a cast to that type so the emitted SQL keeps
    // the column type; an untyped (VOID) NULL is left as is. So is a decimal literal typed other
    // than by its digits (TreeBuilder.literal types 100.5 DECIMAL(54,18) with legacy decimals).
    Type type = TreeExt.type(t);
    if (t instanceof Null || t instanceof DecimalLiteral && type != null && !type.equals(t.type())) {
      if (type != PrimitiveTypes.VOID && type.isPrimitive()) {
        SyntaxTreeNode parent = t.getParent();
        int parentId = t.childId;
        // The cast is placed at the literal's own child index, so the literal becomes the cast's
        // argument in the parent.
        parent.setChild(parentId, new CastFunction(t.pt, t, Type2Decl.fromType(type)));
      }
    }
    return null;
  }
  
  /**
   * Function bodies are not scanned or rewritten; generate prints their source text after the
   * statements.
   */
  @Override
  public Void visit(FunctionDefinition t, Void v) {
    return null;
  }
}
