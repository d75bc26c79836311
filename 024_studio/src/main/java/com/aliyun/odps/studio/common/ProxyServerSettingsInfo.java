/*
 * Holds one result-export setting as a Boolean wrapper, so it can be null as well as true or
 * false.
 */
package com.aliyun.odps.studio.common;

public class ProxyServerSettingsInfo {

    private Boolean allowResultExport;

    public Boolean getAllowResultExport() {
        return allowResultExport;
    }

    public void setAllowResultExport(Boolean allowResultExport) {
        this.allowResultExport = allowResultExport;
    }
}
