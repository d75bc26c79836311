/*
 * Groups function entities under one project tree node with the functions icon and a localized
 * label.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;

import javax.swing.Icon;

public class StudioOdpsFunctions extends StudioOdpsEntityContainerBase<Function> implements Functions {

    public StudioOdpsFunctions(OdpsEntityContainer<Function> container, StudioOdps studioOdps) {
        // The base container receives StudioOdpsFunctionWithOverloads as its element class.
        super(container, StudioOdpsFunctionWithOverloads.class, studioOdps);
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().FUNCTIONS();
    }

    @Override
    public String toString() {
        return StudioBundle.msg("projectExplorerView.tree.node.functions");
    }
}
