/*
 * Exposes a version string; getIdeaInfo returns an empty string unless overridden.
 */
package com.aliyun.odps.studio.ide;

public interface UserStatistic {

    String getVersion();

    default String getIdeaInfo() {
        return "";
    }

}
