/*
 * Meta client that answers table, partition, partition-name and size queries. For each query it
 * sends an HTTP GET to a REST service at an injected base URI, and it reads the JSON replies with
 * Gson. Each query method builds a relative path with a query string. restfulRequest prefixes the
 * base URI and returns the response body. jsonToObject then maps that body into a small result
 * class carrying resultCode, resultMsg and a data payload. Hive metastore tables and partitions in
 * data are converted through MetaMarshaller. Calls not overridden here go to
 * MetaDataClientWrapper, which is built with the same marshaller and parameters.
 */
package com.aliyun.odps.meta2.client;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.client.meta.MetaDataClientWrapper;
import com.aliyun.odps.meta2.client.meta.MetaMarshaller;
import com.aliyun.odps.meta2.client.meta.PanguClient;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Meta client used for test on local machine.
 *
 * rest api (relative to the base uri):
 * 1) get pangu size:
 *    table/getPanguSize?projectName=xxx&tableName=xx
 *
 **/
@Singleton
public class RestMockClient extends MetaDataClientWrapper implements PanguClient {
  private static final Log LOG = LogFactory.getLog(RestMockClient.class);

  private String baseUri;
  private MetaMarshaller metaMarshaller;


  /**
   * Gson adapter for Hive FieldSchema. It reads only the keys name, type, comment, id and
   * nullable, and ignores any other key. Each value must be a JSON primitive. Comment and id may
   * be JSON null and are then left unset, but a null name, type or nullable throws, because JSON
   * null is not a primitive.
   */
  static class FieldSchemaDeserializer implements JsonDeserializer<FieldSchema> {
    @Override
    public FieldSchema deserialize(JsonElement jsonElement,
                                   Type type,
                                   JsonDeserializationContext jsonDeserializationContext)
        throws JsonParseException {

      if (!jsonElement.isJsonObject()) {
        throw new JsonParseException("Deserialize FieldSchema failed, not json object");
      }

      FieldSchema fieldSchema = new FieldSchema();
      JsonObject jsonObject = jsonElement.getAsJsonObject();
      for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
        String key = entry.getKey();
        JsonElement element = entry.getValue();
        if (key.equals("name")) {
          if (!element.isJsonPrimitive()) {
            throw new JsonParseException(
                "Deserialize name of FieldSchema failed, not json primitive");
          }
          fieldSchema.setName(element.getAsString());
        }
        if (key.equals("type")) {
          if (!element.isJsonPrimitive()) {
            throw new JsonParseException(
                "Deserialize type of FieldSchema failed, not json primitive");
          }
          fieldSchema.setType(element.getAsString());
        }

        if (key.equals("comment") && !element.isJsonNull()) {
          if (!element.isJsonPrimitive()) {
            throw new JsonParseException(
                "Deserialize comment of FieldSchema failed, not json primitive");
          }
          fieldSchema.setComment(element.getAsString());
        }
        if (key.equals("id") && !element.isJsonNull()) {
          if (!element.isJsonPrimitive()) {
            throw new JsonParseException(
                "Deserialize id of FieldSchema failed, not json primitive");
          }
          fieldSchema.setId(element.getAsString());
        }
        if (key.equals("nullable")) {
          if (!element.isJsonPrimitive()) {
            throw new JsonParseException(
                "Deserialize nullable of FieldSchema failed, not json primitive");
          }
          // Gson's getAsBoolean accepts a JSON boolean or a string; a string value becomes true
          // only when it reads "true" ignoring case.
          fieldSchema.setNullable(element.getAsBoolean());
        }
      }
      return fieldSchema;
    }
  }

  /**
   * Null or empty JSON returns null rather than throwing. A fresh Gson is built on each call with
   * the FieldSchema adapter registered, so FieldSchema objects nested inside Hive tables and
   * partitions are read by it.
   */
  public static Object jsonToObject(String json, Class clazz) {
    if (json == null || json.isEmpty()) {
      return null;
    }

    try {
      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter(FieldSchema.class, new FieldSchemaDeserializer());
      Gson gson = gsonBuilder.create();
      return gson.fromJson(json, clazz);
    } catch (Exception e) {
      // The failure is logged with the target class and the raw JSON, and the original exception
      // is kept as the cause.
      LOG.error("jsonToObject error class=" + clazz + " json=" + json);
      throw new RuntimeException(e);
    }
  }

  /**
   * Gson fills these fields by matching the JSON keys resultCode and resultMsg. Each subclass adds
   * a data field for its payload.
   */
  class RestResult {
    String resultCode;
    String resultMsg;
  }

  private boolean isValidResult(RestResult restResult) {
    // A result counts as successful only when resultCode is exactly "000000". A null result, as
    // produced from an empty body, counts as a failure.
    if (restResult != null && "000000".equals(restResult.resultCode)) {
      return true;
    } else {
      return false;
    }
  }

  @Inject
  public RestMockClient(MetaMarshaller marshaller,
                        @Named("odps.meta.rest.url") String baseUri,
                        MetaDataClientWrapper.Parameters parameters) {
    super(marshaller, parameters);
    metaMarshaller = marshaller;
    this.baseUri = baseUri;
    LOG.debug("BaseUri: " + this.baseUri);
  }

  /**
   * A new HTTP client is created for each request and closed in the outer finally. The body is
   * read before the status check, so a non-200 reply raises MetaException whose message is the
   * body itself. MetaException passes through unchanged, and any other exception is wrapped in
   * one.
   */
  private String restfulRequest(String uri) {

    CloseableHttpClient httpClient = HttpClients.createDefault();

    uri = baseUri + "/" + uri;
    LOG.debug("Request URI: " + uri);
    HttpGet httpGet  = new HttpGet(uri);
    CloseableHttpResponse httpResponse;
    String response = null;

    try {
      httpResponse = httpClient.execute(httpGet);
      try {
        response = IOUtils.toString(httpResponse.getEntity().getContent());
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
          throw new MetaException(response);
        }
      } catch (IOException e) {
        throw new MetaException(e);
      } finally {
        if (httpResponse != null) {
          try {
            // The response is closed even when reading the body or the status check throws.
            httpResponse.close();
          } catch (IOException e) {
            throw new MetaException(e);
          }
        }
      }
    } catch (MetaException me) {
      throw me;
    } catch (Exception e) {
      throw new MetaException(e);
    } finally {
      try {
        httpClient.close();
      } catch (IOException e) {
        throw new MetaException(e);
      }
    }

    return response;
  }

  class GetPanguSizeResult extends RestResult {
    Long data;
  }

  @Override
  public long getSize(String location) {

    String prjName = "";
    String tblName = "";
    // The project and table names are the path segments just before and after the first "data"
    // segment. For example, "/p/prj1/data/t1/x" yields prj1 and t1. If either name comes out
    // empty, MetaException is thrown.
    String[] arr = location.split("/");
    for (int i = 0; i < arr.length; i++) {
      if ("data".equals(arr[i])) {
        prjName = arr[i-1];
        tblName = arr[i+1];
        break;
      }
    }

    if (StringUtils.isEmpty(prjName) || StringUtils.isEmpty(tblName)) {
      throw new MetaException("Invalid location: " + location);
    }

    String uri = String.format("table/getPanguSize?projectName=%s&tableName=%s", prjName, tblName);

    String response = restfulRequest(uri);
    GetPanguSizeResult result = (GetPanguSizeResult)jsonToObject(response, GetPanguSizeResult.class);
    // data is a boxed Long and is unboxed on return.
    return result.data;
  }

  @Override
  public Iterable<FileStatus> listFiles(String location) {
    // The location is ignored. The result is always one FileStatus at path "fake", built with 1000
    // as its first constructor argument and zeros for the rest.
    return Collections.singletonList(new FileStatus(1000, false, 0, 0, 0, new Path("fake")));
  }

  class GetPartitionNamesResult extends RestResult {
    List<String> data;
  }

  @Override
  public Iterable<String> getPartitionNames(String projectName, String tableName) {
    // Unlike getTableWithStat, the result code is not checked here; the data list is returned as
    // parsed.
    String uri = String.format("table/getPartitionNames?projectName=%s&tableName=%s", projectName, tableName);
    String response = restfulRequest(uri);
    GetPartitionNamesResult result = (GetPartitionNamesResult)jsonToObject(response, GetPartitionNamesResult.class);
    return result.data;
  }

  class GetTableResult extends RestResult {
    org.apache.hadoop.hive.metastore.api.Table data;
  }

  @Override
  public Table getTable4Read(String projectName, String tableName) {
    // Read access and stat access share the same REST call.
    return getTableWithStat(projectName, tableName);
  }

  @Override
  public Table getTableWithStat(String projectName, String tableName) {
    LOG.info("getTableWithStat: " + projectName + "." + tableName);
    String uri = String.format("table/get?projectName=%s&tableName=%s", projectName, tableName);
    String response = restfulRequest(uri);
    GetTableResult result = (GetTableResult)jsonToObject(response, GetTableResult.class);
    // On failure the message carries the server's resultMsg, or null when the body was empty.
    if (!isValidResult(result)) {
      throw new MetaException("getTableWithStat(" + projectName + "." + tableName + " failed: "
          + (result == null ? null : result.resultMsg));
    }
    return metaMarshaller.marshallTable(result.data);
  }

  class CheckDataVersionResult extends RestResult {
    String data;
  }

  @Override
  public void checkPartitionDataVersion(Partition part) {
    PartitionModel partitionModel = (PartitionModel) part;
    String projectName = partitionModel.getProjectName();
    String tableName = partitionModel.getTableName();
    String partitionName = partitionModel.getPartSpecStr();
    // The partition spec is escaped before it goes into the query string. Success returns nothing,
    // and any non-success result code throws MetaException.
    partitionName = PartitionUtils.escapePartName(partitionName);
    String uri = String.format("partition/checkDataVersion?projectName=%s&tableName=%s&partitionName=%s", projectName, tableName, partitionName);
    String response = restfulRequest(uri);
    CheckDataVersionResult result = (CheckDataVersionResult)jsonToObject(response, CheckDataVersionResult.class);
    if (!isValidResult(result)) {
      throw new MetaException(result == null ? null : result.resultMsg);
    }
  }

  class GetPartitionsResult extends RestResult {
    List<org.apache.hadoop.hive.metastore.api.Partition> data;
  }

  @Override
  public Iterable<Partition> getPartitionsByRange(String projectName, String tableName, String start, String end, short maxPartitionNum, boolean needStats) {
    // maxPartitionNum and needStats are not sent; only the project, the table and the min and max
    // bounds go to the server.
    String uri = String.format("table/getPartitionsByRange?projectName=%s&tableName=%s&min=%s&max=%s", projectName, tableName, start, end);
    String response = restfulRequest(uri);
    GetPartitionsResult result = (GetPartitionsResult)jsonToObject(response, GetPartitionsResult.class);
    return metaMarshaller.marshallPartitions(result.data);
  }

  @Override
  public Partition getPartitionWithStat(String projectName, String tableName, String partitionName) {
    // A single partition is fetched as the range from the name to the name plus "~", and then
    // matched exactly on its spec string. For example, "ds=1" queries min "ds=1" and max "ds=1~",
    // and returns only a partition whose spec is exactly "ds=1". If no partition matches, the
    // method returns null.
    List<Partition> partitionList = Lists.newArrayList(getPartitionsByRange(projectName, tableName, partitionName, partitionName + "~", (short) 1000, true));
    for (Partition partition : partitionList) {
      if (partition.getPartSpecStr().equals(partitionName)) {
        return partition;
      }
    }
    return null;
  }

  @Override
  public Partition getPartition4Read(String projectName, String tableName, String partitionName) {
    // Read access reuses the stat lookup, including its null result when no partition matches.
    return getPartitionWithStat(projectName, tableName, partitionName);
  }
}
