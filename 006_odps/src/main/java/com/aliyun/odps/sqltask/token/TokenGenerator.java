/*
 * Abstract contract for turning an id into a token stamped with the current time, plus a
 * package-private name.
 */
package com.aliyun.odps.sqltask.token;

public abstract class TokenGenerator {

  public abstract String genWithCurrentTime(String id);

  abstract String getName();
}
