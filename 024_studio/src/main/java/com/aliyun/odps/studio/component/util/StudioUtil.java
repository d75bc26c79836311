/*
 * Reports errors through the studio UI when one is present, and otherwise falls back to the logger
 * or standard error.
 */
package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.ide.StudioLogger;

public class StudioUtil {

    public static void logErrorAndNotice(Class clazz, String msg, Throwable t) {
        // Falls back in order: the UI, then the studio logger, then the stack trace.
        StudioUI studioUI = StudioUIManager.getInstance().getUI();
        if (studioUI != null) {
            studioUI.logErrorAndNotice(clazz, msg, t);
        } else {
            StudioLogger logger = StudioManager.getInstance().getStudioLogger();
            if (logger != null){
                logger.error(clazz, msg, t);
            }else {
                t.printStackTrace();
            }
        }
    }

    public static void showErrorMessage(String errMsg, String title) {
        StudioUI studioUI = StudioUIManager.getInstance().getUI();
        if (studioUI != null) {
            studioUI.showErrorMessage(errMsg, title);
        } else {
            // Without a UI, the title and the message go to standard error on two lines.
            System.err.println(title + "\n" + errMsg);
        }
    }
}
