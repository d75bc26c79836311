/*
 * A mutable holder with one getter and one setter per field and no checks. The caller fills it,
 * and its moduleList carries the per-module ModuleBO rows. Fields that are never set keep Java's
 * defaults: null, false or 0.
 */
package com.aliyun.odps.studio.component.model;

import java.util.List;

/**
 * Usage statistics sent by the studio: user, machine, runtime and IDE facts, time sent and per-module usage.
 */
public class UsageBO {
    private String userName;
    private String businessId;
    /**
     * If this flag is never set, it reads false.
     */
    private boolean internalUser;
    private String macAddress;
    private String osInfo;
    private String jreInfo;
    private String ideaInfo;
    /**
     * sendTime is a plain long, and no unit is enforced here. If it is never set, it stays 0.
     */
    private long sendTime;
    /**
     * This stays null until it is set. In that case getModuleList returns null, not an empty list,
     * so check it with CollectionsUtil.isEmpty before iterating.
     */
    private List<ModuleBO> moduleList;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public boolean isInternalUser() {
        return internalUser;
    }

    public void setInternalUser(boolean internalUser) {
        this.internalUser = internalUser;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(String osInfo) {
        this.osInfo = osInfo;
    }

    public String getJreInfo() {
        return jreInfo;
    }

    public void setJreInfo(String jreInfo) {
        this.jreInfo = jreInfo;
    }

    public String getIdeaInfo() {
        return ideaInfo;
    }

    public void setIdeaInfo(String ideaInfo) {
        this.ideaInfo = ideaInfo;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public List<ModuleBO> getModuleList() {
        return moduleList;
    }

    /**
     * This stores the caller's list itself, not a copy. Later changes to that list show through
     * getModuleList, and changes made through getModuleList reach the caller's list.
     */
    public void setModuleList(List<ModuleBO> moduleList) {
        this.moduleList = moduleList;
    }
}
