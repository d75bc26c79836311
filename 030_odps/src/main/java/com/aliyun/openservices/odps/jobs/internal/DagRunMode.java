/*
 * Run-mode strings that are written to, and matched against, a DAG's RunMode element.
 */
package com.aliyun.openservices.odps.jobs.internal;

interface DagRunMode {

  String SEQUENCE = "Sequence";
  String PARALLED = "Parallel";
}
