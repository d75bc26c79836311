/*
 * Builds a JSON description of each named table that a compiled data task writes, for a playback
 * run in another project. The static generate reads the project, the table prefix and the original
 * instance id from the properties. It returns null when the original-project key is absent;
 * otherwise it builds a context and calls the instance generate. That method first tags UDF calls
 * whose resources changed after the original run, then runs the lineage and stability analyses. It
 * then walks the sinks, moving each output table into the flighting project when both the project
 * and the prefix are set, and returns the OutputTable JSON objects as a JSON array string.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightingContext {
  /**
   * Property keys read by the static generate; without the OriginalProject key no context is
   * built.
   */
  public static final String TableNamePrefix = "e9a39ee593a5e5a4aae5b885";

  public static final String OriginalProject = "e4b889e593a5e8afb7e59083e9a5ad21";

  public static final String ORIGINAL_INSTANCE_ID = "odps.sql.playback.original.instanceid";

  public static final String InformationForFlighting = "e9ab98e5b885e4b88de5af8ce79a84e9a39ee593a5";

  String originalProject;

  String flightingProject;

  String tablePrefix;

  /**
   * Parsed in UTC from the first 14 characters of the original instance id. It stays null when the
   * id is absent, shorter than 14 characters or unparsable, and preProcessTask then skips every
   * resource check.
   */
  Date originalExecutionTime;

  private FlightingContext(String originalProject, String flightingProject, String tablePrefix) {
    this.originalProject = originalProject;
    this.flightingProject = flightingProject;
    this.tablePrefix = tablePrefix;
  }


  /**
   * Returns null either when the original-project property is missing or when the task has no
   * named table sink. flightingProject comes from "DefaultProject" and may be null, in which case
   * tables keep their names.
   */
  static String generate(OdpsDataTask dataTask, Properties props) {
    String originalProject = props.getProperty(OriginalProject);
    if (originalProject == null) {
      return null;
    }
    String flightingProject = props.getProperty("DefaultProject");
    String tablePrefix = props.getProperty(TableNamePrefix);
    FlightingContext ctx = new FlightingContext(originalProject, flightingProject, tablePrefix);
    String originalInstanceId = props.getProperty(ORIGINAL_INSTANCE_ID);
    // Only a yyyyMMddHHmmss prefix of the id is parsed. A parse failure leaves the time null
    // instead of failing the whole generation.
    if (originalInstanceId != null && originalInstanceId.length() >= 14) {
      // SimpleDateFormat keeps mutable parse state, so the one shared static instance is locked
      // around each parse.
      synchronized (INSTANCE_ID_DATE_FORMAT) {
        try {
          ctx.originalExecutionTime = INSTANCE_ID_DATE_FORMAT.parse(originalInstanceId.substring(0, 14));
        } catch (ParseException e) {
          ctx.originalExecutionTime = null;
        }
      }
    }
    return ctx.generate(dataTask);
  }

  static final SimpleDateFormat INSTANCE_ID_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

  static {
    // A fixed UTC zone makes the parsed time independent of the JVM's default zone.
    INSTANCE_ID_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * A source column in a lineage list. The JSON constructor throws JSONException if any of the
   * three keys is missing.
   */
  public static final class InputColumn {
    private final String project;
    private final String table;
    private final String column;

    public InputColumn(JSONObject jo) throws JSONException {
      project = jo.getString("project");
      table = jo.getString("table");
      column = jo.getString("column");
    }

    public InputColumn(String project, String table, String column) {
      this.project = project;
      this.table = table;
      this.column = column;
    }

    /**
     * All three parts are lowercased, so they must be non-null. A JSONException is printed and
     * turned into a null return.
     */
    public JSONObject toJson() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("project", project.toLowerCase());
        jo.put("table", table.toLowerCase());
        jo.put("column", column.toLowerCase());
        return jo;
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  public static class FieldSchema {
    String name;
    String type;
    String comment;

    FieldSchema(String name, String type, String comment) {
      this.name = name;
      this.type = type;
      this.comment = comment;
    }

    FieldSchema(JSONObject jo) throws JSONException {
      name = jo.getString("name");
      type = jo.getString("type");
      comment = jo.getString("comment");
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public String getComment() {
      return comment;
    }

    /**
     * The name is lowercased but the type is kept as given. A null comment is written as the name,
     * so reading the JSON back yields a non-null comment.
     */
    public JSONObject toJson() throws JSONException {
      JSONObject ret = new JSONObject();
      ret.put("name", name.toLowerCase());
      ret.put("type", type);
      ret.put("comment", comment == null ? name : comment);
      return ret;
    }
  }

  /**
   * One sink column: its schema, flags and the table-scan columns it derives from. The sortStable
   * flag is stored under the JSON key "isStable" in both directions.
   */
  public static class OutputColumn {
    FieldSchema description;
    boolean isDeterministic;
    boolean sortStable;
    List<InputColumn> lineage;

    OutputColumn(String name, String type, String comment, boolean isDeterministic, boolean sortStable,
        List<InputColumn> lineage) {
      this.description = new FieldSchema(name, type, comment);
      this.isDeterministic = isDeterministic;
      this.sortStable = sortStable;
      this.lineage = lineage;
    }

    OutputColumn(JSONObject jo) throws JSONException {
      this.description = new FieldSchema(jo.getJSONObject("description"));
      this.isDeterministic = jo.getBoolean("isDeterministic");
      this.sortStable = jo.getBoolean("isStable");
      JSONArray lineageCols;
      lineageCols = jo.getJSONArray("lineage");
      lineage = new ArrayList<InputColumn>(lineageCols.length());
      for (int i = 0; i < lineageCols.length(); i++) {
        lineage.add(new InputColumn(lineageCols.getJSONObject(i)));
      }
    }

    public FieldSchema getDescription() {
      return description;
    }

    public boolean isDeterministic() {
      return isDeterministic;
    }

    public boolean isSortStable() {
      return sortStable;
    }

    public List<InputColumn> getLineage() {
      return lineage;
    }

    /**
     * lineage must be non-null here, because each entry is serialized in list order.
     */
    public JSONObject toJson() throws JSONException {
      // "outputColumns":[
      // [
      // {
      // "description":{"name":"key","comment":"","type":"bigint"},
      // "lineage":[{"column":"a","project":"public","table":"src"}],
      // "isStable":true,
      // "isDeterministic":true
      // },
      // ]
      // ]
      JSONObject jo = new JSONObject();
      jo.put("description", description.toJson());
      jo.put("isStable", sortStable);
      jo.put("isDeterministic", isDeterministic);
      JSONArray ja = new JSONArray();
      for (InputColumn ic : lineage) {
        ja.put(ic.toJson());
      }
      jo.put("lineage", ja);
      return jo;
    }

  }

  public static class OutputTable {
    String project;
    String originalProject;
    String table;
    String originalTable;
    List<OutputColumn> outputColumns;
    // if partitions is empty that means its a non-partitioned table
    List<Pair<String, String>> partitionSpecs;
    List<String> dynamicPartitionSpecs;
    StorageDescriptor sd;

    /**
     * Each partition expression with a value becomes a static (lowercased name, value string)
     * pair; one without a value becomes a dynamic partition name. For example, pt='a' and a
     * dynamic pt2 give partitionSpecs [(pt,a)] and dynamicPartitionSpecs [pt2]. With a null
     * argument, partitionSpecs is an empty list and dynamicPartitionSpecs stays null.
     */
    OutputTable(String project, String originalProject, String table, String originalTable,
        List<OutputColumn> outputColumns, List<PartitionExpression> partitionSpecs, StorageDescriptor sd) {
      this.project = project;
      this.table = table;
      this.originalProject = originalProject;
      this.originalTable = originalTable;
      this.outputColumns = outputColumns;
      this.partitionSpecs = new ArrayList<Pair<String, String>>();
      if (partitionSpecs != null) {
        this.partitionSpecs = new ArrayList<Pair<String, String>>();
        this.dynamicPartitionSpecs = new ArrayList<String>();
        for (PartitionExpression p : partitionSpecs) {
          if (p.getValue() != null)
            this.partitionSpecs.add(new Pair<String, String>(p.getName().name().toLowerCase(), p.getValue().toString()));
          else
            this.dynamicPartitionSpecs.add(p.getName().name().toLowerCase());
        }
      }
      this.sd = sd;
    }

    /**
     * A missing originalProject or originalTable falls back to project or table, mirroring toJson,
     * which omits them when they match. The partition lists stay null unless "partitionSpec" is
     * present, and dynamic names are read only in that case.
     */
    public OutputTable(JSONObject jo) throws JSONException {
      project = jo.getString("project");
      table = jo.getString("table");
      if (jo.has("originalProject")) {
        originalProject = jo.getString("originalProject");
      } else {
        originalProject = project;
      }
      if (jo.has("originalTable")) {
        originalTable = jo.getString("originalTable");
      } else {
        originalTable = table;
      }
      JSONArray ja = jo.getJSONArray("outputColumns");
      outputColumns = new ArrayList<OutputColumn>(ja.length());
      for (int i = 0; i < ja.length(); i++) {
        outputColumns.add(new OutputColumn(ja.getJSONObject(i)));
      }
      if (jo.has("partitionSpec")) {
        ja = jo.getJSONArray("partitionSpec");
        partitionSpecs = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < ja.length(); i++) {
          // partition spec: [{"pt2":"b"},{"pt":"a"}]
          JSONObject jsonPair = ja.getJSONObject(i);
          // Only the first key of each single-entry object is read.
          String key = jsonPair.keys().next();
          String value = jsonPair.getString(key);
          partitionSpecs.add(new Pair<String, String>(key, value));
        }
        if (jo.has("dynamicPartitionSpec")) {
          // dynamic partition spec: {"key":["pt"]}
          ja = jo.getJSONObject("dynamicPartitionSpec").getJSONArray("key");
          dynamicPartitionSpecs = new ArrayList<String>();
          for (int i = 0; i < ja.length(); i++) {
            dynamicPartitionSpecs.add(ja.getString(i));
          }
        }
      }
    }

    public String getProject() {
      return project;
    }

    public String getOriginalProject() {
      return originalProject;
    }

    public String getTable() {
      return table;
    }

    public String getOriginalTable() {
      return originalTable;
    }

    public List<OutputColumn> getOutputColumns() {
      return outputColumns;
    }

    public List<Pair<String, String>> getPartitionSpecs() {
      return partitionSpecs;
    }

    public List<String> getDynamicPartitionSpecs() {
      return dynamicPartitionSpecs;
    }

    /**
     * Lowercases the project and table names, so both must be non-null, and sd must be non-null
     * too. A JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJson() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("project", project.toLowerCase());
        jo.put("table", table.toLowerCase());
        // Written only when it differs ignoring case; the JSON constructor restores it from
        // project otherwise.
        if (!project.equalsIgnoreCase(originalProject)) {
          jo.put("originalProject", originalProject.toLowerCase());
        }
        if (!table.equalsIgnoreCase(originalTable)) {
          jo.put("originalTable", originalTable.toLowerCase());
        }
        ArrayList<JSONObject> outputColumnsJson = new ArrayList<JSONObject>();
        for (OutputColumn outputColumn : outputColumns) {
          outputColumnsJson.add(outputColumn.toJson());
        }
        jo.put("outputColumns", outputColumnsJson);
        // Static pairs become one single-key object each, for example (pt,a) gives {"pt":"a"}, and
        // dynamic names go under dynamicPartitionSpec.key.
        if (partitionSpecs != null) {
          JSONObject js = new JSONObject();
          js.put("key", dynamicPartitionSpecs);
          jo.put("dynamicPartitionSpec", js);
          ArrayList<JSONObject> staticPartitions = new ArrayList<JSONObject>();
          for (Pair<String, String> p : partitionSpecs) {
            js = new JSONObject();
            js.put(p.first, p.second);
            staticPartitions.add(js);
          }
          jo.put("partitionSpec", staticPartitions);
        }
        // {"tableProps": {"sdParameters": {"odps.cluster.type": "hash"}, "sortCols": [{"order": 1, "col": "key"}],
        // "bucketCols": ["key"], "bucketColOrders": [1], "bucketNum": 7}}
        // sdParameters, sortCols, bucketCols, bucketColOrders, bucketNum
        if (sd.getParameters().containsKey("odps.cluster.type")) {
          JSONObject tableProps = new JSONObject();
          JSONObject sdParameters = new JSONObject();

          sdParameters.put("odps.cluster.type", (Object) sd.getParameters().get("odps.cluster.type"));
          tableProps.put("sdParameters", sdParameters.toString());
          if (sd.getSortColumns() != null) {
            ArrayList<JSONObject> sortKeysJson = new ArrayList<JSONObject>();
            for (Order sortKey : sd.getSortColumns()) {
              JSONObject key = new JSONObject();
              key.put("col", sortKey.getColumnName());
              key.put("order", sortKey.getOrderType() == Order.OrderType.ASC ? 1 : 0);
              sortKeysJson.add(key);
            }
            tableProps.put("sortCols", sortKeysJson.toString());
          }
          JSONArray clusterColsJson = new JSONArray();
          ArrayList<Integer> clusterColsOrderJson = new ArrayList<Integer>();
          for (String clusterKey : sd.getBucketColumns()) {
            clusterColsJson.put(clusterKey);
          }
          for (Order.OrderType order : sd.getBucketColumnOrders()) {
            clusterColsOrderJson.add((order == Order.OrderType.ASC ? 1 : 0));
          }
          tableProps.put("bucketCols", clusterColsJson.toString());
          tableProps.put("bucketColOrders", clusterColsOrderJson.toString());
          tableProps.put("bucketNum", String.valueOf(sd.getBucketCount()));
          jo.put("tableProps", tableProps);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return jo;
    }
  }

  // rebind resourceChanged flag
  void preProcessTask(OdpsDataTask task) {
    // Visits every function call in the task. For a UDF target it takes each resource's later time
    // of creation and last modification, or whichever one is non-null. It sets the tag
    // resourceChanged=true when that time is after originalExecutionTime.
    new TreeScanner<Void, Void>() {
      @Override
      public Void visit(FunctionCall t, Void v) {
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        Function target = sig.getTarget();
        if (target instanceof UdfFunction) {
          UdfFunction odpsUdf = (UdfFunction) target;
          for (Resource res : odpsUdf.getMetaFunction().getResources()) {
            Date creationTime = res.getCreationTime();
            Date lastModifiedTime = res.getLastModifiedTime();
            // For example, a resource created at t1 and modified at a later t2 is compared using
            // t2.
            Date resTime =
                creationTime == null ? lastModifiedTime : lastModifiedTime == null ? creationTime : creationTime
                    .after(lastModifiedTime) ? creationTime : lastModifiedTime;
            if (resTime == null || originalExecutionTime == null) {
              continue;
            }
            if (resTime.after(originalExecutionTime)) {
              t.setTag("resourceChanged", "true");
            }
          }
        }
        // Continues into child nodes, so calls nested in arguments are checked too.
        super.visit(t, v);
        return null;
      }
    }.scan(task, null);
  }

  /**
   * Builds a typed CAST(string AS DATETIME) tree with no source position. The string is formatted
   * in the JVM default zone, because this formatter sets no zone.
   */
  Expression makeDate(Date date) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String dateStr = f.format(date);// "yyyy-MM-dd HH:mm:ss
    StringLiteral dateStrLiteral = new StringLiteral(Token.EOF, dateStr);
    TreeExt.setType(dateStrLiteral, PrimitiveTypes.STRING);

    PrimitiveTypeDeclaration typeDecl = new PrimitiveTypeDeclaration(Token.EOF, PrimitiveTypes.DATETIME);
    TreeExt.setType(typeDecl, PrimitiveTypes.DATETIME);
    Expression exp = new CastFunction(Token.EOF, dateStrLiteral, typeDecl);
    TreeExt.setType(exp, PrimitiveTypes.DATETIME);
    return exp;
  }

  /**
   * The order matters here. The sink visitor below reads cl.col2Origins and
   * cs.op2NondeterministicCols, so both analyses must finish first, and preProcessTask tags calls
   * before anything else.
   */
  String generate(OdpsDataTask task) {

    preProcessTask(task);

    ColumnLineage cl = new ColumnLineage();
    task.accept(cl, null);

    ColumnStability cs = new ColumnStability();
    cs.generate(task);

    // Insertion order fixes the order of the result array, and keying by sink makes a sink reached
    // twice appear only once.
    final Map<TableSinkOp, JSONObject> outputTables = new LinkedHashMap<TableSinkOp, JSONObject>();

    new TreeScanner<Void, Void>() {
      boolean inDependency = false;

      @Override
      public Void visit(OdpsDataTask t, Void p) {
        // The flag is saved and restored, so it stays correct across nested tasks.
        boolean preInDependency = inDependency;
        try {
          inDependency = true;
          scan(t.dependencies, p);
        } finally {
          inDependency = preInDependency;
        }
        scan(t.sinks, p);
        return scan(t.ddls, p);
      }

      @Override
      public Void visit(TableSinkOp t, Void v) {
        // Children are visited first, so sinks inside nested tasks are recorded before this one.
        super.visit(t, v);

        if (outputTables.containsKey(t)) {
          return null;
        }
        // A sink with no table name writes to the console. It is skipped inside dependencies but
        // rejected at top level.
        if (t.tableName == null) {
          if (inDependency) {
            return null;
          }
          throw new RuntimeException("Output to console is not allowed in FlightingMode");
        }

        List<OutputColumn> outputColumns = new ArrayList<OutputColumn>();
        Set<ColumnKey> nonDeterministicCols = cs.op2NondeterministicCols.get(t);

        for (ColumnInfo c : t.columns()) {
          // A column is deterministic unless the stability analysis listed it for this sink.
          boolean isDeterministic = nonDeterministicCols == null || !nonDeterministicCols.contains(c);
          boolean sortStable = true; // TODO implement this

          // Each sink column needs an origins entry, and every origin must be a ColumnInfo from a
          // TableScanOp; otherwise the casts below fail.
          Set<ColumnKey> origins = cl.col2Origins.get(c);
          List<InputColumn> inputColumns = new ArrayList<InputColumn>();
          for (ColumnKey originCol : origins) {
            TableScanOp ts = (TableScanOp) originCol.from;
            InputColumn inputCol = new InputColumn(ts.project, ts.tableName, ((ColumnInfo) originCol).name);
            inputColumns.add(inputCol);
          }
          OutputColumn outputCol =
              new OutputColumn(c.uniqueName, c.type.toString(), c.name, isDeterministic, sortStable, inputColumns);
          outputColumns.add(outputCol);
        }

        String originalTableName = t.tableName;
        String originalTableProject = t.project;
        // The sink is renamed in place. For example, project p, table t and prefix x become table
        // x_p_t in the flighting project, while the original names are kept for the JSON.
        if (flightingProject != null && tablePrefix != null) {
          t.tableName = tablePrefix + '_' + t.project + '_' + t.tableName;
          t.project = flightingProject;
        }
        OutputTable outputTable =
            new OutputTable(t.project, originalTableProject, t.tableName, originalTableName, outputColumns,
                t.partitions, t.getTableTypeInfo().table.getStorageDescriptor());
        outputTables.put(t, outputTable.toJson());

        return null;
      }
    }.scan(task, null);

    // A task with no named table sink yields null, not an empty array.
    if (outputTables.isEmpty()) {
      return null;
    }

    JSONArray ja = new JSONArray(outputTables.values());
    return ja.toString();
  }
}
