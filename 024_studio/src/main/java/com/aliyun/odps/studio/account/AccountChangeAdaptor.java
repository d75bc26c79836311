package com.aliyun.odps.studio.account;

/**
 * An account listener to extend, overriding only the changes it cares about.
 */
public abstract class AccountChangeAdaptor implements AccountChangeListener {
}
