/*
 * Holds one closable tab per opened task, each a FuxiTaskPane, and keeps openedTabMap keyed by
 * task name so opening a task that is already open only selects its tab. A right-click on the tab
 * strip offers a menu that removes every tab at once. updateData pushes fresh task data into each
 * open pane by name, and tabComponentClosed keeps the map in step when a tab's close button is
 * used. The map stays null until the first tab is added and becomes null again after the tabs are
 * cleared.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import static com.aliyun.odps.studio.component.util.StudioBundle.msg;

import com.aliyun.odps.studio.component.ui.ButtonTabComponent;
import com.aliyun.odps.studio.component.ui.action.TabCloseAction;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.FuxiTask;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FuxiTaskSectionPanel extends JPanel implements TabCloseAction {

    private InstanceActionListener actionListener;
    private String jobRunMode;
    private JTabbedPane tabbedPane = new JTabbedPane();
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem removeAllTab =
            new JMenuItem(msg("jobExplorerView.table.fuxitab.removeAll"));
    private Map<String, FuxiTaskPane> openedTabMap;

    public FuxiTaskSectionPanel(InstanceActionListener actionListener, String jobRunMode) {
        this.actionListener = actionListener;
        this.jobRunMode = jobRunMode;
        this.setBorder(new EmptyBorder(0, 0, 0, 0));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(this.tabbedPane);

        initActionListener();
    }

    /**
     * The menu opens only for a right-click on the tab strip itself while at least one tab exists.
     */
    public void initActionListener() {
        popupMenu.add(removeAllTab);
        removeAllTab.addActionListener(e -> clearTabbedPanel());
        tabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e) &&
                        e.getSource() instanceof JTabbedPane &&
                        tabbedPane.getTabCount() > 0) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    public FuxiTaskPane addFuxiTaskTab(FuxiTask fuxiTask) {
        String taskName = fuxiTask.getName();
        // A missing map means no tab is open, so there is nothing to look up.
        if (null == openedTabMap) {
            openedTabMap = new HashMap<>();
        } else if (openedTabMap.containsKey(taskName)) {
            FuxiTaskPane taskPane = openedTabMap.get(taskName);
            tabbedPane.setSelectedComponent(taskPane);
            return taskPane;
        }

        FuxiTaskPane fuxiTaskTabPane =
                new FuxiTaskPane(actionListener, fuxiTask, jobRunMode);
        tabbedPane.addTab(taskName, fuxiTaskTabPane);
        openedTabMap.put(taskName, fuxiTaskTabPane);
        // The close-button component calls back into this panel as its TabCloseAction, which keeps
        // the map in step.
        tabbedPane.setTabComponentAt(
                tabbedPane.getTabCount() - 1, new ButtonTabComponent(this.tabbedPane, this));
        tabbedPane.setSelectedComponent(fuxiTaskTabPane);
        return fuxiTaskTabPane;
    }

    /**
     * Setting the map to null makes lookups return null and updates do nothing until a tab is
     * added again.
     */
    public void clearTabbedPanel() {
        this.tabbedPane.removeAll();
        openedTabMap = null;
    }

    public void updateData(List<FuxiTask> specifics) {
        // Does nothing for a null or empty list or when no tab is open.
        if (!CollectionsUtil.isNotEmpty(specifics) || openedTabMap == null) {
            return;
        }
        for (Map.Entry<String, FuxiTaskPane> entry : openedTabMap.entrySet()) {
            // Tasks are matched by the name used as the tab key; open tabs without a match in the
            // list keep their old data.
            FuxiTask fuxiTask = InstanceUtil.getFuxiTaskFromList(specifics, entry.getKey());
            if (null != fuxiTask) {
                FuxiTaskPane taskPane = entry.getValue();
                taskPane.updateData(fuxiTask);
            }
        }
    }

    /**
     * Also selects the found tab, so callers get both the pane and its tab brought to the front.
     */
    public FuxiTaskPane findTaskPaneByName(String taskName) {
        if (null == openedTabMap) {
            return null;
        } else {
            FuxiTaskPane taskPane = openedTabMap.get(taskName);
            if (null != taskPane) {
                tabbedPane.setSelectedComponent(taskPane);
            }
            return taskPane;
        }
    }

    @Override
    public void tabComponentClosed(String tabName, Component component) {
        // Drops the closed pane so a later add for that name builds a new pane instead of
        // selecting a removed one.
        openedTabMap.remove(tabName);
    }
}
