/*
 * Holds an Aliyun account name with its access ID and key, plus an optional aliyunKp that is only
 * set through its setter; plain getters and setters expose each field.
 */
package com.aliyun.odps.studio.account.model;

public class Ak extends Model {

    private String accessId;
    private String accessKey;
    private String aliyunAccount;
    private String aliyunKp;

    public Ak() {
    }

    /**
     * Argument order is account, ID, key; aliyunKp stays null until setAliyunKp is called.
     */
    public Ak(String aliyunAccount, String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.aliyunAccount = aliyunAccount;
    }

    public String getAliyunKp() {
        return aliyunKp;
    }

    public void setAliyunKp(String aliyunKp) {
        this.aliyunKp = aliyunKp;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAliyunAccount() {
        return aliyunAccount;
    }

    public void setAliyunAccount(String aliyunAccount) {
        this.aliyunAccount = aliyunAccount;
    }

    /**
     * Replaces the reflective Model output and prints only accessId and aliyunAccount, so the key
     * and aliyunKp never appear in this text.
     */
    @Override
    public String toString() {
        return "{accessId:" + accessId
                + ", aliyunAccount:" + aliyunAccount
                + "}";
    }
}
