/*
 * Lets an entity report through isSynced whether it is synced.
 */
package com.aliyun.odps.studio.project.api;

public interface Refreshable {

    boolean isSynced();
}
