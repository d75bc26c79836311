/*
 * Shows a sync type's remote folder tree and loads it lazily. Every folder node starts with a
 * single LOADING placeholder child. Expanding a node whose first child is still that placeholder
 * asks RemoteProxy for the folder's contents. On success it adds subfolders (each with its own
 * placeholder) and files whose type is among the allowed nodeTypes, then removes the placeholder.
 * On error it writes a message through the ErrorMsgHandler and may remove the node. The selection
 * listener keeps selectedNode and the read-only path field in step with the chosen node.
 */
package com.aliyun.odps.studio.integration.base;

import com.alibaba.acp.result.ResultModel;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseFolderEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.BaseTreeModel;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.ErrorMsgHandler;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.project.api.Iconable;

import java.awt.Component;
import java.awt.Dimension;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DataWorksTreePanel extends JPanel {
    private JTextField pathField;
    private JTree tree;
    private BaseTreeModel treeModel;
    private BaseSyncProject baseProject;
    private List<NodeType> nodeTypes;
    /**
     * Null until updateTree runs. After that it is the root folder until the user selects a node.
     */
    private Object selectedNode = null;

    private static final int VERTICAL_STRUCT = 5;
    /**
     * Placeholder label. The expansion listener compares a child's user object to this string to
     * decide whether a folder still needs fetching.
     */
    private static final String LOADING = StudioBundle.msg("projectExplorerView.tree.node.loading");

    /**
     * Receives error text from remote loads. An empty string clears any earlier message.
     */
    private ErrorMsgHandler errorMsgHandler;

    public DataWorksTreePanel(BaseSyncProject baseProject, List<NodeType> nodeTypes, ErrorMsgHandler errorMsgHandler) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.baseProject = baseProject;
        this.nodeTypes = nodeTypes;
        this.errorMsgHandler = errorMsgHandler;
        initForm();
        addListener();
    }

    private void initForm() {
        pathField = new JTextField(40);
        pathField.setEditable(false);
        add(pathField);

        add(Box.createVerticalStrut(VERTICAL_STRUCT));

        tree = createTree();
        JScrollPane treePanel = new JScrollPane(tree);
        treePanel.setBorder(BorderFactory.createEmptyBorder());

        // The tree area is as wide as the 40-column path field and 500 pixels tall.
        treePanel.setPreferredSize(new Dimension(pathField.getPreferredSize().width, 500));
        add(treePanel);

        // Holds only horizontal glue and carries no message component.
        JPanel errMsgPanel = new JPanel();
        errMsgPanel.setLayout(new BoxLayout(errMsgPanel, BoxLayout.X_AXIS));
        errMsgPanel.add(Box.createHorizontalGlue());
        add(errMsgPanel);
    }

    private JTree createTree() {
        JTree jTree = new JTree(createRootTreeNode());
        jTree.setShowsRootHandles(true);
        jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        jTree.setCellRenderer(new BaseTreeCellRender());
        jTree.setRootVisible(true);

        return jTree;
    }

    /**
     * Also assigns the treeModel field as a side effect. The tree shows "root" with a LOADING
     * child until updateTree installs a real model.
     */
    private BaseTreeModel createRootTreeNode() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
        treeModel = new BaseTreeModel(rootNode);

        DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode(LOADING);
        treeModel.addNode(rootNode, loadingNode, false);
        return treeModel;
    }

    /**
     * Replaces the whole model with a fresh root for the given type, so nodes already loaded for
     * the previous type are dropped. Selection and the path field reset to that root.
     */
    public void updateTree(BaseSyncService.SyncType syncType) {
        pathField.setText(syncType.getFolderName() + "/");
        BaseChildFolder rootFolder = new BaseChildFolder(syncType);
        selectedNode = rootFolder;
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootFolder);
        treeModel = new BaseTreeModel(rootNode);
        DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode(LOADING);
        treeModel.addNode(rootNode, loadingNode, false);
        tree.setModel(treeModel);
        tree.setRootVisible(true);
        // setModel can mark the root expanded without firing an event. Collapsing and then
        // expanding row 0 while the root is visible produces a treeExpanded event for the root,
        // which fetches the top level. The root is then hidden so its children appear as top-level
        // rows.
        tree.collapseRow(0);
        tree.expandRow(0);
        tree.setRootVisible(false);
    }

    private void addListener() {
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                DefaultMutableTreeNode expandNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                // Looks at the first child only: if it is the LOADING placeholder, this folder has
                // not been fetched yet.
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) expandNode.getFirstChild();
                if (childNode == null) {
                    return;
                }
                // Only folder nodes can be fetched. Others, such as the initial "root" string
                // node, are ignored.
                if (!(expandNode.getUserObject() instanceof BaseChildFolder)) {
                    return;
                }

                if (childNode.getUserObject().equals(LOADING)) {
                    // Clears any previous error before a new fetch.
                    errorMsgHandler.handleError("");
                    BaseChildFolder parentFolder = (BaseChildFolder) expandNode.getUserObject();
                    RemoteProxy.getTargetFolder(baseProject, parentFolder.getAbsolutePath(),
                        parentFolder.getSyncType(), new AsyncFinishListener<BaseFolderEntity>() {
                        @Override
                        public void taskFinished(BaseFolderEntity result) {
                            // A null result adds nothing and leaves the placeholder, so a later
                            // expansion fetches again.
                            if (result == null) {
                                return;
                            }
                            // Each subfolder gets its own placeholder so it shows an expand handle
                            // and loads on its first expansion.
                            for (BaseChildFolder folder : result.getChildFolders()) {
                                DefaultMutableTreeNode addedFolder = new DefaultMutableTreeNode(folder);
                                DefaultMutableTreeNode addedLoading = new DefaultMutableTreeNode(LOADING);
                                treeModel.addNode(expandNode, addedFolder, false);
                                treeModel.addNode(addedFolder, addedLoading, false);
                            }

                            // Files whose type id matches none of nodeTypes are left out. With an
                            // empty nodeTypes list, only folders appear.
                            for (ChildFile file : result.getChildFiles()) {
                                if (checkMatchNodeType(file.getFileType())) {
                                    treeModel.addNode(expandNode, new DefaultMutableTreeNode(file), false);
                                }
                            }
                            // Removing the placeholder last means later expansions of this node
                            // see real children and skip the fetch.
                            treeModel.removeNode(childNode);
                        }
                        @Override
                        public void taskError(Exception e) {
                            // This default message names the folder. It is logged with the
                            // exception, and the branches below may replace it before it is shown.
                            String msgTmp = StudioBundle.msg(
                                "odps.integrate.d2.sync.error.list.target.folder.failed",
                                parentFolder.getFolderName());

                            StudioManager.getInstance().getStudioLogger().error(
                                    DataWorksTreePanel.class,msgTmp ,e);
                            // A host lookup failure gets its own message built from the exception
                            // text.
                            if (e instanceof UnknownHostException) {
                                msgTmp = StudioBundle.msg(
                                        "odps.integrate.d2.sync.error.unknown.host",e.getMessage());
                            } else if (e instanceof BaseSyncException) {
                                BaseSyncException bse=(BaseSyncException)e;
                                ResultModel resultModel = bse.getResultModel();
                                // Return code 132 removes the folder node and its children from
                                // the tree and reports that the folder was removed. Other
                                // BaseSyncException codes keep the default message.
                                if ("132".equals(resultModel.getReturnCode())) {
                                    //文件夹不存在 删除文件夹节点
                                    for(int i=0; i < expandNode.getChildCount(); i++) {
                                        treeModel.removeNode((DefaultMutableTreeNode)expandNode.getChildAt(i));
                                    }
                                    treeModel.removeNode(expandNode);
                                    msgTmp=StudioBundle.msg( "odps.integrate.d2.sync.error.target.folder.removed",
                                        parentFolder.getFolderName());
                                }
                                // 项目已被删除
                                else if ("1201111006".equals(resultModel.getReturnCode())) {
                                    msgTmp=StudioBundle.msg( "odps.integrate.d2.sync.error.project.non.exists",
                                        baseProject.getDisplayName());
                                }
                            } else {
                                // Any other exception shows its own message text instead of the
                                // default.
                                msgTmp = e.getMessage();
                            }
                            // On error the LOADING placeholder stays in place (unless the node was
                            // removed), so expanding the node again retries the fetch.
                            errorMsgHandler.handleError(msgTmp);
                        }
                    });
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });

        // A null selection path (the selection was cleared) changes nothing, so selectedNode keeps
        // its last value.
        tree.addTreeSelectionListener(e -> {
            TreePath treePath = tree.getSelectionPath();
            if (treePath == null) {
                return;
            }
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
            String pathChoosed = "";

            // selectedNode can be a BaseChildFolder, a ChildFile or the LOADING string. For a
            // placeholder the path field is set to an empty string.
            selectedNode = treeNode.getUserObject();
            if (treeNode.getUserObject() instanceof BaseChildFolder) {
                pathChoosed = ((BaseChildFolder) treeNode.getUserObject()).getAbsolutePath();
            } else if (treeNode.getUserObject() instanceof ChildFile) {
                pathChoosed = ((ChildFile) treeNode.getUserObject()).getAbsolutePath();
            }
            pathField.setText(pathChoosed);
        });
    }

    /**
     * Checks the file's type id against each allowed NodeType id. A null candidate matches
     * nothing, because equals on a non-null id returns false for it.
     */
    private boolean checkMatchNodeType(Long candidateNodeTypeId) {
        for(NodeType nodeType : nodeTypes) {
            if (nodeType.getId().equals(candidateNodeTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the user object's own icon when it is Iconable. Folders also set the leaf icon, so a
     * fetched folder with no children keeps its folder icon.
     */
    class BaseTreeCellRender extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof DefaultMutableTreeNode) {
                Object userObj = ((DefaultMutableTreeNode) value).getUserObject();
                if (userObj instanceof Iconable) {
                    setIcon(((Iconable) userObj).getIcon());
                    if (userObj instanceof BaseChildFolder) {
                        setLeafIcon(((Iconable) userObj).getIcon());
                    }
                }
            }
            return this;
        }
    }

    /**
     * Returns the user object of the last selected node, or the current root folder after
     * updateTree. It is null only before any type has been loaded.
     */
    public Object getSelectedNode() {
        return selectedNode;
    }
}
