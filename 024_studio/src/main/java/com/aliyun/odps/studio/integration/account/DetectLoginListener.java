package com.aliyun.odps.studio.integration.account;

/**
 * Told when something needs the login token and there is none yet, so it can open the login.
 */
public interface DetectLoginListener {
    /**
     * Called on the thread asking for the token, on every such request while there is no token.
     */
    void openLogin();
}
