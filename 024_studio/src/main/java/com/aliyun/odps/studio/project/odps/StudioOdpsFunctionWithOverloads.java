/*
 * Wraps a function entity from project metadata, keeps it in sync with the server, and holds the
 * overloads the compiler context resolves for it. The constructor treats a function with a class
 * path as already synced and resolves its overloads at once. async starts a server sync only when
 * forced or when the function is neither synced nor syncing; otherwise it queues the listener or
 * calls it straight away. When a sync ends, the callback replaces the function, re-resolves
 * overloads, updates the flags and drains the queued listeners. sync blocks on that work, and
 * getClassPath and getResources call sync(false) before they read the function.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.compiler.StudioCompilerContext;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.OdpsPythonUtil;
import com.aliyun.odps.studio.project.api.StudioFunctionWithOverloads;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

public class StudioOdpsFunctionWithOverloads extends StudioOdpsFunction implements StudioFunctionWithOverloads, Function {

    // Avoiding repeat call isPythonInstalled
    private static boolean PYTHON_INSTALLED = OdpsPythonUtil.isPythonInstalled();
    /**
     * Searched for as a substring of resolvingError to decide whether a reload shows an error
     * notification.
     */
    private static final String PYODPS_MSG = "No module named odps.udf";

    /**
     * Replaced by the result of each server sync and set to null when the sync returns no entity;
     * after that the getters return null.
     */
    private Function function;
    private StudioOdps studioOdps;
    private String project;
    private String name;

    /**
     * Null means no known error; a non-null value makes getIcon show the error icon.
     */
    private String resolvingError;
    /**
     * Both flags are written by the sync callback and read by callers on other threads, so they
     * are volatile.
     */
    private volatile boolean synced = false;
    private volatile boolean syncing = false;
    /**
     * Listeners wait here while a sync is in flight. Code locks on the set itself to add to it,
     * and it is emptied after every finish or error so each listener fires once.
     */
    private Set<AsyncFinishListener> listeners = new HashSet<>();

    public StudioOdpsFunctionWithOverloads(@NotNull Function function, @NotNull StudioOdps studioOdps) {
        this.function = function;
        this.studioOdps = studioOdps;
        this.name = function.getName();
        this.project = function.getProject();

        // Nothing is fetched from the server here; a function with a class path is treated as
        // synced, and its overloads are resolved against the resolver's current state.
        this.checkSynced();
    }

    /**
     * Used by async(forceSync). After a sync it only acts when the function field has become null,
     * and on error it records the error and notifies studioOdps with false.
     */
    private AsyncFinishListener defaultListener = new AsyncFinishListener() {
        @Override
        public void taskFinished(Object result) {
            if (function == null) {
                StudioUIManager.getInstance().getUI().showInfoNotification(
                        StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.title", "function", project, name),
                        StudioBundle.msg("projectExplorer.odpsEntity.info.deleted.msg", "function", project, name),
                        null
                );
            }
        }

        @Override
        public void taskError(Exception e) {
            setResolvingError(e);
            studioOdps.notifyListener(function, false);
        }
    };

    public static StudioOdpsFunctionWithOverloads newFunction(String endpoint, @NotNull Function function) {
        StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, function.getProject());
        return new StudioOdpsFunctionWithOverloads(function, odpsProject.getMeta());
    }

    public StudioOdpsProject getOdpsProject() {
        return StudioManager.getInstance().getStudioOdpsProjects().get(studioOdps.getEndpoint(), project);
    }

    /**
     * getOverloads always returns this same list instance, and resolveOverload clears and refills
     * it in place, so callers that hold it see updates.
     */
    private List<com.aliyun.odps.compiler.function.Function> overloads = Lists.newArrayList();

    private void checkSynced() {
        try {
            this.synced = function != null && function.getClassPath() != null;
            if (this.synced) {
                this.resolveOverload(false);
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().warn(
                    StudioOdpsFunctionWithOverloads.class,
                    "checkSynced exception, project=" + function.getProject() + ", name=" + function.getName(), e
            );
        }
    }

    @Override
    public String getProject(){
        return this.project;
    }

    @Override
    public List<com.aliyun.odps.compiler.function.Function> getOverloads(){
        return this.overloads;
    }

    /**
     * With reload set, the shared resolver is reset first so no earlier resolution is reused. The
     * list is cleared before resolving and stays empty on any error or when a Python UDF cannot be
     * resolved.
     */
    public void resolveOverload(boolean reload) {
        try {
            StudioCompilerContext resolver = StudioCompilerContext.getInstance(this.studioOdps);
            if (reload) {
                resolver.resetFunctionResolver();
            }
            this.overloads.clear();
            // isPythonUdf goes through getResources, which calls sync(false). Both callers set
            // synced (checkSynced) or syncing (the async callback) beforehand, so that call finds
            // no reason to start another server sync.
            if (isPythonUdf() && !PYTHON_INSTALLED) {
                resolvingError = StudioBundle.msg("function.resolve.pyodps");
            } else {
                this.overloads.addAll(resolver.resolveFunction(function.getProject(), this.name));
                resolvingError = null;
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().warn(
                    StudioOdpsFunctionWithOverloads.class,
                    "resolveOverload exception, project=" + function.getProject() + ", name=" + function.getName(), e);
            setResolvingError(e);
            // setResolvingError always leaves resolvingError non-null. The notification appears
            // only for reloads, which come from forced syncs.
            if (reload && resolvingError.contains(PYODPS_MSG)) {
                StudioUIManager.getInstance().getUI().showErrorNotification(PYODPS_MSG,
                        StudioBundle.msg("function.resolve.pyodps", PYODPS_MSG), null);
            }
        }
    }

    /**
     * Blocks until a sync finishes and returns true only if the server returned a non-null
     * function. It returns false when async started no server sync, for example when already
     * synced and not forced. A timeout or failure is logged, recorded as the resolving error, and
     * reported as false.
     */
    public boolean sync(boolean forceSync) {
        Future future = async(forceSync, null);
        try {
            if (future == null){
                return false;
            }
            // The wait limit is the per-project function timeout, in seconds.
            int timeout = OdpsUtil.getOdpsProjectSetting(this.studioOdps.getEndpoint(), this.project).getFunctionTimeout();
            Function function = (Function) future.get(timeout, TimeUnit.SECONDS);
            return function !=  null;
        }
        catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().warn(StudioOdpsFunctionWithOverloads.class, "sync function exception", e);
            this.setResolvingError(e);
            return false;
        }
    }

    public Future async(boolean forceSync){
        return async(forceSync, defaultListener);
    }

    /**
     * How the inputs choose the case: not synced and not syncing starts a server sync even without
     * force. Not synced but syncing queues the listener and returns null. Synced and not forced
     * calls the listener at once on the caller's thread with the current function and returns
     * null. A forced call always starts a new sync.
     */
    public Future async(boolean forceSync, AsyncFinishListener<Function> listener) {
        boolean syncFromServer = forceSync;
        if (!synced && !syncing) {
            syncFromServer = true;
        }

        if (syncFromServer) {
            // Marks a sync as in flight, so later unforced callers queue their listeners instead
            // of starting another sync.
            syncing = true;
            addAsyncListener(listener);
        } else if (!synced) {
            addAsyncListener(listener);
        } else {
            if (listener != null) {
                listener.taskFinished(function);
            }
        }

        if (syncFromServer) {
            return studioOdps.syncOdpsEntity(function, new AsyncFinishListener<OdpsEntity>() {
                @Override
                public void taskFinished(OdpsEntity result) {
                    Function f = (Function) result;
                    if (f == null) {
                        studioOdps.notifyListener(function, true);
                    }

                    // The field is overwritten even with null, so a deleted function makes
                    // getClassPath and getResources return null afterwards.
                    function = f;
                    if (function != null) {
                        // Runs before synced and syncing change. forceSync is passed as reload, so
                        // a forced sync also resets the shared resolver.
                        resolveOverload(forceSync);
                    }

                    synced = true;
                    syncing = false;

                    if (forceSync && function != null) {
                        studioOdps.notifyListener(function, false);
                    }
                    synchronized (listeners) {
                        // Each queued listener receives the new function, which may be null.
                        listeners.forEach(l -> l.taskFinished(function));
                        listeners.clear();
                    }
                }

                @Override
                public void taskError(Exception e) {
                    // Resetting synced means the next async call goes back to the server.
                    synced = false;
                    syncing = false;

                    StudioManager.getInstance().getStudioLogger().warn(StudioOdpsFunctionWithOverloads.class,
                            StudioBundle.msg("projectExplorer.odpsEntity.error.title", "function", project, name), e);
                    synchronized (listeners) {
                        listeners.forEach(l -> l.taskError(e));
                        listeners.clear();
                    }
                }
            }, MetaSyncType.ASYNC);
        }
        // Null means no server sync was started by this call.
        return null;
    }

    public void addAsyncListener(AsyncFinishListener<Function> listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public boolean isSynced() {
        return synced;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public String toString() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return resolvingError == null ? StudioManager.icons().FUNCTION() : StudioManager.icons().ERROR();
    }
    @Override
    public String getClassPath() {
        // When already synced this returns at once, since sync(false) makes no server call.
        sync(false);
        return function == null ? null : function.getClassPath();
    }
    @Override
    public List<Resource> getResources() {
        sync(false);
        try {
            // Null when the function was removed by a sync; on failure the error is recorded and
            // an empty list is returned instead.
            return function == null ? null : function.getResources();
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().warn(
                    StudioOdpsFunctionWithOverloads.class,
                    "getResources exception, project=" + function.getProject() + ", name=" + function.getName(), e);
            resolvingError = "Load resources fail, " + e.getMessage();
        }
        return Collections.emptyList();
    }
    @Override
    public List<String> getResourceNames() {
        List<String> resourceNames = new ArrayList<String>();
        List<Resource> resources = getResources();
        // Tolerates both the null and the empty results of getResources.
        if (resources != null && resources.isEmpty() == false) {
            resources.forEach(r -> resourceNames.add(r.getName()));
        }
        return resourceNames;
    }
    @Override
    public String getTooltip() {
        String toolTip = "";
        if (synced) {
            toolTip += "classpath:" + getClassPath();
            List<Resource> resources = getResources();
            if (resources != null && !resources.isEmpty()) {
                List<String> resourceNames = new ArrayList<>(resources.size());
                for (Resource resource : resources) {
                    resourceNames.add(resource.getName());
                }
                toolTip += "\n using resources:" + resourceNames;
            }
        } else {
            toolTip += "function resources not synced to local";
        }
        return toolTip;
    }
    public String getResolvingError() {
        return resolvingError;
    }
    /**
     * Order of choice: an OdpsException's error code, on the exception or on its direct cause,
     * then the message, then the cause's message, then a literal. When the message and the code
     * are missing, an earlier non-null resolvingError is kept.
     */
    private void setResolvingError(Throwable e) {
        String errorMsg = "";
        if (e instanceof OdpsException) {
            errorMsg = ((OdpsException)e).getErrorCode();
        } else if (e.getCause() instanceof OdpsException) {
            errorMsg = ((OdpsException)(e.getCause())).getErrorCode();
        }
        if (StringUtil.isNotBlank(errorMsg)) {
            resolvingError = errorMsg;
        } else {
            if (e.getMessage() != null) {
                resolvingError = e.getMessage();
            }
            if (resolvingError == null) {
                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    resolvingError = e.getCause().getMessage();
                } else {
                    resolvingError = "NullPointerException";
                }
            }
        }
    }
    /**
     * True as soon as any resource has the PY type; a failed resource load gives an empty list and
     * so false.
     */
    private boolean isPythonUdf() {
        List<Resource> resources = getResources();
        if (resources != null && !resources.isEmpty()) {
            for (Resource resource : resources) {
                if (Resource.Type.PY.equals(resource.getType())) {
                    return true;
                }
            }
        }
        return false;
    }
}
