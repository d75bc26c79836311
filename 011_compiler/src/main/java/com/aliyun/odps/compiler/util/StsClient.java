/*
 * Obtains temporary credentials by calling a role-assumption service with a signed GET request and
 * mapping the JSON reply onto Credentials. assumeRoleWithServiceIdentity first turns a sub-user id
 * into its parent account via the held RamClient. When no role ARN is given, it builds a default
 * one for that account. It then assembles the query: fixed parameters from the static block are
 * copied, per-call values added, and a signature over the sorted set appended. Non-200 replies and
 * I/O or URI errors are rethrown as RuntimeException.
 */
package com.aliyun.odps.compiler.util;

import com.aliyun.odps.lot.cbo.converter.CloudAPIClient;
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

public class StsClient extends CloudAPIClient {
  static {
    // Runs once at class load, writing into the inherited baseParams; createBaseParams copies them
    // so per-call values never reach the shared map.
    baseParams.put("Format", "JSON");
    baseParams.put("Version", "2015-04-01");
    baseParams.put("SignatureMethod", "HMAC-SHA1");
    baseParams.put("SignatureVersion", "1.0");
    baseParams.put("Action", "AssumeRoleWithServiceIdentity");
    baseParams.put("Policy", "{\"Statement\":[{\"Action\": \"*\",\"Effect\": \"Allow\",\"Resource\": \"*\"}],\"Version\": \"1\"}");
  }

  private RamClient ramClient;

  /**
   * Field names match the JSON keys exactly because Gson maps by field name, so renaming them
   * breaks parsing.
   */
  static class StsResponse {
    private Credentials Credentials;
    private Map<String, String> AssumedRoleUser;
    private String RequestId;
  }

  public static class Credentials {
    private String Expiration;
    private String AccessKeyId;
    private String AccessKeySecret;
    private String SecurityToken;

    Credentials(String expiration, String accessKeyId, String accessKeySecret,
                String securityToken) {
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

  /**
   * 构造函数。
   * @param endpoint   Sts服务域名
   */
  public StsClient(String endpoint, String accessKeyId, String accessKeySecret,
                   String ramEndpoint, String ramId, String ramKey) {
    super(endpoint, accessKeyId, accessKeySecret);
    // Account lookups use their own endpoint and key pair, separate from the ones used to sign
    // role requests.
    ramClient = new RamClient(ramEndpoint, ramId, ramKey);
  }

  /**
   * 获得到{@link Credentials}
   * @param roleSesionName 角色会话名
   * @param roleArn 角色 Arn
   * @return {@link Credentials}
   */
  public Credentials assumeRoleWithServiceIdentity(
      String roleSesionName, String roleArn, String user) {
    // user must be non-null here; a sub-user is replaced by its parent id, which then feeds both
    // the default ARN and AssumeRoleFor.
    if (RamClient.isRamSubUser(user)) {

      String idWithoutPrefix = RamClient.getRamSubUserAccountId(user);
      user = ramClient.getParentAccountId(idWithoutPrefix);
    }

    if (roleArn == null) {
      // The resolved account id is placed between the fixed prefix and the default role suffix.
      roleArn = "acs:ram::" + user + ":role/aliyunodpsdefaultrole";
    }


    CloseableHttpClient httpClient = createHttpClient();
    URIBuilder builder = new URIBuilder();
    try {
      builder.setScheme(getScheme()).setHost(getHost());
      setParams(builder, roleSesionName, roleArn, user);
      HttpGet get = new HttpGet(builder.build());
      CloseableHttpResponse response = httpClient.execute(get);
      try {
        if (response.getStatusLine().getStatusCode() != 200) {
          throw new RuntimeException(EntityUtils.toString(response.getEntity()));
        }
        Gson gson = new Gson();

        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        try {
          StsResponse stsResponse = gson.fromJson(reader, StsResponse.class);
          // A body without a Credentials key yields null rather than an exception.
          return stsResponse.Credentials;
        } finally {
          reader.close();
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

  private void setParams(URIBuilder builder, String roleSesionName, String roleArn, String user) {
    SortedMap<String, String> params = createBaseParams();

    params.put("AccessKeyId", getAccessKeyId());
    params.put("SignatureNonce", genNonce());
    params.put("Timestamp", genTimeStamp());
    params.put("RoleArn", roleArn);
    params.put("RoleSessionName", roleSesionName);
    // 129600 seconds is 36 hours of credential lifetime.
    params.put("DurationSeconds", String.valueOf(129600));
    params.put("AssumeRoleFor", user);

    // Signed as GET on path "/", which must match the request built above, which sets no path.
    String signature = computeSignature("GET", "/", params);

    for (Map.Entry<String, String> entry : params.entrySet()) {
      builder.setParameter(entry.getKey(), entry.getValue());
    }

    // Added after the loop, so the signature is not part of the parameter set it was computed
    // over.
    builder.setParameter("Signature", signature);
  }

  private SortedMap<String, String> createBaseParams() {
    return new TreeMap<>(baseParams);
  }

}
