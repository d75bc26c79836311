/*
 * Callbacks an editor component uses to refresh SQL, navigate back, and report errors.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder;

public interface DdlChangeListener {

    void updateSql();

    void backToEditor();

    void showErrorMessage(String errMsg);
}
