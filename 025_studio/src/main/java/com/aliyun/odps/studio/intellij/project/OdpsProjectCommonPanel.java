/*
 * Abstract Swing panel that lets the user pick projects in a checkbox tree on the left and edit
 * the selected project's setting on the right, with a select-all box above and an error label
 * below. Subclasses fill the tree in initTreeData, adding ProjectWithSettingCheckedTreeNode leaves
 * that each wrap an OdpsProjectWithSetting. Selecting a node reloads the right-hand settings panel
 * from that node. Edits made in that panel come back through settingChangeHandler and are written
 * into the selected node's project object. getCheckedProjects then returns the project objects of
 * the checked project nodes.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.project.explorer.OdpsProjectSettingPanel;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.JBColor;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class OdpsProjectCommonPanel extends JPanel implements OdpsProjectSettingPanel.ProjectSettingChangeListener {

    protected JCheckBox allSelectCheckBox;

    protected CheckboxTree myCheckboxTree;

    /**
     * Created in createProjectContainerPanel and null until then, which getSelectedTreeNode checks
     * for.
     */
    protected OdpsProjectSettingPanel projectSettingPanel;

    /**
     * Footer label that subclasses also write red, HTML-wrapped error text to.
     */
    protected JLabel errorMsgLabel;

    public OdpsProjectCommonPanel() {
        super(new BorderLayout());
        // All components are built here, before any subclass field is assigned, so subclasses call
        // initTreeData themselves once their own fields are set.
        initUI();
    }

    private void initUI() {
        allSelectCheckBox = new JCheckBox("Select/Deselect all");
        allSelectCheckBox.addActionListener(e -> {
            // The box state is pushed down to the tree's leaves; nothing in this class syncs the
            // box back from the tree.
            setAllNodeChecked(allSelectCheckBox.isSelected());
        });
        add(allSelectCheckBox, BorderLayout.NORTH);
        add(createProjectContainerPanel(), BorderLayout.CENTER);
        // Must run after the split pane has been added under this panel, since it swaps JSplitPane
        // instances found there for the IDE's splitter.
        GuiUtils.replaceJSplitPaneWithIDEASplitter(this);

        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
        errorMsgLabel = new JLabel("");
        footerPanel.add(errorMsgLabel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
        setMinimumSize(new Dimension(800, 600));
    }

    private JPanel createProjectContainerPanel() {
        JPanel containerPanel = new JPanel(new BorderLayout());
        final JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPanel.setBorder(BorderFactory.createEmptyBorder());
        splitPanel.setLeftComponent(createTree());
        JPanel projectSettingContainer = new JPanel();
        projectSettingContainer.setLayout(new BorderLayout());
        projectSettingContainer.add(new TitledSeparator("Project settings"), BorderLayout.NORTH);
        // This panel passes itself as the listener, so edits in the settings panel reach
        // settingChangeHandler. It is created after createTree, so getSelectedTreeNode returns
        // null for any selection event that fires before this line.
        projectSettingPanel = new OdpsProjectSettingPanel(OdpsProjectSetting.getDefaultSetting(), this);
        projectSettingContainer.add(projectSettingPanel, BorderLayout.CENTER);
        // Fixed at 540x500; together with the 300-wide tree this fits inside the 800x600 minimum
        // set on the whole panel.
        projectSettingContainer.setPreferredSize(new Dimension(540, 500));
        projectSettingContainer.setMaximumSize(new Dimension(540, 500));
        projectSettingContainer.setMinimumSize(new Dimension(540, 500));
        splitPanel.setRightComponent(projectSettingContainer);
        containerPanel.add(splitPanel);
        return containerPanel;
    }

    private JPanel createTree() {
        this.myCheckboxTree = new CheckboxTree(new CheckboxTree.CheckboxTreeCellRenderer() {
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // Nodes that are not CheckedTreeNode, such as a plain placeholder child, are drawn
                // as their toString text only.
                if (!(value instanceof CheckedTreeNode)) {
                    this.getTextRenderer().append(value.toString());
                    super.customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
                } else {
                    CheckedTreeNode node = (CheckedTreeNode)value;
                    Color background = selected ? UIUtil.getTreeSelectionBackground() : UIUtil.getTreeTextBackground();
                    boolean isOdpsProjectNode = node instanceof ProjectWithSettingCheckedTreeNode;
                    // Project leaves use regular text with the handler's display name; any other
                    // CheckedTreeNode is a grouping node and is drawn bold with its toString.
                    SimpleTextAttributes attributes = isOdpsProjectNode ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES;
                    String text = isOdpsProjectNode ? ((ProjectWithSettingCheckedTreeNode) node).getDisplayName() : value.toString();
                    this.getTextRenderer().append(StringUtil.notNullize(text),
                            new SimpleTextAttributes(background, attributes.getFgColor(), JBColor.RED, attributes.getStyle()));
                    if (isOdpsProjectNode) {
                        // Project leaves get a gray suffix from their display handler: a name of
                        // p1 with a suffix of x renders as p1 (x).
                        this.getTextRenderer().append(" (" + ((ProjectWithSettingCheckedTreeNode) node).getAppendMessage() + ")",
                                SimpleTextAttributes.GRAY_ATTRIBUTES);
                    }
                    super.customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
                }

            }
        }, new CheckedTreeNode(null));
        this.myCheckboxTree.setRootVisible(false);
        this.myCheckboxTree.setShowsRootHandles(true);
        // Every selection change refreshes the settings panel, and single selection keeps that
        // panel bound to one node at a time.
        this.myCheckboxTree.getSelectionModel().addTreeSelectionListener((event)-> resetProgectSettingPane());
        this.myCheckboxTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.myCheckboxTree.setPreferredSize(new Dimension(300, 500));
        this.myCheckboxTree.setMaximumSize(new Dimension(300, 500));
        this.myCheckboxTree.setMinimumSize(new Dimension(300, 500));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(ScrollPaneFactory.createScrollPane(this.myCheckboxTree), BorderLayout.CENTER);
        return panel;
    }

    /**
     * The selection is read now, but the panel is updated later on the event thread, so it acts on
     * the node that was selected when the event fired.
     */
    private void resetProgectSettingPane() {
        CheckedTreeNode selectedNode = getSelectedTreeNode();
        SwingUtilities.invokeLater(()-> {
            if (selectedNode instanceof ProjectWithSettingCheckedTreeNode) {
                // Shows the node's current setting; edits then flow back into the same node
                // through settingChangeHandler.
                projectSettingPanel.updateSettingPanel(((ProjectWithSettingCheckedTreeNode) selectedNode).getProjectSetting());
            } else {
                projectSettingPanel.displayMessage("Please select a maxcompute project to set settings.");
            }
        });
    }

    protected abstract void initTreeData();

    /**
     * Walks down from the root and sets only leaves; inner nodes are not set here. Children that
     * are not CheckedTreeNode are skipped, so a node whose only child is a plain placeholder is
     * neither a leaf nor changed.
     */
    private void setAllNodeChecked(boolean isChecked) {
        if (this.myCheckboxTree == null || this.myCheckboxTree.getModel().getRoot() == null) {
            return;
        } else {
            DefaultTreeModel treeModel = (DefaultTreeModel) this.myCheckboxTree.getModel();
            CheckedTreeNode root = (CheckedTreeNode) treeModel.getRoot();
            new Object() {
                public void collect(final CheckedTreeNode node) {
                    if (node.isLeaf()) {
                        node.setChecked(isChecked);
                    } else {
                        for (int i = 0; i < node.getChildCount(); i ++) {
                            TreeNode child = node.getChildAt(i);
                            if (child instanceof CheckedTreeNode) {
                                collect((CheckedTreeNode) child);
                            }
                        }
                    }
                }
            }.collect(root);
            // Tells the model that the root changed so the tree repaints.
            treeModel.nodeChanged(root);
        }
    }

    public List<OdpsProjectWithSetting> getCheckedProjects() {
        // Collects the user objects of checked nodes that are OdpsProjectWithSetting instances.
        // These are the project leaves, because their constructor passes the project as the user
        // object.
        return Arrays.asList(this.myCheckboxTree.getCheckedNodes(OdpsProjectWithSetting.class, null));
    }

    @Override
    public void settingChangeHandler(OdpsProjectSetting projectSetting) {
        // A null setting is ignored, and nothing is stored when the selection is not a project
        // leaf.
        if (projectSetting != null) {
            CheckedTreeNode selectedNode = getSelectedTreeNode();
            if (selectedNode instanceof ProjectWithSettingCheckedTreeNode) {
                ((ProjectWithSettingCheckedTreeNode) selectedNode).updateProjectSetting(projectSetting);
            }
        }
    }

    private CheckedTreeNode getSelectedTreeNode() {
        // Returns null until both the tree and the settings panel exist, which covers calls made
        // during construction.
        if (this.myCheckboxTree == null || projectSettingPanel == null) {
            return null;
        }
        TreePath treePath = this.myCheckboxTree.getSelectionPath();
        if (treePath != null
                && treePath.getLastPathComponent() instanceof CheckedTreeNode) {
            return (CheckedTreeNode) treePath.getLastPathComponent();
        }
        return null;
    }

    public boolean validMetaDirWritable() {
        return projectSettingPanel.validMetaDirWritable();
    }

    public void setErrorMsg(String errorMsg) {
        // The message is wrapped in HTML so that the label renders it in red.
        errorMsgLabel.setText("<html><font color=\"red\">" + errorMsg + "</font></html>");
    }

    /**
     * Supplies the label and the gray suffix that each subclass chooses for a project leaf.
     */
    interface ProjectDisplayHandler {

        String getDisplayName();

        String getAppendMessage();
    }

    /**
     * Tree leaf for one project; its user object is the project itself, which is what
     * getCheckedProjects collects.
     */
    protected class ProjectWithSettingCheckedTreeNode extends CheckedTreeNode {

        private ProjectDisplayHandler displayHandler;
        @NotNull
        private final OdpsProjectWithSetting odpsProject;

        ProjectWithSettingCheckedTreeNode(OdpsProjectWithSetting odpsProject, ProjectDisplayHandler displayHandler) {
            super(odpsProject);
            this.odpsProject = odpsProject;
            this.displayHandler = displayHandler;
            // Projects that are already registered start unchecked
            StudioOdpsProject sop= StudioManager.getInstance().getStudioOdpsProjects().get("http://service.internal.example/api", odpsProject.getProjectName());
            this.setChecked(sop==null);
        }

        public String getDisplayName() {
            return displayHandler.getDisplayName();
        }

        public String getAppendMessage() {
            return displayHandler.getAppendMessage();
        }

        public OdpsProjectSetting getProjectSetting() {
            return odpsProject.getSetting();
        }

        public void updateProjectSetting(OdpsProjectSetting projectSetting) {
            // Replaces the setting on the wrapped project object, so later readers of
            // getCheckedProjects see the change.
            this.odpsProject.setSetting(projectSetting);
        }

    }
}
