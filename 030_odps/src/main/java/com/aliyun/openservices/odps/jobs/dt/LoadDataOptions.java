/*
 * Optional settings for a load: a bad-record limit and three flags. Every field is a boxed type
 * that stays null until set, so an unset value can be told apart from an explicit false or zero.
 */
package com.aliyun.openservices.odps.jobs.dt;

public class LoadDataOptions {

    private Integer badLimit;
    private Boolean discardBad;
    private Boolean trailingFill;
    private Boolean trailingCut;

    public Integer getBadLimit() {
        return badLimit;
    }

    public void setBadLimit(Integer badLimit) {
        this.badLimit = badLimit;
    }

    public Boolean getDiscardBad() {
        return discardBad;
    }

    public void setDiscardBad(Boolean discardBad) {
        this.discardBad = discardBad;
    }

    public Boolean getTrailingFill() {
        return trailingFill;
    }

    public void setTrailingFill(Boolean trailingFill) {
        this.trailingFill = trailingFill;
    }

    public Boolean getTrailingCut() {
        return trailingCut;
    }

    public void setTrailingCut(Boolean trailingCut) {
        this.trailingCut = trailingCut;
    }

}
