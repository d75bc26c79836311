/*
 * Holds the connection settings for one project: name, access id and key, endpoint, optional
 * proxy, tunnel endpoint and log view host. It also keeps token-mode fields and where the settings
 * came from. getEndPoint prefers the proxy when one is set, while getRealEndPoint gives the stored
 * endpoint. validate reports the first missing required field. asPropsFile writes the settings
 * once into a temporary properties file and hands back that same file afterwards.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.studio.component.model.MapBackedDataHolder;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class OdpsProjectAccess extends MapBackedDataHolder implements StudioOdpsProjectAccess {

    public enum AccessSourceType{
        CUSTOM_INPUT,
        DATAWORKS
    }

    private String projectName;
    private String accessId;
    private String accessKey;
    private String endPoint;
    /**
     * Defaults to empty; asPropsFile writes it only when it is not blank.
     */
    private String tunnelEndPoint = "";
    private String proxyEndPoint;
    private String logviewHost = "";
    /**
     * Cached result of asPropsFile. Once set, later calls return this file without rewriting it,
     * so setter changes made after the first call do not reach it.
     */
    private File propFile;

    /**
     * Counts as custom input until set otherwise.
     */
    private AccessSourceType accessSourceType = AccessSourceType.CUSTOM_INPUT;

    private boolean tokenMode = false;
    private String token;
    private String logview;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    @Override
    public String getEndPoint() {
        return StringUtil.isBlank(proxyEndPoint) ? endPoint : proxyEndPoint;
    }

    public void setEndPoint(String endPoint) {
        // Only the first non-blank value sticks, and later calls are ignored once endPoint holds
        // one. setRealEndPoint overwrites it unconditionally.
        if (StringUtil.isBlank(this.endPoint)) {
            this.endPoint = endPoint;
        }
    }

    public String getLogviewHost() {
        return logviewHost;
    }

    public void setLogviewHost(String logviewHost) {
        this.logviewHost = logviewHost;
    }

    public boolean isTokenMode() {
        return tokenMode;
    }

    public void setTokenMode(boolean tokenMode) {
        this.tokenMode = tokenMode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLogview() {
        return logview;
    }

    public void setLogview(String logview) {
        this.logview = logview;
    }

    public String getTunnelEndPoint() {
        return tunnelEndPoint;
    }

    public void setTunnelEndPoint(String tunnelEndPoint) {
        this.tunnelEndPoint = tunnelEndPoint;
    }

    public String getProxyEndPoint() {
        return proxyEndPoint;
    }

    public void setProxyEndPoint(String proxyEndPoint) {
        this.proxyEndPoint = proxyEndPoint;
    }

    public String getRealEndPoint() {
        return endPoint;
    }

    public void setRealEndPoint(String value) {
        endPoint = value;
    }

    public AccessSourceType getAccessSourceType() {
        return accessSourceType;
    }

    public void setAccessSourceType(AccessSourceType accessSourceType) {
        this.accessSourceType = accessSourceType;
    }

    public boolean equals(OdpsProjectAccess opa) {
        // Compares the stored endpoint, not getEndPoint, and checks the proxy separately. The
        // other fields are dereferenced directly, so this object's name, id, key and endpoint must
        // be non-null.
        return projectName.equals(opa.getProjectName())
                && accessId.equals(opa.getAccessId())
                && accessKey.equals(opa.getAccessKey())
                && endPoint.equals(opa.getRealEndPoint())
                && isProxyEndPointEquals(opa.getProxyEndPoint());
    }

    private boolean isProxyEndPointEquals(String otherProxyEndPoint) {
        // Treats blank and null proxies as equal, so "" matches null.
        if (StringUtils.isBlank(proxyEndPoint)) {
            return StringUtils.isBlank(otherProxyEndPoint);
        }
        return proxyEndPoint.equals(otherProxyEndPoint);
    }

    /**
     * Checks the fields in a fixed order and returns a message for the first blank one, or null
     * when all four are present. Tunnel, proxy and log view host are optional.
     */
    public String validate() {
        if (StringUtils.isBlank(projectName)) {
            return "Project Name is blank";
        }
        if (StringUtils.isBlank(accessId)) {
            return "Access Id is blank";
        }
        if (StringUtils.isBlank(accessKey)) {
            return "Access Key is blank";
        }
        if (StringUtils.isBlank(endPoint)) {
            return "End point is blank";
        }
        return null;
    }

    public File asPropsFile() throws IOException {
        if (propFile != null) {
            return propFile;
        }

        // The project name becomes the temp file prefix. File.createTempFile throws
        // IllegalArgumentException for a prefix shorter than three characters.
        File propsFile = File.createTempFile(projectName, "props");
        // The file is removed when the JVM exits normally.
        propsFile.deleteOnExit();
        // Clearing access for everyone and then granting it to the owner leaves the file readable
        // and writable only by its owner, where the file system supports this. The file holds the
        // access key.
        propsFile.setReadable(false, false);
        propsFile.setReadable(true, true);
        propsFile.setWritable(false, false);
        propsFile.setWritable(true, true);
        PrintWriter writer = new PrintWriter(propsFile);
        // Writes one key=value line per setting. The four required settings are always written,
        // and a null value is printed by PrintWriter as "null".
        writer.print("access_id="); writer.println(accessId);
        writer.print("access_key="); writer.println(accessKey);
        writer.print("end_point="); writer.println(endPoint);
        writer.print("project_name="); writer.println(projectName);
        if (StringUtils.isNotBlank(tunnelEndPoint)) {
            writer.print("tunnel_endpoint="); writer.println(tunnelEndPoint);
        }
        if (StringUtils.isNotBlank(logviewHost)) {
            writer.print("log_view_host="); writer.println(logviewHost);
        }
        writer.close();

        // Cached so the next call returns this same file.
        propFile = propsFile;
        return propsFile;
    }
}
