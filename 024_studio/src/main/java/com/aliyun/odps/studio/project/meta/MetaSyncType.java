/*
 * Names the mode that syncMetaInScript passes on to StudioOdps.syncOdpsEntity.
 */
package com.aliyun.odps.studio.project.meta;

public enum MetaSyncType {
    SYNC,
    ASYNC,
    TRY_ASYNC
}
