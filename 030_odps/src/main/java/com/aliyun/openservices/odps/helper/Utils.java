/*
 * Builds a log view link for a job instance, carrying an authorization token generated for the
 * instance's resource path with the given expires value.
 */
package com.aliyun.openservices.odps.helper;

import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.authorization.AuthorizationQuery;
import com.aliyun.openservices.odps.jobs.JobInstance;

public class Utils {
  public static String generateLogview(JobInstance instance, int expires, String endPoint) {
    String defaultLogviewHost = "http://webconsole.example:8080";
    return generateLogview(defaultLogviewHost, instance, expires, endPoint);
  }

  public static String generateLogview(String logviewHost, JobInstance instance, int expires,
                                       String endPoint) {
    Project project = instance.getProject();
    // Resource path the token covers, e.g. projects/p1/instances/i1 for project p1 and instance
    // i1.
    String url = "projects/" + instance.getProject().getName() + "/instances/"
                 + instance.getName();
    try {
      AuthorizationQuery auth = new AuthorizationQuery(project);
      String token = auth.generateToken(url, expires);

      String logviewUrl = logviewHost + "/logview/?h=" + endPoint + "&p=" + project.getName()
                          + "&i=" + instance.getName() + "&token=" + token;
      return logviewUrl;
    } catch (Exception e) {
      // Any failure, such as token generation failing, returns "Nan" instead of throwing, so
      // callers must check for it.
      return "Nan";
    }
  }
}
