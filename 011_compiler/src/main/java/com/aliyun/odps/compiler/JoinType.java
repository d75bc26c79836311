package com.aliyun.odps.compiler;

/**
 * The kinds of join a script can write; USER_DEFINED joins run a user-defined join function.
 */
public enum JoinType {
  INNER, LEFT_OUTER, RIGHT_OUTER, FULL_OUTER, LEFT_SEMI, LEFT_ANTI, USER_DEFINED;

  /**
   * Whether the left input may be the small (broadcast) side: only when no left row must be kept
   * unmatched.
   */
  public boolean leftTableCanBeSmall() {
    // FULL_OUTER and USER_DEFINED allow no small side; RIGHT_OUTER drops unmatched left rows.
    return this == INNER || this == RIGHT_OUTER;
  }

  /**
   * Whether the right input may be the small (broadcast) side: only when no right row must be kept
   * unmatched.
   */
  public boolean rightTableCanBeSmall() {
    // Semi and anti joins output only left rows, so the right side may be held in memory.
    return this == INNER || this == LEFT_OUTER || this == LEFT_SEMI || this == LEFT_ANTI;
  }
}
