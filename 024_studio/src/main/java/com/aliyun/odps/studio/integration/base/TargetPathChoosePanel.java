/*
 * Swing panel for picking a target folder or file in a base sync project from a lazily loaded
 * tree. The hidden root holds one folder per SyncType, and each unloaded folder carries a loading
 * placeholder as its only child. Expanding a folder whose first child is that placeholder fetches
 * its contents through RemoteProxy.getTargetFolder. The result adds subfolders, each with its own
 * placeholder, and files whose type id is listed in nodeTypes, then removes the placeholder.
 * Selecting a node shows its absolute path in the read-only field and stores its user object for
 * getSelectedNode. Load failures show in red in the message label below the tree.
 */
package com.aliyun.odps.studio.integration.base;

import com.alibaba.acp.result.ResultModel;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseFolderEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.BaseTreeModel;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.project.api.Iconable;

import java.awt.Component;
import java.awt.Dimension;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class TargetPathChoosePanel extends JPanel {
    private JTextField pathField;
    private JTree tree;
    private BaseTreeModel treeModel;
    private JLabel errorMsgLabel;
    private BaseSyncProject baseProject;
    /**
     * Allowed file type ids; files of other types are never added to the tree, while folders
     * always are.
     */
    private List<NodeType> nodeTypes;
    /**
     * User object of the latest selection; the constructor's initial selection sets it before any
     * user action.
     */
    private Object selectedNode = null;

    private static final int VERTICAL_STRUCT = 5;
    /**
     * Placeholder user object; the expansion listener compares children with equals against this
     * exact string.
     */
    private final static String LOADING = StudioBundle.msg("projectExplorerView.tree.node.loading");


    public TargetPathChoosePanel(BaseSyncProject baseProject, List<NodeType> nodeTypes) {
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        this.baseProject = baseProject;
        this.nodeTypes = nodeTypes;

        // initForm must run first because the listeners attach to the tree it creates.
        initForm();
        addListener();

        // With the root hidden, row 0 is the first SyncType folder, so expanding it starts its
        // remote load at once. Selecting it fires the selection listener, which fills the path
        // field.
        tree.expandRow(0);
        tree.setSelectionRow(0);
        pathField.requestFocus();
    }

    private void initForm() {
        pathField = new JTextField(40);
        pathField.setEditable(false);
        add(pathField);
        add(Box.createVerticalStrut(VERTICAL_STRUCT));
        // scroll panel
        tree = createTree();
        JScrollPane treePanel = new JScrollPane(tree);
        treePanel.setPreferredSize(new Dimension(pathField.getPreferredSize().width, 500));
        add(treePanel);

        // error msg panel
        JPanel errMsgPanel = new JPanel();
        errMsgPanel.setLayout(new BoxLayout(errMsgPanel, BoxLayout.X_AXIS));
        errorMsgLabel = new JLabel();
        errMsgPanel.add(errorMsgLabel);
        errMsgPanel.add(Box.createHorizontalGlue());
        add(errMsgPanel);
    }

    private JTree createTree() {
        // Building the model also assigns the treeModel field, which the expansion listener relies
        // on.
        JTree jTree = new JTree(createRootTreeNode());
        jTree.setShowsRootHandles(true);
        jTree.getSelectionModel().setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        jTree.setCellRenderer(new BaseTreeCellRender());
        // The root stays hidden, so the SyncType folders appear at top level, and root handles let
        // them be expanded.
        jTree.setRootVisible(false);
        return jTree;
    }

    private BaseTreeModel createRootTreeNode() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
        treeModel = new BaseTreeModel(rootNode);
        // Each top-level folder gets a loading child so it shows an expand handle and the listener
        // knows to fetch it.
        for (BaseSyncService.SyncType syncType : BaseSyncService.SyncType.values()) {
            BaseChildFolder rootFolder = new BaseChildFolder(syncType);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(rootFolder);
            DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode(LOADING);
            treeModel.addNode(rootNode, node, false);
            treeModel.addNode(node, loadingNode, false);
        }
        return treeModel;
    }

    private void addListener() {
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeCollapsed(TreeExpansionEvent event) {

            }

            public void treeExpanded(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                DefaultMutableTreeNode expandNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) expandNode.getFirstChild();
                if (childNode != null && expandNode.getUserObject() instanceof BaseChildFolder) {

                    // A placeholder still in first place means the folder has not loaded yet;
                    // after a load it is gone, so expanding again does not fetch again.
                    if (childNode.getUserObject().equals(LOADING)) {
                        // Clears any earlier error before a new load.
                        errorMsgLabel.setText("");
                        BaseChildFolder parentFolder = (BaseChildFolder) expandNode.getUserObject();

                        RemoteProxy.getTargetFolder(baseProject, parentFolder.getAbsolutePath(),
                            parentFolder.getSyncType(), new AsyncFinishListener<BaseFolderEntity>() {

                                @Override
                                public void taskFinished(BaseFolderEntity result) {

                                    // A null result adds nothing and leaves the placeholder in
                                    // place, so the next expansion fetches again.
                                    if (result == null) {
                                        return;
                                    }
                                    //add folder
                                    for (BaseChildFolder folder : result.getChildFolders()) {
                                        DefaultMutableTreeNode addedFolder = new DefaultMutableTreeNode(folder);
                                        DefaultMutableTreeNode addedLoading = new DefaultMutableTreeNode(LOADING);
                                        treeModel.addNode(expandNode, addedFolder, false);
                                        treeModel.addNode(addedFolder, addedLoading, false);
                                    }
                                    //add file
                                    for (ChildFile file : result.getChildFiles()) {
                                        // Files are kept only if their type id matches one of
                                        // nodeTypes.
                                        if (!checkMatchNodeType(file.getFileType())) {
                                            continue;
                                        }
                                        treeModel.addNode(expandNode, new DefaultMutableTreeNode(file), false);
                                    }
                                    // The placeholder is removed last, after the new children have
                                    // been appended behind it.
                                    treeModel.removeNode(childNode);
                                }

                                @Override
                                public void taskError(Exception e) {
                                    // Generic message naming the folder, replaced below for the
                                    // known failure kinds.
                                    String msgTmp = StudioBundle.msg("odps.integrate.d2.sync.error.list.target.folder" +
                                        ".failed", parentFolder.getFolderName());
                                    if (e instanceof UnknownHostException) {
                                        msgTmp = StudioBundle.msg("odps.integrate.d2.sync.error.unknown.host",
                                            e.getMessage());
                                    } else if (e instanceof BaseSyncException) {
                                        ResultModel resultModel = ((BaseSyncException) e).getResultModel();
                                        // Return code 132 means the target is gone: the folder's
                                        // children and the folder node itself leave the tree, and
                                        // the message says it was removed.
                                        if ("132".equals(resultModel.getReturnCode())) {
                                            //目标文件或文件夹不存在
                                            for (int i = 0; i < expandNode.getChildCount(); i++) {
                                                treeModel.removeNode(
                                                    (DefaultMutableTreeNode) expandNode.getChildAt(i));
                                            }
                                            treeModel.removeNode(expandNode);
                                            msgTmp = StudioBundle.msg("odps.integrate.d2.sync.error.target.folder" +
                                                ".removed", parentFolder.getFolderName());
                                        } else if ("5".equals(resultModel.getReturnCode())) {
                                            msgTmp =
                                                StudioBundle.msg("odps.integrate.d2.sync.error.project.non.exists",
                                                    baseProject.getDisplayName());
                                        }
                                    }
                                    // Final copy so the lambda below can capture it.
                                    String msg = msgTmp;
                                    // The label is changed only on the event dispatch thread:
                                    // directly when already there, otherwise through invokeLater.
                                    if (SwingUtilities.isEventDispatchThread()) {
                                        errorMsgLabel.setText("<html><font color=\"red\">" + msg + "</font></html>");
                                    } else {
                                        SwingUtilities.invokeLater(
                                            () -> errorMsgLabel.setText(
                                                "<html><font color=\"red\">" + msg + "</font></html>")
                                        );
                                    }
                                }
                            });
                    }
                }
            }
        });

        // Nodes that are neither folder nor file, such as a loading placeholder, clear the path
        // field, but their user object still becomes selectedNode.
        tree.addTreeSelectionListener(e -> {
            TreePath treePath = tree.getSelectionPath();
            if (treePath == null) {
                return;
            }
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
            String pathChoosed = "";
            selectedNode = treeNode.getUserObject();
            if (treeNode.getUserObject() instanceof BaseChildFolder) {
                pathChoosed = ((BaseChildFolder) treeNode.getUserObject()).getAbsolutePath();
            } else if (treeNode.getUserObject() instanceof ChildFile) {
                pathChoosed = ((ChildFile) treeNode.getUserObject()).getAbsolutePath();
            }
            pathField.setText(pathChoosed);
        });
    }

    private boolean checkMatchNodeType(Long candidateNodeTypeId) {
        // Linear scan using equals on Long ids; an empty nodeTypes list hides every file.
        for (NodeType nodeType : nodeTypes) {
            if (nodeType.getId().equals(candidateNodeTypeId)) {
                return true;
            }
        }
        return false;
    }

    class BaseTreeCellRender extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass sets text, selection colors and the default icon first; the lines
            // below only swap the icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof DefaultMutableTreeNode) {
                Object userObj = ((DefaultMutableTreeNode) value).getUserObject();

                if (userObj instanceof Iconable) {
                    setIcon(((Iconable) userObj).getIcon());
                    if (userObj instanceof BaseChildFolder) {
                        // folders keep their own icon when rendered as leaves
                        setLeafIcon(((Iconable) userObj).getIcon());
                    }
                }
            }
            return this;
        }
    }

    /**
     * Returns a BaseChildFolder, a ChildFile, the loading string, or null if nothing has been
     * selected.
     */
    public Object getSelectedNode() {
        return selectedNode;
    }
}
