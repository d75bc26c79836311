/*
 * Holds connection-test options for the project explorer; defaults enable the test with 3-second
 * connect and request timeouts.
 */
package com.aliyun.odps.studio.option;

public class ProjectExplorerSettings implements ISettings{

    public boolean needTestConnection;
    public int testConnectionEstablishTimeoutInSeconds;
    public int testConnectionRequestNetworkTimeoutInSeconds;

    @Override
    public void resetToDefaults() {
        needTestConnection = true;
        testConnectionEstablishTimeoutInSeconds = 3;
        testConnectionRequestNetworkTimeoutInSeconds = 3;
    }
}
