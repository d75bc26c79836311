/*
 * Builds a Swing form where the user picks a DataWorks project, one or more node types, a target
 * folder or file and a node name for a sync in either direction. The constructor stores its inputs
 * and then builds the components, fills them from the project list and the last saved record, and
 * only then attaches listeners. The fields syncType, isChooseFolder and selectedFileNodeType are
 * shared state: the browse dialog sets them, project or node-type changes reset the first two, and
 * verifyInput and the getters read them. Callers are expected to call verifyInput before reading
 * the getters.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.DataWorksPathChoosePanel;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DataWorksTransferPanel extends JPanel {

    /**
     * Default target used when no saved folder applies and after every reset: the business-process
     * folder name followed by a slash.
     */
    private static final String DEFAULT_TARGET_FOLDER =
            BaseSyncService.SyncType.BUSINESS_PROCESS.getFolderName() + "/";

    private static final BaseSyncService.SyncType DEFAULT_SYNCTYPE = BaseSyncService.SyncType.BUSINESS_PROCESS;

    /**
     * Rows of the node-type list shown before it scrolls.
     */
    private static final Integer NODE_TYPE_VISIBLE_COUNT = 4;

    /**
     * Text that a business-process target path must contain. Both the browse dialog's check and
     * verifyInput test for it with a plain substring match.
     */
    private static final String DATA_DEV = "数据开发";

    private JComboBox projectCombo;

    private JTextField selectedNodeTypeField;

    private JScrollPane nodeTypeListPanel;

    private JList nodeTypeList;

    private JLabel targetFolderLabel;

    private JTextField targetFolderField;

    private JButton targetFileButton;

    private JLabel nodeNameLabel;

    private JTextField nodeNameField;

    private JLabel errorMsgLabel;

    /**
     * Node types offered in the list. setNodeType selects all of them at start.
     */
    private List<NodeType> nodeTypes;

    private List<BaseSyncProject> baseSyncProjects;

    /**
     * May be null. Its folder, sync type and file name are reused only when its project id matches
     * the selected project, compared ignoring case.
     */
    private BaseSavedRecord lastSavedRecord;

    private boolean isDownload;

    /**
     * True while the target is a folder. It becomes false only after a file is picked in the
     * browse dialog, and getTargetFolder then strips the file name from the path.
     */
    private boolean isChooseFolder = true;

    /**
     * Sync type of the current target. It comes from the saved record, the default, or the node
     * picked in the browse dialog.
     */
    private BaseSyncService.SyncType syncType;

    /**
     * Set only when a file is picked in the browse dialog, so it stays null until then.
     */
    private NodeType selectedFileNodeType;

    public DataWorksTransferPanel(List<BaseSyncProject> baseSyncProjects, List<NodeType> nodeTypes,
                                  BaseSavedRecord lastSavedRecord, boolean isDownload) {
        super(new BorderLayout());
        this.baseSyncProjects = baseSyncProjects;
        this.nodeTypes = nodeTypes;
        this.lastSavedRecord = lastSavedRecord;
        this.isDownload = isDownload;
        init();
    }

    /**
     * Order matters. Data filling needs the components to exist. Listeners come last so that
     * adding the first combo item and selecting every node type do not fire the reset handlers and
     * wipe the restored folder.
     */
    private void init() {
        initForm();
        initData();
        initActionListener();
    }

    /**
     * Grid rows: 0 is the project, 1 the selected-types text, 2 the type list, 3 the folder field
     * and browse button, 4 the node name. The error label sits in the centre area below them.
     */
    public void initForm() {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        JLabel projectName = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.project"));
        projectCombo = new JComboBox(new DefaultComboBoxModel());
        projectCombo.setEditable(false);
        addItem(topPanel, projectName, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(topPanel, projectCombo, 1, 0, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        JLabel nodeType = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.node.type"));
        selectedNodeTypeField = new JTextField();
        selectedNodeTypeField.setEditable(false);
        nodeTypeList = new JList(new DefaultListModel());
        nodeTypeList.setVisibleRowCount(NODE_TYPE_VISIBLE_COUNT);
        nodeTypeListPanel = new JScrollPane(nodeTypeList);
        // Setting the minimum size to the preferred size stops GridBagLayout from shrinking the
        // list to its minimum when space is short.
        nodeTypeListPanel.setMinimumSize(new Dimension(nodeTypeListPanel.getPreferredSize().width,
                nodeTypeListPanel.getPreferredSize().height));

        addItem(topPanel, nodeType, 0, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(topPanel, selectedNodeTypeField, 1, 1, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addItem(topPanel, nodeTypeListPanel, 1, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        targetFolderLabel = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.target.folder"));
        targetFileButton = new JButton(StudioBundle.msg("odps.integrate.d2.sync.target.browser"));
        // Width is set equal to height, so the browse button is square.
        targetFileButton.setPreferredSize(new Dimension(targetFileButton.getPreferredSize().height,
                targetFileButton.getPreferredSize().height));
        targetFolderField = new JTextField(25);
        targetFolderField.setEditable(false);

        JPanel choosePanel = new JPanel();
        choosePanel.setLayout(new BoxLayout(choosePanel, BoxLayout.X_AXIS));
        choosePanel.add(targetFolderField);
        choosePanel.add(Box.createHorizontalGlue());
        choosePanel.add(targetFileButton);
        JPanel targetChoosePanel = new JPanel();
        targetChoosePanel.setLayout(new BoxLayout(targetChoosePanel, BoxLayout.Y_AXIS));
        targetChoosePanel.add(choosePanel);
        targetChoosePanel.add(Box.createVerticalGlue());

        addItem(topPanel, targetFolderLabel, 0, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        // Weights of 0.99 and 0.01 give nearly all extra width to the field. Its zero right inset
        // and the button's zero left inset keep the two adjacent.
        addItem(topPanel, targetFolderField, 1, 3, 1, 1, GridBagConstraints.WEST, 0.99, 1.0,
                5, 0, GridBagConstraints.HORIZONTAL);
        addItem(topPanel, targetFileButton, 2, 3, 1, 1, GridBagConstraints.EAST, 0.01, 1.0,
                0, 5, GridBagConstraints.HORIZONTAL);

        nodeNameLabel = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.node.name"));
        nodeNameField = new JTextField();
        nodeNameField.setColumns(25);
        addItem(topPanel, nodeNameLabel, 0, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(topPanel, nodeNameField, 1, 4, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        add(topPanel, BorderLayout.NORTH);

        errorMsgLabel = new JLabel();
        // Sizing the empty error label from a one-character sample label keeps a line of height
        // reserved before any message appears.
        JLabel dimension = new JLabel("j");
        errorMsgLabel.setPreferredSize(new Dimension(dimension.getPreferredSize().width,
                dimension.getPreferredSize().height));
        add(errorMsgLabel, BorderLayout.CENTER);
    }

    private void initData() {
        setDataWorksProject();
        setNodeType();
        setTargetFolder();
        setTargetFile();
    }

    private void setDataWorksProject() {
        // The first item added to a DefaultComboBoxModel becomes the selection, so the first
        // project is the default unless the saved project id is found.
        baseSyncProjects.stream().forEach(baseSyncProject -> projectCombo.addItem(baseSyncProject));
        if (lastSavedRecord != null) {
            Optional<BaseSyncProject> lastProject = baseSyncProjects.stream()
                    .filter(baseSyncProject -> baseSyncProject.getProjectId()
                            .equalsIgnoreCase(lastSavedRecord.getBaseProjectID()))
                    .findFirst();
            if (lastProject.isPresent()) {
                projectCombo.setSelectedItem(lastProject.get());
            }
        }
    }

    private void setNodeType() {
        DefaultListModel listModel = (DefaultListModel) nodeTypeList.getModel();
        listModel.clear();
        if (nodeTypes != null) {
            nodeTypes.stream().forEach(nodeType -> listModel.addElement(nodeType));
            // Every node type starts selected, and the text field shows all names joined by
            // commas.
            nodeTypeList.getSelectionModel().addSelectionInterval(0, listModel.getSize() - 1);
            selectedNodeTypeField.setText(
                    nodeTypeListToString(Collections.list(listModel.elements())));
        }
        // For uploads the list is hidden, so the selection stays at all types.
        if (!isDownload) {
            nodeTypeListPanel.setVisible(false);
        }
    }

    private void setTargetFolder() {
        String targetFolder = null;
        // The saved folder and sync type are reused only for the same project. A blank saved
        // folder falls back to the default folder and also resets syncType to the default.
        if (lastSavedRecord != null && ((BaseSyncProject) projectCombo.getSelectedItem()).getProjectId()
                .equalsIgnoreCase(lastSavedRecord.getBaseProjectID())) {
            targetFolder = lastSavedRecord.getTargetFolder();
            syncType = lastSavedRecord.getSyncType();
        }
        if (StringUtil.isBlank(targetFolder)) {
            targetFolder = DEFAULT_TARGET_FOLDER;
            syncType = DEFAULT_SYNCTYPE;
        }
        targetFolderField.setText(targetFolder);
        // For downloads the label says a folder or a file can be the target.
        if (isDownload) {
            targetFolderLabel.setText(StudioBundle.msg("odps.integrate.d2.sync.target.folderOrFile"));
        }
    }

    private void setTargetFile() {
        String nodeName = null;
        if (lastSavedRecord != null && ((BaseSyncProject) projectCombo.getSelectedItem()).getProjectId()
                .equalsIgnoreCase(lastSavedRecord.getBaseProjectID())) {
            nodeName = lastSavedRecord.getTargetFile();
        }
        if (nodeName != null) {
            nodeNameField.setText(nodeName);
        }
        nodeNameField.requestFocus();
        // The node name is hidden for downloads and for uploads with more than one node type.
        // verifyInput checks the name only while it is visible.
        if (isDownload) {
            nodeNameField.setVisible(false);
            nodeNameLabel.setVisible(false);
        } else if (nodeTypes.size() > 1) {
            nodeNameField.setVisible(false);
            nodeNameLabel.setVisible(false);
        }
    }

    private void initActionListener() {
        // A different project invalidates the chosen path, so the target goes back to the default
        // folder.
        projectCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                clearD2FolderAndFile();
            }
        });

        // The selected-types text is rebuilt on each selection event. The target resets only when
        // that text changes. For example, deselecting SHELL from "ODPSQL, SHELL" leaves "ODPSQL"
        // and clears the path.
        nodeTypeList.addListSelectionListener(listSelectedEvent -> {
            String originNodeTypeText = selectedNodeTypeField.getText();
            List<NodeType> selectedNodeTypeList = ((JList) listSelectedEvent.getSource())
                    .getSelectedValuesList();
            String selectedNodeTypeText = nodeTypeListToString(selectedNodeTypeList);
            selectedNodeTypeField.setText(selectedNodeTypeText);
            if (!selectedNodeTypeText.equals(originNodeTypeText)) {
                clearD2FolderAndFile();
            }
        });

        targetFileButton.addActionListener(e -> {
            BaseSyncProject selectProject = getSelectedBaseProject();
            // The chooser receives the current project and the currently selected node types.
            DataWorksPathChoosePanel pathChoosePanel = new DataWorksPathChoosePanel(selectProject, getNodeTypes());
            DialogBuilder dialogBuilder = new DialogBuilder()
                    .title(StudioBundle.msg("odps.integrate.d2.sync.choose.target.title"))
                    .centerPanel(pathChoosePanel);
            dialogBuilder.setOkOperation(() -> {
                // The validator returns a message, and an empty string means pass. Downloads
                // accept any node. Uploads reject a file, and reject a business-process folder
                // whose absolute path lacks DATA_DEV.
                boolean isPass = pathChoosePanel.checkInput(() -> {
                    if (isDownload) {
                        return "";
                    }
                    Object selectedNode = pathChoosePanel.getSelectedNode();
                    if (selectedNode instanceof ChildFile) {
                        return StudioBundle.msg("integration.dataworks.upload.check.filePath.invalid.error");
                    } else if (selectedNode instanceof BaseChildFolder) {
                        BaseSyncService.SyncType syncType
                                = ((BaseChildFolder) selectedNode).getSyncType();
                        if (syncType == BaseSyncService.SyncType.BUSINESS_PROCESS
                                && !(((BaseChildFolder) selectedNode).getAbsolutePath()
                                .contains(DataWorksTransferPanel.DATA_DEV))) {
                            return StudioBundle.msg("integration.dataworks.export.businessProcess.dataDev" +
                                    ".type.missMatch.error");
                        }
                    }
                    return "";
                });
                if (!isPass) {
                    return;
                }
                // The dialog closes only after the check passes, so a rejected choice leaves it
                // open for another pick.
                dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                Object selectedNode = pathChoosePanel.getSelectedNode();
                // Picking a folder stores its path and sync type and empties the name for typing.
                // Picking a file stores the file's full path, prefills its name, looks up its node
                // type by id and sets isChooseFolder to false.
                if (selectedNode instanceof BaseChildFolder) {
                    targetFolderField.setText(((BaseChildFolder) selectedNode).getAbsolutePath());
                    syncType = ((BaseChildFolder) selectedNode).getSyncType();
                    nodeNameField.setText("");
                    nodeNameField.requestFocus();
                    isChooseFolder = true;
                } else if (selectedNode instanceof ChildFile) {
                    targetFolderField.setText(((ChildFile) selectedNode).getAbsolutePath());
                    syncType = ((ChildFile) selectedNode).getSyncType();
                    nodeNameField.setText(((ChildFile) selectedNode).getFileName());
                    selectedFileNodeType = NodeType.getNodeTypeById(((ChildFile) selectedNode).getFileType());
                    isChooseFolder = false;
                }
                // Any error left from an earlier verifyInput is removed once a new target is set.
                clearErrorMsg();
            });
            dialogBuilder.show();
        });

        // Every kind of edit to the node name clears a shown error.
        nodeNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                clearErrorMsg();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                clearErrorMsg();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                clearErrorMsg();
            }
        });
    }

    private void clearErrorMsg() {
        errorMsgLabel.setText("");
    }

    /**
     * Returns the target to its defaults and makes the node name editable again. The project and
     * node-type listeners call this.
     */
    private void clearD2FolderAndFile() {
        syncType = DEFAULT_SYNCTYPE;
        targetFolderField.setText(DEFAULT_TARGET_FOLDER);
        nodeNameField.setText("");
        nodeNameField.setEditable(true);
        errorMsgLabel.setText("");
        isChooseFolder = true;
    }

    /**
     * Joins the enum names with ", ". For example, [ODPSQL, SHELL] gives "ODPSQL, SHELL", and an
     * empty list gives "".
     */
    private String nodeTypeListToString(List<NodeType> nodeTypes) {
        StringBuilder selectedNodeTypesText = new StringBuilder();
        for (int i = 0; i < nodeTypes.size(); i++) {
            if (i == 0) {
                selectedNodeTypesText.append(nodeTypes.get(i).name());
            } else {
                selectedNodeTypesText.append(", ").append(nodeTypes.get(i).name());
            }
        }
        return selectedNodeTypesText.toString();
    }

    /**
     * Reads the list's live selection even when the list is hidden. For uploads that selection is
     * the initial all-selected state.
     */
    public List<NodeType> getNodeTypes() {
        return nodeTypeList.getSelectedValuesList();
    }

    /**
     * Uses weights of 100 and left and right insets of 5. Both overloads use top and bottom insets
     * of 5.
     */
    private void addItem(JPanel p, JComponent c, int x, int y, int width, int height, int align, int fill) {
        addItem(p, c, x, y, width, height, align, 100, 100, 5, 5, fill);
    }

    private void addItem(JPanel p, JComponent c, int x, int y, int width, int height, int align, double weightx,
                         double weighty, int leftInset, int rightInset, int fill) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = x;
        gc.gridy = y;

        gc.gridwidth = width;
        gc.gridheight = height;

        gc.weightx = weightx;
        gc.weighty = weighty;
        gc.insets = new Insets(5, leftInset, 5, rightInset);

        gc.anchor = align;
        gc.fill = fill;

        p.add(c, gc);
    }


    /**
     * Downloads always pass. The checks run in order and each failure overwrites msg, so only the
     * last failing check is shown. A business-process target must contain DATA_DEV. Other sync
     * types are checked only when exactly one node type is selected: TEMP_QUERY allows ODPSQL or
     * SHELL, and MANUAL_TASKS allows only ODPSQL. On failure the message is shown as wrapped HTML
     * and false is returned.
     */
    public boolean verifyInput() {
        if (isDownload) {
            return true;
        }
        String msg = "";
        if (nodeNameField.isVisible() && StringUtil.isBlank(nodeNameField.getText())) {
            msg = StudioBundle.msg("odps.integrate.d2.sync.validate.node.name");
            nodeNameField.requestFocus();
        }
        if (syncType == BaseSyncService.SyncType.BUSINESS_PROCESS) {
            if (!(targetFolderField.getText().contains(DataWorksTransferPanel.DATA_DEV))) {
                msg = StudioBundle.msg("integration.dataworks.export.businessProcess.dataDev.type.missMatch.error");
                targetFolderField.requestFocus();
            }
        } else {
            if (getNodeTypes().size() == 1) {
                NodeType nodeType = getNodeTypes().get(0);
                if (syncType == BaseSyncService.SyncType.TEMP_QUERY) {
                    if (nodeType != NodeType.ODPSQL && nodeType != NodeType.SHELL) {
                        msg = StudioBundle.msg("odps.integrate.d2.sync.validate.temporary.nodeType.error.msg",
                                NodeType.ODPSQL, NodeType.SHELL);
                        targetFolderField.requestFocus();
                    }
                } else if (syncType == BaseSyncService.SyncType.MANUAL_TASKS) {
                    if (nodeType != NodeType.ODPSQL) {
                        msg = StudioBundle.msg("odps.integrate.d2.sync.validate.manualTask.nodeType.error.msg",
                                NodeType.ODPSQL);
                        targetFolderField.requestFocus();
                    }
                }
            }
        }
        if (StringUtil.isNotBlank(msg)) {
            errorMsgLabel.setText(StringUtil.wrapErrorHtml(msg));
            return false;
        }
        return true;
    }

    public BaseSyncProject getSelectedBaseProject() {
        return (BaseSyncProject) projectCombo.getSelectedItem();
    }

    /**
     * For a chosen file, the folder is the path text up to the last occurrence of the node name.
     * For example, path "A/B/job1" with name "job1" gives "A/B/". If the name no longer occurs in
     * the path, for instance after the name was edited, a warning is logged and null is returned.
     */
    public String getTargetFolder() {
        String targetFolder = targetFolderField.getText();
        if (!isChooseFolder()) {
            int index = targetFolder.lastIndexOf(getTargetFileName());
            if (index < 0) {
                StudioManager
                        .getInstance()
                        .getStudioLogger()
                        .warn(DataWorksTransferPanel.class,
                                StudioBundle.msg("odps.integrate.d2.sync.error.target.folder.non.exists",
                                        getTargetFileName(), targetFolder));
                return null;
            }
            targetFolder = targetFolder.substring(0, index);
        }
        return targetFolder;
    }

    public String getTargetFileName() {
        return nodeNameField.getText();
    }

    /**
     * Meaningful only when isChooseFolder is false, and null before any file is picked.
     */
    public NodeType getSelectedFileNodeType() {
        return selectedFileNodeType;
    }

    public BaseSyncService.SyncType getSyncType() {
        return this.syncType;
    }

    public boolean isChooseFolder() {
        return this.isChooseFolder;
    }
}
