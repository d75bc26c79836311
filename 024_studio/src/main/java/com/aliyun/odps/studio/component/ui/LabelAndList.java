/*
 * Pairs a label with a scrollable multi-selection list; setModel replaces the list's contents as a
 * whole.
 */
package com.aliyun.odps.studio.component.ui;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

@SuppressWarnings("serial")
public class LabelAndList extends JPanel {
    private JLabel label;
    private JList list;
    private DefaultListModel listModel;

    @SuppressWarnings("rawtypes")
    public LabelAndList(String labelContent, Class layout) {
        if (layout != null && layout == BoxLayout.class) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        } else {
            setLayout(new FlowLayout(FlowLayout.LEFT));
        }
        label = new JLabel(labelContent);
        add(label);

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // This selects nothing on the still-empty model, since JList ignores an index past the
        // end.
        list.setSelectedIndex(0);
        add(new JScrollPane(list));
    }

    /**
     * Clears before adding, so each call replaces the contents; null data leaves the list empty.
     */
    public void setModel(Object[] data) {
        listModel.clear();
        if (data != null) {
            for (Object obj : data) {
                listModel.addElement(obj);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public List getSelected() {
        // Returns null when the list has no items, but an empty list when items exist and none is
        // selected.
        if (listModel.size() > 0) {
            return list.getSelectedValuesList();
        }
        return null;
    }

    public JList getList() {
        return list;
    }

    public JPanel getMainPanel() {
        return this;
    }
}
