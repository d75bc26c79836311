/*
 * Wraps a Resource from the compiler metadata as a project-explorer node. It caches the project
 * and name at construction and hands comment, type, stream and local path to the wrapped resource.
 * It also picks an icon from the resource's type. async refreshes the node through
 * StudioOdps.syncOdpsEntity, queuing listeners while a sync is pending and firing them from the
 * sync callback. A null sync result means the resource was deleted: the wrapped reference is
 * cleared, and the delegating getters then return null. The volatile synced and syncing flags are
 * shared between callers and the callback, and the listener set is guarded by its own monitor.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.Prerequisites;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.meta.MetaSyncType;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import javax.swing.Icon;

public class StudioOdpsResource extends StudioOdpsEntityBase implements Resource{

    /**
     * Replaced by each successful sync and set to null when a sync reports the resource gone,
     * which is why every delegating getter checks it for null first.
     */
    private Resource resource;
    private StudioOdps studioOdps;
    /**
     * Kept apart from resource so getName, getProject and the notifications still work after the
     * resource is cleared.
     */
    private String project;
    private String name;

    public StudioOdpsResource(Resource resource, StudioOdps studioOdps) {
        Prerequisites.ensureNotNull(resource);

        this.resource = resource;
        this.project = resource.getProject();
        this.name = resource.getName();

        this.studioOdps = studioOdps;

        // isSynced measures the local file, so a resource with a non-empty local copy starts out
        // synced and async(false) answers from the cache without contacting the server.
        this.synced = isSynced();
    }

    /**
     * Finds the registered project by endpoint and the resource's own project name, then builds
     * the wrapper on that project's meta.
     */
    public static StudioOdpsResource newResource(String endpoint, Resource resource) {
        StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                .get(endpoint, resource.getProject());
        return new StudioOdpsResource(resource, odpsProject.getMeta());
    }

    /**
     * Looked up through StudioManager on each call rather than stored in a field.
     */
    public StudioOdpsProject getOdpsProject() {
        return StudioManager.getInstance().getStudioOdpsProjects().get(this.studioOdps.getEndpoint(),
                this.project);
    }

    @Override
    public String getComment() {
        return this.resource == null ? null : this.resource.getComment();
    }

    @Override
    public Resource.Type getType() {
        return this.resource == null ? null : this.mappingType(this.resource.getType());
    }

    @Override
    public InputStream getInputStream() {
        return this.resource == null ? null : this.resource.getInputStream();
    }

    @Override
    public String getLocalPath() {
        return this.resource == null ? null : this.resource.getLocalPath();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getProject() {
        return this.project;
    }

    @Override
    public Date getLastModifiedTime() {
        return null;
    }

    @Override
    public Icon getIcon() {
        // After a sync finds the resource deleted, getType returns null and the unknown icon is
        // shown.
        Icon icon;
        Resource.Type type = getType();
        if (type == null) {
            type = Resource.Type.UNKNOWN;
        }
        switch (type) {
            case FILE:
                icon = StudioManager.icons().RESOURCE_FILE();
                break;
            case JAR:
                icon = StudioManager.icons().RESOURCE_JAR();
                break;
            case PY:
                icon = StudioManager.icons().RESOURCE_PYTHON();
                break;
            case ARCHIVE:
                icon = StudioManager.icons().RESOURCE_ARCHIVE();
                break;
            case TABLE:
                icon = StudioManager.icons().RESOURCE_TABLE();
                break;
            case VOLUMEFILE:
                icon = StudioManager.icons().RESOURCE_VOLUMEFILE();
                break;
            case VOLUMEARCHIVE:
                icon = StudioManager.icons().RESOURCE_VOLUMNARCHIVE();
                break;
            case UNKNOWN:
                icon = StudioManager.icons().RESOURCE_UNKNOWN();
                break;
            default:
                icon = null;
                break;
        }
        return icon;
    }

    /**
     * Maps each listed constant to itself and any other constant to UNKNOWN; for example PY stays
     * PY.
     */
    private Resource.Type mappingType(Resource.Type type) {
        Resource.Type result;
        switch (type) {
            case FILE:
                result = Resource.Type.FILE;
                break;
            case JAR:
                result = Resource.Type.JAR;
                break;
            case PY:
                result = Resource.Type.PY;
                break;
            case ARCHIVE:
                result = Resource.Type.ARCHIVE;
                break;
            case TABLE:
                result = Resource.Type.TABLE;
                break;
            case VOLUMEFILE:
                result = Resource.Type.VOLUMEFILE;
                break;
            case VOLUMEARCHIVE:
                result = Resource.Type.VOLUMEARCHIVE;
                break;
            case UNKNOWN:
                result = Resource.Type.UNKNOWN;
                break;
            default:
                result = Resource.Type.UNKNOWN;
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public String getTooltip() {
        String comment = this.getComment();
        // The comment line appears only when a comment exists, and its trailing newline puts the
        // path on its own line; comment "x" and path "/a" give "comment: x\nlocal path: /a".
        comment = (comment == null) ? "" : "comment: " + this.getComment() + "\n";

        String localPath = this.getLocalPath();
        localPath = "local path: " + localPath;
        return comment + localPath;
    }

    private volatile boolean synced = false;
    private volatile boolean syncing = false;
    private Set<AsyncFinishListener> listeners = new HashSet<>();
    /**
     * Used by async(boolean). On finish it shows an info notification only when the sync left
     * resource null; on error it shows the exception message.
     */
    private AsyncFinishListener defaultListener = new AsyncFinishListener() {
        @Override
        public void taskFinished(Object result) {
            if (StudioOdpsResource.this.resource == null) {
                StudioUIManager.getInstance().getUI().showInfoNotification(
                        StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.title", "resource",
                                StudioOdpsResource.this.project, StudioOdpsResource.this.name),
                        StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.msg", "resource",
                                StudioOdpsResource.this.project, StudioOdpsResource.this.name),
                        null);
            }
        }

        @Override
        public void taskError(Exception e) {
            StudioUIManager.getInstance().getUI().showErrorNotification(
                    StudioBundle.msg("projectExplorer.odpsEntity.error.title", "resource",
                            StudioOdpsResource.this.project, StudioOdpsResource.this.name),
                    e.getMessage(), null);
        }
    };

    public Future async(boolean forceSync) {
        return this.async(forceSync, this.defaultListener);
    }

    public Future async(boolean forceSync, AsyncFinishListener<Resource> listener) {
        // Sync from the server when forced, or when neither synced nor already syncing
        forceSync = this.synced ? forceSync : (this.syncing ? forceSync : true);

        if (forceSync) {
            this.syncing = true;
            if (listener != null) {
                synchronized (this.listeners) {
                    this.listeners.add(listener);
                }
            }
        } else {
            // A sync is already pending, so the listener waits for that sync's callback instead of
            // starting a second request.
            if (!this.synced) {
                if (listener != null) {
                    synchronized (this.listeners) {
                        this.listeners.add(listener);
                    }
                }
            } else {
                if (listener != null) {
                    // Already synced, so the listener runs at once on the caller's thread with the
                    // cached resource, which is null if a sync found it deleted.
                    listener.taskFinished(this.resource);
                }
            }
        }

        if (forceSync) {
            return this.studioOdps.syncOdpsEntity(this.resource, new AsyncFinishListener<OdpsEntity>() {
                @Override
                public void taskFinished(OdpsEntity result) {
                    Resource syncedResource = (Resource) result;
                    // The old reference goes to notifyListener with true before it is cleared,
                    // since after the clear it would be null.
                    if (syncedResource == null) {
                        StudioOdpsResource.this.studioOdps.notifyListener(StudioOdpsResource.this.resource, true);
                        StudioOdpsResource.this.resource = null;
                    } else {
                        StudioOdpsResource.this.resource = syncedResource;
                        StudioOdpsResource.this.studioOdps.notifyListener(StudioOdpsResource.this.resource, false);
                    }
                    // The flags are updated before the queued listeners run, so a listener that
                    // calls async(false) sees the finished state and gets the cached answer.
                    StudioOdpsResource.this.synced = true;
                    StudioOdpsResource.this.syncing = false;

                    synchronized (StudioOdpsResource.this.listeners) {
                        for (AsyncFinishListener listener : StudioOdpsResource.this.listeners) {
                            listener.taskFinished(StudioOdpsResource.this.resource);
                        }
                        // Cleared so each queued listener fires once per sync, and later calls
                        // queue into a fresh set.
                        StudioOdpsResource.this.listeners.clear();
                    }
                }

                @Override
                public void taskError(Exception e) {
                    // Resetting synced to false makes the next async(false) start a new request
                    // instead of serving a cache.
                    StudioOdpsResource.this.synced = false;
                    StudioOdpsResource.this.syncing = false;

                    StudioManager.getInstance().getStudioLogger().warn(StudioOdpsResource.class,
                            StudioBundle.msg("projectExplorer.odpsEntity.error.title", "resource",
                                    StudioOdpsResource.this.project, StudioOdpsResource.this.name),
                            e);
                    synchronized (StudioOdpsResource.this.listeners) {
                        for (AsyncFinishListener listener : StudioOdpsResource.this.listeners) {
                            listener.taskError(e);
                        }
                        StudioOdpsResource.this.listeners.clear();
                    }
                }
            }, MetaSyncType.ASYNC);
        }

        // Null whenever no request was started, including cache hits and calls that only queued a
        // listener.
        return null;
    }

    public long getSize() {
        // Zero with no local path; File.length also gives 0 when the file does not exist.
        if (this.getLocalPath() == null) {
            return 0;
        }
        return new File(this.getLocalPath()).length();
    }

    @Override
    public boolean isSynced() {
        // Synced here means a non-empty local copy exists, not that a server sync has finished.
        return this.getSize() > 0;
    }
}
