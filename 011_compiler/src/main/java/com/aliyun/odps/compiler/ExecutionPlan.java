package com.aliyun.odps.compiler;

/**
 * A compiled task's plan in one of the output formats: it can be checked, explained for a reader
 * and serialized for the service.
 */
public interface ExecutionPlan {

  String getName();

  boolean isDdl();

  String explain(boolean extended, boolean hideSensitive);

  /**
   * Checks the plan; each implementation decides how a failure is reported.
   */
  void verify();

  byte[] toByteArray();
}
