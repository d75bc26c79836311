package com.aliyun.odps.studio.account;

/**
 * An account given by user name and password. Signing in by password needs the cloud sign-in
 * service, which the studio does not reach: login() fails and the account gives no access.
 */
public class StudioAliyunAccount implements OdpsAccount {
    private String userName;
    private String pwd;
    private String name;

    public StudioAliyunAccount() {
    }

    public StudioAliyunAccount(String userName, String pwd, String name) {
        this.userName = userName;
        this.pwd = pwd;
        this.name = name;
    }

    @Override
    public OdpsAccess getAccess() {
        // Always null, so callers must handle an account with no access.
        return null;
    }

    @Override
    public boolean login() {
        // Always false and changes no state, so isLogged stays false.
        return false;
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean isLogged() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        // The user name doubles as the description.
        return userName;
    }

    @Override
    public String getProviderName() {
        // A fixed name, the same for every account of this kind.
        return "Aliyun Account By Name/Password";
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
