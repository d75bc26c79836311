/*
 * Abstract hook whose handle method receives one EventInfo to act upon.
 */
package com.aliyun.odps.proxy.fuxi.api;

public abstract class EventCallback {
  public abstract void handle(EventInfo info);
}
