/*
 * Holds the settings for fetching managed messages; resetToDefaults sets a one-hour check interval
 * and a 500 ms timeout.
 */
package com.aliyun.odps.studio.option;

import java.io.InputStream;

public class ManagedMessageSettings implements ISettings {

    public int checkTimeIntervalMillis;

    public int timeoutMillis;

    public String host;
    public int port;

    public String url;

    public InputStream inputStream;

    @Override
    public void resetToDefaults() {

        // 1 * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
        checkTimeIntervalMillis = 1 * 60 * 60 * 1000;
        timeoutMillis = 500;

        host = "messages.example";
        port = 80;
        // The URL is built from host once here and leaves out port, so later changes to host or
        // port do not change url.
        url = "http://" + host + "/studio/managed-message.xml";

        inputStream = null;
    }
}
