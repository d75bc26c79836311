/*
 * Rewrites external-table locations. For oss and tablestore URIs without user info, it gets
 * temporary credentials from StsClient, using endpoints and keys from the context configuration,
 * and puts them into the location. For oss URIs that already have user info, it rebuilds the
 * location from its parts. Every other location comes back as given.
 */
package com.aliyun.odps.lot.cbo.converter;

import com.aliyun.odps.lot.cbo.OdpsRelContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocationUtils {
  private static final Log LOG = LogFactory.getLog(LocationUtils.class);
  /**
   * Configuration keys handed to StsClient: the first three set the token endpoint and its key
   * pair, the last three the account lookup used for sub-users.
   */
  public static final String STS_TOKEN_MGR_SERVER_URI = "odps_sts_token_mgr_server_odps_sts_token_fetch_uri";
  public static final String STS_RAM_ACCESS_KEY_ID = "odps_sts_token_mgr_server_odps_ram_access_key_id";
  public static final String STS_RAM_ACCESS_KEY_SECRET = "odps_sts_token_mgr_server_odps_ram_access_key_secret";
  public static final String RAM_HOST = "ram_host";
  public static final String RAM_KEY_ID = "ram_key_id";
  public static final String RAM_KEY_SECRET = "ram_key_secret";

  /**
   * return ori location if not unstrucured datasource
   * or transform to actual location
   */
  public static String processUnstructuredPath(
          String location, Map<String, String> properties,
          OdpsRelContext relContext, String tableOwner) {
    URI uri;
    try {
      // A location that is not a valid URI fails the call with a RuntimeException that carries the
      // location text.
      uri = new URI(location);
    } catch (URISyntaxException e) {
      throw new RuntimeException("Invalid location value for external table: " + location + " " + e.toString());
    }

    String path = location;

    // generate real location with sts credentials if no user info is given
    if (Objects.equals(uri.getScheme(), "oss") ||
        Objects.equals(uri.getScheme(), "tablestore")) {
      String userInfo = uri.getUserInfo();
      // A null rolearn is passed on, and StsClient then builds a default role from the owner's
      // account. An empty string is rejected rather than treated as absent.
      if (userInfo == null) {
        String rolearn = null;
        if (properties != null) {
          rolearn = properties.get("odps.properties.rolearn");
          if (rolearn != null && rolearn.isEmpty()) {
            throw new RuntimeException("Empty rolearn provided");
          }
        }
        String instanceId = relContext.getConfig().get("odps.task.instance.name") ;
        StsCredentials stsCredential = new StsCredentials();
        try {
          StsClient client = new StsClient(
            relContext.getConfig().get(STS_TOKEN_MGR_SERVER_URI),
            relContext.getConfig().get(STS_RAM_ACCESS_KEY_ID),
            relContext.getConfig().get(STS_RAM_ACCESS_KEY_SECRET),
            relContext.getConfig().get(RAM_HOST),
            relContext.getConfig().get(RAM_KEY_ID),
            relContext.getConfig().get(RAM_KEY_SECRET)
          );
          StsClient.Credentials creds = client.assumeRoleWithServiceIdentity(
                  instanceId, rolearn, tableOwner);
          stsCredential.Expiration = creds.getExpiration();
          stsCredential.TempAccessKeyId = creds.getAccessKeyId();
          stsCredential.TempAccessKeySecret = creds.getAccessKeySecret();
          stsCredential.Token = creds.getSecurityToken();
        } catch (Exception e) {
          LOG.error("Failed to get sts token, " + e.toString() +
                  " InstanceID " + instanceId +
                  " tableOwner " + tableOwner +
                  " rolearn " + rolearn);
          // Any failure of the credential request, network and HTTP errors included, is logged and
          // rethrown unchecked.
          throw new RuntimeException(e);
        }

        URI uriWithCredential;
        try {
          // The multi-argument URI constructor quotes illegal characters in the key id and secret.
          // Port -1 drops any port, and the query is left out.
          uriWithCredential = new URI(
                  uri.getScheme(),
                  stsCredential.TempAccessKeyId + ":" + stsCredential.TempAccessKeySecret,
                  uri.getHost(),
                  -1,
                  uri.getPath(),
                  null,
                  null);
        } catch (URISyntaxException e) {
          throw new RuntimeException(e);
        }

        path = uri.getScheme() + "://" + uriWithCredential.getRawAuthority() +
                uriWithCredential.getPath() + "?" + "security_token=" + stsCredential.Token;

        if (uri.getRawFragment() != null) {
          path = path + "#" + uri.getRawFragment();
        }
      } else {
        // The outer check compares schemes exactly, so this branch runs only for oss; a tablestore
        // location with user info is returned unchanged.
        if (uri.getScheme().equalsIgnoreCase("oss")) {
          path = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getPath();
          if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
          }
          if (uri.getRawFragment() != null) {
            path = path + "#" + uri.getRawFragment();
          }
        }
      }
    }
    return path;
  }
}
