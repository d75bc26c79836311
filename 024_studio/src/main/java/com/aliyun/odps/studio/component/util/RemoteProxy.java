/*
 * Runs the studio's remote lookups and updates on one shared static thread pool, so UI code can
 * hand off work and get the results later. Most methods submit a runner or lambda and return at
 * once. They pass the outcome to an AsyncFinishListener (taskFinished or taskError), to an
 * AsyncFunctionHandler, or through a returned Future. syncOdpsContainer is the exception: it
 * blocks the caller until the container sync ends or its timeout runs out. fetchBaseProjects also
 * has a blocking form, which its listener form calls from the pool.
 */
package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.Table;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.integration.base.entity.BaseFolderEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.DataWorksProject;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.entity.RegionInfo;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.integration.base.service.TenantService;
import com.aliyun.odps.studio.job.OdpsInstanceListRunner;
import com.aliyun.odps.studio.job.OdpsInstanceQueueRunner;
import com.aliyun.odps.studio.job.info.AsyncInstanceInfo;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.job.runner.InstanceInfoRunner;
import com.aliyun.odps.studio.option.StudioInternalSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.OdpsContainerRunner;
import com.aliyun.odps.studio.project.explorer.OdpsEntityRunner;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteProxy {
    /**
     * All tasks share this pool. ThreadPoolExecutor adds threads beyond the two core ones only
     * when the queue refuses a task. This LinkedBlockingQueue has no bound and never refuses, so
     * at most two tasks run at once and the rest wait in submission order.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(2, 20, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>());

    /**
     * The settings object is read once, when the class loads. getTimeout reads its fields on every
     * call, so changes to this same object's debug fields apply to later calls.
     */
    private static final StudioInternalSettings settings = StudioSettingsManager.getInstance()
        .getStudioSettings().studioInternalSettings;

    /**
     * Debug mode replaces the caller's release timeout. For example, a project timeout of 30 is
     * ignored when enableDebugMode is true, and debugModeTimeout is used instead.
     */
    private static int getTimeout(int timeOutInReleaseMode) {
        return settings.enableDebugMode ? settings.debugModeTimeout : timeOutInReleaseMode;
    }

    public static void syncOdpsContainer(ProgressIndicator pi, Odps localOdps, Odps sdkOdps,
        String endpoint, String projectName, Class clazz) {
        Future<Void> future = executor.submit(new OdpsContainerRunner(pi, localOdps, sdkOdps, endpoint,
            projectName, clazz));
        // The timeout is read after submission, so the runner may already be working. The value is
        // taken as seconds, from the project setting unless debug mode overrides it.
        int timeout = OdpsUtil.getOdpsProjectSetting(endpoint, projectName).getEntityIteratorTimeout();

        try {
            // Blocks the calling thread. A failure inside the runner arrives as ExecutionException
            // and goes to the second catch, which only logs; only the timeout path cancels the
            // task.
            future.get(getTimeout(timeout), TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            StudioUtil.logErrorAndNotice(RemoteProxy.class, "syncOdpsContainer timeout", e);
            // cancel(true) interrupts the pool thread; the runner stops only if it reacts to
            // interruption.
            future.cancel(true);
        } catch (Exception e) {
            StudioUtil.logErrorAndNotice(RemoteProxy.class, "syncOdpsContainer exception", e);
        }
    }

    public static Future<OdpsEntity> syncOdpsEntity(Odps localOdps, Odps sdkOdps, OdpsEntity entity,
        AsyncFinishListener listener) {
        // Returns the pool's Future without waiting; the caller decides whether to block on it.
        return executor.submit(new OdpsEntityRunner(localOdps, sdkOdps, entity, listener));
    }

    public static Future<InstanceInfo> syncInstanceInfo(InstanceInfo instanceInfo, boolean cache) {
        return executor.submit(new InstanceInfoRunner(instanceInfo, cache));
    }

    public static void syncTableDetail(com.aliyun.odps.Odps odps, String projectName, String tableName,
        AsyncFinishListener<Table> listener) {
        // The result reaches the caller only through the listener, because the Future is not
        // returned.
        executor.submit(new TableDetailRunner(odps, projectName, tableName, listener));
    }

    /**
     * Lists the instances from the given time range asynchronously; the listener gets the list.
     */
    public static Future<List<Instance>> getInstanceListInfo(com.aliyun.odps.Odps odps, Date from, Date end,
        boolean ownerOnly, Instance.Status status, String instFilter, AsyncFinishListener<List<Instance>> listener) {
        InstanceFilter filter = new InstanceFilter();
        filter.setOnlyOwner(ownerOnly);
        filter.setFromTime(from);
        filter.setEndTime(end);
        filter.setStatus(status);
        // A null instFilter leaves the quota index unset. Any other value, even an empty string,
        // is passed to the filter.
        if (null != instFilter) {
            filter.setQuotaIndex(instFilter);
        }
        return executor.submit(new OdpsInstanceListRunner(odps, filter, listener));
    }

    public static Future<List<Instance.InstanceQueueingInfo>> getJobQueueList(com.aliyun.odps.Odps odps, Date from,
        Date end, boolean ownerOnly, Instance.Status status, String instFilter,
        AsyncFinishListener<List<Instance.InstanceQueueingInfo>> listener) {
        // Unlike getInstanceListInfo, the raw arguments go to the runner, which builds its own
        // query from them.
        return executor.submit(new OdpsInstanceQueueRunner(odps, from, end, ownerOnly, status, instFilter, listener));
    }

    /**
     * Polls the status of each instance; the listener gets the statuses under the same keys, with
     * the time stamp of the request so that late answers can be told from current ones.
     */
    public static void getInstanceListStatus(long timeStamp, Map<Integer, Instance> instanceMap,
        com.aliyun.odps.Odps odps, AsyncFinishListener<Map<Integer, AsyncInstanceInfo>> listener) {
        // instanceMap is read on the pool thread after this method returns, so the caller must not
        // change it meanwhile. The result uses the same keys, and each value holds the request
        // time stamp, the instance id and the status name. An exception for any instance stops the
        // loop, so the listener then gets only taskError and no partial map.
        executor.submit(() -> {
            try {
                Map<Integer, AsyncInstanceInfo> result = new HashMap<>();
                for (Map.Entry<Integer, Instance> entry : instanceMap.entrySet()) {
                    Instance instance = entry.getValue();
                    AsyncInstanceInfo info = new AsyncInstanceInfo();
                    info.setTimeStamp(timeStamp);
                    info.setId(instance.getId());
                    info.setStatus(instance.getStatus().name());
                    result.put(entry.getKey(), info);
                }
                listener.taskFinished(timeStamp, result);
            } catch (Exception e) {
                listener.taskError(e);
            }
        });
    }

    /**
     * Callback used by the check methods below. It receives only the returned value and has no
     * error path, unlike AsyncFinishListener.
     */
    public interface AsyncFunctionHandler<T> {
        void doProcess(T t);
    }

    //同步dataworks目录，产生异步线程去执行
    public static void getTargetFolder(BaseSyncProject baseProject, String folderPath,
        BaseSyncService.SyncType syncType, AsyncFinishListener<BaseFolderEntity> listener) {
        executor.submit(() -> {
            try {
                BaseFolderEntity targetFolder = baseProject.listTargetFolder(folderPath, syncType);
                // If taskFinished itself throws, the catch below also passes that exception to
                // taskError, so a listener may be called twice. The same holds for every
                // listener-based lambda here.
                listener.taskFinished(targetFolder);
            } catch (Exception e) {
                listener.taskError(e);
            }
        });
    }

    //对于TenantService逻辑方法的调用，单独抽取异步方法执行
    public static void getDataworksProject(TenantService tenantService, String regionId,
        AsyncFinishListener<List<DataWorksProject>> listener) {
        executor.submit(() -> {
            try {
                List<DataWorksProject> projectList = tenantService.listDataWorksProjects(regionId);
                listener.taskFinished(projectList);
            } catch (Exception e) {
                listener.taskError(e);
            }
        });
    }

    public static void getRegionInfos(TenantService tenantService, AsyncFinishListener<List<RegionInfo>> listener) {
        // Same pattern as getDataworksProject, without a region argument.
        executor.submit(() -> {
            try {
                List<RegionInfo> regionInfos = tenantService.listRegionInfos();
                listener.taskFinished(regionInfos);
            } catch (Exception e) {
                listener.taskError(e);
            }
        });
    }

    public static void syncBaseNode(Runnable task) {
        // Submits the task as is; its result and any exception stay in a Future that is not
        // returned.
        executor.submit(task);
    }

    public static void updateBaseNode(BaseSyncProject baseProject, String folderPath,
        String fileName, BaseSyncService.SyncType syncType, NodeType nodeType, String srcCode,
        AsyncFinishListener<Void> listener) {
        executor.submit(() -> {
            try {
                baseProject.updateNode(folderPath, fileName, syncType, nodeType, srcCode);
                // A successful update carries no value, so taskFinished gets null.
                listener.taskFinished(null);
            } catch (Exception e) {
                listener.taskError(e);
            }
        });
    }

    public static void fetchBaseProjects(OdpsAkAccount baseAccount, AsyncFinishListener<List<BaseSyncProject>> listener) {
        // Runs the blocking fetchBaseProjects below on the pool and forwards its list or its
        // exception.
        executor.submit(() -> {
            try {
                List<BaseSyncProject> baseSyncProjects = fetchBaseProjects(baseAccount);
                listener.taskFinished(baseSyncProjects);
            } catch (Exception e) {
                listener.taskError(e);
            }
        });
    }

    /**
     * Blocking form, so call it off the UI thread. It requires a login through LoginUtil and lists
     * the projects for that user's base id. It throws when the list is empty, naming baseAccount
     * in the message.
     */
    public static List<BaseSyncProject> fetchBaseProjects(OdpsAkAccount baseAccount) throws Exception {
        if (!LoginUtil.isAliLogin()) {
            throw new Exception("Current user not ali work login, please login first.");
        }

        StudioUserAccount userAccount = LoginUtil.getLoginAccount();
        TenantService tenantService = TenantService.getInstance(userAccount);
        List<BaseSyncProject> baseSyncProjects =
            tenantService.listD2Projects(userAccount.getUserDetail().getBaseId());
        if (CollectionsUtil.isEmpty(baseSyncProjects)) {
            throw new Exception(StudioBundle.msg("odps.integrate.d2.sync.list.project.empty", baseAccount.getName()));
        }
        BaseSyncService baseSyncService = BaseSyncService.getInstance(baseAccount);
        // Every returned project gets baseAccount and the one BaseSyncService obtained above, so
        // all of them share that service.
        baseSyncProjects.stream().forEach(baseSyncProject -> {
            baseSyncProject.setBaseAccount(baseAccount);
            baseSyncProject.setBaseSyncService(baseSyncService);
        });
        return baseSyncProjects;
    }

    public static void checkBaseNodeExists(BaseSyncProject baseSyncProject, String fileFolder, String fileName,
        BaseSyncService.SyncType syncType, NodeType nodeType, AsyncFunctionHandler<Boolean> functionHandler) {
        // Both the check and the handler run on a pool thread, not the caller's. An exception from
        // the check never reaches the handler.
        executor.submit(() -> {
            functionHandler.doProcess(
                baseSyncProject.checkTargetFile(fileFolder, fileName, syncType, nodeType));
        });
    }

    public static void checkBaseFolderExists(BaseSyncProject baseSyncProject, String fileFolder,
        BaseSyncService.SyncType syncType, AsyncFunctionHandler<Boolean> functionHandler) {
        executor.submit(() -> {
            functionHandler.doProcess(baseSyncProject.checkTargetFolder(fileFolder, syncType));
        });
    }

    public static Future asynLoadTask(Runnable runnable) {
        // A null runnable gives null instead of a Future, so callers must check the result before
        // using it.
        if (null != runnable) {
            return executor.submit(runnable);
        }
        return null;
    }

}
