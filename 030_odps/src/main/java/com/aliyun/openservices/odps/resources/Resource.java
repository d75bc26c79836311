/*
 * Names one resource of a project and sends requests to its URL under the project's resources
 * path. fromTable sends a table reference as a plain-text body, and the static delete removes a
 * resource by name. Both build the URL through the private path helper. Both close the response as
 * soon as the request returns, since neither reads a reply body.
 */
package com.aliyun.openservices.odps.resources;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.SaveOption;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSUtils;

/**
 * A resource of a project, such as a table resource that jobs read from their cache.
 */
public class Resource extends ProjectEntity {

  private final String name;

  public Resource(Project project, String name) {
    super(project);
    CodingUtils.assertParameterNotNull(name, "name");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Saves this resource as a table resource naming the table ("[project.]table") and, when not
   * null, its partition ("k=v/..."): CREATE_NEW fails on an existing resource, OVERWRITE on a
   * missing one.
   */
  public void fromTable(String tableName, String partition, SaveOption option)
      throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(tableName, "tableName");
    CodingUtils.assertParameterNotNull(option, "option");
    // The body is the table name, followed by a slash and the partition when one is given, encoded
    // as UTF-8. For example, "demo.sales" with partition "ds=1" gives "demo.sales/ds=1".
    byte[] body = (partition == null ? tableName : tableName + "/" + partition)
        .getBytes(StandardCharsets.UTF_8);
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "text/plain");
    // Any option other than CREATE_NEW goes out as PUT.
    HttpMethod method = option == SaveOption.CREATE_NEW ? HttpMethod.POST : HttpMethod.PUT;
    // body.length is the byte count of the encoded text, not its character count, so the content
    // length stays right for multibyte names.
    ResponseMessage response = getProject().getConnection()
        .request(path(getProject(), name), method, headers, null, new ByteArrayInputStream(body),
                 body.length);
    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * Static, so a resource can be removed knowing only its project and name, without building a
   * Resource.
   */
  public static void delete(Project project, String name) throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(project, "project");
    CodingUtils.assertParameterNotNull(name, "name");
    ResponseMessage response = project.getConnection()
        .request(path(project, name), HttpMethod.DELETE, null, null, null, 0);
    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * Joins the project's URI path, the literal "resources" segment and the resource name through
   * PathBuilder.
   */
  private static String path(Project project, String name) {
    return new PathBuilder().append(project.getUriPath(), "resources", name).toString();
  }
}
