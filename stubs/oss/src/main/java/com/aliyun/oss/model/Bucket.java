/* Stand-in for the object storage client's bucket description. */
package com.aliyun.oss.model;

public class Bucket {

  private final String name;

  public Bucket(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
