/*
 * Holds the text forms of a query's execution plan: an optimizer plan string plus lists of mid
 * codes, logical plans and POT trees. It has plain getters and setters and one check for whether
 * any of them carries content.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;

import java.util.List;

public class ExecutionPlanInfo {
    /**
     * 执行计划执行树
     */
    private String optimizerRelPlan;

    /**
     * 中间码
     */
    private List<String> midLots;

    /**
     * 执行计划逻辑树
     */
    private List<String> logicalPlans;

    /**
     * POT 树
     */
    private List<String> pots;

    public String getOptimizerRelPlan() {
        return optimizerRelPlan;
    }

    public void setOptimizerRelPlan(String optimizerRelPlan) {
        this.optimizerRelPlan = optimizerRelPlan;
    }

    public List<String> getMidLots() {
        return midLots;
    }

    public void setMidLots(List<String> midLots) {
        this.midLots = midLots;
    }

    public List<String> getLogicalPlans() {
        return logicalPlans;
    }

    public void setLogicalPlans(List<String> logicalPlans) {
        this.logicalPlans = logicalPlans;
    }

    public List<String> getPots() {
        return pots;
    }

    public void setPots(List<String> pots) {
        this.pots = pots;
    }

    public boolean hasData() {
        // True as soon as any one part has content, e.g. a blank plan string and empty midLots and
        // logicalPlans with one entry in pots still returns true.
        return StringUtil.isNotBlank(optimizerRelPlan) ||
                CollectionsUtil.isNotEmpty(midLots) ||
                CollectionsUtil.isNotEmpty(logicalPlans) ||
                CollectionsUtil.isNotEmpty(pots);
    }
}
