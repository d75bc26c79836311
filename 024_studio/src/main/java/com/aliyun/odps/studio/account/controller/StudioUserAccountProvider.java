/*
 * Provider for the hidden studio user account: it stores the account as Gson JSON followed by
 * "###" and the provider name, and offers no input panel or icon.
 */
package com.aliyun.odps.studio.account.controller;

import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAccountProvider;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.swing.Icon;
import javax.swing.JPanel;

public class StudioUserAccountProvider implements OdpsAccountProvider {
    private static final String SPLIT = "###";
    public static final String NAME = "STUDIO_USER_ACCOUNT_PROVIDER";
    public static final Gson GSON = new GsonBuilder().create();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean hidden() {
        return true;
    }

    @Override
    public String serialize(OdpsAccount account) {
        if (accept(account)) {
            // Gson writes the instance fields of the runtime class, so cookies, key pair and user
            // details all go into the string.
            return GSON.toJson(account) + SPLIT + getName();
        }
        return null;
    }

    @Override
    public OdpsAccount deserialize(String serializeData) {
        if (serializeData != null) {
            String[] values = serializeData.split(SPLIT);
            // Requires exactly two parts and reads only the first; if the JSON itself contains
            // "###", for instance in a cookie value, the split yields more parts and null is
            // returned.
            if (values.length == 2) {
                return GSON.fromJson(values[0], StudioUserAccount.class);
            }
        }
        return null;
    }

    @Override
    public OdpsAccount createAccountByInput(JPanel inputUI, String name) {
        return null;
    }

    @Override
    public JPanel createInputUI(OdpsAccount account) {
        return null;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public boolean accept(OdpsAccount account) {
        return null != account && account instanceof StudioUserAccount;
    }
}
