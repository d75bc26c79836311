/*
 * Value key pairing a provider id with an account name; it can be built empty and filled through
 * setters, and equality and hash code depend on both fields, either of which may be null.
 */
package com.aliyun.odps.studio.account;

import java.util.Objects;

/**
 * Key of a stored account: the id (name) of its provider and the account's name.
 */
public class AccountUnitKey {
    private String providerId;
    private String accountName;

    public AccountUnitKey() {
    }

    public AccountUnitKey(String providerId, String accountName) {
        this.providerId = providerId;
        this.accountName = accountName;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and it lets an instance of a subclass compare equal to
        // this key.
        if (!(o instanceof AccountUnitKey)) {
            return false;
        }
        AccountUnitKey other = (AccountUnitKey) o;
        return Objects.equals(providerId, other.providerId) && Objects.equals(accountName, other.accountName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys share a hash; a key
        // changed through its setters after being put in a hash map is no longer found there.
        return Objects.hash(providerId, accountName);
    }
}
