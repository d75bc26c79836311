/*
 * Tags where a piece of logview data came from, and each constant carries a lower-case string used
 * to look it up.
 */
package com.aliyun.odps.studio.job.logview.enums;

import java.util.Arrays;
import java.util.Optional;

public enum SourceType {

    /** 来源于归档文件 */
    ARCHIVE("archive"),

    /** 来源于云端服务器 */
    ODPS("odps"),

    /** 经过代码处理合并后的结果 */
    COMBINED("combined"),
    ;

    /** value */
    String value;

    SourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares the string with each constant's value, ignoring case, so "Odps" gives ODPS. An
     * unknown or null string returns null instead of throwing.
     */
    public static SourceType getSourceType(String value) {

        Optional<SourceType> sourceType =
                Arrays.stream(SourceType.values()).filter(st -> st.getValue().equalsIgnoreCase(value)).findFirst();

        if (sourceType.isPresent()) {
            return sourceType.get();
        }

        return null;
    }
}
