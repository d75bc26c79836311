/*
 * Turns a type-checked script tree into an OdpsDataJob made of OdpsDataTask objects, each holding
 * a tree of DataOp operators. Operators are built bottom-up on the operand stack in Context: a
 * table reference pushes a scan, and each clause pops its input and pushes the op that wraps it.
 * Each statement then pops the finished op into a sink, which goes into the shared sinks or ddls
 * lists until getFinalTask packs them into a task. The Generators scanner picks a generator for
 * each statement kind, and the one DMLGenerator keeps one Context for every query statement, so
 * variables stay visible across statements. Sub-queries may be split into tasks of their own, kept
 * in Context.subQueryTasks, and these become the dependencies of the task that follows; taskSeqId
 * numbers every task, and viewScope gathers scans, sinks and function calls for each expanded
 * view.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.type.AbstractPrimitiveType;
import com.aliyun.odps.compiler.type.AbstractStringType;
import com.aliyun.odps.compiler.type.BinaryType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TemporalAmountType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.value.NacValue;
import com.aliyun.odps.lot.cbo.freeride.ColumnStatRef;
import com.aliyun.odps.lot.cbo.freeride.FreeridePlanner;
import com.aliyun.odps.meta.model.Cache;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Visits syntax nodes with a Context; the Void results are not used, and all output goes through
 * the context's operand stack and this generator's fields.
 */
public class DataTaskGen extends TreeScanner<Void, DataTaskGen.Context> {

  /**
   * These keys are written into the compile properties: the two explain keys when an EXPLAIN
   * statement is generated, and the select-transform key when a transform column is compiled.
   */
  private static final String ODPS_COMPILER_QUERY_EXPLAIN
      = "odps.compiler.query.explain";
  private static final String ODPS_COMPILER_QUERY_EXPLAIN_OPTION
      = "odps.compiler.query.explain.option";
  public static final String ODPS_COMPILER_QUERY_SELECT_TRANSFORM
      = "odps.compiler.query.select.transform";

  /**
   * Mutable state carried through one walk of the tree; inlined SQL functions, table functions and
   * views work on copies made by the copy constructor.
   */
  public static class Context {
    /**
     * Visitors for table-producing nodes push their result here and the node that consumes it pops
     * it, so pops happen in reverse order of the pushes.
     */
    Deque<DataOp> operandStack;
    /**
     * Values are either a DataOp, for a table variable already built, or a raw Expression, for a
     * scalar variable or a function argument, which is cloned and scanned each time it is used.
     */
    Map<Variable, Expression> var2Op;
    // variable signature for cache
    Map<Variable, Cache> varSignature;
    // all cache variables
    Set<Variable> var2cache;
    /**
     * Null outside any IF statement; nested IF statements chain through outerScope, and sinks
     * added while it is set are made conditional on the branch.
     */
    IfStatementScope ifStatementScope;
    /**
     * Maps the shadow id of an IF statement's condition to the node that replaced it, so builtin
     * IF calls that carry the same shadow id can restore that condition.
     */
    Map<String, SyntaxTreeNode> shadowNodeMap;
    // tasks of sub query
    LinkedHashMap<String, OdpsDataTask> subQueryTasks;
    // from operator for multi-insert forward from
    DataOp multiInsertFromOp;

    /**
     * All collections start empty; ifStatementScope and multiInsertFromOp start null.
     */
    public Context() {
      operandStack = new ArrayDeque<DataOp>();
      var2Op = new HashMap<Variable, Expression>();
      varSignature = new HashMap<Variable, Cache>();
      var2cache = new HashSet<Variable>();
      shadowNodeMap = new HashMap<String, SyntaxTreeNode>();
      subQueryTasks = new LinkedHashMap<String, OdpsDataTask>();
    }

    /**
     * Copies the stack, the variable bindings, the signatures, the cached-variable set and the
     * shadow map, so bindings made in the copy do not reach the original; subQueryTasks, the IF
     * scope and the multi-insert source are shared, so sub-query tasks made inside still register
     * with the caller.
     */
    public Context(Context other) {
      operandStack = new ArrayDeque<DataOp>(other.operandStack);
      var2Op = new HashMap<Variable, Expression>(other.var2Op);
      varSignature = new HashMap<Variable, Cache>(other.varSignature);
      var2cache = new HashSet<Variable>(other.var2cache);
      ifStatementScope = other.ifStatementScope;
      shadowNodeMap = new HashMap<String, SyntaxTreeNode>(other.shadowNodeMap);
      subQueryTasks = other.subQueryTasks;
      multiInsertFromOp = other.multiInsertFromOp;
    }

    /**
     * Peeks without removing and gives null on an empty stack; pop on an empty ArrayDeque throws
     * NoSuchElementException instead.
     */
    public DataOp op() {
      return operandStack.isEmpty() ? null : operandStack.peek();
    }

    public DataOp pop() {
      return operandStack.pop();
    }

    public void push(DataOp op) {
      operandStack.push(op);
    }
  }

  /**
   * One counter supplies the seq ids and id suffixes of generated tasks of every kind; each use
   * takes the current value and then increments it.
   */
  private int taskSeqId = 0;

  /**
   * Gives unnamed VALUES tables distinct names: _values_table0, _values_table1, and so on.
   */
  private int valuesSeqId = 0;

  /**
   * Numbers the placeholders, shim aliases and task prefixes created when a UDF partition-pruning
   * predicate is turned into a sub-query.
   */
  private int pprSeqId = 0;

  /**
   * sinks and ddls gather ops across statements until getFinalTask moves them into a task and
   * swaps in empty lists.
   */
  private SyntaxTreeNodeList<DataOp> sinks = new SyntaxTreeNodeList<DataOp>();
  private SyntaxTreeNodeList<DataOp> ddls = new SyntaxTreeNodeList<DataOp>();
  /**
   * Both stay null outside script mode; in script mode modifiedTables holds tables created,
   * altered or truncated by DDL earlier in the script, and scans and sinks of those tables get
   * sdRefiller attached.
   */
  private Set<QualifiedName> modifiedTables = null;
  private StorageDescriptorRefiller sdRefiller = null;

  /**
   * The scope that currently receives scans, sinks and function calls; it is swapped for a child
   * scope while a virtual view or SQL function is expanded and restored afterwards, and rootScope
   * keeps the outermost one.
   */
  private DataTaskViewScope viewScope = new DataTaskViewScope();
  private DataTaskViewScope rootScope = viewScope;

  /**
   * Tasks the next generated task will depend on; generate(Script) replaces it with the last task
   * produced, so the tasks form a chain.
   */
  private SyntaxTreeNodeList<OdpsDataTask> dependencies = new SyntaxTreeNodeList<OdpsDataTask>();

  private final CompilerContext compilerContext;

  private final boolean columnPruning;

  private final boolean scriptMode;

  private final String defaultProject;

  private final Settings settings;

  private final TreeBuilder treeBuilder;

  // convert set operations to data ops
  private final SetOp2DataOp setOperationsConverter;

  // convert sub queries to data ops or data tasks
  private final SubQueries2DataOp subQueriesConverter;

  private final DataTaskDetailGen detailGen;

  /**
   * Fixed string value selected as the only group key when every GROUP BY key is a literal.
   */
  private static final String CONSTANT_GK = "196db9ce-586b-4f62-98f6-8cb56eb186bc";

  private PprCandidateCollector pprCollector;

  /**
   * Settings wraps the Properties object returned by the compile command, so Settings.put writes
   * into that same object.
   */
  DataTaskGen(CompilerContext context, boolean columnPruning) {
    compilerContext = context;
    this.columnPruning = columnPruning;
    this.scriptMode = context.getCompileCommand().isScriptMode();
    this.defaultProject = context.getCompileCommand().getDefaultProject();
    settings = new Settings(context.getCompileCommand().getProperties());

    treeBuilder = new TreeBuilder();
    treeBuilder.initialize(context);
    setOperationsConverter = new SetOp2DataOp(treeBuilder);

    ConstantFolding constantFolding = new ConstantFolding(ConstantFolding.FoldingMode.ENABLED);
    constantFolding.initialize(context);
    // The sub-query converter gets this generator and the shared tree builder, so it can generate
    // ops and sub-query tasks through genSubQueryTask.
    subQueriesConverter = new SubQueries2DataOp(this, treeBuilder, constantFolding,
                                                settings.conservativeJoinConversion());

    this.pprCollector = new PprCandidateCollector(settings.udfPprDeterministic());

    detailGen = new DataTaskDetailGen(defaultProject);
    detailGen.initialize(context);

    // Only script mode keeps track of tables modified by earlier statements.
    if (scriptMode) {
      sdRefiller = new StorageDescriptorRefiller();
      modifiedTables = new HashSet<QualifiedName>();
    }
  }

  /**
   * Each Builder is an inner object over this generator's sinks, counters and view scope.
   */
  Builder builder() {
    return new Builder();
  }

  /**
   * Statements are handled in order; a null result, from a statement with no generator or from a
   * DML statement in script mode, leaves the previous dependencies unchanged. For example, outside
   * script mode a DDL statement followed by a query gives DdlTask_0, and then Task_1 depending on
   * DdlTask_0.
   */
  OdpsDataJob generate(Script script) {
    // rewrite compute_stats calls before generating tasks
    convertFunctions(script);

    OdpsDataTask task = null;
    for (Statement statement : script.getProgram().getStatements()) {
      OdpsDataTask curTask = generate(statement);
      if (curTask == null) {
        continue;
      }
      task = curTask;
      // The list is replaced rather than extended, so each task depends only on the task just
      // before it.
      dependencies = new SyntaxTreeNodeList<OdpsDataTask>(curTask);
    }

    return toDataJob(script.pt, task);
  }

  /**
   * The generator is chosen from the statement's kind; a null generator means the statement
   * produces no task.
   */
  private OdpsDataTask generate(Statement statement) {
    Generator generator = generators.get(statement);
    if (generator == null) {
      // no generator for this statement
      return null;
    } else {
      return generator.generate(statement, dependencies);
    }
  }

  /**
   * Leftover sinks and ddls, which is where all DML output ends up in script mode, take priority
   * over the last statement's task. Metadata is collected before column pruning runs, and the root
   * view scope is attached before the details are collected from the task.
   */
  private OdpsDataJob toDataJob(ParseTreeInfo pt, OdpsDataTask rootTask) {
    OdpsDataTask task = getFinalTask(pt, dependencies);
    if (task == null) {
      task = rootTask;
    }
    // Reached when no statement produced a task and nothing was accumulated.
    if (task == null) {
      // statement list contains statements do not perform dml
      return null;
    }

    detailGen.collectMetas(task);

    if (columnPruning) {
      ColumnPruning.optimize(task);
    }

    task.viewScope = viewScope;
    detailGen.collectDetails(task, compilerContext.getProperties());

    DataTaskDetail detail = detailGen.detail;
    detail.statementTraits = compilerContext.getCompileCommand().getStatementTraits();
    return new OdpsDataJob(pt, task, compilerContext.getProperties(), detail);
  }

  /**
   * Returns null without using an id when nothing was accumulated. Otherwise, for example, with
   * taskSeqId at 3 it builds "Task_3" with seq id 3, leaves the counter at 4, and starts new empty
   * sink and ddl lists for later statements.
   */
  private OdpsDataTask getFinalTask(ParseTreeInfo pt, SyntaxTreeNodeList<OdpsDataTask> dependencies) {
    if (sinks.isEmpty() && ddls.isEmpty()) {
      return null;
    }

    int seqId = taskSeqId;
    String id = "Task_" + taskSeqId;

    taskSeqId++;

    LinkedHashMap<String, OdpsDataTask> subQueryTasks = getDMLGenerator().context().subQueryTasks;
    // When the DML context holds sub-query tasks, they replace the given dependencies entirely, in
    // the order they were added.
    dependencies = subQueryTasks.isEmpty() ? dependencies
                                           : new SyntaxTreeNodeList<OdpsDataTask>(subQueryTasks.values());

    OdpsDataTask task = new OdpsDataTask(pt, id, seqId, sinks, ddls, dependencies);
    sinks = new SyntaxTreeNodeList<DataOp>();
    ddls = new SyntaxTreeNodeList<DataOp>();

    return task;
  }

  /**
   * The project comes from the table name or the default project; the sink is also recorded in the
   * current view scope's sinks.
   */
  private TableSinkOp createSink(
      ParseTreeInfo pt,
      DataOp source,
      TableNameRef table,
      boolean overwrite,
      boolean isCreateTableAs,
      SyntaxTreeNodeList<PartitionExpression> partitions,
      SyntaxTreeNodeList<StatisticInfo> stats) {
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(table);
    TableSinkOp sink = new TableSinkOp(pt,
                                       source,
                                       project(table.getName()),
                                       table.getName().getName().name(),
                                       tableTypeInfo,
                                       overwrite,
                                       isCreateTableAs,
                                       partitions,
                                       stats);
    TreeExt.setTableTypeInfo(sink, tableTypeInfo);
    viewScope.sinks.add(sink);
    return sink;
  }

  /**
   * A null right-hand side is ignored, and a non-table right-hand side is stored unevaluated in
   * var2Op. A table right-hand side is scanned, its op popped and wrapped in an alias named after
   * the variable, and bound to it. When the left-hand side's type is built-in, the scan runs but
   * no binding is made.
   */
  @Override
  public Void visit(AssignmentStatement t, Context ctx) {
    if (t.getRHS() == null) {
      return null;
    }

    if (!(TreeExt.type(t.getRHS()) instanceof TableType)) {
      ctx.var2Op.put(t.getLHS(), t.getRHS());
      return null;
    }

    super.visit(t, ctx);
    if (TreeExt.type(t.getLHS()).isBuiltIn()) {
      return null;
    }

    DataOp op = ctx.pop();
    op = new TableAliasOp(t.getLHS().pt, op, t.getLHS().name);
    // Inside a branch, but not while the condition is scanned, the new binding is merged with the
    // previous one under the branch condition, so later reads see a value that depends on which
    // branch ran.
    if (ctx.ifStatementScope != null &&
        ctx.ifStatementScope.stage != IfStatementScope.Stage.CONDITION) {
      DataOp dataOp = (DataOp) ctx.var2Op.get(t.getLHS());
      IfOp newOp = IfOpConstructor.construct(ctx.ifStatementScope, op);
      ctx.var2Op.put(t.getLHS(), IfOpConstructor.merge(dataOp, newOp));
    } else {
      ctx.var2Op.put(t.getLHS(), op);
    }

    // The signature is computed from clones of the right-hand side and the cache properties,
    // together with the signatures of earlier variables, and is kept for every table variable;
    // only variables marked as cached go into var2cache.
    if (settings.enableCache()) {
      try {
        Cache sig = VariableSignatureGenerator.generate(
            TreeExt.clone(t.getRHS()), TreeExt.clone(t.getCacheProperties()), ctx.varSignature);
        ctx.varSignature.put(t.getLHS(), sig);
        if (t.isCache()) {
          ctx.var2cache.add(t.getLHS());
        }
      } catch (NoSuchAlgorithmException e) {
        // The exception is not expected; with assertions off it is swallowed and the variable gets
        // no signature.
        assert false;
      }
    }
    return null;
  }

  /**
   * A scalar binding is cloned into the tree in place of the reference, so each use is its own
   * node, and is then scanned in the context where it was written. A table binding gets its
   * reference count raised and is read through a new SelectOp.
   */
  @Override
  public Void visit(VariableFactor t, Context ctx) {
    Expression expr = ctx.var2Op.get(t.getVariable());
    if (!(expr instanceof DataOp)) {
      Expression clone = TreeExt.clone(expr);
      t.replaceBy(clone);
      scanArgument(clone, ctx);
      return null;
    } else {
      DataOp dataOp = (DataOp) expr;
      TreeExt.addRef(dataOp);
      SelectOp selectOp = new SelectOp(t.pt, dataOp);
      ctx.push(selectOp);
      return null;
    }
  }

  /**
   * The statement's result goes to a console sink with no target table, made conditional when
   * inside an IF branch.
   */
  @Override
  public Void visit(ExpressionStatement t, Context ctx) {
    super.visit(t, ctx);
    DataOp op = ctx.pop();
    TableSinkOp consoleSink = new TableSinkOp(op);
    IfOpConstructor.tryAddConditionalTableSink(sinks, consoleSink, ctx.ifStatementScope);
    return null;
  }

  /**
   * Ignored statements produce nothing. Only CREATE TABLE ... AS SELECT produces ops: its data
   * source op is popped into an overwriting sink, and a CreateTableAsOp carrying that sink is
   * added to ddls.
   */
  @Override
  public Void visit(CreateTableStatement t, Context v) {
    if (TreeExt.isIgnore(t)) {
      return null;
    }
    scan(t.getDataSource(), v);
    scan(t.getColumnSchema(), v);
    scan(t.getPartitionSchema(), v);
    scan(t.getComment(), v);

    if (t.getDataSource() != null) {
      // create table as select
      Long lifecycle = null;
      // Lifecycle stays null when no lifecycle clause is given; otherwise the clause's folded
      // value is taken as a Long.
      if (t.getLifecycle() != null) {
        lifecycle = (Long) TreeExt.value(t.getLifecycle().getLifecycleDays());
      }

      TableSinkOp sink = createSink(t.pt, v.pop(), t.getName(), true, true, null, null);
      IfOpConstructor.tryAddConditionalTableSink(sinks, sink, v.ifStatementScope);

      CreateTableAsOp createTableAsOp = new CreateTableAsOp(
          t.pt,
          project(t.getName().getName()),
          t.getName().getName().getName().name(),
          t.checkExists,
          lifecycle,
          t.getComment() == null ? null : t.getComment().value,
          sink);
      ddls.add(createTableAsOp);
    }
    return null;
  }

  /**
   * Builds scan, then partition filter, then column projection, then limit, then a console sink.
   * Filtering before projecting lets the filter refer to partition columns that the projection
   * leaves out.
   */
  @Override
  public Void visit(ReadStatement t, Context v) {
    super.visit(t, v);
    DataOp scan = v.pop();
    if (t.getPartitions() != null && !t.getPartitions().isEmpty()) {
      scan = partitionExpressionToFilterOp(t.getPartitions(), scan);
    }
    if (t.getColumns() != null) {
      SyntaxTreeNodeList<ExpressionColumnSpec> cols = new SyntaxTreeNodeList<ExpressionColumnSpec>(
          t.getColumns().size());
      Identifier tableName = t.getTable().getName().getName();
      for (Identifier column : t.getColumns()) {
        ColumnVariableFactor colRef = treeBuilder.colRef(tableName, column, TreeExt.type(column));
        cols.add(treeBuilder.columnSpec(colRef));
      }
      scan = new SelectOp(t.getColumns().pt, scan, cols);
    }
    if (t.getLimit() != null) {
      // A read limit always uses offset 0.
      scan = new LimitOp(t.getLimit().pt, scan, t.getLimit().value(), 0L);
    }
    TableSinkOp consoleSink = new TableSinkOp(scan);
    IfOpConstructor.tryAddConditionalTableSink(sinks, consoleSink, v.ifStatementScope);
    return null;
  }

  /**
   * The condition always becomes a scalar sub-query that is made into a data task of its own. A
   * plain expression is wrapped as a SELECT of that expression AS newCondition with no FROM, typed
   * BOOLEAN and marked as a single row. The scope is chained to any outer IF scope and restored in
   * finally, even if a branch fails.
   */
  @Override
  public Void visit(IfStatement t, Context ctx) {
    String shadowId = TreeExt.getShadowId(t.getCondition());
    assert shadowId != null;
    ctx.ifStatementScope = new IfStatementScope(ctx.ifStatementScope);
    try {
      ctx.ifStatementScope.stage = IfStatementScope.Stage.CONDITION;
      ParseTreeInfo pt = t.getCondition().pt;
      Expression condition = t.getCondition();
      ScalarSubQuery scalarCondition;
      if (condition instanceof ScalarSubQuery) {
        scalarCondition = (ScalarSubQuery) condition;
        TreeExt.correlation(scalarCondition.getSubQuery()).preferDataTask = true;
      } else {
        Select newCondition = treeBuilder.select(
            pt,
            null,
            new SelectClause(
                pt,
                false,
                null,
                new SyntaxTreeNodeList<ColumnSpec>(treeBuilder.columnSpec(
                    TreeExt.clone(t.getCondition()), "newCondition"))),
            null, null);
        SubQuery subQuery = treeBuilder.subQuery(pt, newCondition);
        CorrelationContext correlation = new CorrelationContext(
            CorrelationContext.Type.SCALAR, null, false, false
        );
        correlation.preferDataTask = true;
        TreeExt.setCorrelation(subQuery, correlation);
        scalarCondition = new ScalarSubQuery(pt, subQuery);
        TreeExt.setType(scalarCondition, BooleanType.BOOLEAN);
        TreeExt.setSingleRow(scalarCondition, true);
        TreeExt.setValue(scalarCondition, NacValue.NAC);
      }
      // After replaceBy and conversion, the node now at the condition's place is the one stored
      // under the shadow id.
      t.getCondition().replaceBy(scalarCondition);
      subQueriesConverter.convertScalarSubQueryToDataTask(scalarCondition, ctx);
      ctx.shadowNodeMap.put(shadowId, t.getCondition());
      ctx.ifStatementScope.ast = t;

      // The stage tells later assignments and sinks which branch they belong to; the true branch
      // is scanned before the false one.
      ctx.ifStatementScope.stage = IfStatementScope.Stage.TRUEBRANCH;
      scan(t.getTrueStatement(), ctx);

      ctx.ifStatementScope.stage = IfStatementScope.Stage.FALSEBRANCH;
      scan(t.getFalseStatement(), ctx);
    } finally {
      ctx.ifStatementScope = ctx.ifStatementScope.outerScope;
    }
    return null;
  }

  /**
   * A builtin scalar IF whose first argument carries a shadow id seen in an enclosing IF statement
   * gets a clone of that statement's converted condition. SQL-defined functions are inlined; all
   * other calls are scanned as usual.
   */
  @Override
  public Void visit(FunctionCall t, Context ctx) {
    Function target = TreeExt.sig(t).getTarget();
    // restore the condition of a builtin IF from its shadow node, if one was recorded
    if (target.isBuiltIn() &&
        target.getCategory() == FunctionCategory.SCALAR &&
        target.getName().equals("IF")) {
      Expression condition = t.getArguments().get(0);
      String shadowId = TreeExt.getShadowId(condition);
      if (shadowId != null) {
        if (ctx.shadowNodeMap.containsKey(shadowId)) {
          condition.replaceBy(TreeExt.clone(ctx.shadowNodeMap.get(shadowId)));
        }
      }
    }
    if (target instanceof SqlFunction) {
      return inlineExpand(t, ctx);
    } else {
      return super.visit(t, ctx);
    }
  }

  /**
   * Remembers the view scope and Context in effect where an argument expression was written, so
   * that when the argument is scanned inside a function body it resolves variables against the
   * caller's bindings.
   */
  private static class ArgumentContext {
    DataTaskViewScope viewScope;
    Context context;

    ArgumentContext(DataTaskViewScope vs, Context context) {
      this.viewScope = vs;
      this.context = context;
    }
  }

  /**
   * The definition is cloned so each call site gets its own body. The copied Context shares the
   * caller's operand stack, so ops built by the body land where the caller expects them.
   * Parameters are bound to the unevaluated argument expressions, each tagged with the caller's
   * context. Precondition: argument and parameter counts are equal.
   */
  private Void inlineExpand(FunctionCall t, Context context) {
    SyntaxTreeNodeList<Expression> arguments = t.getArguments();
    SqlFunction target = (SqlFunction) TreeExt.sig(t).getTarget();
    FunctionDefinition def = TreeExt.clone(target.def);
    SyntaxTreeNodeList<ParameterDefinition> parameters = def.getParameters();
    Context ctx = new Context(context);
    ctx.operandStack = context.operandStack;
    assert parameters == null || (arguments != null && parameters.size() == arguments.size());
    if (parameters != null) {
      for (int i = 0; i < parameters.size(); i++) {
        Expression expression = arguments.get(i);

        ArgumentContext arg = new ArgumentContext(viewScope, context);
        expression.setTag("arg.ctx", arg);
        ctx.var2Op.put(parameters.get(i).getVariable(), expression);
      }
    }
    // After the body runs, the expression bound to the return variable is cloned, put in place of
    // the call and scanned.
    scan(def.getBody(), ctx);
    Expression expression = TreeExt.clone(ctx.var2Op.get(def.getReturnVariable()));
    t.replaceBy(expression);

    DataTaskViewScope prevViewScope = viewScope;
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t.getName());
    // A call resolving to a virtual view gets a child view scope, registered with the current one,
    // for the duration of the scan.
    if (tableTypeInfo != null
        && tableTypeInfo.table != null
        && tableTypeInfo.table.isVirtualView()) {
      viewScope = new DataTaskViewScope();
      viewScope.tableTypeInfo = tableTypeInfo;
      prevViewScope.views.add(viewScope);
    }
    // Function calls in the inlined expression are collected before it is scanned; finally
    // restores the outer view scope even if scanning fails.
    try {
      collectFunctions(expression);
      return scan(expression, ctx);
    } finally {
      viewScope = prevViewScope;
    }
  }

  /**
   * The count level property is "table" for an unpartitioned table or when no partitions are
   * given, and "partition" when a partition spec narrows the scan through a filter. The result is
   * an AggOp with a single COUNT(*) named __count, sent to a console sink.
   */
  @Override
  public Void visit(CountTableStatement t, Context ctx) {
    super.visit(t, ctx);
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t.getTablePartition().getTable());
    if (!tableTypeInfo.table.isPartitioned()) {
      settings.put("internal.odps.sql.count.level", "table");
    } else if (t.getTablePartition().getPartitions() != null &&
               !t.getTablePartition().getPartitions().isEmpty()) {
      settings.put("internal.odps.sql.count.level", "partition");
      ctx.push(partitionExpressionToFilterOp(t.getTablePartition().getPartitions(), ctx.pop()));
    } else {
      settings.put("internal.odps.sql.count.level", "table");
    }

    // create agg op for count(*)
    sinks.add(new TableSinkOp(count(ctx.pop())));
    return null;
  }

  /**
   * The optional collect plan, read from a property, maps column names to the stat items allowed
   * for them. The whole script is walked, children first, and every builtin compute_stats call,
   * matched case-insensitively, is replaced by a NAMED_STRUCT built by convertComputeStats.
   */
  private void convertFunctions(Script t) {
    String statPlanStr = settings.analyzeCollectPlan();
    Map<String, List<ColumnStatRef.ColumnStatItem>> statPlan = (statPlanStr == null) ? null
                                                                       : FreeridePlanner.parseUserDefinedAllowedItems(
                                                                           statPlanStr);
    t.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(FunctionCall t, Void v) {
        super.visit(t, v);
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        if (sig.getTarget().isBuiltIn()) {
          // compute_stats (column)
          if (sig.getTarget().getName().equalsIgnoreCase("compute_stats")) {

            // find the target name
            String colName = ((ColumnVariableFactor)t.getArguments().get(0)).getName().name;
            List<ColumnStatRef.ColumnStatItem> allowedStats = null;
            // With no plan, or no entry for the column, allowedStats stays null, which means every
            // stat item.
            if (statPlan != null && statPlan.containsKey(colName)) {
              allowedStats = statPlan.get(colName);
            }

            t.replaceBy(convertComputeStats(t, allowedStats));
          }
        }
        return null;
      }
    }, null);
  }

  /**
   * Builds NAMED_STRUCT arguments as alternating name literals and value expressions; a null stats
   * list allows every item. The columnType pair always comes first. For example, a numeric
   * primitive column with plan [NULLS, MAX] gives: columnType, type text, countNulls, COUNT(IF(col
   * IS NULL, 1, NULL)), max, MAX(col).
   */
  private FunctionCall convertComputeStats(FunctionCall t, List<ColumnStatRef.ColumnStatItem> stats) {
    SyntaxTreeNodeList<Expression> args = t.getArguments();
    assert args.size() <= 2;
    ColumnVariableFactor colRef = (ColumnVariableFactor) args.get(0);
    Type colType = TreeExt.type(colRef);
    ParseTreeInfo pt = t.parseTreeInfo();

    SyntaxTreeNodeList<Expression> resultArgs =  new SyntaxTreeNodeList<Expression>();

    // put type info for planning stat
    resultArgs.add(
        treeBuilder.literal(pt, "columnType")
    );
    resultArgs.add(
        treeBuilder.literal(colRef.pt, colType.toString())
    );

    // nulls
    if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.NULLS)) {
      // COUNT skips NULLs, so counting an expression that is 1 for null values and NULL otherwise
      // gives the number of null values.
      FunctionCall countNulls =
          treeBuilder.count(pt, treeBuilder.ifCall(pt, treeBuilder.isNull(TreeExt.clone(colRef)),
                                                   treeBuilder.literal(1L),
                                                   treeBuilder.nul(PrimitiveTypes.BIGINT)));
      resultArgs.add(
          treeBuilder.literal(pt, "countNulls")
      );
      resultArgs.add(countNulls);
    }

    // NDV and TOPK are produced only for primitive column types.
    if (colType.isPrimitive()) {
      if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.NDV)) {
        FunctionCall ndv = treeBuilder.aggFunctionCall(pt, "NDV", TreeExt.clone(colRef));
        StructType ndvType = (StructType) TreeExt.type(ndv);

        // NDV returns a struct, so each of its fields becomes a pair of its own, read from a fresh
        // clone of the NDV call.
        for (String fieldName : ndvType.getFieldNames()) {
          resultArgs.add(treeBuilder.literal(pt, fieldName));
          resultArgs.add(treeBuilder
                             .field(pt, TreeExt.clone(ndv), treeBuilder.identifier(pt, fieldName)));
        }
      }
      if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.TOPK)) {
        resultArgs.add(treeBuilder.literal(pt, "topK"));
        FunctionCall topK = treeBuilder.aggFunctionCall(pt, "TOPK", TreeExt.clone(colRef));
        resultArgs.add(topK);
      }
    }

    // String and binary columns get byte-length stats; numeric and temporal-amount columns get MIN
    // and MAX instead; a column of any other type gets only the pairs above.
    if (colType instanceof AbstractStringType || colType instanceof BinaryType) {
      // byte length
      String funcName = (colType instanceof BinaryType) ? "LENGTH" : "LENGTHB";
      Expression lengthBytes = treeBuilder.functionCall(treeBuilder.qName(colRef.pt, funcName),
                                                            new SyntaxTreeNodeList<Expression>(
                                                                TreeExt.clone(colRef)), FunctionCategory.SCALAR,
                                                            true);

      if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.MAX_COL_LEN)) {
        FunctionCall maxLengthBytes = treeBuilder.max(t.pt, lengthBytes);
        resultArgs.add(treeBuilder.literal(pt, "maxLengthBytes"));
        resultArgs.add(maxLengthBytes);
      }
      if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.AVG_COL_LEN)) {
        // sum(lengthb)/count(*)
        FunctionCall sumLengthBytes = treeBuilder
            .sum(t.pt, treeBuilder.genCastIfNecessary(TreeExt.clone(lengthBytes),
                                                      TreeExt.sig(lengthBytes).getReturnType(),
                                                      IntegerType.BIGINT));

        // SUM skips NULL lengths while COUNT(*) counts every row, so a null value lowers the
        // average as a zero-length value would.
        Expression avgLengthBytes = treeBuilder.div(sumLengthBytes, treeBuilder.count(t.pt));
        resultArgs.add(treeBuilder.literal(pt, "avgLengthBytes"));
        resultArgs.add(avgLengthBytes);
      }
    } else if (colType.isNumeric() || colType instanceof TemporalAmountType) {
      if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.MIN)) {
        FunctionCall min = treeBuilder.min(t.pt, TreeExt.clone(colRef));
        resultArgs.add(treeBuilder.literal(pt, "min"));
        resultArgs.add(min);
      }
      if (stats == null || stats.contains(ColumnStatRef.ColumnStatItem.MAX)) {
        FunctionCall max = treeBuilder.max(t.pt, TreeExt.clone(colRef));
        resultArgs.add(treeBuilder.literal(pt, "max"));
        resultArgs.add(max);
      }
    }


    return treeBuilder.functionCall(
        treeBuilder.qName(treeBuilder.identifier(args.pt, "NAMED_STRUCT")), resultArgs,
        FunctionCategory.SCALAR, true);
  }

  /**
   * Joins one equality per partition spec with AND, left to right; for example (ds='a', hr='1')
   * gives (ds = 'a') AND (hr = '1'). Callers pass a non-empty list.
   */
  private DataOp partitionExpressionToFilterOp(SyntaxTreeNodeList<PartitionExpression> partitionExpressions,
                                               DataOp scan) {
    Expression exp = null;
    for (PartitionExpression pe : partitionExpressions) {
      ColumnVariableFactor lhs = treeBuilder.colRef(pe.getName(), TreeExt.type(pe.getName()));
      Expression filter = treeBuilder.eq(lhs, pe.getValue());
      if (exp != null) {
        exp = treeBuilder.and(exp, filter);
      } else {
        exp = filter;
      }
    }
    scan = new FilterOp(partitionExpressions.pt, scan, exp);
    return scan;
  }

  /**
   * Stops the walk here; otherwise visiting the target TableNameRef would push a scan op for the
   * table being written. The sink is built by computeInsertLot.
   */
  @Override
  public Void visit(InsertTableClause t, Context ctx) {
    return null;
  }

  @Override
  public Void visit(InsertTable t, Context ctx) {
    InsertTableClause insert = t.getInsert();
    if (insert.getColumns() != null && !insert.getColumns().isEmpty()) {
      // the query's columns, named as the columns listed, go to the table's columns by name, a
      // column not listed taking NULL, and then to the dynamic partitions
      TableTypeInfo info = TreeExt.tableTypeInfo(insert.getTable());
      List<ColumnType> columns = new ArrayList<>(info.getColumnsType());
      // Partitions with no value are dynamic and are appended after the table's columns, in the
      // order listed; static partitions are not part of the reshaped data.
      if (insert.getPartitions() != null) {
        for (PartitionExpression partition : insert.getPartitions()) {
          if (partition.getValue() == null) {
            columns.add(info.partitionsType.lookup(null, partition.getName().name()));
          }
        }
      }
      InsertDataSourceCalibrator calibrator = new InsertDataSourceCalibrator();
      calibrator.initialize(compilerContext);
      t.setDataSource(calibrator.calibrateColumnList(t.getDataSource(),
          new TableType(columns).replaceTableName(null), new HashMap<>()));
    }
    return super.visit(t, ctx);
  }

  /**
   * Scanning pushes the data source op, which computeInsertLot pops into the sink.
   */
  @Override
  public Void visit(InsertTableStatement t, Context ctx) {
    scan(t.getInsert(), ctx);
    computeInsertLot(t.getInsert().getInsert(), ctx);
    return null;
  }

  /**
   * The FROM clause is scanned once and its op kept in multiInsertFromOp; each branch's select
   * without a FROM reuses that op through computeFrom, so all branches read the same source op.
   */
  @Override
  public Void visit(MultiInsertStatement t, Context ctx) {
    scan(t.getFrom(), ctx);
    ctx.multiInsertFromOp = ctx.pop();

    for (InsertTable branch : t.getBranches()) {
      scan(branch, ctx);
      computeInsertLot(branch.getInsert(), ctx);
    }
    return null;
  }

  /**
   * With IF NOT EXISTS and partitions that already exist, no sink is built and the method returns
   * at once. Otherwise the data op is popped into a sink with the overwrite flag, partitions and
   * stats, tagged with the refiller if the table was modified earlier in the script, and added
   * conditionally.
   */
  private void computeInsertLot(InsertTableClause insert, Context ctx) {
    if (insert.isIfNotExists() && insert.getPartitions() != null
        && TreeExt.exists(insert.getPartitions())) {
      // insert ... overwrite table ... if not exists partition ...:
      // do not generate task if exists specified partitions
      return;
    }
    TableSinkOp sink = createSink(
        insert.pt,
        ctx.pop(),
        insert.getTable(),
        insert.isOverwrite(),
        false,
        insert.getPartitions(),
        insert.getStats());
    TreeExt.setTableTypeInfo(sink, TreeExt.tableTypeInfo(insert.getTable()));
    setSdRefiller(sink);

    IfOpConstructor.tryAddConditionalTableSink(sinks, sink, ctx.ifStatementScope);
  }

  /**
   * A DataOp binding is reused with its reference count raised; a TableExpression binding, such as
   * a table argument written by a caller, is cloned in, scanned in its own context and popped.
   * Either way it is read through a SelectOp under an alias with the variable's name.
   */
  @Override
  public Void visit(TableVariableRef t, Context ctx) {
    super.visit(t, ctx);

    Expression exp = ctx.var2Op.get(t.getVariable());
    DataOp dataOp;
    if (exp instanceof DataOp) {
      dataOp = (DataOp) exp;
      TreeExt.addRef(dataOp);
    } else {
      assert (exp instanceof TableExpression);
      Expression cloned = TreeExt.clone(exp);
      t.replaceBy(cloned);
      scanArgument(cloned, ctx);
      dataOp = ctx.pop();
    }

    SelectOp selectOp = new SelectOp(t.pt, dataOp);
    // its columns are read under the variable's name
    ctx.push(new TableAliasOp(t.pt, selectOp, t.getVariable().name));

    // For a cached variable an extra sink writes the SelectOp, overwriting, into a table in the
    // default project named by the variable's cache signature, carrying the signature's created
    // time.
    if (ctx.var2cache.contains(t.getVariable())) {
      TableTypeInfo tableTypeInfo = new TableTypeInfo(TreeExt.tableType(t));
      Cache cache = ctx.varSignature.get(t.getVariable());
      TableSinkOp op = new TableSinkOp(selectOp.parseTreeInfo(),
                                       selectOp,
                                       defaultProject,
                                       cache.getName(),
                                       tableTypeInfo,
                                       true,
                                       false,
                                       null,
                                       null,
                                       cache.getCreatedTime());
      TreeExt.setTableTypeInfo(op, tableTypeInfo);
      TreeExt.setSinkOpDstTableVariableName(op, TreeExt.varOriginalName(t.getVariable()));
      IfOpConstructor.tryAddConditionalTableSink(sinks, op, ctx.ifStatementScope);
    }
    return null;
  }

  /**
   * Untagged expressions are scanned as they are. Tagged ones are scanned with the view scope and
   * var2Op of the context they were written in, so names in them bind to the caller's variables
   * rather than to parameters of the same name; both are restored in finally. The operand stack is
   * still ctx's, so the result lands on the current stack.
   */
  private void scanArgument(Expression exp, Context ctx) {
    ArgumentContext argCtx = (ArgumentContext) exp.getTag("arg.ctx");
    if (argCtx == null) {
      scan(exp, ctx);
    } else {
      DataTaskViewScope viewScope = this.viewScope;
      Map<Variable, Expression> var2Op = ctx.var2Op;
      try {
        this.viewScope = argCtx.viewScope;
        ctx.var2Op = argCtx.context.var2Op;
        scan(exp, ctx);
      } finally {
        this.viewScope = viewScope;
        ctx.var2Op = var2Op;
      }
    }
  }

  /**
   * If the definition already carries a generator context, the top op of that context is pushed
   * and nothing is expanded. Otherwise the definition is cloned and bound: scalar arguments are
   * tagged and bound unevaluated, while table arguments are scanned now and bound to their ops.
   * The bindings start as a copy of the caller's, so the body also sees the caller's variables.
   */
  @Override
  public Void visit(TableFunctionRef t, Context v) {
    FunctionDefinition funDef = TreeExt.def(t.getFunction());
    assert funDef != null;

    // udtf with context
    Context ctx = TreeExt.dataTaskGenContext(funDef);
    if (ctx != null) {
      v.push(ctx.op());
      return null;
    }

    funDef = TreeExt.clone(funDef);
    int numOfArgs = t.getFunction().numOfParameters();
    int numOfParams = funDef.getParameters() == null ? 0 : funDef.getParameters().size();
    assert numOfArgs == numOfParams;
    Map<Variable, Expression> funVar2Op = new HashMap<Variable, Expression>(v.var2Op);
    for (int i = 0; i < numOfParams; ++i) {
      Expression arg = t.getFunction().getArguments().get(i);
      Variable paramVar = funDef.getParameters().get(i).getVariable();
      if (!(TreeExt.type(arg) instanceof TableType)) {
        ArgumentContext argCtx = new ArgumentContext(viewScope, v);
        arg.setTag("arg.ctx", argCtx);
        funVar2Op.put(paramVar, arg);
      } else {
        scan(arg, v);
        DataOp dataOp = v.pop();
        assert dataOp != null;
        funVar2Op.put(paramVar, dataOp);
      }
    }

    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
    computeFunctionRef(funDef, tableTypeInfo, funVar2Op, v);
    return null;
  }

  /**
   * A virtual view other than a SQL function table gets a child view scope. The body runs on a
   * copied Context with the given bindings and an empty cached-variable set, so references inside
   * it to variables the caller caches add no cache sinks. The op bound to the return variable,
   * which must be a DataOp, is recorded on the scope and pushed on the caller's stack.
   */
  private void computeFunctionRef(FunctionDefinition funDef,
                                  TableTypeInfo tableTypeInfo,
                                  Map<Variable, Expression> funVar2Op,
                                  Context v) {
    DataTaskViewScope prevViewScope = viewScope;
    if (tableTypeInfo != null
        && tableTypeInfo.table != null
        && tableTypeInfo.table.isVirtualView()
        // check view query type because sql functions are considered as 'views'
        && !(tableTypeInfo.table instanceof SqlFunctionTable)) {
      viewScope = new DataTaskViewScope();
      viewScope.tableTypeInfo = tableTypeInfo;
      prevViewScope.views.add(viewScope);
    }

    Context ctx = new Context(v);
    ctx.var2Op = funVar2Op;
    ctx.var2cache = new HashSet<Variable>();

    try {
      collectFunctions(funDef.getBody());
      scan(funDef, ctx);
      // push the table named by the return variable into stack
      DataOp op = (DataOp) ctx.var2Op.get(funDef.getReturnVariable());
      viewScope.op = op;

      v.push(op);
    } finally {
      viewScope = prevViewScope;
    }
  }

  /**
   * A view is expanded from a clone of its query with no bindings, then aliased under the view's
   * name. A table becomes a TableScanOp, tagged with the refiller if it was modified earlier in
   * the script; only scans without inline values are recorded in the view scope.
   */
  @Override
  public Void visit(TableNameRef t, Context ctx) {
    super.visit(t, ctx);
    TableTypeInfo info = TreeExt.tableTypeInfo(t);
    if (info != null && info.isView()) {
      computeFunctionRef(TreeExt.clone(info.getViewQuery()), info,
                         new HashMap<Variable, Expression>(), ctx);
      // its columns are read under its name, as a table's
      ctx.push(new TableAliasOp(t.pt, ctx.pop(), t.getName().getName().name()));
      return null;
    }
    TableScanOp scanOp = new TableScanOp(
        t.pt, project(t.getName()), t.getName().getName().name(), TreeExt.tableTypeInfo(t), null);
    TreeExt.setTableTypeInfo(scanOp, TreeExt.tableTypeInfo(t));
    setSdRefiller(scanOp);

    if (scanOp.values == null) {
      viewScope.scans.add(scanOp);
    }


    ctx.push(scanOp);
    return null;
  }

  /**
   * An alias wraps the op that the table's scan left on the stack.
   */
  @Override
  public Void visit(TableFactor t, Context v) {
    super.visit(t, v);
    DataOp op = v.pop();
    if (t.getAlias() != null) {
      op = new TableAliasOp(t.getAlias().pt, op, t.getAlias().name());
    }
    v.push(op);
    return null;
  }

  /**
   * Inside any sub-query other than an insert shim, the multi-insert source is hidden, so a nested
   * select without FROM does not read it; finally puts it back. For a view, its type info is
   * attached to the op left on top.
   */
  @Override
  public Void visit(SubQuery t, Context v) {
    boolean isInsertShim = TreeExt.isInsertShim(t);

    DataOp outerMultiInsertFromOp = null;
    if (!isInsertShim && v.multiInsertFromOp != null) {
      outerMultiInsertFromOp = v.multiInsertFromOp;
      v.multiInsertFromOp = null;
    }
    try {
      super.visit(t, v);
      DataOp op = v.op();
      TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
      if (tableTypeInfo != null && tableTypeInfo.isView()) {
        TreeExt.setTableTypeInfo(op, tableTypeInfo);
      }
    } finally {
      if (outerMultiInsertFromOp != null) {
        v.multiInsertFromOp = outerMultiInsertFromOp;
      }
    }
    return null;
  }

  /**
   * The rows become inline values of a TableScanOp under the fixed project name "_dummy_proj"; the
   * table's own name is used when present, else a numbered _values_table name. These scans are not
   * added to the view scope.
   */
  @Override
  public Void visit(ValuesTable t, Context v) {
    super.visit(t, v);
    TableTypeInfo tableTypeInfo = new TableTypeInfo(TreeExt.tableType(t));
    DataOp op = new TableScanOp(t.pt,
                                "_dummy_proj",
                                t.getTableName() != null ? t.getTableName().name :
                                "_values_table" + valuesSeqId++,
                                tableTypeInfo,
                                t.getValues());
    v.push(op);
    return null;
  }

  /**
   * Only the main expression is scanned here.
   */
  @Override
  public Void visit(WithTableExpression t, Context v) {
    return scan(t.getExpression(), v);
  }

  /**
   * The lateral view's input op is built first, then an ApplyOp is placed over it.
   */
  @Override
  public Void visit(LateralView t, Context v) {
    super.visit(t, v);
    computeApplyLot(t, v);
    return null;
  }

  /**
   * Sub-queries in the join condition are marked to prefer data tasks before anything is scanned.
   * Both sides push an op, so the right side is popped first.
   */
  @Override
  public Void visit(Join t, Context v) {
    // sub queries in the join condition prefer to be converted to data tasks
    TreeScanner<Void, Void> hasPredScan = new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(SubQuery t, Void arg) {
        CorrelationContext correlation = TreeExt.correlation(t);
        if (correlation != null) {
          correlation.preferDataTask = true;
        }
        return null;
      }
    };
    hasPredScan.scan(t.getCondition(), null);
    super.visit(t, v);
    DataOp rhs = v.pop();
    DataOp lhs = v.pop();
    boolean lhsSmall = TreeExt.smallTable(t.getLHS());
    boolean rhsSmall = TreeExt.smallTable(t.getRHS());
    JoinType joinType = t.getJoinType();

    // A nested join counts as a small side when both of its own inputs are small and the join type
    // allows that side to be small; the flag is written back on the nested join. For example, in
    // (A JOIN B) JOIN C with A and B small, the left side becomes small.
    if (!lhsSmall && t.getLHS() instanceof Join && joinType.leftTableCanBeSmall()) {
      boolean lSmall = TreeExt.smallTable(((Join) t.getLHS()).getLHS());
      boolean rSmall = TreeExt.smallTable(((Join) t.getLHS()).getRHS());
      if (lSmall && rSmall) {
        TreeExt.setSmallTable(t.getLHS(), true);
        lhsSmall = true;
      }
    }

    if (!rhsSmall && t.getRHS() instanceof Join && joinType.rightTableCanBeSmall()) {
      boolean lSmall = TreeExt.smallTable(((Join) t.getRHS()).getLHS());
      boolean rSmall = TreeExt.smallTable(((Join) t.getRHS()).getRHS());

      if (lSmall && rSmall) {
        TreeExt.setSmallTable(t.getRHS(), true);
        rhsSmall = true;
      }
    }

    JoinOp joinOp = new JoinOp(
        t.pt,
        lhs,
        lhsSmall,
        rhs,
        rhsSmall,
        joinType,
        t.getCondition(),
        t.getUserDefinedJoin());
    if (TreeExt.hasUserMapjoinHint(t)) {
      TreeExt.setUserMapjoinHint(joinOp);
    }
    // The join op is pushed before its condition and user-defined join are scanned, so those scans
    // find the join on top of the stack.
    v.push(joinOp);
    scan(t.getCondition(), v);
    scan(t.getUserDefinedJoin(), v);

    // USING columns come first in the result: taken from the right side for a right outer join, as
    // CASE WHEN l.c IS NULL THEN r.c ELSE l.c END for a full outer join, and from the left side
    // otherwise. The remaining output columns follow, from index equal to the USING count onward.
    if (t.getUsingCols() != null) {
      TableType lType = TreeExt.tableType(t.getLHS());
      TableType rType = TreeExt.tableType(t.getRHS());
      SyntaxTreeNodeList<ExpressionColumnSpec> cols = new SyntaxTreeNodeList<ExpressionColumnSpec>();
      for (Identifier usingCol : t.getUsingCols()) {
        if (t.getJoinType() == JoinType.RIGHT_OUTER) {
          ColumnType lookup = rType.lookup(usingCol);
          cols.add(treeBuilder.columnSpec(treeBuilder.colRef(lookup), usingCol.name()));
        } else if (t.getJoinType() == JoinType.FULL_OUTER) {
          ColumnVariableFactor lRef = treeBuilder.colRef(lType.lookup(usingCol));
          ColumnVariableFactor rRef = treeBuilder.colRef(rType.lookup(usingCol));
          cols.add(treeBuilder.columnSpec(treeBuilder
                                              .caseWhen(treeBuilder.isNull(TreeExt.clone(lRef)),
                                                        rRef, lRef), usingCol.name()));
        } else {
          ColumnType lookup = lType.lookup(usingCol);
          cols.add(treeBuilder.columnSpec(treeBuilder.colRef(lookup), usingCol.name()));
        }
      }
      List<ColumnType> outputType = TreeExt.tableType(t).columnTypes;
      for (int i = t.getUsingCols().size(); i < outputType.size(); ++i) {
        cols.add(treeBuilder.columnSpec(treeBuilder.colRef(outputType.get(i)),
                                        outputType.get(i).columnName));
      }
      SelectOp selectOp = new SelectOp(Token.EOF, v.pop(), false, cols);
      v.push(selectOp);
    }
    return null;
  }

  /**
   * The right operand is popped first. Only a top-level set operation is passed through the
   * converter, so the converter sees nested set operations as part of their parent.
   */
  @Override
  public Void visit(SetOperation t, Context ctx) {
    super.visit(t, ctx);
    DataOp rhs = ctx.pop();
    DataOp lhs = ctx.pop();

    DataOp op = SetOp2DataOp.dataOp(t.pt, lhs, rhs, t.operator, t.all);

    if (TreeExt.topLevel(t)) {
      op = setOperationsConverter.convert((UnionAllOp) op);
    }

    ctx.push(op);

    return null;
  }

  @Override
  public Void visit(Select t, Context v) {
    // an unnamed expression keeps the name _c<i> the type checker gave it, which the select would
    // lose once aggregation or a subquery turns it into a read of a generated column
    SyntaxTreeNodeList<ColumnSpec> specs = t.getSelect().getColumns();
    // The index counts every column, so in SELECT a, b+1 the second column gets the alias _c1;
    // plain column references keep their own names.
    for (int i = 0; i < specs.size(); i++) {
      ExpressionColumnSpec spec = specs.get(i) instanceof ExpressionColumnSpec
          ? (ExpressionColumnSpec) specs.get(i) : null;
      if (spec != null && spec.getAlias() == null
          && !(spec.getExpression() instanceof ColumnVariableFactor)) {
        spec.setAlias(treeBuilder.identifier("_c" + i));
      }
    }
    // The source op must be on the stack before the select steps, which all pop from it.
    computeFrom(t.getFrom(), v);
    computeSelectLot(t.getPreSelect(), t.getSelect(), t.getPostSelect(), v);
    return null;
  }

  /**
   * With no FROM and no multi-insert source, a one-row VALUES table with no columns is used, so a
   * constant SELECT yields exactly one row.
   */
  private void computeFrom(From from, Context v) {
    if (from != null) {
      scan(from, v);
    } else if (v.multiInsertFromOp != null) {
      v.push(v.multiInsertFromOp);
    } else {
      // rewrite `select constant` as `select constant from values`
      SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> rows =
          new SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>>(1);
      rows.add(new SyntaxTreeNodeList<Expression>());
      ValuesTable values = new ValuesTable(Token.EOF, rows);
      TreeExt.setType(values, TableType.EMPTY);
      values.accept(this, v);
    }
  }

  /**
   * Partition-pruning candidates are sought against the input op before the condition is scanned,
   * since sub-query conversion during the scan can change the stack.
   */
  @Override
  public Void visit(Filter t, Context v) {
    handlePprCandidates(v.op(), t.getExpression(), v);
    super.visit(t, v);

    v.push(new FilterOp(t.pt, v.pop(), t.getExpression()));
    return null;
  }

  /**
   * Select generation steps, on top of the operand already on the stack:
   *
   * 1. Scan LATERAL VIEW and WHERE
   * 2. AGG: group keys become __gk_0.., aggregations become __agg_0..
   * 3. Scan SELECT
   * 4. WINDOW: window functions become __window_0..
   * 5. APPLY: table-valued or transform columns in the select clause
   * 6. SELECT the output columns; DISTINCT groups by all of them
   * 7. POST_SELECT: ORDER_BY / DISTRIBUTE_BY / SORT_BY / CLUSTER_BY, then LIMIT
   */
  void computeSelectLot(PreSelectClauses preSelect, SelectClause select,
                        PostSelectClauses postSelect, Context v) {
    // note the order cannot change since we are pushing to a single stack
    if (preSelect != null) {
      if (preSelect.getLateralView() != null) {
        scan(preSelect.getLateralView(), v);
      }
      if (preSelect.getWhere() != null) {
        scan(preSelect.getWhere(), v);
      }
    }

    // HAVING and ORDER BY go to the aggregation step too, so aggregates in them are computed by
    // the same AggOp as those in the select list.
    GroupByClause groupBy = preSelect != null ? preSelect.getGroupBy() : null;
    Filter having = preSelect != null ? preSelect.getHaving() : null;
    computeAggregateLot(groupBy, having, select, postSelect == null ? null : postSelect.getOrderBy(), v);

    // The select list is scanned after the AggOp is pushed, so sub-queries in it are converted
    // against the aggregated input.
    scan(select, v);

    computeWindowLot(select, v);
    // table-valued or transform column in select clause
    computeApplyLot(select, v);

    SyntaxTreeNodeList<ExpressionColumnSpec> columnSpecs = getExpressionColumns(select);
    // An ORDER BY, DISTRIBUTE BY, SORT BY or CLUSTER BY key over a column the type checker found
    // in the select's source, not in its result, is selected too, as __sk_<i>, and dropped again
    // after the sort.
    List<Expression> keys = new ArrayList<Expression>();
    for (AbstractColumnsClause<?> clause : postSelect == null ? new AbstractColumnsClause<?>[0]
        : new AbstractColumnsClause<?>[] {postSelect.getOrderBy(), postSelect.getDistributeBy(),
            postSelect.getSortBy(), postSelect.getClusterBy()}) {
      for (int i = 0; clause != null && i < clause.getColumns().size(); i++) {
        SyntaxTreeNode c = clause.getColumns().get(i);
        keys.add(c instanceof OrderByExpression ? ((OrderByExpression) c).getExpression() : (Expression) c);
      }
    }
    int selected = columnSpecs.size();
    for (int i = 0; i < keys.size(); i++) {
      Expression key = keys.get(i);
      // A one-element array lets the anonymous scanner set a flag; the outer-table mark is cleared
      // on each column it visits. For example, SELECT a FROM t ORDER BY b selects b again as
      // __sk_0, sorts on __sk_0, and a later select keeps only the first column. The index counts
      // keys across all four clauses.
      boolean[] fromSource = {false};
      new TreeNoSubQueryScanner<Void, Void>() {
        @Override
        public Void visit(ColumnVariableFactor t, Void v) {
          fromSource[0] |= TreeExt.isFromOuterTable(t);
          TreeExt.setFromOuterTable(t, false);
          return null;
        }
      }.scan(key, null);
      if (fromSource[0]) {
        String name = "__sk_" + i;
        key.replaceBy(treeBuilder.colRef(treeBuilder.identifier(key.pt, name), TreeExt.type(key)));
        columnSpecs.add(new ExpressionColumnSpec(key, treeBuilder.identifier(key.pt, name)));
      }
    }
    // This select replaces the input's columns rather than appending to them; DISTINCT then groups
    // by every selected column.
    v.push(new SelectOp(select.pt, v.pop(), false, columnSpecs, select.getHints()));
    if (select.isDistinct()) {
      v.push(distinct(v.pop()));
    }

    if (postSelect == null) {
      return;
    }

    GroupWindowUtils.substTimeAttr(treeBuilder, groupBy, postSelect);
    // ORDER BY takes priority; otherwise DISTRIBUTE BY goes with its SORT BY, and CLUSTER BY
    // becomes a distribute on its keys plus a sort on the same keys.
    if (postSelect.getOrderBy() != null) {
      computeOrderLot(postSelect.getOrderBy(), v);
    } else {
      DistributeByClause distributeBy = null;
      SortByClause sortBy = null;
      if (postSelect.getDistributeBy() != null) {
        distributeBy = postSelect.getDistributeBy();
        sortBy = postSelect.getSortBy();
      } else if (postSelect.getClusterBy() != null) {
        distributeBy = new DistributeByClause(postSelect.getClusterBy().pt,
                                              postSelect.getClusterBy().getColumns());

        SyntaxTreeNodeList<OrderByExpression> clusterOrderKeys =
            new SyntaxTreeNodeList<OrderByExpression>(postSelect.getClusterBy().getColumns().size());
        for (Expression key : postSelect.getClusterBy().getColumns()) {
          OrderByExpression orderKey = new OrderByExpression(key, false);
          clusterOrderKeys.add(orderKey);
        }
        sortBy = new SortByClause(postSelect.getClusterBy().pt, clusterOrderKeys);
      }

      if (distributeBy != null) {
        computeDistributeSortLot(distributeBy, sortBy, v);
      }
    }
    // Drops the __sk_ columns added above by selecting only the first `selected` columns of the
    // sorted result.
    if (columnSpecs.size() > selected) {
      DataOp sorted = v.pop();
      v.push(new SelectOp(postSelect.pt, sorted, colInfos2Specs(sorted.columns().subList(0, selected))));
    }

    // LIMIT and OFFSET use their folded constant values; a missing offset counts as 0.
    if (postSelect.getLimit() != null) {
      long limit = ((Number) TreeExt.value(postSelect.getLimit().getLimit())).longValue();
      long offset =
          postSelect.getLimit().getOffset() == null ? 0 : ((Number) TreeExt.value(
              postSelect.getLimit().getOffset())).longValue();
      v.push(new LimitOp(postSelect.getLimit().pt, v.pop(), limit, offset));
    }
  }

  /**
   * By this point table-valued and transform specs have been replaced by column specs, so every
   * column is an ExpressionColumnSpec.
   */
  private static SyntaxTreeNodeList<ExpressionColumnSpec> getExpressionColumns(SelectClause select) {
    SyntaxTreeNodeList<ExpressionColumnSpec> columnSpecs =
        new SyntaxTreeNodeList<ExpressionColumnSpec>();
    for (ColumnSpec col : select.getColumns()) {
      assert col instanceof ExpressionColumnSpec;
      columnSpecs.add((ExpressionColumnSpec) col);
    }
    return columnSpecs;
  }

  /**
   * Runs only when the first select column is a table-valued or transform column, which must then
   * be the only column. The column is replaced by typed references to the function's outputs, the
   * arguments are pre-selected as __tvf_arg_<i> columns, and an ApplyOp is built. For example, two
   * aliases give outputs __tf_0_0 and __tf_0_1.
   */
  private void computeApplyLot(SelectClause select, Context v) {
    // a table-valued or transform column in the select clause becomes an ApplyOp;
    // its output columns are renamed to __tf_<seq>_<i> / __strf_<seq>_<i>
    List<String> outputColumnNames = new ArrayList<String>();
    boolean[] requireString = new boolean[] {false};
    ColumnSpec colSpec = select.getColumns().get(0);
    int seq = 0;
    FunctionCall tableFunctionCall;
    if (colSpec instanceof TableValuedColumnSpec) {
      assert select.getColumns().size() == 1;
      scan(colSpec, v);
      TableValuedColumnSpec t = (TableValuedColumnSpec) colSpec;
      assert TreeExt.sig(t.getFunction()).getTarget().getCategory() == FunctionCategory.TABLE_VALUED;
      tableFunctionCall = t.getFunction();
      int numOfAliases = t.getAliases().size();
      List<ColumnSpec> newColumns =
          new ArrayList<ColumnSpec>(
              numOfAliases);
      Type type = TreeExt.type(t.getFunction());
      List<Type> types;
      // A tuple type gives one type per alias; any other type is the type of the single output.
      if (type instanceof TupleType) {
        types = ((TupleType) type).getFieldTypes();
      } else {
        types = Collections.singletonList(type);
      }
      for (int i = 0; i < numOfAliases; ++i) {
        String colVarName = "__tf_" + seq + '_' + i;
        outputColumnNames.add(colVarName);
        ColumnVariableFactor colExp = new ColumnVariableFactor(t.parseTreeInfo(), null,
                                                               outputColumnNames.get(i));
        TreeExt.setType(colExp, types.get(i));
        ExpressionColumnSpec col = new ExpressionColumnSpec(colExp, t.getAliases().get(i));
        newColumns.add(col);
      }
      t.replaceByList(newColumns);
      seq++;
    } else if (colSpec instanceof SelectTransformColumnSpec) {
      assert select.getColumns().size() == 1;
      scan(colSpec, v);
      SelectTransformColumnSpec t = (SelectTransformColumnSpec) colSpec;
      settings.put(ODPS_COMPILER_QUERY_SELECT_TRANSFORM, "true");
      FunctionCall functionCall = t.toFunctionCall(compilerContext.getProperties());
      tableFunctionCall = functionCall;
      // A native transform gets all its arguments cast to STRING and produces STRING outputs,
      // which are cast back afterwards.
      if (((SelectTransformColumnSpec.SelectTransformFunction) TreeExt.sig(functionCall)
          .getTarget()).nativeAvaliable) {
        requireString[0] = true;
      }

      TableType tableType = TreeExt.tableType(t);
      List<ColumnSpec> newColumns = new ArrayList<ColumnSpec>(tableType.columnTypes.size());
      for (int i = 0; i < tableType.columnTypes.size(); ++i) {
        ColumnType columnType = tableType.columnTypes.get(i);
        String colVarName = "__strf_" + seq + '_' + i;
        outputColumnNames.add(colVarName);
        ColumnVariableFactor colExp = new ColumnVariableFactor(t.parseTreeInfo(), null,
                                                               colVarName);
        TreeExt.setType(colExp, columnType.type);
        ExpressionColumnSpec col = new ExpressionColumnSpec(colExp,
                                                            new Identifier(columnType.getName()));
        newColumns.add(col);
      }
      t.replaceByList(newColumns);
      seq++;
    } else {
      return;
    }

    // Keyed by expression, so equal arguments share one pre-selected column; column references and
    // literals pass through unchanged.
    Map<Expression, String> preSelCol2Name = new LinkedHashMap<Expression, String>();
    if (tableFunctionCall.getArguments() != null) {
      for (int i = 0; i < tableFunctionCall.getArguments().size(); ++i) {
        Expression param = tableFunctionCall.getArguments().get(i);
        if (requireString[0]) {
          if (TreeExt.type(param) != PrimitiveTypes.STRING) {
            PrimitiveTypeDeclaration dec = new PrimitiveTypeDeclaration(Token.EOF,
                                                                        PrimitiveTypes.STRING);
            TreeExt.setType(dec, PrimitiveTypes.STRING);
            param = new CastFunction(Token.EOF, param, dec);
            TreeExt.setType(param, PrimitiveTypes.STRING);
          }
        }
        Expression colVar = generatePreSelectCol(param, "__tvf_arg_", i, preSelCol2Name);
        tableFunctionCall.getArguments().set(i, colVar);
      }
    }
    // The argument columns are appended to the input's columns rather than replacing them.
    generatePreSelect(preSelCol2Name, true, v);

    boolean needPostSelect = false;
    SyntaxTreeNodeList<ExpressionColumnSpec> postSelCols = null;
    // Every non-STRING output is read as STRING and cast back to its declared type under the same
    // name; the function's table type is rewritten with STRING for those columns so the apply
    // produces what the cast expects.
    if (requireString[0]) {
      TableType tableType = TreeExt.tableType(tableFunctionCall);
      postSelCols = new SyntaxTreeNodeList<ExpressionColumnSpec>(tableType.columnTypes.size());
      List<ColumnType> cols = new ArrayList<ColumnType>(tableType.columnTypes.size());

      for (int i = 0; i < outputColumnNames.size(); i++) {
        ColumnType columnType = tableType.getColumn(i);
        if (columnType.getType() != PrimitiveTypes.STRING) {
          // cast back
          needPostSelect = true;
          ColumnVariableFactor
              colRef =
              new ColumnVariableFactor(null, new Identifier(outputColumnNames.get(i)));
          TreeExt.setType(colRef, PrimitiveTypes.STRING);
          assert columnType.getType() instanceof AbstractPrimitiveType;
          PrimitiveTypeDeclaration
              typedec =
              new PrimitiveTypeDeclaration(Token.EOF, (AbstractPrimitiveType) columnType.getType());
          TreeExt.setType(typedec, columnType.getType());
          CastFunction castFunction = new CastFunction(Token.EOF, colRef, typedec);
          TreeExt.setType(castFunction, columnType.getType());

          ExpressionColumnSpec
              spec =
              new ExpressionColumnSpec(castFunction, new Identifier(outputColumnNames.get(i)));
          TreeExt.setType(spec, columnType.getType());
          postSelCols.add(spec);
          cols.add(new ColumnType(columnType.columnDecl, columnType.getName(), PrimitiveTypes.STRING,
                                  true));
        } else {
          ColumnVariableFactor exp = new ColumnVariableFactor(null,
                                                              new Identifier(outputColumnNames.get(i)));
          TreeExt.setType(exp, columnType.getType());

          ExpressionColumnSpec
              spec =
              new ExpressionColumnSpec(exp, new Identifier(outputColumnNames.get(i)));
          TreeExt.setType(spec, columnType.getType());
          postSelCols.add(spec);
          cols.add(columnType);
        }
      }
      if (needPostSelect) {
        TreeExt.setType(tableFunctionCall, new TableType(cols));
      }
    }

    // The ApplyOp pops the pre-select, or the input when no argument needed one.
    DataOp applyOp =
        new ApplyOp(tableFunctionCall.pt, v.pop(), tableFunctionCall, outputColumnNames);
    if (needPostSelect) {
      applyOp = new SelectOp(Token.EOF, applyOp, postSelCols);
    }
    v.push(applyOp);
  }

  /**
   * Output names come from the column aliases, and the inherited column count is taken before the
   * argument pre-select appends its columns.
   */
  private void computeApplyLot(LateralView lateralView, Context v) {
    List<String> outputColumnNames = new ArrayList<String>(lateralView.getColumnAliases().size());
    for (Identifier columnAlias : lateralView.getColumnAliases()) {
      outputColumnNames.add(columnAlias.name());
    }
    DataOp operand = v.op();
    int numOfColumnsToInherit = operand.columns().size();
    FunctionCall tableFunctionCall = lateralView.getFunction();
    Map<Expression, String> preSelCol2Name = new LinkedHashMap<Expression, String>();
    if (tableFunctionCall.getArguments() != null) {
      for (int i = 0; i < tableFunctionCall.getArguments().size(); ++i) {
        Expression param = tableFunctionCall.getArguments().get(i);
        Expression colVar = generatePreSelectCol(param, "__tvf_arg_", i, preSelCol2Name);
        tableFunctionCall.getArguments().set(i, colVar);
      }
    }
    generatePreSelect(preSelCol2Name, true, v);

    ApplyOp applyOp = new ApplyOp(lateralView.pt, v.pop(), numOfColumnsToInherit,
                                  lateralView.isOuter(), lateralView.getFunction(),
                                  outputColumnNames, lateralView.getTableAlias().name());
    v.push(applyOp);
  }

  /**
   * Each window call in the select, visited children first, is replaced by a __window_<seq>
   * column; equal calls share the name of the first. Its arguments become <name>_arg_<i>,
   * partition keys <name>_pt_<i>, and order keys <name>_sk_<i>, all pre-selected below a single
   * WindowOp.
   */
  private void computeWindowLot(SelectClause select, Context v) {
    final LinkedHashMap<WindowFunctionCall, String> windows =
        new LinkedHashMap<WindowFunctionCall, String>();
    new TreeNoSubQueryScanner<Void, Void>() {
      int seq = 0;

      @Override
      public Void visit(WindowFunctionCall t, Void v) {
        super.visit(t, v);
        t.replaceBy(generatePreSelectCol(t, "__window_", seq, windows));
        ++seq;
        return null;
      }
    }.scan(select, null);

    if (windows.isEmpty()) {
      return;
    }

    Map<Expression, String> preSelCol2Name = new LinkedHashMap<Expression, String>();

    for (Map.Entry<WindowFunctionCall, String> entry : windows.entrySet()) {
      WindowFunctionCall f = entry.getKey();
      String winColVar = entry.getValue();
      if (f.getName() != null) {
        // agg window function
        String prefix = winColVar + "_arg_";
        for (int i = 0; i < f.getArguments().size(); i++) {
          f.getArguments().set(i, generatePreSelectCol(f.getArguments().get(i), prefix, i,
                                                       preSelCol2Name));
        }
      }
      WindowSpec winSpec = f.getWindowSpec();
      if (winSpec.getPartitionBy() != null) {
        String prefix = winColVar + "_pt_";
        List<Expression> partitions = winSpec.getPartitionBy().getColumns();
        for (int i = 0; i < partitions.size(); i++) {
          partitions.set(i, generatePreSelectCol(partitions.get(i), prefix, i, preSelCol2Name));
        }
      }
      if (winSpec.getOrderBy() != null) {
        String prefix = winColVar + "_sk_";
        List<OrderByExpression> orderBys = winSpec.getOrderBy().getColumns();
        SyntaxTreeNodeList<OrderByExpression> validOrderBy = new SyntaxTreeNodeList<OrderByExpression>(
            orderBys.size());
        OrderByExpression constantOrderBy = null;
        for (int i = 0; i < orderBys.size(); i++) {
          OrderByExpression sortBy = orderBys.get(i);
          // Literal order keys are dropped; the last one seen is kept only for the case where
          // every key is a literal.
          if (sortBy.getExpression() instanceof Literal) {
            constantOrderBy = sortBy;
          } else {
            sortBy.setExpression(generatePreSelectCol(sortBy.getExpression(), prefix, i,
                                                      preSelCol2Name));
            validOrderBy.add(sortBy);
          }
        }
        // When every key was a literal, one literal is pre-selected as the column <name>_sk_0 and
        // becomes the only sort key; with a mix, only the non-literal keys remain.
        if (constantOrderBy != null) {
          if (validOrderBy.isEmpty()) {
            // constant only
            constantOrderBy.setExpression(generatePreSelectCol(constantOrderBy.getExpression(),
                                                               prefix, 0, preSelCol2Name, true,
                                                               false));
            validOrderBy.add(constantOrderBy);
          }
          winSpec.getOrderBy().setColumns(validOrderBy);
        }
      }
    }
    if (!preSelCol2Name.isEmpty()) {
      generatePreSelect(preSelCol2Name, true, v);
    }
    ParseTreeInfo pt = windows.keySet().iterator().next().pt;

    SyntaxTreeNodeList<WindowFunctionCall> windowCalls = new SyntaxTreeNodeList<WindowFunctionCall>();
    windowCalls.addAll(windows.keySet());
    ArrayList<String> windowNames = new ArrayList<String>(windows.values());
    v.push(new WindowOp(pt, v.pop(), windowCalls, windowNames));
  }

  /**
   * Every aggregate in HAVING, the select list and ORDER BY, visited children first, is replaced
   * by a column __agg_<seq>. Group keys and aggregate arguments become pre-selected columns, an
   * AggOp is pushed over them, and HAVING is then scanned as a filter on that AggOp.
   */
  private void computeAggregateLot(GroupByClause groupBy, Filter having, SelectClause select,
                                   OrderByClause orderBy, Context v) {
    // FunctionCall -> __agg_0
    Map<FunctionCall, String> aggs = new LinkedHashMap<FunctionCall, String>();
    // Names are chosen to avoid unqualified GROUP BY column names by adding underscores; for
    // example, if __agg_0 is a grouping column, the first aggregate is named __agg_0_.
    class AggCollector extends TreeCurrentQueryExpressionScanner<Void, Void> {
      private int seq = 0;
      // collects column names in group by clause,
      // we should avoid using identifiers that already exist in a query
      private Set<String> conflictNames = null;
      // an aggregate ORDER BY gives is a column of the select's source, not of its result
      private boolean inOrderBy = false;
      @Override
      public Void visit(FunctionCall t, Void v) {
        super.visit(t, v);
        if (TreeExt.sig(t).getTarget().getCategory() == FunctionCategory.AGGREGATOR) {
          if (conflictNames == null) {
            conflictNames = new HashSet<String>();
            new TreeScanner<Void, Set<String>>() {
              @Override
              public Void visit(ColumnVariableFactor t, Set<String> o) {
                if (t.getTableName() == null) {
                  o.add(t.getName().name());
                }
                return null;
              }
            }.scan(groupBy, conflictNames);
          }
          // An aggregate in ORDER BY is marked as coming from the source, so computeSelectLot adds
          // its __agg column as a __sk key; the mark moves onto the new column and is cleared
          // inside the call.
          if (inOrderBy) {
            TreeExt.setFromOuterTable(t, true);
          }
          t.replaceBy(generatePreSelectCol(t, "__agg_", seq, aggs, false, false, conflictNames));
          if (inSubQuery || inOrderBy) {
            clearOuterTableFlags(t);
          }
          ++seq;
        }
        return null;
      }

      private void clearOuterTableFlags(FunctionCall t) {
        new TreeScanner<Void, Void>() {
          @Override
          public Void scan(SyntaxTreeNode t, Void aVoid) {
            if (t instanceof Expression && TreeExt.isFromOuterTable((Expression) t)) {
              TreeExt.setFromOuterTable((Expression) t, false);
            }
            return super.scan(t, aVoid);
          }
        }.scan(t, null);
      }
    }
    AggCollector aggCollector = new AggCollector();
    if (having != null) {
      aggCollector.scan(having, null);
    }
    aggCollector.scan(select, null);
    aggCollector.inOrderBy = true;
    aggCollector.scan(orderBy, null);

    // Without aggregates or GROUP BY, the select needs no AggOp.
    if (aggs.isEmpty() && groupBy == null) {
      return;
    }

    Map<Expression, String> preSelExp2Key = new LinkedHashMap<Expression, String>();

    boolean constantGk = false;
    SyntaxTreeNodeList<ColumnVariableFactor> gks = null;
    if (groupBy != null) {
      if (GroupWindowUtils.groupWindow(groupBy) != null) {
        v.push(GroupWindowUtils.preSelect(v.pop(), groupBy, treeBuilder));
      }
      List<Expression> groupByKeys = groupBy.getKeys();
      gks = new SyntaxTreeNodeList<ColumnVariableFactor>(groupBy.getKeys().size());
      // Non-literal keys become __gk_<i> columns (a column reference keeps its own name); literal
      // keys stay in the key list but are not grouping columns.
      for (int i = 0; i < groupByKeys.size(); i++) {
        Expression gk = groupByKeys.get(i);
        if (!(gk instanceof Literal)) {
          gk = generatePreSelectCol(gk, "__gk_", i, preSelExp2Key, true, true);
          groupBy.getKeys().set(i, gk);
          if (!(gk instanceof Literal)) {
            gks.add((ColumnVariableFactor) gk);
          }
        }

      }

      // For example, GROUP BY 'x' leaves no grouping column, so a single string constant is
      // grouped on as __gk_0 instead.
      if (gks.isEmpty()) {
        // only constant group keys: group by a generated constant key instead
        constantGk = true;
      }

      if (!preSelExp2Key.isEmpty()) {
        // substitutes group key (using structural identity) to col refs
        // so as to avoid re-evaluation of the exact group expression in the subsequent steps
        class SubstGroupKey extends TreeCurrentQueryExpressionScanner<Void, Void> {
          /**
           * Any expression equal to a group key, other than a plain column reference, is replaced
           * by the key's column, and the walk does not descend into the replaced node.
           */
          @Override
          public boolean preScan(SyntaxTreeNode t, Void v) {
            if (t instanceof Expression && !(t instanceof SubQuery)) {
              Expression exp = (Expression) t;
              for (Map.Entry<Expression, String> entry : preSelExp2Key.entrySet()) {
                Expression groupByExp = entry.getKey();
                if (exp.equals(groupByExp) && !(exp instanceof ColumnVariableFactor)) {
                  ColumnVariableFactor gk = new ColumnVariableFactor(groupByExp.parseTreeInfo(),
                                                                     null,
                                                                     entry.getValue());
                  TreeExt.setType(gk, TreeExt.type(groupByExp));
                  exp.replaceBy(gk);
                  return false;
                }
              }
            }
            return true;
          }
        }

        SubstGroupKey substGroupKey = new SubstGroupKey();
        if (having != null) {
          substGroupKey.scan(having.getExpression(), null);
        }
        SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> groupingSets = groupBy.getGroupingSets();
        if (groupingSets != null) {
          substGroupKey.scan(groupingSets, null);
        }
        substGroupKey.scan(select.getColumns(), null);
      }
    }

    for (Map.Entry<FunctionCall, String> entry : aggs.entrySet()) {
      FunctionCall f = entry.getKey();
      if (f.getArguments() != null) {
        for (int i = 0; i < f.getArguments().size(); i++) {
          Expression param = f.getArguments().get(i);
          // Arguments, including column references, become <agg>_p<i> columns, while literals stay
          // in place; for example, SUM(a*2) named __agg_0 reads __agg_0_p0 = a*2.
          f.getArguments().set(i, generatePreSelectCol(param, entry.getValue() + "_p", i,
                                                       preSelExp2Key, false, true));
        }
      }
    }
    if (constantGk) {
      StringLiteral constant = new StringLiteral(CONSTANT_GK);
      TreeExt.setType(constant, PrimitiveTypes.STRING);
      preSelExp2Key.put(constant, "__gk_0");
      ColumnVariableFactor col = new ColumnVariableFactor(groupBy.pt, null, "__gk_0");
      TreeExt.setType(col, PrimitiveTypes.STRING);
      gks.add(col);
    }
    // The pre-select is skipped when every entry is a column reference named as itself, compared
    // ignoring case; for example, GROUP BY a with COUNT(a) needs none. When it runs, it outputs
    // only these columns.
    if (!preSelExp2Key.isEmpty()) {
      // if all preSelect column names equal the original column names, we don't need a sel op here.

      boolean needPreSelect = false;
      for (Map.Entry<Expression, String> entry : preSelExp2Key.entrySet()) {
        Expression exp = entry.getKey();
        if (!(exp instanceof ColumnVariableFactor)) {
          needPreSelect = true;
          break;
        }

        ColumnVariableFactor colVar = (ColumnVariableFactor) exp;
        if (!colVar.getName().name().equalsIgnoreCase(entry.getValue())) {
          needPreSelect = true;
          break;
        }
      }

      if (needPreSelect) {
        generatePreSelect(preSelExp2Key, false, v);
      }
    }
    GroupingSetsFunctionProcessor p = new GroupingSetsFunctionProcessor(gks, treeBuilder);
    p.scan(select, null);
    p.scan(having, null);

    GroupWindowUtils.substTimeAttr(treeBuilder, groupBy, select, having);

    // When GROUP BY is absent, aggs is non-empty here, so the first aggregate supplies the
    // position.
    ParseTreeInfo pt = groupBy != null ? groupBy.pt : aggs.keySet().iterator().next().pt;
    SyntaxTreeNodeList<FunctionCall> aggCalls = new SyntaxTreeNodeList<FunctionCall>();
    aggCalls.addAll(aggs.keySet());
    ArrayList<String> aggNames = new ArrayList<String>(aggs.values());
    List<List<Expression>> groupingSets = null;
    if (groupBy != null) {
      if (groupBy.getGroupingSetsType() == GroupByClause.GroupingSetsType.CUBE) {
        groupingSets = getGroupingSetsForCube(groupBy.getKeys());
      } else if (groupBy.getGroupingSetsType() == GroupByClause.GroupingSetsType.ROLLUP) {
        groupingSets = getGroupingSetsForRollup(groupBy.getKeys());
      } else if (groupBy.getGroupingSetsType() == GroupByClause.GroupingSetsType.SETS) {
        groupingSets = getGroupingSets(groupBy.getGroupingSets());
      }
    }
    v.push(new AggOp(pt, v.pop(), gks, aggCalls, aggNames, groupingSets));

    if (having != null) {
      scan(having, v);
    }
  }

  /**
   * Gives every key prefix from empty to full; for example, keys (a, b) give [], [a], [a, b].
   */
  private List<List<Expression>> getGroupingSetsForRollup(SyntaxTreeNodeList<Expression> groupByKeys) {
    List<List<Expression>> results = new ArrayList<List<Expression>>();
    for (int i = 0; i <= groupByKeys.size(); i++) {
      List<Expression> groupSet = new ArrayList<Expression>();
      for (int index = 0; index < i; index++) {
        groupSet.add(groupByKeys.get(index));
      }
      results.add(groupSet);
    }
    return results;
  }

  /**
   * Bit i of the mask picks key i, giving every subset; for example, keys (a, b) give [], [a],
   * [b], [a, b].
   */
  private List<List<Expression>> getGroupingSetsForCube(SyntaxTreeNodeList<Expression> groupByKeys) {
    int count = 1 << groupByKeys.size();
    List<List<Expression>> results = new ArrayList<List<Expression>>(count);

    for (int bitMap = 0; bitMap < count; bitMap++) {
      List<Expression> groupSet = new ArrayList<Expression>();
      for (int index = 0; index < groupByKeys.size(); index++) {
        if ((bitMap & (1 << index)) != 0) {
          groupSet.add(groupByKeys.get(index));
        }
      }
      results.add(groupSet);
    }

    return results;
  }

  /**
   * Copies only the outer list; the inner key lists are shared.
   */
  private List<List<Expression>> getGroupingSets(SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> grouingSetsExpr) {
    return new ArrayList<List<Expression>>(grouingSetsExpr);
  }

  /**
   * Distribute keys become __pk_<id> and sort keys __sk_<id>, with one id running across both
   * lists; literals are pre-selected too, and column references stay as they are. For example,
   * DISTRIBUTE BY a+1 SORT BY b pre-selects __pk_0 = a+1 and sorts on b.
   */
  private void computeDistributeSortLot(
      DistributeByClause distributeBy, SortByClause sortBy, Context v) {

    scan(distributeBy, v);
    scan(sortBy, v);

    Map<Expression, String> exp2Key = new LinkedHashMap<Expression, String>();

    int keyId = 0;
    List<Expression> columnList = distributeBy.getColumns();
    for (int i = 0; i < columnList.size(); i++) {

      columnList.set(i,
                     generatePreSelectCol(columnList.get(i), "__pk_", keyId, exp2Key, true, false));

      keyId++;
    }

    if (sortBy != null) {
      List<OrderByExpression> orderColumnList = sortBy.getColumns();
      for (OrderByExpression orderExp : orderColumnList) {
        Expression exp = orderExp.getExpression();

        orderExp.setExpression(
            generatePreSelectCol(exp, "__sk_", keyId, exp2Key, true, false));

        keyId++;
      }
    }

    DataOp operand = v.op();
    SyntaxTreeNodeList<ExpressionColumnSpec> resultColSpecs = null;
    // The input's columns are captured before the keys are appended, so the final select brings
    // back exactly those columns without the key columns.
    if (!exp2Key.isEmpty()) {
      resultColSpecs = colInfos2Specs(operand.columns());

      generatePreSelect(exp2Key, true, v);
    }

    operand = new DistributeOp(distributeBy.pt, v.pop(), distributeBy.getColumns());
    if (sortBy != null) {
      operand = new SortOp(sortBy.pt, operand, true, sortBy.getColumns());
    }

    if (resultColSpecs != null) {
      operand = new SelectOp(distributeBy.pt, operand, resultColSpecs);
    }

    v.push(operand);

  }

  /**
   * Each column is re-selected under its own name, keeping its table qualifier when it has one.
   */
  static SyntaxTreeNodeList<ExpressionColumnSpec> colInfos2Specs(List<ColumnInfo> colRefs) {
    SyntaxTreeNodeList<ExpressionColumnSpec>
        colSpecs =
        new SyntaxTreeNodeList<ExpressionColumnSpec>(colRefs.size());
    for (ColumnInfo c : colRefs) {
      ColumnVariableFactor colVar = new ColumnVariableFactor(
          c.tableName == null ? null : new Identifier(c.tableName), new Identifier(c.name));
      TreeExt.setType(colVar, c.type);
      ExpressionColumnSpec col = new ExpressionColumnSpec(colVar, new Identifier(c.name));
      colSpecs.add(col);
    }
    return colSpecs;
  }

  /**
   * Sort keys other than column references become __sk_<i> columns appended to the input; if none
   * were needed, the sort sits directly on the input. Otherwise a select over the sort brings back
   * the input's original columns.
   */
  private void computeOrderLot(OrderByClause orderBy, Context v) {
    scan(orderBy, v);
    SyntaxTreeNodeList<OrderByExpression> columnList = orderBy.getColumns();

    Map<Expression, String> sortExp2Key = new LinkedHashMap<Expression, String>();

    int sortKeyId = 0;
    for (OrderByExpression orderExp : columnList) {
      orderExp.setExpression(
          generatePreSelectCol(orderExp.getExpression(), "__sk_", sortKeyId, sortExp2Key, true,
                               false));
      sortKeyId++;
    }

    if (sortExp2Key.isEmpty()) {
      v.push(new SortOp(orderBy.pt, v.pop(), false, columnList));
      return;
    }

    DataOp operand = v.op();
    SyntaxTreeNodeList<ExpressionColumnSpec> resultColSpecs = colInfos2Specs(operand.columns());
    generatePreSelect(sortExp2Key, true, v);
    v.push(
        new SelectOp(
            orderBy.pt,
            new SortOp(
                orderBy.pt, v.pop(), false, columnList),
            resultColSpecs));
  }

  private <T extends Expression> Expression generatePreSelectCol(
      T exp, String prefix, int index, Map<T, String> col2Name, boolean preSelLiteral, boolean preSelColVar) {
    return generatePreSelectCol(exp, prefix, index, col2Name, preSelLiteral, preSelColVar, null);
  }

  /**
   * preSelLiteral and preSelColVar decide whether literals and column references are returned
   * unchanged. An expression equal to one already in the map reuses its name; a column reference
   * keeps its own name, and anything else is named prefix+index with underscores added while that
   * name conflicts. For example, prefix __gk_, index 2 and conflicts {__gk_2} give __gk_2_.
   */
  private <T extends Expression> Expression generatePreSelectCol(
      T exp, String prefix, int index, Map<T, String> col2Name, boolean preSelLiteral, boolean preSelColVar, Set<String> conflictNames) {
    if (!preSelLiteral && exp instanceof Literal) {
      return exp;
    }

    if (!preSelColVar && exp instanceof ColumnVariableFactor) {
      return exp;
    }

    String name = col2Name.get(exp);
    if (name == null) {
      if (exp instanceof ColumnVariableFactor) {
        name = ((ColumnVariableFactor) exp).getName().name();
      } else {
        name  = prefix + index;
        while (conflictNames != null && conflictNames.contains(name)) {
          name += "_";
        }
      }
      col2Name.put(exp, name);
    }
    ColumnVariableFactor preSelCol;
    if (exp instanceof ColumnVariableFactor) {
      preSelCol = TreeExt.clone((ColumnVariableFactor)exp);
    } else {
      preSelCol = treeBuilder.colRef(treeBuilder.identifier(exp.parseTreeInfo(), name), TreeExt.type(exp));
    }
    // The outer-table and sub-query join-key marks move from the expression to the new column
    // reference, so only the reference carries them afterwards.
    if (TreeExt.isFromOuterTable(exp)) {
      TreeExt.setFromOuterTable(preSelCol, true);
      TreeExt.setFromOuterTable(exp, false);
    }
    if (TreeExt.isSubQueryJoinKey(exp)) {
      TreeExt.setSubQueryJoinKey(preSelCol, true);
      TreeExt.setSubQueryJoinKey(exp, false);
    }
    return preSelCol;
  }

  /**
   * Neither literals nor column references are pre-selected by this overload.
   */
  private <T extends Expression> Expression generatePreSelectCol(
      T exp, String prefix, int index, Map<T, String> col2Name) {
    return generatePreSelectCol(exp, prefix, index, col2Name, false, false);
  }

  /**
   * One column per map entry, in insertion order. Each expression is scanned before the SelectOp
   * pops the input, so sub-queries inside are converted first; append keeps the input's columns.
   */
  private void generatePreSelect(Map<Expression, String> exp2Key, boolean append, Context v) {
    if (exp2Key.isEmpty()) {
      return;
    }
    SyntaxTreeNodeList<ExpressionColumnSpec> preSelCols =
        new SyntaxTreeNodeList<ExpressionColumnSpec>(exp2Key.size());
    for (Map.Entry<Expression, String> entry : exp2Key.entrySet()) {
      preSelCols.add(new ExpressionColumnSpec(entry.getKey(), new Identifier(entry.getValue())));
      scan(entry.getKey(), v);
    }
    v.push(new SelectOp(preSelCols.get(0).pt, v.pop(), append, preSelCols));
  }

  /**
   * A name with no project falls back to the default project.
   */
  private String project(QualifiedName name) {
    return name.getProjectName() != null ? name.getProjectName().name() : defaultProject;
  }

  /**
   * The id, prefix_Task_<n>, is taken before generation, so tasks made while generating get later
   * numbers. subQueryTasks is swapped so tasks made during generation become this task's
   * dependencies rather than the caller's, and it is restored in finally.
   */
  void genSubQueryTask(SubQuery subQuery,
                       String prefix,
                       java.util.function.Function<String, DataOp> subQueryOpGen,
                       Context ctx) {
    // new a task for subQuery, to final sink later
    int seqId = taskSeqId;
    String subQueryTaskId = prefix + "_Task_" + taskSeqId;
    ++taskSeqId;

    LinkedHashMap<String, OdpsDataTask> curSubQueryTasks = ctx.subQueryTasks;
    ctx.subQueryTasks = new LinkedHashMap<String, OdpsDataTask>();
    DataOp subQueryOp;
    SyntaxTreeNodeList<OdpsDataTask> dependencies;

    try {
      subQueryOp = subQueryOpGen.apply(subQueryTaskId);
      dependencies = ctx.subQueryTasks.isEmpty() ? this.dependencies
                                                 : new SyntaxTreeNodeList<OdpsDataTask>(ctx.subQueryTasks.values());
    } finally {
      ctx.subQueryTasks = curSubQueryTasks;
    }

    // The result is sunk through a SelectOp, and the sink is attached to the sub-query node.
    TableSinkOp
        sinkOp =
        new TableSinkOp(new SelectOp(subQuery.pt, subQueryOp));
    TreeExt.setLotOp(subQuery, sinkOp);
    SyntaxTreeNodeList<TableSinkOp> subQuerySinks = new SyntaxTreeNodeList<TableSinkOp>(sinkOp);
    OdpsDataTask
        subQueryDataTask =
        new OdpsDataTask(subQuery.pt, subQueryTaskId, seqId, subQuerySinks,
                         SyntaxTreeNodeList.emptyList(),
                         dependencies);

    // the same sub query data task may be generated twice; keep the first one
    ctx.subQueryTasks.putIfAbsent(subQueryDataTask.getId(), subQueryDataTask);
    // Clearing the shared dependencies means only the first sub-query task after a statement
    // inherits that statement's task as its dependency.
    this.dependencies = new SyntaxTreeNodeList<OdpsDataTask>();
  }

  /**
   * IN, EXISTS and scalar sub-queries are all handed to the sub-query converter, which decides
   * between inline ops and separate tasks.
   */
  @Override
  public Void visit(InSubQuery t, Context v) {
    subQueriesConverter.convert(t, v);
    return null;
  }

  @Override
  public Void visit(ExistsExpression t, Context v) {
    subQueriesConverter.convert(t, v);
    return null;
  }

  @Override
  public Void visit(ScalarSubQuery t, Context v) {
    subQueriesConverter.convert(t, v);
    return null;
  }

  /**
   * HAVING is checked first; otherwise the select list decides.
   */
  static boolean hasAggFunction(Select select) {
    if (select.getPreSelect() != null && select.getPreSelect().getHaving() != null
        && hasAggFunction0(select.getPreSelect().getHaving())) {
      return true;
    } else {
      return hasAggFunction0(select.getSelect());
    }
  }

  /**
   * The scan runs to the end and records whether any call resolves to an aggregator; calls without
   * a resolved signature count as non-aggregate.
   */
  private static boolean hasAggFunction0(SyntaxTreeNode ast) {
    final boolean[] hasAgg = new boolean[1];
    new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(final FunctionCall t, Void v) {
        super.visit(t, v);
        final ResolvedFunctionSignature sig = TreeExt.sig(t);
        if (sig != null && sig.getTarget() != null &&
            sig.getTarget().getCategory() == FunctionCategory.AGGREGATOR) {
          hasAgg[0] = true;
        }
        return null;
      }
    }.scan(ast, null);
    return hasAgg[0];
  }

  /**
   * A select aggregates when it is DISTINCT, has GROUP BY, or calls an aggregate.
   */
  static boolean hasAgg(Select select) {
    return select.getSelect().isDistinct()
        || (select.getPreSelect() != null && select.getPreSelect().getGroupBy() != null)
        || hasAggFunction(select);
  }

  /**
   * The scan stops at each outermost expression and hands it whole to the collector. For each
   * candidate the collector marks true, a UDF predicate may become a sub-query, and every
   * sub-query inside is then marked to prefer a data task.
   */
  private void handlePprCandidates(final ColumnResolver outerOp, SyntaxTreeNode ast,
                                   final Context ctx) {
    if (ast == null) {
      return;
    }
    new TreeNoSubQueryScanner<Void, Void>() {
      @Override
      protected Void scan(SyntaxTreeNode t, Void aVoid) {
        if (t instanceof Expression) {
          Map<Expression, Boolean> partitionPruningPossibleExps = new IdentityHashMap<Expression, Boolean>();
          boolean possible = pprCollector.collect(outerOp, (Expression) t, partitionPruningPossibleExps);
          if (!possible) {
            return null;
          }
          for (Map.Entry<Expression, Boolean> entry : partitionPruningPossibleExps.entrySet()) {
            if (entry.getValue() != null && entry.getValue()) {
              if (settings.udfPprToSubQuery()) {
                convertUdfPprToScalarSubquery(outerOp, entry.getKey(), ctx);
              }
              entry.getKey().accept(new TreeNoSubQueryScanner<Void, Void>() {
                @Override
                public Void visit(ScalarSubQuery t, Void v) {
                  CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());
                  correlation.preferDataTask = true;
                  return null;
                }

                @Override
                public Void visit(ExistsExpression t, Void v) {
                  CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());
                  correlation.preferDataTask = true;
                  return null;
                }

                @Override
                public Void visit(InSubQuery t, Void v) {
                  CorrelationContext correlation = TreeExt.correlation(t.getSubQuery());
                  correlation.preferDataTask = true;
                  return null;
                }
              }, null);
            }
          }
          return null;
        }

        return super.scan(t, aVoid);
      }
    }.scan(ast, null);
  }

  /**
   * The simple scalar form is tried first. Otherwise the predicate becomes (cols) IN (values): a
   * separate task evaluates it over a VALUES table of the source table's partition values, and its
   * result fills the IN list. For example, the placeholder __udf_ppr_0 is followed by the alias
   * __ppr_1_shim_<table> and the task prefix __udf_ppr_1, since the counter is incremented in
   * between.
   */
  private void convertUdfPprToScalarSubquery(final ColumnResolver resolver,
                                             Expression expr, Context ctx) {
    PprCandidateCollector.PPRCandidateInfo info = TreeExt.pprCandidateInfo(expr);
    if (info == null) {
      assert false;
      return;
    }
    if (!info.isConvertableUdfPprCandidate()) {
      return;
    }
    if (tryConvertToSimpleScalarSubQuery(expr)) {
      return;
    }
    PlaceholderExpression placeHolder =
        treeBuilder.placeholder(expr.pt, "__udf_ppr_" + (pprSeqId++), PrimitiveTypes.BOOLEAN);
    expr.replaceBy(placeHolder);
    final TableTypeInfo[] tableTypeInfo = new TableTypeInfo[] {null};
    final String[] alias = new String[] {null};
    final SyntaxTreeNodeList<Expression> outerCols = new SyntaxTreeNodeList<Expression>();
    final SyntaxTreeNodeList<Expression> subqCols = new SyntaxTreeNodeList<Expression>();

    final Set<ColumnType> colTypes = new LinkedHashSet<ColumnType>();
    new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void aVoid) {
        ColumnInfo sourceColumnInfo = pprCollector.getSourceColumnInfo(
            resolver.resolveColumn(t.getTableName().name(), t.getName().name()));
        assert sourceColumnInfo != null;
        // The alias and table info come from the first column reference, so all references read
        // from the same shim.
        if (alias[0] == null) {
          tableTypeInfo[0] = ((TableScanOp) sourceColumnInfo.from).tableTypeInfo;
          alias[0] = "__ppr_" + pprSeqId + "_shim_" + sourceColumnInfo.tableName;
        }
        // The outer copy keeps the original reference for the IN value, while the predicate's own
        // reference is renamed to the shim alias and source column name.
        outerCols.add(treeBuilder.colRef(t.pt, t.getTableName(), t.getName(),
                                        sourceColumnInfo.type));
        t.setTableName(treeBuilder.identifier(alias[0]));
        t.setName(treeBuilder.identifier(sourceColumnInfo.name));
        subqCols.add(treeBuilder.colRef(t.pt, t.getTableName(), t.getName(), sourceColumnInfo.type));
        ColumnType columnType =
            new ColumnType(Token.EOF, sourceColumnInfo.type, t.getName().name(),
                t.getTableName().name(), true);
        colTypes.add(columnType);
        return super.visit(t, aVoid);
      }
    }.scan(expr, null);

    ValuesTable
        values =
        treeBuilder.partitionValues(colTypes, tableTypeInfo[0].table.getPartitions(),
                                   treeBuilder.identifier(alias[0]));
    // With no partitions the predicate cannot hold for any row, so it becomes the literal false.
    if (values.getValues().isEmpty()) {
      // no partitions, always false
      placeHolder.replaceBy(treeBuilder.literal(false));
      return;
    }
    SyntaxTreeNodeList<ColumnSpec> colSpecs =
        new SyntaxTreeNodeList<ColumnSpec>(subqCols.size());
    for (Expression subqCol : subqCols) {
      colSpecs.add(treeBuilder.columnSpec(subqCol, "val_" + colSpecs.size()));
    }

    Select select =
        treeBuilder.select(Token.EOF, values,
                           colSpecs,
                           new PreSelectClauses(Token.EOF, null,
                                                new Filter(Token.EOF, expr, false),
                                                null, null, null),
                           null);
    SubQuery subq = treeBuilder.subQuery(Token.EOF, select);
    Expression valueExpr = outerCols.get(0);
    // One column is compared directly; several are compared as a struct, matching the row form
    // used by refillUdfPpr.
    if (outerCols.size() > 1) {
      valueExpr = treeBuilder.struct(outerCols);
    }
    final InExpression target =
        treeBuilder.inExpr(valueExpr, new SyntaxTreeNodeList<Expression>(
            treeBuilder.placeholder(expr.pt, placeHolder.name, TreeExt.type(valueExpr))));
    placeHolder.replaceBy(target);
    genSubQueryTask(subq, "__udf_ppr_" + pprSeqId, new java.util.function.Function<String, DataOp>() {
      @Override
      public DataOp apply(String taskId) {
        scan(subq.getQuery(), ctx);
        TreeExt.setRefiller(target, new TaskResultRefiller(taskId, TreeExt.tableType(subq)) {
          @Override
          void refill(SyntaxTreeNode target, Iterable<List<Expression>> taskResult) {
            refillUdfPpr(target, taskResult);
          }
        });
        return ctx.pop();
      }
    }, ctx);

  }

  /**
   * Applies only to a binary expression with a column reference on one side (the left is checked
   * first) and no column reference on the other. That side moves into an uncorrelated single-row
   * sub-query, so pt = f('x') becomes pt = (SELECT f('x') AS res).
   */
  private boolean tryConvertToSimpleScalarSubQuery(Expression expr) {
    if (!(expr instanceof BinaryExpression)) {
      return false;
    }
    BinaryExpression bin = (BinaryExpression) expr;
    final boolean[] hasColRef = new boolean[] {false};
    // The scanner stops descending as soon as one column reference is found.
    TreeScanner<Void, Void> hasColRefScanner = new TreeScanner<Void, Void>() {

      @Override
      public Void visit(ColumnVariableFactor t, Void o) {
        hasColRef[0] = true;
        return null;
      }

      @Override
      protected Void scan(SyntaxTreeNode t, Void o) {
        if (hasColRef[0]) {
          return null;
        }
        return super.scan(t, o);
      }
    };

    Expression toBeReplaced = null;
    if (bin.getLHS() instanceof ColumnVariableFactor) {
      bin.getRHS().accept(hasColRefScanner, null);
      if (!hasColRef[0]) {
        toBeReplaced = bin.getRHS();
      }
    } else if (bin.getRHS() instanceof ColumnVariableFactor) {
      bin.getLHS().accept(hasColRefScanner, null);
      if (!hasColRef[0]) {
        toBeReplaced = bin.getLHS();
      }
    }
    if (toBeReplaced == null) {
      return false;
    }

    PlaceholderExpression
        placeholder =
        treeBuilder.placeholder(Token.EOF, "place_holder", TreeExt.type(toBeReplaced));
    // The placeholder detaches the side from the tree before it is placed in the select, then is
    // itself replaced by the scalar sub-query.
    toBeReplaced.replaceBy(placeholder);
    SyntaxTreeNodeList<ColumnSpec> cols = treeBuilder
        .list(treeBuilder
            .columnSpec(toBeReplaced, treeBuilder.identifier("res")));
    Select select = treeBuilder.select(Token.EOF, null, cols);

    SubQuery subQuery = treeBuilder.subQuery(Token.EOF, select);
    TreeExt.setCorrelation(subQuery, new CorrelationContext(
        CorrelationContext.Type.SCALAR, TableType.EMPTY, false, true));

    ScalarSubQuery scalar = treeBuilder.scalar(subQuery);
    TreeExt.setSingleRow(scalar, true);
    placeholder.replaceBy(scalar);
    return true;
  }

  /**
   * Each result row gives its single value, or a struct of its values when it has several columns,
   * matching the shape of the IN value.
   */
  private void refillUdfPpr(SyntaxTreeNode target, Iterable<List<Expression>> taskResult) {
    // replace the referred variable by the result of SubQuery task
    SyntaxTreeNodeList<Expression> valueList = new SyntaxTreeNodeList<Expression>();
    for (List<Expression> expressions : taskResult) {
      valueList.add(expressions.size() == 1 ? expressions.get(0) : treeBuilder.struct(expressions));
    }
    // an empty result makes the whole IN expression false
    if (valueList.isEmpty()) {
      target.replaceBy(treeBuilder.literal(false));
    } else {
      ((InExpression) target).setValueList(valueList);
    }
  }

  /**
   * An AggOp with no keys and one COUNT(*) named __count gives a single row.
   */
  private AggOp count(DataOp op) {
    FunctionCall count = treeBuilder.count(op.pt);
    return new AggOp(op.pt, op, null, new SyntaxTreeNodeList<FunctionCall>(count),
                     Collections.singletonList("__count"), null);
  }

  /**
   * Groups by clones of every input column with no aggregates, so each distinct row appears once.
   */
  private DataOp distinct(DataOp op) {
    SyntaxTreeNodeList<ColumnVariableFactor> distinctGroupByKeys =
        new SyntaxTreeNodeList<ColumnVariableFactor>(op.columns().size());
    SyntaxTreeNodeList<ExpressionColumnSpec> colSpecs = colInfos2Specs(op.columns());
    for (ExpressionColumnSpec colSpec : colSpecs) {
      distinctGroupByKeys.add(TreeExt.clone((ColumnVariableFactor) colSpec.getExpression()));
    }
    return new AggOp(op.pt, op, distinctGroupByKeys, null, null, null);
  }

  private void setSdRefiller(TableSinkOp op) {
    setSdRefiller(op, op.project, op.tableName);
  }

  private void setSdRefiller(TableScanOp op) {
    setSdRefiller(op, op.project, op.tableName);
  }

  /**
   * Attaches the refiller only in script mode and only to tables modified by earlier DDL.
   */
  private void setSdRefiller(DataOp op, String project, String tableName) {
    if (modifiedTables != null && modifiedTables.contains(new QualifiedName(project, tableName))) {
      TreeExt.setRefiller(op, sdRefiller);
    }
  }

  /**
   * Calls with no project, or with a generated one, go to the root scope; project-qualified calls
   * go to the current view scope.
   */
  private void collectFunctions(SyntaxTreeNode ast) {
    ast.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(FunctionCall t, Void aVoid) {
        Identifier projectName = t.getName().getProjectName();
        if (projectName == null || TreeExt.isGenerated(t.getName().getProjectName())) {
          rootScope.functionCalls.add(t);
        } else {
          viewScope.functionCalls.add(t);
        }
        return super.visit(t, null);
      }
    }, null);
  }

  /**
   * An ALTER statement adds its table directly; otherwise CREATE, CREATE LIKE and TRUNCATE
   * statements found in it add theirs.
   */
  private void collectModifiedTables(Statement stmt) {
    if (modifiedTables == null) {
      return;
    }
    if (stmt instanceof AbstractAlterTableStatement) {
      modifiedTables.add(((AbstractAlterTableStatement) stmt).getTable().getName());
      return;
    }
    stmt.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(CreateTableStatement t, Void v) {
        modifiedTables.add(t.getName().getName());
        return null;
      }

      @Override
      public Void visit(CreateTableLikeStatement t, Void v) {
        modifiedTables.add(t.getTable().getName());
        return null;
      }

      @Override
      public Void visit(TruncateTableStatement t, Void v) {
        modifiedTables.add(t.getTablePartition().getTable().getName());
        return null;
      }
    }, null);
  }

  /**
   * Sets the explain flags, and the option when one is given, then returns the task of the wrapped
   * statement's own generator.
   */
  private class ExplainGenerator implements Generator {

    @Override
    public OdpsDataTask generate(Statement statement, SyntaxTreeNodeList<OdpsDataTask> dependencies) {
      settings.put(ODPS_COMPILER_QUERY_EXPLAIN, "true");
      ExplainStatement.ExplainOption explainOption = ((ExplainStatement) statement).getExplainOption();
      if (explainOption != ExplainStatement.ExplainOption.NONE) {
        settings.put(ODPS_COMPILER_QUERY_EXPLAIN_OPTION, explainOption.toString());
      }
      Statement exec = ((ExplainStatement) statement).getExecStatement();
      return generators.get(exec).generate(exec, dependencies);
    }
  }

  /**
   * A single Context serves every query statement, so variables defined earlier stay visible
   * later. In script mode no task is returned and sinks pile up until toDataJob; otherwise each
   * statement yields its own task.
   */
  private class DMLGenerator implements Generator {

    private Context context = new Context();

    @Override
    public OdpsDataTask generate(Statement statement, SyntaxTreeNodeList<OdpsDataTask> dependencies) {
      collectFunctions(statement);
      scan(statement, context);
      return scriptMode ? null : getFinalTask(statement.pt, dependencies);
    }

    public Context context() {
      return context;
    }

  }

  private DMLGenerator dmlGenerator = null;

  /**
   * Created lazily and then reused; getFinalTask and TableVarOpGenerator read its context.
   */
  private DMLGenerator getDMLGenerator() {
    if (dmlGenerator == null) {
      dmlGenerator = new DMLGenerator();
    }
    return dmlGenerator;
  }

  /**
   * Temporary functions get no task. A plain view's query is compiled by a fresh generator with
   * column pruning on, only to gather its scans and calls into this view scope. Every other
   * statement yields a DdlTask_<n> holding a DdlTaskOp.
   */
  private class DDLGenerator implements Generator {

    @Override
    public OdpsDataTask generate(Statement stmt, SyntaxTreeNodeList<OdpsDataTask> dependencies) {
      if (stmt instanceof CreateUserDefinedFunctionStatement &&
          ((CreateUserDefinedFunctionStatement) stmt).isTemporary()) {
        // no task for temporary functions
        return null;
      }
      if (stmt instanceof CreateViewStatement) {
        CreateViewStatement createViewStmt = (CreateViewStatement) stmt;
        if (createViewStmt.isPlainOldView) {
          TableExpression exp = (TableExpression) ((AssignmentStatement) createViewStmt.getQuery()
              .getBody().getStatements().get(0)).getRHS();
          DataTaskGen gen = new DataTaskGen(compilerContext, true);
          gen.toDataJob(stmt.pt, gen.generate(new ExpressionStatement(exp)));
          viewScope.mergeWith(gen.viewScope);
        }
      }

      int seqId = taskSeqId;
      String id = "DdlTask_" + taskSeqId++;

      DataOp ddlOp = new DdlTaskOp(stmt, null);
      if (scriptMode) {
        collectModifiedTables(stmt);
      }
      OdpsDataTask
          task =
          new OdpsDataTask(stmt.pt, id, seqId, new SyntaxTreeNodeList<TableSinkOp>(),
                           new SyntaxTreeNodeList<DataOp>(ddlOp), dependencies);
      return task;
    }
  }

  /**
   * SHOW CREATE TABLE also records a scan of its table in the view scope; every statement here
   * yields an OperationalTask_<n>.
   */
  private class OperationalGenerator implements Generator {

    @Override
    public OdpsDataTask generate(Statement stmt, SyntaxTreeNodeList<OdpsDataTask> dependencies) {
      if (stmt instanceof ShowCreateTableStatement) {
        TableNameRef tableName = ((ShowCreateTableStatement) stmt).getTableName();
        QualifiedName name = tableName.getName();
        TableScanOp scan = new TableScanOp(Token.EOF,
                                           name.getProjectName() == null ? defaultProject : name.getProjectName().name(),
                                           name.getName().name(),
                                           TreeExt.tableTypeInfo(tableName),
                                           null);
        TreeExt.setTableTypeInfo(scan, TreeExt.tableTypeInfo(tableName));
        viewScope.scans.add(scan);
      }
      OperationalOp task = new OperationalOp(stmt);
      int seqId = taskSeqId;
      String id = "OperationalTask_" + taskSeqId++;

      return new OdpsDataTask(stmt.pt, id, seqId, new SyntaxTreeNodeList<TableSinkOp>(),
                              new SyntaxTreeNodeList<DataOp>(task), dependencies);
    }
  }

  /**
   * The task holds the statement and the DML context's variable signatures.
   */
  private class TableVarOpGenerator implements Generator {

    @Override
    public OdpsDataTask generate(Statement statement, SyntaxTreeNodeList<OdpsDataTask> dependencies) {

      TableVariableStatement tableVariableStatement = (TableVariableStatement) statement;

      return new OdpsDataTask(tableVariableStatement.pt, "table_var_" + taskSeqId, taskSeqId,
                              new SyntaxTreeNodeList<TableSinkOp>(),
                              new SyntaxTreeNodeList<DataOp>(
                                  new TableVariableOp(tableVariableStatement,
                                                      getDMLGenerator().context().varSignature)),
                              dependencies);
    }
  }

  private Generators generators = new Generators();

  /**
   * Non-statement nodes give no generator; DML, CONTROL and CREATE TABLE AS SELECT go to the
   * shared DML generator; other categories except OTHER get a DDL generator; OTHER statements are
   * dispatched to the visit methods below, and reduce keeps the first non-null result.
   */
  private class Generators extends TreeScanner<Generator, Void> {

    public Generator get(Statement t) {
      return scan(t, null);
    }

    @Override
    public Generator visit(ExplainStatement t, Void aVoid) {
      return new ExplainGenerator();
    }

    @Override
    public Generator visit(ReadStatement t, Void aVoid) {
      return getDMLGenerator();
    }

    @Override
    public Generator visit(AnalyzeStatement t, Void aVoid) {
      return getDMLGenerator();
    }

    @Override
    public Generator visit(StatisticStatement t, Void aVoid) {
      return new DDLGenerator();
    }

    @Override
    public Generator visit(ShowStatement t, Void aVoid) {
      // Statistic listings become DDL tasks when the catalog setting is on and operational tasks
      // otherwise; SHOW types not listed here give no task.
      if (t.getType() == ShowStatement.Type.STATISTIC_LIST || t.getType() == ShowStatement.Type.STATISTIC) {
        if (settings.showStatistic()) {
          return new DDLGenerator();
        } else {
          return new OperationalGenerator();
        }
      }
      else if (t.getType() == ShowStatement.Type.FUNCTIONS) {
        return new OperationalGenerator();
      }
      return null;
    }

    @Override
    public Generator visit(ExstoreStatement exstoreStatement, Void aVoid) {
      return new OperationalGenerator();
    }

    @Override
    public Generator visit(PurgeStatement purgeStatement, Void aVoid) {
      return new OperationalGenerator();
    }

    @Override
    public Generator visit(ListStatement listStatement, Void aVoid) {
      if (listStatement.type == ListStatement.Type.TEMPORARY_OUTPUT) {
        return new OperationalGenerator();
      }
      return null;
    }

    @Override
    public Generator visit(ShowCreateTableStatement t, Void aVoid) {
      return new OperationalGenerator();
    }

    @Override
    public Generator visit(TableVariableStatement t, Void v) {
      return new TableVarOpGenerator();
    }

    @Override
    public Generator visit(DescribeStatement describeStatement, Void aVoid) {
      return new DDLGenerator();
    }

    @Override
    protected Generator scan(SyntaxTreeNode t, Void aVoid) {
      if (!(t instanceof Statement)) {
        return null;
      }
      if (isQueryStatement((Statement) t)) {
        return getDMLGenerator();
      } else if (((Statement) t).getCategory() != Statement.Category.OTHER) {
        return new DDLGenerator();
      } else {
        return super.scan(t, aVoid);
      }
    }

    @Override
    public Generator reduce(Generator r1, Generator r2) {
      return r1 == null ? r2 : r1;
    }

    private boolean isQueryStatement(Statement stmt) {
      Statement.Category category = stmt.getCategory();
      if (category == Statement.Category.DML || category == Statement.Category.CONTROL) {
        return true;
      } else if (stmt instanceof CreateTableStatement
          && ((CreateTableStatement) stmt).getDataSource() != null) {
        return true;
      } else {
        return false;
      }
    }

  }

  interface Generator {

    OdpsDataTask generate(Statement statement, SyntaxTreeNodeList<OdpsDataTask> dependencies);

  }


  /**
   * Each flag is read once and cached in its Boolean field, so later property changes are not
   * seen. Keys are lowercased; a flag is on only for the value "true" in any case, and a missing
   * key counts as off, except udfPprToSubQuery, which defaults to on.
   */
  private static class Settings {
    private final Properties props;

    public Settings(Properties props) {
      this.props = props;
    }


    private Boolean enableCache = null;

    boolean enableCache() {
      if (enableCache == null) {
        enableCache = checkSetting("odps.sql.enable.cache")
            && !checkSetting("odps.compiler.task.cache.heuristic.disable");
      }
      return enableCache;
    }


    private Boolean conservativeJoinConversion = null;

    boolean conservativeJoinConversion() {
      if (conservativeJoinConversion == null) {
        conservativeJoinConversion = checkSetting("odps.sql.semijoin.conservative");
      }
      return conservativeJoinConversion;
    }

    private Boolean udfPprDeterministic = null;

    boolean udfPprDeterministic() {
      if (udfPprDeterministic == null) {
        udfPprDeterministic = checkSetting("odps.sql.udf.ppr.deterministic");
      }
      return udfPprDeterministic;
    }

    private Boolean udfPprToSubQuery = null;

    boolean udfPprToSubQuery() {
      if (udfPprToSubQuery == null) {
        udfPprToSubQuery = checkSetting("odps.sql.udf.ppr.to.subquery", "true");
      }
      return udfPprToSubQuery;
    }

    private Boolean showStatistic = null;
    boolean showStatistic() {
      if (showStatistic == null) {
        showStatistic = checkSetting("odps.sql.show.statistic.in.catalog");
      }
      return showStatistic;
    }

    private String analyzeCollectPlan = null;

    /**
     * Returns the raw property value, or null when the property is not set.
     */
    String analyzeCollectPlan() {
      if (analyzeCollectPlan == null) {
        return props.getProperty("odps.sql.anlayze.stat.collect.plan");
      } else {
        return analyzeCollectPlan;
      }
    }


    private boolean checkSetting(String k) {
      return checkSetting(k, null);
    }

    private boolean checkSetting(String k, String defaultValue) {
      String v = props.getProperty(k.toLowerCase(), defaultValue);
      return v != null && v.equalsIgnoreCase("true");
    }

    public void put(String key, String value) {
      props.put(key, value);
    }
  }

  /**
   * A fluent API over this generator for callers that build ops directly; each step pushes onto
   * the given Context's stack, and build packs the accumulated sinks and ddls into a job.
   */
  class Builder extends DMLGenerator {

    Builder() {
    }

    public Builder op(SyntaxTreeNode ast, Context ctx) {
      scan(ast, ctx);
      return this;
    }

    /**
     * A view is expanded from its query with no bindings and no alias; anything else is scanned as
     * an ordinary node.
     */
    public Builder ref(TableRef ref, Context ctx) {
      if (ref instanceof TableNameRef) {
        TableTypeInfo info = TreeExt.tableTypeInfo(ref);
        if (info.isView()) {
          computeFunctionRef(info.getViewQuery(), info, new HashMap<Variable, Expression>(), ctx);
          return this;
        }
      }
      return op(ref, ctx);
    }

    public OdpsDataJob build() {
      return toDataJob(Token.EOF, getFinalTask(Token.EOF, dependencies));
    }

    public Builder select(SelectClause selectClause, Context ctx) {
      computeSelectLot(null, selectClause, null, ctx);
      return this;
    }

    public Builder filter(Filter filter, Context ctx) {
      return op(filter, ctx);
    }

    public Builder agg(Select select, Context ctx) {
      return op(select, ctx);
    }

    public Builder distinct(Context ctx) {
      ctx.push(DataTaskGen.this.distinct(ctx.pop()));
      return this;
    }

    /**
     * The current top of the stack is the left operand and the given op the right; the result is
     * always converted as a top-level set operation.
     */
    public Builder setOp(DataOp op, SetOperation.Operator type, boolean all, Context ctx) {
      UnionAllOp unionAllOp = SetOp2DataOp.dataOp(Token.EOF, ctx.pop(), op, type, all);
      ctx.push(setOperationsConverter.convert(unionAllOp));
      return this;
    }

    public Builder limit(int limit, int offset, Context ctx) {
      ctx.push(new LimitOp(Token.EOF, ctx.pop(), limit, offset));
      return this;
    }


    public Builder orderBy(OrderByClause orderByClause, Context ctx) {
      computeOrderLot(orderByClause, ctx);
      return this;
    }

    public Builder sink(InsertTableClause target, Context dataTaskGenContext) {
      computeInsertLot(target, dataTaskGenContext);
      return this;
    }

    /**
     * Peeks rather than pops, so the op stays on the stack after the console sink is added.
     */
    public void adhocSink(Context ctx) {
      sinks.add(new TableSinkOp(ctx.op()));
    }

    /**
     * Writes the op, overwriting, into the table named by the cache signature, with the
     * signature's created time.
     */
    public Builder cacheSink(String projectName, DataOp dataOp, Cache sig) {
      TableTypeInfo tableTypeInfo = new TableTypeInfo(TreeExt.tableType(dataOp));
      sinks.add(new TableSinkOp(dataOp.parseTreeInfo(),
                                dataOp,
                                projectName,
                                sig.getName(),
                                tableTypeInfo,
                                true,
                                false,
                                null,
                                null,
                                sig.getCreatedTime()));
      return this;
    }
  }
}
