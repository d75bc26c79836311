/*
 * Shows a small two-row form with a column's type, which is read-only, and its type info, which
 * the user can edit. The initial values come from the constructor, and getTypeInfo reads the
 * edited text back from the field.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.panel;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditTypeInfoPanel extends JPanel {
    private JTextField typeInput = new JTextField();
    private JTextField typeInfoInput = new JTextField();

    private String type;
    private String typeInfo;

    public EditTypeInfoPanel(String type, String typeInfo) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(new Dimension(400, getPreferredSize().height));
        this.type = type;
        this.typeInfo = typeInfo;

        createUI();
    }

    private void createUI() {
        JPanel line1 = new JPanel();
        line1.setLayout(new BoxLayout(line1, BoxLayout.X_AXIS));
        line1.setAlignmentX(0.0f);

        JLabel typeLabel = new JLabel("Type:");
        // Both labels get width 100 so the two input fields line up.
        typeLabel.setPreferredSize(new Dimension(100, typeLabel.getPreferredSize().height));

        line1.add(typeLabel);
        line1.add(typeInput);
        typeInput.setText(type);
        // Disabled so only the type info can change in this form.
        typeInput.setEnabled(false);

        add(line1);


        add(Box.createVerticalStrut(5));

        JPanel line2 = new JPanel();
        line2.setLayout(new BoxLayout(line2, BoxLayout.X_AXIS));
        line2.setAlignmentX(0.0f);

        JLabel typeInfoLabel = new JLabel("TypeInfo:");
        typeInfoLabel.setPreferredSize(new Dimension(100, typeLabel.getPreferredSize().height));
        line2.add(typeInfoLabel);
        line2.add(typeInfoInput);

        typeInfoInput.setText(typeInfo);

        add(line2);
    }

    /**
     * Returns whatever is typed now, not the value passed to the constructor.
     */
    public String getTypeInfo() {
        return typeInfoInput.getText();
    }

}
