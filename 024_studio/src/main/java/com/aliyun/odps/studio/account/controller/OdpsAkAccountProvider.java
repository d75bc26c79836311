/*
 * Provider for access-key accounts: it stores each as the access ID, secret and name joined by
 * "###" and builds the panel that edits the key pair.
 */
package com.aliyun.odps.studio.account.controller;

import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAccountProvider;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.ui.InputChangedListener;
import com.aliyun.odps.studio.account.ui.OdpsAkAccountConfigPanel;
import com.aliyun.odps.studio.component.manager.StudioManager;

import javax.swing.Icon;
import javax.swing.JPanel;

public class OdpsAkAccountProvider implements OdpsAccountProvider {

    private static final String SPLIT = "###";
    public static final String NAME = "Aliyun Account By AccessKey";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String serialize(OdpsAccount account) {
        if (accept(account)) {
            // Example: ID "AK1", secret "S1" and name "dev" give "AK1###S1###dev".
            OdpsAccess.AccessKeyAccess akAccess = ((OdpsAccess.AccessKeyAccess)account.getAccess());
            return akAccess.getAccessId() + SPLIT + akAccess.getAccessSecret() + SPLIT + account.getName();
        }
        return null;
    }

    @Override
    public OdpsAccount deserialize(String serializeData) {
        if (null != serializeData) {
            // Needs exactly three parts, so a field containing "###", or an empty name that split
            // drops as trailing, makes this return null; "AK1###S1###dev" gives ID AK1, secret S1,
            // name dev.
            String[] values = serializeData.split(OdpsAkAccountProvider.SPLIT);
            if (values.length == 3) {
                return new OdpsAkAccount(values[0], values[1], values[2]);
            }
        }
        return null;
    }

    @Override
    public OdpsAccount createAccountByInput(JPanel inputUI, String name) {
        // Any other panel type gives null; the name is used as given.
        if (null != inputUI && inputUI instanceof OdpsAkAccountConfigPanel) {
            OdpsAccess.AccessKeyAccess access = ((OdpsAkAccountConfigPanel) inputUI).getProjectAccess();
            return new OdpsAkAccount(access, name);
        }
        return null;
    }

    @Override
    public JPanel createInputUI(OdpsAccount account) {
        if (null != account && accept(account)) {
            OdpsAccess.AccessKeyAccess access = (OdpsAccess.AccessKeyAccess) account.getAccess();
            return new OdpsAkAccountConfigPanel(access);
        }
        // Accounts of other types get an empty panel for a new key pair.
        return new OdpsAkAccountConfigPanel(null);
    }

    @Override
    public JPanel createInputUI(OdpsAccount account, InputChangedListener listener) {
        // Same as the one-argument form, but the panel also reports edits to the listener.
        if (null != account && accept(account)) {
            OdpsAccess.AccessKeyAccess access = (OdpsAccess.AccessKeyAccess) account.getAccess();
            return new OdpsAkAccountConfigPanel(access, listener);
        }
        return new OdpsAkAccountConfigPanel(null, listener);
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().ODPA_ACCOUNT();
    }

    @Override
    public boolean accept(OdpsAccount account) {
        return null != account && account instanceof OdpsAkAccount;
    }

}
