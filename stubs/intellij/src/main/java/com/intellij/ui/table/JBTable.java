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
