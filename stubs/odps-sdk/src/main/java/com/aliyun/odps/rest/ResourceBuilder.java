/* Stand-in for the service SDK's builder of REST resource paths. */
package com.aliyun.odps.rest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ResourceBuilder {

  public static String buildProjectResource(String project) {
    return "/projects/" + encode(project);
  }

  public static String buildInstanceResource(String project, String instanceId) {
    return buildProjectResource(project) + "/instances/" + encode(instanceId);
  }

  public static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
