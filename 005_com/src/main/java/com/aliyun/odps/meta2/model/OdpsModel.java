/*
 * Root metadata model holding projects and caches keyed by name, plus a default project that Guice
 * may inject. The Projects and Caches views are anonymous classes built on first request; they
 * delegate lookups to getProject, getCache and deleteCache and throw UnsupportedOperationException
 * for create, listing and project deletion. reset() empties all state and drops those views, and
 * copy() clones the two maps into a fresh instance.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.meta2.aop.Delete;
import com.aliyun.odps.meta2.aop.Load;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Iterator;
import java.util.Map;

public class OdpsModel implements Odps, Model<OdpsModel> {
    /**
     * Optional injection: with no binding under this name the field stays null until
     * setDefaultProject is called.
     */
    @Inject(optional = true)
    @Named("meta.default.project")
    String defaultProject;

    private Map<String, ProjectModel> projects = Maps.newHashMap();
    private Map<String, CacheModel> caches = Maps.newHashMap();

    // so that projects are not loaded repeatedly
    private transient boolean projectsLoaded;

    @Override
    public String getDefaultProject() {
        return defaultProject;
    }

    @Override
    public void setDefaultProject(String project) {
        this.defaultProject = project;
    }

    private Projects projectsImpl;
    private Caches cachesImpl;

    @Override
    public Projects getProjects() {
        if (projectsImpl == null) {
            projectsImpl = new Projects() {
                public Project create(String name) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Project get(String name) {
                    return getProject(name);
                }

                public boolean exists(String name) {
                    return get(name) != null;
                }

                @Override
                public void create(Project entity) {
                    throw new UnsupportedOperationException();
                }

                public void delete(String name) {
                    throw new UnsupportedOperationException();
                }

                public Iterator<Project> iterator() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return projectsImpl;
    }


    @Load(field = "projects", type = "project")
    public Iterable<Project> projects() {
        if (projectsLoaded) {
            return Iterable.class.cast(projects.values());
        }
        projectsLoaded = true;
        return null;
    }

    @Load(field = "projects", type = "project")
    public Project getProject(String name) {
        return projects.get(name);
    }

    @Override
    public void close() {

    }

    @Override
    public OdpsModel copy() {
        // Only the default project and the two maps carry over. The new instance starts with
        // projectsLoaded false and no view objects, so its views are built against the copy rather
        // than against this instance.
        OdpsModel n = new OdpsModel();
        n.defaultProject = defaultProject;
        n.projects = SerDeUtil.cloneValues(projects);
        n.caches = SerDeUtil.cloneValues(caches);
        return n;
    }

    @Load(field = "caches", type = "cache")
    public Cache getCache(String name) {
        return caches.get(name);
    }

    @Delete(field = "caches", type = "cache")
    public Boolean deleteCache(String name) {
        if (caches.containsKey(name)) {
            caches.remove(name);
        }
        return null;
    }

    @Override
    public Caches getCaches() {
        if (cachesImpl == null) {
            cachesImpl = new Caches() {
                @Override
                public Cache get(String name) {
                    // A cache already in the map is served directly; getCache is reached only for
                    // names not yet present.
                    if (caches.containsKey(name)) {
                        return caches.get(name);
                    }
                    return getCache(name);
                }

                public boolean exists(String name) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void create(Cache entity) {
                    throw new UnsupportedOperationException();
                }

                public void delete(String name) {
                    deleteCache(name);
                }

                public Iterator<Cache> iterator() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return cachesImpl;
    }

    @Override
    public void reset() {
        // Assigns new maps instead of clearing the old ones, so a collection returned earlier by
        // projects() keeps its old contents.
        defaultProject = null;
        projects = Maps.newHashMap();
        caches = Maps.newHashMap();

        projectsLoaded = false;
        projectsImpl = null;
        cachesImpl = null;
    }
}
