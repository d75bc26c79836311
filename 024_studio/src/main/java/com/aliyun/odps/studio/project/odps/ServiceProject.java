/*
 * Identifies a project by name and service endpoint. It supplies a display label, an ordering and
 * an equality that all tolerate a missing endpoint.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.ide.Environment;

public class ServiceProject implements Comparable<ServiceProject> {
    private String endpoint;
    private String projectName;

    public ServiceProject(String endpoint, String projectName) {
        this.endpoint = endpoint;
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Applies only to the internal production endpoint, where a trailing "_dev" is stripped. For
     * example, "sales_dev" gives "sales" and "sales" stays "sales"; other endpoints give null.
     */
    public String getBaseProject() {
        if (Endpoint.isInternalProd(endpoint)) {
            if (this.projectName.endsWith("_dev")) {
                return this.projectName.substring(0, this.projectName.length() - 4);
            }
            return this.projectName;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(projectName);
        // Shows the host when Environment extracts one, else the raw endpoint, else the name
        // alone.
        String host = Environment.getHost(endpoint);
        if (host != null) {
            sb.append(" (").append(host).append(")");
        } else if (endpoint != null) {
            sb.append(" (").append(endpoint).append(")");
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the name only. Projects that equals treats as equal always share a name, so they
        // get the same hash even when one endpoint is blank.
        return projectName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServiceProject sp = (ServiceProject)o;

        if (!projectName.equals(sp.projectName)) {
            return false;
        } else if (StringUtil.isBlank(getEndpoint()) || StringUtil.isBlank(sp.getEndpoint())) {
            return true;
        }

        return getEndpoint().equals(sp.getEndpoint());
    }

    @Override
    public int compareTo(ServiceProject o) {
        int result = 0;
        if (StringUtil.isNotBlank(getEndpoint()) && StringUtil.isNotBlank(o.getEndpoint())) {
            result = getEndpoint().compareTo(o.getEndpoint());
        }
        if (result == 0) {
            result = projectName.compareTo(o.getProjectName());
        }
        return result;
    }
}
