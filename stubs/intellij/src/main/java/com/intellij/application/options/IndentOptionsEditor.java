// Stand-in for the IntelliJ Platform 183 class com.intellij.application.options.IndentOptionsEditor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The indent options of a language: tab character, tab size and indent.
 */
public class IndentOptionsEditor {
    protected final JPanel panel = new JPanel(new GridLayout(0, 2));
    private final JCheckBox useTab = new JCheckBox("Use tab character");
    private final JSpinner tabSize = spinner();
    private final JSpinner indent = spinner();

    protected static JSpinner spinner() {
        return new JSpinner(new SpinnerNumberModel(0, 0, 32, 1));
    }

    public JComponent createPanel() {
        if (panel.getComponentCount() == 0) {
            addComponents();
        }
        return panel;
    }

    protected void addComponents() {
        panel.add(useTab);
        panel.add(new JLabel());
        panel.add(new JLabel("Tab size:"));
        panel.add(tabSize);
        panel.add(new JLabel("Indent:"));
        panel.add(indent);
    }

    public void reset(IndentOptions options) {
        useTab.setSelected(options.USE_TAB_CHARACTER);
        tabSize.setValue(options.TAB_SIZE);
        indent.setValue(options.INDENT_SIZE);
    }

    public void apply(IndentOptions options) {
        options.USE_TAB_CHARACTER = useTab.isSelected();
        options.TAB_SIZE = (Integer) tabSize.getValue();
        options.INDENT_SIZE = (Integer) indent.getValue();
    }

    public boolean isModified(IndentOptions options) {
        return options.USE_TAB_CHARACTER != useTab.isSelected() || options.TAB_SIZE != (Integer) tabSize.getValue()
                || options.INDENT_SIZE != (Integer) indent.getValue();
    }
}
