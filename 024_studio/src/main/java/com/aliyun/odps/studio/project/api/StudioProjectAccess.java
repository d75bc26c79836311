/*
 * Marks a project access object as a DataHolder, adding no members of its own.
 */
package com.aliyun.odps.studio.project.api;

import com.aliyun.odps.studio.component.model.DataHolder;

public interface StudioProjectAccess extends DataHolder {

}
