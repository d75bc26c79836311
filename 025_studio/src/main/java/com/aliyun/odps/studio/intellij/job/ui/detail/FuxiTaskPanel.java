/*
 * Shows one closable tab per task in a tabbed pane, keyed by the tab's short name, and keeps those
 * tabs in step with fresh task data. addFuxiTaskTab opens a tab or reselects an open one,
 * findTaskPaneByName reselects one, updateData pushes new data into open tabs, and
 * clearTabbedPanel or a tab's close button drops tabs. The map opendTabMap mirrors the open tabs:
 * addFuxiTaskTab creates it lazily and clearTabbedPanel sets it back to null. The instance status,
 * set in the constructor and again by updateData, decides whether a task is offered debugging.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.aliyun.odps.studio.component.ui.ButtonTabComponent;
import com.aliyun.odps.studio.component.ui.TabCloseAction;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.FuxiTaskTabData;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FuxiTaskPanel extends JPanel implements TabCloseAction {
    private InstanceActionListener actionListener;
    private JTabbedPane tabbedPane = new JTabbedPane();
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem removeAllTab = new JMenuItem(StudioBundle.msg("jobExplorerView.table.fuxitab.removeAll"));
    private String instanceStatus;
    /**
     * Open tab panes keyed by tab title; null until the first addFuxiTaskTab and again after
     * clearTabbedPanel, so readers check for null.
     */
    private Map<String, FuxiTaskPane> opendTabMap;

    public FuxiTaskPanel(InstanceActionListener actionListener, String status) {
        this.actionListener = actionListener;
        instanceStatus = status;
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(tabbedPane);
        initActionListener();
    }

    /**
     * Wires the remove-all popup item to clearTabbedPanel and shows that popup on a right-click in
     * the tab strip, but only while at least one tab exists.
     */
    public void initActionListener() {
        popupMenu.add(removeAllTab);

        removeAllTab.addActionListener(
                e -> {
                    clearTabbedPanel();
                }
        );

        tabbedPane.addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            if (SwingUtilities.isRightMouseButton(e) &&
                                                    e.getSource() instanceof JTabbedPane &&
                                                    tabbedPane.getTabCount() > 0) {
                                                popupMenu.show(e.getComponent(), e.getX(), e.getY());
                                            }
                                        }
                                    }
        );
    }

    /**
     * Reuses and selects an open pane for shortName whatever taskTabData holds; otherwise builds
     * and selects a new tab, or returns null when taskTabData is null. A map created just now
     * skips the lookup because it is empty.
     */
    public FuxiTaskPane addFuxiTaskTab(String shortName, boolean showDebug, FuxiTaskTabData taskTabData, String runMode) {
        if (opendTabMap == null) {
            opendTabMap = new HashMap<>();
        } else if (opendTabMap.containsKey(shortName)) {
            FuxiTaskPane taskPane = opendTabMap.get(shortName);
            tabbedPane.setSelectedComponent(taskPane);
            return taskPane;
        }
        boolean taskSupportDebug = isSupportDebug(shortName);

        if (null != taskTabData) {
            FuxiTaskPane fuxiTaskTabPane = new FuxiTaskPane(actionListener, taskTabData, showDebug, taskSupportDebug);
            tabbedPane.addTab(shortName, fuxiTaskTabPane);
            opendTabMap.put(shortName, fuxiTaskTabPane);
            // addTab appends, so the new tab sits at the last index; the close button gets this
            // panel as its TabCloseAction, so closing the tab calls tabComponentClosed.
            tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new ButtonTabComponent(tabbedPane, this));
            tabbedPane.setSelectedComponent(fuxiTaskTabPane);
            return fuxiTaskTabPane;
        }
        return null;
    }
    /**
     * Nulling the map makes the next addFuxiTaskTab start a fresh one.
     */
    public void clearTabbedPanel() {
        tabbedPane.removeAll();
        opendTabMap = null;
    }

    public void updateData(Map<String, FuxiTaskTabData> taskDataMap, String instanceStatus) {
        // Stored first so that isSupportDebug below judges with the new status.
        this.instanceStatus = instanceStatus;
        if (null != taskDataMap  && opendTabMap != null) {
           Iterator<Map.Entry<String, FuxiTaskPane>> pIter = opendTabMap.entrySet().iterator();
           while (pIter.hasNext()) {
                Map.Entry<String, FuxiTaskPane> pentry = pIter.next();
                FuxiTaskTabData taskTabData = taskDataMap.get(pentry.getKey());
                // Open tabs with no entry in taskDataMap keep their old data.
                if (null != taskTabData) {
                    FuxiTaskPane taskPane = pentry.getValue();
                    taskPane.updateData(taskTabData, isSupportDebug(pentry.getKey()));
                }
           }
        }
    }

    /**
     * True only for a name whose second character is a digit and whose first is R, J or M, while
     * the status is SUCCESS, TERMINATED or FAILED in any letter case. For example "M1" with
     * "failed" gives true, "R12" with "Running" gives false, and a one-character name gives false.
     */
    private boolean isSupportDebug(String task) {
        if (task.length() >= 2 && Character.isDigit(task.charAt(1))) {
            if (task.charAt(0) == 'R' || task.charAt(0) == 'J') {
                return instanceStatus.equalsIgnoreCase("SUCCESS") ||
                        instanceStatus.equalsIgnoreCase("TERMINATED") ||
                        instanceStatus.equalsIgnoreCase("FAILED");
            } else if (task.charAt(0) == 'M') {
                return instanceStatus.equalsIgnoreCase("SUCCESS") ||
                        instanceStatus.equalsIgnoreCase("TERMINATED") ||
                        instanceStatus.equalsIgnoreCase("FAILED");
            }
        }

        return false;
    }

    /**
     * Selects the pane when it is found; returns null if no tab of that name is open.
     */
    public FuxiTaskPane findTaskPaneByName(String taskName) {
        if (null == opendTabMap) {
            return null;
        } else {
            FuxiTaskPane taskPane = opendTabMap.get(taskName);
            if (null != taskPane) {
                tabbedPane.setSelectedComponent(taskPane);
            }
            return taskPane;
        }
    }

    @Override
    public void tabComponentClosed(String tabName, Component component) {
        // Forgets the closed tab, so a later addFuxiTaskTab for that name builds it again.
        opendTabMap.remove(tabName);
    }
}
