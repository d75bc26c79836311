/*
 * Ties a table name to its project and reaches the service at the path getUriPath builds. load
 * must run before getSchema, because the schema comes from the metadata that load stores. readData
 * does not need a prior load. readData reads the whole reply into a string and hands it to a
 * RecordReader, so rows are parsed from memory after the response is closed.
 */
package com.aliyun.openservices.odps.tables;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.IOUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSConstants;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.tables.internal.TableMeta;
import com.aliyun.openservices.odps.tables.internal.TableResultParsers;

/**
 * A table of a project, at projects/&lt;project&gt;/tables/&lt;name&gt;.
 */
public class Table extends ProjectEntity {

  private String name;
  /**
   * Null until load succeeds; each later load replaces it.
   */
  private TableMeta meta;

  public Table(Project project, String name) {
    super(project);
    CodingUtils.assertStringNotNullOrEmpty(name, "name");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Reads the table's metadata (its comment, times, owner and schema). */
  public void load() throws ODPSException, ClientException {
    meta = (TableMeta) getProject().getConnection().request(
        getUriPath(), HttpMethod.GET, null, null, null, 0, TableResultParsers.getTableParser());
  }

  /** The schema read by {@link #load()}. */
  public TableSchema getSchema() {
    // Builds a new TableSchema from the stored JSON text on each call. It requires a prior load,
    // as meta is null until then.
    return new TableSchema(meta.getSchema());
  }

  /**
   * Reads at most limit rows of the table, or of its partition ("k=v,..."), the given columns (all
   * when null) as text.
   */
  public RecordReader readData(String partition, List<String> columns, int limit)
      throws ODPSException, ClientException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("data", null);
    // limit is sent in decimal text as the linenum parameter, so 100 becomes "100".
    params.put("linenum", Integer.toString(limit));
    if (partition != null) {
      params.put("partition", partition);
    }
    if (columns != null) {
      // Column names are joined with commas: ["a", "b"] becomes cols=a,b, and an empty list gives
      // an empty cols value.
      params.put("cols", String.join(",", columns));
    }
    ResponseMessage response = getProject().getConnection().request(
        getUriPath(), HttpMethod.GET, null, params, null, 0);
    try {
      // The body is read completely as UTF-8 before the reader is built, so the returned
      // RecordReader does not depend on the response staying open.
      return new RecordReader(new StringReader(IOUtils.readStreamAsString(response.getContent(),
                                                                          "UTF-8")));
    } catch (IOException e) {
      throw new ClientException(e.getMessage(), e);
    } finally {
      // Runs on success and on failure alike; by the time it runs on success, the body is already
      // in memory.
      ODPSUtils.closeResponseSilently(response);
    }
  }

  /**
   * ReferencedTable sends its dup requests to this same path.
   */
  public String getUriPath() {
    return new PathBuilder().append(getProject().getUriPath(), ODPSConstants.ODPS_TABLES_PATH,
                                    name).toString();
  }
}
