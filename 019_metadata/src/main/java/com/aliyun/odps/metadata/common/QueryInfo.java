package com.aliyun.odps.metadata.common;

/**
 * What a request to the metadata service is made for; its type goes with a DDL request by name.
 */
public class QueryInfo {

  public enum QueryType {
    /**
     * The only type; matching by name breaks if it is renamed.
     */
    EXSTORE
  }
}
