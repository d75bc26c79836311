// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.DialogBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a DialogWrapper from a center panel, a title and buttons. An OK or cancel operation set on it
 * replaces the default of closing the dialog; the operation closes it through getDialogWrapper().
 */
public class DialogBuilder {
    private JComponent preferredFocus;
    private JComponent center;
    private String title;
    private Runnable okOperation;
    private Runnable cancelOperation;
    private final List<Action> actions = new ArrayList<>();
    private boolean actionsRemoved;
    private final JLabel errorLabel = new JLabel();
    private final MyDialogWrapper wrapper = new MyDialogWrapper();

    public DialogBuilder() {
    }

    /**
     * The parent is ignored, so the dialog gets no owner window, while IntelliJ uses it as the
     * dialog's parent.
     */
    public DialogBuilder(Component parent) {
    }

    /**
     * The project is ignored here as well.
     */
    public DialogBuilder(Project project) {
    }

    public DialogBuilder centerPanel(JComponent panel) {
        center = panel;
        return this;
    }

    public DialogBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * The help id is ignored, so no Help button appears, while in IntelliJ a help id gives the
     * dialog one.
     */
    public void setHelpId(String helpId) {
    }

    public void setOkOperation(Runnable runnable) {
        okOperation = runnable;
    }

    public void setCancelOperation(Runnable runnable) {
        cancelOperation = runnable;
    }

    public void addOkAction() {
        actions.add(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (okOperation != null) {
                    okOperation.run();
                } else {
                    wrapper.close(DialogWrapper.OK_EXIT_CODE);
                }
            }
        });
    }

    public void addCancelAction() {
        actions.add(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                wrapper.doCancelAction();
            }
        });
    }

    public void addCloseButton() {
        actions.add(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                wrapper.close(DialogWrapper.OK_EXIT_CODE);
            }
        });
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    /** The dialog then has no buttons, unless actions are added again. */
    public void removeAllActions() {
        actions.clear();
        actionsRemoved = true;
    }

    public void setErrorText(String text) {
        errorLabel.setText(text);
    }

    /** The component that gets the focus when the dialog opens. */
    public void setPreferredFocusComponent(JComponent component) {
        preferredFocus = component;
    }

    /** Called once the dialog has closed. */
    public void dispose() {
    }

    public DialogWrapper getDialogWrapper() {
        return wrapper;
    }

    public int show() {
        prepare();
        if (preferredFocus != null) {
            javax.swing.SwingUtilities.invokeLater(preferredFocus::requestFocusInWindow);
        }
        wrapper.show();
        dispose();
        return wrapper.getExitCode();
    }

    public boolean showAndGet() {
        return show() == DialogWrapper.OK_EXIT_CODE;
    }

    public void showNotModal() {
        prepare();
        wrapper.setModal(false);
        wrapper.show();
    }

    private void prepare() {
        if (actions.isEmpty() && !actionsRemoved) {
            addOkAction();
            addCancelAction();
        }
        wrapper.setTitle(title);
        wrapper.init();
    }

    private class MyDialogWrapper extends DialogWrapper {
        MyDialogWrapper() {
            super(true);
        }

        @Override
        protected JComponent createCenterPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            if (center != null) {
                panel.add(center, BorderLayout.CENTER);
            }
            errorLabel.setForeground(Color.RED);
            panel.add(errorLabel, BorderLayout.SOUTH);
            return panel;
        }

        @Override
        protected Action[] createActions() {
            return actions.toArray(new Action[0]);
        }

        @Override
        public void doCancelAction() {
            if (cancelOperation != null) {
                cancelOperation.run();
            } else {
                super.doCancelAction();
            }
        }
    }
}
