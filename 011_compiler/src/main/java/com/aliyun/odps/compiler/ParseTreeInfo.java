package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.TokenPosition;

/**
 * Where a syntax tree node comes from: its source text and its first and last positions.
 */
public interface ParseTreeInfo {

  /**
   * The source text covered from pos() through endPos().
   */
  String text();

  TokenPosition pos();

  TokenPosition endPos();
}
