// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api.descriptor;

public class InputDescriptor {
  private final String name;
  private byte[] userPayload;

  private InputDescriptor(String name) {
    this.name = name;
  }

  public static InputDescriptor create(String name) {
    return new InputDescriptor(name);
  }

  public InputDescriptor setUserPayload(byte[] userPayload) {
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
