package com.aliyun.odps.studio.project.odps;

/**
 * Credentials and location needed to reach one project.
 */
public interface StudioOdpsProjectAccess {
    /**
     * @return Return project name
     */
    String getProjectName();

    /**
     * @return Return access id
     */
    String getAccessId();

    /**
     * @return Return access key
     */
    String getAccessKey();

    /**
     * @return Return end point
     */
    String getEndPoint();
}
