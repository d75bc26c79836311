/*
 * Resolves table types from an Odps metadata handle and refuses writes. resolve looks up the
 * project and the table, picks a category, and builds column and partition types with decimal
 * types replaced according to the context. View text is wrapped in a loader that parses it only on
 * demand. User statistics become StatisticInfo nodes by parsing generated "add statistic"
 * statements. initialize must run before resolve, because it supplies the context and the
 * replacement decimal type.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.StringCompilerInput;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.meta.exception.MetaException;

import java.util.ArrayList;
import java.util.List;

public class OdpsTableTypeResolver implements TableTypeResolver {
  private final Odps odps;
  private CompilerContext compilerContext;
  /**
   * Decimal type put into resolved column types: the legacy decimal, or a decimal with the
   * context's maximum precision and the default scale.
   */
  DecimalType replacementDecimalType;
  
  /**
   * Shared source info for column types built from metadata rather than from script text, with a
   * fixed position 0,0,0 under the resolver's name.
   */
  private static final ParseTreeInfo GENERATED_INFO = new ParseTreeInfo() {
    @Override
    public String text() {
      return "Resolver generated";
    }
    
    final TokenPosition generatedPos = new TokenPosition("OdpsTableTypeResolver", 0, 0, 0);
    @Override
    public TokenPosition pos() {
      return generatedPos;
    }

    @Override
    public TokenPosition endPos() {
      return generatedPos;
    }
  };
  
  public OdpsTableTypeResolver(Odps odps) {
    assert odps != null;
    this.odps = odps;
  }
  
  @Override
  public void initialize(CompilerContext context) {
    this.compilerContext = context;
    this.replacementDecimalType = context.usingLegacyDecimal() ? DecimalType.DECIMAL_LEGACY
        : DecimalType.create(compilerContext.getTypeConversion().getMaxDecimalPrecision(), TypeUtil.DEFAULT_DECIMAL_SCALE);
  }

  @Override
  public TableTypeInfo resolve(String project, String name) {
    return loadTableTypeFromOdps(project, name);
  }

  /**
   * Returns null when the project or the table is missing, or when reading shard or external
   * metadata fails, which is logged as "table.load.fail". A view prefers its expanded text, and
   * the useExpandedViewText flag later controls alias generation.
   */
  private TableTypeInfo loadTableTypeFromOdps(String project, String name) {
    TableSchema schema = null;
    String viewText = null;
    OdpsTableCategory tableCategory = OdpsTableCategory.OFFLINE;

    Project proj = odps.getProjects().get(project);
    if (proj == null) {
      return null;
    }
    Table table = proj.getTables().get(name);
    if (table == null) {
      return null;
    }
    try {
      Shard shard = table.getShard();
      if (shard != null) {
        // A shard whose hub lifecycle is -1 makes the table SHARD, and any other value makes it
        // HUB; an external table is EXTERNAL even if it also has a shard.
        tableCategory = shard.getHubLifecycle() != -1 ? 
            OdpsTableCategory.HUB : OdpsTableCategory.SHARD;
      }
      if (table.isExternal()){
        tableCategory = OdpsTableCategory.EXTERNAL;
      }
    } catch (MetaException ex) {
      compilerContext.getLogger().log(new TypeError(Token.EOF, "table.load.fail", ex.getMessage()));
      return null;
    }
    boolean useExpandedViewText = false;
    if (table.isVirtualView()) {
      viewText = table.getViewExpandedText();
      if (viewText == null) {
        viewText = table.getViewText();
      } else {
        useExpandedViewText = true;
      }
    }
    schema = table.getSchema();
    TableTypeInfo tableTypeInfo = null;
    if (schema != null) {
      TableType columnsType = fromColumns(name, schema.getColumns(), false);
      List<Column> partitionColumns = schema.getPartitionColumns();
      TableType partitionsType = null;
      if (partitionColumns != null && !partitionColumns.isEmpty()) {
        partitionsType = fromColumns(name, partitionColumns, true);
      }
      tableTypeInfo = new TableTypeInfo(null, table, tableCategory, columnsType, partitionsType, 
          null, table.getStorageDescriptor(), table.isExstorePhysical());
    }
    // A view with a schema gets the view query attached to its existing info. A view without a
    // schema gets info built from the table and the loader alone, with no column types to declare.
    if (viewText != null) {
      TableTypeInfo.ViewQueryBuilder funDef = new LazyViewTextLoader(project, name,
          tableTypeInfo == null ? null : tableTypeInfo.columnsType,
          viewText, useExpandedViewText,
          compilerContext);
      assert tableTypeInfo == null || tableTypeInfo.partitionsType == null;
      if (tableTypeInfo == null) {
        tableTypeInfo = new TableTypeInfo(table, funDef);
      } else {
        tableTypeInfo.setViewQuery(funDef);
      }
    }
    // Statistics are attached to whichever info was built above.
    List<StatisticCounter> stats = table.getUserStats();
    if (stats != null) {
      tableTypeInfo.stats = getStatInfos(project, name, stats);
    }
    return tableTypeInfo;
  }
  
  /**
   * Builds one column type per metadata column, carrying the table name and nullability. Partition
   * columns are forced to STRING when the context is not Hive-compatible and uses legacy types.
   * Decimal types are then replaced.
   */
  TableType fromColumns(String tableName, List<Column> columns, boolean isPartitions) {
    List<ColumnType> columnTypes = new ArrayList<>(columns.size());
    for (Column c : columns) {
      String columnName = c.getName();
      Type columnType = c.getType();
      if (isPartitions && !compilerContext.isHiveCompatible() 
          && compilerContext.usingLegacyTypes() && columnType != PrimitiveTypes.STRING) {
        columnType = PrimitiveTypes.STRING;
      }
      columnType = resolveDecimalType(columnType);
      columnTypes.add(new ColumnType(GENERATED_INFO, columnType, columnName, tableName, c.isNullable()));
    }
    return new TableType(columnTypes);
  }
  
  /**
   * A null from fixDecimalType keeps the original type.
   */
  private Type resolveDecimalType(Type type) {
    Type fixed = TypeUtil.fixDecimalType(type, replacementDecimalType);
    return fixed == null ? type : fixed;
  }

  /**
   * Each counter becomes "add statistic" text, parsed under the name
   * "stat_<id>_<project>_<table>". Every StatisticInfo found in the parse result is given the
   * counter's id and collected, and one parser is reused for all counters.
   */
  List<StatisticInfo> getStatInfos(String project, String name, List<StatisticCounter> stats) {
    AntlrScriptParser parser = new AntlrScriptParser();
    List<StatisticInfo> statInfos = new ArrayList<>(stats.size());
    parser.initialize(compilerContext);
    StringBuilder buf = new StringBuilder();
    for (StatisticCounter stat : stats) {
      String statStmt = makeAddStatStatement(project, name, stat);
      String statName = "stat_" + stat.getId() + '_' + project + '_' + name;
      Script script = parser.parse(new StringCompilerInput(statName, statStmt));
      script.accept(new TreeScanner<Void, Void>() {
        @Override
        public Void visit(StatisticInfo t, Void v) {
          t.setId(stat.getId());
          statInfos.add(t);
          return null;
        }
      }, null);
      buf.setLength(0);
    }
    return statInfos;
  }

  /**
   * For project p, table t, statistic n, expression e and filter f this builds "add statistic p.t
   * n e f;", with p and t rendered through Identifier. A null expression or filter is left out
   * together with its leading space.
   */
  static String makeAddStatStatement(String project, String tableName, StatisticCounter stat) {
    StringBuilder buf = new StringBuilder();
    buf.append("add statistic ");
    buf.append(new Identifier(project)).append('.').append(new Identifier(tableName)).append(' ');
    buf.append(stat.getName());
    String exp = stat.getExpression();
    if (exp != null) {
      buf.append(' ').append(stat.getExpression());
    }
    String filter = stat.getFilter();
    if (filter != null) {
      buf.append(' ').append(filter);
    }
    buf.append(';');
    return buf.toString();
  }

  @Override
  public TableTypeInfo putIfAbsent(String project, String name, TableTypeInfo tableTypeInfo) {
    assert false; // deny writes
    return null;
  }

  @Override
  public TableTypeInfo remove(String project, String name) {
    assert false; // deny writes
    return null;
  }
  
  /**
   * Uses the name's own project when it has one, otherwise the metadata handle's default project.
   */
  String getProject(QualifiedName qName) {
    return qName.getProjectName() != null ? qName.getProjectName().name() : odps.getDefaultProject();
  }
  
  /**
   * Keeps the view text and parses it only when getViewQuery is called; each call parses it again.
   */
  private static class LazyViewTextLoader implements TableTypeInfo.ViewQueryBuilder {
    private String viewText;
    private boolean isExpandedViewText;
    private CompilerContext compilerContext;
    private String project;
    private String name;
    private TableType type;
    
    LazyViewTextLoader(String project, String name, TableType type, String viewText, 
        boolean isExpandedViewText,
        CompilerContext compilerContext) {
      this.viewText = viewText;
      this.isExpandedViewText = isExpandedViewText;
      this.compilerContext = compilerContext;
      this.project = project;
      this.name = name;
      this.type = type;
    }
    
    @Override
    public FunctionDefinition getViewQuery() {
      AntlrScriptParser parser = new AntlrScriptParser();
      parser.initialize(compilerContext);
      // The appended newline and semicolon end the text as a statement even when the view text
      // ends in a comment or lacks its own terminator.
      Script script = parser.parse(
          new StringCompilerInput(project + '.' + name, viewText + "\n;"));
      final Statement[] stmt = new Statement[1];
      // Records the first statement that is neither compound nor empty. For expanded view text, it
      // also gives each unaliased, project-qualified table factor the alias "project.table", e.g.
      // p1.t1 gets the alias "p1.t1".
      new TreeScanner<Void, Void>() {
        @Override
        public Void visit(TableFactor t, Void v) {
          super.visit(t, v);
          if (!isExpandedViewText) {
            // aliases are only generated for expanded view text
            return null;
          }
          if (t.getAlias() != null) {
            return null;
          }
          if (!(t.getTable() instanceof TableNameRef)) {
            // FROM expression
            return null;
          }
          TableNameRef tableNameRef = (TableNameRef)t.getTable();
          QualifiedName name = tableNameRef.getName();
          if (name.getProjectName() != null) {
            String generatedAliasName = name.getProjectName().name() + '.' + 
                name.getName().name();
            t.setAlias(new Identifier(tableNameRef.pt, generatedAliasName));
          }
          return null;
        }
        
        @Override
        public Void scan(SyntaxTreeNode t, Void v) {
          if (t == null) {
            return null;
          }
          if (stmt[0] == null) {
            if (t instanceof Statement && !(t instanceof CompoundStatement) &&
                (!(t instanceof EmptyStatement))) { 
              stmt[0] = (Statement)t;
            }
          }
          return super.scan(t, v);
        }
      }.scan(script, null);
      
      Statement firstStmt = stmt[0];
      // Precedence: a function defined in the text, else a CREATE VIEW statement's query, else a
      // bare table expression. A bare expression is wrapped in a function named project.name that
      // assigns it to "@"+name and declares the schema's columns as its return type when they are
      // known. Anything else gives null.
      if (script.getFunctions() != null && !script.getFunctions().isEmpty()) {
        return script.getFunctions().get(0);
      } else if (firstStmt instanceof CreateViewStatement) {
        return ((CreateViewStatement)firstStmt).getQuery();
      } else if (firstStmt instanceof ExpressionStatement) {
        Expression exp = ((ExpressionStatement)firstStmt).getExpression();
        if (exp instanceof TableExpression) {
          Variable retVar = new Variable(exp.pt, "@" + name, false);
          TableTypeDeclaration returnTypeDecl = type == null ? null : Type2Decl.fromType(type);
          TableExpression query = (TableExpression)exp;
          AssignmentStatement assignStmt = new AssignmentStatement(retVar, null, query);
          CompoundStatement body = new CompoundStatement(query.pt,
              new SyntaxTreeNodeList<Statement>(assignStmt));
          FunctionDefinition funDef = new FunctionDefinition(exp.pt, 
              new QualifiedName(project, name), SyntaxTreeNodeList.EMPTY, retVar, 
              returnTypeDecl, body);
          return funDef;
        }
      }
      return null;
    }

    @Override
    public String getViewText() {
      return viewText;
    }
    
  }
}
