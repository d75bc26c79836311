package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.DecoratorLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The type checking pass of the compiler. It gives each block of the script its scope of
 * variables, resolves the tables a query reads and the columns its expressions name, and types
 * every expression: an operator or function call is resolved to an overload, and an operand
 * whose type differs from the one the overload takes is wrapped in an implicit cast. Errors name
 * the place they are found at.
 *
 * <p>A column is looked up in the columns of its own query first, then in those of the
 * enclosing queries (a correlated reference); a name that two tables of one query have is
 * ambiguous unless qualified. The FROM of a query does not see the enclosing queries.
 */
public class TypeChecker extends TreeScanner<Void, TypeChecker.Scope> {

  /**
   * The setting that names the resources of the session.
   */
  public static final String O_SESSION_RESOURCES_SETTINGS =
      com.aliyun.odps.compiler.meta.ResourceConstant.SESSION_RESOURCES_SETTINGS;

  /**
   * The languages of the user-defined type, or null for a type that is not one.
   */
  public static java.util.Set<String> getUdtLanguages(Type type) {
    // Only a UdtStructType has a language, and it always has exactly one.
    if (type instanceof com.aliyun.odps.compiler.type.UdtStructType) {
      return java.util.Collections.singleton(
          ((com.aliyun.odps.compiler.type.UdtStructType) type).getLanguage());
    }
    return null;
  }

  /**
   * Whether the select aggregates all its rows into one: it has no GROUP BY, and its own select
   * list (not a subquery's) calls an aggregation.
   */
  public static boolean isImplicitAggregation(Select select) {
    // A GROUP BY makes the aggregation explicit, so the select list is not inspected at all.
    if (select.getPreSelect() != null && select.getPreSelect().getGroupBy() != null) {
      return false;
    }
    // This is a one-element array so that the anonymous scanner can set it.
    boolean[] found = {false};
    new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(FunctionCall t, Void v) {
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        // An unresolved call has no signature and does not count as an aggregation.
        if (sig != null && sig.getTarget() != null
            && sig.getTarget().getCategory() == FunctionCategory.AGGREGATOR) {
          found[0] = true;
          // One aggregation is enough, so the arguments of this call are not scanned.
          return null;
        }
        return super.visit(t, v);
      }
    }.scan(select.getSelect(), null);
    return found[0];
  }

  /**
   * The columns the expressions of a query can name, and the scope of the query it is nested in.
   */
  static class Scope {
    final TableType columns;
    final Scope outer;

    Scope(TableType columns, Scope outer) {
      this.columns = columns;
      this.outer = outer;
    }
  }

  private CompilerContext context;
  private Logger logger;
  private TypeConversion typeConversion;
  private TreeBuilder builder;
  private SymbolTable symbols = new SymbolTable();
  /**
   * The names a WITH clause gives to its queries, for the query after it: each reads as a view.
   */
  private Map<String, TableTypeInfo> withTables = new HashMap<>();
  /**
   * The FROM of a multi-insert, for the query of the branch being checked.
   */
  private TableType multiInsertFrom;
  /**
   * The functions the script defines, as SQL functions.
   */
  private final TempSqlFunctionResolver scriptFunctions = new TempSqlFunctionResolver(null);
  /**
   * The functions a call names: the compiler's, then a SQL function created as a view, then one
   * the script defines.
   */
  private FunctionResolver functions;

  public void initialize(CompilerContext context) {
    this.context = context;
    this.logger = context.getLogger();
    this.typeConversion = context.getTypeConversion();
    // Lookup goes to the compiler's resolver first, then to SQL functions found through the table
    // resolver, then to the script's own functions.
    this.functions = new SQLFunctionResolver(new SQLFunctionResolver(
        context.getFunctionResolver(), context.getTableResolver()), scriptFunctions);
    this.builder = new TreeBuilder();
    builder.initialize(context);
  }

  public void check(Script script) {
    scan(script, null);
  }

  CompilerContext getContext() {
    return context;
  }

  /**
   * Logs the error and marks the node as failed. A table expression is marked with TableType.Err
   * so that later table reads see a failure, not a missing type.
   */
  private Type error(SyntaxTreeNode t, String key, Object... params) {
    logger.log(new TypeError(t.pt, key, params));
    if (t instanceof Expression) {
      TreeExt.setType(t, t instanceof TableExpression ? TableType.Err : ErrorType.Err);
    }
    return ErrorType.Err;
  }

  /**
   * A null type counts as failed. A node left untyped by an earlier error therefore raises no
   * second error.
   */
  private static boolean failed(Type... types) {
    for (Type type : types) {
      if (type == null || type == ErrorType.Err || type == TableType.Err) {
        return true;
      }
    }
    return false;
  }

  private void checkDeclaration(TypeDeclaration decl) {
    if (decl != null) {
      TypeDeclChecker<Void, Void> declChecker = new TypeDeclChecker<>();
      declChecker.initialize(context);
      declChecker.setLogger(logger);
      decl.accept(declChecker, null);
    }
  }

  private void checkCondition(Expression condition, Scope scope) {
    if (condition != null) {
      scan(condition, scope);
      Type type = TreeExt.type(condition);
      if (type == PrimitiveTypes.VOID) {
        // a NULL condition is a BOOLEAN NULL, which is false
        builder.genCastIfNecessary(condition, type, PrimitiveTypes.BOOLEAN);
      } else if (!failed(type) && type != PrimitiveTypes.BOOLEAN) {
        error(condition, "condition.not.boolean", condition, type);
      }
    }
  }

  // ---- blocks and statements ----

  /**
   * The script's functions are typed before its statements, which call them by name.
   */
  @Override
  public Void visit(Script t, Scope scope) {
    // A function is typed before it is registered. Functions defined earlier in the script are
    // already callable from its body.
    for (FunctionDefinition def : t.getFunctions()) {
      scan(def, null);
      try {
        scriptFunctions.create(def.getName().getName().name(), def);
      } catch (DuplicateTempEntryException e) {
        // A duplicate name is reported, but its definition has still been typed.
        error(def, "function.already.defined", def.getName());
      }
    }
    return scan(t.getProgram(), scope);
  }

  @Override
  public Void visit(CompoundStatement t, Scope scope) {
    SymbolTable outer = symbols;
    // The block's table is chained to the outer one. The finally block restores the outer table
    // even if the visit throws.
    symbols = new SymbolTable(outer);
    TreeExt.setSymbols(t, symbols);
    try {
      return super.visit(t, scope);
    } finally {
      symbols = outer;
    }
  }

  @Override
  public Void visit(AssignmentStatement t, Scope scope) {
    checkDeclaration(t.getTypeDeclaration());
    // A declared type wins over the type of the right-hand side. With no declaration the variable
    // takes the right-hand side's type. With neither, it is null, which later reads treat as
    // failed.
    Type type = t.getTypeDeclaration() == null ? null : TreeExt.type(t.getTypeDeclaration());
    if (t.getRHS() != null) {
      // The right-hand side is typed before the variable is put, so a reference to the same
      // variable there reads its earlier definition.
      scan(t.getRHS(), scope);
      Type rhsType = TreeExt.type(t.getRHS());
      if (type == null) {
        type = rhsType;
      } else if (!failed(type, rhsType) && !typeConversion.canAssignTo(rhsType, type)) {
        error(t.getRHS(), "variable.type.mismatch", t.getLHS(), rhsType, type);
      }
    }
    TreeExt.setType(t.getLHS(), type);
    symbols.put(t.getLHS());
    return null;
  }

  /**
   * The loop variable is a BIGINT of the enclosing block, as the loop's expansion assigns it.
   */
  @Override
  public Void visit(LoopStatement t, Scope scope) {
    scan(t.getLowerBound(), scope);
    scan(t.getUpperBound(), scope);
    // The variable goes into the enclosing block's table, not a new one, and is put before the
    // body is typed so the body can read it.
    TreeExt.setType(t.getLoopVariable(), PrimitiveTypes.BIGINT);
    symbols.put(t.getLoopVariable());
    scan(t.getBody(), scope);
    return null;
  }

  @Override
  public Void visit(VariableFactor t, Scope scope) {
    Symbol symbol = symbols.get(t.getVariable().getName());
    if (symbol == null) {
      error(t, "variable.not.defined", t.getVariable());
    } else {
      TreeExt.setType(t.getVariable(), symbol.type);
      TreeExt.setType(t, symbol.type);
    }
    return null;
  }

  @Override
  public Void visit(TableVariableRef t, Scope scope) {
    Symbol symbol = symbols.get(t.getVariable().getName());
    // A scalar variable named where a table is expected is reported as not defined.
    if (symbol == null || !(symbol.type instanceof TableType)) {
      error(t, "variable.not.defined", t.getVariable());
    } else {
      TreeExt.setType(t.getVariable(), symbol.type);
      // its columns are read under the variable's name, as a table's under the table's
      TreeExt.setType(t, ((TableType) symbol.type).replaceTableName(t.getVariable().getName()));
    }
    return null;
  }

  @Override
  public Void visit(CreateTableStatement t, Scope scope) {
    checkDeclaration(t.getColumnSchema());
    checkDeclaration(t.getPartitionSchema());
    // a column's default value is typed as constant folding checks it against the column's type
    for (int i = 0; t.getColumnSchema() != null && i < t.getColumnSchema().getColumns().size(); i++) {
      DefaultValueSpec value = t.getColumnSchema().getColumns().get(i).getDefaultValue();
      if (value != null) {
        scan(value.getValue(), scope);
      }
    }
    if (t.getDataSource() != null) {
      // The AS query is typed with no scope, so it sees no outer columns.
      scan(t.getDataSource(), null);
    }
    // Columns come from the schema if there is one, otherwise from the AS query. With neither,
    // failed(null) ends the visit without a further error.
    TableType columns = t.getColumnSchema() != null ? TreeExt.tableType(t.getColumnSchema())
        : t.getDataSource() != null ? TreeExt.tableType(t.getDataSource()) : null;
    if (failed(columns)) {
      return null;
    }
    QualifiedName name = t.getName().getName();
    String table = name.getName().name();
    if (createsExisting(name, t.checkExists)) {
      return null;
    }
    // IF NOT EXISTS ... AS SELECT leaves a table that exists as it is: no data is written to it
    TreeExt.setIgnore(t, t.getDataSource() != null && TreeExt.exists(name));
    TableType partitions = t.getPartitionSchema() == null ? null
        : TreeExt.tableType(t.getPartitionSchema()).replaceTableName(table);
    TableTypeInfo info = new TableTypeInfo(t, null, OdpsTableCategory.OFFLINE,
        columns.replaceTableName(table), partitions, null);
    TreeExt.setTableTypeInfo(t.getName(), info);
    // The metadata is generated after the info is built and is attached to both the info and the
    // name.
    info.table = MetaInfoGen.generate(context.getDefaultProject(), t);
    TreeExt.setTable(t.getName(), info.table);
    context.getTableResolver().putIfAbsent(project(name), table, info);
    return null;
  }

  /**
   * A view is known to the statements after it, typed by its query (its columns named by its
   * column list if it has one); its name is not read. A SQL function is a view its calls read.
   */
  @Override
  public Void visit(CreateViewStatement t, Scope scope) {
    // The query is typed with no scope, so it reads no outer columns.
    scan(t.getQuery(), null);
    Type type = TreeExt.type(t.getQuery());
    if (failed(type)) {
      return null;
    }
    QualifiedName name = t.getName().getName();
    String table = name.getName().name();
    if (t.isPlainOldView() && t.getColumns() != null) {
      // a column list names the view's columns in order: its query is read as a select of them
      AssignmentStatement ret = (AssignmentStatement) t.getQuery().getBody().getStatements().get(0);
      TableType query = ((TableType) type).replaceTableName(table);
      SyntaxTreeNodeList<ColumnSpec> specs = new SyntaxTreeNodeList<>();
      for (int i = 0; i < t.getColumns().size() && i < query.getColumnCount(); i++) {
        specs.add(builder.columnSpec(builder.colRef(query.getColumn(i)), t.getColumns().get(i).getName().name()));
      }
      ret.setRHS(builder.select(t.pt, builder.tableFactor(t.pt, builder.subQuery(t.pt,
          (TableExpression) ret.getRHS()), builder.identifier(table)), specs));
      TreeExt.setType(t.getQuery(), type = TreeExt.type(ret.getRHS()));
    }
    // The resolver is asked whether the name exists before the view is registered below.
    TreeExt.setExists(name, context.getTableResolver().resolve(project(name), table) != null);
    // a SQL function's value is no table: a call of it reads the view
    TableTypeInfo info = new TableTypeInfo(null, MetaInfoGen.generate(context.getDefaultProject(), t),
        OdpsTableCategory.OFFLINE,
        type instanceof TableType ? ((TableType) type).replaceTableName(table) : null, null, null);
    info.setViewQuery(t.getQuery());
    // the text the view is stored with besides its own: its query as the tree prints it; a SQL
    // function's is the function it defines, as written from its name on
    TreeExt.setExpandedViewText(t, t.isPlainOldView() ? t.getQuery().toString() : "function "
        + t.getQueryText().substring(t.getName().pt.pos().getPos() - t.pt.pos().getPos()));
    TreeExt.setTableTypeInfo(t.getName(), info);
    context.getTableResolver().putIfAbsent(project(name), table, info);
    return null;
  }

  /**
   * The new table takes the columns and partition columns of the table it is like; only that
   * table is read.
   */
  @Override
  public Void visit(CreateTableLikeStatement t, Scope scope) {
    scan(t.getLikeTable(), null);
    TableTypeInfo like = TreeExt.tableTypeInfo(t.getLikeTable());
    // The like table failed to resolve, and TableNameRef has already reported it.
    if (like == null) {
      return null;
    }
    QualifiedName name = t.getTable().getName();
    String table = name.getName().name();
    if (createsExisting(name, t.checkExists)) {
      return null;
    }
    TableTypeInfo info = new TableTypeInfo(t, null, OdpsTableCategory.OFFLINE,
        like.columnsType.replaceTableName(table),
        like.partitionsType == null ? null : like.partitionsType.replaceTableName(table), null);
    TreeExt.setTableTypeInfo(t.getTable(), info);
    info.table = MetaInfoGen.generate(context.getDefaultProject(), t);
    TreeExt.setTable(t.getTable(), info.table);
    context.getTableResolver().putIfAbsent(project(name), table, info);
    return null;
  }

  /**
   * Records whether the table a statement creates exists; creating one that exists is an error
   * unless IF NOT EXISTS is given.
   */
  private boolean createsExisting(QualifiedName name, boolean checkExists) {
    // Existence is recorded even when no error follows, for later passes that read it.
    TreeExt.setExists(name, context.getTableResolver().resolve(project(name), name.getName().name()) != null);
    if (TreeExt.exists(name) && !checkExists) {
      error(name, "table.exists", name);
      return true;
    }
    return false;
  }

  @Override
  public Void visit(AlterTableAddColumns t, Scope scope) {
    scan(t.getTable(), null);
    checkDeclaration(t.getColumnsSchema());
    return null;
  }

  /**
   * COUNT reads its table; each partition column it names has the type the table gives it.
   */
  @Override
  public Void visit(CountTableStatement t, Scope scope) {
    // The table is resolved first, so its info is available below.
    super.visit(t, scope);
    TablePartition partition = t.getTablePartition();
    TableTypeInfo info = TreeExt.tableTypeInfo(partition.getTable());
    if (info == null || info.partitionsType == null || partition.getPartitions() == null) {
      return null;
    }
    for (PartitionExpression spec : partition.getPartitions()) {
      ColumnType column = info.partitionsType.lookup(null, spec.getName().name());
      if (column == null) {
        error(spec.getName(), "column.not.found", spec.getName());
      } else {
        TreeExt.setType(spec.getName(), column.getType());
      }
    }
    return null;
  }

  @Override
  public Void visit(DropTableStatement t, Scope scope) {
    drop(t.getName(), t.isCheckExists());
    return null;
  }

  @Override
  public Void visit(DropViewStatement t, Scope scope) {
    drop(t.getName(), t.isCheckExists());
    return null;
  }

  /**
   * A dropped table or view is unknown to the statements after it; dropping one that does not
   * exist is an error unless IF EXISTS is given.
   */
  private void drop(QualifiedName name, boolean ifExists) {
    String table = name.getName().name();
    // Only a name that resolves is removed. The outcome is recorded in either case.
    TreeExt.setExists(name, context.getTableResolver().resolve(project(name), table) != null);
    if (TreeExt.exists(name)) {
      context.getTableResolver().remove(project(name), table);
    } else if (!ifExists) {
      error(name, "table.resolve", name);
    }
  }

  /**
   * A view or SQL function: its parameters and return variable have a scope of their own, without
   * the script's variables, that its body is nested in; its type is its return variable's.
   */
  @Override
  public Void visit(FunctionDefinition t, Scope scope) {
    SymbolTable outer = symbols;
    // This table has no outer table, so the script's variables are invisible inside the function.
    symbols = new SymbolTable();
    TreeExt.setSymbols(t, symbols);
    try {
      if (t.getParameters() != null) {
        for (ParameterDefinition param : t.getParameters()) {
          checkDeclaration(param.getType());
          TreeExt.setType(param.getVariable(), TreeExt.type(param.getType()));
          symbols.put(param.getVariable());
        }
      }
      scan(t.getBody(), null);
      String ret = t.getReturnVariable().getName();
      // The return variable is moved from the body's table into the function's own table, where
      // the type is read. If the body never assigns it, nothing is moved.
      Symbol symbol = TreeExt.symbols(t.getBody()).table.remove(ret);
      if (symbol != null) {
        symbols.table.put(ret, symbol);
      }
      TreeExt.setType(t, symbols.getType(ret));
    } finally {
      symbols = outer;
    }
    return null;
  }

  @Override
  public Void visit(InsertTableClause t, Scope scope) {
    scan(t.getTable(), null);
    return null;
  }

  /**
   * The query's columns go, in order, to the target's columns (or the columns listed), then to
   * its partition columns that the PARTITION clause gives no value.
   */
  @Override
  public Void visit(InsertTable t, Scope scope) {
    scan(t.getInsert(), scope);
    // The query is typed with no scope, so it sees no outer columns.
    scan(t.getDataSource(), null);
    TableTypeInfo info = TreeExt.tableTypeInfo(t.getInsert().getTable());
    TableType source = TreeExt.tableType(t.getDataSource());
    if (info == null || failed(source)) {
      return null;
    }
    List<ColumnType> targets = new ArrayList<>();
    // An empty column list is treated the same as no list.
    if (t.getInsert().getColumns() != null && !t.getInsert().getColumns().isEmpty()) {
      for (Identifier column : t.getInsert().getColumns()) {
        ColumnType target = info.columnsType.lookup(null, column.name());
        if (target == null) {
          error(column, "column.not.found", column);
          return null;
        }
        targets.add(target);
      }
    } else {
      targets.addAll(info.getColumnsType());
    }
    if (t.getInsert().getPartitions() != null && info.partitionsType != null) {
      for (PartitionExpression partition : t.getInsert().getPartitions()) {
        // A partition with no value takes its value from the query, so it becomes a target. A
        // partition with a value has only that value typed.
        if (partition.getValue() == null) {
          ColumnType target = info.partitionsType.lookup(null, partition.getName().name());
          if (target == null) {
            error(partition.getName(), "column.not.found", partition.getName());
            return null;
          }
          targets.add(target);
        } else {
          scan(partition.getValue(), null);
        }
      }
    }
    // For example, inserting into (a, b) PARTITION (ds) needs three query columns.
    if (targets.size() != source.getColumnCount()) {
      error(t.getDataSource(), "insert.column.count", t.getInsert().getTable(), targets.size(),
          source.getColumnCount());
      return null;
    }
    boolean retyped = false;
    for (int i = 0; i < targets.size(); i++) {
      Type from = source.getColumn(i).getType();
      Type to = targets.get(i).getType();
      // A type mismatch is reported, but the loop goes on, so every column is checked.
      if (!failed(from, to) && !typeConversion.canInsertTo(from, to)) {
        error(t.getDataSource(), "insert.type.mismatch", targets.get(i).getName(), from, to);
      }
      retyped |= !typeConversion.equalsTo(from, to);
    }
    // A column list also forces calibration, because the query's columns must take the names of
    // the listed columns.
    if (retyped || t.getInsert().getColumns() != null && !t.getInsert().getColumns().isEmpty()) {
      // the query's columns are cast to the types, and take the names, of the columns they go to
      InsertDataSourceCalibrator calibrator = new InsertDataSourceCalibrator();
      calibrator.initialize(context);
      t.setDataSource(calibrator.calibrate(t.getDataSource(),
          new TableType(targets).replaceTableName(null)));
    }
    return null;
  }

  // ---- tables ----

  private String project(QualifiedName name) {
    return name.getProjectName() == null ? context.getDefaultProject()
                                         : name.getProjectName().name();
  }

  /**
   * A WITH clause's names are known, in turn, to its later queries and to the query after it.
   */
  @Override
  public Void visit(WithTableExpression t, Scope scope) {
    // The WITH names are dropped when the expression is done, so they never leak past it.
    withScope(() -> super.visit(t, scope));
    TreeExt.setType(t, TreeExt.type(t.getExpression()));
    return null;
  }

  @Override
  public Void visit(InsertTableStatement t, Scope scope) {
    return withScope(() -> super.visit(t, scope));
  }

  /**
   * Each branch's query, which has no FROM of its own, reads the statement's FROM.
   */
  @Override
  public Void visit(MultiInsertStatement t, Scope scope) {
    return withScope(() -> {
      scan(t.getWith(), scope);
      scan(t.getFrom(), null);
      TableType from = TreeExt.tableType(t.getFrom());
      if (failed(from)) {
        return null;
      }
      for (InsertTable branch : t.getBranches()) {
        // This is set again for each branch because visit(Select) clears it on entry.
        multiInsertFrom = from;
        scan(branch, scope);
      }
      return null;
    });
  }

  private Void withScope(Supplier<Void> visit) {
    Map<String, TableTypeInfo> outer = withTables;
    // The map is copied so that names added inside shadow outer ones only until the visit ends.
    withTables = new HashMap<>(outer);
    try {
      return visit.get();
    } finally {
      withTables = outer;
    }
  }

  @Override
  public Void visit(WithAsClause t, Scope scope) {
    FunctionDefinition def = t.getFunctionDefinition();
    scan(def, null);
    Type type = TreeExt.type(def);
    // A SQL function whose value is not a table is not registered as a WITH name.
    if (type instanceof TableType && !failed(type)) {
      String name = def.getName().getName().name();
      TableTypeInfo info = new TableTypeInfo(null, null, OdpsTableCategory.OFFLINE,
          ((TableType) type).replaceTableName(name), null, null);
      info.setViewQuery(def);
      // The key is lowercased, as the lookup's is, so WITH names match regardless of case.
      withTables.put(name.toLowerCase(), info);
    }
    return null;
  }

  @Override
  public Void visit(TableNameRef t, Scope scope) {
    String table = t.getName().getName().name();
    // Only an unqualified name can refer to a WITH name, and a WITH name shadows a table of the
    // same name.
    TableTypeInfo info = t.getName().getProjectName() == null
        ? withTables.get(table.toLowerCase()) : null;
    if (info == null) {
      info = context.getTableResolver().resolve(project(t.getName()), table);
    }
    FunctionDefinition view = info == null ? null : info.getViewQuery();
    // A view is typed on its first read only. Later reads reuse that type.
    if (view != null && TreeExt.type(view) == null) {
      // a view of the metadata is typed where it is read
      scan(view, null);
    }
    Type type = view != null ? TreeExt.type(view) : info == null ? null : info.type;
    if (!(type instanceof TableType) || failed(type)) {
      error(t, "table.resolve", t.getName());
      return null;
    }
    // The studio fetches the metadata of every table a script names from these two messages.
    logger.log(new CompilerLogItem(LogLevel.DIAG, t.pt.pos(), "TypeDiag", "table.resolved",
                                   t.getName()));
    TreeExt.setTableTypeInfo(t, info);
    // Columns are qualified by the table's name as written. An alias is applied by the
    // TableFactor.
    TreeExt.setType(t, ((TableType) type).replaceTableName(table));
    return null;
  }

  /** Columns typed by the first row, named as listed or _c0, _c1 ... */
  @Override
  public Void visit(ValuesTable t, Scope scope) {
    for (SyntaxTreeNodeList<Expression> row : t.getValues()) {
      scan(row, scope);
    }
    // Column types come from the first row only, so at least one row is required.
    SyntaxTreeNodeList<Expression> first = t.getValues().get(0);
    List<ColumnType> columns = new ArrayList<>();
    for (int i = 0; i < first.size(); i++) {
      String name = t.getColumnNames() != null ? t.getColumnNames().get(i).name() : "_c" + i;
      columns.add(new ColumnType(first.get(i), name, TreeExt.type(first.get(i)), true));
    }
    TableType type = new TableType(t, columns);
    TreeExt.setType(t, t.getTableName() == null ? type : type.replaceTableName(t.getTableName().name()));
    return null;
  }

  @Override
  public Void visit(TableFactor t, Scope scope) {
    // The operand is typed with no scope, so a table source sees no enclosing query.
    scan(t.getTable(), null);
    TableType type = TreeExt.tableType(t.getTable());
    if (!failed(type)) {
      TreeExt.setType(t, t.getAlias() == null ? type : type.replaceTableName(t.getAlias().name()));
    }
    return null;
  }

  @Override
  public Void visit(From t, Scope scope) {
    scan(t.getOperand(), null);
    TreeExt.setType(t, TreeExt.type(t.getOperand()));
    return null;
  }

  @Override
  public Void visit(Join t, Scope scope) {
    scan(t.getLHS(), null);
    scan(t.getRHS(), null);
    TableType lhs = TreeExt.tableType(t.getLHS());
    TableType rhs = TreeExt.tableType(t.getRHS());
    if (failed(lhs, rhs)) {
      return null;
    }
    TableType joined = lhs.join(rhs);
    // a semi or anti join gives its left side's columns; its condition reads both sides
    TreeExt.setType(t, t.getJoinType() == JoinType.LEFT_SEMI || t.getJoinType() == JoinType.LEFT_ANTI
        ? lhs : joined);
    // The condition sees the columns of both sides, then the enclosing queries.
    checkCondition(t.getCondition(), new Scope(joined, scope));
    return null;
  }

  /**
   * The operand's columns, then a column of each field of the function's rows, named by the
   * column aliases and qualified by the table alias.
   */
  @Override
  public Void visit(LateralView t, Scope scope) {
    scan(t.getOperand(), null);
    TableType operand = TreeExt.tableType(t.getOperand());
    if (failed(operand)) {
      return null;
    }
    SyntaxTreeNodeList<Identifier> aliases = t.getColumnAliases();
    // The function's arguments see the operand's columns, then the enclosing queries.
    List<Type> types = tableValuedTypes(t.getFunction(), new Scope(operand, scope), t, aliases.size());
    if (types == null) {
      return null;
    }
    List<ColumnType> columns = new ArrayList<>();
    for (int k = 0; k < types.size(); k++) {
      columns.add(new ColumnType(aliases.get(k), aliases.get(k).name(), types.get(k), true));
    }
    // The function's columns, qualified by the table alias, follow the operand's.
    TreeExt.setType(t, operand.join(
        new TableType(t, columns).replaceTableName(t.getTableAlias().name())));
    return null;
  }

  /**
   * The types of the fields of a table-valued function's rows, one per alias; null (after an
   * error) when the call fails or the alias count does not fit.
   */
  private List<Type> tableValuedTypes(FunctionCall function, Scope scope, SyntaxTreeNode at, int aliases) {
    // Only table-valued functions are considered here.
    call(function, scope, new FunctionCategory[] {FunctionCategory.TABLE_VALUED});
    Type type = TreeExt.type(function);
    if (failed(type)) {
      return null;
    }
    // A result that is not a tuple counts as a single field.
    List<Type> types = type instanceof TupleType ? ((TupleType) type).getFieldTypes()
        : java.util.Collections.singletonList(type);
    if (types.size() != aliases) {
      error(at, "udtf.alias.count", function.getName(), types.size(), aliases);
      return null;
    }
    return types;
  }

  @Override
  public Void visit(SubQuery t, Scope scope) {
    scan(t.getQuery(), scope);
    TreeExt.setType(t, TreeExt.type(t.getQuery()));
    return null;
  }

  @Override
  public Void visit(Select t, Scope outer) {
    // The multi-insert FROM is used once and cleared, so subqueries of the branch do not read it.
    TableType from = multiInsertFrom != null ? multiInsertFrom : TableType.EMPTY;
    multiInsertFrom = null;
    if (t.getFrom() != null) {
      scan(t.getFrom(), null);
      from = TreeExt.tableType(t.getFrom());
      if (failed(from)) {
        TreeExt.setType(t, TableType.Err);
        return null;
      }
    }
    // WHERE, GROUP BY and HAVING see the FROM columns, then the enclosing queries.
    Scope scope = new Scope(from, outer);
    PreSelectClauses pre = t.getPreSelect();
    if (pre != null) {
      if (pre.getWhere() != null) {
        checkCondition(pre.getWhere().getExpression(), scope);
      }
      if (pre.getGroupBy() != null) {
        scan(pre.getGroupBy().getKeys(), scope);
      }
      if (pre.getHaving() != null) {
        checkCondition(pre.getHaving().getExpression(), scope);
      }
      if (pre.getWindows() != null) {
        // Named windows are merged before the select list is typed, so window calls see complete
        // specs.
        namedWindows(t.getSelect(), pre.getWindows());
      }
    }
    List<ColumnType> columns = new ArrayList<>();
    int i = 0;
    // The list is copied because specs are replaced in the tree during the loop.
    for (ColumnSpec spec : new ArrayList<>(t.getSelect().getColumns())) {
      Expression call = spec instanceof ExpressionColumnSpec
          ? ((ExpressionColumnSpec) spec).getExpression() : null;
      QualifiedName function = call instanceof FunctionCall ? ((FunctionCall) call).getName() : null;
      // Only the compiler's resolver is asked, so a script function is never taken as table-valued
      // here.
      List<? extends Function> udtfs = function == null ? null : context.getFunctionResolver()
          .lookupFunction(project(function), function.getName().name(), FunctionCategory.TABLE_VALUED);
      if (udtfs != null && !udtfs.isEmpty()) {
        // a table-valued function with one alias, or none, as with a list of them (explode(a) as e)
        Identifier alias = ((ExpressionColumnSpec) spec).getAlias();
        TableValuedColumnSpec udtf = new TableValuedColumnSpec((FunctionCall) call,
            new SyntaxTreeNodeList<>(alias != null ? alias : new Identifier(call.pt, "_c" + i)));
        spec.replaceBy(udtf);
        spec = udtf;
      }
      if (spec instanceof TableValuedColumnSpec) {
        // a table-valued function gives a column of each field of its rows, named by the aliases
        TableValuedColumnSpec udtf = (TableValuedColumnSpec) spec;
        List<Type> types = tableValuedTypes(udtf.getFunction(), scope, udtf, udtf.getAliases().size());
        if (types == null) {
          // A failed call adds no column and does not advance i.
          continue;
        }
        for (int k = 0; k < types.size(); k++) {
          columns.add(new ColumnType(spec, udtf.getAliases().get(k).name(), types.get(k), true));
        }
        // i counts output columns so that default names follow positions. In select a, explode(m)
        // as (k, v), b+1, the last column is _c3.
        i += types.size();
        continue;
      }
      if (!(spec instanceof ExpressionColumnSpec)) {
        // Any other spec is typed but adds no column.
        scan(spec, scope);
        continue;
      }
      Expression exp = ((ExpressionColumnSpec) spec).getExpression();
      Identifier alias = ((ExpressionColumnSpec) spec).getAlias();
      if (exp instanceof WildCardColumnExpression) {
        Identifier table = ((WildCardColumnExpression) exp).getTableName();
        // A star with no table stands for all columns of the FROM.
        TableType all = from.lookupWildcard(table == null ? null : table.name());
        if (all == null) {
          error(exp, "table.not.found", table);
          continue;
        }
        // the star stands for a column spec of each column of its source
        List<ExpressionColumnSpec> specs = new ArrayList<>();
        for (ColumnType c : all) {
          ColumnVariableFactor col = new ColumnVariableFactor(exp.pt, c.getTableName(), c.getName());
          specs.add(new ExpressionColumnSpec(col, null));
          scan(col, scope);
          columns.add(new ColumnType(specs.get(specs.size() - 1), c.getName(), c.getType(),
              c.isNullable()));
        }
        spec.replaceByList(specs);
        // For example, select *, x+1 over three columns names the second spec _c3.
        i += all.getColumnCount();
        continue;
      }
      scan(exp, scope);
      // a column reference may have become a struct's field (s.f)
      exp = ((ExpressionColumnSpec) spec).getExpression();
      String name = alias != null ? alias.name()
          : exp instanceof ColumnVariableFactor ? ((ColumnVariableFactor) exp).getName().name()
          : "_c" + i;
      columns.add(new ColumnType(spec, name, TreeExt.type(exp), true));
      i++;
    }
    TableType result = new TableType(t, columns);
    if (t.getPostSelect() != null) {
      // After the select, a result column is found before a FROM column of the same name.
      scan(t.getPostSelect(), new Scope(result, scope));
    }
    TreeExt.setType(t, result);
    return null;
  }

  /**
   * A window spec that names a window of the WINDOW clause takes (a copy of) each part of its
   * definition it does not give itself; the definitions are read last first, so a definition that
   * names an earlier one passes its parts on.
   */
  private static void namedWindows(SelectClause select, WindowClause windows) {
    new TreeNoSubQueryScanner<Void, Void>() {
      @Override
      public Void visit(WindowSpec spec, Void v) {
        // Definitions are read from last to first while a reference remains. For WINDOW w1 AS
        // (PARTITION BY a), w2 AS (w1 ORDER BY b), OVER (w2) gets ORDER BY b from w2, then
        // PARTITION BY a from w1. A reference to a later window is never followed, and names match
        // regardless of case.
        for (int i = windows.getWindows().size() - 1; i >= 0 && spec.getRefName() != null; i--) {
          WindowAsClause window = windows.getWindows().get(i);
          if (window.getName().name().equalsIgnoreCase(spec.getRefName().name())) {
            // The definition is cloned so that no node ends up shared by two specs.
            WindowSpec definition = TreeExt.clone(window.getSpec());
            if (spec.getPartitionBy() == null) {
              spec.setPartitionBy(definition.getPartitionBy());
            }
            if (spec.getOrderBy() == null) {
              spec.setOrderBy(definition.getOrderBy());
            }
            if (spec.getWindowing() == null) {
              spec.setWindowing(definition.getWindowing());
            }
            spec.setRefName(definition.getRefName());
          }
        }
        return null;
      }
    }.scan(select, null);
  }

  // ---- expressions ----

  @Override
  public Void visit(ColumnVariableFactor t, Scope scope) {
    // The innermost query is searched first. A column found further out is marked as from an outer
    // table.
    String table = t.getTableName() == null ? null : t.getTableName().name();
    for (Scope s = scope; s != null; s = s.outer) {
      ColumnType column;
      try {
        column = s.columns.lookup(table, t.getName().name());
      } catch (TypeError ambiguous) {
        error(t, "column.ambiguous", t.getName(), "", "");
        return null;
      }
      if (column != null) {
        TreeExt.setType(t, column.getType());
        TreeExt.setFromOuterTable(t, s != scope);
        return null;
      }
    }
    // s.f where s is no table but a column (a struct's field): the field of s, as in cpx.s.f
    for (Scope s = scope; table != null && s != null; s = s.outer) {
      try {
        if (s.columns.lookup(null, table) == null) {
          continue;
        }
      } catch (TypeError ambiguous) {
        // the column's own check reports it
      }
      FieldExpression field =
          new FieldExpression(t.pt, new ColumnVariableFactor(null, t.getTableName()), t.getName());
      // The node is replaced in the tree, and visit(Select) reads the expression again after the
      // scan.
      t.replaceBy(field);
      scan(field, scope);
      return null;
    }
    // grouping__id, no column of the tables, is the grouping id (GroupingSetsFunctionProcessor)
    if (GroupingSetsUtil.isGroupingIdColumn(t)) {
      TreeExt.setType(t, GroupingSetsUtil.groupingIdType);
      return null;
    }
    error(t, "column.not.found", t);
    return null;
  }

  /** A struct's field has the type the struct gives it. */
  @Override
  public Void visit(FieldExpression t, Scope scope) {
    scan(t.getOperand(), scope);
    Type type = TreeExt.type(t.getOperand());
    if (failed(type)) {
      TreeExt.setType(t, ErrorType.Err);
      return null;
    }
    // @v.c of a table variable @v is its column c, as a source of the query reads it
    if (t.getOperand() instanceof VariableFactor && type instanceof TableType) {
      ColumnVariableFactor column = new ColumnVariableFactor(t.pt,
          ((VariableFactor) t.getOperand()).getVariable().getName(), t.getField().name());
      t.replaceBy(column);
      scan(column, scope);
      return null;
    }
    // Field names match regardless of case. An operand that is not a struct falls through to the
    // error.
    for (int i = 0; type instanceof StructType && i < ((StructType) type).getFieldCount(); i++) {
      if (((StructType) type).getFieldName(i).equalsIgnoreCase(t.getField().name())) {
        TreeExt.setType(t, ((StructType) type).getFieldType(i));
        return null;
      }
    }
    error(t, "column.not.found", t);
    return null;
  }

  @Override
  public Void visit(Literal t, Scope scope) {
    TreeExt.setType(t, t.type());
    return null;
  }

  @Override
  public Void visit(BinaryExpression t, Scope scope) {
    scan(t.getLHS(), scope);
    scan(t.getRHS(), scope);
    Type lhs = TreeExt.type(t.getLHS());
    Type rhs = TreeExt.type(t.getRHS());
    if (failed(lhs, rhs)) {
      TreeExt.setType(t, ErrorType.Err);
      return null;
    }
    ResolvedFunctionSignature sig = typeConversion.resolveOperator(t.getOperator().type(), lhs, rhs);
    if (sig == null) {
      error(t, "operator.not.applicable", t.getOperator(), lhs, rhs);
      return null;
    }
    // Each operand is wrapped in a cast when its type differs from the one the operator takes.
    t.setLHS(builder.genCastIfNecessary(t.getLHS(), lhs, sig.getExpectedArgumentTypes().get(0)));
    t.setRHS(builder.genCastIfNecessary(t.getRHS(), rhs, sig.getExpectedArgumentTypes().get(1)));
    TreeExt.setSig(t, sig);
    TreeExt.setType(t, sig.getReturnType());
    return null;
  }

  @Override
  public Void visit(UnaryExpression t, Scope scope) {
    scan(t.getExpression(), scope);
    Type type = TreeExt.type(t.getExpression());
    if (failed(type)) {
      TreeExt.setType(t, ErrorType.Err);
      return null;
    }
    ResolvedFunctionSignature sig = typeConversion.resolveOperator(t.getOperator().type(), type);
    if (sig == null) {
      error(t, "operator.not.applicable", t.getOperator(), type, "");
      return null;
    }
    t.setExpression(builder.genCastIfNecessary(t.getExpression(), type,
        sig.getExpectedArgumentTypes().get(0)));
    TreeExt.setSig(t, sig);
    TreeExt.setType(t, sig.getReturnType());
    return null;
  }

  @Override
  public Void visit(IsNull t, Scope scope) {
    scan(t.getExpression(), scope);
    TreeExt.setType(t, PrimitiveTypes.BOOLEAN);
    return null;
  }

  @Override
  public Void visit(InExpression t, Scope scope) {
    super.visit(t, scope);
    Type value = TreeExt.type(t.getValue());
    for (Expression e : t.getValueList()) {
      Type type = TreeExt.type(e);
      // Every listed value is checked against the value, and the result is BOOLEAN even after
      // errors.
      if (!failed(value, type) && typeConversion.getComparisonTargetType(value, type) == null) {
        error(e, "operator.not.applicable", "IN", value, type);
      }
    }
    TreeExt.setType(t, PrimitiveTypes.BOOLEAN);
    return null;
  }

  private TableType subQuery(SubQuery query, Scope scope, boolean oneColumn) {
    scan(query, scope);
    TableType type = TreeExt.tableType(query);
    // Returns null after a column-count error. A failed query is returned as it is, for the caller
    // to test.
    if (!failed(type) && oneColumn && type.getColumnCount() != 1) {
      error(query, "subquery.column.count", type.getColumnCount());
      return null;
    }
    return type;
  }

  @Override
  public Void visit(InSubQuery t, Scope scope) {
    scan(t.getValue(), scope);
    TableType type = subQuery(t.getSubQuery(), scope, true);
    Type value = TreeExt.type(t.getValue());
    if (type != null && !failed(value, type)
        && typeConversion.getComparisonTargetType(value, type.getColumn(0).getType()) == null) {
      error(t, "operator.not.applicable", "IN", value, type.getColumn(0).getType());
    }
    TreeExt.setType(t, PrimitiveTypes.BOOLEAN);
    return null;
  }

  @Override
  public Void visit(ExistsExpression t, Scope scope) {
    subQuery(t.getSubQuery(), scope, false);
    TreeExt.setType(t, PrimitiveTypes.BOOLEAN);
    return null;
  }

  @Override
  public Void visit(ScalarSubQuery t, Scope scope) {
    TableType type = subQuery(t.getSubQuery(), scope, true);
    // failed(null) is true, so a column-count error also yields ErrorType.Err.
    TreeExt.setType(t, failed(type) ? ErrorType.Err : type.getColumn(0).getType());
    return null;
  }

  /**
   * Each WHEN is a condition, or a value compared with the CASE value; the results share the
   * type they all convert to, and are cast to it.
   */
  @Override
  public Void visit(CaseWhen t, Scope scope) {
    super.visit(t, scope);
    Type value = t.getValueExp() == null ? null : TreeExt.type(t.getValueExp());
    for (Expression when : t.getConditions()) {
      Type type = TreeExt.type(when);
      if (t.getValueExp() == null) {
        if (type == PrimitiveTypes.VOID) {
          // a NULL condition is a BOOLEAN NULL, which is false
          builder.genCastIfNecessary(when, type, PrimitiveTypes.BOOLEAN);
        } else if (!failed(type) && type != PrimitiveTypes.BOOLEAN) {
          error(when, "condition.not.boolean", when, type);
        }
      } else if (!failed(value, type)
          && typeConversion.getComparisonTargetType(value, type) == null) {
        error(when, "operator.not.applicable", "=", value, type);
      }
    }
    List<Expression> results = new ArrayList<>(t.getResults());
    if (t.getElseResult() != null) {
      results.add(t.getElseResult());
    }
    // The common type is folded pairwise from VOID, the type of NULL, in THEN order and then ELSE.
    Type type = PrimitiveTypes.VOID;
    for (Expression result : results) {
      Type resultType = TreeExt.type(result);
      Type common = failed(resultType) ? null : typeConversion.getTargetType(type, resultType);
      if (common == null) {
        error(result, "case.result.type.mismatch", type, resultType);
        // A single mismatch stops the visit, and no result is cast.
        return null;
      }
      type = common;
    }
    for (int i = 0; i < t.getResults().size(); i++) {
      Expression result = t.getResults().get(i);
      t.getResults().setChild(i, builder.genCastIfNecessary(result, TreeExt.type(result), type));
    }
    if (t.getElseResult() != null) {
      t.setElseResult(builder.genCastIfNecessary(t.getElseResult(),
          TreeExt.type(t.getElseResult()), type));
    }
    TreeExt.setType(t, type);
    return null;
  }

  /**
   * UNION, INTERSECT and EXCEPT take queries of as many columns, of types they can compare; the
   * result has the columns of the left query, of the types both queries' are cast to.
   */
  @Override
  public Void visit(SetOperation t, Scope scope) {
    scan(t.getLHS(), scope);
    scan(t.getRHS(), scope);
    TableType lhs = TreeExt.tableType(t.getLHS());
    TableType rhs = TreeExt.tableType(t.getRHS());
    if (failed(lhs, rhs)) {
      TreeExt.setType(t, TableType.Err);
      return null;
    }
    if (lhs.getColumnCount() != rhs.getColumnCount()) {
      error(t, "set.operation.column.count", lhs.getColumnCount(), rhs.getColumnCount());
      return null;
    }
    List<ColumnType> targets = new ArrayList<>();
    boolean typed = true;
    boolean retyped = false;
    for (int i = 0; i < lhs.getColumnCount(); i++) {
      Type l = lhs.getColumn(i).getType();
      Type r = rhs.getColumn(i).getType();
      // A failed column gets no target and no further error.
      Type target = failed(l, r) ? null : typeConversion.getUnionTargetType(l, r);
      if (!failed(l, r) && target == null) {
        error(t, "set.operation.type.mismatch", lhs.getColumn(i).getName(), l, r);
      }
      typed &= !failed(target);
      retyped |= !failed(target)
          && !(typeConversion.equalsTo(l, target) && typeConversion.equalsTo(r, target));
      // Result columns keep the names of the left query.
      targets.add(new ColumnType(lhs.getColumn(i).pt, target, lhs.getColumn(i).getName(), null, true));
    }
    TreeExt.setType(t, lhs);
    // Queries are cast only when every column has a target and at least one side differs from it.
    if (typed && retyped) {
      // each query's columns are cast to the types of the result, as an insert's to the table's
      InsertDataSourceCalibrator calibrator = new InsertDataSourceCalibrator();
      calibrator.initialize(context);
      calibrator.calibrate(t, new TableType(targets));
    }
    return null;
  }

  @Override
  public Void visit(CastFunction t, Scope scope) {
    scan(t.getExpression(), scope);
    checkDeclaration(t.getTypeDeclaration());
    Type from = TreeExt.type(t.getExpression());
    Type to = TreeExt.type(t.getTypeDeclaration());
    if (failed(from, to)) {
      TreeExt.setType(t, ErrorType.Err);
      return null;
    }
    // A converter already on the node is kept.
    if (TreeExt.converter(t) == null) {
      TreeExt.setConverter(t, typeConversion.getConverter(from, to));
    }
    if (TreeExt.converter(t) == null) {
      error(t, "illegal.cast", from, to);
      return null;
    }
    TreeExt.setType(t, to);
    return null;
  }

  /**
   * A call is looked up as a scalar function, then as an aggregation, then as a window function.
   */
  @Override
  public Void visit(FunctionCall t, Scope scope) {
    return call(t, scope, new FunctionCategory[] {
        FunctionCategory.SCALAR, FunctionCategory.AGGREGATOR, FunctionCategory.WINDOW});
  }

  /**
   * A window call is looked up as a window function, then as an aggregation over the window.
   */
  @Override
  public Void visit(WindowFunctionCall t, Scope scope) {
    // The window spec is typed before the call it applies to.
    scan(t.getWindowSpec(), scope);
    return call(t, scope, new FunctionCategory[] {
        FunctionCategory.WINDOW, FunctionCategory.AGGREGATOR});
  }

  /**
   * The first category with any overload wins, and later categories are not searched.
   */
  private Void call(FunctionCall t, Scope scope, FunctionCategory[] categories) {
    SyntaxTreeNodeList<Expression> args = t.getArguments();
    List<FunctionArgumentInfo> argInfos = new ArrayList<>();
    // NAMED_STRUCT's fields are named by its constants, which go with their values as TreeBuilder
    // and the optimizer (FreeridePlanner) give them; other calls are resolved by types, the values
    // checked by constant folding
    boolean values = "NAMED_STRUCT".equalsIgnoreCase(t.getName().getName().name());
    if (args != null) {
      scan(args, scope);
      for (Expression arg : args) {
        // a lambda or a function name has no type of its own, and no function here takes one
        if (arg instanceof LambdaExpression || arg instanceof FunctionNameReference) {
          error(t, "function.resolve", t.getName());
          return null;
        }
        // A failed argument fails the call without a second error.
        if (failed(TreeExt.type(arg))) {
          TreeExt.setType(t, ErrorType.Err);
          return null;
        }
        argInfos.add(values && arg instanceof Literal
            ? new SimpleFunctionArgumentInfo(TreeExt.type(arg), true, ((Literal) arg).value())
            : new SimpleFunctionArgumentInfo(TreeExt.type(arg)));
      }
    }
    // an unqualified name is a function of the default project, else a built-in
    String project = project(t.getName());
    String name = t.getName().getName().name();
    // an alias the plan builder maps (UPPER to TOUPPER ...) resolves as the function it names
    String alias = RelNodeExpressionBuilder.functionAliases.get(name.toUpperCase());
    List<? extends Function> overloads = null;
    for (FunctionCategory category : categories) {
      overloads = functions.lookupFunction(project, name, category);
      // The alias is tried only when the name itself has no overload in that category.
      if ((overloads == null || overloads.isEmpty()) && alias != null) {
        overloads = functions.lookupFunction(project, alias, category);
      }
      if (overloads != null && !overloads.isEmpty()) {
        break;
      }
    }
    // a SQL function takes the types of its definition; one of the metadata is typed here
    if (overloads != null && overloads.size() == 1 && overloads.get(0) instanceof SqlFunction) {
      SqlFunction fun = (SqlFunction) overloads.get(0);
      fun.initialize(context);
      if (TreeExt.type(fun.def) == null) {
        scan(fun.def, null);
      }
    }
    // NEG is used only when nothing else resolved and there is exactly one argument, which makes
    // argInfos.get(0) below valid.
    boolean negative = "NEG".equals(alias) && argInfos.size() == 1;
    if ((overloads == null || overloads.isEmpty()) && !negative) {
      error(t, "function.resolve", t.getName());
      return null;
    }
    List<FunctionResolveException> errors = new ArrayList<>();
    // NEGATIVE names the operator NEG (-x), no function
    ResolvedFunctionSignature sig = overloads == null || overloads.isEmpty()
        ? typeConversion.resolveOperator(OperatorType.NEG, argInfos.get(0).getType())
        : typeConversion.resolveOverloads(overloads,
            new SimpleFunctionArgumentsInfo(argInfos, t.isDistinct(), t.isStar()), errors);
    if (sig == null) {
      error(t, "function.no.match", t.getName(), argInfos);
      return null;
    }
    for (int i = 0; args != null && i < args.size(); i++) {
      Expression arg = args.get(i);
      // an argument taken as ANY keeps its own type, uncast (TreeBuilder.cast)
      if (sig.getExpectedArgumentTypes().get(i) != PrimitiveTypes.ANY) {
        args.setChild(i, builder.genCastIfNecessary(arg, TreeExt.type(arg),
            sig.getExpectedArgumentTypes().get(i)));
      }
    }
    TreeExt.setSig(t, sig);
    TreeExt.setType(t, sig.getReturnType());
    return null;
  }

  /**
   * Reports every error logged through it as one error of its own, at the position of the text
   * being checked (e.g. a literal whose content is parsed on its own); other items pass unchanged.
   */
  public static class ProxyLogger extends DecoratorLogger {

    private final TokenPosition pos;
    private final String category;
    private final String key;
    private final Object[] params;

    public ProxyLogger(Logger target, TokenPosition pos, String category, String key,
        Object... params) {
      super(target);
      this.pos = pos;
      this.category = category;
      this.key = key;
      this.params = params;
    }

    @Override
    public void log(LogItem item) {
      // The original error's text is dropped. Only the fixed key and parameters are reported, at
      // the fixed position.
      if (item.getLevel() == LogLevel.ERROR || item.getLevel() == LogLevel.FATAL) {
        target.log(new CompilerLogItem(item.getLevel(), pos, category, key, params));
      } else {
        target.log(item);
      }
    }

    @Override
    public void log(LogItemGroup group) {
      // A group is flattened, so each error in it becomes one item of its own.
      for (LogItem item : group.getItems()) {
        log(item);
      }
    }
  }
}
