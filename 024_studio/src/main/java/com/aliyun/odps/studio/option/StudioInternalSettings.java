/*
 * Holds internal switches for debug mode, the SDK retry count, the connect and read timeouts and a
 * debug-mode timeout. Each public field starts from a private constant, and resetToDefaults writes
 * the same constants back, so a new object and a reset one hold identical values.
 */
package com.aliyun.odps.studio.option;

public class StudioInternalSettings implements ISettings {
    public boolean enableDebugMode = false;
    public int sdkRetryTimes = SDK_RETRY_TIMES;
    public int sdkConnectTimeout = SDK_CONNECT_TIMEOUT;
    public int sdkReadTimeout = SDK_READ_TIMEOUT;
    public int debugModeTimeout = DEBUG_MODE_TIMEOUT;

    private final static int SDK_RETRY_TIMES = 1;
    private final static int SDK_CONNECT_TIMEOUT = 5;
    private final static int SDK_READ_TIMEOUT = 5;
    private final static int DEBUG_MODE_TIMEOUT = 1000;

    /**
     * Reassigns the values the field initializers already set, so construction and reset share one
     * code path.
     */
    public StudioInternalSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        enableDebugMode = false;
        sdkRetryTimes = SDK_RETRY_TIMES;
        sdkConnectTimeout = SDK_CONNECT_TIMEOUT;
        sdkReadTimeout = SDK_READ_TIMEOUT;
        debugModeTimeout = DEBUG_MODE_TIMEOUT;
    }
}
