package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.Script;

import java.util.List;

/**
 * Parses the inputs of a compilation into one script.
 */
public interface ScriptParser extends CompilerComponent {

  /**
   * Every input goes into the one script returned.
   */
  Script parse(List<CompilerInput> inputs);
}
