/*
 * Implements the user view with a single name, returned as the account name, the display name and
 * the string form.
 */
package com.aliyun.odps.studio.common;

public class UserInfo implements StudioOdpsInfo.User {

    private String _name;

    public UserInfo(String name) {
        _name = name;
    }

    @Override
    public String getAccountName() {
        return _name;
    }

    @Override
    public String getDisplayName() {
        return _name;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
