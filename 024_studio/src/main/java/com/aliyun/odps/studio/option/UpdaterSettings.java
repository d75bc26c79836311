/*
 * Update-check settings. A reset turns auto-check on with a five-hour interval (18,000,000 ms) and
 * leaves the last-check time and version strings as they are.
 */
package com.aliyun.odps.studio.option;

import java.util.concurrent.TimeUnit;

public class UpdaterSettings implements ISettings {
    public boolean enableAutoCheck;
    public long checkIntervalInMillis;
    public long lastCheckedTimeInMillis;
    public String installedPluginVersion;
    public String latestPluginVersion;

    UpdaterSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        this.enableAutoCheck = true;
        this.checkIntervalInMillis = 5 * TimeUnit.HOURS.toMillis(1);
    }

}
