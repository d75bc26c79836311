/*
 * Shortens a job name for a tab title: from a "session_query" found after index 0 onward,
 * otherwise to its last 16 characters, otherwise unchanged.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

public class JobUtils {
    public static String getFuxiJobShortName(String fuxiJobName) {
        final int MAX_CHARS = 16;
        // Index 0 does not count, so a name starting with "session_query" only faces the length
        // cut; "ab_session_query_7" gives "session_query_7".
        if (fuxiJobName.indexOf("session_query") > 0) {
            return fuxiJobName.substring(fuxiJobName.indexOf("session_query"));
        } else if (fuxiJobName.length() > MAX_CHARS) {
            return fuxiJobName.substring(fuxiJobName.length() - MAX_CHARS);
        }

        return fuxiJobName;
    }
}
