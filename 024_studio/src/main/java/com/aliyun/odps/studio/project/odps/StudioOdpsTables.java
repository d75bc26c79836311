/*
 * Lists a project's tables under one tree node and wraps each entry of the given container as a
 * StudioOdpsTable.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;

import javax.swing.Icon;

public class StudioOdpsTables extends StudioOdpsEntityContainerBase<Table> implements Tables{
    public StudioOdpsTables(OdpsEntityContainer<Table> container, StudioOdps project) {
        super(container, StudioOdpsTable.class, project);
    }

    /** Each entry is wrapped as a StudioOdpsTable. */
    @Override
    public StudioOdpsTable get(String tableName) {
        // The cast relies on the base container building entries from the StudioOdpsTable class
        // passed in the constructor.
        return (StudioOdpsTable) super.get(tableName);
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().TABLES();
    }

    @Override
    public String toString() {
        // The node label comes from a localized message.
        return StudioBundle.msg("projectExplorerView.tree.node.tables");
    }
}
