// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api.descriptor;

public class ProcessorDescriptor {
  private final String name;
  private byte[] userPayload;

  private ProcessorDescriptor(String name) {
    this.name = name;
  }

  public static ProcessorDescriptor create(String name) {
    return new ProcessorDescriptor(name);
  }

  public ProcessorDescriptor setUserPayload(byte[] userPayload) {
    this.userPayload = userPayload;
    return this;
  }

  public String getName() {
    return name;
  }

  public byte[] getUserPayload() {
    return userPayload;
  }
}
