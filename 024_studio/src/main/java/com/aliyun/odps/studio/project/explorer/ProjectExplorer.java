/*
 * Drives the project tree panel, turning tree selections into actions and keeping the tree in step
 * with project metadata. The constructor builds a model and a view over it, then registers this
 * object as the meta listener of every known project and starts a background local load for each.
 * Each get...Action factory returns a Swing action that reads the view's current selection and
 * passes work to the ProjectExplorerUIAction delegate, to a background task, or to a RemoteProxy
 * table fetch. Metadata loads run as background tasks that set the project's synced flag to false
 * at the start and to true at the end. Changes reported through the MetaChangedListener callbacks
 * update the model, and a view refresh is then queued on the event thread.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.control.StudioAction;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.api.StudioEntityContainer;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;
import com.aliyun.odps.studio.project.meta.EntityType;
import com.aliyun.odps.studio.project.odps.EmptyStudioFunction;
import com.aliyun.odps.studio.project.odps.EmptyStudioResource;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.MetaChangedListener;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsEntityContainerBase;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;
import com.aliyun.odps.studio.project.privilege.AuthInfo;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * One instance listens to the metadata of every project, so the listener callbacks find their
 * target by endpoint and project name, not by which object raised them.
 */
public class ProjectExplorer implements MetaChangedListener {

    /**
     * Delegate that shows every dialog, editor and detail view; this class only decides which of
     * its methods to call and with which project or table.
     */
    private ProjectExplorerUIAction myUI;
    private ProjectExplorerView myView;

    /**
     * Shared by the view, which is built over it, and by the listener callbacks and removeProject,
     * which change nodes in it directly.
     */
    private ProjectExplorerModel myModel;

    /**
     * Read once at construction and used by the constructor and removeProject; addProject,
     * updateProject and the listener callbacks look the collection up again from StudioManager.
     */
    private StudioOdpsProjects studioOdpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
    /**
     * Held for confirmations and some error messages; many other paths fetch the UI from
     * StudioUIManager each time they use it.
     */
    private StudioUI ui = StudioUIManager.getInstance().getUI();

    /**
     * The model is built before the view because the view is constructed over it. For each known
     * project the listener is registered before the local load starts, so changes reported during
     * that load reach this object. The view is refreshed once at the end, while the loads may
     * still be running.
     */
    public ProjectExplorer(ProjectExplorerUIAction delegate) {
        myUI = delegate;
        myModel = new ProjectExplorerModel();
        myView = new ProjectExplorerView(myModel, this);

        for (StudioOdpsProject odpsProject : studioOdpsProjects.getProjects()) {
            odpsProject.getMeta().addListener(this);
            // Every project starts from local data at startup, local-run or not; the load runs in
            // the background, so the tree fills in after the constructor returns.
            loadMetaFromLocal(odpsProject);
        }

        myView.updateUI();
    }

    public ProjectExplorerView getView() {
        return myView;
    }

    /**
     * Same path as addNewProject with no completion listener: the delegate asks for project
     * details, and no one is told when the sync ends.
     */
    public Action getAddProjectByAkAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorer.actions.addProject.addFromAk.text"),
                                  StudioManager.icons().ACCESS_KEY()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addNewProject(null);
            }
        };
    }

    /**
     * Adding projects from this source is left entirely to the delegate; no tree or model change
     * happens in this action.
     */
    public Action getAddProjectFromBaseAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorer.actions.addProject.addFromBase.text"),
                                  StudioManager.icons().DATA_WORKS()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                myUI.addProjectsFromBase();
            }
        };
    }

    /**
     * Also delegated in full; this action does not touch the model or the view.
     */
    public Action getAddProjectFromLocalAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorer.actions.addProject.addFromLocal.text")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                myUI.addProjectFromLocal();
            }
        };
    }

    /**
     * Goes to removeProject, the same method the Delete key calls through
     * handleKeyEventOnProjectTree.
     */
    public Action getRemoveProjectAction() {
        return new StudioAction(StudioBundle.msg("projectExplorer.actions.removeProject.text"),
                                StudioBundle.msg("projectExplorer.actions.removeProject.description"),
                                StudioManager.icons().ACTION_REMOVE()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeProject();
            }
        };
    }

    public Action getStudioUsageAction() {
        return new StudioAction(StudioBundle.msg("projectExplorer.actions.usage.text"),
                                StudioBundle.msg("projectExplorer.actions.usage.description"),
                                StudioManager.icons().STATISTICS_USAGE()) {

            @Override
            public void actionPerformed(ActionEvent e) {
                ui.showUsage();
            }
        };
    }

    /**
     * Opens one detail view per selected project node; in a mixed selection, non-project nodes are
     * skipped without a message.
     */
    public Action getShowProjectDetailAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.projectDetail"),
                                  StudioManager.icons().PREVIEW()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                for (DefaultMutableTreeNode node : nodes) {
                    if (node.getUserObject() instanceof StudioOdpsProject) {
                        myUI.showProjectDetail((StudioOdpsProject) node.getUserObject());
                    }
                }
            }
        };
    }

    /**
     * A null name falls back to the bundled refresh label, so callers can reuse this action under
     * different menu labels.
     */
    public Action getRefreshMetaAction(String actionName) {
        if (actionName == null) {
            actionName = StudioBundle.msg("projectExplorerView.menu.refresh");
        }
        return new AbstractAction(actionName, StudioManager.icons().ACTION_REFRESH()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                // Returns before usage is recorded, so a refresh with nothing selected is not
                // counted.
                if (nodes == null || nodes.length == 0) {
                    return;
                }

                ModuleStatisticsManager.getInstance().triggerModuleUsed(
                        ModuleType.PROJECT_EXPLORER_REFRESH_META);

                // Each selected node is refreshed by kind: a project node starts a full server
                // sync, a container node syncs only that container's class, and a table, function
                // or resource node refreshes itself through async(true). Other node kinds are
                // ignored. Selecting a project together with one of its containers starts two
                // separate background syncs.
                for (DefaultMutableTreeNode node : nodes) {
                    Object nodeUserObject = node.getUserObject();
                    if (nodeUserObject instanceof StudioOdpsProject) {
                        final StudioOdpsProject odpsProject = (StudioOdpsProject) nodeUserObject;
                        loadMetaFromOdpsServer(odpsProject, null, null);
                    } else if (nodeUserObject instanceof StudioEntityContainer) {
                        // Container nodes sit directly under their project node, so the parent's
                        // user object is cast to the project; this cast depends on that tree
                        // shape.
                        StudioOdpsProject odpsProject = (StudioOdpsProject) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
                        // A non-null container class makes loadMetaFromOdpsServer keep the
                        // existing project node and call syncContainer instead of a full sync.
                        loadMetaFromOdpsServer(odpsProject, nodeUserObject.getClass(), null);
                    } else if (nodeUserObject instanceof StudioOdpsTable) {
                        StudioOdpsTable table = (StudioOdpsTable) nodeUserObject;
                        table.async(true);
                    } else if (nodeUserObject instanceof StudioOdpsFunctionWithOverloads) {
                        StudioOdpsFunctionWithOverloads functionWithOverloads = (StudioOdpsFunctionWithOverloads) nodeUserObject;
                        functionWithOverloads.async(true);
                    } else if (nodeUserObject instanceof StudioOdpsResource) {
                        StudioOdpsResource resource = (StudioOdpsResource) nodeUserObject;
                        resource.async(true);
                    }
                }
            }
        };
    }

    public Action getShowUserPrivilegeAction() {
        return new StudioAction(StudioBundle.msg("privilege.action.text"),
                                StudioBundle.msg("privilege.action.description"),
                                StudioManager.icons().PRIVILEGE()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                myUI.showUserPrivilege();
            }
        };
    }

    /**
     * Acts only when exactly one node is selected and it is a table; the URL comes from AuthInfo
     * and is opened only when it is non-null.
     */
    public Action getApplyTablePrivilegeAction() {
        return new StudioAction(StudioBundle.msg("privilege.action.tableApply.text"),
                                StudioBundle.msg("privilege.action.tableApply.description"), null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                if (nodes == null || nodes.length != 1) {
                    return;
                }

                if (nodes[0].getUserObject() instanceof StudioOdpsTable) {
                    String url = AuthInfo.calcTableApplyUrl((StudioOdpsTable) nodes[0].getUserObject());
                    if (url != null) {
                        StudioManager.getInstance().getBrowserWorker().openUrl(url);
                    }
                }
            }
        };
    }

    /**
     * Only the first selected node counts. A project node is used directly, and a container node
     * gives its parent project, as in the refresh action. A table or any other leaf selection does
     * nothing.
     */
    public Action getCreateTableAction() {
        return new AbstractAction(
                StudioBundle.msg("projectExplorerView.menu.createTable"), StudioManager.icons().TABLE()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                if (nodes == null || nodes.length == 0) {
                    return;
                }

                DefaultMutableTreeNode node = nodes[0];
                Object nodeUserObject = node.getUserObject();
                if (nodeUserObject instanceof StudioOdpsProject) {
                    myUI.openCreateTableEditor((StudioOdpsProject) nodeUserObject);
                } else if (nodeUserObject instanceof StudioEntityContainer) {
                    StudioOdpsProject odpsProject = (StudioOdpsProject) ((DefaultMutableTreeNode) node.getParent())
                            .getUserObject();
                    myUI.openCreateTableEditor(odpsProject);
                }
            }
        };
    }

    /**
     * Opens one detail view per selected table, each with the project that table reports, so
     * tables from different projects can be shown in one call.
     */
    public Action getShowTableDetailAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.details"),
                                  StudioManager.icons().PREVIEW()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                for (DefaultMutableTreeNode node : nodes) {
                    if (node.getUserObject() instanceof StudioOdpsTable) {
                        StudioOdpsTable odpsTable = (StudioOdpsTable) node.getUserObject();
                        myUI.showTableDetails(odpsTable.getOdpsProject(), odpsTable);
                    }
                }
            }
        };
    }

    /**
     * Deletes all selected entities in one background task after a confirmation. Before that, the
     * loop requires every selected user object to be an OdpsEntity, to belong to the same project
     * as the first, and to have the exact runtime class of the first. The first node that breaks a
     * rule shows an error and ends the action with nothing deleted: for example, with two tables
     * from project A and a third from project B, the action stops at the third node.
     */
    public Action getDeleteOdpsEntityAction(String name) {
        return new AbstractAction(name, StudioManager.icons().ACTION_REMOVE()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] selected = myView.getSelectedNodes();
                // Sized to the selection, because when every check passes each selected node adds
                // exactly one entity.
                List<OdpsEntity> odpsEntities = new ArrayList<>(selected.length);
                String projectName = null;
                Class nodeClazz = null;
                for (DefaultMutableTreeNode treeNode : selected) {
                    Object obj = treeNode.getUserObject();
                    // A project or container node in the selection ends the whole deletion, since
                    // neither is an OdpsEntity.
                    if (!(obj instanceof OdpsEntity)) {
                        ui.showErrorMessage(StudioBundle.msg("jobExplorerView.entity.delete.wrongType"),
                                            obj.getClass().toString());
                        return;
                    }
                    OdpsEntity entity = (OdpsEntity) obj;
                    if (projectName == null) {
                        projectName = entity.getProject();
                    }
                    if (nodeClazz == null) {
                        nodeClazz = treeNode.getUserObject().getClass();
                    }
                    if (!entity.getProject().equals(projectName)) {
                        ui.showErrorMessage(
                                "project must same:" + entity.getProject() + " " + projectName,
                                "can't delete");
                        return;
                    }

                    // Uses exact class equality rather than instanceof, so two entities of related
                    // but different classes cannot be deleted together.
                    if (entity.getClass() != nodeClazz) {
                        ui.showErrorMessage(
                                "node type must same:" + entity.getClass() + " " + nodeClazz,
                                "can't delete");
                        return;
                    }

                    odpsEntities.add(entity);
                }
                // Copied into a final local because the confirmation message and the background
                // task need a value that does not change.
                final String project = projectName;
                if (ui.getConfirmation(
                        StudioBundle.msg("jobExplorerView.entity.delete.confirm", odpsEntities,
                                         project))) {
                    // The project is resolved from the first selected node; because all entities
                    // share one project, that node stands for the whole selection.
                    StudioOdpsProject odpsProject = ProjectExplorerModel.getStudioOdpsProject(selected[0]);

                    // The task title shows the runtime class name of the first node's object
                    // together with the project name.
                    String msg = StudioBundle.msg("projectExplorerView.info.meta.delete", nodeClazz.getName(), project);
                    StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(msg) {
                        @Override
                        public void run(ProgressIndicator progressIndicator) {
                            // Local-run projects delete from local storage and update the tree
                            // themselves through metaDeleted; server projects go through
                            // StudioOdps.deleteOdpsEntity with the task's progress indicator.
                            if (odpsProject != null && odpsProject.isLocalRun()) {
                                deleteLocalEntity(odpsProject.getServiceProject().getEndpoint(), odpsEntities);
                                return;
                            }
                            StudioOdps studioOdps = odpsProject.getMeta();
                            studioOdps.deleteOdpsEntity(progressIndicator, odpsEntities);
                        }
                    });
                }
            }
        };
    }

    /**
     * For server projects the table is fetched again through RemoteProxy before truncation, and
     * the truncate happens only when getTableFailMsg finds nothing wrong, so a missing table, a
     * view or an external table is refused. Local-run tables skip this check and are passed to the
     * delegate by project and table name.
     */
    public Action getTruncateTableAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.truncateTable")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final StudioOdpsTable table = myView.getSelectedTable();
                if (table == null) {
                    return;
                }

                final StudioOdpsProject odpsProject = table.getOdpsProject();

                if (odpsProject.isLocalRun()) {
                    LocalTable localTable = new LocalTable(odpsProject.getProjectName(), table.getTableName());
                    myUI.truncateLocalTable(localTable);
                } else {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    RemoteProxy.syncTableDetail(odps,
                                                odpsProject.getProjectName(),
                                                table.getTableName(),
                                                new AsyncFinishListener<Table>() {
                                                    @Override
                                                    public void taskFinished(Table result) {
                                                        // errMsg fills the first slot of the error title, so
                                                        // a view gives the word View where the error path
                                                        // below passes the word table.
                                                        String errMsg = getTableFailMsg(result);
                                                        if (null != errMsg) {
                                                            StudioUIManager.getInstance().getUI().showErrorMessage(
                                                                    StudioBundle
                                                                            .msg("projectExplorer.odpsEntity.error.title",
                                                                                 errMsg, table.getProject(),
                                                                                 table.getName()), "Error");
                                                        } else {
                                                            myUI.truncateTable(result);
                                                        }
                                                    }

                                                    // A failed fetch is shown as a notification here,
                                                    // while the import and export actions show a modal
                                                    // error message instead.
                                                    @Override
                                                    public void taskError(Exception e) {
                                                        StudioUIManager.getInstance().getUI()
                                                                .showErrorNotification(StudioBundle
                                                                                               .msg("projectExplorer.odpsEntity.error.title",
                                                                                                    "table",
                                                                                                    table.getProject(),
                                                                                                    table.getName()),
                                                                                       e.getMessage(), null);
                                                    }
                                                });
                }
            }
        };
    }

    /**
     * Each selected function node opens through the matching showFunctionDetail overload: a server
     * function loads asynchronously, a built-in function is shown directly.
     */
    public Action getShowFunctionAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.openFunction"),
                                  StudioManager.icons().PREVIEW()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                for (DefaultMutableTreeNode node : nodes) {
                    Object value = node.getUserObject();

                    if (value instanceof StudioOdpsFunctionWithOverloads) {
                        showFunctionDetail((StudioOdpsFunctionWithOverloads) value);
                    } else if (value instanceof StudioBuiltInFunction) {
                        showFunctionDetail((StudioBuiltInFunction) value);
                    }
                }
            }
        };
    }

    /**
     * Opens each selected resource through showResourceDetail, which skips table resources without
     * a message.
     */
    public Action getShowResourceAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.openResource"),
                                  StudioManager.icons().PREVIEW()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                for (DefaultMutableTreeNode node : nodes) {
                    if (node.getUserObject() instanceof StudioOdpsResource) {
                        showResourceDetail((StudioOdpsResource) node.getUserObject());
                    }
                }
            }
        };
    }

    /**
     * Same fetch-and-check flow as truncation. The delegate's importData gets either a LocalTable
     * for local-run projects or an SdkTable wrapping the freshly fetched Table.
     */
    public Action getImportTableAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.import"),
                                  StudioManager.icons().IMPORT_DATA()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final StudioOdpsTable table = myView.getSelectedTable();
                if (table == null) {
                    return;
                }

                final StudioOdpsProject odpsProject = table.getOdpsProject();

                if (odpsProject.isLocalRun()) {
                    LocalTable localTable = new LocalTable(odpsProject.getProjectName(), table.getTableName());
                    myUI.importData(odpsProject, localTable);
                } else {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    RemoteProxy.syncTableDetail(odps, odpsProject.getProjectName(), table.getTableName(),
                                                new AsyncFinishListener<Table>() {
                                                    @Override
                                                    public void taskFinished(Table result) {
                                                        // Import is refused for the same cases as
                                                        // truncation; the reason text such as View or
                                                        // EXTERNAL table goes into the failure message.
                                                        String errMsg = getTableFailMsg(result);
                                                        if (null != errMsg) {
                                                            StudioUIManager.getInstance().getUI().showErrorMessage(
                                                                    StudioBundle.msg("odps.table.import.failed",
                                                                                     table.getName(), errMsg), "Error");
                                                        } else {
                                                            myUI.importData(odpsProject, new SdkTable(result));
                                                        }
                                                    }

                                                    @Override
                                                    public void taskError(Exception e) {
                                                        StudioUIManager.getInstance().getUI().showErrorMessage(
                                                                StudioBundle.msg("odps.table.import.failed",
                                                                                 table.getName(), e.getMessage()),
                                                                "Error");
                                                    }
                                                });
                }
            }
        };
    }

    /**
     * Mirrors the import action: a local-run table goes straight to exportData, while a server
     * table must pass getTableFailMsg after a fresh fetch.
     */
    public Action getExportTableAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.export"),
                                  StudioManager.icons().EXPORT_DATA()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final StudioOdpsTable table = myView.getSelectedTable();
                if (table == null) {
                    return;
                }

                final StudioOdpsProject odpsProject = table.getOdpsProject();

                if (odpsProject.isLocalRun()) {
                    LocalTable localTable = new LocalTable(odpsProject.getProjectName(), table.getTableName());
                    myUI.exportData(odpsProject, localTable);
                } else {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    RemoteProxy.syncTableDetail(odps, odpsProject.getProjectName(), table.getTableName(),
                                                new AsyncFinishListener<Table>() {
                                                    @Override
                                                    public void taskFinished(Table result) {
                                                        String errMsg = getTableFailMsg(result);
                                                        if (null != errMsg) {
                                                            StudioUIManager.getInstance().getUI().showErrorMessage(
                                                                    StudioBundle.msg("odps.table.export.failed",
                                                                                     table.getName(), errMsg), "Error");
                                                        } else {
                                                            myUI.exportData(odpsProject, new SdkTable(result));
                                                        }
                                                    }

                                                    @Override
                                                    public void taskError(Exception e) {
                                                        StudioUIManager.getInstance().getUI().showErrorMessage(
                                                                StudioBundle.msg("odps.table.export.failed",
                                                                                 table.getName(), e.getMessage()),
                                                                "Error");
                                                    }
                                                });
                }
            }
        };
    }

    /**
     * The tree is refreshed only when the delegate reports that the project info changed; a
     * cancelled or unchanged edit leaves the tree as it is.
     */
    public Action getModifyProjectPropertyAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.modifyProperties")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                StudioOdpsProject odpsProject = myView.getSelectedOdpsProject();
                if (odpsProject == null) {
                    return;
                }

                boolean updated = myUI.modifyProjectInfo(odpsProject);
                if (updated) {
                    updateProject(odpsProject);
                }
            }
        };
    }

    /**
     * Tells the project collection's listeners about an "update" first, then reloads the whole
     * project: from the server, or from local data for local-run projects.
     */
    public void updateProject(StudioOdpsProject odpsProject) {
        StudioManager.getInstance().getStudioOdpsProjects()
                .updateListener("update", odpsProject);
        loadMetaFromOdpsServer(odpsProject, null, null);
    }

    /**
     * When no project node is selected, getSelectedOdpsProject can give null, and that null is
     * passed to the delegate unchanged.
     */
    public Action getNewSqlEditorAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.newEditor"),
                                  StudioManager.icons().SQL_FILE()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                myUI.newSqlEditor(myView.getSelectedOdpsProject());
            }
        };
    }

    /**
     * A project stored on the action under ODPS_PROJECT_KEY takes priority, so the action can be
     * tied to one project outside the tree; otherwise the tree selection is used. With no project,
     * or a project without access settings, the action returns without opening a console.
     */
    public Action getOpenConsoleAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.openTerm"),
                                  StudioManager.icons().CONSOLE()) {
            @Override
            public void actionPerformed(ActionEvent event) {
                StudioOdpsProject odpsProject = (StudioOdpsProject) getValue(StudioAction.ODPS_PROJECT_KEY);
                if (odpsProject == null) {
                    odpsProject = myView.getSelectedOdpsProject();
                }
                if (odpsProject == null || odpsProject.getProjectAccess() == null) {
                    return;
                }

                // The console is started from a props file built from the project's access
                // settings; if writing it throws IOException, the error is logged and shown, and
                // no console opens.
                try {
                    File propsFile = odpsProject.getProjectAccess().asPropsFile();
                    myUI.openOdpsConsole(odpsProject.getProjectName(), propsFile);
                } catch (IOException e) {
                    StudioManager.getInstance().getStudioLogger().error(ProjectExplorer.class,
                                                                        "openConsole exception", e);
                    StudioUIManager.getInstance().getUI().showErrorMessage(
                            "Can't get project: " + odpsProject.getProjectName() + "'s file properties",
                            StudioBundle.msg("terminal.window.open.console.fail"));
                }
            }
        };
    }

    /**
     * With exactly one selected container, both its project and its entity type are passed; with
     * one project node, only the project. Any other selection, including several nodes, passes two
     * nulls and leaves the choice to the delegate.
     */
    public Action getLoadSpecificEntityAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.loadSpecificEntity"),
                                  StudioManager.icons().PREVIEW()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                EntityType entityType = null;
                StudioOdpsProject odpsProject = null;

                if (nodes.length == 1) {
                    Object userObject = nodes[0].getUserObject();
                    if (userObject instanceof StudioOdpsEntityContainerBase) {
                        StudioOdpsEntityContainerBase container = (StudioOdpsEntityContainerBase) userObject;
                        odpsProject = container.getOdpsProject();
                        entityType = container.getEntityType();
                    } else if (userObject instanceof StudioOdpsProject) {
                        odpsProject = (StudioOdpsProject) userObject;
                    }
                }

                myUI.loadSpecificEntity(odpsProject, entityType);
            }
        };
    }

    /**
     * Builds, for example, "select * from proj.t1;" for table t1 in project proj. The table's own
     * project name is used in the text, while the project that runs the statement comes from
     * getOdpsProject.
     */
    public Action getGenerateSelectStmtAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.generateSelectStatement")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                StudioOdpsTable table = myView.getSelectedTable();
                if (table != null) {
                    myUI.generateStatement(table.getOdpsProject(),
                                           String.format("select * from %s.%s;", table.getProject(),
                                                         table.getTableName()));
                }
            }
        };
    }

    /**
     * The table's create statement is handed to the delegate as it is, with no formatting in this
     * class.
     */
    public Action getGenerateCreateTableStmtAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.generateCreateTableStatement")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                StudioOdpsTable table = myView.getSelectedTable();
                if (table != null) {
                    myUI.generateStatement(table.getOdpsProject(), table.getCreateTableStatement());
                }
            }
        };
    }

    /**
     * Opens one browser page per selected table, using the URL that the table computes for itself;
     * other selected nodes are skipped.
     */
    public Action getOpenTableInMetaAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.openTableInMeta"),
                                  StudioManager.icons().DATA_WORKS()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                for (DefaultMutableTreeNode node : nodes) {
                    if (node.getUserObject() instanceof StudioOdpsTable) {
                        StudioOdpsTable table = (StudioOdpsTable) node.getUserObject();
                        String url = table.calcMetaTableUrl();
                        StudioManager.getInstance().getBrowserWorker().openUrl(url);
                    }
                }
            }
        };
    }

    /**
     * Searches only when a single node is selected and a project can be resolved for it; the
     * node's object is cast to OdpsEntity and sent with the project's service endpoint.
     */
    public Action getFindUsageAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.findUsages"),
                                  StudioManager.icons().SEARCH()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultMutableTreeNode[] nodes = myView.getSelectedNodes();
                if (nodes != null && nodes.length == 1) {
                    StudioOdpsProject odpsProject = ProjectExplorerModel.getStudioOdpsProject(nodes[0]);
                    if (odpsProject != null) {
                        String endpoint = odpsProject.getServiceProject().getEndpoint();
                        OdpsEntity odpsEntity = (OdpsEntity) nodes[0].getUserObject();
                        StudioManager.getInstance().getBrowserWorker().findUsages(endpoint, odpsEntity);
                    }
                }
            }
        };
    }

    public Action getOpenTableEditorAction() {
        return new AbstractAction(StudioBundle.msg("projectExplorerView.menu.openTableEditor"),
                                  StudioManager.icons().TABLE()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Usage is recorded before the selection check, so it is counted even when no
                // table is selected.
                ModuleStatisticsManager.getInstance().triggerModuleUsed(
                        ModuleType.PROJECT_EXPLORER_OPEN_TABLE_EDITOR);
                StudioOdpsTable odpsTable = myView.getSelectedTable();
                if (odpsTable != null) {
                    StudioOdpsProject odpsProject = odpsTable.getOdpsProject();
                    myUI.openTableEditor(odpsProject, odpsTable);
                }
            }
        };
    }

    /**
     * A null result from the delegate means no project was entered, so nothing is added; usage has
     * already been recorded by then.
     */
    public void addNewProject(final AsyncFinishListener<StudioOdpsProject> listener) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(
                ModuleType.PROJECT_EXPLORER_ADD_CONNECTION);
        StudioOdpsProject projectInfoFromUserInput = myUI.getProjectInfoFromUserInput();

        if (projectInfoFromUserInput == null) {
            return;
        }

        addProject(projectInfoFromUserInput, listener);
    }

    /**
     * Adds a project unless an equal one is already registered, in which case it only logs and
     * shows an info message. The project is registered before any loading starts. An already
     * synced project is only added and shown. An unsynced one gets this object as its meta
     * listener and a full load, and a server project also fetches its project info.
     */
    public void addProject(@NotNull StudioOdpsProject projectToBeAdded,
                           final AsyncFinishListener<StudioOdpsProject> listener) {
        if (projectToBeAdded == null) {
            ui.showErrorMessage("Project should not be null", "Failed to add projectToBeAdded");
            return;
        }

        StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
        // Duplicates are found by the collection's contains check, so the rule for two projects
        // being equal comes from that collection.
        if (odpsProjects.contains(projectToBeAdded)) {
            StudioManager.getInstance().getStudioLogger()
                    .info(ProjectExplorer.class,
                          "project already exists: " + projectToBeAdded.getServiceProject());
            StudioUIManager.getInstance().getUI()
                    .showInfoMessage("project already exists: " + projectToBeAdded.getServiceProject(), "Info");
            return;
        }

        odpsProjects.addProject(projectToBeAdded);

        if (!projectToBeAdded.isSynced()) {
            projectToBeAdded.getMeta().addListener(this);
            // The listener is called from the background task when a server sync ends. For
            // local-run projects this call goes on to loadMetaFromLocal, which takes no listener,
            // so it is never called for them.
            loadMetaFromOdpsServer(projectToBeAdded, null, listener);
            // loadMetaFromLocal already fetches project info, so only server projects start that
            // fetch here.
            if (!projectToBeAdded.isLocalRun()) {
                projectToBeAdded.asyncFetchProjectInfo();
            }
        }

        myView.updateUI();
    }

    /**
     * Local-run projects always go to the local loader. When containerClass is null, the project
     * node is reset and the whole project is synced; otherwise only that container is synced. The
     * synced flag is false while the task runs and becomes true only after the sync. If the sync
     * throws, the flag stays false and the listener is not called.
     */
    private void loadMetaFromOdpsServer(final StudioOdpsProject odpsProject, final Class containerClass,
                                        final AsyncFinishListener<StudioOdpsProject> listener) {
        if (odpsProject.isLocalRun()) {
            loadMetaFromLocal(odpsProject);
            return;
        }

        if (containerClass == null) {
            // Runs on the calling thread before the task is queued; a container-only refresh keeps
            // the current project node.
            myModel.prepareProjectNodeForUpdate(odpsProject);
        }

        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter(StudioBundle.msg("projectExplorerView.info.meta", odpsProject.getProjectName())) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        odpsProject.setSynced(false);
                        // Function signatures load before the meta sync; this path passes false,
                        // while the local loader passes true.
                        odpsProject.loadFunctionSignatures(progressIndicator, false);
                        if (containerClass != null) {
                            odpsProject.getMeta()
                                    .syncContainer(progressIndicator, odpsProject.getProjectName(), containerClass);
                        } else {
                            odpsProject.getMeta().sync(progressIndicator, odpsProject.getProjectName());
                        }
                        odpsProject.setSynced(true);
                        if (listener != null) {
                            listener.taskFinished(odpsProject);
                        }
                    }
                });
    }

    /**
     * Unlike the server path, this always resets the project node, and that node is then filled
     * from local data inside the task. The view refresh is queued right after the task is
     * scheduled, so it may run before the task finishes; later changes arrive through the listener
     * callbacks.
     */
    private void loadMetaFromLocal(final StudioOdpsProject odpsProject) {
        odpsProject.asyncFetchProjectInfo();
        final DefaultMutableTreeNode projectNode = myModel.prepareProjectNodeForUpdate(odpsProject);
        String msg = StudioBundle.msg("projectExplorerView.info.meta.local", odpsProject.getProjectName());
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(msg) {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                // The order is fixed: the flag is cleared, the meta root is ensured, the local
                // project is initialised, signatures are loaded, the node is filled, and only then
                // is the project marked synced.
                odpsProject.setSynced(false);
                odpsProject.ensureMetaRoot(true);
                odpsProject.getMeta().initLocalProject(odpsProject.getProjectName());
                odpsProject.loadFunctionSignatures(progressIndicator, true);
                myModel.updateProjectNodeFromLocalData(progressIndicator, odpsProject, projectNode);
                odpsProject.setSynced(true);
            }
        });
        SwingUtilities.invokeLater(() -> myView.updateUI());
    }

    /**
     * Removes only the project nodes in the selection and ignores every other selected node; if no
     * project is selected, no confirmation is asked.
     */
    private void removeProject() {
        DefaultMutableTreeNode[] selected = myView.getSelectedNodes();
        if (selected.length == 0) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(
                ModuleType.PROJECT_EXPLORER_REMOVE_CONNECTION);
        List<DefaultMutableTreeNode> nodesToRemove = new ArrayList<>();
        for (DefaultMutableTreeNode node : selected) {
            if (node.getUserObject() instanceof StudioOdpsProject) {
                nodesToRemove.add(node);
            }
        }
        if (nodesToRemove.size() == 0)
            return;

        String msg;
        // Fewer than 10 projects are listed one per line, joined from the nodes' text; 10 or more
        // show only the count, so 12 projects give "12". The notes text is appended in both cases.
        if (nodesToRemove.size() < 10) {
            msg = StudioBundle.msg("odps.sql.project.delProjects.less", StringUtil.join("\n\t  ", nodesToRemove));
        } else {
            msg = StudioBundle.msg("odps.sql.project.delProjects.mass", "" + nodesToRemove.size());
        }
        msg += StudioBundle.msg("odps.sql.project.delProjects.notes");

        boolean confirmed = ui.getConfirmation(msg);
        if (confirmed) {
            for (DefaultMutableTreeNode node : nodesToRemove) {
                // The parent is read before the node is detached, because removeNodeFromParent
                // unlinks the node. When the parent has no children left it is removed as well, so
                // an empty grouping node does not stay in the tree.
                MutableTreeNode parent = (MutableTreeNode) node.getParent();
                myModel.removeNodeFromParent(node);

                if (parent.isLeaf()) {
                    myModel.removeNodeFromParent(parent);
                }

                // The project is taken from the detached node's user object and then removed from
                // the shared collection, after the tree has changed.
                StudioOdpsProject project = (StudioOdpsProject) node.getUserObject();
                studioOdpsProjects.removeProject(project);
            }
        }

        // The view is refreshed even when the user declines the confirmation.
        myView.updateUI();
    }

    /**
     * Chooses what to open by exact runtime class, not instanceof, so an object of any other
     * class, including a subclass of these, opens nothing. Double-clicks come through here for
     * each selected node.
     */
    public void showOdpsEntity(Object obj) {
        if (obj.getClass() == StudioOdpsTable.class) {
            StudioOdpsTable odpsTable = (StudioOdpsTable) obj;
            myUI.showTableDetails(odpsTable.getOdpsProject(), odpsTable);
        } else if (obj.getClass() == StudioOdpsFunctionWithOverloads.class) {
            showFunctionDetail((StudioOdpsFunctionWithOverloads) obj);
        } else if (obj.getClass() == StudioBuiltInFunction.class) {
            showFunctionDetail((StudioBuiltInFunction) obj);
        } else if (obj.getClass() == StudioOdpsResource.class) {
            showResourceDetail((StudioOdpsResource) obj);
        } else if (obj.getClass() == StudioOdpsProject.class) {
            myUI.showProjectDetail((StudioOdpsProject) obj);
        }
    }

    /**
     * Builds a table that holds only a project and a name over the project's meta, so details can
     * be shown for a table known only by name, without a tree node.
     */
    public void showTableDetail(StudioOdpsProject odpsProject, String tableProject, String tableName) {
        myUI.showTableDetails(odpsProject,
                new StudioOdpsTable(new EmptyStudioTable(tableProject, tableName), odpsProject.getMeta()));
    }

    /**
     * Same idea for functions: a placeholder holding only project and name is wrapped and opened
     * through the asynchronous function loader.
     */
    public void showFunctionDetail(StudioOdpsProject odpsProject, String funcProject, String funcName) {
        showFunctionDetail(new StudioOdpsFunctionWithOverloads(new EmptyStudioFunction(funcProject, funcName), odpsProject.getMeta()));
    }

    /**
     * Same idea for resources; the placeholder still passes through showResourceDetail's
     * table-resource check.
     */
    public void showResourceDetail(StudioOdpsProject odpsProject, String resProject, String resName) {
        showResourceDetail(new StudioOdpsResource(new EmptyStudioResource(resProject, resName), odpsProject.getMeta()));
    }

    /**
     * Loads the function asynchronously with async(false). A null result is treated as a deleted
     * function and reported as an info notification. Otherwise every UDF resource of the function
     * is opened at the function's class path, and opened becomes true if any one of them opens. If
     * none opens, the resolving error or a fallback hint is shown. A function with no resources
     * shows nothing.
     */
    private void showFunctionDetail(final StudioOdpsFunctionWithOverloads f) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(
                ModuleType.PROJECT_EXPLORER_OPEN_FUNCTION_DETAIL);
        f.async(false, new AsyncFinishListener<Function>() {
            @Override
            public void taskFinished(Function func) {
                if (func == null) {
                    StudioUIManager.getInstance().getUI().showInfoNotification(
                            StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.title", "function", f.getProject(),
                                             f.getName()),
                            StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.msg", "function", f.getProject(),
                                             f.getName()), null);
                    return;
                }

                List<Resource> resources = f.getResources();
                if (CollectionsUtil.isNotEmpty(resources)) {
                    boolean opened = false;
                    for (Resource r : resources) {
                        if (OdpsUtil.isUDFResource(r)){
                            // The open call comes before "|| opened" so every UDF resource is
                            // tried, even after an earlier one has opened.
                            opened = myUI.openResourceFile(r, f.getClassPath()) || opened;
                        }
                    }
                    if (!opened) {
                        String msg = (f.getResolvingError() == null) ? "maybe it's not udf" : f.getResolvingError();
                        StudioUIManager.getInstance().getUI().showErrorNotification(
                                "Open function failed", StudioBundle.msg("resource.revolve.notSupport", msg), null);
                    }
                }
            }

            @Override
            public void taskError(Exception e) {
                // The first OdpsException in the cause chain usually has a clearer message than
                // the wrapper around it; the null check keeps e as the fallback.
                Exception causeException = findOdpsException(e);
                if (null == causeException) {
                    causeException = e;
                }
                StudioUIManager.getInstance().getUI().showErrorNotification(
                        StudioBundle.msg("projectExplorer.odpsEntity.error.title", "function", f.getProject(),
                                         f.getName()),
                        causeException.getMessage(), null);
            }
        });
    }

    /**
     * Built-in functions need no loading; usage is recorded and the shared UI shows the function
     * at once.
     */
    private void showFunctionDetail(StudioBuiltInFunction f) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(
                ModuleType.PROJECT_EXPLORER_OPEN_FUNCTION_DETAIL);
        StudioUIManager.getInstance().getUI().showBuiltinFunction(f);
    }

    /**
     * Table resources return at once without a message. Other resources load asynchronously: a
     * null result is reported as deleted, otherwise the delegate opens the resource file with no
     * class path, and if that fails a warning message is shown.
     */
    private void showResourceDetail(final StudioOdpsResource r) {
        if (r.getType() == Resource.Type.TABLE) {
            // do nothing
            return;
        }

        ModuleStatisticsManager.getInstance().triggerModuleUsed(
                ModuleType.PROJECT_EXPLORER_OPEN_RESOURCE_DETAIL);
        r.async(false, new AsyncFinishListener<Resource>() {
            @Override
            public void taskFinished(Resource func) {
                if (func == null) {
                    StudioUIManager.getInstance().getUI().showInfoNotification(
                            StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.title", "resource", r.getProject(),
                                             r.getName()),
                            StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.msg", "resource", r.getProject(),
                                             r.getName()), null);
                    return;
                }

                boolean opened = myUI.openResourceFile(r, null);
                if (!opened) {
                    StudioUIManager.getInstance().getUI()
                            .showInfoMessage(StudioBundle.msg("resource.revolve.notSupport", "maybe it's not udf"),
                                             "warn");
                }
            }

            @Override
            public void taskError(Exception e) {
                // findOdpsException returns e itself when no OdpsException is in the chain, so
                // causeException is never null here.
                Exception causeException = findOdpsException(e);
                StudioUIManager.getInstance().getUI().showErrorNotification(
                        StudioBundle.msg("projectExplorer.odpsEntity.error.title", "resource", r.getProject(),
                                         r.getName()),
                        causeException.getMessage(), null);
            }
        });
    }

    /**
     * Chooses the delete routine from the first entity's type and applies it to the whole list,
     * relying on the delete action's check that all entities share one exact class. Each entity is
     * removed from local storage, then from the tree and the project caches through metaDeleted.
     * An empty list, or one whose first entity is of any other type, does nothing.
     */
    private void deleteLocalEntity(String endpoint, List<OdpsEntity> entities) {
        if (entities == null || entities.size() == 0) {
            return;
        }
        if (entities.get(0) instanceof StudioOdpsTable) {
            for (OdpsEntity entity : entities) {
                StudioOdpsTable table = (StudioOdpsTable) entity;
                LocalRunProjectUtil.deleteLocalTable(table.getProject(), table.getTableName());
                metaDeleted(endpoint, entity);
            }
        } else if (entities.get(0) instanceof StudioOdpsResource) {
            for (OdpsEntity entity : entities) {
                StudioOdpsResource resource = (StudioOdpsResource) entity;
                LocalRunProjectUtil.deleteLocalResource(resource.getProject(), resource.getName());
                metaDeleted(endpoint, entity);
            }
        } else if (entities.get(0) instanceof StudioOdpsFunctionWithOverloads) {
            for (OdpsEntity entity : entities) {
                StudioOdpsFunctionWithOverloads function = (StudioOdpsFunctionWithOverloads) entity;
                LocalRunProjectUtil.deleteLocalFunction(function.getProject(), function.getName());
                metaDeleted(endpoint, entity);
            }
        }
    }

    /**
     * Walks the cause chain and returns the first OdpsException found. For example, a
     * RuntimeException wrapping an IOException that wraps an OdpsException gives that
     * OdpsException; if the chain holds none, e itself is returned, so the result is never null
     * for a non-null e.
     */
    private Exception findOdpsException(Exception e) {
        Throwable throwable = e;
        while (throwable != null && !(throwable instanceof OdpsException)) {
            throwable = throwable.getCause();
        }

        return throwable == null ? e : (Exception) throwable;
    }

    /**
     * For a change to a whole container, the model rebuilds that container's node with progress
     * reporting, and the repaint is queued on the event thread instead of being done inline.
     */
    @Override
    public void metaChanged(ProgressIndicator pi, String endpoint, String project, StudioEntityContainer container) {
        myModel.refreshContainerNode(pi, endpoint, project, container);

        EventQueue.invokeLater(() -> myView.updateUI());
    }

    @Override
    public void metaChanged(String endpoint, OdpsEntity entity) {
        // The project's name caches are updated only when the model gives a node back and the
        // project is found by endpoint and name; the repaint is queued in every case.
        DefaultMutableTreeNode node = myModel.refreshEntityNode(endpoint, entity, true);

        if (node != null) {
            StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                    .get(endpoint, entity.getProject());
            if (odpsProject != null) {
                // The signature comes from the node's user object, not from entity, so the project
                // stores the model's function-with-overloads object.
                if (node.getUserObject() instanceof StudioOdpsFunctionWithOverloads) {
                    StudioOdpsFunctionWithOverloads functionWithOverloads
                            = (StudioOdpsFunctionWithOverloads) node.getUserObject();
                    odpsProject.replaceFunctionSignature(functionWithOverloads);
                }

                if (entity instanceof com.aliyun.odps.compiler.meta.Table) {
                    odpsProject.addTableName(entity.getName());
                }

                if (entity instanceof Resource) {
                    odpsProject.addResourceName(entity.getName());
                }
            }
        }

        EventQueue.invokeLater(() -> myView.updateUI());
    }

    /**
     * The node is removed and a repaint is queued first. The project caches are then cleared by
     * entity name even if the model had no node for the entity, unlike metaChanged, which changes
     * caches only when a node exists.
     */
    @Override
    public void metaDeleted(String endpoint, OdpsEntity odpsEntity) {
        myModel.deleteEntityNode(endpoint, odpsEntity);

        EventQueue.invokeLater(() -> myView.updateUI());

        StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                .get(endpoint, odpsEntity.getProject());
        if (odpsProject != null) {
            if (odpsEntity instanceof com.aliyun.odps.compiler.meta.Table) {
                odpsProject.deleteTable(odpsEntity.getName());
            }

            if (odpsEntity instanceof com.aliyun.odps.compiler.meta.Function) {
                odpsProject.deleteFunctionSignature(odpsEntity.getName());
            }

            if (odpsEntity instanceof Resource) {
                odpsProject.deleteResource(odpsEntity.getName());
            }
        }
    }

    /**
     * A right-click turns the screen position into coordinates relative to the tree component and
     * opens the context menu there; for example, a click at screen x 500 on a component whose left
     * edge is at 420 gives x 80. A left double-click opens the detail view for every selected
     * node.
     */
    void handleMouseEventOnProjectTree(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            int x = (int) (e.getLocationOnScreen().getX() - e.getComponent().getLocationOnScreen().getX());
            int y = (int) (e.getLocationOnScreen().getY() - e.getComponent().getLocationOnScreen().getY());
            myView.showContextMenu(x, y);
        } else if (e.getButton() == MouseEvent.BUTTON1) {
            if (e.getClickCount() == 2) {
                for (DefaultMutableTreeNode node : myView.getSelectedNodes()) {
                    showOdpsEntity(node.getUserObject());
                }
            }
        }
    }

    /**
     * Only the Delete key does anything here, and it removes the selected projects. Any exception
     * is logged, so a failure does not spread into key handling.
     */
    void handleKeyEventOnProjectTree(KeyEvent e) {
        char c = e.getKeyChar();
        try {
            if (c == KeyEvent.VK_DELETE) {
                removeProject();
            }
        } catch (Exception ex) {
            StudioManager.getInstance().getStudioLogger().error(
                    ProjectExplorer.class, "handleKeyEventOnProjectTree exception", ex);
        }
    }

    /**
     * Gives null when the fetched table can be truncated, imported or exported, and otherwise a
     * short reason: "Null" for no table, "View" for a virtual view, "EXTERNAL table" for an
     * external table. Callers put this text into their error messages.
     */
    private String getTableFailMsg(Table table) {
        if (table == null) {
            return "Null";
        } else if (table.isVirtualView()) {
            return "View";
        } else if (table.isExternalTable()) {
            return "EXTERNAL table";
        } else {
            return null;
        }
    }

    /**
     * Registers the project that LocalRunProjectUtil returns for the name local, unless the
     * collection already contains an equal project.
     */
    private void initLocalRunProject() {
        StudioOdpsProject studioProject = LocalRunProjectUtil.getLocalProject("local");
        if (!StudioManager.getInstance().getStudioOdpsProjects().contains(studioProject)) {
            StudioManager.getInstance().getStudioOdpsProjects().addProject(studioProject);
        }
    }
}
