/*
 * Lists the three kinds a CounterValue can hold.
 */
package com.aliyun.odps.sqltask.job;

enum CounterValueType {
  NUMERIC,
  STRING,
  EXCEPTION
}
