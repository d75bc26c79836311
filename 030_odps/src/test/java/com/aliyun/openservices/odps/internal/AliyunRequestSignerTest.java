/*
 * Checks that AliyunRequestSigner sets an Authorization header of the form "ODPS <access
 * id>:<signature>". The test recomputes the expected HMAC-SHA1 signature itself, over a canonical
 * string built by hand.
 */
package com.aliyun.openservices.odps.internal;

import static org.junit.Assert.assertEquals;

import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.common.comm.RequestMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AliyunRequestSignerTest {

  @Test
  public void signsTheCanonicalRequestWithTheAccountSecret() throws Exception {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    headers.put("Date", "Thu, 01 Jan 2026 00:00:00 GMT");
    headers.put("Content-Type", "application/xml");
    headers.put("x-odps-user-agent", "test");
    headers.put("Accept", "*/*");
    Map<String, String> params = new LinkedHashMap<String, String>();
    // A parameter with a null value appears in the canonical string as a bare key, with no '='.
    params.put("taskstatus", null);
    params.put("curr_project", "demo");
    RequestMessage request = new RequestMessage(HttpMethod.GET, "/projects/demo/instances/i1",
                                                headers, params, null, 0);

    new AliyunRequestSigner("GET", "/projects/demo/instances/i1",
                            new Account("aliyun", "ak", "secret")).sign(request);

    // The canonical string holds the method, an empty line, the content type and the date. Only
    // x-odps- headers follow, as name:value, so Accept is left out. Last comes the resource with
    // its parameters sorted by name: curr_project comes before taskstatus, although it was
    // inserted after it.
    String canonical = "GET\n\napplication/xml\nThu, 01 Jan 2026 00:00:00 GMT\n"
                       + "x-odps-user-agent:test\n"
                       + "/projects/demo/instances/i1?curr_project=demo&taskstatus";
    // The key is the account secret; the Base64 of the HMAC is the signature part of the header.
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    String signature = Base64.getEncoder()
        .encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
    assertEquals("ODPS ak:" + signature, request.getHeaders().get("Authorization"));
  }
}
