package com.aliyun.odps.proxy.fuxi.api;

/**
 * Names of the event codes that the Fuxi proxy hands to an {@link EventCallback} in
 * {@link EventInfo}; a code it does not know reads as EN_UNKNOWN.
 */
public enum EventName {
  EN_UNKNOWN(0),
  EN_WORK_ITEM_PROGRESS(1),   ///< a work item changed its WorkItemProgress
  EN_WORKER_FAILURE(2);       ///< a worker failed, see WorkerFailureEntry
  private int value;

  EventName(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }

  /**
   * Linear scan over the constants; a code with no constant, e.g. 7, maps to EN_UNKNOWN rather
   * than throwing.
   */
  public static EventName getEventName(int value) {
    for (EventName name : values()) {
      if (name.value == value) {
        return name;
      }
    }
    return EN_UNKNOWN;
  }
}
