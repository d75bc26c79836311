package com.aliyun.odps.compiler.compiler;

/**
 * What the compiled statements are, as the caller that runs them needs to know: whether the script
 * holds an IN subquery, whether it is a READ statement and whether it is an ANALYZE statement.
 */
public class CompilerStatementTraits {

  /**
   * Public fields, set while compiling and read after; a copied command shares this object.
   */
  public boolean hasInSubQuery;
  public boolean isReadStatement;
  public boolean isAnalyzeStatment;
}
