/*
 * Carries one event as an int code; toString turns that code into a readable name through
 * EventName.getEventName.
 */
package com.aliyun.odps.proxy.fuxi.api;

public class EventInfo {
  protected int eventName;

  public int getEventName() {
    return eventName;
  }

  public void setEventName(int eventName) {
    this.eventName = eventName;
  }

  @Override
  public String toString() {
    return EventName.getEventName(eventName).toString();
  }
}
