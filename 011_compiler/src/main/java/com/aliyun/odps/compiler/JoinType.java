package com.aliyun.odps.compiler;

/**
 * The kinds of join a script can write; USER_DEFINED joins run a user-defined join function.
 */
public enum JoinType {
  INNER, LEFT_OUTER, RIGHT_OUTER, FULL_OUTER, LEFT_SEMI, LEFT_ANTI, USER_DEFINED
}
