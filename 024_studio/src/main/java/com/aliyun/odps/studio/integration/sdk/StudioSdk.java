/*
 * Describes an installed SDK by its name, version and installed location.
 */
package com.aliyun.odps.studio.integration.sdk;

public interface  StudioSdk {
    String getName();
    String getVersion();
    String getInstalledLocation();
}
