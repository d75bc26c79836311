/*
 * Pairs a join type with the position of its keyword and prints the SQL keyword for it.
 */
package com.aliyun.odps.compiler;

/**
 * The join keyword of a join as written, with its position.
 */
public class JoinToken {

  final ParseTreeInfo pt;
  final JoinType type;

  public JoinToken(ParseTreeInfo pt, JoinType type) {
    this.pt = pt;
    this.type = type;
  }

  public JoinType getType() {
    return type;
  }

  @Override
  public String toString() {
    switch (type) {
      case LEFT_OUTER:
        return "LEFT OUTER JOIN";
      case RIGHT_OUTER:
        return "RIGHT OUTER JOIN";
      case FULL_OUTER:
        return "FULL OUTER JOIN";
      case LEFT_SEMI:
        return "LEFT SEMI JOIN";
      case LEFT_ANTI:
        return "LEFT ANTI JOIN";
      // INNER and USER_DEFINED both fall here and print a plain JOIN.
      default:
        return "JOIN";
    }
  }
}
