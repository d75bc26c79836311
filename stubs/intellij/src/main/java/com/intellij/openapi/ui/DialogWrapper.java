// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.DialogWrapper (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * A dialog over a Swing JDialog: init() lays out createCenterPanel() above the buttons of createActions();
 * show() opens it, close(code) ends it with an exit code.
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    /**
     * The dialog never has an owner window, whatever project is passed, while IntelliJ gives it a
     * parent.
     */
    private final JDialog dialog = new JDialog((Window) null, Dialog.ModalityType.APPLICATION_MODAL);
    private final Disposable disposable = Disposer.newDisposable();
    private int exitCode = CANCEL_EXIT_CODE;
    private final Action okAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doOKAction();
        }
    };
    private final Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCancelAction();
        }
    };

    protected DialogWrapper(Project project, boolean canBeParent) {
        this(canBeParent);
    }

    protected DialogWrapper(boolean canBeParent) {
        // Closing the window from its frame only disposes the JDialog. The exit code and the
        // disposable are left as they are, unlike IntelliJ, where closing the window runs
        // doCancelAction.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    protected void init() {
        JPanel root = new JPanel(new BorderLayout());
        JComponent center = createCenterPanel();
        if (center != null) {
            root.add(center, BorderLayout.CENTER);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : createActions()) {
            buttons.add(new JButton(action));
        }
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.pack();
    }

    protected abstract JComponent createCenterPanel();

    protected Action[] createActions() {
        return new Action[]{okAction, cancelAction};
    }

    public Action getOKAction() {
        return okAction;
    }

    public Action getCancelAction() {
        return cancelAction;
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setModal(boolean modal) {
        dialog.setModal(modal);
    }

    protected void setOKActionEnabled(boolean enabled) {
        okAction.setEnabled(enabled);
    }

    protected void setOKButtonText(String text) {
        okAction.putValue(Action.NAME, text);
    }

    protected void setCancelButtonText(String text) {
        cancelAction.putValue(Action.NAME, text);
    }

    /** A "do not ask again" choice shown with a question. */
    public interface DoNotAskOption {
        boolean isToBeShown();

        void setToBeShown(boolean toBeShown, int exitCode);
    }

    protected void doOKAction() {
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        dialog.dispose();
        Disposer.dispose(disposable);
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    public void show() {
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }

    public Disposable getDisposable() {
        return disposable;
    }

    public Window getWindow() {
        return dialog;
    }

    public JComponent getContentPane() {
        return (JComponent) dialog.getContentPane();
    }
}
