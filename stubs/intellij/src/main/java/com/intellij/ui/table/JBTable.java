// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.table.JBTable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.table;

import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import com.intellij.util.ui.StatusText;

public class JBTable extends JTable {
    private final StatusText emptyText = new StatusText(this);

    public JBTable() {
    }

    public JBTable(TableModel model) {
        super(model);
    }

    private boolean striped;
    private boolean paintBusy;

    /** Draws every other row in a shade of the background. */
    public void setStriped(boolean striped) {
        this.striped = striped;
        repaint();
    }

    public boolean isStriped() {
        return striped;
    }

    /** Shows (true) or stops showing that the table is loading. */
    public void setPaintBusy(boolean paintBusy) {
        this.paintBusy = paintBusy;
        setCursor(java.awt.Cursor.getPredefinedCursor(paintBusy ? java.awt.Cursor.WAIT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
    }

    public boolean isPaintBusy() {
        return paintBusy;
    }

    @Override
    public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
        java.awt.Component component = super.prepareRenderer(renderer, row, column);
        if (striped && !isRowSelected(row)) {
            component.setBackground(row % 2 == 0 ? getBackground() : getBackground().darker());
        }
        return component;
    }

    /** Shows or hides the column header row. */
    public void setShowColumns(boolean value) {
        if (value) {
            if (getTableHeader() == null) {
                setTableHeader(createDefaultTableHeader());
            }
        } else {
            setTableHeader(null);
        }
    }

    /** The text shown while the table has no rows. */
    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0) {
            emptyText.paint(g);
        }
    }
}
