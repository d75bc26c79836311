/*
 * Shows a right-aligned toolbar button with the signed-in user's nick and photo, or "Sign in" with
 * the logo when no logged-in studio account exists. The button listens to the account manager, so
 * adding or deleting an account changes its text and icon, and update does the same on each
 * toolbar refresh. Clicking opens a popup with the user's details and a logout button when logged
 * in, and otherwise runs StudioLoginAction. Logging out closes the popup, clears the login cookie
 * and deletes the STUDIO_USER_ACCOUNT account, which in turn resets the button.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.RightAlignedToolbarAction;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.JBUI;

import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioUserAction extends IconWithTextAction implements AccountChangeListener, AnAction.TransparentUpdate,
        RightAlignedToolbarAction, CustomComponentAction {

    /**
     * Cached 16x16 photo. It is reset only when updatePresentation receives no account, after
     * which the next photo is read from disk again.
     */
    private Icon userProfilePhoto; //Render User profile photo
    /**
     * Last presentation seen in update; the listener callbacks write to it, so they depend on
     * update having run at least once.
     */
    private Presentation presentation;
    private JBPopup popup;

    public StudioUserAction() {
        OdpsAccountManager.getInstance().listeners.add(this);
    }

    @Override
    public void update(AnActionEvent e) {
        presentation = e.getPresentation();
        boolean showLogin = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal();
        presentation.setEnabledAndVisible(showLogin);
        // The account is looked up again on every update, so the label follows the account even
        // without a listener event.
        updatePresentation(OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT"));
    }

    @Override
    public JComponent createCustomComponent(Presentation presentation) {
        return new ActionButtonWithText(this, presentation, "unknown", JBUI.size(70, 25));
    }

    /**
     * A null account shows the sign-in state. A StudioUserAccount shows its nick and photo only
     * when logged in. Any other account type leaves the presentation unchanged.
     */
    private void updatePresentation(OdpsAccount studioUserAccount) {
        if (studioUserAccount == null) {
            userProfilePhoto = null;
            presentation.setText("Sign in");
            presentation.setIcon(StudioManager.icons().ALIYUN_LOGO());
            return;
        }
        if (studioUserAccount instanceof StudioUserAccount) {
            if (studioUserAccount.isLogged()) {
                presentation.setText(((StudioUserAccount) studioUserAccount).getUserDetail().getNick());
                presentation.setIcon(getProfilePhotoIcon(((StudioUserAccount) studioUserAccount).getProfilePhoto()));
            } else {
                presentation.setText("Sign in");
                presentation.setIcon(StudioManager.icons().ALIYUN_LOGO());
            }
        }
    }

    /**
     * Falls back to the logo when the path is null, missing or not a regular file, or when reading
     * fails. A cached icon is returned without checking that it came from this same path.
     */
    private Icon getProfilePhotoIcon(String profilePhotoPath) {
        if (profilePhotoPath == null || !new File(profilePhotoPath).exists() || !(new File(profilePhotoPath).isFile())) {
            return StudioManager.icons().ALIYUN_LOGO();
        }

        try {
            //use cached icon
            if (userProfilePhoto != null) {
                return userProfilePhoto;
            }

            Image image = ImageIO.read(new File(profilePhotoPath));

            // Scaled to 16 by 16 pixels to fit the toolbar button.
            Image newImage = image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
            userProfilePhoto = new ImageIcon(newImage);
            return userProfilePhoto;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return StudioManager.icons().ALIYUN_LOGO();

    }

    public void actionPerformed(AnActionEvent e) {

        Project project = e.getProject();
        if (project == null) {
            return;
        }

        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_USE_LOGIN);
        JFrame frame = WindowManager.getInstance().getFrame(project);

        // The frame's component becomes the popup's parent; without an IDE frame, nothing happens.
        if (!(frame instanceof IdeFrame)) {
            return;
        }

        if (LoginUtil.isLogin()) {
            popup = createPanelPopup(e, ((IdeFrame) frame).getComponent(), null);
            // The popup opens below the clicked button, which is taken from the event's input
            // event.
            popup.showUnderneathOf(e.getInputEvent().getComponent());
        } else {
            // do login
            new StudioLoginAction(null).actionPerformed(e);
        }
    }

    /**
     * Builds a UserInfoPanel from the current account. The cast requires STUDIO_USER_ACCOUNT to
     * hold a StudioUserAccount.
     */
    @NotNull
    private JBPopup createPanelPopup(@NotNull AnActionEvent e,
                                     @NotNull JComponent component,
                                     @Nullable Runnable disposeCallback) {
        StudioUserAccount studioUserAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
        UserInfoPanel userInfoPanel = new UserInfoPanel(studioUserAccount, event -> {
            // Reads the popup field, which actionPerformed assigns once this method returns, so a
            // click closes the popup now on screen.
            if (popup != null) {
                popup.closeOk(null);
            }

            LoginUtil.clearLoginCookie();
            OdpsAccountManager.getInstance().deleteAccount("STUDIO_USER_ACCOUNT");
        });

        return JBPopupFactory.getInstance()
                .createComponentPopupBuilder(userInfoPanel, null).createPopup();
    }

    @Override
    public void accountUpdated(OdpsAccount oldValue, OdpsAccount newValue) {

    }

    @Override
    public void accountAdded(OdpsAccount account) {
        updatePresentation(account);
    }

    @Override
    public void accountDeleted(OdpsAccount account) {
        // Ignores which account was deleted and always shows the sign-in state.
        updatePresentation(null);
    }

    @Override
    public void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newValue) {
    }
}
