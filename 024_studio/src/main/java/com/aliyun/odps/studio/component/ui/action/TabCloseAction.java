/*
 * Callback that receives a closed tab's title and component.
 */
package com.aliyun.odps.studio.component.ui.action;

import java.awt.Component;

public interface TabCloseAction extends com.aliyun.odps.studio.component.ui.TabCloseAction {
    void tabComponentClosed(String title, Component component);
}
