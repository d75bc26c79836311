/*
 * Checked exception with a message only; the table loaders throw it for malformed tables.
 */
package com.aliyun.odps.xlibclient.exception;

public class ModelBadDataSchemaException extends Exception {
  private static final long serialVersionUID = -5227028820253595635L;

  public ModelBadDataSchemaException(String msg) {
    super(msg);
  }
}
