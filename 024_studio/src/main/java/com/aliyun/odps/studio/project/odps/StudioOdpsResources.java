/*
 * Container node that groups resources in the project explorer. It passes StudioOdpsResource.class
 * to the base class with the container and StudioOdps, and supplies the node's icon and localized
 * label.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;

import javax.swing.Icon;

public class StudioOdpsResources extends StudioOdpsEntityContainerBase<Resource> implements Resources {

    public StudioOdpsResources(OdpsEntityContainer container, StudioOdps studioOdps) {
        super(container, StudioOdpsResource.class, studioOdps);
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().RESOURCES();
    }

    @Override
    public String toString() {
        return StudioBundle.msg("projectExplorerView.tree.node.resources");
    }
}
