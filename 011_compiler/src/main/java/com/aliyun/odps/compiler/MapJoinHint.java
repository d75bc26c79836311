package com.aliyun.odps.compiler;

/**
 * The MAPJOIN hint: the tables, by alias, that are small enough to be joined in memory.
 */
public class MapJoinHint extends Hint<Identifier> {

  static final String NAME = "MAPJOIN";

  public MapJoinHint(ParseTreeInfo pt, SyntaxTreeNodeList<Identifier> smallTables) {
    // The hint's name is an identifier made from NAME at the hint's own position.
    super(pt, new Identifier(pt, NAME), smallTables);
  }

  public SyntaxTreeNodeList<Identifier> getSmallTables() {
    return getHintArgs();
  }

  /**
   * Tested by class, not by the hint's name.
   */
  static boolean isMapJoinHint(Hint<?> hint) {
    return hint instanceof MapJoinHint;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
