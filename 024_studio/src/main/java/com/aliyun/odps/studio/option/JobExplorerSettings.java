/*
 * Holds job explorer preferences: status column style, an instance limit, and switches for
 * resetting the filter and caching history. The constructor applies the defaults: 1000 instances,
 * both switches on, icon plus text.
 */
package com.aliyun.odps.studio.option;

public class JobExplorerSettings implements ISettings {
    /** How the status column shows a job's status. */
    public enum IconAndText {
        ICON_ONLY, ICON_AND_TEXT
    }

    public IconAndText jobStatusColumnIconAndText;
    public int maxInstances;
    public boolean resetFilter;
    public boolean cacheHistoryInstance;

    public JobExplorerSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        this.maxInstances = 1000;
        this.resetFilter = true;
        this.cacheHistoryInstance = true;
        this.jobStatusColumnIconAndText = IconAndText.ICON_AND_TEXT;
    }
}
