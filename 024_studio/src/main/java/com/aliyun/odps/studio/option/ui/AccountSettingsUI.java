/*
 * Settings page that edits accounts through the account manager, not through StudioSettings.
 * createUI builds the panel and must run before applyPanelTo. applyPanelTo replays the panel's
 * pending deletions, additions and updates on the manager in that order, then sets the default
 * account last so it can name an account that was just added.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.account.exception.AccountExistException;
import com.aliyun.odps.studio.account.exception.AccountNotExistException;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.option.StudioSettings;

import javax.swing.JComponent;

public class AccountSettingsUI implements SettingsUI {

    private StudioUI.AccountSettingPanel accountPanel;
    private OdpsAccountManager manager;

    @Override
    public JComponent createUI() {
        StudioUI ui = StudioUIManager.getInstance().getUI();
        StudioUI.SettingsPanel mainPanel = ui.createSettingsPanel();

        manager = OdpsAccountManager.getInstance();

        accountPanel = ui.createAccountSettingPanel(manager);
        mainPanel.add(accountPanel);
        return mainPanel.getComponent();
    }

    /**
     * Nothing is copied from StudioSettings here; the account panel receives the manager when it
     * is created.
     */
    @Override
    public void resetPanelFrom(StudioSettings s) {
    }

    @Override
    public void applyPanelTo(StudioSettings studioSettings) {

        accountPanel.getDeletedAccounts().stream().forEach(item -> {
            manager.deleteAccount(item.getName());
        });

        accountPanel.getAddAccounts().stream().forEach(item -> {
            // Adding an account that already exists raises AccountExistException, which is ignored
            // so the remaining additions and updates still apply.
            try {
                manager.addNewAccount(item);
            } catch (AccountExistException e) {
            }
        });

        accountPanel.getUpdatedAccounts().stream().forEach(item -> {
            manager.updateAccount(item);
        });

        // If the chosen default account does not exist, the exception is ignored and the method
        // ends without error.
        try {
            manager.setDefaultAccount(accountPanel.getDefaultAccount());
        } catch (AccountNotExistException e) {
        }
    }
}
