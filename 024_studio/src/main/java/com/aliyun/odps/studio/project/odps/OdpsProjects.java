/*
 * A project collection that adapts a lower-level entity container, passing StudioOdpsProject.class
 * and the StudioOdps to the shared base; create returns null instead of a project.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;

public class OdpsProjects extends StudioOdpsEntityContainerBase<Project>
                          implements Projects {
    public OdpsProjects(OdpsEntityContainer<Project> projectOdpsEntityContainer, StudioOdps studioOdps) {
        super(projectOdpsEntityContainer, StudioOdpsProject.class, studioOdps);
    }

    @Override
    public Project create(String name) {
        return null;
    }
}
