package com.aliyun.openservices.odps.authorization;

/**
 * An object that access can be granted on, named by its resource path.
 */
public interface AccessControllable {

  /**
   * The resource path that names the object in a grant.
   */
  String getUriPath();
}
