package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.FontMetrics;

import javax.swing.JLabel;

/**
 * Helpers of the job queue view: the key of a quota's queue, shown values and column widths.
 */
public class JobQueueUtils {

    /**
     * One key per queue: the project's endpoint and name with the quota.
     */
    public static String quotaUniqueKey(StudioOdpsProject odpsProject, String quotaId) {
        // For example, endpoint E, project p and quota q give "E/p/q". The same quota under two
        // projects gets two keys.
        return odpsProject.getProjectAccess().getEndPoint() + "/" + odpsProject.getProjectName() + "/" + quotaId;
    }

    /**
     * The title of a quota's queue view: the quota group at its cluster, and the project.
     */
    public static String genQueueDisplayName(String projectName, String clusterId, String quotaGroupId) {
        // For example, "g@c (p)".
        return quotaGroupId + "@" + clusterId + " (" + projectName + ")";
    }

    /**
     * The value's text, or the default when there is no value.
     */
    public static String validOrDefault(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * The width in pixels of a run of count characters like c in the label font, for column widths.
     */
    public static int getCharDisplayLength(char c, int count) {
        JLabel label = new JLabel();
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        // Uses the default label font of the look and feel. Every character is taken as wide as c:
        // width 7 and count 10 give 70.
        return metrics.charWidth(c) * count;
    }
}
