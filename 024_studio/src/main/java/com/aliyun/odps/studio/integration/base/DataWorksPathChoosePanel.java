/*
 * Builds a chooser for a sync destination. A split pane shows the sync types in a list on the left
 * and a DataWorksTreePanel on the right, with an error label underneath. Choosing a type clears
 * the error and reloads the tree for that type. The tree reports failures back through this
 * panel's handleError, and getSelectedNode passes the tree's current choice to the caller. The
 * constructor selects the first type itself, so the tree loads without any user action.
 */
package com.aliyun.odps.studio.integration.base;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ErrorMsgHandler;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DataWorksPathChoosePanel extends JPanel implements ErrorMsgHandler {
    private JLabel errorMsgLabel;
    private JList<BaseSyncService.SyncType> syncTypeList;
    private DataWorksTreePanel dataWorksTreePanel;
    private BaseSyncProject baseProject;
    private List<NodeType> nodeTypes;
    /**
     * Fixed label the renderer shows for WORK_FLOW in place of its folder name.
     */
    private static final String OLD_WORK_FLOW = "旧版工作流";

    public DataWorksPathChoosePanel(BaseSyncProject baseProject, List<NodeType> nodeTypes) {
        setLayout(new BorderLayout());
        this.baseProject = baseProject;
        this.nodeTypes = nodeTypes;
        // initForm must run before addListener, because the listener uses syncTypeList and
        // dataWorksTreePanel, which initForm creates.
        initForm();
        addListener();
        // Runs after the listener is attached, so selecting index 0 fires it and replaces the
        // tree's placeholder model with the first sync type's folders.
        syncTypeList.setSelectedIndex(0);
    }

    private void initForm() {
        StudioUI.SplitPane mySplitter = StudioUIManager.getInstance()
                .getUI()
                .createOnePixelSplitter(StudioUI.Orientation.HORIZONTAL, 0.2f);
        mySplitter.getComponent().setBorder(BorderFactory.createEmptyBorder());
        syncTypeList = createSyncTypeList();
        mySplitter.setFirstComponent(syncTypeList);
        dataWorksTreePanel = new DataWorksTreePanel(this.baseProject, this.nodeTypes, this);
        mySplitter.setSecondComponent(dataWorksTreePanel);
        add(mySplitter.getComponent(), BorderLayout.CENTER);
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
        errorMsgLabel = new JLabel();
        footerPanel.add(errorMsgLabel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }


    /**
     * The list holds every SyncType value in declaration order. Its width is pinned to 100 pixels
     * while keeping the list's own preferred height.
     */
    private JList createSyncTypeList(){
        JList<BaseSyncService.SyncType> jList =new JList<BaseSyncService.SyncType>(BaseSyncService.SyncType.values());
        jList.setCellRenderer(new SyncTypeListCellRenderer());
        jList.setPreferredSize(new Dimension(100,jList.getPreferredSize().height));
        return jList;
    }

    private void addListener() {
        syncTypeList.addListSelectionListener(e -> {
            // Ignores intermediate events during a drag so the tree reloads once per final
            // selection.
            if(!e.getValueIsAdjusting()) {
                errorMsgLabel.setText("");
                dataWorksTreePanel.updateTree(syncTypeList.getSelectedValue());
            }
        });
    }

    public Object getSelectedNode() {
        return dataWorksTreePanel.getSelectedNode();
    }

    /**
     * A null handler passes. A handler that returns non-blank text fails: the text is shown as an
     * error and false is returned. Blank or null text passes.
     */
    public boolean checkInput(CheckHandler handler) {
        if (handler == null) {
            return true;
        }
        String result = handler.getResult();
        if (StringUtil.isNotBlank(result)) {
            handleError(result);
            return false;
        }
        return true;
    }

    @Override
    public void handleError(String message) {
        // Swing components must be changed on the event dispatch thread. Callers such as
        // asynchronous remote callbacks may be on another thread, so the update is queued there
        // instead.
        if(SwingUtilities.isEventDispatchThread()) {
            errorMsgLabel.setText(StringUtil.wrapErrorHtml(message));
        } else {
            SwingUtilities.invokeLater(() -> {
                errorMsgLabel.setText(StringUtil.wrapErrorHtml(message));
            });
        }
    }

    /**
     * Supplies a validation message for checkInput: blank means valid, anything else is the error
     * text to show.
     */
    public interface CheckHandler {
        String getResult();
    }

    /**
     * Shows each SyncType in bold with its icon. Cells that are not SyncType values keep the
     * default rendering.
     */
    class SyncTypeListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<? extends Object> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof BaseSyncService.SyncType) {
                String title = ((BaseSyncService.SyncType)value).getFolderName();
                if (value == BaseSyncService.SyncType.WORK_FLOW) {
                    title = OLD_WORK_FLOW;
                }
                setIcon(((BaseSyncService.SyncType) value).getIcon());
                setText("<html><b>" + title + "</b></html>");

                // Adds 4 pixels to the cell height for spacing. Minimum, preferred and maximum are
                // all set so a layout cannot shrink or stretch the cell.
                setMinimumSize(new Dimension(getPreferredSize().width, getPreferredSize().height + 4));
                setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + 4));
                setMaximumSize(new Dimension(getPreferredSize().width, getPreferredSize().height + 4));
            }
            return this;
        }
    }
}
