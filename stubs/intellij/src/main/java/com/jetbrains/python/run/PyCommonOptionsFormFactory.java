// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.PyCommonOptionsFormFactory (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Makes the common options form of a Python run: interpreter path, its options, working directory. */
public class PyCommonOptionsFormFactory {
    private static final PyCommonOptionsFormFactory INSTANCE = new PyCommonOptionsFormFactory();

    public static PyCommonOptionsFormFactory getInstance() {
        return INSTANCE;
    }

    public AbstractPyCommonOptionsForm createForm(PyCommonOptionsFormData data) {
        JTextField sdkHome = new JTextField();
        JTextField interpreterOptions = new JTextField();
        JTextField workingDirectory = new JTextField();
        // Three plain text fields stand in for the plug-in's form, which chooses the interpreter
        // from the configured SDKs and also offers environment variables and the module.
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Python interpreter:"));
        panel.add(sdkHome);
        panel.add(new JLabel("Interpreter options:"));
        panel.add(interpreterOptions);
        panel.add(new JLabel("Working directory:"));
        panel.add(workingDirectory);
        return new AbstractPyCommonOptionsForm() {
            @Override
            public JComponent getMainPanel() {
                return panel;
            }

            @Override
            public String getInterpreterOptions() {
                return interpreterOptions.getText();
            }

            @Override
            public void setInterpreterOptions(String options) {
                interpreterOptions.setText(options);
            }

            @Override
            public String getWorkingDirectory() {
                return workingDirectory.getText();
            }

            @Override
            public void setWorkingDirectory(String directory) {
                workingDirectory.setText(directory);
            }

            @Override
            public String getSdkHome() {
                return sdkHome.getText();
            }

            @Override
            public void setSdkHome(String home) {
                sdkHome.setText(home);
            }
        };
    }
}
