/*
 * Pairs a local Odps handle with an SDK-side one for a single project and keeps the local metadata
 * in step with the remote side. Whole-project syncs run container by container (tables, functions,
 * resources) through RemoteProxy. Single-entity syncs run an OdpsEntityRunner on the caller
 * thread, on RemoteProxy, or on a one-thread crawler shared by every instance. Each finished sync
 * or deletion is reported to the registered MetaChangedListeners along with the endpoint, so the
 * endpoint should be set before syncing, as forProject does.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioUtil;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.DeleteEntityRunner;
import com.aliyun.odps.studio.project.explorer.OdpsEntityRunner;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StudioOdps implements Odps {

    /**
     * Handle that every project lookup and get-or-create goes through; changeMetaRoot replaces it.
     */
    private Odps localOdps;
    /**
     * Remote-side handle passed with localOdps to every sync and delete runner; setDefaultProject
     * and getSdkTable allow it to be null.
     */
    private Odps sdkOdps;

    private List<MetaChangedListener> listeners = new ArrayList<>();

    /**
     * Shared by all instances: one worker thread and a queue of one, with DiscardOldestPolicy
     * dropping the waiting task when a new one arrives. With A running and B queued, submitting C
     * discards B and queues C, so at most one TRY_ASYNC crawl waits at a time.
     */
    private static ThreadPoolExecutor metaCrawler = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Listener for syncs started here: a finished entity is reported to listeners as changed,
     * while errors are dropped without notice.
     */
    private AsyncFinishListener<OdpsEntity> defaultListener = new AsyncFinishListener<OdpsEntity>() {
        @Override
        public void taskFinished(OdpsEntity result) {
            notifyListener(result, false);
        }

        @Override
        public void taskError(Exception e) {
        }
    };

    /**
     * Passed to every listener callback to say which service the metadata belongs to; null until
     * setEndpoint is called.
     */
    private String endpoint;

    protected StudioOdps() {
    }

    /**
     * The user agent is set on the SDK handle at construction.
     */
    public StudioOdps(Odps local, Odps sdk) {
        localOdps = local;
        sdkOdps = sdk;

        OdpsUtil.setUserAgent(sdkOdps);
    }

    @Override
    public String getDefaultProject() {
        return localOdps.getDefaultProject();
    }

    @Override
    public void setDefaultProject(String project) {
        // Keeps both handles on the same default project; the SDK handle is skipped when absent.
        localOdps.setDefaultProject(project);
        if (sdkOdps != null) {
            sdkOdps.setDefaultProject(project);
        }
    }

    @Override
    public Projects getProjects() {
        // Each call wraps the local project container in a new OdpsProjects bound to this
        // instance.
        return new OdpsProjects((OdpsEntityContainer<Project>) localOdps.getProjects(), this);
    }

    public Caches getCaches() {
        return null;
    }


    public Project getLocalProject(String projectName) {
        // Creates the local project first if needed, so the lookup below finds it.
        initLocalProject(projectName);
        return localOdps.getProjects().get(projectName);
    }

    public void close() {
    }

    public StudioOdpsTables studioTables(String projectName) {
        // The three studio* factories each ensure the local project exists, then wrap one of its
        // containers in a new studio view that refers back to this instance.
        Project project = initLocalProject(projectName);
        return new StudioOdpsTables((OdpsEntityContainer<Table>) project.getTables(), this);
    }

    public StudioOdpsFunctions studioFunctions(String projectName) {
        Project project = initLocalProject(projectName);
        return new StudioOdpsFunctions((OdpsEntityContainer<Function>) project.getFunctions(), this);
    }

    public StudioOdpsResources studioResources(String projectName) {
        Project project = initLocalProject(projectName);
        return new StudioOdpsResources((OdpsEntityContainer<Resource>) project.getResources(), this);
    }

    /**
     * Get-or-create: a project missing from the local store is created under that name, so a first
     * sync of a new project has somewhere to write.
     */
    public Project initLocalProject(String projectName) {
        Projects localProjects = localOdps.getProjects();
        Project localProject = localProjects.get(projectName);
        if (localProject == null) {
            localProject = localProjects.create(projectName);
        }
        return localProject;
    }

    /**
     * Syncs tables, then functions, then resources. A cancel in the indicator stops containers
     * that have not started yet, but not one already running.
     */
    public void sync(ProgressIndicator progressIndicator, String projectName) {
        initLocalProject(projectName);
        syncContainer(progressIndicator, projectName, StudioOdpsTables.class);
        syncContainer(progressIndicator, projectName, StudioOdpsFunctions.class);
        syncContainer(progressIndicator, projectName, StudioOdpsResources.class);
    }

    public void syncContainer(ProgressIndicator pi, String projectName, Class containerClass) {
        // pi may be null, in which case nothing can cancel.
        if (pi != null && pi.isCanceled()) {
            return;
        }

        StudioOdpsEntityContainerBase container = null;
        // The container is chosen by exact class; any other class is logged and skipped without
        // syncing.
        if (containerClass == StudioOdpsTables.class) {
            container = this.studioTables(projectName);
        } else if (containerClass == StudioOdpsFunctions.class) {
            container = this.studioFunctions(projectName);
        } else if (containerClass == StudioOdpsResources.class) {
            container = this.studioResources(projectName);
        }

        if (container == null) {
            StudioManager.getInstance()
                    .getStudioLogger()
                    .error(StudioOdps.class, "not valid container class:" + containerClass);
            return;
        }
        RemoteProxy.syncOdpsContainer(pi, localOdps, sdkOdps, endpoint, projectName, containerClass);

        // Listeners are called only after RemoteProxy.syncOdpsContainer returns, and they receive
        // the container view built before the sync.
        for (MetaChangedListener listener : listeners) {
            listener.metaChanged(pi, endpoint, projectName, container);
        }
    }

    /**
     * Deletes the entities one at a time on the calling thread; p must not be null, and once it is
     * cancelled the remaining entities are skipped.
     */
    public void deleteOdpsEntity(ProgressIndicator p, List<OdpsEntity> list) {
        for (OdpsEntity odpsEntity : list) {
            if (!p.isCanceled()) {
                DeleteEntityRunner deleteEntityRunner = new DeleteEntityRunner(localOdps, sdkOdps, odpsEntity, new AsyncFinishListener<OdpsEntity>() {
                    @Override
                    public void taskFinished(OdpsEntity result) {
                        // A successful delete reaches listeners as metaDeleted rather than
                        // metaChanged.
                        notifyListener(result, true);
                    }

                    @Override
                    public void taskError(Exception e) {
                        // A reported failure is logged and shown to the user with the entity's
                        // project-qualified name.
                        StudioManager.getInstance()
                                .getStudioLogger()
                                .warn(StudioOdps.class, "deleteOdpsEntity exception", e);

                        StudioUtil.showErrorMessage("delete " + odpsEntity.getProject() + "." + odpsEntity.getName() + " error:" + e.getMessage(),
                                "delete fail");
                    }
                });
                deleteEntityRunner.call();
            }
        }
    }

    /**
     * SYNC runs on the caller thread with defaultListener, ignoring the listener argument, and
     * returns null. ASYNC hands off to RemoteProxy. TRY_ASYNC queues on the shared metaCrawler,
     * where a later request can evict it before it runs. Any other type does nothing and returns
     * null.
     */
    public Future<OdpsEntity> syncOdpsEntity(OdpsEntity odpsEntity, AsyncFinishListener listener, MetaSyncType type) {
        switch (type) {
            case SYNC:
                OdpsEntityRunner runner = new OdpsEntityRunner(localOdps, sdkOdps, odpsEntity, defaultListener);
                runner.call();
                break;
            case ASYNC:
                return RemoteProxy.syncOdpsEntity(localOdps, sdkOdps, odpsEntity, listener);
            case TRY_ASYNC:
                return metaCrawler.submit(new OdpsEntityRunner(localOdps, sdkOdps, odpsEntity, listener));
            default:
                break;
        }
        return null;
    }

    /**
     * Background refresh of one entity; the Future is dropped, and completion reaches listeners
     * through defaultListener.
     */
    public void crawlMeta(OdpsEntity odpsEntity) {
        syncOdpsEntity(odpsEntity, defaultListener, MetaSyncType.TRY_ASYNC);
    }

    public void notifyListener(OdpsEntity odpsEntity, boolean isDelete) {
        // Null entities are ignored; isDelete picks metaDeleted over metaChanged for every
        // listener.
        if (odpsEntity == null) {
            return;
        }
        for (MetaChangedListener listener : listeners) {
            if (isDelete) {
                listener.metaDeleted(this.endpoint, odpsEntity);
            } else {
                listener.metaChanged(this.endpoint, odpsEntity);
            }
        }
    }

    /**
     * Builds a placeholder holding only the project and table name and refreshes it synchronously,
     * so listeners hear metaChanged once the runner delivers a non-null result. notifyResource and
     * notifyFunction do the same for their entity kinds.
     */
    public void notifyTable(String projectName, String tableName) {
        Table table = new EmptyStudioTable(projectName, tableName);
        OdpsEntityRunner runner = new OdpsEntityRunner(localOdps, sdkOdps, table, defaultListener);
        runner.call();
    }

    public void notifyResource(String projectName, String resourceName) {
        Resource resource = new EmptyStudioResource(projectName, resourceName);
        OdpsEntityRunner runner = new OdpsEntityRunner(localOdps, sdkOdps, resource, defaultListener);
        runner.call();
    }

    public void notifyFunction(String projectName, String functionName) {
        Function function = new EmptyStudioFunction(projectName, functionName);
        OdpsEntityRunner runner = new OdpsEntityRunner(localOdps, sdkOdps, function, defaultListener);
        runner.call();
    }

    public void addListener(MetaChangedListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the live list, so changes made through it affect later notifications.
     */
    public List<MetaChangedListener> getListeners() {
        return listeners;
    }

    /**
     * Replaces the listener list instead of appending: earlier listeners are dropped, and later
     * addListener calls modify the caller's list.
     */
    public void addListeners(List<MetaChangedListener> listener) {
        this.listeners = listener;
    }

    /**
     * A null project yields the shared empty handle. The filesystem provider is used for the local
     * handle, and also for the remote one when the project is in token mode or local-run. Only
     * otherwise are credentials, endpoint and SDK timeouts from the internal settings put into the
     * properties.
     */
    private static Odps createOdps(final StudioOdpsProject project, boolean local) {
        if (project == null) {
            return EmptyStudioOdps.INSTANCE;
        }
        Properties metaProps = new Properties();
        StudioSettings studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
        metaProps.setProperty("project_name", project.getProjectName());
        if (local || project.getProjectAccess().isTokenMode() || project.isLocalRun()) {
            // ensureMetaRoot runs even for local-run projects, whose root is then replaced by the
            // local-run meta path.
            String metaRoot = project.ensureMetaRoot(true);
            if (project.isLocalRun()) {
                metaRoot = LocalRunProjectUtil.getMetaPath();
            }
            metaProps.setProperty("odps_meta_provider", "odpsql-fs");
            metaProps.setProperty("local_root", metaRoot);
        } else {
            metaProps.setProperty("odps_meta_provider", "odps-sdk");
            {
                OdpsProjectAccess access = project.getProjectAccess();
                metaProps.setProperty("access_id", access.getAccessId());
                metaProps.setProperty("access_key", access.getAccessKey());
                metaProps.setProperty("end_point", access.getEndPoint());
                // Overrides the project_name set above with the name from the access settings.
                metaProps.setProperty("project_name", access.getProjectName());
            }
            {
                metaProps.setProperty("odps_connect_timeout", String.valueOf(studioSettings.studioInternalSettings.sdkConnectTimeout));
                metaProps.setProperty("odps_read_timeout", String.valueOf(studioSettings.studioInternalSettings.sdkReadTimeout));
                metaProps.setProperty("odps_retry_times", String.valueOf(studioSettings.studioInternalSettings.sdkRetryTimes));
            }
        }

        Odps result = OdpsFactory.create(metaProps);
        // Only the non-local handle gets the user agent.
        if (!local) {
            OdpsUtil.setUserAgent(result);
        }
        return result;
    }
    
    public void changeMetaRoot(ProgressIndicator progressIndicator, StudioOdpsProject project) {
        // Swaps in a new local handle for the project and resyncs everything into it; the SDK
        // handle and the listeners are kept.
        localOdps = createOdps(project, true);
        this.sync(progressIndicator, project.getProjectName());
    }

    public static StudioOdps forProject(StudioOdpsProject project) {
        // Builds both handles from the same project and takes the endpoint from its service
        // project, so listener callbacks carry it.
        Odps localOdps = createOdps(project, true);
        Odps sdkOdps = createOdps(project, false);
        StudioOdps studioOdps = new StudioOdps(localOdps, sdkOdps);
        studioOdps.setEndpoint(project.getServiceProject().getEndpoint());
        return studioOdps;
    }

    public static StudioOdps defaultStudioOdps(Odps local, Odps sdk) {
        return new StudioOdps(local, sdk);
    }

    /**
     * Reads straight from the SDK handle, bypassing the local store. Returns null when there is no
     * SDK handle, the project is not found, or the table does not exist.
     */
    public Table getSdkTable(String projectName, String tableName) {
        if (sdkOdps != null) {
            Project project = sdkOdps.getProjects().get(projectName);
            if (project != null) {
                if (project.getTables().exists(tableName)) {
                    return (com.aliyun.odps.compiler.meta.Table) project.getTables().get(tableName);
                }
            }
        }
        return null;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }


    public Odps getSdkOdps() {
        return sdkOdps;
    }
}
