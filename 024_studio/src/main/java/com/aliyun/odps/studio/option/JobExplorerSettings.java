package com.aliyun.odps.studio.option;

public class JobExplorerSettings implements ISettings {
    public int maxInstances;
    public boolean resetFilter;
    public boolean cacheHistoryInstance;

    public JobExplorerSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        // Up to 1000 instances are listed by default.
        this.maxInstances = 1000;
        this.resetFilter = true;
        this.cacheHistoryInstance = true;
    }
}
