package com.aliyun.odps.compiler.meta;

import java.io.InputStream;

/**
 * A named resource. Its content is read from getInputStream or found at getLocalPath.
 */
public interface Resource extends OdpsEntity {
  /**
   * get resource comment
   * @return comment
   */
  String getComment();

  enum Type {
    /**
     * UNKNOWN covers kinds not listed here.
     */
    FILE, JAR, PY, ARCHIVE, TABLE, VOLUMEFILE, VOLUMEARCHIVE, UNKNOWN
  }

  /**
   * get resource type
   * @return type
   */
  Type getType();

  InputStream getInputStream();

  /**
   * get the local path of resource
   * @return the path
   */
  String getLocalPath();
}
