/*
 * Builds an in-memory metadata catalog by parsing DDL script files and replaying their statements
 * onto a DdlOdps. collect sets up a compiler context and parser, then for each file parses it,
 * runs a type-declaration check and scans the tree. The scan calls the visit method for each
 * statement type, and these create, alter or remove projects, tables, views, partitions, functions
 * and statistics. State shared by the visits is the DdlOdps, whose default project is moved by
 * project-switch statements and used for every unqualified name, so results depend on statement
 * order within a file and on file order.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.AlterPartitionProperties;
import com.aliyun.odps.compiler.AlterTableChangeColumn;
import com.aliyun.odps.compiler.AlterTableClustered;
import com.aliyun.odps.compiler.AlterTablePartition;
import com.aliyun.odps.compiler.AlterTableProperties;
import com.aliyun.odps.compiler.AntlrScriptParser;
import com.aliyun.odps.compiler.ColumnVariableFactor;
import com.aliyun.odps.compiler.CreateTableLikeStatement;
import com.aliyun.odps.compiler.CreateTableStatement;
import com.aliyun.odps.compiler.CreateUserDefinedFunctionStatement;
import com.aliyun.odps.compiler.CreateViewStatement;
import com.aliyun.odps.compiler.DropViewStatement;
import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.ExstoreStatement;
import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.InsertTableClause;
import com.aliyun.odps.compiler.InsertTableStatement;
import com.aliyun.odps.compiler.KeyValueProperty;
import com.aliyun.odps.compiler.Literal;
import com.aliyun.odps.compiler.MetaInfoGen;
import com.aliyun.odps.compiler.OdpsHiveTypeConversion;
import com.aliyun.odps.compiler.PartitionExpression;
import com.aliyun.odps.compiler.PartitionWithLocation;
import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.ResourceTypeResolver;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.SetStatement;
import com.aliyun.odps.compiler.StatisticInfo;
import com.aliyun.odps.compiler.StatisticStatement;
import com.aliyun.odps.compiler.SwitchProjectStatement;
import com.aliyun.odps.compiler.SyntaxTreeNodeList;
import com.aliyun.odps.compiler.TableTypeResolver;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.compiler.TreeScanner;
import com.aliyun.odps.compiler.TypeDeclChecker;
import com.aliyun.odps.compiler.UdtTypeResolver;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.FileCompilerInput;
import com.aliyun.odps.compiler.compiler.TreeMapper;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.DdlStorageDescriptor;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.compiler.meta.provider.fs.Item2ExceptionLogger;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The Void type arguments mean each visit works only by side effects on odps and returns null.
 */
public class DdlDefinitionCollector extends TreeScanner<Void, Void> {

  /**
   * Catalog being filled. collect sets it and every visit reads it, so collect must run before any
   * visit.
   */
  DdlOdps odps;
  /**
   * Path of the file being scanned. currentDdlDir holds its parent directory, or "." for a bare
   * file name. Both are reset for each file in collect.
   */
  String currentDdl;
  String currentDdlDir;
  /**
   * Wraps the caller's properties. The compiler context reads them back through this field for
   * getProperties and getCompileCommand.
   */
  CompileCommand cmd;

  /**
   * Files are processed in array order against the same odps, so later files see the projects,
   * tables and default project left by earlier ones. Null or empty entries are skipped, and
   * progress is printed to standard output.
   */
  public void collect(
      DdlOdps odps,
      String[] ddlFiles,
      Properties props) {
    this.odps = odps;
    this.cmd = new CompileCommand();
    this.cmd.setProperties(props);

    // One logger instance is shared by the parser context and by each per-file type checker.
    Logger logger = new Item2ExceptionLogger();

    // Context for the parser and type checker. It is Hive-compatible, uses non-legacy types but
    // legacy decimals, a fixed Asia/Shanghai project time zone, and the current time as query
    // timestamp. Every resolver, the default project, the tree mapper and both listener lists are
    // returned as null.
    CompilerContext ctx = new CompilerContext() {
      @Override
      public TypeConversion getTypeConversion() {
        return new OdpsHiveTypeConversion();
      }

      @Override
      public Odps getOdps() {
        return odps;
      }

      @Override
      public Properties getProperties() {
        return DdlDefinitionCollector.this.cmd.getProperties();
      }

      @Override
      public Logger getLogger() {
        return logger;
      }

      @Override
      public boolean isHiveCompatible() {
        return true;
      }

      @Override
      public boolean usingLegacyTypes() {
        return false;
      }

      @Override
      public boolean usingLegacyDecimal() {
        return true;
      }

      @Override
      public Timestamp getQueryTimestamp() {
        return new Timestamp(System.currentTimeMillis());
      }

      @Override
      public TimeZone getProjectTimeZone() {
        return TimeZone.getTimeZone("Asia/Shanghai");
      }

      @Override
      public CompileCommand getCompileCommand() {
        return DdlDefinitionCollector.this.cmd;
      }

      @Override
      public TableTypeResolver getTableResolver() {
        return null;
      }

      @Override
      public ResourceTypeResolver getResourceResolver() {
        return null;
      }

      @Override
      public UdtTypeResolver getUdtResolver() {
        return null;
      }

      @Override
      public FunctionResolver getFunctionResolver() {
        return null;
      }

      @Override
      public FunctionResolver getBuiltInFunctionResolver() {
        return null;
      }

      @Override
      public String getDefaultProject() {
        return null;
      }

      @Override
      public TreeMapper getTreeMapper() {
        return null;
      }

      @Override
      public List<OptimizerListener> getOptimizerListeners() {
        return null;
      }

      @Override
      public List<MetricsMonitor> getMetricsMonitors() {
        return null;
      }
    };

    // A single parser is initialized and configured once, then reused for every file.
    AntlrScriptParser ddlParser = new AntlrScriptParser();
    ddlParser.initialize(ctx);

    // schema comments are ignored unless "ignore.schema.comment" is set to false
    boolean ignoreSchemaComment =
        Boolean.parseBoolean(
            (String)props.getOrDefault("ignore.schema.comment", "true"));
    ddlParser.setIgnoreSchemaComment(ignoreSchemaComment);
    ddlParser.setIgnoreInvalidProperty(true);

    // parse ddl files
    for (String ddlFile : ddlFiles) {
      if (ddlFile == null || ddlFile.isEmpty()) continue;

      currentDdl = ddlFile;
      // getParent returns null for a bare name such as "a.sql", which then falls back to the
      // current directory.
      currentDdlDir = new File(currentDdl).getParent();
      if (currentDdlDir == null) {
        currentDdlDir = ".";
      }
      System.out.print("importing \"" + ddlFile + "\"...");

      Script ddlScript = ddlParser.parse(new FileCompilerInput(ddlFile));

      // A fresh checker for each file visits the whole parsed script before scan replays it into
      // odps.
      TypeDeclChecker<Void, Void> typeDeclChecker = new TypeDeclChecker<>();
      typeDeclChecker.initialize(ctx);
      typeDeclChecker.setLogger(logger);
      ddlScript.accept(typeDeclChecker, null);

      // Dispatches each node to the matching visit method below. Node types without an override
      // get TreeScanner's default handling.
      scan(ddlScript, null);
      System.out.println(" done");
    }
  }

  @Override
  public Void visit(SwitchProjectStatement t, Void v) {
    String currentProject = t.getProject().name();
    if (!currentProject.equalsIgnoreCase(odps.getDefaultProject())) {
      Project proj = odps.getProjects().get(currentProject);
      if (proj == null) {
        odps.getProjects().create(currentProject);
      }
      odps.setDefaultProject(currentProject);
    }
    return null;
  }

  @Override
  public Void visit(SetStatement t, Void v) {
    // Stores the setting as a parameter of the current default project. A repeated key replaces
    // the earlier value.
    odps.getProjects().get(odps.getDefaultProject()).getParameters().put(t.getKey().name(), t.getValue());
    return null;
  }

  @Override
  public Void visit(CreateTableStatement t, Void v) {
    // A create-table statement without a column schema registers nothing.
    if (t.getColumnSchema() == null) {
      return null;
    }
    // The generator builds the table under the current default project, and the cast expects a
    // DdlTable back.
    DdlTable table = (DdlTable) MetaInfoGen.generate(odps.getDefaultProject(), t);
    odps.addTable(table);
    return null;
  }

  @Override
  public Void visit(CreateUserDefinedFunctionStatement t, Void v) {
    // The function name's parent is taken as a QualifiedName. An explicit project prefix wins over
    // the default project, and that project is created if absent before the function is added to
    // it.
    Identifier projectIdentifier = ((QualifiedName) t.getFunctionName().getParent()).getProjectName();
    String projectName = projectIdentifier == null ?
            getProject() : projectIdentifier.name();
    odps.getOrCreateProject(projectName);
    DdlFunction function = DdlFunction.create(odps, projectName, t);
    odps.addFunction(function);
    return null;
  }

  @Override
  public Void visit(CreateViewStatement t, Void v) {
    // Views go through the same generator and addTable path as tables, but without the
    // column-schema check.
    DdlTable table = (DdlTable) MetaInfoGen.generate(odps.getDefaultProject(), t);
    odps.addTable(table);
    return null;
  }

  @Override
  public Void visit(DropViewStatement t, Void v) {
    // An unknown project or name is ignored, so dropping a missing view is a no-op. Any table with
    // that name is removed, not only a view, and the delete uses the stored table's own name.
    String projectName = getProject(t.getName());
    Project project = odps.getProjects().get(projectName);
    if (project != null) {
      Tables tables = project.getTables();
      Table table = tables.get(t.getName().getName().name());
      if (table != null) {
        tables.delete(table.getName());
      }
    }

    return null;
  }

  @Override
  public Void visit(CreateTableLikeStatement t, Void v) {
    // create-table-like copies the schema only, without partitions
    QualifiedName likeTableName = t.getLikeTable().getName();
    // Both the like-table and the new table resolve unqualified names against the default project.
    String likeProject = likeTableName.getProjectName() == null ?
        getProject() :
        likeTableName.getProjectName().toString();
    String likeName = likeTableName.getName().name();
    DdlTable likeTable =
        (DdlTable) odps.getProjects().get(likeProject).getTables().get(likeName);

    QualifiedName tableName = t.getTable().getName();
    String project = tableName.getProjectName() == null ?
        getProject() :
        tableName.getProjectName().toString();
    String name = tableName.getName().name();
    // The new table takes the like-table's comment, schema and retention. It always gets category
    // OFFLINE and nulls for the shard, view text and trailing arguments, so storage settings and
    // partitions are not carried over.
    DdlTable table = new DdlTable(
        Table.Category.OFFLINE,
        name,
        project,
        likeTable.getComment(),
        likeTable.getSchema(),
        null,
        likeTable.getRetention(),
        null, null, null);
    odps.addTable(table);

    return null;
  }

  /**
   * Matches 1 to 255 characters drawn from word characters, colon, hyphen, dollar, hash, dot, at
   * sign, exclamation mark and space. For example, "ds_1" matches, while "a/b" and an empty value
   * do not.
   */
  private static Pattern partValPattern = Pattern.compile("[\\w:\\-$#.@! ]{1,255}");

  @Override
  public Void visit(AlterTablePartition t, Void v) {
    // Drop and purge forms are ignored, so this visit never removes partitions.
    if (t.isDrop() || t.isPurge()) {
      return null;
    }

    // getTable resolves the name against the default project when unqualified, and throws if the
    // project or table is absent.
    DdlTable table = getTable(t.getTable().getName());

    if (table == null) {
      return null;
    }
    // Each spec is validated by getPartitionSpec before a DdlPartition is built for it. How a spec
    // that already exists is handled is left to table.addPartition.
    for (PartitionWithLocation partitionSpec : t.getPartitionSpecs()) {
      PartitionSpec spec = getPartitionSpec(partitionSpec.getPartitionSpec());
      DdlPartition partition = new DdlPartition(table, spec);
      table.addPartition(spec, partition);
    }
    return null;
  }

  @Override
  public Void visit(AlterTableClustered t, Void v) {
    // The stored table is attached to the syntax node before MetaInfoGen runs on that node. Only
    // the generated table's storage descriptor is kept; the stored table's schema and other fields
    // are left unchanged.
    String project = getProject(t.getTable().getName());
    String name = t.getTable().getName().getName().name();
    DdlTable table = (DdlTable) odps.getProjects().get(project).getTables().get(name);
    TreeExt.setTable(t.getTable(), table);
    DdlTable modified = (DdlTable) MetaInfoGen.generate(odps.getDefaultProject(), t);
    table.setStorageDescriptor(modified.getStorageDescriptor());

    return null;
  }

  @Override
  public Void visit(AlterTableChangeColumn t, Void v) {
    // Renames by rebuilding the column list. Each column whose name matches oldName
    // case-insensitively becomes a new DdlColumn with newName, which the constructor lower-cases,
    // keeping the old type, comment, nullability and default. No type from the statement is
    // applied. For example, renaming "Amt" to "Amount" in (id, amt) gives (id, amount). Partition
    // columns are not touched.
    String oldName = t.getColumn().name();
    String newName = t.getNewName().name();
    String project = getProject(t.getTable().getName());
    String name = t.getTable().getName().getName().name();
    Tables tables = odps.getProjects().get(project).getTables();
    DdlTable table = (DdlTable) tables.get(name);
    TableSchema schema = table.getSchema();
    List<Column> columns = schema.getColumns();
    List<Column> modifiedColumns = new ArrayList<>(columns.size());
    for (Column column : columns) {
      if (column.getName().equalsIgnoreCase(oldName)) {
        column = new DdlColumn(newName, column.getType(), column.getComment(), column.isNullable(),
                column.getDefaultValue());
      }
      modifiedColumns.add(column);
    }

    // The storage descriptor and the schema are both rebuilt around the new column list. Every
    // other descriptor field and the existing partition columns are kept.
    DdlStorageDescriptor sd = (DdlStorageDescriptor) table.getStorageDescriptor();
    sd = new DdlStorageDescriptor(modifiedColumns,
            sd.getLocation(), sd.getInputFormat(), sd.getOutputFormat(),
            sd.getSerDeInfo(), sd.getBucketColumns(), sd.getBucketColumnOrders(),
            sd.getSortColumns(), sd.getBucketCount(), sd.getParameters());
    schema = new DdlTableSchema(modifiedColumns, schema.getPartitionColumns());

    // The replacement copies the stored table's fields directly. Delete followed by create under
    // the same name leaves only the modified copy in the project's tables.
    DdlTable modified = new DdlTable(table.category, table.name, table.project, table.comment,
            schema, table.shard, table.retention, table.viewText,
            sd, table.parameters, table.stats);
    tables.delete(table.getName());
    tables.create(modified);

    return null;
  }

  @Override
  public Void visit(InsertTableStatement t, Void v) {
    // An insert only records partitions. Each partition value must be a Literal, or the cast
    // fails. The resulting spec is added to the table if it is absent.
    InsertTableClause insert = t.getInsert().getInsert();
    QualifiedName name = insert.getTable().getName();
    DdlTable table = getTable(name);
    assert table != null;
    List<PartitionExpression> partitions = insert.getPartitions();
    // An insert without a partition clause gives an empty spec, which is looked up and added the
    // same way.
    PartitionSpec partSpec = new PartitionSpec();
    for (PartitionExpression partExp : partitions) {
      partSpec.set(partExp.getName().name(), ((Literal) partExp.getValue()).value().toString());
    }
    Partition partition = table.getPartition(partSpec);
    if (partition == null) {
      table.addPartition(partSpec, new DdlPartition(table, partSpec));
      // Reading the partition back after addPartition returns the instance the table actually
      // stored.
      partition = table.getPartition(partSpec);
    }
    ((DdlPartition) partition).setSize(100L); // make the size of all partitions equal
    return null;
  }

  @Override
  public Void visit(ExstoreStatement t, Void v) {
    // Derives a companion table named after the source with "_exst" appended, for example sales
    // becomes sales_exst. Views are rejected. An existing table with that name is kept only if it
    // is an exstore physical table; any other existing table makes this throw.
    String project = getProject(t.getTable().getName());
    String name = t.getTable().getName().getName().name();
    Tables tables = odps.getProjects().get(project).getTables();
    Table table = (DdlTable) tables.get(name);
    if (table.isVirtualView()) {
      throw new RuntimeException("cannot create exstore table for view: " + project + '.' + name);
    }
    String exstoreTableName = name + "_exst";
    Table existingExstoreTable = tables.get(exstoreTableName);
    if (existingExstoreTable != null) {
      if (!existingExstoreTable.isExstorePhysical()) {
        throw new RuntimeException("non exstore table " + project + '.' + exstoreTableName);
      }
    } else {
      TableSchema schema = table.getSchema();
      List<Column> partitionCols = schema.getPartitionColumns();
      // The partition columns become pt_start and pt_end, both non-null strings, followed by the
      // source's partition columns from the second one on; the first is dropped. For example,
      // source partitions (ds, region) give (pt_start, pt_end, region).
      List<Column> exstorePartitionCols = new ArrayList<>(partitionCols.size() + 1);
      exstorePartitionCols.add(new DdlColumn("pt_start", StringType.STRING, null, false, null));
      exstorePartitionCols.add(new DdlColumn("pt_end", StringType.STRING, null, false, null));
      for (int i = 1; i < partitionCols.size(); ++i) {
        exstorePartitionCols.add(partitionCols.get(i));
      }
      TableSchema exstoreTableSchema = new DdlTableSchema(schema.getColumns(), exstorePartitionCols);
      DdlStorageDescriptor sd = (DdlStorageDescriptor) table.getStorageDescriptor();
      // The descriptor is rebuilt as a new object carrying every field value of the source's
      // descriptor.
      sd = new DdlStorageDescriptor(sd.getColumns(),
              sd.getLocation(), sd.getInputFormat(), sd.getOutputFormat(),
              sd.getSerDeInfo(), sd.getBucketColumns(),
              sd.getBucketColumnOrders(), sd.getSortColumns(),
              sd.getBucketCount(), sd.getParameters());
      // The exstore table uses the source's project, comment, shard, retention, parameters and
      // user stats, has no view text, and passes true as the final argument.
      DdlTable exstoreTable = new DdlTable(Table.Category.EXSTORE,
              exstoreTableName, table.getProject(),
              table.getComment(), exstoreTableSchema, table.getShard(), table.getRetention(),
              null, sd, table.getParameters(), table.getUserStats(), true);
      tables.delete(exstoreTableName);
      tables.create(exstoreTable);
    }

    return null;
  }

  @Override
  public Void visit(StatisticStatement t, Void v) {
    t.getTable();
    // Only ADD statements are recorded. getTable throws if the target table is missing.
    if (t.getType() == StatisticStatement.Type.ADD) {
      DdlTable table = getTable(t.getTable().getName());
      if (table != null) {
        StatisticInfo statInfo = t.getInfo();
        ArrayList<String> cols = null;
        if (statInfo.getColumns() != null) {
          cols = new ArrayList<>();
          for (ColumnVariableFactor col : statInfo.getColumns()) {
            cols.add(col.getName().name());
          }
        }
        String filter = null;
        if (statInfo.getFilter() != null) {
          filter = statInfo.getFilter().toString();
        }
        String exp = null;

        // For EXPRESSION_CONDITION, the filter text moves into exp and filter becomes null.
        // Otherwise, the column names joined by commas become exp and the filter stays. For
        // example, columns a and b with filter text f give exp "a,b" and filter f. With no columns
        // and another category, exp stays null.
        StatisticInfo.Category statCat = statInfo.getCategory();
        if (statCat == StatisticInfo.Category.EXPRESSION_CONDITION) {
          exp = filter;
          filter = null;
        } else if (cols != null) {
          StringBuilder buf = new StringBuilder();
          for (int i = 0; i < cols.size(); ++i) {
            if (i > 0) {
              buf.append(',');
            }
            buf.append(cols.get(i));
          }
          exp = buf.toString();
        }
        table.addStat(statInfo.getCategory().toString(), exp, filter);
      }
    }

    return null;
  }

  /**
   * Resolves an optionally project-qualified name, using the default project when unqualified. It
   * throws RuntimeException naming the project, or project.table, when either is missing, so
   * callers never receive null.
   */
  DdlTable getTable(QualifiedName tableName) {
    String project = tableName.getProjectName() == null ?
        getProject() :
        tableName.getProjectName().name();
    String table = tableName.getName().name();
    DdlProject ddlProject = (DdlProject) odps.getProjects().get(project);
    if (ddlProject == null) {
      throw new RuntimeException("project " + project + " not found");
    }
    DdlTable ddlTable = (DdlTable) odps.getProjects().get(project).getTables().get(table);
    if (ddlTable == null) {
      throw new RuntimeException("table " + project + '.' + table + " not found");
    }
    return ddlTable;
  }

  @Override
  public Void visit(AlterPartitionProperties t, Void v) {
    // The partition must already exist, or a RuntimeException is thrown. Keys and values are both
    // lower-cased before merging into the partition's parameter map, or into a new map if it has
    // none. A later entry replaces an earlier one whose key differs only in case. For example,
    // 'Mode'='Fast' is stored as mode -> fast.
    DdlTable table = getTable(t.getTable().getName());
    PartitionSpec partitionSpec = getPartitionSpec(t.getTablePartition().getPartitions());
    DdlPartition partition = (DdlPartition) table.getPartition(partitionSpec);
    if (partition == null) {
      throw new RuntimeException("table " + t.getTable() + " does not have partition" + partitionSpec.toString());
    }
    Map<String, String> properties = partition.getParameters() == null ?
        new HashMap<>() : partition.getParameters();
    t.getProperties().forEach(s -> {
      String previous = properties.put(
          s.getKey().value().toLowerCase(), s.getValue().value().toLowerCase());
    });
    partition.setParameter(properties);
    return null;
  }

  @Override
  public Void visit(AlterTableProperties alterTableProperties, Void aVoid) {
    // A missing project or table is ignored. Unlike partition properties, keys and values keep
    // their case here. Afterwards the node is passed on to the TreeScanner handling for this
    // statement type.
    String projectName = getProject(alterTableProperties.getTable().getName());
    Project project = odps.getProjects().get(projectName);
    if (project == null) {
      return null;
    }
    Table table = project.getTables().get(alterTableProperties.getTable().getName().getName().name());
    if (table == null) {
      return null;
    }
    for(KeyValueProperty keyValueProperty : alterTableProperties.getProperties()) {
      table.getParameters().put(keyValueProperty.getKey().value(), keyValueProperty.getValue().value());
    }
    return super.visit(alterTableProperties, aVoid);
  }

  /**
   * Builds a spec from static partition expressions in order. It throws on a dynamic partition
   * with no value, on a non-literal value, or on a value that fails partValPattern, so one bad
   * entry rejects the whole list. For example, ds='x1', hr='03' gives ds=x1, hr=03.
   */
  public PartitionSpec getPartitionSpec(SyntaxTreeNodeList<PartitionExpression> partExps) {
    PartitionSpec partitionSpec = new PartitionSpec();
    for (PartitionExpression partExp : partExps) {
      Expression value = partExp.getValue();
      if (value == null) {
        throw new RuntimeException("dynamic partition is not supported in "
                + "alter table ... add partition ...");
      }

      if (!(value instanceof Literal)) {
        throw new RuntimeException("partition value must be a literal");
      }
      String partitionValue = ((Literal) value).value().toString();
      if (!partValPattern.matcher(partitionValue).matches()) {
        throw new RuntimeException("invalid partition value " + partitionValue);
      }
      partitionSpec.set(partExp.getName().name(), partitionValue);
    }
    return partitionSpec;
  }

  /**
   * Uses the qualifier's name when one is present, and the current default project otherwise.
   */
  String getProject(QualifiedName qName) {
    return qName.getProjectName() == null ?
        getProject() :
        qName.getProjectName().name();
  }

  /**
   * The default project moves as project-switch statements are visited, so the result depends on
   * how far the scan has reached.
   */
  String getProject() {
    return odps.getDefaultProject();
  }
}
