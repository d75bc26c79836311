/*
 * Provider for name-and-password accounts: it stores a whole StudioAliyunAccount as fastjson JSON
 * and builds the config panel that edits one.
 */
package com.aliyun.odps.studio.account.controller;

import com.alibaba.fastjson.JSON;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAccountProvider;
import com.aliyun.odps.studio.account.StudioAliyunAccount;
import com.aliyun.odps.studio.account.ui.AliyunAccountConfigPanel;
import com.aliyun.odps.studio.component.manager.StudioManager;

import javax.swing.Icon;
import javax.swing.JPanel;

public class AliyunAccountProvider implements OdpsAccountProvider {

    public static final String NAME = "Aliyun Account By Name/Password";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String serialize(OdpsAccount account) {
        // Returns null for a null account or one of any other type.
        if (accept(account)) {
            StudioAliyunAccount aliyunAccount = (StudioAliyunAccount) account;
            return JSON.toJSONString(aliyunAccount);
        }
        return null;
    }

    @Override
    public OdpsAccount deserialize(String serializeData) {
        // Null input yields null; otherwise fastjson rebuilds the object from its JSON.
        if (null != serializeData) {
            return JSON.parseObject(serializeData, StudioAliyunAccount.class);
        }
        return null;
    }

    @Override
    public OdpsAccount createAccountByInput(JPanel inputUI, String name) {
        // Needs both a config panel of this type and a non-null name; any other input gives null,
        // not an exception.
        if (null != inputUI && inputUI instanceof AliyunAccountConfigPanel && null != name) {
            AliyunAccountConfigPanel yunPanel = (AliyunAccountConfigPanel) inputUI;
            return new StudioAliyunAccount(yunPanel.getUserName(), yunPanel.getPwd(), name);
        }
        return null;
    }

    @Override
    public JPanel createInputUI(OdpsAccount account) {
        if (null != account && accept(account)) {
            return new AliyunAccountConfigPanel((StudioAliyunAccount) account);
        }
        // Accounts of other types get an empty panel for entering a new account rather than null.
        return new AliyunAccountConfigPanel(null);
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().ALIYUN_LOGO();
    }

    @Override
    public boolean accept(OdpsAccount account) {
        return null != account && account instanceof StudioAliyunAccount;
    }

}
