/*
 * Retryable exception that can carry the cheapest plan found before a timeout; the message-only
 * constructor leaves that plan null.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.RetryableException;

import org.apache.calcite.rel.RelNode;

public class TimeoutException extends RetryableException {

  public TimeoutException(String msg) {
    super(msg);
  }

  private static final long serialVersionUID = 1L;

  public TimeoutException(RelNode cheapest) {
    this.cheapest = cheapest;
  }

  private RelNode cheapest;

  public RelNode getBestPlan() {
    return this.cheapest;
  }

}
