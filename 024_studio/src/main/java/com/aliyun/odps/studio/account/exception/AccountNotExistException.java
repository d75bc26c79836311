/*
 * Checked exception whose message is the StudioBundle account-not-exist text, filled in with the
 * given account name.
 */
package com.aliyun.odps.studio.account.exception;

import com.aliyun.odps.studio.component.util.StudioBundle;

public class AccountNotExistException extends Exception {
    public AccountNotExistException(String name) {
        super(StudioBundle.msg("accountManager.exception.accountNotExist", name));
    }
}
