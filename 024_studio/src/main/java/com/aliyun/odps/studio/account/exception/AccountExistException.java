/*
 * Checked exception whose message is the StudioBundle account-exists text, filled in with the
 * given account name.
 */
package com.aliyun.odps.studio.account.exception;

import com.aliyun.odps.studio.component.util.StudioBundle;

public class AccountExistException extends Exception {
    public AccountExistException(String name) {
        super(StudioBundle.msg("accountManager.exception.accountExist", name));
    }
}
