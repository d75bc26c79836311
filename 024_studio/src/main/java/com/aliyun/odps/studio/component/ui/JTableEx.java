/*
 * Extends JTable with a right-click menu, which holds an optional grid export and a copy of the
 * selection. It also adds per-column double-click actions, row-based backgrounds and a switchable
 * cell grid. All constructors chain into the four-argument one, which builds the menu through
 * prepare(), then turns the grid off and installs a text-viewing action as the default. A double
 * left click looks up an action for the selected column by model index and falls back to the
 * default. No cell is editable, since the flag read by isCellEditable starts false and nothing
 * here changes it.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.action.TableCellAction;
import com.aliyun.odps.studio.component.ui.action.ViewCellTextAction;
import com.aliyun.odps.studio.component.util.ColorUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class JTableEx extends JTable {
    private JPopupMenu popupMenu = new JPopupMenu();
    /**
     * Keyed by model column index, so a mapping follows its column when columns are reordered in
     * the view. ConcurrentHashMap rejects null keys and values, so a null action cannot be stored.
     */
    private Map<Integer, com.aliyun.odps.studio.component.ui.TableCellAction> cellDetailActionMap = new ConcurrentHashMap<>();
    private TableCellAction defaultCellAction;
    private boolean _isCellEditable = false;
    private boolean isPopupEnabled = true;
    /**
     * Assigned in the four-argument constructor before prepare() runs, because prepare() reads it
     * to choose between adding the export item and blocking shortcut keys.
     */
    private boolean enableExport = true;

    public JTableEx(TableModel tableModel, TableColumnModel columnModel, boolean columnSelect) {
        this(tableModel, columnModel, columnSelect, true);
    }

    public JTableEx(TableModel tableModel, TableColumnModel columnModel, boolean columnSelect, boolean enableExport) {
        super(tableModel, columnModel);
        this.enableExport = enableExport;
        prepare();
        setShowCellGrid(false);
        setColumnSelectionAllowed(columnSelect);

        setDefaultCellAction(new ViewCellTextAction());
    }

    public JTableEx(TableModel tableModel, TableColumnModel columnModel) {
        this(tableModel, columnModel, false);
    }

    public JTableEx(TableModel dm, boolean columnSelect) {
        // A null column model makes JTable build default columns from the table model.
        this(dm, null, columnSelect);
    }

    public JTableEx(TableModel dm) {
        this(dm, null);
    }

    /** A table over an empty model, filled later. */
    public JTableEx() {
        this(null);
    }

    private void prepare() {
        if (enableExport) {
            JMenuItem exportDataMenuItem = new JMenuItem(StudioBundle.msg("odps.tableEx.export"));
            exportDataMenuItem.setIcon(StudioManager.icons().EXPORT_DATA());
            exportDataMenuItem.addActionListener(e -> StudioUIManager.getInstance().getUI().exportGrid(this));
            popupMenu.add(exportDataMenuItem);
        } else {
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.isControlDown() || e.isMetaDown()) {
                        // consume control/meta key presses so shortcuts such as copy are disabled
                        e.consume();
                    }
                }
            });
        }

        JMenuItem viewTextMenuItem = new JMenuItem(StudioBundle.msg("odps.tableEx.copy.txt"));
        viewTextMenuItem.setIcon(StudioManager.icons().COPY());
        viewTextMenuItem.addActionListener(e -> UIUtil.copyTableSelectedToClipboard(this));
        popupMenu.add(viewTextMenuItem);

        setComponentPopupMenu(popupMenu);
        // The popup trigger is checked on both press and release because platforms differ in which
        // event carries it.
        addMouseListener(new MouseAdapter() {
            private void showIfPopupTrigger(MouseEvent e) {
                if (isPopupEnabled && popupMenu.isPopupTrigger(e)) {
                    // Subtracting the component's screen origin from the event's screen point
                    // gives the coordinates relative to the component that show() expects.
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
                // Only a double click with the left button runs the detail action. The column it
                // acts on comes from the current selection, not from the click point.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    doCellDetailAction();
                }
            }
        });
    }

    @Override
    public Point getPopupLocation(MouseEvent event) {
        // Returns the click point relative to the table, so Swing's built-in popup handling opens
        // the menu at the pointer.
        int x = (int) (event.getLocationOnScreen().getX() - event.getComponent().getLocationOnScreen().getX());
        int y = (int) (event.getLocationOnScreen().getY() - event.getComponent().getLocationOnScreen().getY());
        return new Point(x, y);
    }

    /**
     * Sizes each column to its rendered header plus 8 px of padding; a header with a preferred
     * width of 52 gets 60. It does nothing unless auto-resize is off, since otherwise the table
     * would spread the widths out again. Row -1 is passed because a header is not a data row.
     */
    public void setColumnWidthByHeaderWidth() {
        if (getAutoResizeMode() != AUTO_RESIZE_OFF) {
            return;
        }
        for (int col = 0; col < getColumnCount(); col++) {
            TableColumn column = getColumnModel().getColumn(col);
            TableCellRenderer render = column.getHeaderRenderer();
            if (render == null) {
                render = getTableHeader().getDefaultRenderer();
            }
            Component headerComp = render.getTableCellRendererComponent(
                    this, column.getHeaderValue(), false, false, -1, col);

            column.setPreferredWidth(headerComp.getPreferredSize().width + 8);
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component cell = super.prepareRenderer(renderer, row, column);
        // Selected cells keep the superclass's selection colour; all other cells take a background
        // computed from the row index.
        if (!isCellSelected(row, column)) {
            cell.setBackground(ColorUtil.getColorForTable(row));
        }
        return cell;
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        // Applies the same rule to the editor component, so a cell being edited matches its row.
        Component cell = super.prepareEditor(editor, row, column);
        if (!isCellSelected(row, column)) {
            cell.setBackground(ColorUtil.getColorForTable(row));
        }
        return cell;
    }

    public void setShowCellGrid(boolean showCellGrid) {
        // Without the grid the spacing drops to 0, so neighbouring cells touch with no empty line
        // between them.
        if (showCellGrid) {
            setShowGrid(true);
            setIntercellSpacing(new Dimension(1, 1));
        } else {
            setShowGrid(false);
            setIntercellSpacing(new Dimension(0, 0));
        }
    }

    public void setDefaultCellAction(TableCellAction action) {
        this.defaultCellAction = action;
    }

    /**
     * Keyed by model index; calling this again for the same column replaces the earlier action.
     */
    public void setCellDetailAction(int modelColumn, com.aliyun.odps.studio.component.ui.TableCellAction action) {
        cellDetailActionMap.put(modelColumn, action);
    }

    public com.aliyun.odps.studio.component.ui.TableCellAction getCellDetailAction(int modelColumn) {
        return cellDetailActionMap.get(modelColumn);
    }

    /**
     * Adds the items to a popup menu on the table header, after any items added before.
     */
    public void addHeaderMenuItems(JMenuItem[] menuItems) {
        JPopupMenu headerMenu = getTableHeader().getComponentPopupMenu();
        if (headerMenu == null) {
            headerMenu = new JPopupMenu();
            getTableHeader().setComponentPopupMenu(headerMenu);
        }
        for (JMenuItem menuItem : menuItems) {
            headerMenu.add(menuItem);
        }
    }

    /**
     * With no column selected, getSelectedColumn gives -1, which converts to -1 and finds no
     * mapping, so the default action runs. A null default makes the double click do nothing.
     */
    private void doCellDetailAction() {
        int column = getSelectedColumn();
        int modelColumn = convertColumnIndexToModel(column);
        TableCellAction cellAction = cellDetailActionMap.get(modelColumn);
        if (cellAction == null) {
            cellAction = defaultCellAction;
        }
        if (cellAction != null) {
            cellAction.doAction(this);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return _isCellEditable;
    }

}
