/*
 * Resolves the parent account id of a sub-user by sending a signed POST to an inner account
 * endpoint and reading parentId from the JSON reply. getParentAccountId builds the URI, and
 * setParams adds sorted OAuth-style parameters plus a signature over them. The reply must have
 * HTTP 200 and a true success flag; any other outcome becomes a RuntimeException. The static
 * helpers test for and strip the prefix that marks sub-user account ids.
 */
package com.aliyun.odps.compiler.util;

import com.aliyun.odps.lot.cbo.converter.CloudAPIClient;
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

class RamClient extends CloudAPIClient {
  RamClient(String endpoint, String accessKeyId, String accessKeySecret) {
    super(endpoint, accessKeyId, accessKeySecret);

  }

  /**
   * A null id throws NullPointerException; any id starting with the prefix counts as a sub-user.
   */
  static boolean isRamSubUser(String accountId) {
    return accountId.startsWith("p4_");
  }

  /**
   * Drops exactly the prefix length, e.g. "p4_123" gives "123"; check isRamSubUser first, or the
   * first three characters of a plain id are lost.
   */
  static String getRamSubUserAccountId(String accountId) {
    return accountId.substring("p4_".length());
  }

  String getParentAccountId(String subUserId) {
    CloseableHttpClient httpClient = createHttpClient();
    URIBuilder uriBuilder = new URIBuilder();
    try {
      uriBuilder.setScheme(getScheme())
          .setHost(getHost())
          .setPath("/innerapi/account/get_kinship_info_by_pk");

      // All parameters, the signature included, travel in the query string even though the request
      // is a POST.
      setParams(uriBuilder, subUserId);

      HttpPost get = new HttpPost(uriBuilder.build());
      CloseableHttpResponse response = httpClient.execute(get);
      try {
        if (response.getStatusLine().getStatusCode() != 200) {
          throw new RuntimeException(EntityUtils.toString(response.getEntity()));
        }

        String responseContent = EntityUtils.toString(response.getEntity());
        JsonParser parser = new JsonParser();
        JsonElement obj = parser.parse(responseContent);
        JsonObject responseDict;
        // A non-object body, a missing success key or a false success reports the raw body; a
        // missing data or parentId would instead fail with a NullPointerException from the Gson
        // accessors.
        if (obj.isJsonObject() && (responseDict = obj.getAsJsonObject()).has("success")
              && responseDict.get("success").getAsBoolean()) {
          return responseDict.get("data").getAsJsonObject().get("parentId").getAsString();
        } else {
          throw new RuntimeException(responseContent);
        }
      } finally {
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


  private void setParams(URIBuilder uriBuilder, String subUserId) {
    SortedMap<String, String> params = new TreeMap<>();
    params.put("oauth_consumer_key", getAccessKeyId());
    params.put("oauth_signature_method", "HMAC-SHA1");
    params.put("oauth_nonce", genNonce());
    params.put("oauth_timestamp", genTimeStamp());
    params.put("oauth_version", "1.0");
    params.put("pk", subUserId);

    // The signed URL must match the scheme, host and path set in getParentAccountId; the sorted
    // map keeps parameter order deterministic.
    String signature = computeSignature("POST", getScheme() + "://" + getHost() +
                                                "/innerapi/account/get_kinship_info_by_pk", params);
    for (Map.Entry<String, String> entry : params.entrySet()) {
      uriBuilder.setParameter(entry.getKey(), entry.getValue());
    }

    uriBuilder.setParameter("oauth_signature", signature);
  }

  @Override
  protected String genTimeStamp() {
    Date d = new Date();
    // Whole seconds since the epoch, e.g. 12345678 ms gives "12345".
    return String.valueOf(d.getTime() / 1000);
  }
}
