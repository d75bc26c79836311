package com.aliyun.odps.studio.project.api;

/**
 *
 *  the string for tooltip
 *
 */
public interface Tooltipable {
    /**
     * Returns the text shown as this object's tooltip.
     */
    String getTooltip();
}
