/*
 * Callback that the /buc handler invokes after each login callback.
 */
package com.aliyun.odps.studio.integration.account;

public interface UserLoginListener {

    void loginSuccess();
}
