/*
 * Builds a JSON read policy for a resource and sets it as the command of an Authorization request.
 * The request is marshalled to a body and POSTed to the project's authorization path. The
 * connection parses the reply with the authorization parser, and the token returned is the reply's
 * result text.
 */
package com.aliyun.openservices.odps.authorization;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSConstants;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.internal.ObjectMarshaller;
import com.aliyun.openservices.odps.authorization.internal.AuthResultParsers;
import com.aliyun.openservices.odps.authorization.internal.Authorization;

/**
 * Runs authorization commands of a project (POST projects/&lt;project&gt;/authorization).
 */
public class AuthorizationQuery {

  private Project project;

  public AuthorizationQuery(Project project) {
    CodingUtils.assertParameterNotNull(project, "project");
    this.project = project;
  }

  /**
   * Asks for a token that grants read access to resource (a path below the service root) for
   * expires seconds.
   */
  public String generateToken(String resource, int expires) throws ODPSException, ClientException {
    CodingUtils.assertStringNotNullOrEmpty(resource, "resource");
    // expires is in seconds but the policy counts whole hours, rounded down with a floor of one.
    // For example 7200 gives 2, 5400 gives 1, and 0 or any negative value also gives 1.
    String policy = "{\"expires_in_hours\":" + Math.max(1, expires / 3600)
                    + ",\"policy\":{\"Statement\":[{\"Action\":[\"odps:Read\"],"
                    + "\"Effect\":\"Allow\",\"Resource\":\"acs:odps:*:" + resource + "\"}],"
                    + "\"Version\":\"1\"}}";
    Authorization request = new Authorization();
    request.setCommand(policy);
    request.setResponseInJsonFormat("false");
    // The marshalled result supplies both the body stream and its length for the request below.
    ObjectMarshaller.MarshalledResult content = ODPSUtils.getMarshalledResult(request);
    String path = new PathBuilder().append(project.getUriPath(),
                                           ODPSConstants.ODPS_AUTHORIZATION_PATH).toString();
    // No extra headers or query parameters are sent. The cast relies on the authorization parser
    // returning an Authorization.
    Authorization result = (Authorization) project.getConnection().request(
        path, HttpMethod.POST, null, null, content.getInput(), content.getLength(),
        AuthResultParsers.getAuthorizationParser());
    return result.getResult();
  }
}
