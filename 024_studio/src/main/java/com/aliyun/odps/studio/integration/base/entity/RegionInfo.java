/*
 * Mutable holder describing one region: its id, city, Chinese and English descriptions, and
 * endpoint. Values come in through the setters or by copying all five fields from another
 * instance. toString shows only the Chinese description.
 */
package com.aliyun.odps.studio.integration.base.entity;

public class RegionInfo {
    private String regionId;       //Region id
    private String regionCity;     //Region city for instance 上海
    private String descChineseName;
    private String descEnglishName;
    private String endpoint;

    /**
     * Despite the parameter name, data flows from the argument into this object, overwriting all
     * five fields. A null argument throws NullPointerException.
     */
    public void copy(RegionInfo destRegionInfo) {
        this.regionId = destRegionInfo.getRegionId();
        this.regionCity = destRegionInfo.getRegionCity();
        this.descChineseName = destRegionInfo.getDescChineseName();
        this.descEnglishName = destRegionInfo.getDescEnglishName();
        this.endpoint = destRegionInfo.getEndpoint();
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getDescChineseName() {
        return descChineseName;
    }

    public void setDescChineseName(String descChineseName) {
        this.descChineseName = descChineseName;
    }

    public String getDescEnglishName() {
        return descEnglishName;
    }

    public void setDescEnglishName(String descEnglishName) {
        this.descEnglishName = descEnglishName;
    }

    public String getRegionCity() {
        return regionCity;
    }

    public void setRegionCity(String regionCity) {
        this.regionCity = regionCity;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String toString(){
        return this.descChineseName;
    }
}
