/*
 * Checks that a graph job reads only the requested columns of its inputs. main takes arguments of
 * the form "table" or "table|col1|col2...". For each one it adds either the whole table or the
 * listed columns as input, and stores the expected column schemas in a JSON object keyed by column
 * count. That object is passed to workers in the "schema" configuration entry. The loader parses
 * it in setup. In load it compares each record's field names and types, in order, against the
 * entry for the record's field count, and throws IOException on any mismatch. Each record then
 * becomes an EmptyTextVertex.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.conf.OdpsConf;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.examples.utils.EmptyTextVertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.util.OdpsConnectionFactory;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.tables.Table;
import com.aliyun.openservices.odps.tables.TableSchema;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestReadSpecifiedCols {

  public static class VertexReaderClass extends
      GraphLoader<Text, NullWritable, NullWritable, NullWritable> {

    /**
     * This field is filled in setup, which must run before load because load reads it.
     */
    private JSONObject schemas;

    @Override
    public void setup(Configuration conf, int workerId, TableInfo info) throws IOException {
      try {
        schemas = new JSONObject(conf.get("schema"));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    @Override
    public void load(LongWritable recordNum, Record record,
        MutationContext<Text, NullWritable, NullWritable, NullWritable> context)
        throws IOException {
      EmptyTextVertex vertex = new EmptyTextVertex();

      FieldSchema[] schemas2 = record.getFields();
      try {
        // The expected schema is looked up by field count. For example, a record with 2 fields
        // uses entry "2". A missing entry throws JSONException, which is rethrown as IOException.
        JSONArray acutalSchemas = schemas.getJSONArray(String.valueOf(schemas2.length));
        // Requested column names that the table does not have are left out of the stored schema.
        // Such an input makes this length check fail.
        if (acutalSchemas.length() != schemas2.length) {
          throw new IOException("Expect length " + acutalSchemas.length() + ", but "
              + schemas2.length);
        }
        for (int i = 0; i < acutalSchemas.length(); i++) {
          JSONObject l = acutalSchemas.getJSONObject(i);
          FieldSchema r = schemas2[i];
          // Columns are matched by position, so both the order and the name must agree with the
          // stored schema.
          if (l.get("name").equals(r.name) == false) {
            throw new IOException("Expect name " + l.getString("name") + ", but " + r.name);
          }
          if (l.get("type").equals(r.type) == false) {
            throw new IOException("Expect type " + l.getString("type") + ", but " + r.type);
          }
        }
      } catch (JSONException e) {
        throw new IOException(e);
      }

      // The first column's string form becomes the vertex id.
      vertex.setId(new Text(record.get(0).toString()));
      context.addVertexRequest(vertex);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.out.println("TestReadSpecifiedCols <input|col...>...");
      // Exits with status args.length, which is 0 here.
      System.exit(args.length);
    }

    GraphJob job = new GraphJob();

    job.setVertexClass(EmptyTextVertex.class);
    job.setGraphLoaderClass(VertexReaderClass.class);
    job.setRuntimePartitioning(false);
    job.setMaxIteration(1);
    // If several records produce the same id, the loading resolver keeps the first vertex added.
    job.setLoadingVertexResolverClass(TestReaderVertexResolver.class);

    ODPSConnection conn = OdpsConnectionFactory.getODPSConnection();
    Project project = new Project(conn, OdpsConf.getInstance().getProjName());

    JSONObject all = new JSONObject();
    for (int i = 0; i < args.length; i++) {
      // The pipe has to be escaped because split takes a regular expression. For example, "t1|a|b"
      // gives table t1 with columns a and b.
      String[] cols = args[i].split("\\|");
      Table table = new Table(project, cols[0]);
      // The table's schema is loaded so that the expected column names and types come from the
      // table itself.
      table.load();

      TableSchema schema = table.getSchema();
      JSONObject obj = new JSONObject(schema.toJson());
      JSONArray schemas = obj.getJSONArray("columns");
      // A bare table name reads every column, and its schema is stored under the table's full
      // column count.
      if (cols.length == 1) {
        job.addInput(new TableInfo(cols[0]));
        all.put(String.valueOf(schemas.length()), schemas);
      } else if (cols.length > 1) {
        JSONArray actualSchema = new JSONArray();
        String[] acutalCols = new String[cols.length - 1];
        for (int j = 1; j < cols.length; j++) {
          acutalCols[j - 1] = cols[j];
          // Each requested name is searched for in the table schema. The first match is appended,
          // and names that are not found add nothing.
          for (int k = 0; k < schemas.length(); k++) {
            JSONObject s = schemas.getJSONObject(k);
            if (s.getString("name").equals(cols[j])) {
              actualSchema.put(s);
              break;
            }
          }
        }
        job.addInput(new TableInfo(cols[0]), acutalCols);
        // The schema is stored under the number of requested columns. For example, "t1|a|b" is
        // stored under "2". A later input with the same count replaces the earlier entry.
        all.put(String.valueOf(acutalCols.length), actualSchema);
      } else {
        System.err.println("Format of input is invaliad: " + args[i]);
        System.exit(1);
      }
    }

    // The schema map reaches the workers only through this configuration entry, which the loader's
    // setup reads.
    job.set("schema", all.toString());
    job.run();

  }

}
