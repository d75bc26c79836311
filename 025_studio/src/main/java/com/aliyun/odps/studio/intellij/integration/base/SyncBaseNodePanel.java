/*
 * Builds a Swing form for choosing a remote sync project, one or more node types, a target folder
 * or file and a node name, and checks that input before a sync. The constructor lays out the
 * widgets, starts an asynchronous project fetch that fills the combo box and restores the last
 * saved choice, and then attaches listeners. The fields `syncType` and `isChooseFolder` are shared
 * state: the browse dialog and the restore callbacks set them, and a change of project or node
 * types resets them to a work-flow folder. Callers are expected to call `verifyInput` and then
 * read the getters, where `getTargetFolder` strips the file name when a file rather than a folder
 * was chosen.
 */
package com.aliyun.odps.studio.intellij.integration.base;

import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.TargetPathChoosePanel;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.intellij.openapi.ui.DialogBuilder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;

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

import org.apache.commons.lang.StringUtils;

public class SyncBaseNodePanel extends JPanel {

    // 同步project控件
    private JLabel projectName;
    /**
     * Holds `BaseSyncProject` items added by the asynchronous fetch; selecting an item clears the
     * target folder and node name through the item listener.
     */
    private JComboBox projectCombo;

    // 类型控件
    private JLabel nodeType;
    /**
     * Read-only field that shows the selected node types as comma-separated names; the list below
     * it is shown only when syncing from base.
     */
    private JTextField selectedNodeTypeField;
    private JList nodeTypeList;

    // 同步目标文件路径控件
    private JLabel targetFolderLabel;
    private JTextField targetFolderField;
    private JButton targetFileButton;

    // 同步文件名称控件
    private JLabel nodeName;
    private JTextField nodeNameField;

    private JLabel errorMsgLabel;

    /**
     * Node type given by the caller; null preselects every type. Restoring the saved folder only
     * happens when this equals the saved record's type.
     */
    private NodeType type;
    private OdpsAkAccount akAccount;

    /**
     * Cached enum values; the list model follows this order, and the select-all range 0..length-1
     * depends on it.
     */
    private static final NodeType[] Node_Type_LIST = NodeType.values();
    /**
     * Default target path: the work-flow folder name followed by "/", restored whenever the
     * project or the type selection changes.
     */
    private static final String DEFAULT_TARGET_FOLDER =
            (BaseSyncService.SyncType.WORK_FLOW.getFolderName() + "/");

    private boolean isSyncFromBase;
    /**
     * True while `targetFolderField` holds a folder path; false while it holds a folder path with
     * the node file name appended, which `getTargetFolder` then cuts off.
     */
    private boolean isChooseFolder = true; //默认路径实为folder
    private static final Integer NODE_TYPE_VISIBLE_COUNT = 3;
    /**
     * Starts as WORK_FLOW. It is overwritten by the browse dialog or the saved record, and it is
     * reset by `clearD2FolderAndFile`.
     */
    private BaseSyncService.SyncType syncType = BaseSyncService.SyncType.WORK_FLOW;

    /**
     * The call order matters. `initForm` must create the widgets before the fetch callback fills
     * `projectCombo`, and listeners are attached last so that the initial type selection does not
     * trigger a clear.
     */
    public SyncBaseNodePanel(@NotNull OdpsAkAccount akAccount, NodeType type, BaseSavedRecord lastSavedRecord, boolean isSyncFromBase) {
        super(new BorderLayout());

        this.akAccount = akAccount;
        this.type = type;
        this.isSyncFromBase = isSyncFromBase;

        initForm();
        resetSyncedBaseNode(lastSavedRecord);
        initActionListener();
    }

    /**
     * Lays the grid out row by row: project (0), type field (1), type list (2), target path with
     * browse button (3) and node name (4). The error label fills the centre below the grid.
     */
    public void initForm() {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());

        projectName = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.project"));
        projectCombo = new JComboBox(new DefaultComboBoxModel());
        projectCombo.setEditable(false);

        addItem(topPanel, projectName, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(topPanel, projectCombo, 1, 0, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // 构建类型的输入框
        nodeType = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.node.type"));
        selectedNodeTypeField = new JTextField();
        selectedNodeTypeField.setEditable(false);
        DefaultListModel listModel = new DefaultListModel();
        for (NodeType nodeType : Node_Type_LIST) {
            listModel.addElement(nodeType);
        }
        nodeTypeList = new JList(listModel);
        nodeTypeList.setVisibleRowCount(NODE_TYPE_VISIBLE_COUNT);
        JScrollPane nodeTypeListPanel = new JScrollPane(nodeTypeList);
        nodeTypeListPanel.setVisible(false);
        // The minimum size is pinned to the preferred size so the grid layout does not collapse
        // the three-row scroll pane.
        nodeTypeListPanel.setMinimumSize(new Dimension(nodeTypeListPanel.getPreferredSize().width, nodeTypeListPanel.getPreferredSize().height));
        // 未指定类型时，选择所有类型
        resetNodeType(type);

        addItem(topPanel, nodeType, 0, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(topPanel, selectedNodeTypeField, 1, 1, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addItem(topPanel, nodeTypeListPanel, 1, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // 构建目录的输入框
        targetFolderLabel = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.target.folderOrFile"));
        targetFileButton = new JButton(StudioBundle.msg("odps.integrate.d2.sync.target.browser"));
        // Uses the button's preferred height for both width and height, which makes the button
        // square.
        targetFileButton.setPreferredSize(new Dimension(targetFileButton.getPreferredSize().height,
                targetFileButton.getPreferredSize().height));
        targetFolderField = new JTextField(25);
        targetFolderField.setEditable(false);
        targetFolderField.setText(DEFAULT_TARGET_FOLDER);

        JPanel choosePanel = new JPanel();
        choosePanel.setLayout(new BoxLayout(choosePanel, BoxLayout.X_AXIS));
        choosePanel.add(targetFolderField);
        choosePanel.add(Box.createHorizontalGlue());
        choosePanel.add(targetFileButton);

        JPanel targetChoosePanel = new JPanel();
        targetChoosePanel.setLayout(new BoxLayout(targetChoosePanel, BoxLayout.Y_AXIS));
        targetChoosePanel.add(choosePanel);
        targetChoosePanel.add(Box.createVerticalGlue());

        addItem(topPanel, targetFolderLabel, 0, 3, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE);
        // Weights of 0.99 against 0.01 give almost all extra width to the path field and keep the
        // browse button narrow.
        addItem(topPanel, targetFolderField, 1, 3, 1, 1,
                GridBagConstraints.WEST, 0.99, 1, 5, 0, GridBagConstraints.HORIZONTAL);
        addItem(topPanel, targetFileButton, 2, 3, 1, 1,
                GridBagConstraints.EAST, 0.01, 1, 0, 5, GridBagConstraints.HORIZONTAL);

        // 节点名字输入框
        nodeName = new JLabel(StudioBundle.msg("odps.integrate.d2.sync.node.name"));
        nodeNameField = new JTextField();
        nodeNameField.setColumns(25);

        addItem(topPanel, nodeName, 0, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(topPanel, nodeNameField, 1, 4, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        add(topPanel, BorderLayout.NORTH);

        // 构造用于显示错误信息的文本标签
        errorMsgLabel = new JLabel();
        // A one-letter label is used only to measure a single text line, so the error area keeps
        // that height even while it is empty.
        JLabel dimension = new JLabel("j");
        errorMsgLabel.setPreferredSize(
                new Dimension(dimension.getPreferredSize().width, dimension.getPreferredSize().height));
        add(errorMsgLabel, BorderLayout.CENTER);

        // When syncing from base, the node name is hidden and the type list is shown so that
        // several types can be picked.
        if (isSyncFromBase) {
            nodeName.setVisible(false);
            nodeNameField.setVisible(false);
            nodeTypeListPanel.setVisible(true);
        }
    }

    /**
     * Fetches projects asynchronously and fills the combo on the event thread. A saved record is
     * restored only when one exists and the panel is not syncing from base. The project is matched
     * by project id, and its folder is restored only when the panel's type equals the saved type.
     * Adding or selecting a project fires the item listener's clear first, and the remote
     * existence checks then set the folder later.
     */
    private void resetSyncedBaseNode(BaseSavedRecord lastSavedRecord) {
        asyncGetBaseProjectsByApi(akAccount, baseSyncProjects -> {
            EventQueue.invokeLater(() -> {
                for (BaseSyncProject baseSyncProject : baseSyncProjects) {
                    // 填充DataWorks project列表
                    projectCombo.addItem(baseSyncProject);
                    // 如果上一次保存数据对应的project存在，则优先选择该project（用projectId判断）
                    if (lastSavedRecord != null && !isSyncFromBase) {
                        if (baseSyncProject.getProjectId().equals(lastSavedRecord.getBaseProjectID())) {
                            projectCombo.setSelectedItem(baseSyncProject);
                            // For example, a null panel type with a saved type of ODPSQL differs,
                            // so the project stays selected but no type or folder is restored.
                            if (type != lastSavedRecord.getNodeType()) {
                                continue;
                            }
                            // 如果上一次的同步节点信息对应的类型存在，则回选节点类型和目标文件目录
                            for (NodeType nodeType : Node_Type_LIST) {
                                // Types are matched by id, and a saved record with no type
                                // restores nothing beyond the project.
                                if (lastSavedRecord.getNodeType() != null && nodeType.getId().equals(lastSavedRecord.getNodeType().getId())) {
                                    resetNodeType(nodeType);
                                    if (lastSavedRecord.getSyncType() != null) {
                                        syncType = lastSavedRecord.getSyncType();
                                    }
                                    resetBaseFolderAndNode(baseSyncProject, lastSavedRecord.getTargetFolder(), lastSavedRecord.getTargetFile(),
                                            syncType, type);
                                }
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * A non-null type selects that single entry and scrolls to it. Null selects every entry and
     * lists all names in the field.
     */
    private void resetNodeType(NodeType targetNodeType) {
        // 不存在特定类型时，默认选择所有类型
        if (targetNodeType != null) {
            nodeTypeList.setSelectedValue(targetNodeType, true);
            selectedNodeTypeField.setText(targetNodeType.name());
        } else {
            nodeTypeList.getSelectionModel().addSelectionInterval(0, Node_Type_LIST.length - 1);
            selectedNodeTypeField.setText(nodeTypeListToString(Arrays.asList(Node_Type_LIST)));
        }
    }

    /**
     * Applies the saved path only after a remote existence check, and only when that check returns
     * true; otherwise the field keeps its current text. With no file name, the folder is checked
     * and shown, and focus moves to the name field. With a file name, for example folder "a/" and
     * file "n", the field shows "a/n" and the name is locked.
     */
    private void resetBaseFolderAndNode(BaseSyncProject baseSyncProject, String fileFolder, String fileName, BaseSyncService.SyncType syncType, NodeType type) {
        if (fileFolder != null) {
            // 查询最终路径是否为Node
            if (fileName == null) {
                RemoteProxy.checkBaseFolderExists(baseSyncProject, fileFolder, syncType, exists -> {
                    if (exists) {
                        EventQueue.invokeLater(() -> {
                            targetFolderField.setText(fileFolder);
                            nodeNameField.requestFocus();
                        });
                    }
                });
            } else {
                RemoteProxy.checkBaseNodeExists(baseSyncProject, fileFolder, fileName, syncType, type, exists -> {
                    if (exists) {
                        EventQueue.invokeLater(() -> {
                            targetFolderField.setText(fileFolder + fileName);
                            nodeNameField.setText(fileName);
                            nodeNameField.setEditable(false);
                            isChooseFolder = false;
                        });
                    }
                });
            }
        }
    }

    private void initActionListener() {
        // 监听DataWorks Project是否被改变
        projectCombo.addItemListener(event -> {
            // Reacts only to SELECTED, so the DESELECTED event of the previous item does not clear
            // the fields a second time.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                clearD2FolderAndFile();
            }
        });

        // 监听NodeType选中的状态
        nodeTypeList.addListSelectionListener(listSelectedEvent -> {
            // The old field text is compared with the new one so that a selection event that
            // leaves the same set of types does not clear the target.
            String originNodeTypeText = selectedNodeTypeField.getText();
            List<NodeType> selectedNodeTypeList = ((JList) listSelectedEvent.getSource()).getSelectedValuesList();
            String selectedNodeTypeText = nodeTypeListToString(selectedNodeTypeList);
            selectedNodeTypeField.setText(selectedNodeTypeText);
            if (!selectedNodeTypeText.equals(originNodeTypeText)) {
                clearD2FolderAndFile();
            }
        });

        // 选择对应DataWorks Work FileName
        targetFileButton.addActionListener(e -> {
            BaseSyncProject selectProject = getSelectedBaseProject();
            // A missing account, project or node type shows the error in the label and stops
            // before the chooser dialog opens.
            if (!validateBaseProject(akAccount, selectProject)) {
                return;
            }
            TargetPathChoosePanel pathChoosePanel = new TargetPathChoosePanel(selectProject, getNodeTypes());
            DialogBuilder dialogBuilder = new DialogBuilder()
                    .title(StudioBundle.msg("odps.integrate.d2.sync.choose.target.title"))
                    .centerPanel(pathChoosePanel);
            // `showAndGet` is true only when the dialog is confirmed. A chosen folder leaves the
            // name editable and empty, while a chosen file fixes the name to that file's name.
            if (dialogBuilder.showAndGet()) {
                Object selectedNode = pathChoosePanel.getSelectedNode();
                if (selectedNode instanceof BaseChildFolder) {
                    targetFolderField.setText(((BaseChildFolder) selectedNode).getAbsolutePath());
                    syncType = ((BaseChildFolder) selectedNode).getSyncType();
                    nodeNameField.setEditable(true);
                    nodeNameField.setText("");
                    nodeNameField.requestFocus();
                    isChooseFolder = true;
                } else if (selectedNode instanceof ChildFile) {
                    targetFolderField.setText(((ChildFile) selectedNode).getAbsolutePath());
                    syncType = ((ChildFile) selectedNode).getSyncType();
                    nodeNameField.setText(((ChildFile) selectedNode).getFileName());
                    nodeNameField.setEditable(false);
                    isChooseFolder = false;
                }
            }
        });

        // 清除错误信息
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

            private void clearErrorMsg() {
                SyncBaseNodePanel.this.errorMsgLabel.setText("");
            }
        });
    }

    /**
     * Returns the target section to its default state: the work-flow folder, an empty editable
     * name, no error and folder mode.
     */
    private void clearD2FolderAndFile() {
        targetFolderField.setText(DEFAULT_TARGET_FOLDER);
        syncType = BaseSyncService.SyncType.WORK_FLOW;
        nodeNameField.setText("");
        nodeNameField.setEditable(true);
        errorMsgLabel.setText("");
        isChooseFolder = true;
    }

    /**
     * Joins the type names with ", ", so [ODPSQL, SHELL] gives "ODPSQL, SHELL" and an empty list
     * gives "".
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

    public List<NodeType> getNodeTypes() {
        return nodeTypeList.getSelectedValuesList();
    }

    /**
     * Passes the fetched list straight to the handler, whose caller then posts to the event
     * thread. On error it logs a warning and shows a red message naming the account on the event
     * thread.
     */
    private void asyncGetBaseProjectsByApi(OdpsAkAccount baseAccount, RemoteProxy.AsyncFunctionHandler<List<BaseSyncProject>> finishHandler) {
        RemoteProxy.fetchBaseProjects(baseAccount, new AsyncFinishListener<List<BaseSyncProject>>() {
            @Override
            public void taskFinished(List<BaseSyncProject> result) {
                finishHandler.doProcess(result);
            }

            public void taskError(Exception e) {
                StudioManager.getInstance().getStudioLogger().warn(SyncBaseNodePanel.class,
                        "List account [" + baseAccount.getName() + "] 's d2 project failed", e);
                EventQueue.invokeLater(() -> {
                    String msg = StudioBundle.msg("odps.integrate.d2.sync.list.project.error",
                            baseAccount.getName(), e.getMessage());
                    SyncBaseNodePanel.this.errorMsgLabel
                            .setText("<html><font color=\"red\">" + msg + "</font></html>");
                });
            }
        });
    }

    /**
     * Uses defaults of 100 for both weights and 5 for the left and right insets.
     */
    private void addItem(JPanel p, JComponent c, int x, int y,
                         int width, int height, int align, int fill) {
        addItem(p, c, x, y, width, height, align, 100, 100, 5, 5, fill);
    }

    private void addItem(JPanel p, JComponent c, int x, int y, int width, int height,
                         int align, double weightx, double weighty, int leftInset, int rightInset, int fill) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = x;
        gc.gridy = y;
        gc.gridwidth = width;
        gc.gridheight = height;
        gc.weightx = weightx;
        gc.weighty = weighty;
        // Top and bottom insets are always 5; only the left and right insets vary.
        gc.insets = new Insets(5, leftInset, 5, rightInset);
        gc.anchor = align;
        gc.fill = fill;
        p.add(c, gc);
    }

    /**
     * Checks run in a fixed order. A project, account or type failure returns at once. A blank
     * folder (including a null from `getTargetFolder`) or a blank name sets a message. The
     * node-type rule for the sync type runs afterwards and replaces that message when it also
     * fails.
     */
    public boolean verifyInput() {
        String msg = "";
        if (!validateBaseProject(akAccount, getSelectedBaseProject())) {
            return false;
        }

        if (StringUtils.isBlank(getTargetFolder())) {
            msg = StudioBundle.msg("odps.integrate.d2.sync.validate.target.folder");
            targetFolderField.requestFocus();
        } else if (!isSyncFromBase && StringUtils.isBlank(nodeNameField.getText())) {
            msg = StudioBundle.msg("odps.integrate.d2.sync.validate.node.name");
            nodeNameField.requestFocus();
        }

        if (!isSyncFromBase) {
            // Only the first selected type is checked. The list is never empty here, because
            // `validateBaseProject` has already rejected an empty selection.
            NodeType nodeType = getNodeTypes().iterator().next();
            // 临时查询目录仅支持ODPSQL和SHELL类型，手动任务目录仅支持ODPSQL类型
            if (syncType == BaseSyncService.SyncType.TEMP_QUERY) {
                if (nodeType != NodeType.ODPSQL && nodeType != NodeType.SHELL) {
                    msg = StudioBundle.msg("odps.integrate.d2.sync.validate.temporary.nodeType.error.msg",
                            NodeType.ODPSQL, NodeType.SHELL);
                }
            } else if (syncType == BaseSyncService.SyncType.MANUAL_TASKS) {
                if (nodeType != NodeType.ODPSQL) {
                    msg = StudioBundle.msg("odps.integrate.d2.sync.validate.manualTask.nodeType.error.msg",
                            NodeType.ODPSQL);
                }
            }
        }

        if (StringUtils.isNotEmpty(msg)) {
            errorMsgLabel.setText("<html><font color=\"red\">" + msg + "</font></html>");
            return false;
        }
        return true;
    }

    /**
     * Returns on the first failure in this order: account, project, then node types. The message
     * is shown in red, and focus moves to the widget at fault.
     */
    private boolean validateBaseProject(OdpsAkAccount account, BaseSyncProject baseProject) {
        String errorMsg = "";
        if (account == null) {
            errorMsg = StudioBundle.msg("odps.integrate.d2.sync.validate.ak.account");
        } else if (baseProject == null) {
            errorMsg = StudioBundle.msg("odps.integrate.d2.sync.validate.project");
            projectCombo.requestFocus();
        } else if (CollectionsUtil.isEmpty(getNodeTypes())) {
            errorMsg = StudioBundle.msg("odps.integrate.d2.sync.validate.node.type");
            nodeTypeList.requestFocus();
            selectedNodeTypeField.requestFocus();
        }

        if (StringUtils.isNotBlank(errorMsg)) {
            errorMsgLabel.setText("<html><font color=\"red\">" + errorMsg + "</font></html>");
            return false;
        }
        return true;
    }

    public BaseSyncProject getSelectedBaseProject() {
        return (BaseSyncProject) projectCombo.getSelectedItem();
    }

    /**
     * In file mode the field holds folder and file name together, so the path is cut at the last
     * occurrence of the node name; "flow/a/job" with name "job" gives "flow/a/". If the name is
     * not found, a warning is logged and null is returned.
     */
    public String getTargetFolder() {
        String targetFolder = targetFolderField.getText();

        if (!isChooseFolder()) {
            // 选择的是文件路径，需要裁切
            int index = targetFolder.lastIndexOf(getTargetFileName());
            if (index < 0) {
                StudioManager.getInstance().getStudioLogger().warn(SyncBaseNodePanel.class,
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

    public BaseSyncService.SyncType getSyncType() {
        return syncType;
    }

    /**
     * True means the user chose a folder, or the default folder is in use; false means an existing
     * node file was chosen.
     */
    public boolean isChooseFolder() {
        return isChooseFolder;
    }
}
