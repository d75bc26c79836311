/*
 * Creates project models by name without contacting the metastore. Each load takes a fresh
 * instance from the injected provider, sets its name to id, and returns it.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.model.ProjectModel;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class MetaProjectLoader implements Loader<Project, Odps> {

    private Provider<Project> projectProvider;

    @Inject
    public MetaProjectLoader(Provider<Project> projectProvider) {
        this.projectProvider = projectProvider;
    }

    @Override
    public Project load(Odps parent, String id) throws MetaException {
        // The provider must supply a ProjectModel, or the cast throws ClassCastException.
        ProjectModel project = (ProjectModel) projectProvider.get();
        project.setName(id);
        return project;
    }
}
