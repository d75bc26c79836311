/* Stand-in for the service SDK's shared Jackson helper: hands out one configured ObjectMapper. */
package com.aliyun.odps.commons.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonParser {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static ObjectMapper getObjectMapper() {
    return MAPPER;
  }
}
