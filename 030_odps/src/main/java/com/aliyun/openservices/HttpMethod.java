package com.aliyun.openservices;

/**
 * The HTTP methods of the service's REST requests.
 */
public enum HttpMethod {
  /**
   * The names are sent as the HTTP method and signed exactly as written, through toString().
   */
  GET, PUT, POST, DELETE, HEAD
}
