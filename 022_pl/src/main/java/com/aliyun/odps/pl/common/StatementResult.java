/*
 * Three outcomes a statement can report once it has run.
 */
package com.aliyun.odps.pl.common;

public enum StatementResult {
  NORMAL, CONTINUE, EXIT;
}
