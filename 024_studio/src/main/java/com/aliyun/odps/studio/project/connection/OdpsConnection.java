/*
 * Holds one configured connection: a name, an OdpsService, a project, an OdpsAccess and an
 * OdpsMeta, all fixed at construction. validate reports the first missing required value as a
 * message. asPropertiesFile writes the endpoint, the project and, for access-key access, the key
 * pair into a new temporary key=value file.
 */
package com.aliyun.odps.studio.project.connection;

import com.aliyun.odps.studio.project.meta.OdpsMeta;
import com.aliyun.odps.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class OdpsConnection extends Connection {

    private final String name;
    private final OdpsService odpsService;
    private final String projectName;
    private final OdpsAccess odpsAccess;
    private final OdpsMeta odpsMeta;

    public OdpsConnection(String name,
                          OdpsService odpsService,
                          String projectName,
                          OdpsAccess odpsAccess,
                          OdpsMeta odpsMeta) {
        this.name = name;
        this.odpsService = odpsService;
        this.projectName = projectName;
        this.odpsAccess = odpsAccess;
        this.odpsMeta = odpsMeta;
    }

    public String getName() {
        return name;
    }

    public OdpsService getOdpsService() {
        return odpsService;
    }

    public String getProjectName() {
        return projectName;
    }

    public OdpsAccess getOdpsAccess() {
        return odpsAccess;
    }

    public OdpsMeta getOdpsMeta() {
        return odpsMeta;
    }

    public File asPropertiesFile() throws IOException {
        // Uses projectName as the temp-file prefix, so createTempFile throws
        // IllegalArgumentException when it has fewer than three characters; the suffix has no dot,
        // giving names such as myproj123props.
        File propsFile = File.createTempFile(projectName, "props");
        // try-with-resources flushes and closes the writer before the file is returned.
        try (PrintWriter writer = new PrintWriter(propsFile)) {
            writer.print("end_point=");
            writer.println(odpsService.getEndpoint());
            writer.print("project_name=");
            writer.println(projectName);
            // Token access writes only the end_point and project_name lines.
            if (odpsAccess instanceof OdpsAccess.AccessKeyAccess) {
                OdpsAccess.AccessKeyAccess access = (OdpsAccess.AccessKeyAccess) odpsAccess;
                writer.print("access_id=");
                writer.println(access.getAccessId());
                writer.print("access_key=");
                writer.println(access.getAccessSecret());
            }
        }
        return propsFile;
    }

    /**
     * Checks run in order and the first failure wins: when the project name and the endpoint are
     * both blank, only "Project Name is blank" comes back; null means every check passed.
     */
    public String validate() {
        if(StringUtils.isBlank(projectName)) {
            return "Project Name is blank";
        }
        if(StringUtils.isBlank(odpsService.getEndpoint())) {
            return "End point is blank";
        }
        if(odpsAccess instanceof OdpsAccess.AccessKeyAccess) {
            OdpsAccess.AccessKeyAccess access = (OdpsAccess.AccessKeyAccess) odpsAccess;
            if(StringUtils.isBlank(access.getAccessId())) {
                return "Access Id is blank";
            }
            if(StringUtils.isBlank(access.getAccessSecret())) {
                return "Access Key is blank";
            }
        }
        return null;
    }
}
