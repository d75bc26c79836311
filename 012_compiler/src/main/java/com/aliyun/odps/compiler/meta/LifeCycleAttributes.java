/*
 * Gives an entity's creation time and the time its metadata last changed.
 */
package com.aliyun.odps.compiler.meta;

import java.util.Date;

public interface LifeCycleAttributes {

  Date getCreationTime();

  /** 只包括metadata的更新, 不包括内容的更新. */
  Date getLastModifiedTime();
}
