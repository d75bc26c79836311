package com.aliyun.odps.compiler;

/**
 * Collects information/characteristics of a script to determine if
 * any optimization can be done by this information.
 */
public class ScriptTraits extends TreeScanner<Void, Void> {

  /**
   * Runs a single scan over the whole script and returns the collected traits.
   */
  public static ScriptTraits getScriptTraits(Script s) {
    ScriptTraits st = new ScriptTraits();
    st.scan(s, null);
    return st;
  }

  @Override
  public Void visit(LoopStatement t, Void v) {
    // Set before scanning the body; a loop at any depth, including nested ones, makes the flag
    // true.
    hasLoop = true;
    return super.visit(t, v);
  }

  public boolean hasLoop;
}
