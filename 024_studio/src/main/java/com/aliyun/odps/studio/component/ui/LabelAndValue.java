/*
 * Provides a panel with a label followed by an editable text field for simple name and value
 * entry, read and written through getValue and setValue.
 */
package com.aliyun.odps.studio.component.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LabelAndValue extends JPanel {
    /**
     * Default column count, and also the length above which setValue widens the field.
     */
    private final static int WIDTH = 20;

    private JLabel label;
    private JTextField valueTextField = new JTextField();

    public LabelAndValue(String labelContent, String initValue) {
        this(labelContent, initValue, null);
    }

    public LabelAndValue(String labelContent, int valueLength) {
        this(labelContent, "", valueLength, null);
    }

    public LabelAndValue(String labelContent, String initValue, Class layout) {
        this(labelContent, initValue, WIDTH, layout);
    }

    /**
     * Only BoxLayout.class gives a horizontal box; anything else, including null, gives a
     * left-aligned FlowLayout.
     */
    public LabelAndValue(String labelContent, String initValue, int valueLength, Class layout) {
        if (layout != null && layout == BoxLayout.class) {
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        } else {
            this.setLayout(new FlowLayout(FlowLayout.LEFT));
        }
        label = new JLabel(labelContent);
        this.add(label);

        valueTextField.setText(initValue);
        valueTextField.setColumns(valueLength);
        this.add(valueTextField);
    }


    public String getValue() {
        return valueTextField.getText();
    }

    public void setValue(String value) {
        valueTextField.setText(value);
        // Widens but never narrows: a 25-character value sets 25 columns, and a later 5-character
        // value keeps those 25.
        if (value != null && value.length() > WIDTH) {
            valueTextField.setColumns(value.length());
        }
    }

    public void requestFocus() {
        valueTextField.requestFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        valueTextField.setEnabled(enabled);
    }

    public JTextField getValueTextField() {
        return valueTextField;
    }

    public void setLabelPreferredSize(Dimension d) {
        label.setPreferredSize(d);
    }
}
