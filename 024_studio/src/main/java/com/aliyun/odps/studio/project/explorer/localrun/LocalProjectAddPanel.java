/*
 * A one-row Swing form with a labelled text field where the user types a project name, which
 * getProject reads back.
 */
package com.aliyun.odps.studio.project.explorer.localrun;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LocalProjectAddPanel extends JPanel {
    private JLabel label = new JLabel("Project Name:");
    private JTextField input = new JTextField();

    public LocalProjectAddPanel() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        createUI();
    }

    private void createUI() {
        add(label);
        add(input);
    }

    /**
     * Returns the field's current text as typed, which may be empty.
     */
    public String getProject() {
        return input.getText();
    }
}
