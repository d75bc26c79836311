/*
 * Mutable holder that pairs a project's connection addresses (service endpoint, tunnel endpoint,
 * logview host, proxy server) with its OdpsProjectSetting. The constructor sets the name, endpoint
 * and logview host and starts from the default setting. The tunnel endpoint and proxy server stay
 * null until their setters are called. The project name has no setter, so it is fixed once the
 * object is built.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;

public class OdpsProjectWithSetting {
    private String endPoint;
    private String projectName;
    private String tunnelEndpoint;
    private String logviewHost;
    private String proxyServer;

    private OdpsProjectSetting setting;

    /**
     * The project name comes first and the endpoint second, which differs from the order of the
     * fields.
     */
    public OdpsProjectWithSetting(String projectName, String endpoint, String logviewHost) {
        this.endPoint = endpoint;
        this.projectName = projectName;
        this.logviewHost = logviewHost;

        // Starts from the default setting, so getSetting returns a usable setting before any call
        // to setSetting.
        this.setting = OdpsProjectSetting.getDefaultSetting();
    }

    public OdpsProjectSetting getSetting() {
        return setting;
    }

    public void setSetting(OdpsProjectSetting setting) {
        this.setting = setting;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getTunnelEndpoint() {
        return tunnelEndpoint;
    }

    public void setTunnelEndpoint(String tunnelEndpoint) {
        this.tunnelEndpoint = tunnelEndpoint;
    }

    public String getLogviewHost() {
        return logviewHost;
    }

    public void setLogviewHost(String logviewHost) {
        this.logviewHost = logviewHost;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }
}
