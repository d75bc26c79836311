package com.aliyun.odps.mapreduce.examples.functiontest;

/**
 * A code block which may throw exceptions
 */
abstract class ExceptionCodeBlock {
  /**
   * Description of the block, empty unless the constructor sets it.
   */
  String desc = "";
  public ExceptionCodeBlock(String s) {

    desc = s;
  }
  public abstract void run() throws Exception;
}
