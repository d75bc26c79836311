package com.aliyun.odps.proxy.nuwa.api;

/**
 * The state of a subscribed Nuwa item that the Nuwa proxy hands to a {@link SubscribeCallback}:
 * its path, whether it exists, and its value.
 */
public class NuwaSubscribedItemStatus {
  private String path;
  private boolean exists;
  private String value;

  /**
   * Kept as passed; exists and value are not checked against each other.
   */
  public NuwaSubscribedItemStatus(String path, boolean exists, String value) {
    this.path = path;
    this.exists = exists;
    this.value = value;
  }

  public String getPath() {
    return path;
  }

  public boolean isExists() {
    return exists;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // A null path or value prints as "null".
    return "path=>" + path + ", exists=>" + exists + ", value=>" + value;
  }
}
