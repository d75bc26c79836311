/*
 * Resolves a sub-user id to its parent account id through a signed HTTP POST. Signing, nonce,
 * endpoint and HTTP client creation come from CloudAPIClient. This class builds the OAuth-style
 * query, sends it and reads parentId from the JSON reply. StsClient calls it before asking for
 * credentials for a sub-user.
 */
package com.aliyun.odps.lot.cbo.converter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class RamClient extends CloudAPIClient {
  public RamClient(String endpoint, String accessKeyId, String accessKeySecret) {
    super(endpoint, accessKeyId, accessKeySecret);
  }

  public static boolean isRamSubUser(String accountId) {
    // Sub-users are recognised only by this prefix. For example, "p4_123" is a sub-user, and
    // getRamSubUserAccountId returns "123".
    return accountId.startsWith("p4_");
  }

  public static String getRamSubUserAccountId(String accountId) {
    return accountId.substring("p4_".length());
  }

  public String getParentAccountId(String subUserId) {
    // get_kinship_info_by_pk
    CloseableHttpClient httpClient = createHttpClient();
    URIBuilder uriBuilder = new URIBuilder();
    try {
      uriBuilder.setScheme(getScheme()).setHost(getHost()).setPath("/innerapi/account/get_kinship_info_by_pk");
      setParams(uriBuilder, subUserId);

      HttpPost get = new HttpPost(uriBuilder.build());

      CloseableHttpResponse response = httpClient.execute(get);
      try {
        // Only status 200 with a JSON object whose success field is true gives a result. Any other
        // reply fails with its body as the exception message.
        if (response.getStatusLine().getStatusCode() == 200) {
          String responseContent = EntityUtils.toString(response.getEntity());
          JsonParser parser = new JsonParser();
          JsonElement obj = parser.parse(responseContent);
          JsonObject responseDict;
          if (obj.isJsonObject() &&
                  (responseDict = obj.getAsJsonObject()).has("success") &&
                  responseDict.get("success").getAsBoolean()) {
            return responseDict.get("data").getAsJsonObject().get("parentId").getAsString();
          } else {
            throw new RuntimeException(responseContent);
          }
        } else {
          throw new RuntimeException(EntityUtils.toString(response.getEntity()));
        }
      } finally {
        // The response and the client are closed in nested finally blocks, so both are released
        // even when parsing throws; a failure to close the client is only printed.
        response.close();
      }
    } catch (URISyntaxException | IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        httpClient.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void setParams(URIBuilder uriBuilder,
                         String subUserId) {
    // A TreeMap gives a fixed, sorted parameter order to computeSignature. The signature is added
    // to the query afterwards, so it is not part of the signed set.
    SortedMap<String, String> params = new TreeMap<>();
    params.put("oauth_consumer_key", getAccessKeyId());
    params.put("oauth_signature_method", "HMAC-SHA1");
    params.put("oauth_nonce", genNonce());
    params.put("oauth_timestamp", genTimeStamp());
    params.put("oauth_version", "1.0");
    params.put("pk", subUserId);

    String signature = computeSignature("POST", getScheme() + "://" + getHost() + "/innerapi/account/get_kinship_info_by_pk", params);

    for (Map.Entry<String, String> entry : params.entrySet()) {
      uriBuilder.setParameter(entry.getKey(), entry.getValue());
    }
    uriBuilder.setParameter("oauth_signature", signature);
  }

  @Override
  protected String genTimeStamp() {
    Date d = new Date();
    // Returns whole seconds since the epoch; 12345678 ms gives "12345".
    return String.valueOf(d.getTime()/1000);
  }
}
