/*
 * A plain holder for the user's details, with one getter and one setter per field and no checks.
 * Every field is a String that stays null until its setter is called, so readers must expect a
 * missing value.
 */
package com.aliyun.odps.studio.account.model;

/**
 * The signed-in studio user's details as the tenant service returns them.
 */
public class UserDetail {
    private String baseId;
    /**
     * accountName and nick are kept separately. Nothing here falls back from one to the other when
     * either is null, unlike the display name in InnerUserInfo.
     */
    private String accountName;
    private String nick;
    private String mail;
    private String yunAccount;
    private String businessId;
    private String bucId;

    public String getBaseId() {
        return baseId;
    }

    /**
     * Each setter stores the value as given, without trimming or validation, so a blank or null
     * value passes straight through.
     */
    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getYunAccount() {
        return yunAccount;
    }

    public void setYunAccount(String yunAccount) {
        this.yunAccount = yunAccount;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBucId() {
        return bucId;
    }

    public void setBucId(String bucId) {
        this.bucId = bucId;
    }
}
