/*
 * Runtime exception that carries a partition spec string and sets no message.
 */
package com.aliyun.odps.compiler.function;

public class MaxPtJniException extends RuntimeException {

  private String partSpec;

  public MaxPtJniException(String partSpec) {
    this.partSpec = partSpec;
  }

  public String getPartSpec() {
    return partSpec;
  }

}
