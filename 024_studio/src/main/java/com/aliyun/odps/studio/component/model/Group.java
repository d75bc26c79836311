/*
 * Lists the statistics groups; each constant holds the group id string that ModuleType.getGroupId
 * returns.
 */
package com.aliyun.odps.studio.component.model;

enum Group {
    // @formatter:off
    PROJECT_EXPLORER("projectExplorer"),
    JOB_EXPLORER("jobExplorer"),
    STUDIO_PROJECT("studioProject"),
    INTEGRATION("integration"),
    UDF("udf"),
    ;
    // @formatter:on
    String groupId;

    Group(String name) {
        this.groupId = name;
    }

    String getGroupId() {
        return groupId;
    }
}
