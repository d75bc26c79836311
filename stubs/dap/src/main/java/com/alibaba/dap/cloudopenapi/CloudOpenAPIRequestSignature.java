// Stand-in for the maker's cloud open-API request signer (com.alibaba.dap): adds the access id, a
// timestamp, a nonce and an HMAC-SHA1 signature over the method and the sorted query to the request's query.
package com.alibaba.dap.cloudopenapi;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class CloudOpenAPIRequestSignature {

    public static void genAndConfigSignature(HttpRequestBase request, String accessId, String accessSecret)
        throws Exception {
        URIBuilder builder = new URIBuilder(request.getURI());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        builder.setParameter("AccessKeyId", accessId);
        builder.setParameter("SignatureMethod", "HMAC-SHA1");
        builder.setParameter("SignatureVersion", "1.0");
        builder.setParameter("SignatureNonce", UUID.randomUUID().toString());
        builder.setParameter("Timestamp", format.format(new Date()));
        List<NameValuePair> params = new ArrayList<>(builder.getQueryParams());
        params.sort(Comparator.comparing(NameValuePair::getName));
        StringBuilder query = new StringBuilder();
        for (NameValuePair p : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(p.getName())).append('=').append(encode(p.getValue()));
        }
        String toSign = request.getMethod() + "&" + encode("/") + "&" + encode(query.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((accessSecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        builder.setParameter("Signature", signature);
        request.setURI(builder.build());
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8")
            .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
