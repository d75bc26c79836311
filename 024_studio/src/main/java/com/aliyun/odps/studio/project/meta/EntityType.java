/*
 * Lists the three kinds of project metadata entity: table, function and resource.
 */
package com.aliyun.odps.studio.project.meta;

public enum EntityType {
    TABLE,
    FUNCTION,
    RESOURCE
}
