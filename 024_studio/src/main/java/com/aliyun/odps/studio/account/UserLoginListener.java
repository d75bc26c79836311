/*
 * Callback that the local HTTP login server fires on each buc callback.
 */
package com.aliyun.odps.studio.account;

public interface UserLoginListener {

    void loginSuccess();
}
