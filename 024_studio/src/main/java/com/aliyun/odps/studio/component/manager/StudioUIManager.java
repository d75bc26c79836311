/*
 * Singleton holder for the StudioUI the host passes to init. getUI returns null before init and
 * the latest value after repeated calls.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.studio.component.ui.StudioUI;

public class StudioUIManager {
    private static final StudioUIManager INSTANCE = new StudioUIManager();

    private StudioUI ui;

    private StudioUIManager() {
    }

    public static StudioUIManager getInstance() {
        return INSTANCE;
    }

    public void init(StudioUI ui) {
        this.ui = ui;
    }

    public StudioUI getUI() {
        return ui;
    }
}
