// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.table.JBTable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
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
}
