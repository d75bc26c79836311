/*
 * Shortens a job name for display, cutting it at a marker or keeping only its tail.
 */
package com.aliyun.odps.studio.intellij.component.util;

public class JobUtils {

    public static String getFuxiJobShortName(String fuxiJobName) {
        // keep max 16 characters
        final int MAX_CHARS = 16;
        // The index must exceed zero, so a name starting with session_query falls through to the
        // 16-character tail rule.
        if (fuxiJobName.indexOf("session_query") > 0) {
            return fuxiJobName.substring(fuxiJobName.indexOf("session_query"));
        } else if (fuxiJobName.length() > MAX_CHARS) {
            return fuxiJobName.substring(fuxiJobName.length() - MAX_CHARS);
        }
        return fuxiJobName;
    }
}
