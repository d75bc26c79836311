/*
 * Holds the list of projects in a public field that starts null.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.List;

public class OdpsProjectSettings {

    public List<StudioOdpsProject> allOdpsProjects;

}
