// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.CreateFileFromTemplateDialog (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.InputValidator;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.Messages;

/**
 * The dialog of a new file from a template: its name and its kind (each kind names a template).
 */
public class CreateFileFromTemplateDialog extends DialogWrapper {
    private final JTextField nameField = new JTextField(30);
    private final JComboBox<String> kindCombo = new JComboBox<>();
    private final List<String> templateNames = new ArrayList<>();
    private InputValidator validator;

    protected CreateFileFromTemplateDialog(Project project) {
        super(project, true);
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(nameField, BorderLayout.NORTH);
        panel.add(kindCombo, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    protected void doOKAction() {
        // The validator gets the untrimmed text here, while IntelliJ validates the trimmed name
        // that getEnteredName gives.
        String name = nameField.getText();
        if (validator != null && !validator.canClose(name)) {
            String error = validator instanceof InputValidatorEx ? ((InputValidatorEx) validator).getErrorText(name) : null;
            Messages.showErrorDialog(error == null ? "Invalid name" : error, "Error");
            return;
        }
        super.doOKAction();
    }

    /** Sets the name and kind chosen, as a person types and picks them. */
    public void setInput(String name, String kind) {
        nameField.setText(name);
        kindCombo.setSelectedItem(kind);
    }

    public String getEnteredName() {
        return nameField.getText().trim();
    }

    public String getSelectedTemplateName() {
        int index = kindCombo.getSelectedIndex();
        return index < 0 ? null : templateNames.get(index);
    }

    public static Builder createDialog(Project project) {
        CreateFileFromTemplateDialog dialog = new CreateFileFromTemplateDialog(project);
        return new Builder() {
            @Override
            public Builder setTitle(String title) {
                dialog.setTitle(title);
                return this;
            }

            @Override
            public Builder addKind(String kind, Icon icon, String templateName) {
                // The icon is dropped in this stub, while IntelliJ shows it beside the kind in the
                // combo.
                dialog.kindCombo.addItem(kind);
                dialog.templateNames.add(templateName);
                return this;
            }

            @Override
            public Builder setValidator(InputValidator validator) {
                dialog.validator = validator;
                return this;
            }

            @Override
            public CreateFileFromTemplateDialog getDialog() {
                return dialog;
            }
        };
    }

    /** Sets up the dialog of a create-from-template action. */
    public interface Builder {
        Builder setTitle(String title);

        Builder addKind(String kind, Icon icon, String templateName);

        Builder setValidator(InputValidator validator);

        CreateFileFromTemplateDialog getDialog();
    }
}
