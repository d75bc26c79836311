/*
 * Holds webview settings: a boolean showOldView flag and a page limit kept as a string. The
 * constructor calls resetToDefaults, so a new instance starts at false and "10". Fields are public
 * besides their accessors.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.option.ISettings;

public class WebviewSettings implements ISettings {
    public boolean showOldView;
    public String pageLimit;

    public WebviewSettings() {
        resetToDefaults();
    }

    public boolean isShowOldView() {
        return showOldView;
    }

    public void setShowOldView(boolean showOldView) {
        this.showOldView = showOldView;
    }

    public String getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(String pageLimit) {
        this.pageLimit = pageLimit;
    }

    @Override
    public void resetToDefaults() {
        showOldView = false;
        pageLimit = "10";
    }
}
