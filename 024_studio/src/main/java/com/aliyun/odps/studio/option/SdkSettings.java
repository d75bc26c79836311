/*
 * Keeps a list of installed SDK entries, each with a type, version, install location and a default
 * mark. Looking up the default for a type returns the first matching entry in list order, or an
 * empty Optional when none is marked.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.studio.component.util.CollectionsUtil;

import java.util.List;
import java.util.Optional;

public class SdkSettings {
    public static class SdkInfo {
        public enum SdkType {
            ODPS_CMD, ODPS_SDK, ODPS_JDBC, PY_ODPS
        }

        public SdkType sdkType;
        public String version;
        public String installedLocation;
        public boolean isDefault;
    }

    public List<SdkInfo> allSdks;

    public SdkSettings() {
        this.allSdks = CollectionsUtil.newArrayList();
    }

    public Optional<SdkInfo> getDefaultSdkInfoOfType(SdkInfo.SdkType type) {
        return this.allSdks.stream()
                           .filter(sdkInfo -> sdkInfo.sdkType == type && sdkInfo.isDefault)
                           .findFirst();
    }
}
