/*
 * An account backed by an access-key pair that needs no login, so login() and isLogged() always
 * report success and logout() does nothing.
 */
package com.aliyun.odps.studio.account;

import com.aliyun.odps.studio.component.util.StudioBundle;

public class OdpsAkAccount implements OdpsAccount {
    private String name;
    private String description;
    /**
     * Set only through setAccountName, not by either constructor.
     */
    private String accountName;
    private OdpsAccess.AccessKeyAccess access;

    public OdpsAkAccount(String accessId, String accessKey, String name) {
        this.access = OdpsAccess.getAccessByAK(accessId, accessKey);
        this.name = name;
    }

    public OdpsAkAccount(OdpsAccess.AccessKeyAccess access, String name) {
        this.access = access;
        this.name = name;
    }

    @Override
    public OdpsAccess getAccess() {
        return access;
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public void logout() {

    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean isLogged() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return StudioBundle.msg("accountManager.account.akAccount.description");
    }

    @Override
    public String getProviderName() {
        // Must equal OdpsAkAccountProvider.NAME, because the manager looks up the serializer by
        // this string.
        return "Aliyun Account By AccessKey";
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Until accountName is set, string concatenation prints it as null: name "dev" gives
     * "dev(null)".
     */
    @Override
    public String getDisplayName() {
        return name + "(" + accountName + ")";
    }
}
