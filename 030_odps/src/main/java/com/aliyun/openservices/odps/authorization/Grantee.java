package com.aliyun.openservices.odps.authorization;

/**
 * Someone access is granted to: a user or a role.
 */
public abstract class Grantee {

  /**
   * For a role this is its name; each subclass decides what its identifier holds.
   */
  public abstract String getIdentifier();

  public abstract void setIdentifier(String identifier);
}
