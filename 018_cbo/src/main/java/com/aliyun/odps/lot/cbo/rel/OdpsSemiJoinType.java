/*
 * Lists two semi-join kinds, LEFT and ANTILEFT, with no other state.
 */
package com.aliyun.odps.lot.cbo.rel;

public enum OdpsSemiJoinType {
  LEFT,
  ANTILEFT,
}

// End OdpsSemiJoinType.java
