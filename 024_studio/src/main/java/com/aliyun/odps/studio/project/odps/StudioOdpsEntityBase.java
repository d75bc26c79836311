/*
 * Supplies defaults for studio entities. The project is read from the backing data map under
 * KEY_PROJECT, and the icon is the default one. There is no tooltip, owner or creation time, and
 * isSynced is false unless a subclass overrides it.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.MapBackedDataHolder;
import com.aliyun.odps.studio.project.api.StudioEntity;

import java.util.Date;

import javax.swing.Icon;

public abstract class StudioOdpsEntityBase extends MapBackedDataHolder implements StudioEntity {

    @Override
    public String getProject() {
        return get(StudioEntity.KEY_PROJECT);
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().DEFAULT_ICON();
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public boolean isSynced() {
        return false;
    }

    public String getOwner() {
       return null;
    }

    public Date getCreationTime() {
       return null;
    }
}
