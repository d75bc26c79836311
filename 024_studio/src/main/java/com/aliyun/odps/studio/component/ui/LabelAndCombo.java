/*
 * Places a label beside a combo box in one panel, fills the combo from a collection and exposes it
 * for later changes.
 */
package com.aliyun.odps.studio.component.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class LabelAndCombo extends JPanel {
    private JLabel label;
    private JComboBox comboBox = new JComboBox();

    public LabelAndCombo(String labelContent, Collection items) {
        this(labelContent, items, null);
    }

    /**
     * Only BoxLayout.class gives a horizontal BoxLayout; null or any other class falls back to a
     * left-aligned FlowLayout. Items are added in the collection's iteration order and the first
     * one is preselected. A null or empty collection leaves the combo empty with no selection.
     */
    public LabelAndCombo(String labelContent, Collection items, Class layout) {
        if (layout != null && layout == BoxLayout.class) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        } else {
            setLayout(new FlowLayout(FlowLayout.LEFT));
        }

        label = new JLabel(labelContent);
        add(label);

        if (items != null) {
            for (Object item : items) {
                comboBox.addItem(item);
            }
        }

        if (comboBox.getItemCount() > 0) {
            comboBox.setSelectedIndex(0);
        }

        add(comboBox);
    }

    /**
     * Replaces any items the constructor added. The one-argument form below leaves editability
     * unchanged.
     */
    public void setModel(ComboBoxModel<String> model, boolean editable) {
        comboBox.setModel(model);
        comboBox.setEditable(editable);
    }

    public void setModel(ComboBoxModel<String> model) {
        comboBox.setModel(model);
    }

    public JComboBox getCombo() {
        return comboBox;
    }

    public JPanel getMainPanel() {
        return this;
    }

    /**
     * Preferred size of the label.
     *
     * @return label preferred size
     */
    public Dimension getLabelPreferredSize() {
        return label.getPreferredSize();
    }

    public void setLabelPreferredSize(Dimension d) {
        label.setPreferredSize(d);
    }

}
