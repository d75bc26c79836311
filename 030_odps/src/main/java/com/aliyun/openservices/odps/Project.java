/*
 * Holds a connection and a project name, and turns the name into the resource path that
 * project-level requests are built on. The constructor rejects a null connection and a null or
 * empty name, so getUriPath always has a name to append. listJobInstances collects its optional
 * filters into a query map and appends the instances path to the project path. It then sends a GET
 * through the connection, whose parser turns the body into a JobInstanceListing.
 */
package com.aliyun.openservices.odps;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSConstants;
import com.aliyun.openservices.odps.jobs.JobInstanceListing;
import com.aliyun.openservices.odps.jobs.internal.JobResultParsers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A project on the service, reached through a connection. Its objects live under
 * projects/&lt;name&gt;.
 */
public class Project {

  private ODPSConnection connection;
  private String name;

  public Project(ODPSConnection connection, String name) {
    CodingUtils.assertParameterNotNull(connection, "connection");
    CodingUtils.assertStringNotNullOrEmpty(name, "name");
    this.connection = connection;
    this.name = name;
  }

  public ODPSConnection getConnection() {
    return connection;
  }

  public String getName() {
    return name;
  }

  public String getUriPath() {
    return new PathBuilder().append(ODPSConstants.ODPS_ROOT_PATH, name).toString();
  }

  /**
   * Lists one page of the project's instances. Null arguments are left out of the query; the
   * time range is sent in seconds as "from:to".
   */
  public JobInstanceListing listJobInstances(String jobName, String marker, Integer maxItems,
                                             String status, Date from, Date to, boolean onlyOwner)
      throws ODPSException, ClientException {
    Map<String, String> parameters = new HashMap<String, String>();
    if (jobName != null) {
      parameters.put("jobname", jobName);
    }
    if (marker != null) {
      parameters.put("marker", marker);
    }
    if (maxItems != null) {
      parameters.put("maxitems", maxItems.toString());
    }
    if (status != null) {
      parameters.put("status", status);
    }
    if (from != null && to != null) {
      // Both ends are needed; with only one of them the range is dropped. Dividing milliseconds by
      // 1000 truncates, so 1500 ms and 1999 ms both become 1.
      parameters.put("datarange", from.getTime() / 1000 + ":" + to.getTime() / 1000);
    }
    // Unlike the other filters this one is sent on every call, as yes or no.
    parameters.put("onlyowner", onlyOwner ? "yes" : "no");
    String path = new PathBuilder().append(getUriPath(), ODPSConstants.ODPS_INSTANCES_PATH)
        .toString();
    // There are no headers and no body, so the length is 0. The cast relies on the instance-list
    // parser returning a JobInstanceListing.
    return (JobInstanceListing) connection.request(path, HttpMethod.GET, null, parameters, null,
                                                   0, JobResultParsers.getInstanceListParser());
  }
}
