/*
 * Sends a single HTTP POST or GET with short timeouts and returns the response body as a UTF-8
 * string. It returns null when the final attempt is not 200 or carries no body. Each call builds
 * its own client over a new ThreadSafeClientConnManager and shuts that manager down in finally, so
 * no connection outlives the call. Both methods make up to MAX_RETRY attempts on non-200 status
 * codes, draining each rejected response and pausing 100 ms before the next try. An IOException
 * from execute is not retried and propagates to the caller.
 */
package com.alibaba.proxima2.ce.utils;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.http.HttpEntity;
import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.HttpStatus;
import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.methods.HttpPost;
import shaded.org.apache.http.entity.StringEntity;
import shaded.org.apache.http.impl.client.DefaultHttpClient;
import shaded.org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import shaded.org.apache.http.params.HttpParams;
import shaded.org.apache.http.util.EntityUtils;

/**
 * 发送Http请求，支持post，get
 */
public class HttpUtils {

  private final static Logger log = LoggerFactory.getLogger(HttpUtils.class);

  /**
   * Timeouts are in milliseconds: 200 to establish the connection and 1000 of socket inactivity
   * while waiting for data.
   */
  private final static int CONNECTION_TIMEOUT = 200;
  private final static int HTTP_SO_TIMEOUT = 1000;
  /**
   * This is a count of attempts, not extra retries: with 3, a server that answers 500 every time
   * is called three times and the method returns null.
   */
  public final static int MAX_RETRY = 3;

  /**
   * http post请求
   *
   * @param url         请求地址
   * @param params      请求参数
   * @param headParams  请求头参数
   * @return http 响应
   * @throws IOException
   */
  public static String doPost(String url, String params, Map<String, String> headParams)
          throws IOException {
    HttpClient hc = new DefaultHttpClient(new ThreadSafeClientConnManager());
    try {
    // 设置参数
    HttpParams httpParams = hc.getParams();
    httpParams.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
    httpParams.setParameter("http.socket.timeout", HTTP_SO_TIMEOUT);
    // 设置为长连接
    httpParams.setParameter("http.socket.keepalive", "true");
    HttpPost post = new HttpPost(url);
    // headParams must not be null, because its key set is iterated without a check. Each entry
    // becomes a header and replaces any earlier header of the same name.
    for(String key: headParams.keySet()){
      post.setHeader(key, headParams.get(key));
    }
    // The body is sent as a UTF-8 string entity, and the same HttpPost and entity are reused for
    // every attempt.
    StringEntity se = new StringEntity(params, "UTF-8");
    post.setEntity(se);
    HttpResponse response = null;
    // 设置重试次数
    for(int i = 0; i < MAX_RETRY; i++){
      // When a response is not 200, its entity is consumed before the next attempt.
      response = hc.execute(post);
      if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
        break;
      }else {
        // Consuming the rejected entity releases the connection back to the manager so the next
        // execute can use it. The 100 ms pause also follows the last failed attempt.
        EntityUtils.consume(response.getEntity());
        try{
          // 睡眠100毫秒
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          // Restoring the interrupt flag keeps the interruption visible to callers while the loop
          // goes on to its next attempt.
          Thread.currentThread().interrupt();
        }
      }
    }
    String strResult = null;
    // response holds the last attempt, so a 200 on attempt two is read even though attempt one
    // failed.
    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
        && response.getEntity() != null) {
      HttpEntity entity = response.getEntity();
      strResult = EntityUtils.toString(entity, "UTF-8");
      EntityUtils.consume(entity);
    }
    else {
      // Failures are logged at info level only and reach the caller as the null return.
      log.info("HttpUtil doPost() status code: {}, reason:{}",
              response.getStatusLine().getStatusCode(),
              response.getStatusLine().getReasonPhrase());
    }
    return strResult;
    } finally {
      // Shutting down the per-call manager closes its connections whether the method returns or
      // throws.
      hc.getConnectionManager().shutdown();
    }
  }

  /**
   * http get请求
   *
   * @param url 请求地址
   * @return http响应
   * @throws IOException
   */
  public static String doGet(String url) throws IOException {
    HttpClient hc = new DefaultHttpClient(new ThreadSafeClientConnManager());
    try {
    // 设置参数
    HttpParams httpParams = hc.getParams();
    httpParams.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
    httpParams.setParameter("http.socket.timeout", HTTP_SO_TIMEOUT);
    // 设置为长连接
    httpParams.setParameter("http.socket.keepalive", "true");
    HttpGet get = new HttpGet(url);
    HttpResponse response = null;
    // 设置重试次数
    for(int i = 0; i < MAX_RETRY; i++){
      // Same retry policy as doPost: at most MAX_RETRY executions, with draining and a pause after
      // each non-200.
      response = hc.execute(get);
      if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
        break;
      }else {
        EntityUtils.consume(response.getEntity());
        try{
          // 睡眠100毫秒
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
    }
    String strResult = null;
    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
        && response.getEntity() != null) {
      HttpEntity entity = response.getEntity();
      strResult = EntityUtils.toString(entity, "utf-8");
      EntityUtils.consume(entity);
    }
    else {
      log.info("HttpUtil doGet() status code: {}, reason:{}",
               response.getStatusLine().getStatusCode(),
               response.getStatusLine().getReasonPhrase());
    }
    return strResult;
    } finally {
      hc.getConnectionManager().shutdown();
    }
  }

}
