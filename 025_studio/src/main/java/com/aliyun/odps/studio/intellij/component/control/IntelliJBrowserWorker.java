/*
 * Implements the studio's BrowserWorker for IntelliJ. URLs open through the platform's
 * BrowserUtil, and find-usages requests for a project entity go to the ODPS SQL find-usages
 * provider.
 */
package com.aliyun.odps.studio.intellij.component.control;

import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.studio.component.control.BrowserWorker;
import com.aliyun.odps.studio.intellij.compiler.findusages.OdpsqlFindUsagesProvider;
import com.intellij.ide.BrowserUtil;

public class IntelliJBrowserWorker implements BrowserWorker {
    @Override
    public void openUrl(String url) {
        BrowserUtil.browse(url);
    }

    @Override
    public void findUsages(String project, OdpsEntity entity) {
        OdpsqlFindUsagesProvider.findUsages(project, entity);
    }
}
