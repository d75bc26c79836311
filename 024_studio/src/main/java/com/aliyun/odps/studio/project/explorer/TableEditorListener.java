/*
 * Callback asking a table editor to reload its table metadata.
 */
package com.aliyun.odps.studio.project.explorer;

public interface TableEditorListener {

  void refreshMeta();
}
