/*
 * Computes a constant value for each expression node of an already typed syntax tree, stores it on
 * the node with TreeExt.setValue, and, depending on the FoldingMode, replaces the node with an
 * equivalent literal. Each visit scans its children first through super.visit or scan, then reads
 * their stored values, so a parent always sees finished child values. Variable values flow through
 * a ConstantFoldingContext that is copied for if branches, iterated to a fixpoint for loops and
 * seeded from call arguments for SQL function bodies. The same values drive checks on lifecycle,
 * bucket counts, limits, window bounds, partition values and column defaults, and let partial
 * partition specs be expanded against table metadata. Problems are logged through the
 * CompilerContext logger, not thrown.
 */
package com.aliyun.odps.compiler;

import static com.aliyun.odps.compiler.TreeExt.setSig;
import static com.aliyun.odps.compiler.TreeExt.setType;
import static com.aliyun.odps.compiler.TreeExt.sig;
import static com.aliyun.odps.compiler.TreeExt.tableTypeInfo;
import static com.aliyun.odps.compiler.TreeExt.type;
import static com.aliyun.odps.compiler.TreeExt.value;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentConstraintViolationException;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentValueException;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionParameterConstraint;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.InstanceMethodResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodScalarFunction;
import com.aliyun.odps.compiler.function.MaxPtJniException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.PartitionIterable;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.InstantiatedGenericType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TemporalType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeConverter;
import com.aliyun.odps.compiler.value.NacValue;
import com.aliyun.odps.compiler.value.NullValue;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.Varchar;
import com.aliyun.odps.lot.cbo.expr.ExecutorUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Two marker values from NullValue and NacValue drive every decision here: NAC blocks folding and
 * NUL is turned into a Java null before a function is invoked. A null result is stored back as
 * NUL. Both are compared by identity.
 */
public class ConstantFolding extends
    TreeScannerWithSymbols<Void, ConstantFolding.ConstantFoldingContext> implements CompilerComponent, NullValue,
    NacValue {

  /**
   * Per-scan map from variable symbol to its current value; instances are copied for if branches,
   * loops and SQL function bodies so that assignments in one path do not leak into another until
   * merged.
   */
  public static class ConstantFoldingContext {
    /**
     * Keys wrap the symbol in a SymbolKey, so lookups go through that wrapper's equality, not the
     * Symbol itself.
     */
    HashMap<SymbolKey, Object> values;

    public ConstantFoldingContext() {
      values = new HashMap<SymbolKey, Object>();
    }

    public ConstantFoldingContext(ConstantFoldingContext other) {
      this.values = new HashMap<SymbolKey, Object>(other.values);
    }

    /**
     * Writes the value both onto the symbol and into the map, so code that reads symbol.value sees
     * the latest assignment of this path.
     */
    void putValue(Symbol symbol, Object value) {
      symbol.value = value;
      values.put(new SymbolKey(symbol), value);
    }

    Object getValue(Symbol symbol) {
      return values.get(new SymbolKey(symbol));
    }

    /**
     * Yields a context whose map starts as a copy of this one; later puts on either side do not
     * affect the other.
     */
    ConstantFoldingContext branch() {
      ConstantFoldingContext b = new ConstantFoldingContext();
      b.values = new HashMap<SymbolKey, Object>(values);
      return b;
    }

    /**
     * Joins a loop body's context into this one and reports whether anything changed, which drives
     * the loop fixpoint. A key missing here is added; a key whose values differ becomes NAC.
     * Example: here x=1, rhs x=2 gives x=NAC and true; on the next pass rhs x=2 against NAC still
     * calls putValue but reports false, because the old value already was NAC.
     */
    boolean merge(ConstantFoldingContext rhs) {
      boolean changed = false;
      for (Map.Entry<SymbolKey, Object> rhsEntry : rhs.values.entrySet()) {
        SymbolKey key = rhsEntry.getKey();
        if (values.containsKey(key)) {
          Object value = values.get(key);
          Object rhsValue = rhsEntry.getValue();
          if (!value.equals(rhsValue)) {
            if (value != NAC) {
              changed = true;
            }
            putValue(key.symbol, NAC);
          }
        } else {
          changed = true;
          values.put(rhsEntry.getKey(), rhsEntry.getValue());
        }
      }
      return changed;
    }

    /**
     * Joins both if branches by walking the true branch's entries and then the false branch's
     * entries against this context. Because both branches start as copies of this one, a variable
     * left untouched keeps its value. Example: x=1 before the if, true branch sets x=2 and false
     * branch keeps x=1, so the true entry turns x into NAC and the false entry then sees NAC
     * against 1 and leaves it NAC.
     */
    boolean mergeConditional(ConstantFoldingContext trueBranch,
                             ConstantFoldingContext falseBranch) {
      boolean changed = false;
      List<Map.Entry<SymbolKey, Object>> list = new ArrayList<Map.Entry<SymbolKey, Object>>();
      list.addAll(trueBranch.values.entrySet());
      list.addAll(falseBranch.values.entrySet());
      for (Map.Entry<SymbolKey, Object> rhsEntry : list) {
        SymbolKey key = rhsEntry.getKey();
        if (values.containsKey(key)) {
          Object value = values.get(key);
          Object trueBranchValue = rhsEntry.getValue();
          if (!value.equals(trueBranchValue)) {
            if (value != NAC) {
              changed = true;
            }
            putValue(key.symbol, NAC);
          }
        } else {
          changed = true;
          values.put(rhsEntry.getKey(), rhsEntry.getValue());
        }
      }
      return changed;
    }
  }

  /**
   * Declaration order is used through ordinal(): MOST and ENABLED (ordinals below VALUE) rewrite
   * nodes into literals, while VALUE and LEAST only record values.
   */
  enum FoldingMode {
    MOST, // constant folding + value evaluation
    ENABLED, // simple constant folding
    VALUE, // value evaluation only
    LEAST, // no folding, no value evaluation
  }

  public ConstantFolding() {
  }

  /**
   * An explicit mode given here is kept by initialize instead of being derived from settings.
   */
  public ConstantFolding(FoldingMode mode) {
    this.mode = mode;
  }

  /**
   * When set, runtime error messages carry the full stack trace instead of the exception message
   * alone.
   */
  private boolean verify;
  private CompilerContext context;
  private Logger logger;
  private TypeConversion typeConversion;
  private Properties settings;
  /**
   * Null until initialize derives it from settings, unless the constructor supplied it.
   */
  private FoldingMode mode;
  /**
   * In strict mode, function argument constraint and value problems are logged and block folding;
   * otherwise most are waved through.
   */
  private boolean functionStrictMode;
  private TreeBuilder treeBuilder;
  /**
   * True when the optimizer run mode is "local"; it turns off forced folding of functions.
   */
  private boolean isLocalOptimizer;
  /**
   * Passed to every BigintLiteral built by value2Literal.
   */
  private boolean legacyTypeSystem;
  private boolean isHiveCompatible;

  /**
   * Must run before any visit, because every check below reads settings, mode, logger and
   * typeConversion set here. Missing compile properties become an empty Properties so getProperty
   * calls return null rather than failing.
   */
  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
    this.logger = context.getLogger();
    this.typeConversion = context.getTypeConversion();
    settings = context.getCompileCommand().getProperties();
    if (settings == null) {
      settings = new Properties();
    }
    verify = Boolean.parseBoolean(settings.getProperty("odps.compiler.verify"));

    // Settings pick MOST first, then VALUE, and fall back to ENABLED when neither flag is "true".
    if (mode == null) { // trust given mode
      if (Boolean.parseBoolean(settings.getProperty("odps.compiler.constant.folding"))) {
        mode = FoldingMode.MOST;
      } else if (Boolean.parseBoolean(settings.getProperty("odps.compiler.constant.folding.value.only"))) {
        mode = FoldingMode.VALUE;
      } else {
        mode = FoldingMode.ENABLED;
      }
    }
    isHiveCompatible = Boolean.parseBoolean(settings.getProperty("odps.sql.hive.compatible"));
    // Hive compatibility always turns on strict function checking, whatever the udf strict setting
    // says.
    functionStrictMode = Boolean.parseBoolean(settings.getProperty("odps.sql.udf.strict.mode")) ||
        isHiveCompatible;
    treeBuilder = new TreeBuilder();
    treeBuilder.initialize(context);
    // A missing run mode defaults to an empty string, so the comparison yields false instead of
    // throwing.
    isLocalOptimizer = settings.getProperty("odps.optimizer.runmode", "").equalsIgnoreCase("local");
    legacyTypeSystem = context.getCompileCommand().isLegacyTypeSystem();
  }

  /**
   * Entry point: starts with an empty context, so no variable has a known value at the top of the
   * tree.
   */
  void fold(SyntaxTreeNode s) {
    ConstantFoldingContext ctx = new ConstantFoldingContext();
    scan(s, ctx);
  }

  /**
   * Lifecycle days must fold to a non-null constant in the range 1 to MAX_LIFECYCLE_DAYS; both
   * ends are inclusive.
   */
  @Override
  public Void visit(LifecycleClause t, ConstantFoldingContext p) {
    super.visit(t, p);
    Object value = value(t.getLifecycleDays());
    if (value == NAC || value == NUL) {
      error(t.getLifecycleDays(), "expect.const", PrimitiveTypes.BIGINT);
      return null;
    }
    long limit = ((Number) value).longValue();
    // Example: 0 or any negative count is rejected, as is MAX_LIFECYCLE_DAYS plus one.
    if (limit <= 0 || limit > OdpsCaps.MAX_LIFECYCLE_DAYS) {
      error(t.getLifecycleDays(), "lifecycle.range", 1, OdpsCaps.MAX_LIFECYCLE_DAYS);
    }
    return null;
  }

  @Override
  public Void visit(GroupByClause t, ConstantFoldingContext constantFoldingContext) {
    super.visit(t, constantFoldingContext);

    // Indexes of group keys that GroupWindowUtils reports as group window calls; null when there
    // are none.
    List<Integer> gws = GroupWindowUtils.groupWindow(t);

    if (gws != null) {
      for (Integer index : gws) {
        FunctionCall call = (FunctionCall) t.getKeys().get(index);
        // Starts at 1, so the first argument of a group window call may be any expression while
        // every later one must be a literal node, not merely a folded value.
        for (int i = 1; i < call.getArguments().size(); ++i) {
          Expression arg = call.getArguments().get(i);
          if (!(arg instanceof Literal)) {
            error(arg, "function.param.value.constraint", i, call.getName().getName().name(), "a constant value");
          }
        }
      }

    }

    return null;
  }

  /**
   * The bucket count is optional; when present its folded value must lie in 1 to the configured
   * maximum.
   */
  @Override
  public Void visit(ClusteredByClause t, ConstantFoldingContext p) {
    super.visit(t, p);
    if (t.getNumOfBuckets() == null) {
      return null;
    }
    Object value = value(t.getNumOfBuckets());
    long numOfBuckets = ((Number) value).longValue();
    int maxNumOfBuckets = getMaxNumOfBuckets();
    if (numOfBuckets <= 0 || numOfBuckets > maxNumOfBuckets) {
      error(t.getNumOfBuckets(), "bucket.num.range", 1, maxNumOfBuckets);
    }
    return null;
  }

  /**
   * Reads odps.sql.max.bucket.num, falling back to OdpsCaps.MAX_BUCKETS for a missing, malformed,
   * zero or negative setting. Example: "0" or "-5" gives MAX_BUCKETS, "256" gives 256.
   */
  int getMaxNumOfBuckets() {
    String maxBucketNumSetting = settings.getProperty("odps.sql.max.bucket.num");
    int maxNumOfBuckets;
    try {
      maxNumOfBuckets = Integer.parseInt(maxBucketNumSetting);
      if (maxNumOfBuckets <= 0) {
        maxNumOfBuckets = OdpsCaps.MAX_BUCKETS;
      }
    } catch (NumberFormatException nfe) {
      // missing or malformed property, use the default
      maxNumOfBuckets = OdpsCaps.MAX_BUCKETS;
    }
    return maxNumOfBuckets;
  }

  /**
   * Records the right-hand value for the assigned symbol so later variable references can be
   * folded.
   */
  @Override
  public Void visit(AssignmentStatement t, ConstantFoldingContext p) {
    // A statement with neither a value nor a declared type is replaced by an empty statement, and
    // nothing is scanned or recorded.
    if (t.getRHS() == null && t.getTypeDeclaration() == null) {
      t.replaceBy(new EmptyStatement(t.pt));
      return null;
    }
    super.visit(t, p);
    if (t.getRHS() == null) {
      return null;
    }
    // A null result means the right-hand side received no value at all; NAC and NUL are still
    // stored, so a later read sees the variable as not foldable or as null.
    Object value = value(t.getRHS());
    if (value != null) {
      p.putValue(symbols.get(t.getLHS().name), value);
      TreeExt.setValue(t.getLHS(), value);
    }
    return null;
  }

  /**
   * A view's query is folded with a fresh empty context, so variables of the surrounding script
   * never leak into the view body.
   */
  @Override
  public Void visit(TableNameRef t, ConstantFoldingContext constantFoldingContext) {
    TableTypeInfo tableTypeInfo = tableTypeInfo(t);
    if (tableTypeInfo != null && tableTypeInfo.isView() && type(tableTypeInfo.getViewQuery()) != null) {
      scan(tableTypeInfo.getViewQuery(), new ConstantFoldingContext());
    }
    return super.visit(t, constantFoldingContext);
  }

  /**
   * Literals seed bottom-up folding: every literal's value is its own parsed value.
   */
  @Override
  public Void visit(Literal t, ConstantFoldingContext p) {
    TreeExt.setValue(t, t.value());
    return null;
  }

  /**
   * Looks up the symbol in the current path's context. A known non-NAC value in MOST or ENABLED
   * mode replaces the reference with a literal typed as the symbol's declared type; a literal is
   * only produced for the value kinds value2Literal handles.
   */
  @Override
  public Void visit(VariableFactor t, ConstantFoldingContext p) {
    Symbol sym = symbols.get(t.getVariable().name);
    Object value = p.getValue(sym);
    if (value != null) {
      TreeExt.setValue(t, value);
      if (value != NAC && mode.ordinal() < FoldingMode.VALUE.ordinal()) {
        Expression exp = value2Literal(t.pt, value);
        if (exp != null) {
          TreeExt.setType(exp, sym.type);
          t.replaceBy(exp);
        }
      }
    } else {
      // A variable never assigned on this path is treated as NAC.
      TreeExt.setValue(t, NAC);
    }
    return null;
  }

  /**
   * Column references depend on row data and are never folded.
   */
  @Override
  public Void visit(ColumnVariableFactor t, ConstantFoldingContext p) {
    TreeExt.setValue(t, NAC);
    return null;
  }

  /**
   * With a constant condition only the chosen branch is scanned and it replaces the whole
   * statement; otherwise both branches are scanned on copies and merged.
   */
  @Override
  public Void visit(IfStatement t, ConstantFoldingContext p) {
    scan(t.getCondition(), p);
    Object cond = value(t.getCondition());
    if (cond != NAC) {
      Statement subst;
      // A NUL condition takes the false branch, the same as FALSE.
      if (cond == NUL) {
        subst = t.getFalseStatement();
      } else {
        subst = (Boolean) cond ? t.getTrueStatement() : t.getFalseStatement();
      }
      // A missing else branch becomes an empty statement so the if can still be replaced.
      if (subst == null) {
        subst = new EmptyStatement(t.parseTreeInfo());
      }
      scan(subst, p);
      t.replaceBy(subst);
    } else {
      // Each branch gets its own copy so assignments in one branch are not seen by the other.
      ConstantFoldingContext trueBranch = p.branch();
      scan(t.getTrueStatement(), trueBranch);
      ConstantFoldingContext falseBranch = p.branch();
      scan(t.getFalseStatement(), falseBranch);
      p.mergeConditional(trueBranch, falseBranch);
    }
    return null;
  }

  /**
   * The loop variable is forced to NAC before the bounds and body are scanned, since it changes on
   * every iteration.
   */
  @Override
  public Void visit(LoopStatement t, ConstantFoldingContext p) {
    scan(t.getLoopVariable(), p);
    TreeExt.setValue(t.getLoopVariable(), NAC);
    p.putValue(symbols.get(t.getLoopVariable().name), NAC);
    scan(t.getLowerBound(), p);
    scan(t.getUpperBound(), p);
    // One branch context is reused for every pass, so values it gained stay for the next scan of
    // the body.
    ConstantFoldingContext branch = p.branch();
    // Fixpoint: the body is rescanned until merging adds no key to p and turns no value into NAC.
    for (; ; ) {
      scan(t.getBody(), branch);
      if (!p.merge(branch)) {
        break;
      }
    }
    return null;
  }

  /**
   * A partition without a value is dynamic and has nothing to check.
   */
  @Override
  public Void visit(PartitionExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    if (t.getValue() == null) { // dynamic partition
      return null;
    }
    checkPartitionValue(t.getValue());
    return null;
  }

  /**
   * One to 255 characters, each a word character, colon, hyphen, dollar, hash, dot, at sign,
   * exclamation mark or space. Example: "a b:c" passes, "x/y" fails on the slash.
   */
  private static Pattern partValPattern = Pattern.compile("[\\w:\\-$#.@! ]{1,255}");
  /**
   * Reset at the start of each insert clause and set during its child scan, so the insert can skip
   * the partition lookup once a bad value was reported.
   */
  private boolean hasInvalidPartitionValue = false;

  /**
   * The value must be a known non-null constant whose text form matches partValPattern.
   */
  private void checkPartitionValue(Expression exp) {
    Object value = value(exp);
    String vs = value.toString();
    if (value == NAC || value == NUL || !partValPattern.matcher(vs).matches()) {
      error(exp, "partition.invalid.value", exp.toString());
      hasInvalidPartitionValue = true;
    }
  }

  /**
   * Validates the target partition of a clustering change against metadata, then swaps in a table
   * description produced by MetaInfoGen.
   */
  @Override
  public Void visit(AlterTableClustered t, ConstantFoldingContext constantFoldingContext) {
    super.visit(t, constantFoldingContext);
    if (t.getPartitionSpec() == null) {
      return null;
    }
    TableTypeInfo tableTypeInfo = tableTypeInfo(t.getTable());
    if (tableTypeInfo == null || !tableTypeInfo.isPartitioned()) {
      return null;
    }
    Table table = tableTypeInfo.table;
    if (table == null) {
      return null;
    }
    PartitionSpec spec = toPartitionSpec(tableTypeInfo.getPartitionsType(), t.getPartitionSpec());
    if (spec == null) {
      return null;
    }
    Partition partition = table.getPartition(spec);
    if (partition == null) {
      error(t.getPartitionSpec(), "partition.exists", spec);
      return null;
    }
    // Removing clustering or sorting is only allowed where the partition has bucket or sort
    // columns to remove.
    if (t.isNotClustered() || t.isNotSorted()) {
      StorageDescriptor sd = partition.getStorageDescriptor();
      if ((t.isNotClustered() && (sd.getBucketColumns() == null || sd.getBucketColumns().isEmpty()))) {
        error(t.getPartitionSpec(), "partition.not.clustered", spec);
        return null;
      }
      if ((t.isNotSorted() && (sd.getSortColumns() == null || sd.getSortColumns().isEmpty()))) {
        error(t.getPartitionSpec(),"partition.not.sorted", spec);
        return null;
      }
    }
    // The partition is attached first so MetaInfoGen can see it; afterwards the table info, the
    // partition spec and the table node all point at the generated table.
    TreeExt.setPartition(t.getPartitionSpec(), partition);
    Table modified = MetaInfoGen.generate(context.getDefaultProject(), t);
    tableTypeInfo.table = modified;
    TreeExt.setPartition(t.getPartitionSpec(), modified.getPartition(spec));
    TreeExt.setTable(t.getTable(), modified);
    return null;
  }

  /**
   * Only STATISTIC shows on partitioned tables with a fully evaluated spec are checked for
   * existence.
   */
  @Override
  public Void visit(ShowStatement t, ConstantFoldingContext constantFoldingContext) {
    super.visit(t, constantFoldingContext);
    if (t.getType() != ShowStatement.Type.STATISTIC) {
      return null;
    }
    TableTypeInfo tableTypeInfo = tableTypeInfo(t.getTablePartition().getTable());
    if (tableTypeInfo == null || !tableTypeInfo.isPartitioned()) {
      return null;
    }
    Table table = tableTypeInfo.table;
    SyntaxTreeNodeList<PartitionExpression> spec = t.getTablePartition().getPartitions();
    if (spec == null) {
      return null;
    }
    PartitionSpec partitionSpec = toPartitionSpec(tableTypeInfo.getPartitionsType(), spec);
    if (partitionSpec == null) {
      return null;
    }
    if (table == null) {
      return null;
    }
    // A spec naming every partition column is looked up directly; a partial spec only needs one
    // matching partition.
    if (spec.size() == tableTypeInfo.partitionsType.columnTypes.size()) {
      Partition partition = table.getPartition(partitionSpec);
      if (partition == null) {
        error(spec, "partition.not.exists", spec);
      }
    } else {
      // Stops at the first match, so the partition listing is not read to the end.
      boolean exists = false;
      for (Partition ignored : getPartitions(table, partitionSpec)) {
        exists = true;
        break;
      }
      if (!exists) {
        error(spec, "partition.not.exists", spec);
      }
    }

    return null;
  }

  /**
   * Expands every source spec into full specs of existing partitions and stores the result on the
   * statement.
   */
  @Override
  public Void visit(AlterTableMergePartition t, ConstantFoldingContext ctx) {
    super.visit(t, ctx);
    TableTypeInfo tableTypeInfo = tableTypeInfo(t.getTable());
    if (tableTypeInfo == null || !tableTypeInfo.isPartitioned()) {
      return null;
    }
    Table table = tableTypeInfo.table;
    if (table == null) {
      return null;
    }

    // LinkedHashSet keeps source order and drops an entry equal to one already added, so
    // overlapping source specs contribute each partition once.
    Set<PartitionWithLocation> expanded = new LinkedHashSet<PartitionWithLocation>();
    for (SyntaxTreeNodeList<PartitionExpression> srcPart : t.src) {
      PartitionSpec partitionSpec = toPartitionSpec(tableTypeInfo.getPartitionsType(), srcPart);
      if (partitionSpec == null) {
        continue;
      }

      // A full spec is kept as written only if the partition exists; a missing one is logged
      // unless IF EXISTS was given.
      if (srcPart.size() == tableTypeInfo.partitionsType.columnTypes.size()) {
        Partition partition = table.getPartition(partitionSpec);
        if (partition == null) {
          if (!t.checkExists) {
            error(srcPart, "partition.not.exists", srcPart);
          }
        } else {
          expanded.add(new PartitionWithLocation(srcPart.pt, srcPart, null));
        }
      } else {
        // Partial spec: one full spec is built per matching partition. Example: partition columns
        // (ds, hr) and source ds='a' matching hr=1 and hr=2 give ds='a',hr=1 and ds='a',hr=2.
        Iterable<Partition> parts = getPartitions(table, partitionSpec);
        Iterator<Partition> partitions = parts == null
            ? null : parts.iterator();
        if (partitions == null || !partitions.hasNext()) {
          if (!t.checkExists) {
            error(srcPart, "partition.not.exists", srcPart);
          }
        } else {
          while (partitions.hasNext()) {
            Partition partition = partitions.next();
            SyntaxTreeNodeList<PartitionExpression> exprs = new SyntaxTreeNodeList<PartitionExpression>();
            // Leading columns reuse clones of the written expressions; the rest are filled from
            // the partition's stored values.
            for (int i = 0; i < tableTypeInfo.getPartitionsType().size(); ++i) {
              if (i < srcPart.size()) {
                exprs.add(TreeExt.clone(srcPart.get(i)));
              } else {
                ColumnType pType = tableTypeInfo.getPartitionsType().get(i);
                String key = pType.getName();
                Object value = partition.getPartitionSpec().get(key);
                // Stored partition values are strings; for other column types they are converted,
                // and a column with no converter is left out of the built spec.
                if (pType.getType() != PrimitiveTypes.STRING) {
                  TypeConverter converter = typeConversion.getConverter(PrimitiveTypes.STRING, pType.getType());
                  if (converter == null) {
                    continue;
                  }
                  value = converter.convert(value);
                }
                exprs.add(new PartitionExpression(treeBuilder.identifier(key),
                    value2Literal(srcPart.pt, value)));
              }
            }
            expanded.add(new PartitionWithLocation(srcPart.pt, exprs, null));
          }
        }
      }
    }
    TreeExt.setExpanded(t, new SyntaxTreeNodeList<PartitionWithLocation>(expanded));
    return null;
  }

  /**
   * Add and drop are handled apart: add keeps only full specs of partitions that do not exist yet,
   * drop expands specs into partitions that do exist.
   */
  @Override
  public Void visit(AlterTablePartition t, ConstantFoldingContext constantFoldingContext) {
    super.visit(t, constantFoldingContext);
    TableTypeInfo tableTypeInfo = tableTypeInfo(t.getTable());
    if (tableTypeInfo == null || !tableTypeInfo.isPartitioned()) {
      return null;
    }
    Table table = tableTypeInfo.table;
    // With no table metadata an add keeps every written spec unchecked.
    if (!t.isDrop()) {
      if (table == null) {
        TreeExt.setExpanded(t, t.getPartitionSpecs());
        return null;
      }

      SyntaxTreeNodeList<PartitionWithLocation> expanded = new SyntaxTreeNodeList<PartitionWithLocation>();
      for (PartitionWithLocation spec : t.getPartitionSpecs()) {
        // Specs that do not name every partition column are skipped for add.
        if (spec.getPartitionSpec().size() != tableTypeInfo.partitionsType.columnTypes.size()) {
          continue; // dynamic partition
        }
        PartitionSpec partitionSpec = toPartitionSpec(tableTypeInfo.getPartitionsType(), spec.getPartitionSpec());
        if (partitionSpec == null) {
          return null;
        }
        Partition partition = table.getPartition(partitionSpec);
        // An existing partition is an error unless IF NOT EXISTS was given; it is then dropped
        // from the list silently.
        if (partition != null && !t.isCheckExists()) {
          error(spec, "partition.exists", partitionSpec);
        } else if (partition == null){
          expanded.add(spec);
        }
      }
      TreeExt.setExpanded(t, expanded);
    } else {
      // ALTER TABLE DROP IF EXISTS PARTITION ... or ALTER TABLE DROP PARTITION ... IF EXISTS
      boolean silence = t.isCheckExists() || checkSetting("odps.sql.drop.ignorenonexistent", "true");
      // A failing drop target is logged only when neither IF EXISTS nor
      // odps.sql.drop.ignorenonexistent=true silences it.
      Set<PartitionWithLocation> expanded = new LinkedHashSet<PartitionWithLocation>();
      for (PartitionWithLocation spec : t.getPartitionSpecs()) {
        PartitionSpec partitionSpec = toPartitionSpec(tableTypeInfo.getPartitionsType(), spec.getPartitionSpec());
        if (partitionSpec == null) {
          continue; // dynamic partition?
        }

        if (table == null) {
          if (!silence) {
            error(spec, "partition.not.exists", spec);
          }
          continue;
        }

        // A full spec is dropped only if its partition exists.
        if (spec.getPartitionSpec().size() == tableTypeInfo.partitionsType.columnTypes.size()) {
          Partition partition = table.getPartition(partitionSpec);
          if (partition == null && !silence) {
            error(spec, "partition.not.exists", spec);
          }
          if (partition != null) {
            expanded.add(spec);
          }
        } else {
          // A partial spec expands to every matching partition; each becomes a full spec built
          // from the partition's own stored values.
          boolean exists = false;
          for (Partition partition : getPartitions(table, partitionSpec)) {
            PartitionSpec part = partition.getPartitionSpec();
            exists = true;
            // convert to full partition spec
            SyntaxTreeNodeList<PartitionExpression> exprs = new SyntaxTreeNodeList<PartitionExpression>();
            for (int i = 0; i < tableTypeInfo.getPartitionsType().size(); ++i) {
              ColumnType pType = tableTypeInfo.getPartitionsType().get(i);
              // Keys are lowercased here to match how getPartitions and toPartitionSpec store
              // keys.
              String key = pType.getName().toLowerCase();
              Object value = part.get(key);
              if (pType.getType() != PrimitiveTypes.STRING) {
                TypeConverter converter = typeConversion.getConverter(PrimitiveTypes.STRING, pType.getType());
                if (converter == null) {
                  continue;
                }
                value = converter.convert(value);
              }
              exprs.add(new PartitionExpression(treeBuilder.identifier(key), value2Literal(spec.pt, value)));
            }
            expanded.add(new PartitionWithLocation(spec.pt, exprs, null));
          }
          if (!exists) {
            if (!silence) {
              error(spec, "partition.not.exists", spec);
            }
          }
        }
      }
      TreeExt.setExpanded(t, new SyntaxTreeNodeList<PartitionWithLocation>(expanded));
    }
    return null;
  }

  /**
   * Splits the spec into a prefix, the given values up to the first unnamed partition column, and
   * a suffix, the given values after that gap. The prefix is pushed into the table lookup and the
   * suffix filters the results. Example: columns (a, b, c) and spec a=1, c=3 give prefix {a=1} and
   * suffix {c=3}.
   */
  public static Iterable<Partition> getPartitions(Table table, PartitionSpec partitionSpec) {
    PartitionSpec prefix = new PartitionSpec();
    PartitionSpec surfix = new PartitionSpec();
    // Becomes false at the first partition column missing from the spec and stays false.
    boolean isPrefix = true;
    for (Column column : table.getSchema().getPartitionColumns()) {
      String key = column.getName().toLowerCase();
      String value = partitionSpec.get(key);
      if (value != null) {
        if (isPrefix) {
          prefix.set(key, value);
        } else {
          surfix.set(key, value);
        }
      } else {
        isPrefix = false;
      }
    }
    // An empty prefix means reading every partition of the table.
    Iterable<Partition> partitions = prefix.isEmpty() ? table.getPartitions() : table.getPartitions(prefix);
    // Candidates must match every suffix value by string equality.
    return surfix.isEmpty() ? partitions : new PartitionIterable(partitions, candidate -> {
      for (String key : surfix.keys()) {
        PartitionSpec spec = candidate.getPartitionSpec();
        if (!spec.get(key).equals(surfix.get(key))) {
          return false;
        }
      }
      return true;
    });
  }

  /**
   * Every cell of a VALUES table must fold to a constant that is not an array or map; inside
   * CREATE VIEW the error is suppressed. Good cells are folded into literals per the mode.
   */
  @Override
  public Void visit(ValuesTable t, ConstantFoldingContext p) {
    super.visit(t, p);
    for (SyntaxTreeNodeList<Expression> row : t.getValues()) {
      for (Expression col : row) {
        Object value = value(col);
        Type type = type(col);
        if (value == NAC ||
            (type instanceof InstantiatedGenericType &&
             (type.getGenericTypeDefinition() instanceof BuiltInArrayTypeDefinition
              || type.getGenericTypeDefinition() instanceof BuiltInMapTypeDefinition))) {
          if (!isCreatingView) {
            error(col, "expect.const", type);
          }
        } else {
          fold(col, value);
        }
      }
    }

    return null;
  }

  /**
   * A WHERE that folds to TRUE is removed; FALSE, NUL and non-constant filters are kept.
   */
  @Override
  public Void visit(PreSelectClauses t, ConstantFoldingContext p) {
    super.visit(t, p);
    if (t.getWhere() != null) {
      Object filterValue = value(t.getWhere().getExpression());
      if (filterValue != NAC && filterValue != NUL && (Boolean) filterValue) { // always true, remove the filter
        t.setWhere(null);
      }
    }
    return null;
  }

  @Override
  public Void visit(Select t, ConstantFoldingContext p) {
    super.visit(t, p);
    // if all conditions are removed, remove select.pre
    if (t.getPreSelect() != null && t.getPreSelect().isEmpty()) {
      t.setPreSelect(null);
    }
    return null;
  }

  /**
   * Checks a static insert target partition against metadata: clustering and external storage
   * rules apply once the partition exists.
   */
  @Override
  public Void visit(InsertTableClause t, ConstantFoldingContext p) {
    hasInvalidPartitionValue = false;
    super.visit(t, p);
    // Skips metadata work when a partition value was already reported invalid or no partitions
    // were given.
    if (hasInvalidPartitionValue || t.getPartitions() == null || t.getPartitions().isEmpty()) {
      return null;
    }
    TableTypeInfo tableTypeInfo = tableTypeInfo(t.getTable());
    if (tableTypeInfo == null || !tableTypeInfo.isPartitioned()) {
      return null;
    }
    Table table = tableTypeInfo.table;
    if (table == null) {
      return null;
    }
    // all partition columns are specified
    PartitionSpec partitionSpec = toPartitionSpec(tableTypeInfo.getPartitionsType(), t.getPartitions());
    if (partitionSpec == null) {
      return null;
    }
    Partition partition = table.getPartition(partitionSpec);
    if (partition == null) {
      return null;
    }

    // Marks the written spec as naming an existing partition.
    TreeExt.setExists(t.getPartitions(), true);
    // INSERT INTO an existing range clustered partition is always rejected; a hash clustered one
    // only unless odps.sql.cluster.hash.insert.into is true. OVERWRITE skips both checks.
    if (!t.isOverwrite()) {
      StorageDescriptor sd = partition.getStorageDescriptor();
      if (sd != null) {
        String bucketType = sd.getParameters() == null ? null
                                                       : sd.getParameters().get("odps.cluster.type");
        if (bucketType != null && bucketType.equals("range")) {
          error(t.getPartitions(), "insert.into.range.clustered.partition", partitionSpec, t.getTable().toString());
        } else if (bucketType != null
                   && bucketType.equals("hash")
                   && !Boolean.parseBoolean(context.getCompileCommand().getProperty("odps.sql.cluster.hash.insert.into"))) {
          error(t.getPartitions(), "insert.into.hash.clustered.partition", partitionSpec, t.getTable().toString());
        }
      }
    }

    // Partitions whose parameters mark them as exstore cannot be written.
    Map<String, String> parameters = partition.getParameters();
    if (parameters == null)
      return null;
    String isExstore = partition.getParameters().get("is_exstore");
    if ("true".equals(isExstore)) {
      error(t.getPartitions(), "insert.exstore.partition", t.getPartitions().toString());
    }
    
    return null;
  }

  /**
   * Returns null when any entry is dynamic or has no computed value. As a side effect, the given
   * list is sorted into the table's partition column order using lowercase names.
   */
  private PartitionSpec toPartitionSpec(List<ColumnType> partitionTypes,
                                        SyntaxTreeNodeList<PartitionExpression> partitions) {
    Map<String, Integer> index = new HashMap<String, Integer>();
    for (int i = 0; i < partitionTypes.size(); ++i) {
      index.put(partitionTypes.get(i).getName().toLowerCase(), i);
    }
    // Sorting in place makes later code that pairs list positions with partition columns line up
    // with the table order.
    partitions.sort(Comparator.comparing((PartitionExpression expr) -> index.get(expr.getName()
        .name().toLowerCase())));
    PartitionSpec partitionSpec = new PartitionSpec();
    for (PartitionExpression partExp: partitions) {
      if (partExp.getValue() == null) {
        return null; // dynamic partition: only partial partition is specified
      }
      Object value = value(partExp.getValue());
      if (value == null) {
        return null; // cannot evaluate constant expression for partition
      }
      // String values go in unchanged; other values use the value expression's source text when
      // the name node carries text, so a number keeps the digits as written, and otherwise fall
      // back to toString.
      if (value instanceof String) {
        partitionSpec.set(partExp.getName().name().toLowerCase(), (String) value);
      } else {
        if (partExp.getName().pt.text() != null) { // use the value's source text
          partitionSpec.set(partExp.getName().name().toLowerCase(), partExp.getValue().pt.text());
        } else {
          partitionSpec.set(partExp.getName().name().toLowerCase(), value.toString());
        }
      }
    }
    return partitionSpec;
  }

  /**
   * After children are folded, trailing dynamic partitions fed by constant select columns become
   * static, and any still dynamic partition is rejected for a range clustered table.
   */
  @Override
  public Void visit(InsertTable t, ConstantFoldingContext p) {
    super.visit(t, p);
    if (t.getInsert().getPartitions() != null) {
      convertDynamicPartitionToStatic(t);
      for (PartitionExpression partition : t.getInsert().getPartitions()) {
        if (partition.getValue() != null) {
          continue;
        }
        TableTypeInfo tableTypeInfo = tableTypeInfo(t.getInsert().getTable());
        if (tableTypeInfo != null && tableTypeInfo.table != null) {
          StorageDescriptor sd = tableTypeInfo.table.getStorageDescriptor();
          if (sd != null && sd.getParameters() != null) {
            String bucketType = sd.getParameters().get("odps.cluster.type");
            if (bucketType != null && bucketType.equals("range")) {
              error(t.getInsert().getPartitions(), "insert.clustered.partition.dynamic");
            }
          }
        }
      }
    }
    // With legacy types, a BIGINT partition literal is rebuilt as a string literal of its source
    // text, keeping its tags, type STRING and value as that text.
    if (t.getInsert().getPartitions() != null && context.usingLegacyTypes()) {
      // with legacy types, bigint partition literals are converted to string literals
      for (PartitionExpression partition : t.getInsert().getPartitions()) {
        Expression value = partition.getValue();
        if (partition.getValue() != null && type(value) == PrimitiveTypes.BIGINT) {
          BigintLiteral oldValue = (BigintLiteral)value;
          value = new StringLiteral(value.parseTreeInfo(), value.parseTreeInfo().text());
          value.setTags(oldValue.getTags());
          TreeExt.setType(value, PrimitiveTypes.STRING);
          TreeExt.setValue(value, oldValue.value == null ? null : oldValue.parseTreeInfo().text());
          partition.setValue(value);
        }
      }
    }
    return null;
  }

  /**
   * Only applies to a SELECT source whose columns are all expression columns. Dynamic partitions
   * are the ones after the leading run of static ones, and they pair with the same number of
   * trailing select columns. Each constant column fills its partition with a literal and is
   * removed from the select; the first non-constant column stops the process so remaining dynamic
   * partitions stay trailing.
   */
  private void convertDynamicPartitionToStatic(InsertTable t) {
    if (!(t.getDataSource() instanceof Select)) {
      return;
    }

    // Starts as the total partition count and is reduced by the leading static ones below.
    // Example: partitions (ds='x', hr) give 2 then 1.
    int numOfDynamicPartitions =
        t.getInsert().getPartitions() == null ? 0 : t.getInsert().getPartitions().size();
    if (numOfDynamicPartitions == 0) {
      return;
    }

    ListIterator<PartitionExpression> partitionIt = t.getInsert().getPartitions().listIterator();
    // The loop stops at the first partition without a value, so static partitions after it still
    // count as dynamic.
    while (partitionIt.hasNext() && partitionIt.next().getValue() != null) {
      --numOfDynamicPartitions;
    }
    if (numOfDynamicPartitions == 0) {
      return;
    }

    SyntaxTreeNodeList<ColumnSpec> columns = ((Select) t.getDataSource()).getSelect().getColumns();
    for (ColumnSpec column : columns) {
      if (!(column instanceof ExpressionColumnSpec)) {
        return;
      }
    }

    Map<ColumnVariableFactor, Expression> replacedCols = new HashMap<ColumnVariableFactor, Expression>();

    // Both iterators start at the first dynamic position so column i of the tail pairs with
    // dynamic partition i.
    ListIterator<ColumnSpec> colIt =
        columns.listIterator(columns.size() - numOfDynamicPartitions);
    partitionIt = t.getInsert().getPartitions()
        .listIterator(t.getInsert().getPartitions().size() - numOfDynamicPartitions);

    while (partitionIt.hasNext()) {
      PartitionExpression partition = partitionIt.next();
      ExpressionColumnSpec colSpec = (ExpressionColumnSpec) colIt.next();

      Expression colExp = colSpec.getExpression();

      Object colValue = value(colExp);

      // Stops at the first non-constant or null column; later dynamic partitions keep their
      // columns.
      if (colValue == NAC || colValue == NUL) {
        break;
      }

      // Converted values still have to pass the partition value pattern.
      checkPartitionValue(colExp);

      Expression literal = value2Literal(colExp.pt, colValue);
      partition.setValue(literal);

      // Aliased columns are remembered so clauses after the select that refer to the alias get the
      // literal instead of a now removed column.
      if (colSpec.getAlias() != null) {
        ColumnVariableFactor replacedColRef =
            treeBuilder.colRef(colSpec.getAlias(), type(colSpec));
        replacedCols.put(replacedColRef, literal);
      }

      TreeExt.setType(partition.getValue(), type(colExp));

      // remove the column
      colIt.remove();
    }

    // Example: SELECT a, 3 AS h ... ORDER BY h into partition hr gives hr=3 and rewrites h in the
    // post-select clauses to 3; matching uses ColumnVariableFactor equality.
    if (!replacedCols.isEmpty()) {
      PostSelectClauses postSelect = ((Select) t.getDataSource()).getPostSelect();
      if (postSelect != null) {
        postSelect.accept(new TreeNoSubQueryScanner<Void, Void>() {
          @Override
          public Void visit(ColumnVariableFactor t, Void v) {
            super.visit(t, v);
            Expression subst = replacedCols.get(t);
            if (subst != null) {
              t.replaceBy(subst);
            }
            return null;
          }
        }, null);
      }
    }
  }

  /**
   * The insert targets are checked only after all children, including their partition conversions,
   * are folded.
   */
  @Override
  public Void visit(MultiInsertStatement t, ConstantFoldingContext p) {
    super.visit(t, p);
    new InsertTargetChecker(logger).check(t);
    return null;
  }

  /**
   * Both operands are already scanned, so both carry values. AND folds to FALSE when either side
   * is FALSE and OR to TRUE when either side is TRUE, even if the other side is not constant.
   * Every other operator except EQUAL_NS folds to NUL when either side is NUL. Example: col AND
   * FALSE gives FALSE; 1 + NULL gives NUL.
   */
  @Override
  public Void visit(BinaryExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    Object lhsValue = value(t.getLHS());
    Object rhsValue = value(t.getRHS());
    assert lhsValue != null && rhsValue != null;
    if (t.getOperator().type() == OperatorType.AND) {
      if (lhsValue == Boolean.FALSE || rhsValue == Boolean.FALSE) {
        fold(t, Boolean.FALSE);
        return null;
      }
    } else if (t.getOperator().type() == OperatorType.OR) {
      if (lhsValue == Boolean.TRUE || rhsValue == Boolean.TRUE) {
        fold(t, Boolean.TRUE);
        return null;
      }
    } else if (t.getOperator().type() != OperatorType.EQUAL_NS) {
      if (lhsValue == NUL || rhsValue == NUL) {
        fold(t, NUL);
        return null;
      }
    }

    // Stays NAC when folding is disallowed, an operand is NAC, or the invocation throws.
    Object resultValue = NAC;

    if (allowBinaryFolding(t) && lhsValue != NAC && rhsValue != NAC) {
      try {
        resultValue = invoke(TreeExt.sig(t), t.getLHS(), t.getRHS());
      } catch (RuntimeException e) {
        // The error is logged and resultValue keeps NAC, so the expression is left as is.
        error(t.getOperator(), "function.runtime.error", t.getOperator().type.getText(), getExceptionMessage(e, verify));
      }
    } else {
      resultValue = NAC;
    }

    fold(t, resultValue);
    return null;
  }

  /**
   * Verify mode yields the full stack trace text; otherwise only the exception message, which may
   * be null.
   */
  private static String getExceptionMessage(Throwable t, boolean verify) {
    String ret;
    if (verify) {
      StringWriter buf = new StringWriter();
      PrintWriter sw = new PrintWriter(buf);
      try {
        t.printStackTrace(sw);
      } finally {
        sw.close();
      }
      ret = buf.toString();
    } else {
      ret = t.getMessage();
    }
    return ret;
  }

  /**
   * MOST allows every operator. Other modes refuse LIKE and RLIKE forms and any operand of decimal
   * or temporal type.
   */
  boolean allowBinaryFolding(BinaryExpression exp) {
    if (mode == FoldingMode.MOST) {
      return true;
    }
    switch (exp.getOperator().type) {
    case LIKE:
    case NOT_LIKE:
    case RLIKE:
    case NOT_RLIKE:
      return false;
    default:
      Type lhsType = type(exp.getLHS());
      Type rhsType = type(exp.getRHS());
      if (lhsType instanceof DecimalType || rhsType instanceof DecimalType) {
        return false;
      }

      if (lhsType instanceof TemporalType || rhsType instanceof TemporalType) {
        return false;
      }

      break;
    }

    return true;
  }

  /**
   * A constant operand is evaluated through the operator's resolved signature; a runtime failure
   * is logged instead of thrown.
   */
  @Override
  public Void visit(UnaryExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    Object value = value(t.getExpression());
    if (value != NAC) {
      try {
        value = invoke(TreeExt.sig(t), t.getExpression());
      } catch (RuntimeException e) {
        error(t.getOperator(), "function.runtime.error", t.getOperator().type.getText(), getExceptionMessage(e, verify));
      }
    }
    fold(t, value);
    return null;
  }

  /**
   * EXISTS, scalar subqueries and field accesses depend on data and are always NAC.
   */
  @Override
  public Void visit(ExistsExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    fold(t, NAC);
    return null;
  }

  @Override
  public Void visit(ScalarSubQuery t, ConstantFoldingContext p) {
    super.visit(t, p);
    fold(t, NAC);
    return null;
  }

  @Override
  public Void visit(FieldExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    fold(t, NAC);
    return null;
  }

  /**
   * Folds a call through its resolved signature. Calls without a signature, failing argument
   * checks or non-scalar targets become NAC. SQL functions are folded by scanning their
   * definition. Other scalar functions are invoked either when forced and not running the local
   * optimizer, or when the mode is not LEAST, the function is deterministic and built in, and MOST
   * or ExecutorUtils allows it. The context argument, when not null, supplies the receiver of an
   * instance method.
   */
  public void invokeFunctionCall(FunctionCall t, Expression context, ConstantFoldingContext p) {
    ResolvedFunctionSignature sig = TreeExt.sig(t);
    if (sig == null) {
      TreeExt.setValue(t, NAC);
      return;
    }
    Function fun = sig.getTarget();

    // Argument values that break a function's constraints stop folding here rather than raising a
    // failure during invocation.
    if (!checkParameterValues(t)) {
      TreeExt.setValue(t, NAC);
      return;
    }

    if (!(fun instanceof ScalarFunction)) {
      TreeExt.setValue(t, NAC);
      return;
    }

    // A SQL function with a definition is folded by evaluating its body against the argument
    // values.
    FunctionDefinition def = TreeExt.def(t);
    if (def != null && fun instanceof SqlFunction) {
      foldSqlFunction(t, def, p);
      TreeExt.setValue(t, NAC);
      return;
    }

    ScalarFunction scalarFun = (ScalarFunction) fun;
    boolean forceFolding = forceFolding(scalarFun);

    // && binds before ||, so a forced function folds whenever the optimizer is not local,
    // regardless of mode.
    if (forceFolding && !this.isLocalOptimizer
        || mode != FoldingMode.LEAST && scalarFun.isDeterministic() && scalarFun.isBuiltIn()
        && (mode == FoldingMode.MOST || ExecutorUtils.isEnabled(fun.getName(), isHiveCompatible))) {
      boolean hasNAC = false;
      Object[] params = new Object[t.getArguments().size()];
      for (int i = 0; i < params.length; i++) {
        Object paramValue = value(t.getArguments().get(i));
        if (paramValue == NAC) {
          // For forced functions a non-constant argument is passed as null instead of stopping the
          // fold.
          if (forceFolding) {
            paramValue = NUL;
          } else {
            hasNAC = true;
            break;
          }
        }
        // Functions receive NUL as a Java null.
        if (paramValue == NUL) {
          paramValue = null;
        }
        params[i] = paramValue;
      }
      if (hasNAC) {
        TreeExt.setValue(t, NAC);
        return;
      }
      // An instance call folds only when its receiver is a known constant; a NUL receiver logs a
      // NullPointerException error.
      if (context != null) {
        Object value = value(context);
        if (value == NAC) {
          TreeExt.setValue(t, NAC);
          return;
        }
        if (value == NUL) {
          error(t, "function.runtime.error", t.getName(), "NullPointerException");
          TreeExt.setValue(t, NAC);
          return;
        }
        ((InstanceMethodResolvedFunctionSignature)sig).setInstance(value);
      }
      try {
        Object ret = scalarFun.invoke(sig, params);
        // Forced results are always rewritten into literals. Other results are rewritten only in
        // MOST and otherwise only recorded as values, so in ENABLED mode a function call stays in
        // the tree with a known value.
        if (forceFolding) {
          fold(t, ret, FoldingMode.MOST);
        } else {
          fold(t, ret, mode == FoldingMode.MOST ? mode : FoldingMode.VALUE);
        }
        return;
      } catch (IllegalArgumentException ie) {
        // Argument errors are always logged; other runtime errors are logged only for forced
        // functions and otherwise silently leave the call as NAC.
        error(t, "function.runtime.error", t.getName(), getExceptionMessage(ie, verify));
      } catch (RuntimeException re) {
        if (forceFolding) {
          // A MaxPtJniException outside the "Service" compiler run mode carries a partition spec
          // that becomes the call's value.
          if ((re instanceof MaxPtJniException) && !Objects.equals(this.context.getCompileCommand().getProperty("odps.compiler.runmode"), "Service")) {
            fold(t, ((MaxPtJniException) re).getPartSpec());
            return;
          }
          error(t, "function.runtime.error", t.getName(), getExceptionMessage(re, verify));
        }
      }
    }
    // Reached on every path that did not return a folded result.
    TreeExt.setValue(t, NAC);
  }

  @Override
  public Void visit(FunctionCall t, ConstantFoldingContext p) {
    super.visit(t, p);
    invokeFunctionCall(t, null, p);
    return null;
  }

  /**
   * A UDT method call passes its receiver expression so the invocation can bind the instance.
   */
  @Override
  public Void visit(UdtMethodCall t, ConstantFoldingContext p) {
    super.visit(t, p);
    invokeFunctionCall(t, t.getContext(), p);
    return null;
  }

  @Override
  public Void visit(NewExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    invokeFunctionCall(t, null, p);
    return null;
  }

  /**
   * A column default must fold to a constant. NUL removes the default; another constant of a
   * different type is converted to the column type when assignable and foldable, otherwise its
   * type must match exactly.
   */
  @Override
  public Void visit(NameType t, ConstantFoldingContext constantFoldingContext) {
    super.visit(t, constantFoldingContext);
    if (t.getDefaultValue() == null) {
      return null;
    }

    Object value = value(t.getDefaultValue().getValue());

    if (value == null || value == NAC) {
      error(t.getDefaultValue(), "default.value.not.constant", t.getDefaultValue().getValue());
    } else if (value == NUL) {
      // default value is null which means do not specify default value.
      t.setDefaultValue(null);
    } else {
      // Example: a BIGINT constant default on an INT column is converted and replaced by an INT
      // literal when canAssignTo allows it and the cast is foldable.
      Type required = type(t.getType());
      Type defaultType = type(t.getDefaultValue().getValue());
      if (required != defaultType && typeConversion.canAssignTo(defaultType, required)
          && isFoldableCast(t.getDefaultValue().getValue(), defaultType, required)) {
        try {
          value = typeConversion.getConverter(defaultType, required).convert(value);
          if (value != null) {
            Expression newLiteral = value2Literal(t.getDefaultValue().pt, value);
            setType(newLiteral, required);
            t.getDefaultValue().getValue().replaceBy(newLiteral);
            defaultType = required;
          }
        } catch(RuntimeException re) {
          // add error below
        }
      }
      // strict type match
      if (required != defaultType) {
        error(t.getDefaultValue(), "default.value.type.not.match", defaultType, required);
      }
    }
    return null;
  }

  /**
   * A UDT type name has no constant value of its own and is marked NUL.
   */
  @Override
  public Void visit(UdtTypeNameRef udtTypeNameRef,
                    ConstantFoldingContext constantFoldingContext) {
    super.visit(udtTypeNameRef, constantFoldingContext);
    TreeExt.setValue(udtTypeNameRef, NUL);
    return null;
  }

  /**
   * Only Java method functions can request forced folding.
   */
  static boolean forceFolding(ScalarFunction fun) {
    return fun instanceof JavaMethodScalarFunction &&
           ((JavaMethodScalarFunction)fun).forceFold();
  }

  /**
   * Runs the definition body with a copy of the caller's context. Constant argument values are
   * stored on the parameter variable nodes, where visit(FunctionDefinition) reads them into the
   * context. Table typed arguments are never bound. If the return variable ends with a value, the
   * call is folded to it.
   */
  void foldSqlFunction(FunctionCall t, FunctionDefinition def, ConstantFoldingContext ctx) {

    ConstantFoldingContext context = new ConstantFoldingContext(ctx);
    SymbolTable symbols = symbols(def);

    if (t.getArguments() != null) {
      for (int i = 0; i < t.getArguments().size(); i++) {
        Expression arg = t.getArguments().get(i);
        Type argType = type(arg);
        if (argType instanceof TableType) {
          // do nothing
        } else {
          Object value = value(arg);
          if (value != NAC) {
            // Non-constant arguments leave the parameter without a value, which
            // visit(FunctionDefinition) turns into NAC.
            TreeExt.setValue(def.getParameters().get(i).getVariable(), value);
          }
        }
      }
    }

    scan(def, context);

    if (symbols != null) {
      // Reads the return variable from the body's own context, not from the caller's.
      Object value = context.getValue(symbols.get(def.getReturnVariable().name));
      if (value != null) {
        fold(t, value);
      }
    }
  }

  /**
   * Window calls still get their argument constraints checked, though their value is always NAC.
   */
  @Override
  public Void visit(WindowFunctionCall t, ConstantFoldingContext p) {
    super.visit(t, p);
    checkParameterValues(t);
    TreeExt.setValue(t, NAC);
    return null;
  }

  /**
   * A VALUED boundary must fold to a constant in 0 to MAX_WINDOW_BOUNDARY; a NUL or NAC bound is
   * allowed only when expectConstant accepts it.
   */
  @Override
  public Void visit(WindowingBoundary t, ConstantFoldingContext p) {
    super.visit(t, p);
    if (t.getBoundaryType() != WindowingBoundary.BoundaryType.VALUED) {
      return null;
    }

    Object value = value(t.valueExp);
    if (value == NAC || value == NUL) {
      if (!expectConstant(t.valueExp)) {
        error(t.valueExp, "expect.const", PrimitiveTypes.BIGINT);
      }
      return null;
    }
    // Stored back as a Long so later readers get one numeric type. Example: an INT 5 becomes 5L.
    Long boundary = ((Number) value).longValue();
    if (boundary < 0 || boundary > OdpsCaps.MAX_WINDOW_BOUNDARY) {
      error(t.valueExp, "window.boundary.range", 0, OdpsCaps.MAX_WINDOW_BOUNDARY, boundary);
    }
    TreeExt.setValue(t.valueExp, boundary);
    return null;
  }

  /**
   * Only inside CREATE VIEW: an expression counts as a constant still to come when it uses
   * variables but no column, so a missing value is not an error yet.
   */
  private boolean expectConstant(Expression ast) {
    if (!isCreatingView) {
      return false;
    }
    // One-element arrays let the anonymous scanner set flags the enclosing method reads.
    final boolean[] hasParamRef = {false};
    final boolean[] hasColRef = {false};
    ast.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void aVoid) {
        hasColRef[0] = true;
        return null;
      }

      @Override
      public Void visit(VariableFactor t, Void aVoid) {
        hasParamRef[0] = true;
        return null;
      }

      // Once a column is found, scanning stops descending, since the answer is already false.
      @Override
      protected Void scan(SyntaxTreeNode t, Void aVoid) {
        if (hasColRef[0]) {
          return null;
        }
        return super.scan(t, aVoid);
      }
    }, null);
    return !hasColRef[0] && hasParamRef[0];
  }

  /**
   * Resolves the target again with argument info that includes constant values, then counts the
   * reported problems. A non-fatal constraint violation is discounted when the argument's value
   * passes the constraint or when not in strict mode. Argument value errors are logged in strict
   * mode and stay counted. Any other resolve error is rethrown. Returns true only when no counted
   * problem remains.
   */
  boolean checkParameterValues(FunctionCall t) {
    ResolvedFunctionSignature sig = TreeExt.sig(t);
    Function fun = sig.getTarget();

    List<FunctionResolveException> resolveErrors = new ArrayList<FunctionResolveException>();
    // Problems are collected into resolveErrors instead of being thrown.
    fun.resolve(createArgumentsInfo(t.getArguments(), t.star, t.distinct), resolveErrors);

    int errorCnt = resolveErrors.size();

    for (FunctionResolveException e : resolveErrors) {
      if (e instanceof FunctionArgumentConstraintViolationException) {
        FunctionArgumentConstraintViolationException valueException =
            (FunctionArgumentConstraintViolationException) e;
        // Fatal violations skip every discount and remain counted.
        if (valueException.isFatal()) {
          continue;
        }

        FunctionParameterInfo parameterInfo = valueException.getParameterInfo();
        FunctionArgumentInfo argumentInfo = valueException.getArgumentInfo();
        // The argument's folded value is looked up only when the reported index is in range.
        Object value = valueException.getArgumentIndex() < t.getArguments().size()
                       ? value(t.getArguments().get(valueException.getArgumentIndex())) : null;
        // Example: a non-fatal violation whose argument folds to a value that the constraint
        // accepts is discounted and the call can still fold.
        if (value != null) {
          FunctionArgumentInfo arg = new SimpleFunctionArgumentInfo(argumentInfo.getType(), true,
              value);
          boolean valid = valueException.getConstraint()
              .test(parameterInfo, parameterInfo.getType(), arg, typeConversion);
          if (valid) {
            --errorCnt;
            continue;
          }
        }

        if (!functionStrictMode) {
          // Non-strict mode: When argument do not strict match parameter, regard the parameter
          // argument to be valid
          --errorCnt;
          continue;
        }

        // Strict mode with a failing value: logged with a one-based argument position, and the
        // error stays counted.
        FunctionParameterConstraint constraint = valueException.getConstraint();
        List<Expression> arguments = t.getArguments();
        int argIndex = valueException.getArgumentIndex();
        error(arguments.get(argIndex), "function.param.value.constraint", argIndex + 1, t.getName(),
            constraint.getName());
        continue;
      } else if (e instanceof FunctionArgumentValueException) {
        FunctionArgumentValueException valueException =
            (FunctionArgumentValueException) e;
        int argumentIndex = valueException.getArgumentIndex();
        List<Expression> arguments = t.getArguments();
        // Value errors keep the count in both modes, so the call is never folded, but only strict
        // mode reports them.
        if (functionStrictMode) {
          error(arguments.get(argumentIndex), "function.param.value",
              valueException.getActualValue(),
              argumentIndex + 1, t.getName(),
              valueException.getValueExpectation());
        } else {
          // non-strict mode: we do not check the value of parameters.
        }
        continue;
      }

      // Any other resolve error is not a value problem and is propagated to the caller.
      throw e;
    }

    return errorCnt == 0;

  }

  /**
   * Builds argument info from folded values: NAC means no value, while NUL means a known null.
   * Example: a NULL literal gives hasValue true with value null; a column gives hasValue false
   * with value null.
   */
  static FunctionArgumentsInfo createArgumentsInfo(List<Expression> params, boolean isStar, boolean isDistinct) {
    List<FunctionArgumentInfo> arguments = new ArrayList<FunctionArgumentInfo>();
    if (params != null) {
      for (Expression param : params) {
        TreeExt.type(param);
        Object value = value(param);
        boolean hasValue = value != NAC;
        if (value == NAC || value == NUL) {
          value = null;
        }
        SimpleFunctionArgumentInfo argument = new SimpleFunctionArgumentInfo(type(param), hasValue,
            value);
        arguments.add(argument);
      }
    }
    return new SimpleFunctionArgumentsInfo(arguments, isDistinct, isStar);
  }

  /**
   * LIMIT and OFFSET, when present, must fold to constants in 0 to Integer.MAX_VALUE.
   */
  @Override
  public Void visit(LimitClause t, ConstantFoldingContext p) {
    super.visit(t, p);
    checkLimitValue(t.getLimit());
    checkLimitValue(t.getOffset());
    return null;
  }

  private void checkLimitValue(Expression ast) {
    if (ast == null) {
      return;
    }
    Object value = value(ast);
    if (value == NAC || value == NUL) {
      if (!expectConstant(ast)) {
        error(ast, "expect.const", PrimitiveTypes.BIGINT);
      }
      return;
    }
    // Only a too-large limit falls through to the second check. Example: -1 is reported as below
    // 0; 3000000000 exceeds Integer.MAX_VALUE.
    long limit = ((Number) value).longValue();
    if (limit < 0) {
      error(ast, "expect.ge.0", limit);
      return;
    } else if (limit > Integer.MAX_VALUE) {
      error(ast, "expect.lt.max", limit);
    }
  }

  /**
   * Folds only when the operand is constant; the result is true exactly when nullness matches the
   * IS or IS NOT form.
   */
  @Override
  public Void visit(IsNull t, ConstantFoldingContext p) {
    super.visit(t, p);
    Object v = value(t.getExpression());
    if (v != NAC) {
      // Example: NULL IS NULL gives true == true, so true; 5 IS NOT NULL gives false == false, so
      // true.
      v = ((v == NUL) == !t.isNot());
    }
    fold(t, v);
    return null;
  }

  /**
   * Folds a CASE in two steps. Branches that can never match are removed first; if none remain,
   * the else result takes over. The rest are rewritten into a CASE or WHEN function call over
   * clones of their parts, that call is evaluated and its value folds the CASE.
   */
  @Override
  public Void visit(CaseWhen t, ConstantFoldingContext p) {
    super.visit(t, p);
    int numOfBranches = t.getConditions().size();

    Object result = null;

    // firstly, if the value expression is null, no branch can match
    if (t.getValueExp() != null) {
      // A NUL subject equals nothing, so only the else result can apply.
      Object value = value(t.getValueExp());
      if (value == NUL) {
        foldAsElse(t);
        return null;
      }
    }

    // we first eliminate branches whose condition expression is constant
    SyntaxTreeNodeList<Expression> conditions = null;
    SyntaxTreeNodeList<Expression> results = null;
    // Null here marks the searched form, with no subject expression.
    Object value = t.getValueExp() == null ? null : value(t.getValueExp());

    // The new lists are created lazily at the first prunable branch, copying the branches kept
    // before it. Example: WHEN FALSE THEN 1 WHEN x>0 THEN 2 keeps only x>0 and 2.
    for (int i = 0; i < numOfBranches; ++i) {
      Object c = value(t.getConditions().get(i));
      boolean prunable = false;
      if (c == NUL) {
        prunable = true;
      } else if (value == null) {
        // In the searched form only a literal FALSE condition can be pruned; NAC and TRUE stay.
        if (c instanceof Boolean && !(Boolean) c) {
          prunable = true;
        }
      } else if (value != NAC) {
        // CASE value {WHEN expr THEN result}
        // --> CASE {WHEN value = expr THEN result}
        Expression eqExp =
            treeBuilder.eq(t.getValueExp(), t.getConditions().get(i));
        // The equality is folded like any other expression, so only a constant FALSE comparison
        // prunes the branch.
        scan(eqExp, p);
        Object isEqual = value(eqExp);
        if (isEqual instanceof Boolean && !(Boolean) isEqual) {
          prunable = true;
        }
      }

      if (prunable) {
        if (conditions == null) {
          conditions = new SyntaxTreeNodeList<Expression>(t.getConditions().subList(0, i));
          results = new SyntaxTreeNodeList<Expression>(t.getResults().subList(0, i));
        }
      } else if (conditions != null) {
        conditions.add(t.getConditions().get(i));
        results.add(t.getResults().get(i));
      }
    }

    // Null means nothing was pruned and the original lists stay.
    if (conditions != null) {
      if (conditions.isEmpty()) {
        foldAsElse(t);
        return null;
      }

      t.setConditions(conditions);
      t.setResults(results);
    }

    numOfBranches = t.getConditions().size();

    SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<Expression>();

    // CASE is used when there is a subject and WHEN when there is not; the subject goes first
    // among the arguments.
    String funName;
    if (t.getValueExp() != null) {
      funName = "CASE";
      args.add(TreeExt.clone(t.getValueExp()));
    } else {
      funName = "WHEN";
    }

    for (int i = 0; i < numOfBranches; ++i) {
      args.add(TreeExt.clone(t.getConditions().get(i)));
      args.add(TreeExt.clone(t.getResults().get(i)));
    }

    if (t.getElseResult() != null) {
      args.add(TreeExt.clone(t.getElseResult()));
    } else {
      // A missing else becomes a typed NULL argument, so the built call always ends with an else
      // value.
      Null nul = treeBuilder.nul(t.pt, type(t));
      scan(nul, p);
      args.add(nul);
    }

    FunctionCall funCall = treeBuilder.functionCall(
        treeBuilder.qName(treeBuilder.identifier(t.pt, funName)),
        args,
        FunctionCategory.SCALAR, true);
    // Copies the built call's signature onto the CASE node.
    setSig(t, sig(funCall));

    // Folds through invokeFunctionCall, so the usual determinism, mode and argument checks apply
    // to the built call.
    invokeFunctionCall(funCall, null, p);

    result = value(funCall);

    fold(t, result);

    return null;
  }

  /**
   * The else result is always chosen. A constant is recorded as a value in VALUE and LEAST;
   * otherwise, and always in MOST and ENABLED, the CASE node is replaced by the else expression
   * itself. No else means the CASE is NUL.
   */
  private void foldAsElse(CaseWhen t) {
    if (t.getElseResult() != null) {
      // the else result will always be selected
      Object result = value(t.getElseResult());
      if (result != NAC && this.mode.ordinal() > FoldingMode.ENABLED.ordinal()) {
        fold(t, result);
      } else {
        t.replaceBy(t.getElseResult());
      }
    } else {
      fold(t, NUL);
    }
  }

  /**
   * Operand NUL or same-typed operand passes its value through; NAC stays NAC. Otherwise the
   * cast's own converter runs, but outside MOST only for foldable casts. Conversion failures leave
   * the cast as NAC, with an error only in MOST.
   */
  @Override
  public Void visit(CastFunction t, ConstantFoldingContext p) {
    super.visit(t, p);

    Object srcValue = value(t.getExpression());

    // An operand with no value at all marks the cast NUL without rewriting it.
    if (srcValue == null) {
      TreeExt.setValue(t, NUL);
      return null;
    } else if (srcValue == NUL) {
      fold(t, srcValue);
      return null;
    }

    Type srcType = type(t.getExpression());
    Type targetType = type(t.getTypeDeclaration());

    // Type equality follows typeConversion, not reference identity.
    boolean sameType = typeConversion.equalsTo(srcType, targetType);

    if (sameType) {
      fold(t, srcValue);
      return null;
    } else if (srcValue == NAC) {
      fold(t, NAC);
      return null;
    }

    // A converter was attached to the cast earlier; it is required past this point.
    TypeConverter converter = TreeExt.converter(t);
    assert converter != null;

    Object result = null;
    try {
      result = mode != FoldingMode.MOST && !isFoldableCast(t) ?
               NAC : converter.convert(srcValue);
    } catch (UnsupportedOperationException ignore) {
      result = NAC;
    } catch (RuntimeException e) {
      // A null result from the converter is stored as NUL below.
      result = NAC;
      if (mode == FoldingMode.MOST) {
        // only constant folding enforces a strict cast type conversion check
        error(t, "illegal.cast", t, e.getMessage());
      }
    }
    if (result == null) {
      result = NUL;
    }
    fold(t, result);
    return null;
  }

  /**
   * Checks the cast against the source position of its operand before applying the type rules.
   */
  boolean isFoldableCast(CastFunction t) {
    Expression src = t.getExpression();
    if (t.pt != t.getExpression().pt) {
      // casts sharing no source position with their operand are not folded
      return false;
    }
    Type targetType = type(t.getTypeDeclaration());
    Type srcType = type(src);
    return isFoldableCast(src, srcType, targetType);
  }

  /**
   * Rejects a missing or error source type, decimal, temporal and UDT types on either side. The
   * one exception: in Hive compatible mode a STRING literal cast to a temporal type may fold.
   * Example: CAST('x' AS DATE) may fold there, but a STRING column cast the same way does not.
   */
  private boolean isFoldableCast(Expression src, Type srcType, Type targetType) {
    if (srcType == null || srcType == ErrorType.Err) {
      return false;
    }
    // fixme decimal semantic
    if (srcType instanceof DecimalType || targetType instanceof DecimalType) {
      return false;
    }
    if (context.isHiveCompatible() && targetType instanceof TemporalType && src instanceof Literal &&
        srcType == StringType.STRING) {
      // in hive compatible mode, a string literal cast to a temporal type can be folded
      return true;
    }
    // fixme temporal semantic
    if (srcType instanceof TemporalType || targetType instanceof TemporalType) {
      return false;
    }
    if (srcType.isUdtType() || targetType.isUdtType()) {
      return false;
    }
    return true;
  }

  /**
   * The subject decides first: NUL folds to NUL and NAC to NAC. A single-item list whose item is
   * NUL records NUL without rewriting. Any non-constant item keeps the whole expression NAC.
   * Otherwise an IN call is built only to obtain a signature, which is stored on the node and
   * invoked on the original operands.
   */
  @Override
  public Void visit(InExpression t, ConstantFoldingContext p) {
    super.visit(t, p);
    Object value = value(t.getValue());

    if (value == NUL) {
      fold(t, NUL);
      return null;
    } else if (value == NAC) {
      fold(t, NAC);
      return null;
    } else if (t.getValueList().size() == 1 && value(t.getValueList().get(0)) == NUL) {
      // v in (null) is null
      TreeExt.setValue(t, NUL);
      return null;
    }

    ArrayList valueList = new ArrayList();
    for (Expression exp : t.getValueList()) {
      Object v = value(exp);
      if (v == NAC) {
        fold(t, NAC);
        return null;
      }
      valueList.add(v);
    }

    SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<Expression>();
    args.add(TreeExt.clone(t.getValue()));
    args.addAll(TreeExt.clone(t.getValueList()));
    FunctionCall inFunCall = treeBuilder.functionCall(
        treeBuilder.qName(new Identifier(t.pt, "IN")),
        args,
        FunctionCategory.SCALAR, true);
    ResolvedFunctionSignature sig = TreeExt.sig(inFunCall);
    TreeExt.setSig(t, sig);

    // Position 0 holds the subject and the list items follow in order, matching the argument order
    // of the built IN call.
    Expression[] argValues = new Expression[1 + t.getValueList().size()];
    argValues[0] = t.getValue();
    for (int i = 0; i < t.getValueList().size(); ++i) {
      argValues[i + 1] = t.getValueList().get(i);
    }
    // A null result from invoke is already NUL; the check below covers a target returning null
    // through another path.
    Object result = invoke(sig, argValues);
    if (result == null) {
      result = NUL;
    }
    fold(t, result);
    return null;
  }

  /**
   * Set only while a CREATE VIEW statement is scanned; relaxes constant checks for values that may
   * come from view parameters.
   */
  private boolean isCreatingView = false;

  /**
   * The finally block resets the flag even when scanning throws.
   */
  @Override
  public Void visit(CreateViewStatement t, ConstantFoldingContext constantFoldingContext) {
    isCreatingView = true;
    try {
      return super.visit(t, constantFoldingContext);
    } finally {
      isCreatingView = false;
    }
  }

  /**
   * IN with a subquery never folds, except that a NUL subject makes it NUL.
   */
  @Override
  public Void visit(InSubQuery t, ConstantFoldingContext p) {
    super.visit(t, p);
    Object value = value(t.getValue());
    if (value == NUL) {
      fold(t, NUL);
      return null;
    } else if (value == NAC) {
      fold(t, NAC);
      return null;
    }
    // todo optimize sub query operation?
    fold(t, NAC);
    return null;
  }

  /**
   * Seeds each parameter symbol with the value that foldSqlFunction stored on its variable, or NAC
   * when none was stored, before the body is scanned.
   */
  @Override
  public Void visit(FunctionDefinition t, ConstantFoldingContext p) {
    if (t.getParameters() != null) {
      for (ParameterDefinition param : t.getParameters()) {
        Object value = value(param.getVariable());
        if (value == null) {
          value = NAC;
        }
        p.putValue(symbols.get(param.getVariable().name), value);
      }
    }
    super.visit(t, p);
    return null;
  }

  /**
   * Uses the configured mode.
   */
  private void fold(SyntaxTreeNode t, Object value) {
    fold(t, value, this.mode);
  }

  /**
   * Always records the value, mapping null to NUL. Only MOST and ENABLED go on to rewrite, and
   * only for a non-NAC value that value2Literal can express on a node with a parent. Example: an
   * INT node valued 3 is replaced by a literal 3 carrying the node's type.
   */
  private void fold(SyntaxTreeNode t, Object value, FoldingMode mode) {
    if (value == null) {
      value = NUL;
    }
    TreeExt.setValue(t, value);
    if (value == NAC || mode.ordinal() >= FoldingMode.VALUE.ordinal()) {
      return;
    }

    Expression exp = value2Literal(t.pt, value);
    if (exp != null) {
      setType(exp, TreeExt.type(t));
      // A root node cannot be replaced, so it keeps only its recorded value.
      if (t.getParent() != null) {
        t.replaceBy(exp);
      }
    }
  }

  /**
   * Maps a Java value to the matching literal node and records the value on it. Values of other
   * kinds, such as lists or maps, yield null, and callers then skip the rewrite.
   */
  Expression value2Literal(ParseTreeInfo pt, Object value) {
    Expression r;
    if (value == NUL) {
      r = new Null(pt);
    } else if (value instanceof Byte) {
      r = new TinyintLiteral(pt, (Byte) value);
    } else if (value instanceof Short) {
      r = new SmallintLiteral(pt, (Short) value);
    } else if (value instanceof Integer) {
      r = new IntLiteral(pt, (Integer) value);
    } else if (value instanceof Long) {
      r = new BigintLiteral(pt, (Long) value, legacyTypeSystem);
    } else if (value instanceof Double) {
      r = new DoubleLiteral(pt, (Double) value);
    } else if (value instanceof Float) {
      r = new FloatLiteral(pt, (Float) value);
    } else if (value instanceof Boolean) {
      r = new BooleanLiteral(pt, (Boolean) value);
    } else if (value instanceof String) {
      r = new StringLiteral(pt, (String) value);
    } else if (value instanceof Varchar) {
      r = new StringLiteral(pt, ((Varchar) value).getValue());
    } else if (value instanceof Char) {
      r = new StringLiteral(pt, ((Char) value).getValue());
    } else if (value instanceof java.util.Date) {
      // The date time provider is only needed for temporal literals, so it is created on first
      // use.
      initDateTimeProvider();
      // Subclasses are tested before java.util.Date, since Timestamp and java.sql.Date also extend
      // it.
      if (value instanceof java.sql.Timestamp) {
        r = new TimestampLiteral(pt, (java.sql.Timestamp) value, dateTimeProvider);
      } else if (value instanceof java.sql.Date) {
        r = new DateLiteral(pt, (java.sql.Date) value, dateTimeProvider);
      } else {
        assert (value instanceof java.util.Date);
        r = new DateTimeLiteral(pt, (Date) value, dateTimeProvider);
      }
    } else if (value instanceof BigDecimal) {
      r = new DecimalLiteral(pt, (BigDecimal) value);
    } else {
      return null;
    }
    TreeExt.setValue(r, value);
    return r;
  }

  /**
   * Created lazily by initDateTimeProvider and reused for every temporal literal afterward.
   */
  BuiltInDateTimeFunctionProvider dateTimeProvider;

  void initDateTimeProvider() {
    if (dateTimeProvider == null) {
      dateTimeProvider = new BuiltInDateTimeFunctionProvider();
      dateTimeProvider.initialize(context);
    }
  }

  /**
   * Builds an ARRAY(...) call whose arguments are the literals of the list's elements.
   */
  Expression array2Literal(ParseTreeInfo pt, List list) {
    SyntaxTreeNodeList<Expression> elements = new SyntaxTreeNodeList<Expression>();
    for (Object element : list) {
      Expression elementExp = value2Literal(pt, element);
      elements.add(elementExp);
    }
    return new FunctionCall(new QualifiedName(pt, "ARRAY"), elements, false, false);
  }

  /**
   * Encodes the map as STR_TO_MAP over one string of key=value pairs joined by commas, in the
   * map's iteration order. Example: {a=1, b=2} becomes STR_TO_MAP('a=1,b=2').
   */
  Expression map2Literal(ParseTreeInfo pt, Map map) {
    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (Object e : map.entrySet()) {
      if (first) {
        first = false;
      } else {
        buf.append(',');
      }
      Map.Entry entry = (Map.Entry) e;
      buf.append(entry.getKey());
      buf.append('=');
      buf.append(entry.getValue());
    }
    SyntaxTreeNodeList args = new SyntaxTreeNodeList<Expression>();
    args.add(value2Literal(pt, buf.toString()));
    return new FunctionCall(new QualifiedName(pt, "STR_TO_MAP"), args, false, false);
  }

  /**
   * Evaluates a signature's target on the arguments' folded values. NUL becomes null going in and
   * a null result becomes NUL coming out. An unsupported operation yields NAC; other runtime
   * exceptions reach the caller, which logs them.
   */
  Object invoke(ResolvedFunctionSignature sig, Expression... args) {
    List<FunctionArgumentInfo> argInfos = new ArrayList<FunctionArgumentInfo>(args.length);
    Object[] argValues = new Object[args.length];
    int argIndex = 0;
    for (Expression arg : args) {
      argInfos.add(new SimpleFunctionArgumentInfo(type(arg)));
      Object value = value(arg);
      if (value == NUL) {
        value = null;
      }
      argValues[argIndex++] = value;
    }
    Object result;
    try {
      result = sig.getTarget().invoke(sig, argValues);
      if (result == null) {
        result = NUL;
      }
    } catch (UnsupportedOperationException uoe) {
      result = NAC;
    }
    return result;
  }

  /**
   * The key is lowercased before lookup and the value is compared without regard to case.
   */
  private boolean checkSetting(String k, String v) {
    String value = settings.getProperty(k.toLowerCase());
    return value != null && value.equalsIgnoreCase(v);
  }

  /**
   * Errors are logged through the logger rather than thrown, so scanning continues after them.
   */
  void error(SyntaxTreeNode t, String key, Object... params) {
    logger.log(new ConstantFoldingError(t.parseTreeInfo(), key, params));
  }

  /**
   * Used where only a source position is at hand rather than a tree node.
   */
  void error(ParseTreeInfo pt, String key, Object... params) {
    logger.log(new ConstantFoldingError(pt, key, params));
  }

}
