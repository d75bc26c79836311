/*
 * Joins the meta entity contract with data holding, an icon, a tooltip and a sync flag, and
 * defines a shared data key for the project.
 */
package com.aliyun.odps.studio.project.api;

import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.studio.component.model.DataHolder;
import com.aliyun.odps.studio.component.model.Key;

public interface StudioEntity extends OdpsEntity, DataHolder, Iconable, Tooltipable, Refreshable {
    Key<String> KEY_PROJECT = Key.create("studio.entity.project.key");
}
