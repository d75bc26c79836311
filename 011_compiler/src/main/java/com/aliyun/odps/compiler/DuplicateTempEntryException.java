package com.aliyun.odps.compiler;

/**
 * A temporary entry (such as a SQL function) is defined again under a name already taken.
 */
public class DuplicateTempEntryException extends RuntimeException {

  /**
   * The message is the name followed by "is already defined".
   */
  public DuplicateTempEntryException(String name) {
    super(name + " is already defined");
  }
}
