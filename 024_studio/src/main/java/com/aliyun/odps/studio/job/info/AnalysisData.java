/*
 * Plain holder for one analysis result: a list of scatter points, a fail-and-rerun summary, a plan
 * held as a single String, and two lists of strings. Each setter stores the reference it is given,
 * and each getter returns that same reference.
 */
package com.aliyun.odps.studio.job.info;

import java.util.List;

@SuppressWarnings("unused")
public class AnalysisData {

    /**
     * Stays null until setScatterData is called, so readers must handle an absent list.
     */
    private List<FuxiInstanceScatterData> scatterData;
    private FailAndRerunData failAndRerunData;

    /**
     * Kept as an unparsed String; nothing here checks or parses its content.
     */
    private String relPlanData;
    private List<String> midLots;
    private List<String> pots;

    public List<FuxiInstanceScatterData> getScatterData() {
        return scatterData;
    }

    public void setScatterData(List<FuxiInstanceScatterData> scatterData) {
        this.scatterData = scatterData;
    }

    public FailAndRerunData getFailAndRerunData() {
        return failAndRerunData;
    }

    public void setFailAndRerunData(FailAndRerunData failAndRerunData) {
        this.failAndRerunData = failAndRerunData;
    }

    public String getRelPlanData() {
        return relPlanData;
    }

    public void setRelPlanData(String relPlanData) {
        this.relPlanData = relPlanData;
    }

    public List<String> getMidLots() {
        return midLots;
    }

    public void setMidLots(List<String> midLots) {
        this.midLots = midLots;
    }

    public List<String> getPots() {
        return pots;
    }

    public void setPots(List<String> pots) {
        this.pots = pots;
    }
}
