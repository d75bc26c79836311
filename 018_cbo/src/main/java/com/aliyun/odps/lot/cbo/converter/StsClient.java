/*
 * Requests temporary credentials for a role on behalf of a user account. A static block adds fixed
 * request fields to the inherited baseParams. Each request copies those fields, adds per-call
 * fields, signs the sorted set and sends it as a GET query. Gson maps the JSON reply onto
 * StsResponse, and its Credentials are returned. Sub-user ids are first resolved to their parent
 * account through RamClient.
 */
package com.aliyun.odps.lot.cbo.converter;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class StsClient extends CloudAPIClient{
  /**
   * 3600 * 36 = 129600 seconds, sent as the requested credential lifetime.
   */
  private static final int TOKEN_EXPIRATION_SECONDS = 3600 * 36;   // 1.5 days

  static {
    baseParams.put("Format",           "JSON");
    baseParams.put("Version",          "2015-04-01");
    baseParams.put("SignatureMethod",  "HMAC-SHA1");
    baseParams.put("SignatureVersion", "1.0");
    baseParams.put("Action", "AssumeRoleWithServiceIdentity");
    // The request policy allows every action on every resource.
    baseParams.put("Policy", "{\"Statement\":[{\"Action\": \"*\"," +
      "\"Effect\": \"Allow\",\"Resource\": \"*\"}],\"Version\": \"1\"}");
  }

  /**
   * Gson fills these fields by matching JSON keys to field names, so the capitalised names must
   * stay as they are.
   */
  static class StsResponse {
    private Credentials Credentials;
    private Map<String, String> AssumedRoleUser;
    private String RequestId;
  }

  /**
   * Also filled by Gson through StsResponse; the constructor is not used on that path.
   */
  public static class Credentials {
    private String Expiration;
    private String AccessKeyId;
    private String AccessKeySecret;
    private String SecurityToken;

    Credentials(String expiration, String accessKeyId, String accessKeySecret, String securityToken) {
      Expiration = expiration;
      AccessKeyId = accessKeyId;
      AccessKeySecret = accessKeySecret;
      SecurityToken = securityToken;
    }

    public String getExpiration() {
      return Expiration;
    }

    public String getAccessKeyId() {
      return AccessKeyId;
    }

    public String getAccessKeySecret() {
      return AccessKeySecret;
    }

    public String getSecurityToken() {
      return SecurityToken;
    }
  }

  private RamClient ramClient;

  public StsClient(String endpoint, String accessKeyId, String accessKeySecret, String ramEndpoint, String ramId, String ramKey) {
    super(endpoint, accessKeyId, accessKeySecret);
    ramClient = new RamClient(ramEndpoint, ramId, ramKey);
  }

  public Credentials assumeRoleWithServiceIdentity(String roleSesionName, String roleArn, String user) {
    // The user is replaced before the role ARN is built, so a null roleArn defaults to a role
    // under the parent account. This costs an extra HTTP call.
    if (RamClient.isRamSubUser(user)) {
      String idWithoutPrefix = RamClient.getRamSubUserAccountId(user);
      user = ramClient.getParentAccountId(idWithoutPrefix);
    }
    if (roleArn == null) {
      roleArn = "acs:ram::" + user + ":role/aliyunodpsdefaultrole";
    }
    CloseableHttpClient httpClient = createHttpClient();
    URIBuilder uriBuilder = new URIBuilder();
    try {
      uriBuilder.setScheme(getScheme()).setHost(getHost());
      setParams(uriBuilder, roleSesionName, roleArn, user);

      HttpGet get = new HttpGet(uriBuilder.build());

      CloseableHttpResponse response = httpClient.execute(get);
      try {
        // Only a 200 reply is parsed, and other statuses throw with the body as the message. Every
        // checked exception becomes a RuntimeException, and the client is closed in finally.
        if (response.getStatusLine().getStatusCode() == 200) {
          Gson gson = new Gson();
          InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
          try {
            StsResponse stsResponse = gson.fromJson(reader, StsResponse.class);
            return stsResponse.Credentials;
          } finally {
            reader.close();
          }
        } else {
          throw new RuntimeException(EntityUtils.toString(response.getEntity()));
        }
      } finally {
        response.close();
      }
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    } catch (ClientProtocolException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        httpClient.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void setParams(URIBuilder uriBuilder, String roleSesionName, String roleArn, String user) {
    // Copying baseParams into a new TreeMap keeps per-call fields out of the shared static map and
    // sorts the keys for signing.
    SortedMap<String, String> params = createBaseParams();
    params.put("AccessKeyId", getAccessKeyId());
    params.put("SignatureNonce", genNonce());
    params.put("Timestamp", genTimeStamp());
    params.put("RoleArn", roleArn);
    params.put("RoleSessionName", roleSesionName);
    params.put("DurationSeconds", String.valueOf(TOKEN_EXPIRATION_SECONDS));
    params.put("AssumeRoleFor", user);

    // Signed as a GET on path "/". Signature is set after signing, so it is not itself signed.
    String signature = computeSignature("GET", "/", params);

    for (Map.Entry<String, String> entry : params.entrySet()) {
      uriBuilder.setParameter(entry.getKey(), entry.getValue());
    }
    uriBuilder.setParameter("Signature", signature);
  }


  private SortedMap<String, String> createBaseParams() {
    return new TreeMap<>(baseParams);
  }
}
