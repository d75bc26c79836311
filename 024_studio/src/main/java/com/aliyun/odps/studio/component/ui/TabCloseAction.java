/*
 * Callback that receives a tab's title and component through tabComponentClosed.
 */
package com.aliyun.odps.studio.component.ui;

import java.awt.Component;

public interface TabCloseAction {
    public void tabComponentClosed(String title, Component tabComponent);
}
