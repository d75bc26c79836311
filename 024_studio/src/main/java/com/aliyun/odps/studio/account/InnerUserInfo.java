package com.aliyun.odps.studio.account;

import com.aliyun.odps.studio.common.StudioOdpsInfo;

/**
 * A staff member behind a cloud account, as the studio service tells: staff number (-1 when unknown), nick name and account.
 */
public class InnerUserInfo implements StudioOdpsInfo.User {
    /**
     * Holds 0 until setStaffNo is called.
     */
    private int staffNo;
    private String staffNickName;
    private String aliyunAccount;

    public int getStaffNo() {
        return staffNo;
    }

    public void setStaffNo(int staffNo) {
        this.staffNo = staffNo;
    }

    public String getStaffNickName() {
        return staffNickName;
    }

    public void setStaffNickName(String staffNickName) {
        this.staffNickName = staffNickName;
    }

    public String getAliyunAccount() {
        return aliyunAccount;
    }

    public void setAliyunAccount(String aliyunAccount) {
        this.aliyunAccount = aliyunAccount;
    }

    @Override
    public String getAccountName() {
        // The account name is the cloud account, not the nick name.
        return aliyunAccount;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the account only when no nick name is set. An empty nick name is still
        // used.
        return staffNickName == null ? aliyunAccount : staffNickName;
    }
}
