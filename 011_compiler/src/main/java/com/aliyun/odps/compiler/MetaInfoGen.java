/*
 * Turns parsed DDL syntax trees (CREATE TABLE, CREATE TABLE LIKE, CREATE VIEW, ALTER TABLE …
 * CLUSTERED) into metadata objects: tables, schemas, partitions, storage descriptors and SerDe
 * settings. The static generate methods start a visitor pass over a node, and the visit overload
 * for that statement kind builds the result. The shared fields defaultProject and
 * defaultFileFormat fill in names and formats the statement leaves out. Helper methods build
 * columns, storage descriptors, row-format SerDe parameters and resource references; ClusteredInfo
 * converts a CLUSTERED BY clause into bucket and sort settings.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.DdlOrder;
import com.aliyun.odps.compiler.meta.DdlSerDeInfo;
import com.aliyun.odps.compiler.meta.DdlShard;
import com.aliyun.odps.compiler.meta.DdlStorageDescriptor;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.ResourceReference;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlColumn;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlPartition;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlTable;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlTableSchema;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Visitor whose overloads each return a freshly built DdlTable. The Void parameter is always
 * passed as null.
 */
public class MetaInfoGen extends TreeScanner<OdpsEntity, Void> {
  /**
   * Project used whenever a table or resource name has no project prefix.
   */
  String defaultProject;
  /**
   * Format name used when CREATE TABLE names no file format; it may be null.
   */
  String defaultFileFormat;

  MetaInfoGen(String defaultProject, String defaultFileFormat) {
    this.defaultProject = defaultProject;
    this.defaultFileFormat = defaultFileFormat;
  }

  /**
   * 生成元信息
   */
  @SuppressWarnings("unchecked")
  public static <T extends OdpsEntity> T generate(String defaultProject, SyntaxTreeNode t) {
    // With a null default format, CREATE TABLE falls back to CFile formats, and CREATE TABLE LIKE
    // uses "CFILE".
    return generate(defaultProject, null, t);
  }

  @SuppressWarnings("unchecked")
  public static <T extends OdpsEntity> T generate(String defaultProject, String defaultFileFormat, SyntaxTreeNode t) {
    // The unchecked cast is only valid when the caller's T matches what the visit overload for
    // this node returns. A mismatch fails at the caller's assignment, not here.
    return (T) t.accept(new MetaInfoGen(defaultProject, defaultFileFormat), null);
  }

  @Override
  public Table visit(CreateTableStatement t, Void v) {
    QualifiedName tableName = t.getName().getName();
    // A missing project prefix falls back to defaultProject. For example, "t1" in default project
    // "p" gives project "p" and name "t1".
    String project = tableName.getProjectName() == null ? defaultProject : tableName.getProjectName().name();
    String name = tableName.getName().name();
    String comment = t.getComment() == null ? null : t.getComment().value();

    DdlTableSchema schema = null;
    // With a data source, the columns come from the type info already resolved for the table name,
    // not from declared columns. The assert only holds if that type info was attached earlier.
    if (t.getDataSource() != null) {
      TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t.getName());
      assert tableTypeInfo != null;
      schema = createSchema(tableTypeInfo);
    } else {
      schema = createSchema(t);
    }
    DdlShard shard = null;
    BigintLiteral shardNum = t.getShards();
    if(shardNum != null) {
      // The shard descriptor exists only when a shard count is given. A missing hub lifecycle is
      // stored as -1.
      long hubLifecycle = t.getHubLifecycle() == null ? -1L : t.getHubLifecycle().value().longValue();
      shard = new DdlShard(hubLifecycle, shardNum.value());
    }

    Map<String, String> params = new LinkedHashMap<String, String>();
    Table.Category tableCategory;
    // EXTERNAL takes precedence over shards, so an external table with shards is still categorised
    // EXTERNAL.
    if (t.isExternal()) {
      tableCategory = Table.Category.EXTERNAL;
      params.put("EXTERNAL", "TRUE");
    } else if (t.getShards() != null) {
      tableCategory = Table.Category.SHARD;
    } else {
      tableCategory = Table.Category.OFFLINE;
    }
    if (t.getStoredBy() != null) {
      params.put("storage_handler", t.getStorageHandler().value());
    }
    // Table properties go in last, so a property with key "EXTERNAL" or "storage_handler"
    // overwrites the value set above. The LinkedHashMap keeps insertion order.
    if (t.getTblProperties() != null) {
      for (KeyValueProperty property : t.getTblProperties()) {
        params.put(property.getKey().value(), property.getValue().value());
      }
    }
    // The storage descriptor reuses the schema's data columns, so both objects share one column
    // list.
    DdlTable table = new DdlTable(
            tableCategory,
            name,
            project,
            comment,
            schema,
            shard,
            getLifecycleDays(t.getLifecycle()),
            null/* viewText */,
            generateStorageDescriptor(t, schema.getColumns()),
            params);
    return table;
  }

  @Override
  public Table visit(AlterTableClustered t, Void v) {
    // Starts from the table's descriptor, or from the partition's when a partition spec is given.
    // An unresolved partition returns the table unchanged.
    Table table = TreeExt.table(t.getTable());
    Partition partition = null;
    StorageDescriptor sd = table.getStorageDescriptor();

    if (t.getPartitionSpec() != null) {
      partition = TreeExt.partition(t.getPartitionSpec());
      if (partition == null) {
        return table;
      }
      sd = partition.getStorageDescriptor();
    }

    // Current bucket settings are the baseline. A null descriptor yields nulls and a count of 0,
    // and each branch below overrides only what it changes.
    Map<String, String> sdParams = sd == null ? null : sd.getParameters();
    List<String> bucketColumns = sd == null ? null : sd.getBucketColumns();
    List<Order.OrderType> bucketColumnOrders = sd == null ? null : sd.getBucketColumnOrders();
    List<Order> sortColumns = sd == null ? null : sd.getSortColumns();
    int bucketCount = sd == null ? 0 : sd.getBucketCount();
    // CLUSTERED BY replaces bucket columns, orders, sort columns and count. Its cluster type is
    // merged into the map returned by getParameters(), if any.
    if (t.getClusteredBy() != null) {
      ClusteredInfo clusteredInfo = new ClusteredInfo(t.getClusteredBy());
      bucketColumns = clusteredInfo.bucketCols;
      bucketColumnOrders = clusteredInfo.bucketColOrders;
      sortColumns = clusteredInfo.getSortCols();
      if (sdParams != null) {
        sdParams.putAll(clusteredInfo.sdParams);
      } else {
        sdParams = clusteredInfo.sdParams;
      }
      bucketCount = clusteredInfo.getBucketCount();
    } else if (t.isNotClustered()) {
      bucketColumns = null;
      sortColumns = null;
      bucketCount = 0;
      // 清除 cluster type
      if (sdParams != null) {
        sdParams.remove("odps.cluster.type");
      }
    } else if (t.isNotSorted()) {
      sortColumns = null;
    }

    // Everything except the bucketing fields is copied unchanged from the chosen descriptor.
    DdlStorageDescriptor newSd = new DdlStorageDescriptor(sd.getColumns(), sd.getLocation(), sd.getInputFormat(), sd.getOutputFormat(),
        sd.getSerDeInfo(),
        bucketColumns,
        bucketColumnOrders,
        sortColumns,
        bucketCount,
        sdParams);
    // For a partition change, the table keeps its original descriptor and newSd goes only to the
    // partition. Otherwise newSd becomes the table's descriptor.
    DdlTable newTable = new DdlTable(table.getCategory(), table.getName(), table.getProject(),
        table.getComment(),
        table.getSchema(),
        table.getShard(),
        table.getRetention(),
        table.getViewText(),
        t.getPartitionSpec() == null ? newSd : table.getStorageDescriptor(),
        table.getParameters());
    // The partition is rebuilt with the new descriptor and registered on the new table under its
    // own spec.
    if (partition != null) {
      Partition newPartition = new DdlPartition(partition.getPartitionSpec(), newSd);
      newTable.addPartition(newPartition.getPartitionSpec(), newPartition);
    }
    return newTable;
  }

  /**
   * CREATE [EXTERNAL] TABLE [IF NOT EXISTS] table_name
   *   [ (col_name data_type [COMMENT col_comment], ...) ]
   *   [COMMENT table_comment]
   *   [PARTITIONED BY (col_name data_type [COMMENT col_comment], ...)]
   *   [CLUSTERED BY (col_name, col_name, ...) [SORTED BY (col_name [ASC|DESC], ...)] INTO num_buckets BUCKETS];
   *
   * tableLikeExpr
   *   : 'LIKE' tableNameRef
   */
  @Override
  public Table visit(CreateTableLikeStatement t, Void v) {
    // Both the schema and the name are read from t.getTable(), and partition columns come from
    // that type info.
    TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t.getTable());
    assert tableTypeInfo != null;
    DdlTableSchema schema = createSchema(tableTypeInfo);
    QualifiedName tableName = t.getTable().getName();
    String project = tableName.getProjectName() == null ? defaultProject : tableName.getProjectName().name();
    String name = tableName.getName().name();
    // Unlike CREATE TABLE, no clauses are read here: the descriptor comes straight from the
    // default format name, or "CFILE" when none is set.
    StorageDescriptor sd = TableFileFormat.getStorageDescriptor(
        defaultFileFormat == null ? "CFILE" : defaultFileFormat);

    DdlTable table = new DdlTable(
            Table.Category.OFFLINE,
            name,
            project,
            null /* comment */,
            schema,
            null,
            getLifecycleDays(t.getLifecycle()),
            null, /* viewText */
            sd,
            null /* parameters */
    );
    return table;
  }

  /**
   * Returns 0 when there is no LIFECYCLE clause.
   */
  static int getLifecycleDays(LifecycleClause lifecycle) {
    if (lifecycle == null) {
      return 0;
    }
    // Prefers the value TreeExt has attached to the literal, and uses the literal's own value only
    // when none is attached.
    Object value = TreeExt.value(lifecycle.getLifecycleDays());
    if (value == null) {
      value = lifecycle.getLifecycleDays().value();
    }
    // The value must be a Number, and intValue truncates it; a value above Integer.MAX_VALUE
    // wraps.
    return ((Number) value).intValue();
  }

  // StorageDescriptor:
  //    [ROW FORMAT DELIMETED
  //    [FIELDS TERMINATED BY char]
  //    [COLLECTION ITEMS TERMINATED BY char]
  //    [MAP KEYS TERMINATED BY char]
  //    [LINES TERMINATED BY char]
  //    [NULL DEFINED AS char]]
  //    [STORED AS [file_format]]
  //    [STORED BY storage_handler];
  //
  // file_format:
  //    : SEQUENCEFILE
  //    | TEXTFILE
  //    | RCFILE
  public DdlStorageDescriptor generateStorageDescriptor(CreateTableStatement t, List<Column> columns) {
    // Only the cluster type from CLUSTERED BY ends up in the descriptor parameters; SerDe settings
    // go into serDeParams below.
    Map<String, String> sdParams = new LinkedHashMap<String, String>();
    ClusteredByClause clusteredBy = t.getClusteredBy();
    ClusteredInfo clusteredInfo = null;
    if (clusteredBy != null) {
      clusteredInfo = new ClusteredInfo(clusteredBy);
      // set cluster.type
      if (clusteredInfo.sdParams != null) {
        sdParams.putAll(clusteredInfo.sdParams);
      }
    }

    String inputFormat = null;
    String outputFormat = null;
    String serDeName = null;
    // Defaults used when no named format or row format overrides them.
    String serializationLib = "com.aliyun.alsario.serde.CFileSerDe";
    String serializationFormat = "1";

    // default to CFILE
    StoredByClause storedBy = t.getStoredBy();
    // Without STORED BY, input and output default to CFile, unless a named format below replaces
    // them.
    if (storedBy == null) {
      inputFormat = "com.aliyun.alsario.serde.CFileInputFormat";
      outputFormat = "com.aliyun.alsario.serde.CFileOutputFormat";
    }

    TableFileFormat fileFormat = t.getFileFormat();
    String fileFormatName = null;
    // An explicit STORED AS clause disables defaultFileFormat, even when the clause has no format
    // name.
    if (fileFormat != null) {
      if (fileFormat.getFormatName() != null) {
        fileFormatName = fileFormat.getFormatName().name;
      }
    } else {
      fileFormatName = defaultFileFormat;
    }
    Map<String, String> serDeParams = new LinkedHashMap<String, String>();
    // A named format copies input, output and SerDe class from its template descriptor. Its
    // "serialization.format" is held back so the row format can still override it. If the template
    // is null, the earlier values remain.
    if (fileFormatName != null) {
      StorageDescriptor sd = TableFileFormat.getStorageDescriptor(fileFormatName);
      if (sd != null) {
        inputFormat = sd.getInputFormat();
        outputFormat = sd.getOutputFormat();
        SerDeInfo serDeInfo = sd.getSerDeInfo();
        serializationLib = serDeInfo.getSerializationLib();
        if (serDeInfo.getParameters() != null) {
          for (Map.Entry<String, String> kv : sd.getSerDeInfo().getParameters().entrySet()) {
            if ("serialization.format".equals(kv.getKey())) {
              serializationFormat = kv.getValue();
            } else {
              serDeParams.put(kv.getKey(), kv.getValue());
            }
          }
        }
      }
    } else if (fileFormat != null) {
      // STORED AS without a name carries explicit input and output format strings, and these are
      // used as given.
      inputFormat = fileFormat.getInputFormat().value();
      outputFormat = fileFormat.getOutputFormat().value();
    } else {
      // 未指定，或者file_format非法，走默认
      inputFormat = "com.aliyun.alsario.serde.CFileInputFormat";
      outputFormat = "com.aliyun.alsario.serde.CFileOutputFormat";
    }

    // A row format's SerDe class replaces the file format's class. Its delimiters and
    // "serialization.format" go directly into serDeParams.
    TableRowFormat rowFormat = t.getRowFormat();
    if (rowFormat != null) {
      String userDefineLib = genRowFormatInfo(rowFormat, serDeParams);
      if (userDefineLib != null) {
        serializationLib = userDefineLib;
      }
    }
    // putIfAbsent keeps a "serialization.format" already written by the row format. For example,
    // FIELDS TERMINATED BY ',' keeps ",", while no row format gives the template's value or "1".
    serDeParams.putIfAbsent("serialization.format", serializationFormat);

    // STORED BY SerDe properties are applied last, with put, so they override every key set above.
    if (storedBy != null && storedBy.getSerDeProperties() != null) {
      for (KeyValueProperty kv : storedBy.getSerDeProperties()) {
        serDeParams.put(kv.getKey().value(), kv.getValue().value());
      }
    }
    List<ResourceReference> resources = null;
    // Resources are kept both as references on the SerDe info and as one comma-joined "resources"
    // parameter.
    if (t.getResources() != null) {
      resources = getResourceReferences(defaultProject, Arrays.asList(t.getResources()));
      String resourcesStr = formatSerDeResources(resources);
      serDeParams.put("resources", resourcesStr);
    }
    DdlSerDeInfo serDeInfo = new DdlSerDeInfo(serDeName, serializationLib, resources, serDeParams);

    // Without LOCATION, a location is derived from the project and table name. Bucketing fields
    // are null, or 0 for the count, when there is no CLUSTERED BY.
    DdlStorageDescriptor sd = new DdlStorageDescriptor(columns,
        t.getLocation() == null ? getMockedDdlLocation(t.getName()) : t.getLocation().value(),
        inputFormat,
        outputFormat,
        serDeInfo,
        clusteredInfo == null ? null : clusteredInfo.bucketCols,
        clusteredInfo == null ? null : clusteredInfo.bucketColOrders,
        clusteredInfo == null ? null : clusteredInfo.sortCols,
        clusteredInfo == null ? 0 : clusteredInfo.bucketCount,
        sdParams
      );
    return sd;
  }

  /**
   * Writes the row format's settings into the caller's serDeParams. It returns the SerDe class
   * name only when ROW FORMAT SERDE is used, and null for the delimited form.
   */
  public static String genRowFormatInfo(TableRowFormat rowFormat, Map<String, String> serDeParams) {
    String serializationLib = null;
    String serializationFormat = null;

    // With a SerDe class, only its properties are copied. A "serialization.format" property is
    // held back and written last.
    if (rowFormat.getSerDeName() != null) {
      serializationLib = rowFormat.getSerDeName().value();
      if (rowFormat.getSerDeProperties() != null) {
        for (KeyValueProperty kv : rowFormat.getSerDeProperties()) {
          if ("serialization.format".equals(kv.getKey().value())) {
            serializationFormat = kv.getValue().value();
          } else {
            serDeParams.put(kv.getKey().value(), kv.getValue().value());
          }
        }
      }
    } else {
      // In the delimited form, the field delimiter also becomes "serialization.format". The escape
      // character is recorded only together with a field delimiter.
      if (rowFormat.getFieldTerminator() != null) {
        String fieldDelim = rowFormat.getFieldTerminator().value();
        serializationFormat = fieldDelim;
        serDeParams.put("field.delim", fieldDelim);
        if (rowFormat.getFieldEsc() != null) {
          serDeParams.put("escape.delim", rowFormat.getFieldEsc().value());
        }
      }

      if (rowFormat.getCollectionItemTerminator() != null) {
        String collectionDelim = rowFormat.getCollectionItemTerminator().value();
        serDeParams.put("collection.delim", collectionDelim);
        serDeParams.put("colelction.delim", collectionDelim);
      }

      if (rowFormat.getMapKeyTerminator() != null) {
        serDeParams.put("mapkey.delim", rowFormat.getMapKeyTerminator().value());
      }

      if (rowFormat.getLineTerminator() != null) {
        serDeParams.put("line.delim", rowFormat.getLineTerminator().value());
      }

      if (rowFormat.getNullDef() != null) {
        serDeParams.put("serialization.null.format", rowFormat.getNullDef().value());
      }
    }

    // Written after the loops, so it overrides any earlier "serialization.format" in the map.
    if (serializationFormat != null) {
      serDeParams.put("serialization.format", serializationFormat);
    }
    return serializationLib;
  }

  private String getMockedDdlLocation(TableNameRef tableName) {
    String projectName = tableName.getName().getProjectName() == null ?
        defaultProject : tableName.getName().getProjectName().name();
    return "pangu://<mockedcluster>/" + projectName.toLowerCase() + '/'
           + tableName.getName().getName().name().toLowerCase();
  }

  /**
   * Joins references as project/resources/name with commas. For example, (p1,a.jar) and (p2,b.txt)
   * give "p1/resources/a.jar,p2/resources/b.txt", and an empty list gives "".
   */
  public static String formatSerDeResources(List<ResourceReference> resources) {
    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (ResourceReference res : resources) {
      if (first) {
        first = false;
      } else {
        buf.append(',');
      }
      buf.append(res.getProject()).append("/resources/").append(res.getName());
    }
    return buf.toString();
  }

  @Override
  public Table visit(CreateViewStatement t, Void v) {
    QualifiedName tableName = t.getName().getName();
    String project = tableName.getProjectName() == null ? defaultProject : tableName.getProjectName().name();
    String name = tableName.getName().name();
    String comment = t.getComment() == null ? null : t.getComment().value();
    // A view stores its query text and gets the "resources" parameter only when resources are
    // listed.
    String viewText = t.getQueryText();
    Map<String, String> parameters = null;
    if (t.getResources() != null) {
      parameters = new HashMap<String, String>();
      parameters.put("resources", formatSerDeResources(getResourceReferences(defaultProject, t.getResources())));
    }

    // A view has no storage descriptor or shard, and its retention is 0. It gets a schema only
    // when an explicit column list is given.
    DdlTable table = new DdlTable(Table.Category.VIRTUAL_VIEW, name, project, comment,
        t.getColumns() == null ? null : createSchema(t.getColumns()),
        null,
        0,
        viewText,
        null,
        parameters);
    return table;
  }

  /**
   * Missing partition types become an empty list rather than null, so table schemas always have a
   * partition list.
   */
  private static DdlTableSchema createSchema(TableTypeInfo tableTypeInfo) {
    List<Column> columns = makeOdpsColumns(tableTypeInfo.columnsType);
    List<Column> partitionColumns = null;

    if (tableTypeInfo.partitionsType != null) {
      partitionColumns = makeOdpsColumns(tableTypeInfo.partitionsType);
    } else {
      partitionColumns = new ArrayList<Column>();
    }
    return new DdlTableSchema(columns, partitionColumns);
  }

  /**
   * Same shape as the overload above, but built from the declared column and partition syntax.
   */
  private DdlTableSchema createSchema(CreateTableStatement t) {
    List<Column> columns = makeColumns(t.getColumnSchema());
    List<Column> partitionColumns = null;

    if (t.getPartitionSchema() != null) {
      partitionColumns = makeColumns(t.getPartitionSchema());
    } else {
      partitionColumns = new ArrayList<Column>();
    }
    return new DdlTableSchema(columns, partitionColumns);
  }

  /**
   * Used for views: the partition list is null here, not empty.
   */
  private DdlTableSchema createSchema(SyntaxTreeNodeList<NameType> columnDecls) {
    return new DdlTableSchema(makeColumns(columnDecls), null);
  }

  private static List<Column> makeColumns(TableTypeDeclaration tableTypeDecl) {
    return makeColumns(tableTypeDecl.getColumns());
  }

  /**
   * Column names are lower-cased, and types are resolved through TreeExt. The nullability and
   * default value come from the declaration.
   */
  private static List<Column> makeColumns(
          SyntaxTreeNodeList<NameType> columnDecls) {
    List<Column> columns = new ArrayList<Column>(columnDecls.size());
    for (NameType colDecl: columnDecls) {
      String name = colDecl.getName().name();
      Type type = TreeExt.type(colDecl.getType());
      String comment = colDecl.getComment() == null ? null : colDecl.getComment().value;
      columns.add(new DdlColumn(name.toLowerCase(), type, comment, colDecl.isNullable(), colDecl.getDefaultValueString()));
    }
    return columns;
  }

  /**
   * Column names are kept as the resolved type gives them, without lower-casing, and no default
   * value is set.
   */
  private static List<Column> makeOdpsColumns(TableType type) {
    List<Column>
        cols = new ArrayList<Column>(type.getColumnCount());
    for (ColumnType colType: type) {
      cols.add(new DdlColumn(colType.getName(),
          colType.getType(),
          colType.getComment(),
          colType.isNullable(),
          null));
    }
    return cols;
  }

  /**
   * Uses a fresh default builder to report malformed paths.
   */
  public static List<ResourceReference> getResourceReferences(
          String defaultProject, List<StringLiteral> resourcesSpec) {
    return getResourceReferences(defaultProject, resourcesSpec, BadResourceFormatException.builder());
  }

  /**
   * Copies the results into a new list of the base type.
   */
  public static List<ResourceReference> getResourceReferences(
          String defaultProject, List<StringLiteral> resourcesSpec,
          BadResourceFormatException.BadResourceFormatExceptionBuilder builder) {
    return new ArrayList<ResourceReference>(
        getResourceReferenceFromStringLiterals(defaultProject, resourcesSpec, builder));
  }

  /**
   * Each literal may hold several comma-separated paths, and each yields one reference tagged with
   * the literal's parse position.
   */
  public static List<ResourceReferenceFromStringLiteral> getResourceReferenceFromStringLiterals(
          final String defaultProject, List<StringLiteral> resourcesSpec,
          final BadResourceFormatException.BadResourceFormatExceptionBuilder builder) {
    List<ResourceReferenceFromStringLiteral> resources
            = new ArrayList<ResourceReferenceFromStringLiteral>(resourcesSpec.size());

    for (StringLiteral resGroup: resourcesSpec) {
      // Paths are not trimmed, so a space after a comma stays in the name.
      for (String resPath: resGroup.value().split(",")) {
        String resProject;
        String resName;
        // A path with a slash must be project/kind/name. For example, "p/resources/x.jar" gives
        // (p, x.jar), and a bare "y.jar" gives (defaultProject, y.jar).
        if (resPath.indexOf('/') >= 0) {
          String[] fields = resPath.split("/");
          // String.split drops trailing empty fields, so "p/resources/" yields two fields and is
          // reported. After the error, the rest of this literal's paths are skipped.
          if (fields.length != 3 || fields[0].isEmpty() || fields[2].isEmpty()) {
            builder.error(resGroup.pt, resPath);
            break;
          } else if (!fields[1].equalsIgnoreCase("resources")) {
            // A middle segment other than "resources" (for example "p/files/x") only warns, and
            // the reference is still added.
            builder.warn(resGroup.pt, resPath);
          }
          resProject = fields[0];
          resName = fields[2];
        } else {
          resProject = defaultProject;
          resName = resPath;
        }
        resources.add(new ResourceReferenceFromStringLiteral(resGroup.pt, resProject, resName));
      }
    }

    return resources;
  }

  /**
   * Converts a CLUSTERED BY clause into descriptor fields, and its constructor does all the work.
   * For example, CLUSTERED BY (A DESC) INTO 4 BUCKETS gives bucketCols ["a"], orders [DESC],
   * bucketCount 4 and cluster type "hash".
   */
  static class ClusteredInfo {
    private Map<String, String> sdParams = new LinkedHashMap<String, String>();
    private List<Order> sortCols;
    private int bucketCount;
    private List<String> bucketCols;
    private List<Order.OrderType> bucketColOrders;

    ClusteredInfo(ClusteredByClause clusteredBy) {
      // RANGE clustering is recorded as "range"; every other clustering is recorded as "hash".
      sdParams.put("odps.cluster.type", clusteredBy.isRange() ? "range" : "hash");
      this.bucketCols = new ArrayList<String>(clusteredBy.getBucketCols().size());
      this.bucketColOrders = new ArrayList<Order.OrderType>(clusteredBy.getBucketCols().size());
      // Each bucket and sort expression must be a plain column reference, or the cast throws
      // ClassCastException. Names are lower-cased.
      for (OrderByExpression bucketCol: clusteredBy.getBucketCols()) {
        bucketCols.add(((ColumnVariableFactor) bucketCol.getExpression()).getName().name().toLowerCase());
        bucketColOrders.add(bucketCol.isDesc() ? Order.OrderType.DESC : Order.OrderType.ASC);
      }
      if (clusteredBy.getSortCols() != null) {
        this.sortCols = new ArrayList<Order>(clusteredBy.getSortCols().size());
        for (OrderByExpression sortCol: clusteredBy.getSortCols()) {
          DdlOrder order = new DdlOrder(((ColumnVariableFactor) sortCol.getExpression()).getName().name().toLowerCase(),
              sortCol.isDesc() ? Order.OrderType.DESC : Order.OrderType.ASC);
          sortCols.add(order);
        }
      }
      // Without INTO n BUCKETS, the bucket count stays 0. The value must be a numeric literal.
      if (clusteredBy.getNumOfBuckets() != null) {
        this.bucketCount = ((Number) ((Literal) clusteredBy.getNumOfBuckets()).value()).intValue();
      }
    }

    public List<String> getBucketCols() {
      return bucketCols;
    }
    public List<Order> getSortCols() {
      return sortCols;
    }
    public int getBucketCount() {
      return bucketCount;
    }
  }
}
