/*
 * Represents one project on an ODPS service endpoint and caches what the studio knows about it:
 * table and resource name sets, UDF and built-in function signatures, and role, user, package,
 * caller and owner names. Its identity is a ServiceProject built from the access's real endpoint
 * and project name, and equals and compareTo use only that. Metadata comes through a StudioOdps
 * created lazily by getMeta, and the security lookups go through an SDK project handle created
 * lazily by getSdkProject. Changing the access through setProjectAccessAndSetting rebuilds the
 * key, the handle and the meta, then refreshes project info on a background thread. Values read
 * right after that call can still be the old ones.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.studio.compiler.StudioCompilerContext;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.CsvUtil;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.api.StudioFunctionWithOverloads;
import com.aliyun.odps.studio.project.privilege.SecurityManagerUtils;
import com.aliyun.odps.task.SQLTask;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Icon;

public class StudioOdpsProject extends StudioOdpsEntityBase
        implements Project, Comparable<StudioOdpsProject> {
    private StudioOdps studioOdps;
    private com.aliyun.odps.compiler.meta.Project project;
    /**
     * Case-insensitive TreeSet, so "Orders" and "orders" collapse to one entry, deleteTable
     * removes a name whatever its case, and iteration is sorted without regard to case.
     */
    private Collection<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private Collection<String> resourceNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Keyed by function name, with one signature per overload. A null value marks a function known
     * to have no overloads (see loadUDFSignature). The synchronized wrapper serializes each single
     * call across threads.
     */
    private Multimap<String, FunctionSignature> udfSignatureMultimap = Multimaps.synchronizedMultimap(ArrayListMultimap.create());
    /**
     * isBuildInFunction upper-cases the name it looks up, so only keys stored in upper case can
     * match there.
     */
    private Multimap<String, FunctionSignature> builtinFucSignatureMultimap = Multimaps.synchronizedMultimap(ArrayListMultimap.create());

    /**
     * Public and mutable. getProjectName dereferences it, so every name-based method needs it set
     * first.
     */
    public OdpsProjectAccess projectAccess;
    public OdpsProjectSetting projectSetting = new OdpsProjectSetting();
    /**
     * Changed only through setSynced; this class never sets it to true itself.
     */
    private boolean isSynced = false;

    /**
     * When true, ensureMetaRoot creates no directories and moves nothing, and
     * asyncFetchProjectInfo returns at once.
     */
    private boolean isLocalRun = false;

    private ServiceProject serviceProject;
    /**
     * Written only by the waiting thread in startServiceVersionTask, so it stays null until that
     * query succeeds.
     */
    private String serviceVersion;
    /**
     * Cached after the first non-null lookup; getUser retries while it is still null.
     */
    private String user;
    /**
     * Cached after the first non-null lookup; getOwner retries while it is still null.
     */
    private String owner;
    private Collection<String> roleNames = new LinkedList<>();
    private Collection<String> userNames = new LinkedList<>();
    private Collection<String> packageNames = new LinkedList<>();
    private com.aliyun.odps.Project sdkProject;

    /**
     * Leaves projectAccess null, so the field must be assigned before any method that reads the
     * project name.
     */
    public StudioOdpsProject() {
    }

    /**
     * A null setting is replaced by a fresh default, so projectSetting is not null after this
     * constructor.
     */
    public StudioOdpsProject(OdpsProjectAccess projectAccess, OdpsProjectSetting setting) {
        this.projectAccess = projectAccess;
        if (setting == null) {
            this.projectSetting = new OdpsProjectSetting();
        } else {
            this.projectSetting = setting;
        }
    }

    /**
     * Binds a given compiler project and meta and points the access at the endpoint "local". A
     * null project gets a fixed fallback name, as in StudioOdpsProjects.getDefaultOdpsProject,
     * which passes null with dummy meta.
     */
    public StudioOdpsProject(com.aliyun.odps.compiler.meta.Project project, StudioOdps studioOdps) {
        this.project = project;
        this.studioOdps = studioOdps;
        this.projectAccess = new OdpsProjectAccess();
        this.projectAccess.setProjectName(project == null ? "default_project" : project.getName());
        this.projectAccess.setEndPoint("local");
    }


    @Override
    public String getProject() {
        return getProjectName();
    }

    public Date getLastModifiedTime() {
        return null;
    }

    @Override
    public Tables getTables() {
        // Tables are read from the meta by project name on each call. Functions and resources come
        // from the cached compiler project instead.
        return getMeta().studioTables(getProjectName());
    }

    @Override
    public Functions getFunctions() {
        return getOdpsProject().getFunctions();
    }

    @Override
    public Resources getResources() {
        return getOdpsProject().getResources();
    }

    public Map<String, String> getParameters() {
        return Collections.emptyMap();
    }

    public HboPlan getHboPlan(String signature) {
        return null;
    }

    public String getProjectName() {
        return projectAccess.getProjectName();
    }

    public OdpsProjectAccess getProjectAccess() {
        return this.projectAccess;
    }

    public OdpsProjectSetting getProjectSetting() {
        return this.projectSetting;
    }

    /**
     * The setting is replaced whether or not anything changed. The rest runs only when the new
     * access differs by equals. A map keyed by the old ServiceProject, such as the one in
     * StudioOdpsProjects, still holds this object under its old key afterwards. The method returns
     * whether a rebuild happened.
     */
    public boolean setProjectAccessAndSetting(OdpsProjectAccess projectAccess, OdpsProjectSetting setting) {
        this.projectSetting = setting;
        // Requires the current projectAccess to be non-null, or this throws NullPointerException.
        boolean changed = !this.projectAccess.equals(projectAccess);
        this.projectAccess = projectAccess;
        if (changed) {
            // The key is rebuilt first so that equals, compareTo and getServiceProject reflect the
            // new endpoint and name before anything else runs.
            serviceProject = new ServiceProject(
                    projectAccess.getRealEndPoint(), projectAccess.getProjectName()
            );
            initSdkProject();
            // Clears the cached compiler project so getOdpsProject reloads it from the new meta
            // instead of serving the old project's functions and resources.
            this.project = null;

            // Listeners are read from the old meta before it is replaced, so that subscribers keep
            // receiving meta-change events from the new one.
            List<MetaChangedListener> listeners = studioOdps == null
                    ? new ArrayList<>() : studioOdps.getListeners();
            studioOdps = StudioOdps.forProject(this);
            studioOdps.addListeners(listeners);

            asyncFetchProjectInfo();
        }

        return changed;
    }

    /**
     * Created on first use and not guarded by a lock. Later it is replaced only by
     * setProjectAccessAndSetting.
     */
    public StudioOdps getMeta() {
        if (studioOdps == null) {
            studioOdps = StudioOdps.forProject(this);
        }
        return studioOdps;
    }

    /**
     * Loaded once from the meta by project name and then reused until setProjectAccessAndSetting
     * resets it to null.
     */
    private com.aliyun.odps.compiler.meta.Project getOdpsProject() {
        if (project == null) {
            this.project = getMeta().getLocalProject(projectAccess.getProjectName());
        }
        return this.project;
    }

    /**
     * Can return null: if the lookup failed, the field stays null and every later call tries
     * again. Each load and fetch method checks for null before using the handle.
     */
    public com.aliyun.odps.Project getSdkProject() {
        if (this.sdkProject == null) {
            initSdkProject();
        }
        return this.sdkProject;
    }

    /**
     * Any exception from the SDK lookup is logged and swallowed, so callers see failure only as a
     * null handle.
     */
    private void initSdkProject() {
        Odps odps = OdpsUtil.getOdps(getProjectAccess(), false);

        try {
            this.sdkProject = odps.projects().get(getProjectName());
        } catch (Exception e) {
            StudioManager.getInstance()
                    .getStudioLogger()
                    .error(StudioOdpsProject.class, "getSdkProject fail", e);
        }
    }

    @Override
    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    @Override
    public String getName() {
        return getProjectName();
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().PROJECT();
    }

    @Override
    public String toString() {
        return getProjectName();
    }

    /**
     * Two projects are equal when endpoint and project name match, however their credentials or
     * settings differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof StudioOdpsProject) {
            StudioOdpsProject other = (StudioOdpsProject) obj;
            return getServiceProject().equals(other.getServiceProject());
        }
        return false;
    }

    @Override
    public int compareTo(StudioOdpsProject o) {
        // This ordering is the one the TreeMap in StudioOdpsProjects uses, so the default project
        // picked there follows it.
        return getServiceProject().compareTo(o.getServiceProject());
    }

    /**
     * Returns the live set, so changes by callers show up here and the set keeps its
     * case-insensitive ordering.
     */
    public Collection<String> getTableNames() {
        return tableNames;
    }

    public Collection<String> getResourceNames() {
        return resourceNames;
    }

    /**
     * Built once from the current access. A later direct assignment to projectAccess does not
     * refresh it; only setProjectAccessAndSetting does.
     */
    public ServiceProject getServiceProject() {
        if (serviceProject == null) {
            serviceProject = new ServiceProject(
                    projectAccess.getRealEndPoint(), projectAccess.getProjectName()
            );
        }
        return serviceProject;
    }

    /**
     * Returns <metaCacheRoot>/<host>, falling back to "local" when the endpoint yields no host.
     * For example, root "/cache" with host "hostA" gives "/cache/hostA". With migrate set, an old
     * directory at <metaCacheRoot>/<project> is moved under the service directory only if the
     * target does not exist and this is not a local run.
     */
    public String ensureMetaRoot(boolean migrate) {
        StudioSettings studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
        String metaCacheRoot = studioSettings.generalSettings.metaCacheRoot;

        if (!isLocalRun) {
            FileUtil.ensureDirectoryExists(metaCacheRoot);
        }

        String host = Environment.getHost(projectAccess.getRealEndPoint());
        String servicePath = host != null ? host : "local";
        String serviceMetaRoot = metaCacheRoot + File.separator + servicePath;

        if (!isLocalRun) {
            FileUtil.ensureDirectoryExists(serviceMetaRoot);
        }

        if (migrate) {
            // migrate old meta data
            String oldDirectory = metaCacheRoot + File.separator + getProjectName();
            File file = new File(oldDirectory);

            if (file.exists() && file.isDirectory()) {
                String newDirectory = serviceMetaRoot + File.separator + getProjectName();

                if (!new File(newDirectory).exists() && !isLocalRun) {
                    FileUtil.moveDirectory(oldDirectory, newDirectory);
                }

                // The old directory is deleted whether or not it was moved. If the target already
                // existed, or this is a local run, the old data is discarded.
                FileUtil.deleteDir(oldDirectory);
            }
        }
        return serviceMetaRoot;
    }

    /**
     * Maps a container class to its subdirectory, such as "/cache/hostA/<project>/tables" for
     * StudioOdpsTables, and empties it. Any other class is ignored.
     */
    public void cleanContainerMeta(Class clazz) {
        String metaRoot = ensureMetaRoot(false);
        String projectDir = metaRoot + File.separator + getProjectName();
        String containerDir = null;
        if (clazz == StudioOdpsTables.class) {
            containerDir = projectDir + File.separator + "tables";
        } else if (clazz == StudioOdpsFunctions.class) {
            containerDir = projectDir + File.separator + "functions";
        } else if (clazz == StudioOdpsResources.class) {
            containerDir = projectDir + File.separator + "resources";
        }
        if (containerDir != null) {
            FileUtil.cleanDir(containerDir);
        }
    }

    public Multimap<String, FunctionSignature> getUdfFunctions() {
        return udfSignatureMultimap;
    }

    public Multimap<String, FunctionSignature> getBuiltinFunctions() {
        return builtinFucSignatureMultimap;
    }

    /**
     * Upper-cases the given name before the lookup, so a null name throws.
     */
    public boolean isBuildInFunction(String functionName) {
        return builtinFucSignatureMultimap.containsKey(functionName.toUpperCase());
    }

    /**
     * Replaces the contents rather than the set itself, so references held by callers stay valid
     * and the case-insensitive ordering is kept.
     */
    public void loadTableNames(Collection<String> tableNames) {
        this.tableNames.clear();
        this.tableNames.addAll(tableNames);
    }

    public void loadResourceNames(Collection<String> resourceNames) {
        this.resourceNames.clear();
        this.resourceNames.addAll(resourceNames);
    }

    public void addTableName(String tableName) {
        tableNames.add(tableName);
    }

    public void addResourceName(String resourceName) {
        resourceNames.add(resourceName);
    }

    /**
     * Built-in signatures are always reloaded. UDFs are reloaded only when loadUdf is true, and
     * the indicator only serves to cancel the UDF loop.
     */
    public void loadFunctionSignatures(ProgressIndicator progressIndicator, boolean loadUdf) {
        loadBuiltInFunctionSignatures();
        if (loadUdf)
            loadUdfFunctionSignatures(progressIndicator);
    }

    /**
     * Drops every entry stored under the exact name and re-adds one entry per overload that has a
     * signature. Each entry is rebuilt so that its stored name equals the key. Unlike
     * loadUDFSignature, a function with no overloads is left with no key at all.
     */
    public void replaceFunctionSignature(StudioFunctionWithOverloads functionWithOverloads) {
        udfSignatureMultimap.removeAll(functionWithOverloads.getName());
        for (com.aliyun.odps.compiler.function.Function f : functionWithOverloads.getOverloads()) {
            FunctionSignature signature = f.getSignature();
            if (signature != null) {
                udfSignatureMultimap.put(
                        functionWithOverloads.getName(),
                        new SimpleFunctionSignature(
                                functionWithOverloads.getName(),
                                signature.getParametersInfo(),
                                signature.getReturnType()
                        )
                );
            }
        }
    }

    public void deleteFunctionSignature(String functionName) {
        udfSignatureMultimap.removeAll(functionName);
    }

    public void deleteTable(String tableName) {
        tableNames.remove(tableName);
    }

    public void deleteResource(String resourceName) {
        resourceNames.remove(resourceName);
    }

    /**
     * Scans the keys linearly without regard to case and returns the toString of the first match's
     * list, for example "[null]" for a function recorded without overloads. Returns null when no
     * key matches.
     */
    public String getUserFunctionSignature(String functionName) {
        for (String key : udfSignatureMultimap.keySet()) {
            if (key.equalsIgnoreCase(functionName)) {
                return udfSignatureMultimap.get(key).toString();
            }
        }
        return null;
    }

    /**
     * False whenever projectAccess is null, so a project built with the no-arg constructor counts
     * as not internal.
     */
    public boolean isInternalProdProject() {
        return projectAccess != null
                && Endpoint.isInternalProd(projectAccess.getRealEndPoint());
    }

    /**
     * Copies the signatures from the compiler context tied to this project's meta. Between the
     * clear and the putAll, a reader on another thread sees an empty map. The returned map is the
     * context's own, not this copy.
     */
    public Multimap<String, FunctionSignature> loadBuiltInFunctionSignatures() {
        Multimap<String, FunctionSignature> map =
                StudioCompilerContext.getInstance(getMeta())
                        .getBuiltInFunctionSignature();

        builtinFucSignatureMultimap.clear();
        builtinFucSignatureMultimap.putAll(map);
        return map;
    }

    /**
     * The map is cleared before the loop, so a cancelled load leaves only the functions read
     * before cancellation. Null elements from the iterator are skipped.
     */
    private void loadUdfFunctionSignatures(ProgressIndicator progressIndicator) {
        udfSignatureMultimap.clear();
        StudioOdps meta = getMeta();
        String projectName = getProjectName();
        StudioOdpsFunctions functions = meta.studioFunctions(projectName);

        Iterator iterator = functions.iterator();
        while (iterator.hasNext() && (progressIndicator == null || !progressIndicator.isCanceled())) {
            StudioFunctionWithOverloads functionWithOverloads = (StudioFunctionWithOverloads) iterator.next();
            if (functionWithOverloads == null)
                continue;
            loadUDFSignature(functionWithOverloads);
        }
    }

    /**
     * A null value records a function with no overloads so that containsKey still finds it. A
     * function whose overloads all lack a signature adds no entry.
     */
    private void loadUDFSignature(StudioFunctionWithOverloads functionWithOverloads) {
        // functions may have no overloads, or overloads without a signature
        List<Function> functions = functionWithOverloads.getOverloads();
        if (CollectionsUtil.isEmpty(functions)) {
            udfSignatureMultimap.put(functionWithOverloads.getName(), null);
        } else {
            for (com.aliyun.odps.compiler.function.Function f : functions) {
                FunctionSignature signature = f.getSignature();
                if (signature != null) {
                    udfSignatureMultimap.put(functionWithOverloads.getName(),
                            new SimpleFunctionSignature(functionWithOverloads.getName(),
                                    signature.getParametersInfo(), signature.getReturnType()));
                }
            }
        }
    }

    /**
     * Refills the same collection in place, and only when the listing is non-null, so a failed
     * listing keeps the previous names.
     */
    public void loadRoleNames() {
        StudioManager.getInstance().getStudioLogger().info(StudioOdpsProject.class, "load role names");
        com.aliyun.odps.Project sdkProject = getSdkProject();
        if (sdkProject != null) {
            List<String> list = SecurityManagerUtils.listProjectRoles(sdkProject);
            if (list != null) {
                roleNames.clear();
                roleNames.addAll(list);
            }
        }
    }

    /**
     * Replaces the reference, so a later loadRoleNames clears and refills the caller's collection
     * itself.
     */
    public void setRoleNames(Collection<String> roleNames) {
        this.roleNames = roleNames;
    }

    public Collection<String> getRoleNames() {
        return roleNames;
    }

    public void loadUserNames() {
        StudioManager.getInstance().getStudioLogger().info(StudioOdpsProject.class, "load user names");
        com.aliyun.odps.Project sdkProject = getSdkProject();
        if (sdkProject != null) {
            List<String> list = SecurityManagerUtils.listProjectUsers(sdkProject);
            if (list != null) {
                userNames.clear();
                userNames.addAll(list);
            }
        }
    }

    /**
     * Replaces the reference, so a later loadUserNames clears and refills the caller's collection
     * itself.
     */
    public void setUserNames(Collection<String> userNames) {
        this.userNames = userNames;
    }

    public Collection<String> getUserNames() {
        return userNames;
    }

    /**
     * Unlike roles and users, the field is switched to the returned list instead of being
     * refilled.
     */
    public void loadPackageNames() {
        StudioManager.getInstance().getStudioLogger().info(StudioOdpsProject.class, "load package names");
        com.aliyun.odps.Project sdkProject = getSdkProject();
        if (sdkProject != null) {
            List<String> list = SecurityManagerUtils.listProjectPackages(sdkProject);
            if (list != null) {
                packageNames = list;
            }
        }
    }

    public void setPackageNames(Collection<String> packageNames) {
        this.packageNames = packageNames;
    }

    public Collection<String> getPackageNames() {
        return packageNames;
    }

    /**
     * Runs the five lookups one after another on a single named thread, so the caller returns at
     * once and the results arrive later. Each lookup obtains the SDK handle, and the first one may
     * create it.
     */
    public void asyncFetchProjectInfo() {
        if (isLocalRun)
            return;

        String msg = StudioBundle.msg("projectExplorerView.info.asyncInfo", getProjectName());
        new Thread(() -> {
            loadRoleNames();
            loadUserNames();
            loadPackageNames();
            fetchUser();
            fetchOwner();
        }, msg).start();
    }

    private void fetchUser() {
        StudioManager.getInstance()
                .getStudioLogger()
                .info(StudioOdpsProject.class, "fetch user");
        com.aliyun.odps.Project sdkProject = getSdkProject();
        if (sdkProject != null) {
            String user = SecurityManagerUtils.getUser(sdkProject);
            if (user != null) {
                this.user = user;
            }
        }
    }

    private void fetchOwner() {
        StudioManager.getInstance()
                .getStudioLogger()
                .info(StudioOdpsProject.class, "fetch owner");
        com.aliyun.odps.Project sdkProject = getSdkProject();
        if (sdkProject != null) {
            String owner = SecurityManagerUtils.getProjectOwner(sdkProject);
            if (owner != null) {
                this.owner = owner;
            }
        }
    }

    /**
     * If no value is cached yet, the lookup runs synchronously on the caller's thread. A failed
     * lookup returns null here and is tried again on the next call.
     */
    public String getUser() {
        if (user == null) {
            fetchUser();
        }
        return user;
    }

    @Override
    public String getOwner() {
        if (owner == null) {
            fetchOwner();
        }
        return owner;
    }

    public String getServiceVersion() {
        return this.serviceVersion;
    }

    /**
     * Submits the query and returns the logview link at once. A separate thread waits for success
     * and then parses the CSV result. Row 0 is the header, so for the text "version\n1.0" the
     * value "1.0" is stored and passed to the listener. If waiting or parsing fails, the error is
     * logged and the listener is never called. If submission fails, the user is notified and null
     * is returned.
     */
    public String startServiceVersionTask(AsyncFinishListener<String> listener) {
        StudioManager.getInstance()
                .getStudioLogger()
                .info(StudioOdpsProject.class, "startServiceVersionTask");
        try {
            Odps odps = OdpsUtil.getOdps(getProjectAccess(), false);
            SQLTask task = new SQLTask();
            task.setQuery("select version();");
            // The results are looked up by this name, so it must match the key read in the waiting
            // thread.
            String taskName = "get_version_" + getProjectName();
            task.setName(taskName);

            // The instance is created in the client's default project, not looked up by
            // getProjectName.
            Instance odpsInstance = odps.instances().create(
                    odps.getDefaultProject(),
                    task
            );
            new Thread(() -> {
                try {
                    odpsInstance.waitForSuccess();

                    Map<String, Instance.Result> map = odpsInstance.getTaskResultsWithFormat();
                    String text = map.get(taskName).getString();
                    ArrayList<String[]> result = CsvUtil.csvParser(text);
                    serviceVersion = result.get(1)[0];
                    listener.taskFinished(serviceVersion);
                } catch (Exception e) {
                    StudioManager.getInstance()
                            .getStudioLogger()
                            .error(StudioOdpsProject.class, "wait service version fail", e);
                }
            }, "wait service version").start();
            return OdpsUtil.generateLogview(
                    new SdkInstance(odpsInstance),
                    getProjectAccess()
            );
        } catch (Exception e) {
            StudioUIManager.getInstance()
                    .getUI()
                    .logErrorAndNotice(
                            StudioOdpsProject.class,
                            "startServiceVersionTask fail",
                            e
                    );
        }
        return null;
    }

    public String calcTeslaProjectOverviewUrl() {
        return String.format(
                "https://console.example/maxc/#/business/overview?region=cn-internal&project=%s",
                getProjectName()
        );
    }

    public String calcTeslaProjectTaskUrl() {
        return String.format(
                "https://console.example/maxc/#/business/task/max?region=cn-internal&project=%s",
                getProjectName()
        );
    }

    public boolean isLocalRun() {
        return this.isLocalRun;
    }

    /**
     * ensureMetaRoot and asyncFetchProjectInfo read this flag, so set it before calling them.
     */
    public void setLocalRun(boolean localRun) {
        this.isLocalRun = localRun;
    }
}
