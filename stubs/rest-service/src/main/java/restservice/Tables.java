/*
 * Part of the REST service stand-in (see RestService): a project's tables in the shared warehouse,
 * read-only. GET tables/<t> answers the table's metadata with its schema as JSON; GET
 * tables/<t>?data[&partition=k=v,...][&cols=a,b][&linenum=n] its rows as text, one line per row,
 * values separated by commas (quoted when they hold a comma, quote or line break; NULL as \N).
 */
package restservice;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.aliyun.odps.Column;
import com.aliyun.odps.NoSuchObjectException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.mapreduce.runner.LocalTables;

class Tables {

  private final String project;

  Tables(String project) {
    this.project = project;
  }

  RestService.Response handle(String method, String[] path, Map<String, String> query)
      throws Exception {
    if (path.length != 1 || !method.equals("GET")) {
      return RestService.Response.error(404, "NoSuchObject", "Unknown table resource.");
    }
    try {
      return query.containsKey("data") ? data(path[0], query) : meta(path[0]);
    } catch (NoSuchObjectException e) {
      return RestService.Response.error(404, "NoSuchObject", e.getMessage());
    }
  }

  private RestService.Response meta(String name) throws Exception {
    Table table = new com.aliyun.odps.Odps(null).tables().get(project, name);
    table.reload();
    TableSchema schema = table.getSchema();
    JSONObject json = new JSONObject().put("columns", columns(schema.getColumns()))
        .put("partitionKeys", columns(schema.getPartitionColumns()));
    String comment = table.getComment() == null ? "" : table.getComment();
    return RestService.Response.xml(200, "<Table><Name>" + Xml.escape(name) + "</Name><Comment>"
                                         + Xml.escape(comment) + "</Comment><Schema>"
                                         + Xml.cdata(json.toString()) + "</Schema></Table>")
        .header("x-odps-creation-time", RestService.httpDate(table.getCreatedTime()))
        .header("Last-Modified", RestService.httpDate(table.getLastMetaModifiedTime()));
  }

  private static JSONArray columns(Iterable<Column> columns) {
    JSONArray array = new JSONArray();
    for (Column c : columns) {
      array.put(new JSONObject().put("name", c.getName())
                    .put("type", c.getTypeInfo().getTypeName().toLowerCase())
                    .put("comment", c.getComment() == null ? "" : c.getComment()));
    }
    return array;
  }

  private RestService.Response data(String name, Map<String, String> query) throws Exception {
    String part = query.get("partition");
    String cols = query.get("cols");
    long limit = Long.parseLong(query.getOrDefault("linenum", String.valueOf(Long.MAX_VALUE)));
    StringBuilder text = new StringBuilder();
    SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    for (LocalTables.Split split : LocalTables.readInput(
        project, name, part == null ? null : new PartitionSpec(part),
        cols == null ? null : cols.split(","))) {
      for (Object[] row : split.rows) {
        if (limit-- <= 0) {
          break;
        }
        for (int i = 0; i < row.length; i++) {
          Object v = row[i];
          String s = v == null ? null : v instanceof byte[]
              ? new String((byte[]) v, StandardCharsets.UTF_8)
              : v instanceof Date ? datetime.format((Date) v) : v.toString();
          boolean quote = s != null && (s.equals("\\N") || s.matches("(?s).*[,\"\r\n].*"));
          text.append(i > 0 ? "," : "").append(s == null ? "\\N"
              : quote ? '"' + s.replace("\"", "\"\"") + '"' : s);
        }
        text.append('\n');
      }
    }
    return new RestService.Response(200, text.toString(), "text/plain");
  }
}
