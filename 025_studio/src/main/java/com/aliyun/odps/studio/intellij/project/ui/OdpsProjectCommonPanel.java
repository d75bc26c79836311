/*
 * Builds a dialog body where the user picks projects in a checkbox tree on the left and edits
 * per-project settings on the right. Subclasses fill the tree through initTreeData. Selecting a
 * project node loads its OdpsProjectWithSetting into the settings panel and the extra endpoint
 * fields. Later edits flow back into that same object, through settingChangeHandler for the
 * settings panel and through the document listeners for the fields. The selected tree node is the
 * shared state every edit path reads, and callers collect the result with getCheckedProjects.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.project.OdpsProjectWithSetting;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class OdpsProjectCommonPanel extends JPanel implements OdpsProjectSettingPanel.ProjectSettingChangeListener, DocumentListener {
    /**
     * Read once at class load. When true, the proxy server row is built, listened to and saved;
     * otherwise the proxy field stays out of the layout and its text is never copied into a
     * project.
     */
    private final static boolean IS_Internal = Environment.isInternal();
    protected JCheckBox allSelectCheckBox;
    protected CheckboxTree myCheckboxTree;
    protected OdpsProjectSettingPanel projectSettingPanel;
    protected JPanel showMoreContainer;
    /**
     * These endpoint fields are shared by all projects: their text is swapped in on each selection
     * and written back to whichever project node is selected.
     */
    protected JTextField tunnelEndPointField = new JTextField(25);
    protected JTextField logviewHostField = new JTextField(25);
    protected JTextField proxyEndPointField = new JTextField(25);
    protected JLabel errorMsgLabel;

    /**
     * Builds the whole layout but loads no tree data. Subclasses must call initTreeData themselves
     * once their own fields are set, because those fields are still unset while this constructor
     * runs.
     */
    public OdpsProjectCommonPanel() {
        super(new BorderLayout());
        initUI();
    }

    private void initUI() {
        allSelectCheckBox = new JCheckBox("Select/Deselect all");
        // Applies the checkbox state to every leaf of the tree, whatever each leaf's state was
        // before.
        allSelectCheckBox.addActionListener(e -> {
            setAllNodeChecked(allSelectCheckBox.isSelected());
        });

        add(allSelectCheckBox, BorderLayout.NORTH);
        add(createProjectContainerPanel(), BorderLayout.CENTER);
        // Runs after the split pane has been added, so there is a JSplitPane in this panel's
        // hierarchy to swap for the IDE splitter.
        GuiUtils.replaceJSplitPaneWithIDEASplitter(this);
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
        errorMsgLabel = new JLabel("");
        footerPanel.add(errorMsgLabel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
        setMinimumSize(new Dimension(800, 600));
    }

    private JPanel createProjectContainerPanel() {
        JPanel containerPanel = new JPanel(new BorderLayout());
        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPanel.setBorder(BorderFactory.createEmptyBorder());
        // The tree is created before projectSettingPanel, so getSelectedTreeNode returns null for
        // any selection event fired in between.
        splitPanel.setLeftComponent(createTree());
        JPanel projectSettingContainer = new JPanel();
        projectSettingContainer.setLayout(new BorderLayout());
        projectSettingContainer.add(new TitledSeparator("Project settings"), BorderLayout.NORTH);
        // Passing this registers the panel as the settings listener, so edits made in the settings
        // panel reach settingChangeHandler. The panel starts from the default setting until a
        // project is selected.
        projectSettingPanel = new OdpsProjectSettingPanel(OdpsProjectSetting.getDefaultSetting(), this);
        projectSettingContainer.add(projectSettingPanel, BorderLayout.CENTER);
        projectSettingContainer.add(createShowMoreContainer(), BorderLayout.SOUTH);
        // Fixing preferred, minimum and maximum size to the same 540x500 keeps the settings side
        // from stretching or shrinking as the split moves.
        projectSettingContainer.setPreferredSize(new Dimension(540, 500));
        projectSettingContainer.setMaximumSize(new Dimension(540, 500));
        projectSettingContainer.setMinimumSize(new Dimension(540, 500));
        splitPanel.setRightComponent(projectSettingContainer);
        containerPanel.add(splitPanel);
        return containerPanel;
    }

    private JPanel createShowMoreContainer() {
        showMoreContainer = new JPanel();
        showMoreContainer.setLayout(new BoxLayout(showMoreContainer, BoxLayout.Y_AXIS));
        JPanel showMoreButtonLine = new JPanel();
        showMoreButtonLine.setLayout(new BoxLayout(showMoreButtonLine, BoxLayout.X_AXIS));
        showMoreButtonLine.add(Box.createHorizontalGlue());
        JButton showmoreButton = new JButton(StudioManager.icons().SHOW_MORE());
        showMoreButtonLine.add(showmoreButton);
        showMoreContainer.add(showMoreButtonLine);

        JPanel showMoreFields = createShowMoreFields();
        // The extra fields start hidden; only the toggle button row shows until it is clicked.
        showMoreFields.setVisible(false);
        initShowMoreListener(showMoreFields, showmoreButton);
        showMoreContainer.add(showMoreFields);
        return showMoreContainer;
    }

    private JPanel createShowMoreFields() {
        // Gap in pixels used both between each label and its field and between the rows.
        int WIDTH = 5;
        JPanel showMorePanel = new JPanel();
        showMorePanel.setLayout(new BoxLayout(showMorePanel, BoxLayout.Y_AXIS));

        JLabel tunnelEndPointLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.tunnelEndpoint"));
        JLabel logviewHostLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.logviewHost"));
        JLabel proxyEndPointLabel = new JLabel("Proxy Server:");
        JLabel[] jLabelList = new JLabel[]{ tunnelEndPointLabel, logviewHostLabel, proxyEndPointLabel };
        // Equalizes the label widths to the widest preferred width so the text fields line up; for
        // example, preferred widths 95, 80 and 90 all become 95. Starting at Integer.MIN_VALUE is
        // harmless because the array always holds three labels.
        int maxWidth = Integer.MIN_VALUE;
        for (JLabel label : jLabelList){
            maxWidth = Math.max(maxWidth, label.getPreferredSize().width);
        }

        for (JLabel label : jLabelList){
            label.setPreferredSize(new Dimension(maxWidth,label.getPreferredSize().height));
        }

        JPanel tunnelEndPointLine = new JPanel();
        tunnelEndPointLine.setLayout(new BoxLayout(tunnelEndPointLine, BoxLayout.X_AXIS));
        tunnelEndPointLine.add(tunnelEndPointLabel);
        tunnelEndPointLine.add(Box.createHorizontalStrut(WIDTH));
        tunnelEndPointLine.add(tunnelEndPointField);

        JPanel logviewHostLine = new JPanel();
        logviewHostLine.setLayout(new BoxLayout(logviewHostLine, BoxLayout.X_AXIS));
        logviewHostLine.add(logviewHostLabel);
        logviewHostLine.add(Box.createHorizontalStrut(WIDTH));
        logviewHostLine.add(logviewHostField);

        JPanel proxyEndPointLine = new JPanel();
        // The proxy row is only filled when IS_Internal is true; otherwise the empty panel is
        // created but never added.
        if (IS_Internal) {
            proxyEndPointLine.setLayout(new BoxLayout(proxyEndPointLine, BoxLayout.X_AXIS));
            proxyEndPointLine.add(proxyEndPointLabel);
            proxyEndPointLine.add(Box.createHorizontalStrut(WIDTH));
            proxyEndPointLine.add(proxyEndPointField);
        }

        showMorePanel.add(Box.createVerticalStrut(WIDTH));
        showMorePanel.add( tunnelEndPointLine );
        showMorePanel.add(Box.createVerticalStrut(WIDTH));
        showMorePanel.add( logviewHostLine );

        if (IS_Internal) {
            showMorePanel.add(Box.createVerticalStrut(WIDTH));
            showMorePanel.add(proxyEndPointLine);
        }

        return showMorePanel;
    }

    private void initShowMoreListener(JPanel showMoreFieldsPanel, JButton showmoreButton) {
        // Toggles the extra fields and swaps the icon: SHOW_FEWER while they are expanded,
        // SHOW_MORE while they are collapsed.
        showmoreButton.addActionListener(e -> {
            if (showMoreFieldsPanel.isVisible()) {
                showMoreFieldsPanel.setVisible(false);
                showmoreButton.setIcon(StudioManager.icons().SHOW_MORE());
            } else {
                showMoreFieldsPanel.setVisible(true);
                showmoreButton.setIcon(StudioManager.icons().SHOW_FEWER());
            }
        });
    }

    /**
     * Only resetProgectSettingPane attaches these listeners, after a project node is loaded.
     * Typing before any project has been selected therefore changes nothing.
     */
    private void initDomListener() {
        tunnelEndPointField.getDocument().addDocumentListener(this);
        logviewHostField.getDocument().addDocumentListener(this);
        if (IS_Internal) {
            proxyEndPointField.getDocument().addDocumentListener(this);
        }
    }

    private void clearDomListener() {
        tunnelEndPointField.getDocument().removeDocumentListener(this);
        logviewHostField.getDocument().removeDocumentListener(this);
        if (IS_Internal) {
            proxyEndPointField.getDocument().removeDocumentListener(this);
        }
    }

    /**
     * Every change kind, including attribute-only changes, rewrites all the fields into the
     * selected project.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
       handleShowMoreChange();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        handleShowMoreChange();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        handleShowMoreChange();
    }

    /**
     * Copies all endpoint fields, trimmed, into the selected project on each change, not only the
     * field that changed. When the selection is a group node or nothing at all, the edit is
     * dropped. With IS_Internal false, the project's proxy server value is left as it was.
     */
    private void handleShowMoreChange() {
        CheckedTreeNode selectedNode = getSelectedTreeNode();
        if (selectedNode instanceof ProjectWithSettingCheckedTreeNode) {
            OdpsProjectWithSetting projectWithSetting = ((ProjectWithSettingCheckedTreeNode) selectedNode).getProjectSetting();
            projectWithSetting.setTunnelEndpoint(tunnelEndPointField.getText().trim());
            projectWithSetting.setLogviewHost(logviewHostField.getText().trim());
            if (IS_Internal) {
                projectWithSetting.setProxyServer(proxyEndPointField.getText().trim());
            }
        }
    }


    private JPanel createTree() {
        myCheckboxTree = new CheckboxTree(new CheckboxTree.CheckboxTreeCellRenderer() {
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                if (value instanceof CheckedTreeNode) {
                    CheckedTreeNode node = (CheckedTreeNode) value;
                    // The background is set per text fragment so a selected row's text matches the
                    // selection highlight.
                    Color background = selected ? UIUtil.getTreeSelectionBackground() : UIUtil.getTreeTextBackground();
                    boolean isOdpsProjectNode = node instanceof ProjectWithSettingCheckedTreeNode;
                    // Project nodes render in regular weight with their handler's display name
                    // plus a gray bracketed suffix; for example, name p1 with message X shows as
                    // "p1 (X)". Any other checked node, such as a group, renders in bold using
                    // toString.
                    SimpleTextAttributes attributes = isOdpsProjectNode ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES;
                    String text = isOdpsProjectNode ?
                            ((ProjectWithSettingCheckedTreeNode) node).getDisplayName() :
                            value.toString();
                    // notNullize keeps a null display name or toString result from reaching the
                    // renderer as null.
                    getTextRenderer().append(
                            StringUtil.notNullize(text),
                            new SimpleTextAttributes(background, attributes.getFgColor(), JBColor.RED, attributes.getStyle())
                    );

                    if (isOdpsProjectNode) {
                        getTextRenderer().append(" (" + ((ProjectWithSettingCheckedTreeNode) node).getAppendMessage() + ")",
                                SimpleTextAttributes.GRAY_ATTRIBUTES);
                    }
                } else {
                    getTextRenderer().append(value.toString());
                }
                super.customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            }
        }, new CheckedTreeNode(null));
        // The root is an unlabeled CheckedTreeNode(null), so it is hidden. Root handles let the
        // top-level group nodes still expand and collapse.
        myCheckboxTree.setRootVisible(false);
        myCheckboxTree.setShowsRootHandles(true);
        // Any selection change, including clearing the selection, refreshes the right pane. Single
        // selection guarantees getSelectionPath returns the only selected node.
        myCheckboxTree.getSelectionModel().addTreeSelectionListener(e -> resetProgectSettingPane());
        myCheckboxTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(ScrollPaneFactory.createScrollPane(myCheckboxTree), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Reads the selection now but applies it later on the event dispatch thread, so the node used
     * is the one selected when the event fired. A project node fills the settings panel and the
     * fields from its OdpsProjectWithSetting; a group node or no selection shows a prompt instead.
     */
    private void resetProgectSettingPane() {
        CheckedTreeNode selectedNode = getSelectedTreeNode();
        SwingUtilities.invokeLater(() -> {
            if (selectedNode instanceof ProjectWithSettingCheckedTreeNode) {
                OdpsProjectWithSetting odpsProjectWithSetting = ((ProjectWithSettingCheckedTreeNode) selectedNode).getProjectSetting();
                projectSettingPanel.updateSettingPanel(odpsProjectWithSetting.getSetting());
                clearDomListener(); //用于清除set值的时候触发不必要的listener，如果set动作结束后没有监听的话，会导致选择其他项目的时候需要重新输入值
                tunnelEndPointField.setText(odpsProjectWithSetting.getTunnelEndpoint());
                logviewHostField.setText(odpsProjectWithSetting.getLogviewHost());
                if (IS_Internal) {
                    proxyEndPointField.setText(odpsProjectWithSetting.getProxyServer());
                }
                initDomListener(); //恢复dom的listener
                // The extra fields container is visible only while a project node is selected.
                showMoreContainer.setVisible(true);

            } else {
                projectSettingPanel.displayMessage("Please select a MaxCompute project to set settings.");
                showMoreContainer.setVisible(false);
            }
        });
    }

    protected abstract void initTreeData();


    /**
     * Recursively walks down from the root and sets the check state only on leaf nodes; inner
     * group nodes are not set directly. A group with no children is itself a leaf and is set too.
     * Children that are not CheckedTreeNode are skipped along with their subtrees.
     */
    private void setAllNodeChecked(boolean isChecked) {
        if (myCheckboxTree == null || myCheckboxTree.getModel().getRoot() == null) {
            return;
        }
        DefaultTreeModel treeModel = (DefaultTreeModel) myCheckboxTree.getModel();
        CheckedTreeNode root = (CheckedTreeNode) treeModel.getRoot();
        new Object() {
            public void collect(CheckedTreeNode node) {
                if (node.isLeaf()) {
                    node.setChecked(isChecked);
                } else {
                    for (int i = 0; i < node.getChildCount(); i++) {
                        TreeNode child = node.getChildAt(i);
                        if (child instanceof CheckedTreeNode) {
                            collect((CheckedTreeNode) child);
                        }
                    }
                }
            }
        }.collect(root);
        // Notifies the model so the tree repaints the new check states.
        treeModel.nodeChanged(root);
    }

    /**
     * Collects the user objects of checked nodes whose user object is an OdpsProjectWithSetting.
     * Only project nodes count, since group nodes hold a display name. The null filter accepts
     * every such node.
     */
    public List<OdpsProjectWithSetting> getCheckedProjects() {
        return Arrays.asList(myCheckboxTree.getCheckedNodes(OdpsProjectWithSetting.class, null));
    }

    /**
     * Called by projectSettingPanel when its values change. A null setting is ignored, and a
     * change made while no project node is selected is dropped.
     */
    @Override
    public void settingChangeHandler(OdpsProjectSetting projectSetting) {
        if (projectSetting != null) {
            CheckedTreeNode selectedNode = getSelectedTreeNode();
            if (selectedNode instanceof ProjectWithSettingCheckedTreeNode) {
                ((ProjectWithSettingCheckedTreeNode) selectedNode).updateProjectSetting(projectSetting);
            }
        }
    }

    /**
     * Returns null when nothing is selected, when the path ends in another node type, or before
     * construction has created both the tree and the settings panel.
     */
    private CheckedTreeNode getSelectedTreeNode() {
        if (myCheckboxTree == null || projectSettingPanel == null) {
            return null;
        }
        TreePath treePath = myCheckboxTree.getSelectionPath();
        if (treePath != null && treePath.getLastPathComponent() instanceof CheckedTreeNode) {
            return (CheckedTreeNode) treePath.getLastPathComponent();
        }
        return null;
    }

    /**
     * Delegates the check entirely to the settings panel.
     */
    public boolean validMetaDirWritable(){
        return projectSettingPanel.validMetaDirWritable();
    }

    /**
     * Supplies the label text and the gray suffix for a project node, so each subclass decides
     * what is shown.
     */
    interface ProjectDisplayHandler {
        String getDisplayName();

        String getAppendMessage();
    }

    /**
     * Tree node wrapping one project. Its user object is the OdpsProjectWithSetting itself, which
     * getCheckedProjects relies on to find checked projects.
     */
    protected class ProjectWithSettingCheckedTreeNode extends CheckedTreeNode {
        private ProjectDisplayHandler displayHandler;
        @NotNull
        private final OdpsProjectWithSetting odpsProject;

        ProjectWithSettingCheckedTreeNode(OdpsProjectWithSetting odpsProject, ProjectDisplayHandler displayHandler) {
            super(odpsProject);
            this.odpsProject = odpsProject;
            this.displayHandler = displayHandler;
            StudioOdpsProject sop = StudioManager.getInstance().getStudioOdpsProjects()
                    .get(odpsProject.getEndPoint(), odpsProject.getProjectName());
            // Starts checked only when StudioManager holds no project with the same endpoint and
            // project name, so projects already added start unchecked.
            setChecked(sop == null);
        }

        public String getDisplayName() {
            return displayHandler.getDisplayName();
        }

        public String getAppendMessage() {
            return displayHandler.getAppendMessage();
        }

        public OdpsProjectWithSetting getProjectSetting() {
            return odpsProject;
        }

        /**
         * Replaces the setting on the wrapped project, the same instance later returned by
         * getCheckedProjects.
         */
        public void updateProjectSetting(OdpsProjectSetting projectSetting) {
            odpsProject.setSetting(projectSetting);
        }
    }

    public void setErrorMsg(String errorMsg){
        // Wraps the text in HTML so the label renders it in red. Each call replaces the previous
        // message.
        errorMsgLabel.setText("<html><font color=\"red\">" + errorMsg + "</font></html>");
    }

}
