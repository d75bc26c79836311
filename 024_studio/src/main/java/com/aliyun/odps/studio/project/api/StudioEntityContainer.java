/*
 * A meta entity container that also holds data and supplies an icon, typed by its element entity.
 */
package com.aliyun.odps.studio.project.api;

import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.studio.component.model.DataHolder;

public interface StudioEntityContainer<E extends OdpsEntity> extends OdpsEntityContainer<E>, DataHolder, Iconable {
}
