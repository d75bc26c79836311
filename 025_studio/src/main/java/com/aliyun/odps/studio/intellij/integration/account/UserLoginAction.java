/*
 * Adds an IDE menu action that opens a single sign-on login dialog and closes it again when a
 * login listener reports success. The constructor registers the action with `BucUtil` as a detect
 * listener, and `openLogin` re-runs the registered "odps.user.login" action. `actionPerformed`
 * registers with `MyHttpServer` for login events, fetches the login URL and shows it in a dialog
 * with no buttons. `loginSuccess` needs the `dialog` field that `actionPerformed` sets, so a login
 * must have been started before success is reported.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.account.BucUtil;
import com.aliyun.odps.studio.integration.account.DetectLoginListener;
import com.aliyun.odps.studio.integration.account.MyHttpServer;
import com.aliyun.odps.studio.integration.account.UserLoginListener;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.DialogBuilder;

import java.io.IOException;

import javax.swing.SwingUtilities;

public class UserLoginAction extends AnAction implements UserLoginListener, DetectLoginListener {

    /**
     * Set on each `actionPerformed` call and read by `loginSuccess` to close the dialog that is
     * currently shown.
     */
    private DialogBuilder dialog;

    public UserLoginAction(){
        super(IntelliJStudioBundle.get("action.odps.user.login.text"),
                IntelliJStudioBundle.get("action.odps.user.login.description"),
                null);

        BucUtil.addDetectListener(this);
    }

    /**
     * The action is enabled and visible only while the internal flag in the general studio
     * settings is true.
     */
    @Override
    public void update(AnActionEvent e) {
        //Only available when the internal setting is enabled
        e.getPresentation().setEnabledAndVisible(StudioSettingsManager.
                getInstance().
                getStudioSettings().
                generalSettings.
                isInternal());
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        MyHttpServer.addLoginListeners(this);
        try {
            // An `IOException` from fetching the URL skips the dialog entirely and shows the
            // exception message in an error box instead.
            String url = BucUtil.ssoInnerLogin();
            UserLoginPanel userLoginPanel = new UserLoginPanel(url);
            dialog = new DialogBuilder().title(StudioBundle.msg("user.login.title")).centerPanel(userLoginPanel);
            // The action buttons are removed, so the dialog is meant to be closed by
            // `loginSuccess` or by the window itself.
            dialog.removeAllActions();
            dialog.show();
        } catch (IOException ex) {
            StudioUIManager.getInstance().
                    getUI().showErrorMessage(ex.getMessage(), "Login failed");
        }
    }

    public void loginSuccess() {
        // The close is posted to the Swing event thread, while the info message below is shown
        // without waiting for that close.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.getDialogWrapper().close(-1);
            }
        });
        StudioUIManager.getInstance().
                getUI().showInfoMessage(StudioBundle.msg("user.login.success"),
                StudioBundle.msg("user.login.success.title"));
    }

    public void openLogin() {
        // Passes a null event; `actionPerformed` never reads its event argument, so the login flow
        // runs as usual.
        ActionManager.getInstance().getAction("odps.user.login").actionPerformed(null);
    }
}
