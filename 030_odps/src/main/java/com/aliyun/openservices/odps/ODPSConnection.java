/*
 * Sends one signed HTTP request to the service and hands back its response. request stamps a Date
 * header, defaults the body's content type and signs with a signer chosen by account type. It then
 * sends the body through an HttpURLConnection to endpoint, path and encoded query, and wraps
 * status, headers and body into a ResponseMessage. The response handlers run next, in list order,
 * and any failure closes the response before it is thrown. The overload taking a parser reads the
 * result and always closes the response.
 */
package com.aliyun.openservices.odps;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.ServiceException;
import com.aliyun.openservices.odps.common.auth.RequestSigner;
import com.aliyun.openservices.odps.common.comm.GzipResponseHandler;
import com.aliyun.openservices.odps.common.comm.RequestMessage;
import com.aliyun.openservices.odps.common.comm.ResponseHandler;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.DateUtil;
import com.aliyun.openservices.odps.common.utils.ServiceConstants;
import com.aliyun.openservices.odps.internal.AliRequestSigner;
import com.aliyun.openservices.odps.internal.AliyunRequestSigner;
import com.aliyun.openservices.odps.internal.DomainRequestSigner;
import com.aliyun.openservices.odps.internal.ODPSConstants;
import com.aliyun.openservices.odps.internal.ODPSErrorResponseHandler;
import com.aliyun.openservices.odps.internal.ODPSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP connection to the service's REST endpoint (e.g. "http://127.0.0.1:8080"). Each request
 * is signed for the account, sent to &lt;endpoint&gt;/&lt;path&gt;, and its response passed through
 * the response handlers (gzip, then errors to ODPSException).
 */
public class ODPSConnection {

  private String endpoint;
  private Account account;
  /**
   * request runs these in list order on every response, including successful ones.
   */
  private List<ResponseHandler> responseHandlers =
      Arrays.<ResponseHandler>asList(new GzipResponseHandler(), new ODPSErrorResponseHandler());

  public ODPSConnection(String endpoint, Account account) {
    CodingUtils.assertStringNotNullOrEmpty(endpoint, "endpoint");
    CodingUtils.assertParameterNotNull(account, "account");
    this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1)
                                           : endpoint;
    this.account = account;
  }

  /**
   * Sends the request and returns the response; the caller closes it. A response with an error
   * status throws ODPSException.
   */
  public ResponseMessage request(String path, HttpMethod method, Map<String, String> headers,
                                 Map<String, String> params, InputStream content, long length)
      throws ODPSException, ClientException {
    String resourcePath = "/" + path;
    RequestMessage request = new RequestMessage(method, resourcePath, headers, params, content,
                                                length);
    // Date and Content-Type are set before sign, so the signer sees the request as it will go out.
    // sign also comes before the query and headers are copied, so anything sign adds to them is
    // sent.
    request.addHeader("Date", DateUtil.formatRfc822Date(new Date()));
    if (content != null && !request.getHeaders().containsKey("Content-Type")) {
      request.addHeader("Content-Type", "application/xml");
    }
    createSigner(method, resourcePath).sign(request);

    String uri = endpoint + resourcePath + buildQuery(request.getParameters());
    ResponseMessage response;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
      conn.setRequestMethod(method.toString());
      for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
      if (content != null) {
        conn.setDoOutput(true);
        // With a fixed length, the body stream must yield exactly length bytes; a mismatch
        // surfaces as an IOException and so as a ClientException.
        conn.setFixedLengthStreamingMode(length);
        OutputStream out = conn.getOutputStream();
        content.transferTo(out);
        out.close();
      }
      int status = conn.getResponseCode();
      Map<String, String> responseHeaders = new HashMap<String, String>();
      for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
        // HttpURLConnection lists the status line under a null key, which is skipped here; a
        // header with several values keeps only its first.
        if (header.getKey() != null && !header.getValue().isEmpty()) {
          responseHeaders.put(header.getKey(), header.getValue().get(0));
        }
      }
      // For a 4xx or 5xx status getInputStream would throw, so the body is read from the error
      // stream instead, which may be null when there is no body.
      InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      response = new ResponseMessage(uri, status, responseHeaders, body);
    } catch (IOException e) {
      throw new ClientException("Request to " + uri + " failed: " + e.getMessage(), e);
    }

    // A handler failure closes the response first, since the caller never gets it to close. An
    // ODPSException passes through unchanged, and any other ServiceException becomes an
    // ODPSException with the same message and cause.
    try {
      for (ResponseHandler handler : responseHandlers) {
        handler.handle(response);
      }
    } catch (ODPSException e) {
      ODPSUtils.closeResponseSilently(response);
      throw e;
    } catch (ServiceException e) {
      ODPSUtils.closeResponseSilently(response);
      throw new ODPSException(e.getMessage(), e);
    } catch (ClientException e) {
      ODPSUtils.closeResponseSilently(response);
      throw e;
    }
    return response;
  }

  /**
   * Sends the request and returns what the parser reads from the response, which is then closed.
   */
  public Object request(String path, HttpMethod method, Map<String, String> headers,
                        Map<String, String> params, InputStream content, long length,
                        ResultParser parser) throws ODPSException, ClientException {
    // The finally closes the response even on success, so the parser must read everything it needs
    // before returning. A parse failure is reported as a ClientException.
    ResponseMessage response = request(path, method, headers, params, content, length);
    try {
      return parser.getObject(response);
    } catch (ResultParseException e) {
      throw new ClientException(e.getMessage(), e);
    } finally {
      ODPSUtils.closeResponseSilently(response);
    }
  }

  /**
   * Types match case-insensitively. domain and taobao get their own signers, and any other value,
   * including null, falls back to the aliyun signer.
   */
  private RequestSigner createSigner(HttpMethod method, String resourcePath) {
    String type = account.getType();
    if (ODPSConstants.ODPS_ACCOUNT_TYPE_DOMAIN.equalsIgnoreCase(type)) {
      return new DomainRequestSigner(method.toString(), resourcePath, account);
    } else if (ODPSConstants.ODPS_ACCOUNT_TYPE_TAOBAO.equalsIgnoreCase(type)) {
      return new AliRequestSigner(method.toString(), resourcePath, account);
    }
    return new AliyunRequestSigner(method.toString(), resourcePath, account);
  }

  /**
   * Keys and values are encoded and joined in the map's iteration order; a null value sends the
   * bare key, and an empty map gives "". For example, {a="1 2", b=null} becomes "?a=1%202&b".
   */
  private static String buildQuery(Map<String, String> params) throws ClientException {
    StringBuilder query = new StringBuilder();
    try {
      for (Map.Entry<String, String> param : params.entrySet()) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(param.getKey()));
        if (param.getValue() != null) {
          query.append('=').append(encode(param.getValue()));
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new ClientException(e);
    }
    return query.toString();
  }

  private static String encode(String value) throws UnsupportedEncodingException {
    // URLEncoder uses form encoding, which writes a space as +. The replace turns that into %20,
    // and a literal + is already %2B by then, so it is left alone.
    return URLEncoder.encode(value, ServiceConstants.DEFAULT_ENCODING).replace("+", "%20");
  }

}
