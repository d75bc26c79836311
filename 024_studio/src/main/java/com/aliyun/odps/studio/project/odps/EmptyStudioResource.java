/*
 * A resource whose content is always empty, since reading its stream reaches end of input at once.
 * It can wrap an existing Resource, copying that resource's project and name and forwarding owner,
 * times, comment, type and local path to it. It can also be built from a project and name alone,
 * in which case those forwarded accessors return null.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.Resource;

import java.io.InputStream;
import java.util.Date;

public class EmptyStudioResource implements Resource {

    private String project;
    private String name;

    /**
     * Null when built from project and name; each delegating getter checks it before forwarding.
     */
    private Resource resource;

    /**
     * The given resource must not be null, since its project and name are read here.
     */
    public EmptyStudioResource(Resource resource) {
        this.resource = resource;
        this.project = resource.getProject();
        this.name = resource.getName();
    }

    public EmptyStudioResource(String project, String name) {
        this.project = project;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getOwner() {
        if (resource == null) {
            return null;
        }
        return resource.getOwner();
    }

    @Override
    public Date getCreationTime() {
        if (resource == null) {
            return null;
        }
        return resource.getCreationTime();
    }

    @Override
    public Date getLastModifiedTime() {
        if (resource == null) {
            return null;
        }
        return resource.getLastModifiedTime();
    }

    @Override
    public String getComment() {
        if (resource == null) {
            return null;
        }
        return resource.getComment();
    }

    @Override
    public Type getType() {
        if (resource == null) {
            return null;
        }
        return resource.getType();
    }

    @Override
    public InputStream getInputStream() {
        // Returns a new stream on each call whose read gives -1 immediately. A caller reading all
        // bytes gets zero bytes, even when the wrapped resource has content of its own.
        return new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        };
    }

    @Override
    public String getLocalPath() {
        if (resource == null) {
            return null;
        }
        return resource.getLocalPath();
    }
}
