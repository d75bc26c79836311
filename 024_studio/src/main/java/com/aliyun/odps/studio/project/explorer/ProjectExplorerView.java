/*
 * Swing panel that shows the project model in a JTree with a hidden root and builds a right-click
 * menu that fits the current selection. The constructor creates the tree, a ProjectTreeExpander
 * over the model root, and one menu item per controller action. It then adds listeners that pass
 * mouse clicks and typed keys to the controller. showContextMenu reads the selection through
 * getSelectedNodes and getSelectedNodeClass, then adds only the items that suit that node type,
 * the number of nodes selected, and whether the owning project runs locally. Expanding a node
 * whose only child is the model's LOADING placeholder starts an async load for table and function
 * nodes.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctions;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsResources;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsTables;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ProjectExplorerView extends JPanel {

    private ProjectExplorerModel myModel;
    private ProjectExplorer      myController;

    private ProjectTreeExpander treeExpander;
    private JTree               tree;

    // ------------------------------------------
    // Popup menu items
    // ------------------------------------------

    private JMenu     addProjectMenu;
    private JMenuItem addProjectFromAkItem;
    private JMenuItem addProjectFromBaseItem;
    private JMenuItem addProjectFromLocalItem;
    private JMenuItem removeProjectItem;
    private JMenuItem showProjectDetailItem;
    private JMenuItem refreshItem;

    private JMenuItem showPrivilegeItem;
    private JMenuItem applyTablePrivilegeItem;

    private JMenuItem createTableItem;

    private JMenuItem showTableDetailItem;
    private JMenuItem refreshTableMetaItem;
    private JMenuItem deleteTableItem;
    private JMenuItem deleteLocalTableItem;
    private JMenuItem truncateTableItem;

    private JMenuItem refreshFunctionItem;
    private JMenuItem showFunctionItem;
    private JMenuItem deleteFunctionItem;
    private JMenuItem deleteLocalFunctionItem;

    private JMenuItem refreshResourceMetaItem;
    private JMenuItem showResourceItem;
    private JMenuItem deleteResourceItem;
    private JMenuItem deleteLocalResourceItem;

    private JMenuItem importTableDataItem;
    private JMenuItem exportTableDataItem;

    private JMenuItem modifyPropertiesItem;

    private JMenuItem newSqlEditorItem;
    private JMenuItem openOdpsConsoleItem;
    private JMenuItem loadSpecificEntityItem;
    private JMenuItem generateSelectStateItem;
    private JMenuItem generateCreateTableStateItem;
    private JMenuItem openTableInMetaItem;
    private JMenuItem findUsagesItem;
    private JMenuItem openTableEditorItem;

    /**
     * Order matters: myController must be set before initMenuItems asks it for actions, and the
     * tree must exist before the expander and the listeners are attached to it.
     */
    public ProjectExplorerView(ProjectExplorerModel model, ProjectExplorer controller) {
        super(new BorderLayout());
        myModel = model;
        myController = controller;

        tree = new JTree(model);
        // Discontiguous selection lets several nodes be picked at once, which is why the menu
        // logic works on arrays of nodes and checks their count.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(ProjectExplorerTreeRenderer.getInstance());
        tree.setRootVisible(false);

        add(new JScrollPane(tree));

        // The expander gets the model root rather than a tree path, and builds its paths from that
        // root.
        treeExpander = new ProjectTreeExpander(tree, myModel.getRoot());

        initMenuItems();
        initListeners();

        // JPanel's constructor already calls updateUI before any field is set, so the override
        // skips its work then; this second call is the one that actually expands the root and
        // refreshes the tree.
        updateUI();
    }

    /**
     * A node counts as loading only when it has exactly one child and that child's user object
     * equals ProjectExplorerModel.LOADING; for example, children [LOADING] give true, while
     * [LOADING, column] or no children give false.
     */
    boolean isLoading(DefaultMutableTreeNode tableNode) {
        if (tableNode.getChildCount() == 1) {
            DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode) tableNode.getFirstChild();
            Object obj = firstChild.getUserObject();
            return ProjectExplorerModel.LOADING.equals(obj);
        } else {
            return false;
        }
    }

    /**
     * Each item wraps an Action from the controller, so its label, icon and enabled state come
     * from that Action; the items are built once here and reused by every popup showContextMenu
     * creates.
     */
    private void initMenuItems() {
        addProjectMenu = new JMenu(StudioBundle.msg("projectExplorerView.menu.add"));
        addProjectMenu.setIcon(StudioManager.icons().ACTION_ADD());

        addProjectFromAkItem = new JMenuItem(myController.getAddProjectByAkAction());
        addProjectFromBaseItem = new JMenuItem(myController.getAddProjectFromBaseAction());
        addProjectFromLocalItem = new JMenuItem(myController.getAddProjectFromLocalAction());
        removeProjectItem = new JMenuItem(myController.getRemoveProjectAction());
        showProjectDetailItem = new JMenuItem(myController.getShowProjectDetailAction());
        // The same refresh factory serves four items: null for this generic one, and a bundle
        // label for each of the table, function and resource variants below.
        refreshItem = new JMenuItem(myController.getRefreshMetaAction(null));

        showPrivilegeItem = new JMenuItem(myController.getShowUserPrivilegeAction());
        applyTablePrivilegeItem = new JMenuItem(myController.getApplyTablePrivilegeAction());

        createTableItem = new JMenuItem(myController.getCreateTableAction());

        showTableDetailItem = new JMenuItem(myController.getShowTableDetailAction());
        generateSelectStateItem = new JMenuItem(myController.getGenerateSelectStmtAction());
        generateCreateTableStateItem = new JMenuItem(myController.getGenerateCreateTableStmtAction());

        showFunctionItem = new JMenuItem(myController.getShowFunctionAction());
        showResourceItem = new JMenuItem(myController.getShowResourceAction());

        refreshTableMetaItem = new JMenuItem(myController.getRefreshMetaAction(StudioBundle.msg("projectExplorerView.menu.refreshTable")));
        refreshFunctionItem = new JMenuItem(myController.getRefreshMetaAction(StudioBundle.msg("projectExplorerView.menu.refreshFunction")));
        refreshResourceMetaItem = new JMenuItem(myController.getRefreshMetaAction(StudioBundle.msg("projectExplorerView.menu.refreshResource")));

        truncateTableItem = new JMenuItem(myController.getTruncateTableAction());

        deleteTableItem = new JMenuItem(myController.getDeleteOdpsEntityAction(StudioBundle.msg("projectExplorerView.menu.deleteTable")));
        // Each delete kind has a remote and a local item from the same delete factory, so the menu
        // can swap between them depending on whether the selection belongs to a local-run project.
        deleteLocalTableItem = new JMenuItem(myController.getDeleteOdpsEntityAction("Delete table from local"));

        deleteFunctionItem = new JMenuItem(myController.getDeleteOdpsEntityAction(StudioBundle.msg("projectExplorerView.menu.deleteFunction")));
        deleteLocalFunctionItem = new JMenuItem(myController.getDeleteOdpsEntityAction("Delete function from local"));

        deleteResourceItem = new JMenuItem(myController.getDeleteOdpsEntityAction(StudioBundle.msg("projectExplorerView.menu.deleteResource")));
        deleteLocalResourceItem = new JMenuItem(myController.getDeleteOdpsEntityAction("Delete resource from local"));

        modifyPropertiesItem = new JMenuItem(myController.getModifyProjectPropertyAction());

        newSqlEditorItem = new JMenuItem(myController.getNewSqlEditorAction());
        openOdpsConsoleItem = new JMenuItem(myController.getOpenConsoleAction());

        importTableDataItem = new JMenuItem(myController.getImportTableAction());
        exportTableDataItem = new JMenuItem(myController.getExportTableAction());

        loadSpecificEntityItem = new JMenuItem(myController.getLoadSpecificEntityAction());

        openTableInMetaItem = new JMenuItem(myController.getOpenTableInMetaAction());

        findUsagesItem = new JMenuItem(myController.getFindUsageAction());

        openTableEditorItem = new JMenuItem(myController.getOpenTableEditorAction());
    }

    /**
     * Clicks and typed keys are handed to the controller unchanged; only tree expansion and the
     * panel's own display are handled here.
     */
    private void initListeners() {
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                myController.handleMouseEventOnProjectTree(e);
            }
        });

        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                myController.handleKeyEventOnProjectTree(e);
            }
        });

        // Expanding a node that still shows the placeholder starts the async load; a resource node
        // with a placeholder gets no load here, because only tables and functions with overloads
        // are matched.
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                DefaultMutableTreeNode tableNode = (DefaultMutableTreeNode) path.getLastPathComponent();

                if (isLoading(tableNode)) {
                    Object userObj = tableNode.getUserObject();
                    if (userObj instanceof StudioOdpsTable) {
                        ((StudioOdpsTable) userObj).async(true);
                    } else if (userObj instanceof StudioOdpsFunctionWithOverloads) {
                        ((StudioOdpsFunctionWithOverloads) userObj).async(true);
                    }
                }
            }

            // Collapsing does nothing, so children that are already loaded stay in the model and
            // are not fetched again on the next expansion.
            @Override
            public void treeCollapsed(TreeExpansionEvent event) {

            }
        });

        // ancestorAdded fires whenever this panel or one of its ancestors becomes visible or joins
        // the hierarchy, so a tool-window-open usage is recorded each time the view is shown.
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_TOOL_WINDOW);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {

            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });
    }

    /**
     * Returns null unless exactly one node is selected and its user object is a StudioOdpsProject;
     * a multi-selection of projects also gives null.
     */
    public StudioOdpsProject getSelectedOdpsProject() {
        DefaultMutableTreeNode[] selected = getSelectedNodes();
        if (selected.length == 1 && selected[0].getUserObject() instanceof StudioOdpsProject) {
            return (StudioOdpsProject) selected[0].getUserObject();
        }
        return null;
    }

    /**
     * Same rule as getSelectedOdpsProject: one selected node whose user object is a table, or else
     * null.
     */
    public StudioOdpsTable getSelectedTable() {
        DefaultMutableTreeNode[] selected = getSelectedNodes();
        if (selected.length == 1 && selected[0].getUserObject() instanceof StudioOdpsTable) {
            return (StudioOdpsTable) selected[0].getUserObject();
        }
        return null;
    }

    /**
     * getSelectionPaths gives null when nothing is selected; it is turned into an empty array so
     * callers can loop over the result and test its length without a null check.
     */
    public DefaultMutableTreeNode[] getSelectedNodes() {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            return new DefaultMutableTreeNode[0];
        }
        DefaultMutableTreeNode[] res = new DefaultMutableTreeNode[paths.length];
        for (int i = 0; i < res.length; ++i) {
            res[i] = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
        }
        return res;
    }

    /**
     * Returns the one runtime class shared by every selected node's user object, or null when the
     * selection is empty or mixed. For example, two tables give StudioOdpsTable, and a table plus
     * a resource gives null. Classes are compared exactly, so a subclass and its parent count as
     * mixed.
     */
    @SuppressWarnings("unchecked")
    Class getSelectedNodeClass(DefaultMutableTreeNode[] nodes) {
        Class clazz = null;
        for (DefaultMutableTreeNode node : nodes) {
            Class tmp = node.getUserObject().getClass();
            if (clazz == null) {
                clazz = tmp;
            } else {
                if (clazz != tmp) {
                    return null;
                }
            }
        }
        return clazz;
    }

    /**
     * True only if every node is exactly a StudioOdpsTable whose owning project, found through
     * ProjectExplorerModel.getStudioOdpsProject, is an internal prod project. With excludeDev set,
     * it is also false when that project's name ends in "_dev": a table in "abc_dev" fails with
     * excludeDev true and passes with false. An empty array gives true.
     */
    boolean isInternalProdTables(DefaultMutableTreeNode[] nodes, boolean excludeDev) {
        for (DefaultMutableTreeNode node : nodes) {
            if (node.getUserObject().getClass() != StudioOdpsTable.class) {
                return false;
            }
            StudioOdpsProject odpsProject = ProjectExplorerModel.getStudioOdpsProject(node);
            if (odpsProject == null || !odpsProject.isInternalProdProject()) {
                return false;
            }
            if (excludeDev && odpsProject.getProjectName().endsWith("_dev")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans in order and returns false at the first node that is not exactly a project, and true
     * at the first local-run project before that. For example, [remote, local] gives true, [table,
     * local] gives false, and an empty array gives false.
     */
    boolean isLocalProjects(DefaultMutableTreeNode[] nodes) {
        for (DefaultMutableTreeNode node : nodes) {
            if (node.getUserObject().getClass() != StudioOdpsProject.class) {
                return false;
            }
            StudioOdpsProject odpsProject = (StudioOdpsProject) node.getUserObject();
            if (odpsProject != null && odpsProject.isLocalRun()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only tables and resources are accepted. The owning project is taken from two levels up
     * (element, category node, project node), so this depends on that tree layout. The result is
     * true as soon as one local-run project is met, and false at the first other type or if no
     * local project is found.
     */
    boolean isLocalElement(DefaultMutableTreeNode[] nodes) {
        for (DefaultMutableTreeNode node : nodes) {
            Class clz = node.getUserObject().getClass();
            if (clz != StudioOdpsTable.class && clz != StudioOdpsResource.class) {
                return false;
            }
            DefaultMutableTreeNode projectNode = (DefaultMutableTreeNode) node.getParent().getParent();
            StudioOdpsProject odpsProject = (StudioOdpsProject) projectNode.getUserObject();
            if (odpsProject != null && odpsProject.isLocalRun()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isLocalElement, the project comes from the function object itself rather than from
     * the tree, and the same first-match rule applies.
     */
    boolean isLocalFunction(DefaultMutableTreeNode[] nodes) {
        for (DefaultMutableTreeNode node : nodes) {
            if (node.getUserObject().getClass() != StudioOdpsFunctionWithOverloads.class) {
                return false;
            }
            StudioOdpsFunctionWithOverloads function = (StudioOdpsFunctionWithOverloads) node.getUserObject();
            StudioOdpsProject odpsProject = function.getOdpsProject();
            if (odpsProject != null && odpsProject.isLocalRun()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new popup is built on every call, but the items are shared, so adding one moves it out of
     * any earlier popup instead of duplicating it. A mixed or empty selection leaves clazz null,
     * and an empty popup is still shown.
     */
    @SuppressWarnings("unchecked")
    void showContextMenu(int x, int y) {
        JPopupMenu popupMenu = new JPopupMenu();

        DefaultMutableTreeNode[] nodes = getSelectedNodes();
        Class clazz = getSelectedNodeClass(nodes);

        if (clazz != null) {

            if (clazz == StudioOdpsProject.class) {
                // With the internal setting, both add sources go under a submenu; otherwise only
                // the AK item is added directly. Re-adding the same items to the reused submenu on
                // later calls does not duplicate them.
                if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
                    addProjectMenu.add(addProjectFromBaseItem);
                    addProjectMenu.add(addProjectFromAkItem);
                    popupMenu.add(addProjectMenu);
                } else {
                    popupMenu.add(addProjectFromAkItem);
                }

                popupMenu.add(removeProjectItem);
                if (nodes.length == 1) {
                    popupMenu.add(modifyPropertiesItem);
                }
                popupMenu.addSeparator();
                // Privilege, refresh, console, detail and SQL-editor items need exactly one remote
                // project; they are left out for local-run projects and for multi-selections.
                if (nodes.length == 1 && !isLocalProjects(nodes)) {
                    popupMenu.add(showPrivilegeItem);
                    popupMenu.add(refreshItem);
                    popupMenu.add(openOdpsConsoleItem);
                    popupMenu.add(showProjectDetailItem);
                }
                popupMenu.addSeparator();
                if (nodes.length == 1 && !isLocalProjects(nodes)) {
                    popupMenu.add(newSqlEditorItem);
                }
                popupMenu.add(createTableItem);

            } else if (clazz == StudioOdpsTables.class
                    || clazz == StudioOdpsFunctions.class
                    || clazz == StudioOdpsResources.class) {

                // These are the category nodes that group a project's tables, functions and
                // resources; only a single category can load a specific entity by name.
                if (nodes.length == 1) {
                    popupMenu.add(loadSpecificEntityItem);
                }
                popupMenu.add(refreshItem);
                if (clazz == StudioOdpsTables.class) {
                    popupMenu.add(createTableItem);
                }

            } else if (clazz == StudioOdpsTable.class) {

                if (nodes.length == 1) {
                    popupMenu.add(findUsagesItem);
                    popupMenu.add(showPrivilegeItem);
                    // Applying privileges excludes tables in projects ending in "_dev" (excludeDev
                    // true), while opening in meta below allows them (excludeDev false).
                    if (isInternalProdTables(nodes, true)) {
                        popupMenu.add(applyTablePrivilegeItem);
                    }
                    popupMenu.addSeparator();
                }

                popupMenu.add(refreshTableMetaItem);
                if (isInternalProdTables(nodes, false)) {
                    popupMenu.add(openTableInMetaItem);
                }
                popupMenu.add(showTableDetailItem);
                popupMenu.addSeparator();
                popupMenu.add(openTableEditorItem);
                popupMenu.add(generateSelectStateItem);
                popupMenu.add(generateCreateTableStateItem);
                popupMenu.addSeparator();

                // Truncating, importing and exporting need one table that is not a synced view; a
                // multi-selection leaves all three out.
                if (nodes.length == 1 && !((StudioOdpsTable) nodes[0].getUserObject()).isSyncedView()) {
                    popupMenu.add(truncateTableItem);
                }
                // If any selected table belongs to a local-run project, the local delete item
                // replaces the remote one for the whole selection.
                if (!isLocalElement(nodes)) {
                    popupMenu.add(deleteTableItem);
                } else {
                    popupMenu.add(deleteLocalTableItem);
                }

                if (nodes.length == 1 && !((StudioOdpsTable) nodes[0].getUserObject()).isSyncedView()) {
                    popupMenu.addSeparator();
                    popupMenu.add(importTableDataItem);
                    popupMenu.add(exportTableDataItem);
                }

            } else if (clazz == StudioOdpsFunctionWithOverloads.class) {

                if (nodes.length == 1) {
                    popupMenu.add(findUsagesItem);
                    popupMenu.add(showPrivilegeItem);
                    popupMenu.addSeparator();
                }

                popupMenu.add(refreshFunctionItem);
                popupMenu.add(showFunctionItem);
                popupMenu.addSeparator();
                if (!isLocalFunction(nodes)) {
                    popupMenu.add(deleteFunctionItem);
                } else {
                    popupMenu.add(deleteLocalFunctionItem);
                }

            } else if (clazz == StudioBuiltInFunction.class) {

                // Built-in functions only offer viewing, and only for a single node; no refresh or
                // delete is offered.
                if (nodes.length == 1) {
                    popupMenu.add(showFunctionItem);
                }

            } else if (clazz == StudioOdpsResource.class) {

                if (nodes.length == 1) {
                    popupMenu.add(showPrivilegeItem);
                }
                popupMenu.add(refreshResourceMetaItem);
                popupMenu.add(showResourceItem);
                popupMenu.addSeparator();
                // Same local-versus-remote swap as for tables, using the shared isLocalElement
                // check.
                if (!isLocalElement(nodes)) {
                    popupMenu.add(deleteResourceItem);
                } else {
                    popupMenu.add(deleteLocalResourceItem);
                }

            }
        }

        popupMenu.show(tree, x, y);
    }

    /**
     * Also runs on look-and-feel changes; the null checks cover the call made by the JPanel
     * constructor before the expander and the tree exist.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if (treeExpander != null) {
            treeExpander.expandRoot();
        }

        if (tree != null) {
            tree.updateUI();
        }
    }

    // @formatter:off
    public JTree getTree() { return tree; }
    public ProjectTreeExpander getTreeExpander() { return treeExpander; }
    // @formatter:on
}
