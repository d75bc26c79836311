/*
 * Holds error and warning lists, both null until assigned.
 */
package com.aliyun.odps.sqltask.contract;

import java.util.List;

public class ErrorsAndWarnings {
  public List<String> errors = null;
  public List<String> warnings = null;
}
