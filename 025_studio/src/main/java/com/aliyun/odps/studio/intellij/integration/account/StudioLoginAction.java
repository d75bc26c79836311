/*
 * Opens a "Sign in" dialog holding a login panel on the studio index page, and closes it either
 * when the panel reports a login or when the user cancels. The dialog has no buttons. The panel's
 * afterLogin closes it with the OK code, while the cancel operation first tells the optional
 * DialogCloseHandler and then closes it with the CANCEL code. Both paths dispose the dialog and
 * clear loginDialog. The action is enabled and visible only when the settings mark the studio as
 * internal.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.SwingUtilities;

public class StudioLoginAction extends AnAction {

    /**
     * Notified only when the user dismisses the dialog, not when it closes after a login.
     */
    public interface DialogCloseHandler{
        void closeDialogManually();
    }
    private Project project;
    private DialogWrapper loginDialog;
    private DialogCloseHandler dialogCloseHandler;

    public StudioLoginAction(DialogCloseHandler dialogCloseHandler){
        this(null, dialogCloseHandler);
    }

    public StudioLoginAction(Project project, DialogCloseHandler dialogCloseHandler) {
        this.project = project;
        this.dialogCloseHandler = dialogCloseHandler;
    }

    public void update(AnActionEvent e){
        boolean showLogin = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal();

        e.getPresentation().setEnabledAndVisible(showLogin);

    }

    @Override
    public void actionPerformed(AnActionEvent e) {

        // A null event keeps the project given to the constructor; otherwise the event's project
        // replaces it. Without a project, no dialog opens.
        this.project = e == null ? this.project : e.getProject();
        if (this.project == null) {
            return;
        }
        try {
            BaseUserLoginPanel loginPanel = new BaseUserLoginPanel(LoginUtil.getStudioIndexPage()) {
                @Override
                protected void afterLogin(){
                    SwingUtilities.invokeLater(()->{
                        // The null check prevents a second close after the cancel path or an
                        // earlier login has already cleared the dialog.
                        if (loginDialog != null) {
                            StudioManager.getInstance().getStudioLogger().info(StudioLoginAction.class, "Login dialog closed automatically.");
                            loginDialog.close(DialogWrapper.OK_EXIT_CODE);
                            loginDialog.getDisposable().dispose();
                            loginDialog = null;
                        }
                    });
                }
            };
            DialogBuilder dialogBuilder = (new DialogBuilder()).centerPanel(loginPanel).title("Sign in");
            // With the default buttons removed, only the page or the window's close control can
            // end the dialog.
            dialogBuilder.removeAllActions();
            this.loginDialog = dialogBuilder.getDialogWrapper();
            dialogBuilder.setCancelOperation(() -> {
                StudioManager.getInstance().getStudioLogger().info(StudioLoginAction.class, "User close login dialog before.");
                if (this.dialogCloseHandler != null) {
                    this.dialogCloseHandler.closeDialogManually();
                }
                this.loginDialog.close(DialogWrapper.CANCEL_EXIT_CODE);
                this.loginDialog.getDisposable().dispose();
                this.loginDialog = null;
            });
            dialogBuilder.show();
        } catch (Exception e1) {
            // Errors while building or showing the dialog are shown as a message instead of being
            // thrown.
            StudioUIManager.getInstance().getUI().showErrorMessage(e1.getMessage(), "Login failed");
        }
    }
}
