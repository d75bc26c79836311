package com.aliyun.odps.compiler;

/**
 * A string literal holds an escape sequence that is not allowed; offset and length give its place
 * in the literal's text.
 */
public class UnexpectedEscapeSequenceException extends Exception {

  /**
   * Both are package-private so that the parser can point at the bad text; the message shows only
   * the offset.
   */
  final int offset;
  final int length;

  public UnexpectedEscapeSequenceException(int offset, int length) {
    super("unexpected escape sequence at " + offset);
    this.offset = offset;
    this.length = length;
  }
}
