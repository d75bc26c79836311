/*
 * Records each DDL request it receives and answers with fixed results instead of contacting a
 * metadata service. Both executeDDL overloads append the task to ddlTasks. When the context's Odps
 * is a FileSystemOdps, they also apply create-table, create-table-like and add-columns changes to
 * the in-memory metadata through executePBInternal. They then return "OKMock" or "FAILEDMock"
 * depending on the length of the query type. executeDDLPlan stores plan strings and raises a
 * DataVersionException parsed from a canned message when a plan matches a data-version pattern;
 * the nested Table, TableSchema and Column classes carry just enough state for executePBInternal
 * to register tables.
 */
package com.aliyun.odps.sqltask.dependency;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.DDLProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.ddltask.Ddltask;
import alsario.odps.ddltask.Ddltask.DDLTaskPB;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemOdps;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.PotTypesToHiveTypesConvertor;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.PotProtoHelper.DDLPlan;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MockMetaDataClient implements MetaDataClient {

  Logger logger = DependencyProvider.getDependencyFactory().getLogger();

  /**
   * Returns the same list that both executeDDL overloads append to, not a copy, so callers see
   * tasks added later and changes they make affect the recorded list.
   */
  public List<DDLTaskPB> getDdlTasks() {
    return ddlTasks;
  }

  /**
   * Returns the live list that executeDDLPlan appends every plan string to.
   */
  public List<String> getDdlPlans() {
    return ddlPlans;
  }

  private List<DDLTaskPB> ddlTasks = new ArrayList<>();

  private List<String> ddlPlans = new ArrayList<>();

  /**
   * Canned error text used by executeDDLPlan: an error-code prefix followed by a JSON array of six
   * entries, each naming the same table with a different ds partition, which is handed to
   * DataVersionException.parseDataVersionExceptionMessageArray.
   */
  final static String multipleDataversion =
      "ODPS-0110061: Failed to run ddltask - ODPS-0110141:Data version exception - [{\n"
      + "        \"cluster\": \"AT-ODPS-TEST3\",\n"
      + "        \"objectName\": \"sample_table\",\n"
      + "        \"partition\": \"ds=val_0\",\n"
      + "        \"project\": \"sql_huigui_gcc492_src1\",\n"
      + "        \"type\": \"table\"},\n"
      + "    {\n"
      + "        \"cluster\": \"AT-ODPS-TEST3\",\n"
      + "        \"objectName\": \"sample_table\",\n"
      + "        \"partition\": \"ds=val_2\",\n"
      + "        \"project\": \"sql_huigui_gcc492_src1\",\n"
      + "        \"type\": \"table\"},\n"
      + "    {\n"
      + "        \"cluster\": \"AT-ODPS-TEST3\",\n"
      + "        \"objectName\": \"sample_table\",\n"
      + "        \"partition\": \"ds=val_4\",\n"
      + "        \"project\": \"sql_huigui_gcc492_src1\",\n"
      + "        \"type\": \"table\"},\n"
      + "    {\n"
      + "        \"cluster\": \"AT-ODPS-TEST3\",\n"
      + "        \"objectName\": \"sample_table\",\n"
      + "        \"partition\": \"ds=val_5\",\n"
      + "        \"project\": \"sql_huigui_gcc492_src1\",\n"
      + "        \"type\": \"table\"},\n"
      + "    {\n"
      + "        \"cluster\": \"AT-ODPS-TEST3\",\n"
      + "        \"objectName\": \"sample_table\",\n"
      + "        \"partition\": \"ds=val_8\",\n"
      + "        \"project\": \"sql_huigui_gcc492_src1\",\n"
      + "        \"type\": \"table\"},\n"
      + "    {\n"
      + "        \"cluster\": \"AT-ODPS-TEST3\",\n"
      + "        \"objectName\": \"sample_table\",\n"
      + "        \"partition\": \"ds=val_9\",\n"
      + "        \"project\": \"sql_huigui_gcc492_src1\",\n"
      + "        \"type\": \"table\"}]";

  /**
   * Takes the task from request.ddlTask, and the outcome from request.queryType: null or fewer
   * than two characters gives FAILEDMock without looking at the query; otherwise request.query
   * must be non-empty or a RuntimeException is thrown. For example, queryType "X" returns
   * FAILEDMock, while "DDL" with an empty query throws.
   */
  @Override
  public DDLResult executeDDL(DDLRequest request) {

    logger.logInfo("execute ddl using MockMetaDataClient");

    DDLTaskPB ddlTask = request.ddlTask;
    // The task is recorded first, so it appears in getDdlTasks even when executePBInternal or the
    // query check throws afterwards.
    ddlTasks.add(ddlTask);
    if (ddlTask.hasPrivDDL()) {

    } else if (ddlTask.hasSqlDDL()) {

    } else {

    }

    // Only a FileSystemOdps gets the change applied; with any other Odps the task is only
    // recorded. Because executePBInternal throws on kinds it does not handle, an unsupported DDL
    // fails here only in file system mode.
    if (Context.getInstance().getOdps() instanceof FileSystemOdps) {
      executePBInternal(ddlTask);
    }

    DDLResult result = new DDLResult();

    String type = request.queryType;
    if (type != null && type.length() >= 2) {
      checkNullOrEmptyString(request.query);
      result.result = "OKMock";
      return result;
    } else {
      result.result = "FAILEDMock";
      return result;
    }
  }

  /**
   * Same flow as the request-based overload, but the type is the string form of
   * sqlTaskRequest.operationType, and on success sqlTaskRequest.query must be non-empty.
   */
  @Override
  public DDLResult executeDDL(DDLTaskPB ddlTask, SqlTaskRequest sqlTaskRequest) {
    logger.logInfo("execute ddl using MockMetaDataClient");
    ddlTasks.add(ddlTask);
    if (ddlTask.hasPrivDDL()) {

    } else if (ddlTask.hasSqlDDL()) {

    } else {

    }

    if (Context.getInstance().getOdps() instanceof FileSystemOdps) {
      executePBInternal(ddlTask);
    }

    DDLResult result = new DDLResult();

    String type = sqlTaskRequest.operationType.toString();
    if (type != null && type.length() >= 2) {
      checkNullOrEmptyString(sqlTaskRequest.query);
      result.result = "OKMock";
      return result;
    } else {
      result.result = "FAILEDMock";
      return result;
    }
  }

  /**
   * Dispatches on the kind of SQL DDL, and each handled branch returns. Anything else reaches the
   * RuntimeException at the end: a task without SQL DDL, an ALTER TABLE of a type other than add
   * columns, or an unrecognised SQL DDL.
   */
  private void executePBInternal(DDLTaskPB ddlTask) {
    if (ddlTask.hasSqlDDL()) {
      Ddltask.SqlDDL sqlDDL = ddlTask.getSqlDDL();
      Odps odps = Context.getInstance().getOdps();
      if (sqlDDL.hasCreateTable()) {
        DDLProtos.CreateTable createTable = sqlDDL.getCreateTable();
        MetaDataClientTable table = new MetaDataClientTable();
        table.setProject(createTable.getProject());
        table.setName(createTable.getTable());
        MetaDataClientTableSchema tableSchema = new MetaDataClientTableSchema();
        // Regular columns are added with isPartition false and partition columns with true, so
        // each keeps the proto's order within its own list of the schema.
        for (ColumnDescriptionProtos.ColumnDescription column : createTable.getColumnsList()) {
          tableSchema.addColumn(
              column.getName(),
              typeTransform(column.getTypeInfo()),
              column.getComment(),
              false);
        }

        for (ColumnDescriptionProtos.ColumnDescription column :
            createTable.getPartitionColumnsList()) {
          tableSchema.addColumn(
              column.getName(),
              typeTransform(column.getTypeInfo()),
              column.getComment(),
              true);
        }
        table.setTableSchema(tableSchema);
        // Registers the table under the project named in the DDL; CREATE TABLE LIKE and ALTER
        // TABLE later read tables back from the same project tables.
        odps.getProjects().get(table.getProject())
            .getTables().create(table);
        return;
      } else if (sqlDDL.hasCreateTableLike()) {
        DDLProtos.CreateTableLike createTableLike = sqlDDL.getCreateTableLike();
        MetaDataClientTable table = new MetaDataClientTable();
        table.setProject(createTableLike.getProject());
        table.setName(createTableLike.getTable());
        Table sourceTable = odps
            .getProjects().get(createTableLike.getSourceProject())
            .getTables().get(createTableLike.getSourceTable());
        // Hands the source table's schema object to the new table directly; no column list is
        // rebuilt here.
        table.setTableSchema(sourceTable.getSchema());
        odps.getProjects().get(table.getProject())
            .getTables().create(table);
        return;
      } else if (sqlDDL.hasAlterTable()) {
        DDLProtos.AlterTable alterTable = sqlDDL.getAlterTable();
        // A fresh table object with a rebuilt schema replaces the existing one rather than
        // modifying it in place.
        MetaDataClientTable table = new MetaDataClientTable();
        table.setProject(alterTable.getProject());
        table.setName(alterTable.getTableName());
        switch (alterTable.getType()) {
          case ALTER_TABLE_ADD_COLUMNS:
            Project project = odps.getProjects().get(alterTable.getProject());
            Table orgTable = project
                .getTables().get(alterTable.getTableName());
            // The new schema lists existing columns, then the added ones, then the old partition
            // columns. For example, a table (a, b) partitioned by ds that gets column c becomes
            // columns a, b, c with partition ds.
            TableSchema schema = orgTable.getSchema();
            MetaDataClientTableSchema tableSchema = new MetaDataClientTableSchema();
            for (com.aliyun.odps.compiler.meta.Column column : schema.getColumns()) {
              tableSchema.addColumn(
                  column.getName(),
                  column.getType(),
                  column.getComment(),
                  false);
            }
            for (ColumnDescriptionProtos.ColumnDescription columnDescription
                : alterTable.getAddColumnsList()) {
              tableSchema.addColumn(
                  columnDescription.getName(),
                  typeTransform(columnDescription.getTypeInfo()),
                  columnDescription.getComment(),
                  false);
            }
            // MetaDataClientTableSchema returns null for partition columns when none were ever
            // added, so this guard keeps a table without partitions from failing here.
            if (schema.getPartitionColumns() != null) {
              for (com.aliyun.odps.compiler.meta.Column column : schema.getPartitionColumns()) {
                tableSchema.addColumn(
                    column.getName(),
                    column.getType(),
                    column.getComment(),
                    true);
              }
            }
            table.setTableSchema(tableSchema);
            // Delete happens before create, so the name maps to the rebuilt schema afterwards;
            // between the two calls the project has no table of that name.
            project.getTables()
                .delete(alterTable.getTableName());
            project.getTables()
                .create(table);

            return;
          // Other ALTER TABLE types leave the switch and fall through to the unsupported-operation
          // exception.
          default:
            break;
        }
      } else if (sqlDDL.hasCreateViewAs()) {
        // View creation and drop table change nothing in the metadata; returning here keeps them
        // from reaching the exception.
        sqlDDL.getCreateViewAs();
        return;
      } else if (sqlDDL.hasDropTable()) {
        return;
      }
    }
    throw new RuntimeException("Unsupported Operation " + ddlTask.toString());
  }

  /**
   * Converts the proto type info to a type string with PotTypesToHiveTypesConvertor, parses that
   * string with TypeInfoParser, and maps the parsed info to a compiler Type through
   * TypeUtil.fromOdpsType.
   */
  private Type typeTransform(TypeInfoProtos.TypeInfo type) {
    String typeStr = PotTypesToHiveTypesConvertor.convert(type);
    return TypeUtil.fromOdpsType(
        TypeInfoParser.getTypeInfoFromTypeString(typeStr));
  }

  /**
   * Fails for null and for zero length only; a string of spaces passes.
   */
  private void checkNullOrEmptyString(String str) {
    if (str == null || str.length() == 0) {
      throw new RuntimeException("checkNullOrEmptyString failed");
    }
  }

  /**
   * Stores every plan string, then parses each as a DDLPlan. A plan whose tableName contains
   * "dataversion", whose ddlPlanVersion equals "DDL_PLAN_VERSION_1" and that has isDP set gets
   * error code 105 and the canned message. For example, tableName "t_dataversion" with those two
   * settings triggers the data-version path.
   */
  @Override
  public DDLResult executeDDLPlan(String taskId, String user,
                                  String project, List<String> ddlPlans) {
    DDLResult ddlResult = new DDLResult();
    this.ddlPlans.addAll(ddlPlans);
    for (String ddlPlanStr : ddlPlans) {
      DDLPlan ddlPlan = JsonHelper.create().fromJson(ddlPlanStr, DDLPlan.class);
      // set error code and msg for data version
      if (ddlPlan.tableName != null && ddlPlan.tableName.contains("dataversion")
          && ddlPlan.ddlPlanVersion.equals("DDL_PLAN_VERSION_1")
          && ddlPlan.isDP) {
        ddlResult.errorMsg = multipleDataversion;
        ddlResult.errorCode = 105;
      }
    }
    // With no error message set, the code becomes 100; otherwise it keeps the 105 set in the loop.
    if (StringUtil.isNullOrEmpty(ddlResult.errorMsg)) {
      ddlResult.errorCode = 100;
    }
    // parse error msg and throw DataVersionException
    if (ddlResult.errorCode != 100) {
      // When parsing yields keys, the exception is built with the first key, and the loop then
      // adds every key, the first included. If parsing returns null, the result with code 105 is
      // returned instead of throwing.
      List<DataVersionException.DataVersionKey> dataVersionKey =
          DataVersionException.parseDataVersionExceptionMessageArray(ddlResult.errorMsg);
      if (dataVersionKey != null) {
        DataVersionException dataVersionException =
            new DataVersionException(dataVersionKey.get(0), ddlResult.result);
        for (DataVersionException.DataVersionKey versionKey : dataVersionKey) {
          dataVersionException.add(versionKey);
        }
        throw dataVersionException;
      }
    }
    return ddlResult;
  }

  /**
   * Always throws, whatever the arguments.
   */
  @Override
  public String processOssAndTableStorePath(String tableOwner,  String rolearn,
                                            String instanceId, String path) {
    throw new RuntimeException("Deprecated");
  }

  /**
   * Returns the path unchanged and ignores the project, volume, partition and cluster arguments.
   */
  @Override
  public String processVolumePath(String project, String volumeName, String volumePartition,
                                  String cluster, String path) {
    return path;
  }

  /**
   * Returns null for any input without touching externalOutputs.
   */
  @Override
  public String deleteInvalidExternalTableOutputs(String project,
                                                  Map<String, java.util.List<String>> externalOutputs) {
    return null;
  }

  /**
   * Returns the same fixed count query whatever the table, date or key lists.
   */
  @Override
  public String getExstoreSQL(Table table, String bizdate,
                              List<String> primaryKeys, List<String> ignoreColumns, boolean isDeduplicate) {
    return "select count(*) from dual";
  }

  /**
   * Only name, project and schema hold state, set through the setters by executePBInternal.
   * getMetaData and getCluster return DUMMY constants, and every other getter returns null, zero
   * or false.
   */
  static class MetaDataClientTable implements Table {

    private String name;
    private String project;
    private TableSchema tableSchema;

    public MetaDataClientTable() {
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setProject(String project) {
      this.project = project;
    }

    public void setTableSchema(TableSchema tableSchema) {
      this.tableSchema = tableSchema;
    }

    /**
     * Does nothing; columns reach a table only through MetaDataClientTableSchema.addColumn and
     * setTableSchema.
     */
    public void addColumn(String colName,
        String colType, boolean isPartition) {
    }

    @Override
    public Category getCategory() {
      return null;
    }

    @Override
    public String getComment() {
      return null;
    }

    @Override
    public String getTableId() {
      return null;
    }

    @Override
    public TableSchema getSchema() {
      return tableSchema;
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
      return null;
    }

    public long getSize() {
      return 0;
    }

    /**
     * Delegates to getSize, so it is always 0.
     */
    public long countSize() {
      return getSize();
    }

    public int getRetention() {
      return 0;
    }

    @Override
    public Iterable<com.aliyun.odps.compiler.meta.Partition> getPartitions() {
      return null;
    }

    @Override
    public com.aliyun.odps.compiler.meta.Partition getPartition(PartitionSpec partitionSpec) {
      return null;
    }

    public Shard getShard() {
      return null;
    }

    @Override
    public boolean isVirtualView() {
      return false;
    }

    @Override
    public String getViewText() {
      return null;
    }

    public String getViewExpandedText() {
      return null;
    }

    @Override
    public Map<String, String> getParameters() {
      return null;
    }

    public boolean isExternal() {
      return false;
    }

    public boolean isExstorePhysical() {
      return false;
    }

    public List<StatisticCounter> getUserStats() {
      return null;
    }

    public String getLocation4Read() {
      return null;
    }

    @Override
    public MetaData getMetaData() {
      return MetaData.DUMMY;
    }

    public Cluster getCluster() {
      return Cluster.DUMMY;
    }

    /**
     * Empty, so a data-version check on these tables never throws.
     */
    @Override
    public void checkDataVersion() {

    }

    public void reset() {

    }

    @Override
    public Boolean updateUserStatValue(String partName, String statValue) {
      return null;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getProject() {
      return project;
    }

    public String getOwner() {
      return null;
    }

    public Date getCreationTime() {
      return null;
    }

    public Date getLastModifiedTime() {
      return null;
    }
  }

  /**
   * Both column lists start null and are created on the first addColumn of their kind, so a getter
   * returns null until such a column exists; the setters replace a list outright.
   */
  static class MetaDataClientTableSchema implements TableSchema {

    private List<com.aliyun.odps.compiler.meta.Column> columns;
    private List<com.aliyun.odps.compiler.meta.Column> partitoinColumns;

    public MetaDataClientTableSchema() {
    }

    public void setPartitoinColumns(List<com.aliyun.odps.compiler.meta.Column> partitoinColumns) {
      this.partitoinColumns = partitoinColumns;
    }

    public void setColumns(List<com.aliyun.odps.compiler.meta.Column> columns) {
      this.columns = columns;
    }

    /**
     * Routes the new column by isPartition, creating the target list on first use and appending
     * after any columns already there.
     */
    void addColumn(String name, Type type, String comment, boolean isPartition) {
      MetaDataClientColumn col = new MetaDataClientColumn(name, type, comment);
      if (!isPartition) {
        if (columns == null) {
          columns = new ArrayList<>();
        }
        columns.add(col);
      } else {
        if (partitoinColumns == null) {
          partitoinColumns = new ArrayList<>();
        }
        partitoinColumns.add(col);
      }
    }

    @Override
    public List<com.aliyun.odps.compiler.meta.Column> getColumns() {
      return columns;
    }

    @Override
    public List<com.aliyun.odps.compiler.meta.Column> getPartitionColumns() {
      return partitoinColumns;
    }
  }

  /**
   * Immutable column holding the name, type and comment given at construction; it always reports
   * nullable and has no default value.
   */
  static class MetaDataClientColumn implements com.aliyun.odps.compiler.meta.Column {

    private final String name;
    private final Type type;
    private final String comment;

    public MetaDataClientColumn(String name, Type type,
        String comment) {
      this.name = name;
      this.type = type;
      this.comment = comment;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Type getType() {
      return type;
    }

    @Override
    public String getComment() {
      return comment;
    }

    public boolean isNullable() {
      return true;
    }

    public String getDefaultValue() {
      return null;
    }
  }
}
