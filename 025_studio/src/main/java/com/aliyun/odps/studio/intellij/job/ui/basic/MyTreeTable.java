/*
 * Provides a panel that shows a two-column tree table of names and values, where value cells can
 * flag an increase over a comparison value. Callers build BasicTreeNode rows with buildNumberNode
 * or buildDurationNode and attach them under treeRoot. When a value cell holds a NodeValue with
 * both a value and a diffValue, ValueStyleRenderer draws it with an up-arrow icon. The choice of
 * icon depends on diffType: RATE uses relative growth, and ABSOLUTE compares the raw difference
 * with avgDelta. switchDiffType only swaps the mode and repaints, because icons are worked out at
 * paint time. A popup menu offers copy and export, and subclasses hook into single clicks through
 * doCellClickAction.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.intellij.component.util.IconUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreePath;

public class MyTreeTable extends JPanel {
    /**
     * RATE flags growth as a percentage of the comparison value; ABSOLUTE flags a raw difference
     * measured against the node's average delta.
     */
    public enum DiffType {
        RATE, ABSOLUTE
    }

    protected TreeTable treeTable;
    /**
     * A hidden root (setRootVisible(false)), so its children appear as the top-level rows.
     */
    protected BasicTreeNode treeRoot;
    protected ListTreeTableModel treeTableModel;
    /**
     * Read by ValueStyleRenderer on every paint, so changing it needs only a repaint.
     */
    protected DiffType diffType;

    private static final ColumnInfo[] TABLE_COLUMN = new ColumnInfo[]{
            new BasicTableKeyColumn(StudioBundle.msg("jobExplorerView.basicView.basicInfoHeader.name")),
            new BasicTableValueColumn(StudioBundle.msg("jobExplorerView.basicView.basicInfoHeader.value"))
    };

    /**
     * When scroll is true the table sits in a JBScrollPane; otherwise it is added directly and
     * grows with its content.
     */
    public MyTreeTable(boolean scroll, DiffType diffType) {
        this.diffType = diffType;
        treeRoot = new BasicTreeNode();
        treeTableModel = new ListTreeTableModel(treeRoot, TABLE_COLUMN);
        treeTable = new TreeTable(treeTableModel);
        treeTable.setRootVisible(false);
        treeTable.setStriped(true);
        treeTable.getTableHeader().setVisible(true);
        treeTable.setAlignmentX(LEFT_ALIGNMENT);
        treeTable.getTree().setOpaque(false);
        treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column index 1 is the value column, so only value cells get the difference styling.
        treeTable.getTableHeader().getColumnModel().getColumn(1).setCellRenderer(new ValueStyleRenderer());
        installPopupMenuToTable();
        TreeUtil.installActions(treeTable.getTree());
        // Constructed only for its side effect of adding type-to-search to the table; the instance
        // is not kept.
        new TableSpeedSearch(treeTable);

        setLayout(new BorderLayout());
        if (scroll) {
            add(new JBScrollPane(treeTable), BorderLayout.CENTER);
        } else {
            add(treeTable, BorderLayout.CENTER);
        }
    }

    public void switchDiffType(DiffType diffType) {
        this.diffType = diffType;
        // No model change is needed, because the renderer reads diffType again while painting.
        treeTable.repaint();
    }

    /**
     * The raw value and diffValue stay on the node for comparison, while the shown text is the
     * number formatted by StringUtil.displayNumber.
     */
    public BasicTreeNode buildNumberNode(String name, Number value, Number diffValue) {
        BasicTreeNode node = new BasicTreeNode(name, value, diffValue);
        node.setValueText(StringUtil.displayNumber(value));
        return node;
    }

    /**
     * avgDelta is used only when diffType is ABSOLUTE; in RATE mode it has no effect.
     */
    public BasicTreeNode buildNumberNode(String name, Number value, Number diffValue, Double avgDelta) {
        BasicTreeNode node = buildNumberNode(name, value, diffValue);
        node.setAvgDelta(avgDelta);
        return node;
    }


    /**
     * Same as buildNumberNode, except that the text is the duration formatted by
     * InstanceUtil.getCostTime.
     */
    public BasicTreeNode buildDurationNode(String name, Long duration, Long diffDuration) {
        BasicTreeNode node = new BasicTreeNode(name, duration, diffDuration);
        node.setValueText(InstanceUtil.getCostTime(duration));
        return node;
    }

    public BasicTreeNode buildDurationNode(String name, Long duration, Long diffDuration, Double avgDelta) {
        BasicTreeNode node = buildDurationNode(name, duration, diffDuration);
        node.setAvgDelta(avgDelta);
        return node;
    }

    private void installPopupMenuToTable() {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem copyCellMenuItem = new JMenuItem(StudioBundle.msg("odps.tableEx.copy.txt"));
        copyCellMenuItem.setIcon(StudioManager.icons().COPY());
        copyCellMenuItem.addActionListener(e -> {
            UIUtil.copyTableSelectedToClipboard(treeTable);
        });
        popupMenu.add(copyCellMenuItem);

        JMenuItem exportDataMenuItem = new JMenuItem(StudioBundle.msg("odps.tableEx.export"));
        exportDataMenuItem.setIcon(StudioManager.icons().EXPORT_DATA());
        exportDataMenuItem.addActionListener(e -> {
            StudioUIManager.getInstance().getUI().exportGrid(treeTable);
        });
        popupMenu.add(exportDataMenuItem);

        treeTable.setComponentPopupMenu(popupMenu);
        treeTable.addMouseListener(new MouseAdapter() {
            // Called on both press and release, because Swing platforms differ on which mouse
            // event is the popup trigger.
            private void showIfPopupTrigger(MouseEvent e) {
                if (popupMenu.isPopupTrigger(e)) {
                    // The screen position minus the component's screen origin gives the click
                    // point in component coordinates, which is where show places the menu.
                    int popPositionX = (int) (e.getLocationOnScreen().getX() - e.getComponent().getLocationOnScreen().getX());
                    int popPositionY = (int) (e.getLocationOnScreen().getY() - e.getComponent().getLocationOnScreen().getY());
                    popupMenu.show(e.getComponent(), popPositionX, popPositionY);
                }
            }

            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                showIfPopupTrigger(mouseEvent);
            }

            @Override
            public void mouseReleased(MouseEvent mouseEvent) {
                showIfPopupTrigger(mouseEvent);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a single left click calls the hook. The first click of a double-click also
                // has a count of 1, so it fires as well.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    doCellClickAction();
                }
            }
        });
    }

    /**
     * A no-op hook; subclasses override it to react to a click, usually by reading treeTable's
     * selection.
     */
    protected void doCellClickAction() {
    }

    protected void expandDescendants(BasicTreeNode treeNode) {
        expandDescendants(treeNode, null);
    }

    /**
     * Recursively expands every descendant, but skips any child named excludeName together with
     * its whole subtree. With a null excludeName, equals never matches, so everything expands.
     */
    protected void expandDescendants(BasicTreeNode treeNode, String excludeName) {
        for (int i = 0; i < treeNode.getChildCount(); i++) {
            BasicTreeNode childNode = (BasicTreeNode) treeNode.getChildAt(i);
            if (!childNode.getName().equals(excludeName)) {
                treeTable.getTree().expandPath(new TreePath(childNode.getPath()));
                expandDescendants(childNode, excludeName);
            }
        }
    }

    private class ValueStyleRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // The base renderer sets the text from value.toString(); for a NodeValue that is its
            // text override or its raw value.
            JLabel result = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            result.setHorizontalTextPosition(SwingConstants.LEFT);
            if (value instanceof NodeValue) {
                NodeValue nodeValue = (NodeValue) value;
                // An explicit colour wins. Otherwise the default foreground is restored, because
                // the same label is reused for every cell and would keep the last cell's colour.
                if (nodeValue.getForegroundColor() != null) {
                    result.setForeground(nodeValue.getForegroundColor());
                } else {
                    if (isSelected) {
                        result.setForeground(table.getSelectionForeground());
                    } else {
                        result.setForeground(table.getForeground());
                    }
                }
                if (nodeValue.getText() != null) {
                    result.setText(nodeValue.getText());
                }
                result.setToolTipText(nodeValue.getToolTipText());
                // Cleared on every call so that a reused label does not carry an arrow over from a
                // previously painted cell.
                result.setIcon(null);
                if (nodeValue.getValue() != null && nodeValue.getDiffValue() != null) {
                    if (nodeValue.getValue() instanceof Number && nodeValue.getDiffValue() instanceof Number) {
                        double me = ((Number) nodeValue.getValue()).doubleValue();
                        double them = ((Number) nodeValue.getDiffValue()).doubleValue();
                        // Only increases are marked; equal or lower numbers get no icon.
                        if (me > them) {
                            if (diffType == DiffType.RATE) {
                                // A comparison value of zero makes the rate undefined, so any
                                // increase gets a plain red arrow with no percentage.
                                if (them == 0) {
                                    result.setIcon(Icons.UP_RED);
                                } else {
                                    // For example, 150 against 100 gives a rate of 0.5, shown as
                                    // "50%" with a yellow arrow. 250 against 100 gives "150%" with
                                    // a red arrow. 105 against 100 gives 0.05, which is below 0.1,
                                    // so no icon is shown.
                                    double rate = (me - them) / them;
                                    String text = new DecimalFormat("#.#").format(rate * 100) + "%";
                                    if (rate >= 1) {
                                        result.setIcon(IconUtil.addText(Icons.UP_RED, text));
                                    } else if (rate >= 0.1) {
                                        result.setIcon(IconUtil.addText(Icons.UP_YELLOW, text));
                                    }
                                }
                            } else {
                                if (nodeValue.getAvgDelta() != null) {
                                    // longValue drops any fractional part before subtracting. With
                                    // avgDelta 10, a delta of 25 gets a red arrow, 15 gets a
                                    // yellow one, and 10 gets none.
                                    long delta = ((Number) nodeValue.getValue()).longValue() - ((Number) nodeValue.getDiffValue()).longValue();
                                    if (delta > 2 * nodeValue.getAvgDelta()) {
                                        result.setIcon(IconUtil.addText(Icons.UP_RED, StringUtil.displayNumber(delta)));
                                    } else if (delta > nodeValue.getAvgDelta()) {
                                        result.setIcon(IconUtil.addText(Icons.UP_YELLOW, StringUtil.displayNumber(delta)));
                                    }
                                }
                            }
                        }
                    } else if (!nodeValue.getValue().equals(nodeValue.getDiffValue())) {
                        // This overrides any foreground set above, including an explicit
                        // foreground colour.
                        result.setForeground(Color.RED);
                    }
                }
            }
            return result;
        }
    }
}
