/*
 * Stacks two label-and-field rows vertically, one for a parameter name and one for its value, both
 * with localized labels and empty initial text; callers work with them through the returned text
 * fields.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.util.StudioBundle;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ParamNameValue extends JPanel {
    private LabelAndValue paramName;
    private LabelAndValue paramValue;

    public ParamNameValue() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        paramName = new LabelAndValue(StudioBundle.msg("odps.sql.runConfiguration.paramName"), "");
        paramValue = new LabelAndValue(StudioBundle.msg("odps.sql.runConfiguration.paramValue"), "");
        this.add(paramName);
        this.add(paramValue);
    }

    public JTextField getNameField() {
        return paramName.getValueTextField();
    }

    public JTextField getValueField() {
        return paramValue.getValueTextField();
    }

    /**
     * The panel is its own main panel; no wrapper is created.
     */
    public JPanel getMainPanel() {
        return this;
    }

}
