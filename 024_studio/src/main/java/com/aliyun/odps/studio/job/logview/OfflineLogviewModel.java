/*
 * Gathers every part of one offline logview into a single mutable object: a version string, a
 * capture time in epoch milliseconds, ten sections typed only as Object, three maps from String to
 * Object, and an ExtraInfoModel. The class sets no field itself, so each starts null, and nothing
 * checks that the parts agree with one another. The Object sections carry no static type, so a
 * reader must cast each one to whatever concrete type the writer stored.
 */
package com.aliyun.odps.studio.job.logview;

import java.util.Map;

/** 存储离线logview数据对象 */
public class OfflineLogviewModel {

    /** logview版本号 */
    private String version;

    /** 记录当前时间 */
    private Long currentEpochMilli;

    /** 记录基本信息 */
    private Object basicModel;

    /** 记录详细信息 */
    private Object detailModel;

    /** logview的sql源代码和元数据信息 */
    private Object sourceModel;

    /** logview的结果基本信息 */
    private Object resultModel;

    /** logview的instance history 事件 */
    private Object instanceHistoryModel;

    /** 各个task的状态 */
    private Object subStatusHistory;

    /** tf mode 的taskinfo信息 */
    private Object tfTaskInfoModel;

    /** tf的 profile info */
    private Object tfProfilesModel;

    /** tf的metrics信息 */
    private Object tfMetricsModel;

    /** fuxi job graph信息 */
    private Object fuxijobgraph;

    /** fuxi task graph */
    private Map<String, Object> fuxiTaskGraphMap;

    /** key为task的name value为该task的operationgraph */
    private Map<String, Object> operationGraphMap;

    /** graphReplay信息 key为task的name value为该task的graphreplay */
    private Map<String, Object> graphReplayMap;

    /** extra信息 包含logview url， plans, queueinfo */
    private ExtraInfoModel extraInfoModel;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * This is a boxed Long, so it returns null when it was never set, and unboxing that null into
     * a long throws NullPointerException.
     */
    public Long getCurrentEpochMilli() {
        return currentEpochMilli;
    }

    public void setCurrentEpochMilli(Long currentEpochMilli) {
        this.currentEpochMilli = currentEpochMilli;
    }

    /**
     * Returns the stored reference as is. The caller must know the concrete type that was passed
     * to setBasicModel, because a wrong cast fails only at run time with ClassCastException.
     */
    public Object getBasicModel() {
        return basicModel;
    }

    public void setBasicModel(Object basicModel) {
        this.basicModel = basicModel;
    }

    public Object getDetailModel() {
        return detailModel;
    }

    public void setDetailModel(Object detailModel) {
        this.detailModel = detailModel;
    }

    public Object getSourceModel() {
        return sourceModel;
    }

    public void setSourceModel(Object sourceModel) {
        this.sourceModel = sourceModel;
    }

    /**
     * The accessor is spelled Fuxijobgraph, with everything after Fuxi in lower case, unlike
     * getFuxiTaskGraphMap, so keep this spelling in mind when the property is looked up by
     * accessor name.
     */
    public Object getFuxijobgraph() {
        return fuxijobgraph;
    }

    public void setFuxijobgraph(Object fuxijobgraph) {
        this.fuxijobgraph = fuxijobgraph;
    }

    /**
     * Returns the map itself, not a copy, so entries added or removed through the result change
     * this model. It is null until setFuxiTaskGraphMap is called.
     */
    public Map<String, Object> getFuxiTaskGraphMap() {
        return fuxiTaskGraphMap;
    }

    public void setFuxiTaskGraphMap(Map<String, Object> fuxiTaskGraphMap) {
        this.fuxiTaskGraphMap = fuxiTaskGraphMap;
    }

    public Map<String, Object> getOperationGraphMap() {
        return operationGraphMap;
    }

    public void setOperationGraphMap(Map<String, Object> operationGraphMap) {
        this.operationGraphMap = operationGraphMap;
    }

    public Object getResultModel() {
        return resultModel;
    }

    public void setResultModel(Object resultModel) {
        this.resultModel = resultModel;
    }

    public Object getInstanceHistoryModel() {
        return instanceHistoryModel;
    }

    public void setInstanceHistoryModel(Object instanceHistoryModel) {
        this.instanceHistoryModel = instanceHistoryModel;
    }

    public Object getSubStatusHistory() {
        return subStatusHistory;
    }

    public void setSubStatusHistory(Object subStatusHistory) {
        this.subStatusHistory = subStatusHistory;
    }

    public Map<String, Object> getGraphReplayMap() {
        return graphReplayMap;
    }

    public void setGraphReplayMap(Map<String, Object> graphReplayMap) {
        this.graphReplayMap = graphReplayMap;
    }

    /**
     * The accessors spell TF in capitals while the field is tfTaskInfoModel, and the profiles and
     * metrics pairs below do the same, so property names derived from accessors differ from the
     * field names.
     */
    public Object getTFTaskInfoModel() {
        return tfTaskInfoModel;
    }

    public void setTFTaskInfoModel(Object tfTaskInfoModel) {
        this.tfTaskInfoModel = tfTaskInfoModel;
    }

    public Object getTFProfilesModel() {
        return tfProfilesModel;
    }

    public void setTFProfilesModel(Object tfProfilesModel) {
        this.tfProfilesModel = tfProfilesModel;
    }

    public Object getTFMetricsModel() {
        return tfMetricsModel;
    }

    public void setTFMetricsModel(Object tfMetricsModel) {
        this.tfMetricsModel = tfMetricsModel;
    }

    /**
     * Returns null until set, so code that reads the URL, plans or queueing info must check for
     * null before calling their getters.
     */
    public ExtraInfoModel getExtraInfoModel() {
        return extraInfoModel;
    }

    public void setExtraInfoModel(ExtraInfoModel extraInfoModel) {
        this.extraInfoModel = extraInfoModel;
    }
}
