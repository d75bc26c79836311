/*
 * Callback that receives an OdpsProjectChangeEvent when the selected ODPS project changes.
 */
package com.aliyun.odps.studio.intellij.project.action;

public interface OdpsProjectListener {
    void odpsProjectChanged(OdpsProjectChangeEvent event);
}
