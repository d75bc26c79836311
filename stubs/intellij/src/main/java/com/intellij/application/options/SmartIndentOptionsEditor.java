// Stand-in for the IntelliJ Platform 183 class com.intellij.application.options.SmartIndentOptionsEditor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions;

import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * The indent options with the continuation indent.
 */
public class SmartIndentOptionsEditor extends IndentOptionsEditor {
    private final JSpinner continuation = spinner();

    @Override
    protected void addComponents() {
        super.addComponents();
        panel.add(new JLabel("Continuation indent:"));
        panel.add(continuation);
    }

    @Override
    public void reset(IndentOptions options) {
        super.reset(options);
        continuation.setValue(options.CONTINUATION_INDENT_SIZE);
    }

    @Override
    public void apply(IndentOptions options) {
        super.apply(options);
        options.CONTINUATION_INDENT_SIZE = (Integer) continuation.getValue();
    }

    @Override
    public boolean isModified(IndentOptions options) {
        return super.isModified(options) || options.CONTINUATION_INDENT_SIZE != (Integer) continuation.getValue();
    }
}
