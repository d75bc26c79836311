/*
 * Builds a DataTaskDetail that lists what a data task reads, writes, calls and references.
 * collectMetas runs an inner scanner over the task. That scanner records the names of tables and
 * views the script creates, renames or alters when they do not already exist, and the names of
 * functions it creates. It also writes table schemas and UDF call signatures as JSON strings.
 * collectDetails then walks the task's view-scope tree to fill in views, input and output tables,
 * functions and resources, and flags entries found in those name sets as created in the current
 * script, so collectMetas must run first. initialize must supply the context before collectDetails
 * reads its properties.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlFunction;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanning a task with this instance dispatches to the visit overrides below, which only set flags
 * on detail; every visit returns null.
 */
public class DataTaskDetailGen extends TreeScanner<Void, Void> implements CompilerComponent {
  private CompilerContext context;
  private String currentProject;

  /**
   * The result object, filled by both collect methods and read by the caller afterwards.
   */
  DataTaskDetail detail = new DataTaskDetail();
  /**
   * DataOps already scanned by this instance; see scan.
   */
  private Set<DataOp> visited = new HashSet<>();

  /**
   * Lower-cased "project.name" keys of tables and views that the script brings into being; written
   * by collectMetas and read by toViewInfo and both op-based toTableInfo methods.
   */
  private Set<String> newTables  = new HashSet<>();
  /**
   * Keys of the form "project:name" for functions the script creates; matched in toViewInfo
   * against lower-cased function infos.
   */
  private Set<String> newFunctions  = new HashSet<>();

  DataTaskDetailGen(String currentProject) {
    this.currentProject = currentProject;
  }

  /**
   * Falls back to the project this generator was built for when the name has none; for example,
   * "t" with current project p resolves to p.
   */
  private String project(QualifiedName name) {
    return name.getProjectName() != null ? name.getProjectName().name() : currentProject;
  }

  /**
   * Any JSONException while building one entry is swallowed, so that entry is simply missing from
   * the output array.
   */
  void collectMetas(OdpsDataTask task) {
    JSONArray sigs = new JSONArray();
    JSONArray tables = new JSONArray();
    Map<String, List<TableInfo>> otherTables = new LinkedHashMap<>();

    new TreeScanner<Void, Void>() {
      public Void visit(TableScanOp t, Void v) {
        // A scan with values set, or one with no table type info, contributes no schema.
        if (t.values != null) {
          return null;
        }
        TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
        if (tableTypeInfo == null) {
          return null;
        }
        handleTable(t.parseTreeInfo().pos(), t.project, t.tableName, tableTypeInfo);
        return null;
      }

      public Void visit(TableSinkOp t, Void v) {
        // Children are scanned first, so nested scans and calls are recorded before this sink;
        // cache-category sinks are then left out.
        super.visit(t, v);
        if (t.tableTypeInfo != null && t.tableTypeInfo.getCategory() == OdpsTableCategory.CACHE) {
          return null;
        }
        TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
        if (tableTypeInfo != null) {
          handleTable(t.parseTreeInfo().pos(), t.project, t.tableName, TreeExt.tableTypeInfo(t));
        }
        return null;
      }

      public Void visit(CreateTableStatement t, Void aVoid) {
        super.visit(t, aVoid);
        QualifiedName name = t.getName().getName();
        // Tables that already exist are not counted as new; for example, creating t in current
        // project p adds "p.t".
        if (TreeExt.exists(name)) {
          return null;
        }
        newTables.add(
            project(name).toLowerCase() + "." + name.getName().name().toLowerCase());
        return null;
      }

      @Override
      public Void visit(CreateViewStatement t, Void v) {
        QualifiedName name = t.getName().getName();
        if (TreeExt.exists(name)) {
          return null;
        }
        newTables.add(
            project(name).toLowerCase() + "." + name.getName().name().toLowerCase());
        return null;
      }

      @Override
      public Void visit(CreateTableLikeStatement t, Void v) {
        QualifiedName name = t.getTable().getName();
        if (TreeExt.exists(name)) {
          return null;
        }
        newTables.add(
            project(name).toLowerCase() + "." + name.getName().name().toLowerCase());
        return null;
      }

      @Override
      public Void visit(AlterTableAddColumns t, Void v) {
        QualifiedName name = t.getTable().getName();
        if (TreeExt.exists(name)) {
          return null;
        }
        newTables.add(
            project(name).toLowerCase() + "." + name.getName().name().toLowerCase());

        return null;
      }

      @Override
      public Void visit(AlterTableChangeColumn t, Void v) {
        QualifiedName name = t.getTable().getName();
        if (TreeExt.exists(name)) {
          return null;
        }
        newTables.add(
            project(name).toLowerCase() + "." + name.getName().name().toLowerCase());

        return null;
      }

      @Override
      public Void visit(AlterTableRename t, Void v) {
        // The renamed target is recorded under the old name's project whether or not it exists;
        // for example, renaming p.a to b adds "p.b".
        super.visit(t, null);
        QualifiedName name = t.getTable().getName();
        newTables.add(
            project(name).toLowerCase() + "." + t.getToName().name().toLowerCase());

        return null;
      }

      @Override
      public Void visit(AlterViewRename t, Void v) {
        super.visit(t, null);
        QualifiedName name = t.getView();
        newTables.add(
            project(name).toLowerCase() + "." + t.getToName().name().toLowerCase());

        return null;
      }


      @Override
      public Void visit(CreateUserDefinedFunctionStatement t, Void aVoid) {
        // Keyed under the current project no matter which project the name might carry.
        newFunctions.add(currentProject + ":" + t.getFunctionName().name().toLowerCase());
        return super.visit(t, null);
      }

      @Override
      public Void visit(ShowCreateTableStatement t, Void v) {
        QualifiedName name = t.getTableName().getName();
        // SHOW CREATE TABLE contributes the named table's schema like a scan does.
        handleTable(t.parseTreeInfo().pos(), project(name), name.getName().name(),
                    TreeExt.tableTypeInfo(t.getTableName()));
        return null;
      }

      @Override
      public Void visit(ShowStatement t, Void v) {
        // For statistic shows, the "Alter" key is created even when no table partition is given,
        // so it then maps to an empty list.
        if (t.getType() == ShowStatement.Type.STATISTIC
            || t.getType() == ShowStatement.Type.STATISTIC_LIST) {
          otherTables.putIfAbsent("Alter", new ArrayList<>());
          if (t.getTablePartition() != null) {
            otherTables.get("Alter")
                .add(toTableInfo(TreeExt.tableTypeInfo(t.getTablePartition().getTable())));
          }
        }
        return null;
      }

      void handleTable(TokenPosition pos, String project, String name,
          TableTypeInfo tableTypeInfo) {
        JSONObject table = new JSONObject();
        try {
          // Position is written as "line:col", for example "3:15".
          String posStr = pos.getLine() + ":" + pos.getCol();
          table.put("pos", posStr);
          table.put("project", project);
          table.put("name", name);
          JSONArray columnTypesArr = new JSONArray();
            for (ColumnType c : tableTypeInfo.columnsType) {
            JSONObject col = new JSONObject();
            col.put("name", c.columnName);
            col.put("type", c.type.toString());
            columnTypesArr.put(col);
          }
          table.put("columns", columnTypesArr);

          JSONArray partitionTypesArr = new JSONArray();
          // The "partitions" key appears only when there is at least one partition column;
          // "columns" is always written.
          if (tableTypeInfo.partitionsType != null
              && tableTypeInfo.partitionsType.getColumnCount() > 0) {
            for (ColumnType c : tableTypeInfo.getPartitionsType()) {
              JSONObject col = new JSONObject();
              col.put("name", c.columnName);
              col.put("type", c.type.toString());
              partitionTypesArr.put(col);
            }
            table.put("partitions", partitionTypesArr);
          }
          tables.put(table);
        } catch (JSONException e) {
        }
      }

      public Void visit(FunctionCall t, Void v) {
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        // Only non-built-in UDF targets are recorded; every other call is skipped without scanning
        // its arguments.
        if (sig.getTarget().isBuiltIn() || !(sig.getTarget() instanceof UdfFunction)) {
          return null;
        }
        Type returnType = sig.getReturnType();
        List<? extends Type> paramTypes = sig.getExpectedArgumentTypes();
        TokenPosition pos = t.parseTreeInfo().pos();
        String posStr = pos.getLine() + ":" + pos.getCol();
        JSONObject s = new JSONObject();
        Function udf = ((UdfFunction) sig.getTarget()).getMetaFunction();
        try {
          s.put("pos", posStr);
          s.put("project", udf.getProject());
          s.put("classpath", udf.getClassPath());
          s.put("name", udf.getName());
          s.put("returnType", returnType.toString());
          JSONArray paramTypesArr = new JSONArray();
          for (Type paramType : paramTypes) {
            paramTypesArr.put(paramType.toString());
          }
          s.put("paramTypes", paramTypesArr);

          JSONArray argTypesArr = new JSONArray();
          for (Expression arg : t.getArguments()) {
            Expression param = arg;
            // A cast that shares its operand's position is unwrapped, so argTypes shows the
            // argument's type before that cast, while paramTypes shows what the signature expects.
            if (param instanceof CastFunction) {
              CastFunction castFun = (CastFunction) (param);
              if (castFun.pos() == castFun.getExpression().pos()) {
                param = castFun.getExpression();
              }
            }
            argTypesArr.put(TreeExt.type(param).toString());
          }

          s.put("argTypes", argTypesArr);

          sigs.put(s);
        } catch (JSONException e) {
        }
        return null;
      }
    }.scan(task, null);
    // The arrays are stored even when empty, giving "[]".
    detail.functionSigs = sigs.toString();
    detail.tableSchemas = tables.toString();
    detail.otherTables = otherTables;
  }

  /**
   * The root scope's collected lists are copied into detail. This instance then scans the task to
   * set the UDT and describe-only flags, and flighting info is generated. descOnly also becomes
   * true when the count-level property is present.
   */
  void collectDetails(OdpsDataTask dataTask, Properties properties) {
    DataTaskViewScope rootViewScope = dataTask.viewScope;
    ViewInfo root = toViewInfo(rootViewScope, true);

    detail.views = root.viewReferenced;
    detail.inputTables = root.inputTables;
    detail.outputTables = root.outputTables;
    detail.functions = root.functions;
    detail.resources = root.resources;
    dataTask.accept(this, null);
    detail.flightingInfo = FlightingContext.generate(dataTask, properties);
    detail.descOnly = detail.descOnly || properties.containsKey("internal.odps.sql.count.level");
  }

  /**
   * Converts one scope and, recursively, its nested view scopes. Only the root call (root true)
   * adds session resources from the properties, so they appear at the top level only.
   */
  private ViewInfo toViewInfo(DataTaskViewScope viewScope, boolean root) {
    ViewInfo viewInfo = new ViewInfo();
    Set<FunctionInfo> functions = new HashSet<>();
    Set<Resource> resources = new HashSet<>();

    if (root) {
      String prop =
          context.getProperties().getProperty(TypeChecker.O_SESSION_RESOURCES_SETTINGS);
      // The literal session-resources key is consulted only when the TypeChecker setting is
      // absent.
      if (prop == null) {
        prop = context.getProperties().getProperty("odps.sql.session.resources");
      }
      if (prop != null && !prop.isEmpty()) {
        List<ResourceReferenceFromStringLiteral> res =
            MetaInfoGen.getResourceReferenceFromStringLiterals(context.getDefaultProject(),
                Collections.singletonList(new StringLiteral(prop)),
                BadResourceFormatException.builder());
        for (ResourceReferenceFromStringLiteral re : res) {
          Resource resolve = context.getResourceResolver().resolve(re.getProject(), re.getName());
          // Resources the resolver cannot find are skipped rather than failing.
          if (resolve == null) {
            continue;
          }
          resources.add(resolve);
        }
      }
    }

    TableTypeInfo tableTypeInfo = viewScope.tableTypeInfo;
    // Only a scope backed by a view fills project, name, owner and columns; otherwise those fields
    // stay unset, as they usually do for the root.
    if (tableTypeInfo != null && tableTypeInfo.table != null && tableTypeInfo.isView()) {
      List<Resource> ref = tableTypeInfo.viewReferencedResources;
      if (ref != null) {
        resources.addAll(ref);
      }

      Table table = tableTypeInfo.table;
      viewInfo.project = table.getProject();
      viewInfo.name = table.getName();
      viewInfo.owner = table.getOwner();
      // Columns come from the scope's op, or an empty array when the scope has no op.
      viewInfo.columns = viewScope.op != null ? columns2Array(viewScope.op.columns()) : new String[0];
      // The view is flagged when its lower-cased "project.name" was recorded by collectMetas.
      if (newTables.contains(viewInfo.getProject().toLowerCase() + "." + viewInfo.getName().toLowerCase())) {
        viewInfo.isCreatedInCurrentScript = true;
      }
    }

    viewInfo.viewReferenced = new ViewInfo[viewScope.views.size()];
    for (int i = 0; i < viewInfo.viewReferenced.length; ++i) {
      viewInfo.viewReferenced[i] = toViewInfo(viewScope.views.get(i), false);
    }
    // toTableInfos drops the nulls returned for skipped scans and sinks.
    viewInfo.inputTables = toTableInfos(viewScope.scans, this::toTableInfo);
    viewInfo.outputTables = toTableInfos(viewScope.sinks, this::toTableInfo);

    for (FunctionCall functionCall : viewScope.functionCalls) {
      ResolvedFunctionSignature sig = TreeExt.sig(functionCall);
      // A call with no resolved signature, or whose target is not a UDF, is skipped.
      com.aliyun.odps.compiler.function.Function target =
          sig == null ? null : sig.getTarget();
      if (!(target instanceof UdfFunction)) {
        continue;
      }
      com.aliyun.odps.compiler.meta.Function metaFunction =
          ((UdfFunction) target).getMetaFunction();
      // Temp DDL functions are left out of functions, but their resources are still added below.
      if (metaFunction instanceof DdlFunction && ((DdlFunction) metaFunction).isTemp()) {
        // temp function should not exist in function dependencies, hence can be ignored
      }else {
        FunctionInfo info = new FunctionInfo(metaFunction);
        // add returns false for a duplicate FunctionInfo, so only the first instance added can
        // receive the created-in-script flag.
        if (functions.add(info)) {
          String fullName = (info.getProject().toLowerCase() + ':' + info.getName().toLowerCase());
          if (newFunctions.contains(fullName)) {
            info.isCreatedInCurrentScript = true;
          }
        }
      }
      resources.addAll(metaFunction.getResources());
    }
    viewInfo.functions = functions.toArray(new FunctionInfo[0]);
    viewInfo.resources = resources.toArray(new com.aliyun.odps.compiler.meta.Resource[0]);

    return viewInfo;
  }

  /**
   * Applies f to each op in order and keeps only the non-null results.
   */
  private <T extends DataOp> TableInfo[] toTableInfos(List<T> opList,
      java.util.function.Function<T, TableInfo> f) {

    List<TableInfo> results = new ArrayList<>(opList.size());
    for (T op : opList) {
      TableInfo tableInfo = f.apply(op);
      if (tableInfo != null) {
        results.add(tableInfo);
      }
    }
    return results.toArray(new TableInfo[0]);
  }

  /**
   * Builds the table from its full schema rather than from an op's columns; used for the
   * statistic-show entries.
   */
  private TableInfo toTableInfo(TableTypeInfo tableTypeInfo) {
    assert tableTypeInfo != null;
    TableInfo tableInfo =
        new TableInfo(tableTypeInfo.table,
            columnTypes2Array(tableTypeInfo.getColumnsType()),
            columnTypes2Array(tableTypeInfo.getPartitionsType()));
    return tableInfo;
  }

  private TableInfo toTableInfo(TableScanOp t) {
    // Scans with no table name, or with values set, yield null and are omitted from input tables.
    if (t.tableName == null || t.values != null) {
      return null;
    }
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
    List<ColumnInfo> nonPartitionColumns = new ArrayList<>();
    List<ColumnInfo> partitionColumns = new ArrayList<>();
    getColumnInfos(t, tableTypeInfo, nonPartitionColumns, partitionColumns);
    TableInfo tableInfo;
    // When there is no type info, the category defaults to OFFLINE.
    if (tableTypeInfo == null || tableTypeInfo.table == null) {
      // no table meta: describe the table by the op's own project and name
      tableInfo = new TableInfo(t.project, t.tableName,
          tableTypeInfo != null ? tableTypeInfo.getCategory() : OdpsTableCategory.OFFLINE,
          columns2Array(nonPartitionColumns), columns2Array(partitionColumns));
    } else {
      tableInfo = new TableInfo(tableTypeInfo.table,
          columns2Array(nonPartitionColumns), columns2Array(partitionColumns));
    }
    // Matched against newTables using the op's own project and table name.
    if (newTables.contains(t.project.toLowerCase() + "." + t.getTableName().toLowerCase())) {
      tableInfo.isCreatedInCurrentScript = true;
    }
    return tableInfo;
  }

  /**
   * Splits the op's columns by whether their name is a partition column of the table. For example,
   * with partition ds and columns a and ds, the result is non-partition [a] and partition [ds].
   * Both lists stay empty when there is no type info.
   */
  private void getColumnInfos(DataOp t, TableTypeInfo tableTypeInfo,
      List<ColumnInfo> nonPartitionColumns, List<ColumnInfo> partitionColumns) {

    if (tableTypeInfo == null) {
      return;
    }
    HashSet<String> partitionCols = new HashSet<>();
    for (ColumnType columnType :
        tableTypeInfo.getPartitionsType()) {
      partitionCols.add(columnType.columnName);
    }
    for (ColumnInfo columnInfo : t.columns()) {
      if (!partitionCols.contains(columnInfo.name)) {
        nonPartitionColumns.add(columnInfo);
      } else {
        partitionColumns.add(columnInfo);
      }
    }
  }

  private TableInfo toTableInfo(TableSinkOp t) {
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
    // Cache-category sinks yield null, matching their exclusion in collectMetas.
    if (tableTypeInfo != null && tableTypeInfo.getCategory() == OdpsTableCategory.CACHE) {
      return null;
    }
    List<ColumnInfo> nonPartitionColumns = new ArrayList<>();
    List<ColumnInfo> partitionColumns = new ArrayList<>();
    getColumnInfos(t, tableTypeInfo, nonPartitionColumns, partitionColumns);
    TableInfo tableInfo;
    if (tableTypeInfo == null || tableTypeInfo.table == null) {
      // no table meta: describe the table by the op's own project and name
      tableInfo = new TableInfo(t.project, t.tableName,
          tableTypeInfo != null ? tableTypeInfo.getCategory() : OdpsTableCategory.OFFLINE,
          columns2Array(nonPartitionColumns), columns2Array(partitionColumns));
    } else {
      tableInfo = new TableInfo(tableTypeInfo.table,
          columns2Array(nonPartitionColumns), columns2Array(partitionColumns));
    }
    // The create-table-as marker is copied from the sink so output tables carry it.
    tableInfo.isCreateTableAs = t.isCreateTableAs;
    if (newTables.contains(t.project.toLowerCase() + "." + t.getTableName().toLowerCase())) {
      tableInfo.isCreatedInCurrentScript = true;
    }

    return tableInfo;
  }

  /**
   * Any object construction marks the task as using UDTs.
   */
  public Void visit(NewExpression t, Void v) {
    detail.hasUdt = true;
    return super.visit(t, v);
  }

  public Void visit(FieldExpression t, Void v) {
    // Field access counts as UDT use only when the operand's type maps to UDT languages.
    if (TypeChecker.getUdtLanguages(TreeExt.type(t.getOperand())) != null) {
      detail.hasUdt = true;
    }
    return super.visit(t, v);
  }

  public Void visit(UdtMethodCall t, Void v) {
    detail.hasUdt = true;
    return super.visit(t, v);
  }

  /**
   * SHOW CREATE TABLE marks the task as describe-only.
   */
  public Void visit(ShowCreateTableStatement o, Void aVoid) {
    detail.descOnly = true;
    return super.visit(o, aVoid);
  }

  /**
   * Emits each column's uniqueName, whereas columnTypes2Array emits plain column names.
   */
  private static String[] columns2Array(List<ColumnInfo> columns) {
    assert columns != null;
    String[] a = new String[columns.size()];
    for (int i = 0; i < a.length; ++i) {
      a[i] = columns.get(i).uniqueName;
    }
    return a;
  }

  private static String[] columnTypes2Array(List<ColumnType> columns) {
    assert columns != null;
    String[] a = new String[columns.size()];
    for (int i = 0; i < a.length; ++i) {
      a[i] = columns.get(i).columnName;
    }
    return a;
  }

  /**
   * visited lasts for the life of the instance, so a DataOp reached through several parents is
   * visited once. A null node is ignored.
   */
  protected Void scan(SyntaxTreeNode t, Void p) {
    if (t == null) {
      return null;
    }
    if (t instanceof DataOp) {
      DataOp dataOp = (DataOp) t;
      if (!visited.add(dataOp)) {
        return null;
      }
    }

    super.scan(t, p);

    return null;
  }

  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
  }
}
