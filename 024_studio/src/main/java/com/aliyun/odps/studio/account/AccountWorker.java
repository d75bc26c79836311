package com.aliyun.odps.studio.account;

/**
 * The host's way to show the account settings, for panels that send the user there.
 */
public interface AccountWorker {
    /**
     * Returns nothing, so the caller does not learn what the user did.
     */
    void openAccountSetting();
}
