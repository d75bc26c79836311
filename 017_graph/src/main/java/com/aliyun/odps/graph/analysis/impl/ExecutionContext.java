/*
 * Holds connection settings (project, endpoint, access id and key) and run options such as debug,
 * priority and retry count, and lazily supplies an output writer. The no-argument constructor
 * reads the connection settings from a properties file on the classpath, preferring odps.conf and
 * falling back to odps_config.ini, each with its own key names. The four-argument constructor
 * takes them directly. Settings that are not found stay as empty strings.
 */
package com.aliyun.odps.graph.analysis.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ExecutionContext implements Cloneable {

    /**
     * Key names read from odps.conf. The _OLD group below holds the matching names for
     * odps_config.ini, and only the group for the file actually found is consulted.
     */
    static String CONFIG_FILE_NAME_NEW = "odps.conf";
    static String PROPERTY_PROJECTNAME_NEW = "default.project";
    static String PROPERTY_ENDPOINT_NEW = "endpoint";
    static String PROPERTY_ACCESSID_NEW = "access.id";
    static String PROPERTY_ACCESSKEY_NEW = "access.key";

    static String CONFIG_FILE_NAME_OLD = "odps_config.ini";
    static String PROPERTY_PROJECTNAME_OLD = "project_name";
    static String PROPERTY_ENDPOINT_OLD = "end_point";
    static String PROPERTY_ACCESSID_OLD = "access_id";
    static String PROPERTY_ACCESSKEY_OLD = "access_key";

    private String projectName = "";
    private String endpoint = "";
    private String accessId = "";
    private String accessKey = "";
    /**
     * Neither configuration file sets these options; only the setters change them.
     */
    private boolean debug = false;
    private Integer priority = 9;
    private int retryTimes = 1;

    private AbstractOutputWriter writer;

    public ExecutionContext() {
        this(true);
    }

    /**
     * With loadConf false no file is read and every connection setting stays an empty string.
     */
    public ExecutionContext(boolean loadConf) {
        if (loadConf) {
            Properties prop = new Properties();
            boolean newConsole = true;

            InputStream s;
            try {
                // The lookup goes through this class's class loader, so the file must sit on the
                // classpath, not merely in the working directory.
                s = ExecutionContext.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME_NEW);
                if (s == null) {
                    s = ExecutionContext.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME_OLD);
                    if (s == null) {
                        System.err.println(CONFIG_FILE_NAME_OLD + " not found");
                        // With neither file present, a message is printed and the constructor
                        // returns normally with the defaults in place; no exception reaches the
                        // caller.
                        return;
                    }

                    // Selects the old key names below and also chooses which file name the failure
                    // message reports.
                    newConsole = false;
                }

                prop.load(s);
                if (newConsole) {
                    // Each key is applied only when present and its value is trimmed, so "demo "
                    // is stored as "demo"; absent keys keep the empty string.
                    if (prop.getProperty(PROPERTY_PROJECTNAME_NEW) != null) {
                        this.projectName = prop.getProperty(PROPERTY_PROJECTNAME_NEW).trim();
                    }

                    if (prop.getProperty(PROPERTY_ENDPOINT_NEW) != null) {
                        this.endpoint = prop.getProperty(PROPERTY_ENDPOINT_NEW).trim();
                    }

                    if (prop.getProperty(PROPERTY_ACCESSID_NEW) != null) {
                        this.accessId = prop.getProperty(PROPERTY_ACCESSID_NEW).trim();
                    }

                    if (prop.getProperty(PROPERTY_ACCESSKEY_NEW) != null) {
                        this.accessKey = prop.getProperty(PROPERTY_ACCESSKEY_NEW).trim();
                    }
                } else {
                    if (prop.getProperty(PROPERTY_PROJECTNAME_OLD) != null) {
                        this.projectName = prop.getProperty(PROPERTY_PROJECTNAME_OLD).trim();
                    }

                    if (prop.getProperty(PROPERTY_ENDPOINT_OLD) != null) {
                        this.endpoint = prop.getProperty(PROPERTY_ENDPOINT_OLD).trim();
                    }

                    if (prop.getProperty(PROPERTY_ACCESSID_OLD) != null) {
                        this.accessId = prop.getProperty(PROPERTY_ACCESSID_OLD).trim();
                    }

                    if (prop.getProperty(PROPERTY_ACCESSKEY_OLD) != null) {
                        this.accessKey = prop.getProperty(PROPERTY_ACCESSKEY_OLD).trim();
                    }
                }
            } catch (IOException e) {
                // A read error is reported on standard error and swallowed, and any settings
                // assigned before it remain.
                System.err.println("load " + (newConsole ? CONFIG_FILE_NAME_NEW : CONFIG_FILE_NAME_OLD) + " failed");
            }
        }
    }

    /**
     * Stores the values exactly as given, with no trimming and no file read. Note the parameter
     * order: endpoint, project, id, key.
     */
    public ExecutionContext(String endpoint, String projectName, String accessId, String accessKey) {
        this.projectName = projectName;
        this.endpoint = endpoint;
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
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

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public AbstractOutputWriter getOutputWriter() {
        // The writer is created on the first request, and the same instance is returned on later
        // calls.
        if (writer == null) {
            writer = new DefaultOutputWriter();
        }

        return writer;
    }
}
