/*
 * Builds the single settings map a SQL task runs with, keyed by flag name. Session settings given
 * at construction go into settingsByJava, which every getter reads and which is the caller's own
 * map when one is passed. initQuerySetting (once, guarded by hasInit) or mergeScriptSettings runs
 * mergeSettings to layer in renamed keys, project properties, cluster values, global flags and
 * memory caps, and then handleRerunLogic to adjust service mode, the optimizer rule blacklist and
 * the legacy DAG flag for reruns. Pairs recorded by the two-argument setEnv are replayed at the
 * end of each merge, so they beat every other source. getRuntimeSettings returns a separate copy
 * with defaults clamped into range and the ACL string added. Static blocks build the rename table,
 * the session-override list and the internal key set that drive renaming, precedence and filtering
 * for external projects.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.util.GFDecode;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.FlightingConfig;
import com.aliyun.odps.sqltask.contract.TaskStatus;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.project.ClusterMeta;
import com.aliyun.odps.sqltask.project.ProjectExtendedMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.aliyun.odps.sqltask.project.ProjectReleaseRange;
import com.aliyun.odps.sqltask.project.SandboxConfig;
import com.aliyun.odps.sqltask.project.ServerMetaManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds two maps: settingsByJava is the working map that merges rewrite in place, and
 * settingsBySystem only records setEnv(key, value) pairs so mergeSettings can reapply them after
 * everything else.
 */
public class SettingsManager {

    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private FlightingConfig flightingConfig;

    /**
     * Written only by setEnv(key, value); mergeSettings copies it over the working map as its last
     * step, so these pairs override project, cluster and global values.
     */
    private Map<String, String> settingsBySystem;

    /**
     * The working map: every getter, merge step and rerun adjustment reads and writes this one
     * object.
     */
    private Map<String, String> settingsByJava;

    /**
     * Filled lazily by getProjectReleaseRange and then kept for the object's lifetime.
     */
    private ProjectReleaseRange projectReleaseRange;

    /**
     * Transient and only passed through the getter and setter.
     */
    private transient String hboSignature;

    private transient Logger logger = SqlTaskLogger.getLogger();

    /**
     * Null until getCurrentProject resolves it; the one-argument constructor leaves it null so
     * resolution waits for the first call.
     */
    private String currentProject;

    /**
     * Set by initQuerySetting only after every step has succeeded, so later calls skip the whole
     * merge.
     */
    private boolean hasInit;

    /**
     * Case-sensitive match: "only", "all" and "limited" give true, while "off", null and any other
     * text, such as "ONLY", give false.
     */
    public static boolean isRunInServiceMode(String serviceMode) {
        if ("off".equals(serviceMode)) {
            return false;
        } else if ("only".equals(serviceMode)) {
            return true;
        } else if ("all".equals(serviceMode)) {
            return true;
        } else if ("limited".equals(serviceMode)) {
            return true;
        }
        return false;
    }

    public FlightingConfig getFlightingConfig() {
        return flightingConfig;
    }

    public void setFlightingConfig(FlightingConfig flightingConfig) {
        this.flightingConfig = flightingConfig;
    }

    public void setHboSignature(String hboSignature) {
        this.hboSignature = hboSignature;
    }

    public String getHboSignature() {
        return hboSignature;
    }

    /**
     * Resolved once and cached: if the working map has the hex-named marker key its value is used
     * as the project, otherwise the Context project name; later changes to either source are not
     * picked up.
     */
    public String getCurrentProject() {
        if (currentProject == null) {
            currentProject = settingsByJava.containsKey("e4b889e593a5e8afb7e59083e9a5ad21")
                    ? settingsByJava.get("e4b889e593a5e8afb7e59083e9a5ad21")
                    : Context.getInstance().getProjectName();
        }

        return currentProject;
    }
    /**
     * Uses a fresh empty map and reads the project name from Context right away instead of lazily.
     */
    public SettingsManager() {
        this(new HashMap<>(), Context.getInstance().getProjectName());
    }

    /**
     * Passes a null project so getCurrentProject decides it on first use, which lets the marker
     * key in these settings pick the project.
     */
    public SettingsManager(Map<String, String> sessionSettings) {
        this(sessionSettings, null);
    }

    /**
     * A null map is replaced with a new one; otherwise the caller's map is kept by reference, so
     * every later merge, rename and removal is visible to the caller.
     */
    public SettingsManager(Map<String, String> sessionSettings, String project) {
        this.settingsByJava = sessionSettings == null ? new HashMap<String, String>() : sessionSettings;
        this.settingsBySystem = new HashMap();
        hasInit = false;
        this.currentProject = project;
    }

    /**
     * Fetched on first use for whichever project getCurrentProject returns; mergeSettings reads
     * the field directly right after calling this, relying on that call having filled it.
     */
    private ProjectReleaseRange getProjectReleaseRange() {
        if (projectReleaseRange == null) {
            projectReleaseRange = ProjectMetaUtil.getProjectReleaseRange(getCurrentProject());
        }

        return projectReleaseRange;
    }

    /**
     * Writes to both maps; the settingsBySystem copy is what lets this value survive
     * mergeSettings, which would otherwise let project or cluster values replace it.
     */
    public void setEnv(String key, String value) {
        this.settingsByJava.put(key, value);
        this.settingsBySystem.put(key, value);
    }

    /**
     * Writes only the working map, so a later mergeSettings may overwrite it; a log line is
     * written only when a different non-null value was there, e.g. set("a","1") then set("a","2")
     * logs once, and repeating "2" logs nothing.
     */
    public void set(String key, String value) {
        String previousValue = this.settingsByJava.put(key, value);
        if (previousValue != null && !previousValue.equals(value)) {
            logger.info("value replaced", previousValue, key, value);
        }
    }

    /**
     * Unlike the two-argument form this bulk form skips settingsBySystem, so these values are not
     * protected from being overwritten during mergeSettings.
     */
    public void setEnv(Map<String, String> settings) {
        this.settingsByJava.putAll(settings);
    }

    /**
     * Returns null both for an absent key and for a key mapped to null.
     */
    public String getValueByKey(String key) {
        if (!settingsByJava.containsKey(key)) {
            return null;
        }
        return this.settingsByJava.get(key);
    }

    public String get(String key) {
        return settingsByJava.get(key);
    }

    /**
     * Adds script-level settings and reruns the full merge and rerun handling; a null map is
     * ignored. Unlike initQuerySetting it neither checks nor sets hasInit and does not run
     * checkUserSettings.
     */
    public void mergeScriptSettings(Map<String, String> input) {
        if (input == null) {
            return;
        }

        settingsByJava.putAll(input);
        mergeSettings();
        handleRerunLogic();
    }

    /**
     * Returns the live working map, not a copy, so callers' edits change this manager's state.
     */
    public Map<String, String> getFinalSettings() {
        return this.settingsByJava;
    }

    /**
     * True when the hex-named marker key is present at all, whatever its value, or when the
     * compiler verify flag is exactly "true" (case-sensitive).
     */
    public boolean isTestingMode() {
        return settingsByJava.containsKey("e4b889e593a5e8afb7e59083e9a5ad21")
            || "true".equals(settingsByJava.get("odps.compiler.verify"));
    }

    /**
     * Copies the working map first so the default filling and clamping below never change the
     * settings other getters see.
     */
    public Map<String, String> getRuntimeSettings() {
        Map<String, String> ret = new HashMap<>();
        for(Map.Entry<String, String> it: settingsByJava.entrySet()) {
            ret.put(it.getKey(), it.getValue());
        }

        mergeWithDefaultValues(ret);
        Context context = Context.getInstance();
        // Put last, so it replaces any value a user set under the same key.
        ret.put(ODPS_REQUEST_CONDITION_PARAMETERS, context.getAclString());

        return ret;
    }

    /**
     * String flags are filled only when absent; numeric flags are parsed, defaulted and clamped
     * into range; the timeout is clamped only if present. For reducer.instances: absent gives
     * "-1", "20000" gives "10000", "-5" gives "0", and "-1" stays "-1" because a value equal to
     * the default is never clamped.
     */
    private static void mergeWithDefaultValues(Map<String, String> settings) {
        merge(settings, "odps.sql.map.aggr", "true");
        merge(settings, "alsario.moye.compress.intermediate", "true");
        merge(settings, "alsario.moye.mapMerge", "true");
        merge(settings, "odps.sql.mapper.merge.smallfiles", "true");
        merge(settings, "odps.sql.cfile2.enable", "true");
        merge(settings, "odps.sql.cfile2.lazy.enable", "true");
        merge(settings, "odps.sql.reshuffle.dynamicpt", "true");
        merge(settings, "odps.sql.mapjoin.running.mode.local", "false");

        // The default equals the minimum here, so any value below 500000 is raised to it and any
        // above 1000000 is lowered to it.
        merge(settings, "odps.sql.join.buffer.size", 500000, 500000, 1000000);
        // Long overload, since the 2147483648 upper bound does not fit in an int.
        merge(settings, "odps.sql.window.buffer.size", 536870912L, 0L, 2147483648L);  // 512M - 2G
        merge(settings, "odps.sql.join.buffer.memory", 1073741824L, 0L, 4294967296L); // 1G - 4G
        merge(settings, "odps.sql.join.swaptime", 100, 0, 200);
        // Default -1 lies below the 50 minimum on purpose: -1 passes through untouched as the
        // default, while an explicit "30" is raised to 50.
        merge(settings, "odps.sql.joiner.cpu", -1, 50, 800);
        merge(settings, "odps.sql.mapper.cpu", -1, 50, 800);
        merge(settings, "odps.sql.reducer.cpu", -1, 50, 800);
        merge(settings, "odps.sql.mapper.split.size", -1, 1, Integer.MAX_VALUE);
        merge(settings, "odps.sql.reducer.instances", -1, 0, 10000); // 0-10000
        merge(settings, "odps.sql.joiner.instances", -1, 0, 10000);  // 0-10000
        // An explicit value equal to the -256 default is kept; any other value is forced into 64
        // to 3072, e.g. "-100" becomes "64".
        merge(settings, "odps.sql.udf.python.memory", -256, 64, 3072);
        merge(settings, "odps.sql.mapjoin.memory.max", -1, 128, 8192);
        merge(settings, "odps.sql.cfile2.field.maxsize", 8192, 128, 512000);
        merge(settings, "odps.sql.cfile2.page.size", 64, 16, 16384);
        merge(settings, "odps.sql.cfile2.strip.size", 128, 0, 1024);
        merge(settings, "odps.sql.cfile2.mmap.size", 256, 16, 65536);
        merge(settings, "odps.sql.cfile2.index.stride", 10000, 1000, 1000000); // 1k-1M
        // No default is added here: an absent timeout stays absent, while "5000" becomes "3600"
        // and "-3" becomes "0".
        checkMinMax(settings, "odps.sql.udf.timeout", 0L, 3600L);
    }

    /**
     * Fill-only: a key already present, even with a null value, is left alone.
     */
    private static void merge(Map<String, String> settings, String flag, String defaultValue) {
        if (!settings.containsKey(flag)) {
            settings.put(flag, defaultValue);
        }
    }

    /**
     * An absent key takes the default; a present value must parse as an int, else a
     * RuntimeException naming the flag is thrown, and text outside int range fails the same way
     * rather than being clamped. The result is written back as a plain decimal string, so "007"
     * becomes "7".
     */
    private static void merge(Map<String, String> settings, String flag, int defaultValue, int min, int max) {
        int finalValue;
        if (!settings.containsKey(flag)) {
            finalValue = defaultValue;
        } else {
            try {
                finalValue = Integer.parseInt(settings.get(flag));
            } catch (NumberFormatException e) {
                throw new RuntimeException("Flag " + flag + " has wrong format of Integer type", e);
            }
        }

        // Clamping is skipped when the value equals the default, which is what lets defaults
        // outside [min, max], such as -1, act as a pass-through marker.
        if (finalValue != defaultValue) {
            if (finalValue < min) {
                finalValue = min;
            }
            if (finalValue > max) {
                finalValue = max;
            }
        }
        settings.put(flag, String.valueOf(finalValue));
    }

    /**
     * Same rules as the int overload but parsed as long, for byte sizes such as the 512M to 2G
     * window buffer range.
     */
    private static void merge(Map<String, String> settings, String flag, long defaultValue, long min, long max) {
        long finalValue;
        if (!settings.containsKey(flag)) {
            finalValue = defaultValue;
        } else {
            try {
                finalValue = Long.parseLong(settings.get(flag));
            } catch (NumberFormatException e) {
                throw new RuntimeException("Flag " + flag + " has wrong format of Integer type", e);
            }
        }

        if (finalValue != defaultValue) {
            if (finalValue < min) {
                finalValue = min;
            }
            if (finalValue > max) {
                finalValue = max;
            }
        }
        settings.put(flag, String.valueOf(finalValue));
    }

    /**
     * Unlike merge there is no default and no pass-through value: any present value is clamped,
     * and a non-numeric one throws.
     */
    private static void checkMinMax(Map<String, String> settings, String flag, long min, long max) {
        if (!settings.containsKey(flag)) {
            return; // do nothing if key not exists in settings map
        }
        long finalValue;
        try {
            finalValue = Long.parseLong(settings.get(flag));
        } catch (NumberFormatException e) {
            throw new RuntimeException("Flag " + flag + " has wrong format of Integer type", e);
        }

        if (finalValue < min) {
            finalValue = min;
        }
        if (finalValue > max) {
            finalValue = max;
        }
        settings.put(flag, String.valueOf(finalValue));
    }

    /**
     * Falls back to "csv" when the output format key is absent or mapped to null.
     */
    public String getResultFormatAs() {
        String ret = getValueByKey(ODPS_SQL_SELECT_OUTPUT_FORMAT);
        return ret == null ? "csv" : ret;
    }

    public Map<String, String> getFinalSettingsForPreParse() {
        return this.settingsByJava;
    }

    /**
     * Compares case-insensitively, so "Script" and "SCRIPT" also count; null counts as not script
     * mode.
     */
    public boolean isScriptMode() {
        String submitMode =  settingsByJava.get("odps.sql.submit.mode");
        return submitMode != null && "script".equals(submitMode.toLowerCase());
    }
    /**
     * Only the text "true", in any case, counts; absent means false.
     */
    public boolean isPlanningOnly() {
        String planningOnly =  settingsByJava.get(ODPS_SQL_PLANNING_ONLY);
        return planningOnly != null && "true".equals(planningOnly.toLowerCase());
    }

    /**
     * Writes the exact value isPlanningOnly looks for.
     */
    public void setPlanningOnly() {
        settingsByJava.put(ODPS_SQL_PLANNING_ONLY, "true");
    }

    /**
     * Parser-2 mode is the default: absent keys all lead to true, and only an exact "false" parser
     * flag, an exact "sql" planner mode, or a runtime mode equal to "GANJIANG" ignoring case turns
     * it off.
     */
    public boolean isOdps2Mode() {
        if (Objects.equals("false", getValueByKey(ODPS_SQL_PLANNER_PARSER_ODPS2))) {
            return false;
        }

        if (Objects.equals("sql", getValueByKey(ODPS_SQL_PLANNER_MODE))) {
            return false;
        }

        if ("GANJIANG".equals(StringUtil.toUpperCase(getValueByKey(ODPS_SQL_RUNTIME_MODE)))) {
            return false;
        }
        return true;
    }

    /**
     * Defaults to "v1" when the key is absent.
     */
    public String getMeteringMode() {
        String valueByKey = getValueByKey(ODPS_SQL_METERING_MODE);
        if (valueByKey == null) {
            return "v1";
        }
        return valueByKey;
    }

    /**
     * True unless the key holds exactly "false"; absent or any other text, including "FALSE",
     * gives true.
     */
    public boolean isFastMode() {
        return !Objects.equals(getValueByKey("odps.sql.sqltask.pytojava"), "false");
    }

    /**
     * Asks the project info dependency for an isolation package using cluster, current project and
     * the raw session isolation value, which may be null. Nothing is written unless a non-empty
     * package name comes back; then subprocess mode becomes "on" for an isolation value of "all"
     * in any case, and "auto" otherwise.
     */
    public void mergeSandboxSettings() {
        Context context = Context.getInstance();
        String sessionIsolationEnable = settingsByJava.get(ODPS_ISOLATION_SESSION_ENABLE);
        String isolationPackageName = context.getDependencyFactory().getProjectInfo().getIsolationPackageName(
            context.getClusterName(), getCurrentProject(), sessionIsolationEnable);
        if (isolationPackageName != null && !isolationPackageName.isEmpty()) {
            settingsByJava.put(ODPS_SQL_RUNTIME_ISOLATION_PACKAGE, isolationPackageName);
            settingsByJava.put(ODPS_SQL_SUBPROCESS_MODE, "all".equalsIgnoreCase(sessionIsolationEnable) ? "on" : "auto");
        }
    }

    /**
     * Removes only from the working map; a value stored through setEnv(key, value) is still in
     * settingsBySystem and comes back at the next mergeSettings.
     */
    public void remove(String key) {
        this.settingsByJava.remove(key);
    }

    /**
     * Runs the full merge once per object: merge, rerun handling, logging, user limits, then the
     * init mark; later calls only log and return.
     */
    public void initQuerySetting() {
        Context.getInstance();

        if (hasInit) {
            logger.logInfo("skip initQuerySetting");
            return;
        }

        // mergeSettings must run first because the rerun step appends to the rule blacklist and
        // reads the service mode that merging has just settled.
        mergeSettings();

        handleRerunLogic();

        // keep decoded secrets out of the log
        Map<String, String> loggedSettings = new HashMap<>(settingsByJava);
        // The removals act on the copy, so the working map keeps the credential values for the
        // later stages that read it.
        loggedSettings.remove(STS_RAM_ACCESS_KEY_SECRET);
        loggedSettings.remove(RAM_KEY_SECRET);
        logger.info(" final settings", JsonHelper.create().toJson(loggedSettings));

        // Runs after merging, so values coming from project or cluster settings are checked too; a
        // limit breach or non-numeric value throws out of initQuerySetting.
        checkUserSettings();

        // Checked only with assertions enabled; it expects the timezone step in mergeSettings to
        // have left the key in the map.
        assert settingsByJava.containsKey(ODPS_SQL_TIMEZONE);

        // Reached only when every earlier step returned normally, so an exception leaves hasInit
        // false and a retry redoes the whole merge.
        hasInit = true;
    }

    /**
     * Order matters: external filtering, renaming and expansion, project settings, timezone,
     * cluster values, global and credential keys, memory caps, and finally the setEnv replay.
     * Later steps overwrite or fill around earlier ones, so moving a step changes which source
     * wins.
     */
    private void mergeSettings() {

        // Used only for the replication flag below; the credential block fetches the factory
        // again.
        GlobalDependencyFactory dependencyFactory = DependencyProvider.getDependencyFactory();

        // Non-local runs of external projects drop every key not allowed for them before anything
        // else is merged, then get marked public; local runs skip both the filter and the
        // release-range lookup, since && stops early.
        if (!Context.getInstance().isLocalRun() && getProjectReleaseRange().isExternal) {
            filterSettingsForExternal(settingsByJava, projectReleaseRange.externalProperties);
            settingsByJava.put(ODPS_MODE_PUBLIC, "true");
        }

        // Runs after the filter so only surviving keys are expanded and renamed into their target
        // flags.
        expandSessionSettings();
        Map<String, String> settings = settingsByJava;

        // Project properties and the project encryption setting below are skipped for local runs.
        if (!Context.getInstance().isLocalRun()) {
            mergeProjectSettings(getCurrentProject(), settings);
        }

        // Placed after project settings so a project-level timezone is already in the map when
        // this step reads it.
        SQLTaskTimezoneUtil.getTimezoneOrSetDefaultValue(settings);

        // Cluster values mostly only fill keys still absent after the project step, so they rank
        // below session and project values; the service mode is the exception.
        mergeClusterSettings(settings);

        // Overwritten from the global flag each time, whatever the session set.
        settings.put("odps.replication.default.replicated",
            dependencyFactory.getGlobalFlag().getStringValue("odps_replication_default_cluster_save_full_data"));

        // A service mode of "only", ignoring case, forces the wait-resource timeout to "600",
        // replacing any user value.
        String smode = settings.get(ODPS_SERVICE_MODE);
        if (smode != null && Objects.equals(ProjectMetaUtil.ToLowerCaseString(smode), "only")) {
            settings.put(ODPS_SERVICE_MODE_WAIT_RESOURCE_TIMEOUT, "600");
        }

        setIfNotExist(settings, "odps.optimizer.cbo.timeout.millis", "300000");
        // The rule "pojr" is appended on every merge: an absent blacklist becomes "pojr" and "abc"
        // becomes "abc,pojr".
        String blacklist = "pojr";
        if (settings.get(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK) != null) {
            blacklist = settings.get(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK) + ",pojr";
        }
        settings.put(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK, blacklist);
        setIfNotExist(settings, ODPS_OPTIMIZER_CBO_PARALLELISM_RATIO, "-1");
        // The instance name always comes from Context, replacing any user value.
        settings.put(ODPS_TASK_INSTANCE_NAME, Context.getInstance().getInstanceId());

        // The token-manager and RAM keys are copied from global flags of the same names, replacing
        // any session value; the two secret values pass through GFDecode first and are later
        // dropped from the logged copy.
        GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
        settings.put(STS_TOKEN_MGR_SERVER_URI,
                globalFlag.getStringValue(STS_TOKEN_MGR_SERVER_URI));
        settings.put(STS_RAM_ACCESS_KEY_ID,
                globalFlag.getStringValue(STS_RAM_ACCESS_KEY_ID));
        settings.put(STS_RAM_ACCESS_KEY_SECRET,
                GFDecode.decode(globalFlag.getStringValue(STS_RAM_ACCESS_KEY_SECRET)));
        settings.put(RAM_HOST,
                globalFlag.getStringValue(RAM_HOST));
        settings.put(RAM_KEY_ID,
                globalFlag.getStringValue(RAM_KEY_ID));
        settings.put(RAM_KEY_SECRET,
                GFDecode.decode(globalFlag.getStringValue(RAM_KEY_SECRET)));

        // merge project encryption setting, if exist
        String projectEncryptionSetting = Context.getInstance().isLocalRun() ? null : ProjectMetaUtil.getProjectEncryptionSetting(getCurrentProject());
        // Only a non-null project encryption setting is written, so an absent one leaves any
        // session value in place.
        if (projectEncryptionSetting != null) {
            settings.put(ODPS_SQL_ENCRYPTION_SETTING, projectEncryptionSetting);
        }

        // apply memory limits
        applyMemoryLimit("odps.sql.mapper.memory", settings);
        // Caps are applied after project and cluster merging, so they also limit memory values
        // that came from those sources.
        applyMemoryLimit("odps.sql.reducer.memory", settings);
        applyMemoryLimit("odps.sql.joiner.memory", settings);

        // The replay comes last so setEnv(key, value) pairs beat every value written above,
        // including credentials and the instance name.
        settingsByJava.putAll(settingsBySystem);
    }

    /**
     * Adjusts settings from the task's rerun status and message, then always passes through
     * handleDag2RerunFlag, which may change the service mode and legacy DAG flag even on a first
     * run.
     */
    private void handleRerunLogic() {
        Map<String, String> settings = settingsByJava;
        Context context = Context.getInstance();
        String rerunMsg = context.getTaskInfo().getRerunReson();
        boolean disableDAG2 = false;

        // Only a task marked for rerun after service mode gets service mode turned off and the
        // optimizer-specific changes below.
        if (context.getTaskInfo().getTaskStatus() == TaskStatus.NeedReRunForServiceMode) {
            Map<String, String> calSettings = settings;
            //service 模式下，若优化重跑的原因是 lot 下mapjoin 表过大则关闭优化器 的mapjoin规则
            calSettings.put(ODPS_SERVICE_MODE, "off");
            // Matches the fail-flag prefix followed by the map-join text; "hj" is appended even if
            // already listed, e.g. "pojr" becomes "pojr,hj", and DAG2 is disabled for the rerun.
            if (rerunMsg != null && rerunMsg.contains(OPTIMIZER_FAIL_FLAG + " small table exceeds when auto map join applied")) {
                String s = calSettings.get(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK);
                if(s == null) {
                    calSettings.put(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK, ",hj");
                } else {
                    s += ",hj";
                    calSettings.put(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK, s);
                }
                disableDAG2 = true;
            }
            // A circle rerun adds "hj" without duplicating it, turns shuffle removal off, and
            // records a marker key so later stages can see the change was applied.
            if (rerunMsg != null && rerunMsg.contains("[OPTIMIIZER_RERUN_FOR_CIRCLE]")) {
                addOptions2CboRuleFilterBlack("hj", settings);
                settings.put(SHUFFLE_REMOVE, "false");
                settings.put("[OPTIMIIZER_RERUN_FOR_CIRCLE]APPLYED", "true");
                disableDAG2 = true;
                logger.logInfo("InstanceId:%s, Hit Circle In One Task Rerun and disable remove shuffle");
            }
        }

        // Read after the possible "off" above, so the DAG2 handler restores whatever mode this
        // rerun ended up with.
        String smode = settings.getOrDefault(ODPS_SERVICE_MODE, "off");
        handleDag2RerunFlag(disableDAG2, settings, rerunMsg, smode, logger);
    }

    /**
     * With disableDAG2 set, forces service mode off and the legacy DAG flag on. Otherwise it acts
     * only when the legacy flag is explicitly not true (absent counts as "true") and the message
     * carries the DAG2 marker, whose JSON payload then picks the service mode and the DAG flag.
     */
    private static void handleDag2RerunFlag(boolean disableDAG2, Map<String, String> settings, String rerunMsg, String smode, Logger logger) {
        if (disableDAG2) {
            logger.info("Disable DAG2 for last rerun.");
            settings.put(ODPS_SERVICE_MODE, "off");
            settings.put(ODPS_LEGACY_DAG, "true");
        } else {
            String key = "[RERUN_FOR_DAG2-";
            // Boolean.valueOf is true only for "true" in any case, so any other text, like "yes",
            // counts as legacy off here.
            if (!Boolean.valueOf(settings.getOrDefault(ODPS_LEGACY_DAG, "true"))
                    && null != rerunMsg
                    && rerunMsg.contains(key)) {
                try {
                    // Takes the text after the marker up to and including the first "}" of "}]":
                    // for "[RERUN_FOR_DAG2-{"KEEP_SMODE":true,"DAG2":false}]" this yields
                    // {"KEEP_SMODE":true,"DAG2":false}, which keeps smode and sets the legacy flag
                    // to "true".
                    String js = rerunMsg.substring(rerunMsg.indexOf(key) + key.length(), rerunMsg.indexOf("}]") + 1);
                    Map<String, Boolean> mode = new Gson().fromJson(js, new TypeToken<Map<String, Boolean>>() {
                    }.getType());
                    if (mode.containsKey("KEEP_SMODE")) {
                        // A true value keeps the service mode captured before this call; false
                        // forces "off". A JSON null unboxes with an exception and lands in the
                        // catch below.
                        settings.put(ODPS_SERVICE_MODE, mode.get("KEEP_SMODE") ? smode : "off");
                    }
                    if (mode.containsKey("DAG2")) {
                        // The flag is inverted: DAG2 true means legacy off, written as "false".
                        settings.put(ODPS_LEGACY_DAG, mode.get("DAG2") ? "false" : "true");
                    }
                    logger.warning("rerun job",
                            "for DAG2",
                            "SMODE", settings.getOrDefault(ODPS_SERVICE_MODE, smode),
                            "DAG2", settings.getOrDefault(ODPS_LEGACY_DAG, "true"));
                } catch (Exception e) {
                    // Any failure, such as a missing "}]", a "}]" before the marker, or JSON that
                    // is malformed or not a boolean map, restores the captured service mode and
                    // turns the legacy DAG on.
                    logger.warning("SMODE", smode, "DAG2:false", rerunMsg, e.getMessage());
                    settings.put(ODPS_SERVICE_MODE, smode);
                    settings.put(ODPS_LEGACY_DAG, "true");
                }
            }
        }
    }

    /**
     * Appends option to the comma-separated blacklist unless an exact element already equals it:
     * "pojr,abc" becomes "pojr,abc,hj", and "pojr,hj" stays as is. Both callers reach this after
     * mergeSettings has put the blacklist key, so an existing value is returned here.
     */
    private static void addOptions2CboRuleFilterBlack(String option, Map<String, String> settings) {
        String rawValue = settings.putIfAbsent(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK, option);
        String[] split = rawValue.split(",");
        List<String> values = Arrays.stream(split).collect(Collectors.toList());
        if (values.contains(option)) {
            return;
        }
        values.add(option);
        settings.put(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK, StringUtil.join(",", values));
    }

    /**
     * Each JDBC count may be at most 256: "256" passes, "257" throws a RuntimeException naming the
     * flag, and non-numeric text throws from parseInt.
     */
    private void checkUserSettings() {
        String splitsNum = getValueByKey(ODPS_SQL_JDBC_SPLITS_NUM);
        if ((null != splitsNum) && Integer.parseInt(splitsNum) > ODPS_SQL_JDBC_SPLITS_MAX_NUM) {
            throw new RuntimeException("the value of odps.sql.jdbc.splits.num exceeds the max value " + ODPS_SQL_JDBC_SPLITS_MAX_NUM + ".");
        }

        String reducerNum = getValueByKey(ODPS_SQL_JDBC_REDUCE_NUM);
        if ((null != reducerNum) && Integer.parseInt(reducerNum) > ODPS_SQL_JDBC_REDUCE_MAX_NUM) {
            throw new RuntimeException("the value of odps.sql.jdbc.reducer.num exceeds the max value " +  ODPS_SQL_JDBC_REDUCE_MAX_NUM + ".");
        }
    }

    /**
     * A key present with a null value counts as existing and is left alone.
     */
    private static void setIfNotExist(Map<String, String> settings, String key, String value) {
        if (!settings.containsKey(key)) {
            settings.put(key, value);
        }
    }

    /**
     * Caps key at its ".max" companion, or 12288 when that is absent, and never raises a value:
     * "16384" with no max becomes "12288", and with max "20000" it stays "16384". An absent key
     * stays absent; non-numeric text in either key throws CompileErrorException.
     */
    private static void applyMemoryLimit(String key, Map<String, String> settings) {
        int maxMemory = ODPS_SQL_MEMORY_DEFAULT_MAX;
        String max = settings.get(key + ".max");
        if (max != null) {
            try {
                maxMemory = Integer.parseInt(max);
            } catch (NumberFormatException e) {
                throw new CompileErrorException("Flag " + key + ".max" +
                        " require a numeric value, but was set " + max);
            }
        }
        String value = settings.get(key);
        if (value != null) {
            try {
                settings.put(key, String.valueOf(Math.min(Integer.parseInt(value), maxMemory)));
            } catch (NumberFormatException e) {
                throw new CompileErrorException("Flag " + key +
                        " require a numeric value but was set " + value);
            }
        }
    }

    /**
     * Reads the project's SQL_SETTING map, applies fixed defaults to it, then writes it over the
     * session map, so project values win except for flags in the session-override list that the
     * session sets. Sandbox settings and five global-flag values follow and always overwrite their
     * keys.
     */
    private void mergeProjectSettings(String project, Map<String, String> settings) {
        Map<String, String> projectSetting = ProjectMetaUtil.getProjectProperty(project, "SQL_SETTING");
        if (projectSetting != null) {
            // Any planner mode other than exactly "lot", including absent, is replaced with
            // "hybrid" before session precedence is decided.
            if (!Objects.equals("lot", projectSetting.get(ODPS_SQL_PLANNER_MODE))) {
                projectSetting.put(ODPS_SQL_PLANNER_MODE, "hybrid");
            }

            //默认配置项
            projectSetting.put(ODPS_SQL_PREPARSE_ODPS2, "lot");
            projectSetting.put(ODPS_SQL_PLANNER_PARSER_ODPS2, "true");
            projectSetting.put(ODPS_COMPILER_OUTPUT_FORMAT, "lot,pot");
            projectSetting.put(ODPS_SQL_RUNTIME_MODE, "EXECUTIONENGINE");
            projectSetting.put("odps.service.mode.enable.odps2", "true");
            // The playback value depends on Context's realtime mode: "none" in that mode, "parse"
            // otherwise.
            if (Context.getInstance().isSqlRtMode()) {
                projectSetting.put("odps.compiler.playback", "none");
            } else {
                projectSetting.put("odps.compiler.playback", "parse");
            }

            // With the marker key present and the ignore-filter flag exactly "true", session
            // values are copied over the project map, so the session wins on every key and no deny
            // list is applied.
            if (isFlightingMode() && Objects.equals(get("odps.sql.flighting.ignore.flagfilter"), "true")) {
                projectSetting.putAll(settings);
            } else {
                // A session value for an override-listed flag survives because the project copy is
                // dropped, e.g. a session planner mode "sql" stays "sql" rather than becoming
                // "hybrid".
                for (String flag : sessionOverrideProjectFlagList) {
                    if (settings.containsKey(flag)) {
                        projectSetting.remove(flag);
                    }
                }

                // Flags on the deny list are dropped from the session map, so only a project
                // value, if any, can set them.
                for (String flag : OdpsFlags.ALWAYS_SESSION_DENY_FLAGS) {
                    settings.remove(flag);
                }
            }

            for (Map.Entry<String, String> it : projectSetting.entrySet()) {
                settings.put(it.getKey(), it.getValue());
            }
        }

        // Runs before mergeClusterSettings, so the sandbox and JRE keys it writes are already
        // present and the fill-only cluster step leaves them alone.
        ProjectExtendedMeta projectExtendedMeta = ProjectMetaUtil.getProjectExtendedMeta(project);
        if (projectExtendedMeta != null) {
            mendSandboxSetting(projectExtendedMeta, settings);
        }

        GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();

        // These five keys are overwritten with global-flag values, formatted as "true"/"false" or
        // decimal text.
        settings.put(ODPS_DIRECT_READ_ROUTE, String.valueOf(globalFlag.getBooleanValue("odps_g_direct_read_route_enable")));
        settings.put(ODPS_CHOOSE_CLUSTER_MAX_PARTITIONS, String.valueOf(globalFlag.getIntValue("odps_g_choose_cluster_partitions_max")));
        settings.put(ODPS_HIVE_ONDEMAND_ENABLE, String.valueOf(globalFlag.getBooleanValue("odps_g_hive_ondemand_enable")));
        settings.put(ODPS_HIVE_ONDEMAND_COUNT, String.valueOf(globalFlag.getIntValue("odps_g_hive_ondemand_count")));
        settings.put(ODPS_EXSTORE_TABLE_GET, String.valueOf(globalFlag.getBooleanValue("odps_g_exstore_table_get_enable")));
    }

    /**
     * Copies per-cluster values for a fixed list of keys; nothing happens when there is no cluster
     * metadata or no entry for this cluster.
     */
    private static void mergeClusterSettings(Map<String, String> settings) {
        String clusterName = Context.getInstance().getClusterName();
        ClusterMeta clusterConfigInfo = ServerMetaManager.getClusterConfigInfo();
        if (clusterConfigInfo == null) {
            return;
        }

        Map<String, String> clusterSettings = clusterConfigInfo.getSettings(clusterName);
        if (clusterSettings == null)
            return;
        // Passing false makes these fill-only: a value already set by the session, project or
        // sandbox step is kept.
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_USE_TEMPFILE_SHUFFLE,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SANDKING_ENABLE,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SANDKING_ENABLE_GUARD,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_ENV_VARS,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JRE_HOME,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_UDF_SANDBOX_ABI,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_UDF_SANDBOX_ABI_WHITELIST,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_SUBPROCESS_MODE,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_APPNAME,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_PARTNAME,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_SHUFFLE_APPNAME,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_SHUFFLE_PARTNAME,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_SHUFFLE_MINCOPY,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_SHUFFLE_MAXCOPY,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_JOB_STREAMLINE2_MIN_STREAMBUF,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_READ_ROUTE_DEFAULT_ALGORITHM,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_FINISH_REPLICATION_TIME_THRESHOLD,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_REPLICATION_WAIT_TIMEOUT,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_READ_ROUTE_PARAMETER,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_ENABLED,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_TOLERATERATIO,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_PERCENTS,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_DURATION,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_MAXLASTINSTANCENUM,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_DATAPROCESSPERCENT,
                settings,
                false);
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SQL_BACKUPINSTANCE_DATAPROCESSRATETOLERATERATIO,
                settings,
                false);

        setPropertyFromClusterInfo(clusterSettings,
                ODPS_TASK_LOCK_MANAGER_NAME,
                settings,
                false);

        // The only key passed true: a non-null cluster service mode replaces any session or
        // project value.
        setPropertyFromClusterInfo(clusterSettings,
                ODPS_SERVICE_MODE,
                settings,
                true);

    }

    /**
     * Writes only non-null cluster values; with clusterOverrideProject false it also skips keys
     * already present in sets, even when mapped to null.
     */
    static void setPropertyFromClusterInfo(Map<String, String> clusterSettings, String key,
                                           Map<String, String> sets, boolean clusterOverrideProject) {
        if (clusterOverrideProject || !sets.containsKey(key)) {
            String value = clusterSettings.get(key);
            if (value != null) {
                sets.put(key, value);
            }
        }
    }


    /**
     * The JNI key is always written: the project's value lower-cased when non-empty, otherwise
     * "false". The sandking flag always comes from the global flag, and the JRE home is set only
     * when the project sandbox names a version.
     */
    private static void mendSandboxSetting(ProjectExtendedMeta projectExtendedMeta, Map<String, String> settings) {
        String allowSandbox = "false";
        Map<String, String> sandboxSettings = projectExtendedMeta.get("SANDBOX_SETTING");
        if (sandboxSettings != null) {
            if (sandboxSettings.containsKey(SANDBOX_JAVA_ALLOW_JNI)) {
                String s = sandboxSettings.get(SANDBOX_JAVA_ALLOW_JNI);
                if (s != null && s.length() > 0) {
                    allowSandbox = ProjectMetaUtil.ToLowerCaseString(s);
                }
            }
        }
        settings.put(SANDBOX_JAVA_ALLOW_JNI, allowSandbox);

        GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
        settings.put(ODPS_SANDKING_ENABLE, String.valueOf(globalFlag.getBooleanValue("odps_g_sandking_enable")));
        if(sandboxSettings != null) {
            String jreHome = sandboxSettings.get(ODPS_SANDBOX_JRE_HOME);
            if (jreHome != null) {
                settings.put(ODPS_JRE_HOME, SandboxConfig.getJavaHome(jreHome));
            }
        }
    }

    /**
     * Works on a copy while reading the original, then clears and refills the same map object so
     * callers holding it see the result. Order sets precedence: the broad stage keys fan out
     * first, and renamed specific keys applied last overwrite them; e.g. stage.mem 4096 with
     * odps.stage.reducer.mem 8192 yields mapper and joiner 4096, reducer 8192. Source keys remain
     * alongside their targets.
     */
    public void expandSessionSettings() {

        Map<String, String> settings = settingsByJava;
        Map<String, String> tmp = new HashMap<>(settings);
        if (settings.containsKey("odps.stage.num")) {
            tmp.put(ODPS_SQL_REDUCER_INSTANCES, settings.get("odps.stage.num"));
            tmp.put("odps.sql.joiner.instances", settings.get("odps.stage.num"));
        }
        if (settings.containsKey("odps.stage.mem")) {
            tmp.put("odps.sql.mapper.memory", settings.get("odps.stage.mem"));
            tmp.put("odps.sql.reducer.memory", settings.get("odps.stage.mem"));
            tmp.put("odps.sql.joiner.memory", settings.get("odps.stage.mem"));
        }

        // An empty string stands for no global JVM memory; the stage key, if present, replaces the
        // UDF key.
        String jvmMemGlobal = "";
        if (settings.containsKey("odps.sql.udf.jvm.memory")) {
            jvmMemGlobal = settings.get("odps.sql.udf.jvm.memory");
        }

        if (settings.containsKey("odps.stage.jvm.mem")) {
            jvmMemGlobal = settings.get("odps.stage.jvm.mem");
        }

        if (!StringUtil.isNullOrEmpty(jvmMemGlobal)) {
            // Per-role JVM keys are filled only when absent, though a renamed per-role stage key
            // in the loop below can still replace the fill.
            if (!tmp.containsKey("odps.sql.udf.mapper.jvm.memory")) {
                tmp.put("odps.sql.udf.mapper.jvm.memory", jvmMemGlobal);
            }

            if (!tmp.containsKey("odps.sql.udf.reducer.jvm.memory")) {
                tmp.put("odps.sql.udf.reducer.jvm.memory", jvmMemGlobal);
            }

            if (!tmp.containsKey("odps.sql.udf.joiner.jvm.memory")) {
                tmp.put("odps.sql.udf.joiner.jvm.memory", jvmMemGlobal);
            }
        }

        for (Map.Entry<String, String> it : settings.entrySet()) {
            String posIt = settingMapping.get(it.getKey());
            if (posIt != null) {
                tmp.put(posIt, it.getValue());
            }
        }
        settings.clear();
        settings.putAll(tmp);
    }

    /**
     * Keeps internal keys, user-property keys and keys whose upper-case form the project allows;
     * moves renamed keys to their targets; keeps per-reducer stage keys only in full form; drops
     * the rest. Changes are collected first because the map cannot be edited while it is being
     * iterated.
     */
    private void filterSettingsForExternal(Map<String, String> settings, Set<String> externalProperties) {
        List<String> keysToRemove = new ArrayList<>();
        Map<String, String> entriesToAdd = new HashMap<>();
        for (Map.Entry<String, String> it : settings.entrySet()) {
            String key = it.getKey();
            if (internalSettings.contains(key) || key.startsWith("odps.user.properties") ||
                    externalProperties.contains(ProjectMetaUtil.toUpperCaseString(key))) {
                continue;
            }

            if (settingMapping.containsKey(key)) {
                // Identity entries are whitelisted keys and stay as they are; a real rename drops
                // the source key and later adds its value under the target.
                if (!Objects.equals(settingMapping.get(key), key)) {
                    entriesToAdd.put(settingMapping.get(key), settings.get(key));
                    keysToRemove.add(key);
                }
            } else if (ProjectMetaUtil.ToLowerCaseString(key.trim()).startsWith("odps.stage.reducer")) {
                // Kept only when the whole trimmed key matches, ignoring case:
                // "odps.stage.reducer.3.num" leaves nothing after the replace and stays, while
                // "odps.stage.reducer.3.cpu" or "odps.stage.reducer.3.num.x" leaves text and is
                // removed.
                if (!key.trim().replaceFirst("(?i)odps\\.stage\\.reducer\\.(\\d+)\\.(num|mem|jvm\\.mem)", "").isEmpty()) {
                    keysToRemove.add(key);
                }
            } else {
                keysToRemove.add(key);
            }
        }

        if (!isFlightingMode() || !Objects.equals(get("odps.sql.flighting.ignore.flagfilter"), "true")) { // 内网并且指定跳过项目级别flag过滤时不删除
            for (String key : keysToRemove) {
                settings.remove(key);
            }
        }

        // Added after the removals, so a renamed value reaches its target even when the target key
        // itself was just removed; with removals skipped, source and target both remain.
        settings.putAll(entriesToAdd);

    }

    public String getSessionId() {
        return getValueByKey("odps.sql.session.id");
    }

    public String getSessionName() {
        return getValueByKey("odps.sql.session.name");
    }

    /**
     * An absent id gives -1; non-numeric text throws NumberFormatException.
     */
    public int getSessionSubqueryId() {
        String v = getValueByKey("odps.sql.session.subquery.id");
        if (v == null) {
            return -1;
        }
        return Integer.parseInt(v);
    }


    /**
     * True only after mergeSettings has marked an external project with "true".
     */
    private boolean isExternalProject() {
        return Objects.equals(get(ODPS_MODE_PUBLIC), "true");
    }

    /**
     * Same marker key that getCurrentProject and isTestingMode check; its presence alone turns
     * flighting on.
     */
    private boolean isFlightingMode() {
        return settingsByJava.containsKey("e4b889e593a5e8afb7e59083e9a5ad21");
    }

    // 同时加入 settingMapping 与 sessionOverrideProjectFlagList
    private static void addExternalWhiteList(String flag) {
        // A duplicate is reported only with assertions enabled; otherwise the same identity entry
        // is written again and the set ignores the repeat.
        if (settingMapping.containsKey(flag)) {
            assert false : "Key already exists :" + flag;
        }

        // The identity mapping is what lets the key through external filtering, while
        // expandSessionSettings copies it onto itself without change.
        settingMapping.put(flag, flag);
        sessionOverrideProjectFlagList.add(flag);
    }


    /**
     * Prefix searched for in rerun messages to spot optimizer failures.
     */
    static final String OPTIMIZER_FAIL_FLAG = "[OPTIMIZER_FAIL_FLAG]";

    /**
     * Memory cap used by applyMemoryLimit when a key has no ".max" companion.
     */
    static int ODPS_SQL_MEMORY_DEFAULT_MAX = 12288;

    public static final String ODPS_SQL_JDBC_SPLITS_NUM = "odps.sql.jdbc.splits.num";
    public static final String ODPS_SQL_JDBC_REDUCE_NUM = "odps.sql.jdbc.reducer.num";

    /**
     * Limits checked with a strict greater-than, so the value 256 itself is accepted.
     */
    public static final int ODPS_SQL_JDBC_SPLITS_MAX_NUM = 256;
    public static final int ODPS_SQL_JDBC_REDUCE_MAX_NUM = 256;

    public static final int ODPS_MR_MAX_VOLUME_INPUT_NUM = 1024;
    public static final int ODPS_MR_MAX_VOLUME_OUTPUT_NUM = 1024;

    public static final int ODPS_MR_MAX_VOLUME_LABEL_LEN = 256;

    public static final String ODPS_SQL_HIVE_EXEC_REL_SCRATCHDIR = "alsario.odps.sql.hive.exec.relative.scratchdir";

    public static final String ODPS_LOCAL_SHAREDCACHE_DIR = "alsario.odps.local.sharedcache.dir";

    public static final String ODPS_NVM_ENABLED = "odps.nvm.enabled";
    public static final String ODPS_JOB_NVM_RERUN = "odps.job.nvm.rerun";
    public static final String ODPS_JOB_NVM_ENABLED = "odps.job.nvm.enabled";
    public static final String ODPS_NVM_HASH_GROUPBY = "odps.nvm.hash-groupby";
    public static final String ODPS_NVM_HASH_JOIN = "odps.nvm.hash-join";

    public static final String ODPS_TASK_INSTANCE_NAME = "odps.task.instance.name";
    public static final String ODPS_TASK_MERGE_ENABLED = "odps.task.merge.enabled";
    public static final String ODPS_TASK_LOCK_MANAGER_NAME = "odps.task.lock.manager.name";
    public static final String ODPS_TASK_LOCK_DISABLED = "odps.task.lock.disabled";
    public static final String ODPS_SERVICE_MODE_TASK_MERGE_ENABLED = "odps.service.mode.task.merge.enabled";
    public static final String ODPS_SQL_ONLINE_JOB_WORKER_NUM = "odps.sql.online.job.worker.count";

    public static final String SQLTASK_VERSION = "SQLTASK_VERSION_1_02";
    public static final String ODPS_SQL_USE_TEMPFILE_SHUFFLE = "odps.sql.use.tempfile.shuffle";
    public static final String ODPS_MERGE_JOB_NAME = "merge";
    /**
     * Set to "true" by mergeSettings for external projects and read by isExternalProject.
     */
    public static final String ODPS_MODE_PUBLIC = "alsario.odps.mode.public";

    public final static String SANDBOX_JAVA_ALLOW_JNI = "odps.sandbox.java.allow.jni";
    public static final String ODPS_SANDKING_ENABLE = "passover.sandking.enable";
    public static final String ODPS_SANDKING_ENABLE_GUARD = "passover.sandking.enable.guard";
    public static final String ODPS_SQL_SUBPROCESS_MODE = "alsario.odps.sql.subprocess.mode";
    public static final String ODPS_SQL_RUNTIME_ISOLATION_PACKAGE = "odps.sql.runtime.flag.odps_g_isolation_package";

    public static final String ODPS_SQL_ENV_VARS = "alsario.odps.sql.runtime.envars";
    public static final String ODPS_SERVICE_MODE_WAIT_RESOURCE_TIMEOUT = "odps.service.mode.wait.resource.timeout"; //only 模式下，资源等待600s
    public static final String ODPS_SERVICE_MODE_JOB_RUNNING_TIMEOUT = "odps.service.mode.job.running.timeout";
    public static final String ODPS_SQL_SERVICE_MODE_MAX_INSTANCE_COUNT = "odps.sql.service.mode.max.instance.count";
    public static final String ODPS_SQL_FUXI_MAX_INSTANCE_COUNT = "odps.sql.fuxi.max.instance.count";
    public static final String ODPS_JRE_HOME = "alsario.odps.jre.home";
    public final static String ODPS_SQL_WATERFALL_ENABLE = "odps.profiling.waterfall.enable";
    public final static String ODPS_SANDBOX_JRE_HOME = "odps.sandbox.java.version";
    public final static String ODPS_ISOLATION_SESSION_ENABLE = "odps.isolation.session.enable";
    public final static String ODPS_SQL_UDF_JAVA_LEGACY = "odps.sql.udf.java.retain.legacy";
    public final static String ODPS_SQL_UDF_SANDBOX_ABI = "alsario.odps.sql.udf.sandbox.abi";
    public final static String ODPS_SQL_UDF_SANDBOX_ABI_WHITELIST = "alsario.odps.sql.udf.sandbox.abi.whitelist";
    public final static String ODPS_JOB_APPNAME = "odps.job.output.appname";
    public final static String ODPS_JOB_PARTNAME = "odps.job.output.partname";
    public final static String ODPS_JOB_SHUFFLE_APPNAME = "odps.job.shuffle.appname";
    public final static String ODPS_JOB_SHUFFLE_PARTNAME = "odps.job.shuffle.partname";
    public final static String ODPS_JOB_SHUFFLE_MINCOPY = "odps.job.shuffle.mincopy";
    public final static String ODPS_JOB_SHUFFLE_MAXCOPY = "odps.job.shuffle.maxcopy";
    public final static String ODPS_JOB_STREAMLINE2_MIN_STREAMBUF = "odps.job.streamline2.min.streambuf";

    public static final String ODPS_SQL_INPUT_CACHE = "odps.sql.input.cache";
    public static final String ODPS_SQL_CACHE_NUWA_ADDRESS = "odps.cache.nuwa.address";

    public static final String ODPS_DIRECT_READ_ROUTE = "odps.direct.read.route";
    public static final String ODPS_CHOOSE_CLUSTER_MAX_PARTITIONS = "odps.choose.cluster.partitions.max";
    public static final String ODPS_EXSTORE_TABLE_GET ="odps.exstore.table.get";
    public static final String ODPS_EXSTORE_TABLE_INSERT ="odps.exstore.insert.enable";

    /**
     * Replication
     */
    public static final String ODPS_READ_ROUTE_DEFAULT_ALGORITHM = "odps.read.route.default.algorithm";
    public static final String ODPS_FINISH_REPLICATION_TIME_THRESHOLD = "odps.finish.replication.time.threshold";
    public static final String ODPS_REPLICATION_WAIT_TIMEOUT = "odps.replication.wait.timeout";
    public static final String ODPS_READ_ROUTE_PARAMETER = "odps.read.route.parameter";


    /**
     * Hive ondemand
     */
    public static final String ODPS_HIVE_ONDEMAND_ENABLE = "odps.hive.ondemand.enable";
    public static final String ODPS_HIVE_ONDEMAND_COUNT = "odps.hive.ondemand.count";

    /**
     * Table store
     */
    public static final String ODPS_SQL_MAPPER_INSTANCES = "odps.sql.mapper.instances";
    public static final String ODPS_SQL_REDUCER_INSTANCES = "odps.sql.reducer.instances";
    public static final String ODPS_SQL_SHARD_COUNT_MAX = "odps.sql.shard.count.max";
    public static final String ODPS_SQL_SHARD_QPS_MAX = "odps.sql.shard.qps.max";
    public static final String ODPS_SQL_SHARD_THROUGHPUT_MAX = "odps.sql.shard.throughput.max";


    public static final String ODPS_EXSTORE_PRIMARYKEY = "odps.exstore.primarykey";
    public static final String ODPS_EXSTORE_IGNORECOLUMN = "odps.exstore.ignorecolumn";
    public static final String ODPS_EXSTORE_DUPLIMIT = "odps.exstore.duplimit";

    //指定使用lot 翻译sql
    public static final String ODPS_SQL_PLANNER_MODE = "odps.sql.planner.mode";
    public static final String ODPS_SERVICE_MODE_ENABLE_LOT = "odps.service.mode.enable.lot";
    public static final String ODPS_SERVICE_MODE = "odps.service.mode";
    public static final String ODPS_SQL_PLANNER_PARSER_ODPS2 = "odps.sql.planner.parser.odps2";
    public static final String ODPS_SQL_PREPARSE_ODPS2 = "odps.sql.preparse.odps2";
    public static final String ODPS_SQL_DDL_ODPS2 = "odps.sql.ddl.odps2";
    public static final String ODPS_SQL_HIVE_COMPATIBLE = "odps.sql.hive.compatible";

    public static final String ODPS_SQL_RUNTIME_MODE = "odps.sql.runtime.mode";
    public static final String ODPS_SERVICE_MODE_ENABLE_EE = "odps.service.mode.enable.executionengine";

    public static final String ODPS_SQL_DEBUG = "odps.sql.debug";

    // backup instance related
    public static final String ODPS_SQL_BACKUPINSTANCE_ENABLED = "odps.sql.backupinstance.enabled";
    public static final String ODPS_SQL_BACKUPINSTANCE_TOLERATERATIO = "odps.sql.backupinstance.tolerateratio";
    public static final String ODPS_SQL_BACKUPINSTANCE_PERCENTS = "odps.sql.backupinstance.percents";
    public static final String ODPS_SQL_BACKUPINSTANCE_DURATION = "odps.sql.backupinstance.duration";
    public static final String ODPS_SQL_BACKUPINSTANCE_MAXLASTINSTANCENUM = "odps.sql.backupinstance.max.last.instance.num";
    public static final String ODPS_SQL_BACKUPINSTANCE_DATAPROCESSPERCENT = "odps.sql.backupinstance.data.process.percent";
    public static final String ODPS_SQL_BACKUPINSTANCE_DATAPROCESSRATETOLERATERATIO = "odps.sql.backupinstance.data.process.rate.tolerate.ratio";

    public static final String ODPS_SQL_DISABLECOMPRESS_INSTANCE_THRESHOLD = "odps.sql.disablecompress.instance.threshold";

    public static final String ODPS_SQL_READER_BUFFER_RATIO_MAX = "odps.sql.reader.buffer.ratio.max";
    public static final String ODPS_SQL_READER_STREAMBUFFER_RATIO = "odps.sql.reader.streambuffer.ratio";

    public static final String ODPS_PYPY_ENABLED = "odps.pypy.enabled";

    public static final String ODPS_SQL_UDF_REGEXP_OPTIMIZE = "odps.sql.udf.regexp.optimize";

    public static final String ODPS_OPTIMIZER_MODE = "odps.optimizer.mode";

    public static final String ODPS_OPTIMIZER_HBO_INPUTSIZE_EXPLODE_RATIO = "odps.optimizer.hbo.inputsize.explode.ratio";
    public static final String ODPS_OPTIMIZER_HBO_MAX_RESET_INSTANCE_COUNT = "odps.optimizer.hbo.max.reset.instance.count";

    public static final String ODPS_OPTIMIZER_CBO = "odps.optimizer.cbo";
    public static final String ODPS_OPTIMIZER_CBO_DUMP = "odps.optimizer.cbo.dump";
    public static final String ODPS_OPTIMIZER_CBO_COST = "odps.optimizer.cbo.cost";

    /**
    * optimizer hbo
    */
    public static final String ODPS_OPTIMIZER_HBO_PLAN_V2 = "odps.optimizer.hbo.plan.v2";

    public static final String ODPS_OPTIMIZER_HBO_ENABLE_NEW_SIGNATURE = "odps.optimizer.hbo.enable.new.signature";

    public static final String ODPS_SQL_SIGNATURE = "odps.sql.signature";

    public static final String ODPS_OPTIMIZER_HBO_ENABLE_ONLINE_JOB = "odps.optimizer.hbo.enable.online.job";

    public static final String ODPS_OPTIMIZER_HBO_PLAN_LIFECYCLE = "odps.optimizer.hbo.plan.lifecycle";

    //优化器最迟到期时间
    public static final String ODPS_OPTIMIZER_HBO_PLAN_EXPIRED = "odps.optimizer.hbo.plan.expired";

    public static final String ODPS_OPTIMIZER_HBO_DISABLE_AUTO_PLAN = "odps.optimizer.hbo.disable.auto.plan";

    public static final String ODPS_OPTIMIZER_HBO_USE_ORIGINAL_PROJECT = "odps.optimizer.hbo.use.original.project";


    /**
     *  动态并发度参数
     * */
    public static final String ENABLE_DYNAMIC_PARALLELISM = "odps.optimizer.cbo.enable.dynamic.parallelism";
    public static final String ODPS_OPTIMIZER_CBO_PARALLELISM_RATIO = "odps.optimizer.cbo.parallelism.ratio";
    /**
     * split size 相关参数
     */
    public static final String SPLITSIZE_KEY = "odps.sql.mapper.ideal.split.size";
    public static final String SPLITROWS_KEY = "odps.sql.mapper.split.rows";
    public static final String MAX_IDEAL_SPLIT_SIZE = "odps.sql.mapper.max.ideal.split.size";
    public static final String MIN_IDEAL_SPLIT_SIZE = "odps.sql.mapper.min.ideal.split.size";
    public static final String ODPS_SQL_MAPPER_SPLIT_SIZE = "odps.sql.mapper.split.size";
    public static final String ODPS_OPTIMIZER_VERIFY_FUNCTION = "odps.optimizer.verify.function";
    public static final String ENABLE_JAVA_EXECUTOR = "odps.optimizer.cbo.enable.java.executor";
    public static final String ROWCOUNT_USE_RECORDNUMBER = "odps.optimizer.rowcount.use.recordnumber";
    public static final String SHUFFLE_REMOVE = "odps.optimizer.cbo.remove.shuffle";
    public static final String JOIN_DELIVER_HASH_TRAIT = "odps.optimizer.join.deliver.hashtrait";
    final public static String MJ_DEGENERATED_TO_HJ = "odps.optimizer.enable.merge.join.degenerated.hash.join";
    final public static String ODPS_TOKEN_ANALYZE = "analyze";

    final public static String ODPS_OPTIMIZER_CBO_FALLBACK = "odps.optimizer.cbo.fallback";

    final public static String ODPS_SQL_RUNTIME_SERVER = "odps.sql.runtime.server";
    final public static String ODPS_SQL_SUBMIT_MODE = "odps.sql.submit.mode";

    //参数用于获取task的时区
    final public static String ODPS_SQL_TIMEZONE = "odps.sql.timezone";
    public final static String ODPS_COMPILER_OUTPUT_FORMAT = "odps.compiler.output.format";
    final public static String ODPS_COMPILER_WARNING_DISABLE = "odps.compiler.warning.disable";
    /**
     * "true" selects the legacy job master; handleDag2RerunFlag treats an absent value as "true".
     */
    public static final String ODPS_LEGACY_DAG = "odps.use.legacy.fuxi.jobmaster";
    final public static String ODPS_MERGE_SMALLFILE_FILESIZE_THRESHOLD = "odps.merge.smallfile.filesize.threshold";
    final public static String ODPS_TASK_MERGE_WAIT_FOR_FUXI_TIMEOUT = "odps.task.merge.wait.for.fuxi.timeout";

    /**
     * Written by getRuntimeSettings with the ACL string from Context.
     */
    public static final String ODPS_REQUEST_CONDITION_PARAMETERS = "com.aliyun.odps.request.condition.parameters";
    public static final String ODPS_USER_NAME = "com.aliyun.odps.user.name";
    public static final String ODPS_SQL_HIVE_EXEC_SCRATCHDIR = "alsario.odps.sql.hive.exec.scratchdir";
    public static final String ODPS_DEFAULT_PROJECT = "odps.default.project";
    public static final String ODPS_TASK_ID = "odps.task.id";
    public static final String ODPS_CLUSTER_NAME = "odps.cluster.name";
    public static final String ODPS_SQL_QUERY = "odps.sql.query";
    public static final String ODPS_SQL_SELECT_OUTPUT_FORMAT = "odps.sql.select.output.format";
    public static final String ODPS_OPTIMIZER_CBO_RULE_FILTER_WHITE = "odps.optimizer.cbo.rule.filter.white";
    public static final String ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK = "odps.optimizer.cbo.rule.filter.black";
    public static final String ODPS_OPTIMIZER_CBO_FREERIDE_ENABLE = "odps.optimizer.cbo.freeride.enable";
    public static final String ODPS_PUBLIC_OSS_WHITELIST = "odps.public.oss.white.list";
    public static final String ODPS_PUBLIC_TABLESTORE_BLACKLIST = "odps.public.tablestore.white.list";
    public static final String ODPS_COMPILER_RUNNING_CLUSTER = "odps.compiler.running.cluster";
    public static final String ODPS_COMPILER_NUWA_ADDR = "odps.compiler.nuwa.addr";
    public static final String ODPS_SQL_ENCRYPTION_SETTING = "odps.sql.encryption.setting";
    public static final String ODPS_STS_HOST = "odps.sts.host";
    public static final String ODPS_STS_ID = "odps.sts.id";
    public static final String ODPS_STS_KEY = "odps.sts.key";
    public static final String ODPS_RAM_HOST = "odps.ram.host";
    public static final String ODPS_RAM_ID = "odps.ram.id";
    public static final String ODPS_RAM_KEY = "odps.ram.key";
    public static final String STS_TOKEN_MGR_SERVER_URI = "odps_sts_token_mgr_server_odps_sts_token_fetch_uri";
    public static final String STS_RAM_ACCESS_KEY_ID = "odps_sts_token_mgr_server_odps_ram_access_key_id";
    /**
     * Secret key whose value is decoded during merging and removed from the logged copy of
     * settings.
     */
    public static final String STS_RAM_ACCESS_KEY_SECRET = "odps_sts_token_mgr_server_odps_ram_access_key_secret";
    public static final String RAM_HOST = "ram_host";
    public static final String RAM_KEY_ID = "ram_key_id";
    /**
     * Secret key handled the same way as the token-manager secret above.
     */
    public static final String RAM_KEY_SECRET = "ram_key_secret";
    public static final String KEY_TASK_RESOURCE_HELPER_HANDLER = "odps.compiler.task.resource.helper.handler";
    public static final String ODPS_SQL_ALLOW_FULLSCAN = "odps.sql.allow.fullscan";
    public static final String ODPS_SQL_CFILE2_ENABLE_INDEX = "odps.sql.cfile2.enable.read.write.index.flag";
    public static final String ODPS_SQL_VALIDATE_ORDER_BY_LIMIT = "odps.sql.validate.orderby.limit";
    public static final String ODPS_SQL_SQLTASK_OUTPUT_PLANONLY = "odps.sql.sqltask.output.planonly";
    public static final String ODPS_IMPERSONATE_AUTHORITY = "odps.impersonate.authority";
    public static final String ODPS_SQL_TYPE_SYSTEM_ODPS2 = "odps.sql.type.system.odps2";
    public static final String ODPS_SQL_SESSION_ID = "odps.sql.session.id";
    public static final String ODPS_SQL_SESSION_NAME = "odps.sql.session.name";
    public static final String ODPS_SQL_SESSION_SUBQUERY_ID = "odps.sql.session.subquery.id";
    public static final String ODPS_SQL_SESSION_SHARE_ID = "odps.sql.session.share.id";
    public static final String ODPS_SQL_SESSION_WORKER_NUM = "odps.sql.session.worker.count";
    public static final String ODPS_SQL_SESSION_AUTO_SCALING = "odps.sql.session.auto.scaling";
    public static final String ODPS_SQL_SESSION_MAX_MERGING_SPLIT_NUM = "odps.sql.session.max.merging.split.num";
    public static final String ODPS_OPTIMIZER_COUNTER_MAX_RULE_ATTEMPT = "odps.optimizer.counter.max.rule.attempt";
    public static final String ODPS_SQL_DECIMAL_ODPS2 = "odps.sql.decimal.odps2";
    public static final String ODPS_SQL_JAVA_IMPORTS = "odps.sql.session.java.imports";
    public static final String ODPS_SQL_UDT_TOSTRING = "odps.sql.udt.display.tostring";
    public static final String ODPS_SQL_SESSION_RESOURCE = "odps.sql.session.resources";
    public static final String ODPS_SQL_PLANNING_ONLY = "odps.sql.planning.only";
    public static final String ODPS_SQL_EXSTORE_MODE = "odps.sql.exstore.mode";
    public static final String ODPS_SQL_ENFORCE_CLUSTERING = "odps.sql.enforce.clustering";
    static final String ODPS_SQL_METERING_MODE = "odps.sql.metering.mode";
    public static final String ODPS_SQL_COLLECT_REAL_CU = "odps.sql.collect.real.cu";
    public static final String ODPS_SQL_SELECT_OUTPUT_SHOWCOLUMNTYPE = "odps.sql.select.output.showcolumntype";
    public static final String ODPS_SQL_COST_CU_ENABLE = "odps.sql.cost.cu.enable";
    public static final String ODPS_MR_RUN_MODE = "odps.mr.run.mode";
    public static final String ODPS_MR_VOLUME_INPUT_DESC = "odps.mapred.volume.input.desc";
    public static final String ODPS_MR_VOLUME_OUTPUT_DESC = "odps.mapred.volume.output.desc";
    public static final String ODPS_SQL_VOLUME_INPUT = "odps.sql.volume.input";
    public static final String ODPS_SQL_VOLUME_OUTPUT = "odps.sql.volume.output";
    public static final String ODPS_SQL_OUTERJOIN_SUPPORTS_FILTERS = "odps.sql.outerjoin.supports.filters";
    public static final String ODPS_STORAGE_FORCE_ALIORC = "odps.storage.force.aliorc";


    /**
     * Maps a session key to the key it is renamed to; identity entries mark keys allowed for
     * external projects. expandSessionSettings and filterSettingsForExternal both read it.
     */
    private static Map<String, String> settingMapping = new HashMap<String, String>();


    /**
     * Session values for these flags take precedence over the project's SQL_SETTING values in
     * mergeProjectSettings.
     */
    private static Set<String> sessionOverrideProjectFlagList = new HashSet<>();

    private static Set<String> specialFlags = new HashSet<String>();

    static {
        specialFlags.add("odps.compiler.scratch.dir");
        specialFlags.add(KEY_TASK_RESOURCE_HELPER_HANDLER);
        specialFlags.add("DefaultProject");
    }

    static {
        // These two maps are declared above this static block, and Java runs static initializers
        // in textual order, so they already exist here; moving their declarations below the block
        // would leave addExternalWhiteList working on null.
        settingMapping.put("odps.stage.mapper.mem", "odps.sql.mapper.memory");
        settingMapping.put("odps.stage.reducer.mem", "odps.sql.reducer.memory");
        settingMapping.put("odps.stage.joiner.mem", "odps.sql.joiner.memory");

        /**
         * DAG specific
         */
        settingMapping.put("odps.stage.reducer.num", ODPS_SQL_REDUCER_INSTANCES);
        settingMapping.put("odps.stage.joiner.num", "odps.sql.joiner.instances");
        settingMapping.put("odps.stage.mapper.num", ODPS_SQL_MAPPER_INSTANCES);
        settingMapping.put("odps.stage.mapper.split.size", ODPS_SQL_MAPPER_SPLIT_SIZE);
        // Identity entry: not renamed, but kept for external projects.
        settingMapping.put(ODPS_SQL_SELECT_OUTPUT_FORMAT, ODPS_SQL_SELECT_OUTPUT_FORMAT);

        // A realtime flag set by the session becomes the service mode key.
        settingMapping.put("odps.task.sql.realtime", ODPS_SERVICE_MODE);

        /**
         * Rename deprecated flags
         */
        settingMapping.put("odps.stage.mapper.jvm.mem", "odps.sql.udf.mapper.jvm.memory");
        settingMapping.put("odps.stage.reducer.jvm.mem", "odps.sql.udf.reducer.jvm.memory");
        settingMapping.put("odps.function.timeout", "odps.sql.udf.timeout");
        settingMapping.put("odps.sql.groupby.skewindata", "odps.sql.groupby.skewindata");
        settingMapping.put("odps.task.sql.outerjoin.ppd", ODPS_SQL_OUTERJOIN_SUPPORTS_FILTERS);
        settingMapping.put(ODPS_SQL_PLANNER_MODE, ODPS_SQL_PLANNER_MODE);
        settingMapping.put(ODPS_SQL_PREPARSE_ODPS2, ODPS_SQL_PREPARSE_ODPS2);
        settingMapping.put(ODPS_SQL_SQLTASK_OUTPUT_PLANONLY, ODPS_SQL_SQLTASK_OUTPUT_PLANONLY);
        settingMapping.put("odps.sql.unstructured.data.split.size", "odps.sql.unstructured.data.split.size");
        settingMapping.put("odps.sql.unstructured.data.single.file.split.enabled", "odps.sql.unstructured.data.single.file.split.enabled");

        // Identity entries let the broad stage keys survive external filtering so
        // expandSessionSettings can still fan them out.
        settingMapping.put("odps.stage.num", "odps.stage.num");
        settingMapping.put("odps.stage.mem", "odps.stage.mem");
        settingMapping.put(ODPS_SQL_ALLOW_FULLSCAN, ODPS_SQL_ALLOW_FULLSCAN);

        /**
         * External whitelist
         */
        addExternalWhiteList(ODPS_SQL_TYPE_SYSTEM_ODPS2);
        addExternalWhiteList("odps.sql.udf.getjsonobj.new");
        addExternalWhiteList("odps.sql.udf.jvm.memory");
        addExternalWhiteList("odps.stage.jvm.mem");
        addExternalWhiteList("odps.sql.subst.variables");
        addExternalWhiteList(ODPS_SQL_HIVE_COMPATIBLE);
        addExternalWhiteList(ODPS_SQL_SUBMIT_MODE);
        addExternalWhiteList("odps.sql.script.filepath");
        addExternalWhiteList(ODPS_SQL_DECIMAL_ODPS2);
        addExternalWhiteList(ODPS_SQL_JAVA_IMPORTS);
        addExternalWhiteList(ODPS_SQL_UDT_TOSTRING);
        addExternalWhiteList(ODPS_SQL_SESSION_RESOURCE);
        addExternalWhiteList("odps.sql.allow.cartesian");
        addExternalWhiteList("odps.job.enable.shuffle.service");
        addExternalWhiteList("odps.job.enable.handle.abnormal.machine");
        addExternalWhiteList("odps.sql.playback.mode.switchon");
        addExternalWhiteList("odps.sql.playback.tablesink.prefix");
        addExternalWhiteList("odps.sql.playback.original.project");
        addExternalWhiteList(ODPS_SQL_ENFORCE_CLUSTERING);

        addExternalWhiteList("odps.sql.default.file.format");

        addExternalWhiteList(ODPS_SQL_SELECT_OUTPUT_SHOWCOLUMNTYPE);

        addExternalWhiteList(ODPS_SQL_COST_CU_ENABLE);

        addExternalWhiteList(ODPS_SQL_TIMEZONE);

        addExternalWhiteList("odps.sql.jobconf.odps2");
        addExternalWhiteList(ODPS_LEGACY_DAG);
        addExternalWhiteList("odps.sql.text.datetime.legacy.format");
        addExternalWhiteList("odps.sql.executionengine.coldata.deep.buffer.size.max");
        addExternalWhiteList("odps.output.field.formatter");

        addExternalWhiteList("odps.sql.skewinfo");

        addExternalWhiteList(ODPS_MR_RUN_MODE);
        addExternalWhiteList(ODPS_MR_VOLUME_INPUT_DESC);
        addExternalWhiteList(ODPS_MR_VOLUME_OUTPUT_DESC);
        addExternalWhiteList(ODPS_SQL_VOLUME_INPUT);
        addExternalWhiteList(ODPS_SQL_VOLUME_OUTPUT);
        addExternalWhiteList(ODPS_SQL_MAPPER_INSTANCES);

        addExternalWhiteList("odps.sql.metering.insubquery");

        addExternalWhiteList("odps.sql.executionengine.streamline.version");
        addExternalWhiteList("odps.sql.executionengine.streamlinex.enable.all");

        addExternalWhiteList(ODPS_COMPILER_WARNING_DISABLE);
        addExternalWhiteList("odps.sql.udf.ppr.deterministic");
        addExternalWhiteList("odps.sql.udf.ppr.to.subquery");

        // Keys from this list are added the same way; one already added above would trip the
        // duplicate assertion when assertions are on.
        for (String key : OdpsFlags.EXTERNAL_WHITE_LIST) {
            addExternalWhiteList(key);
        }

        /**
         * Session flags in this list override project settings
         */
        sessionOverrideProjectFlagList.add(ODPS_SQL_OUTERJOIN_SUPPORTS_FILTERS);
        sessionOverrideProjectFlagList.add(ODPS_SQL_PLANNER_MODE);
        sessionOverrideProjectFlagList.add(ODPS_SQL_PLANNER_PARSER_ODPS2);
        sessionOverrideProjectFlagList.add(ODPS_SQL_PREPARSE_ODPS2);
        sessionOverrideProjectFlagList.add(ODPS_COMPILER_OUTPUT_FORMAT);

        sessionOverrideProjectFlagList.add(ODPS_SERVICE_MODE);
        sessionOverrideProjectFlagList.add(ODPS_SERVICE_MODE_ENABLE_LOT);
        sessionOverrideProjectFlagList.add(ODPS_SQL_RUNTIME_MODE);
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_CBO_FREERIDE_ENABLE);
        sessionOverrideProjectFlagList.add("odps.sql.drop.ignorenonexistent");
        sessionOverrideProjectFlagList.add("odps.compiler.playback");

        sessionOverrideProjectFlagList.add(ODPS_TASK_MERGE_ENABLED);
        sessionOverrideProjectFlagList.add(ODPS_SERVICE_MODE_TASK_MERGE_ENABLED);
        sessionOverrideProjectFlagList.add(ODPS_TASK_MERGE_WAIT_FOR_FUXI_TIMEOUT);
        sessionOverrideProjectFlagList.add(ODPS_MERGE_SMALLFILE_FILESIZE_THRESHOLD);

        sessionOverrideProjectFlagList.add(ODPS_SQL_UDF_JAVA_LEGACY);

        sessionOverrideProjectFlagList.add(ODPS_SQL_INPUT_CACHE);
        sessionOverrideProjectFlagList.add(ODPS_READ_ROUTE_DEFAULT_ALGORITHM);
        sessionOverrideProjectFlagList.add(ODPS_FINISH_REPLICATION_TIME_THRESHOLD);
        sessionOverrideProjectFlagList.add(ODPS_REPLICATION_WAIT_TIMEOUT);
        sessionOverrideProjectFlagList.add(ODPS_READ_ROUTE_PARAMETER);
        sessionOverrideProjectFlagList.add(ODPS_PYPY_ENABLED);

        sessionOverrideProjectFlagList.add(ODPS_SQL_UDF_REGEXP_OPTIMIZE);

        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_ENABLED);
        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_TOLERATERATIO);
        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_PERCENTS);
        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_DURATION);
        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_MAXLASTINSTANCENUM);
        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_DATAPROCESSPERCENT);
        sessionOverrideProjectFlagList.add(ODPS_SQL_BACKUPINSTANCE_DATAPROCESSRATETOLERATERATIO);
        sessionOverrideProjectFlagList.add(ODPS_TASK_LOCK_MANAGER_NAME);

        sessionOverrideProjectFlagList.add(ODPS_SQL_DISABLECOMPRESS_INSTANCE_THRESHOLD);

        sessionOverrideProjectFlagList.add(ODPS_SQL_READER_BUFFER_RATIO_MAX);
        sessionOverrideProjectFlagList.add(ODPS_SQL_READER_STREAMBUFFER_RATIO);

        sessionOverrideProjectFlagList.add(ODPS_SQL_WATERFALL_ENABLE);

        // HBO相关
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_MODE);
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_HBO_ENABLE_ONLINE_JOB);
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_HBO_INPUTSIZE_EXPLODE_RATIO);
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_HBO_MAX_RESET_INSTANCE_COUNT);
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_CBO);

        sessionOverrideProjectFlagList.add(ODPS_SQL_HIVE_COMPATIBLE);

        sessionOverrideProjectFlagList.add(ODPS_SQL_ALLOW_FULLSCAN);
        sessionOverrideProjectFlagList.add(ODPS_SQL_CFILE2_ENABLE_INDEX);
        sessionOverrideProjectFlagList.add(ODPS_SQL_VALIDATE_ORDER_BY_LIMIT);

        sessionOverrideProjectFlagList.add(ODPS_SQL_TYPE_SYSTEM_ODPS2);

        // Mixes both kinds: the addExternalWhiteList calls also whitelist for external projects,
        // while plain add calls only grant session precedence.
        addExternalWhiteList(ENABLE_DYNAMIC_PARALLELISM);
        addExternalWhiteList("odps.optimizer.cbo.reducer.idealsize.mb");
        addExternalWhiteList("odps.optimizer.cbo.reducer.parallelism");
        addExternalWhiteList("odps.optimizer.dynamic.parallelism.black.list");
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.estimate.parallelism");
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.max.estimated.parallelism");
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.min.estimated.parallelism");
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.adjust.estimated.parallelism.ratio");
        sessionOverrideProjectFlagList.add("odps.optimizer.hbo.disable.dynamic.parallelism");
        // dynamic split
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.enable.estimate.ideal.size");
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.min.idealsize.mb");
        sessionOverrideProjectFlagList.add("odps.optimizer.cbo.adjust.factor");
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_CBO_PARALLELISM_RATIO);
        sessionOverrideProjectFlagList.add(SPLITSIZE_KEY);
        sessionOverrideProjectFlagList.add(SPLITROWS_KEY);
        sessionOverrideProjectFlagList.add(MAX_IDEAL_SPLIT_SIZE);
        sessionOverrideProjectFlagList.add(MIN_IDEAL_SPLIT_SIZE);
        sessionOverrideProjectFlagList.add("odps.optimizer.parallelism.factor");
        sessionOverrideProjectFlagList.add(ROWCOUNT_USE_RECORDNUMBER);
        addExternalWhiteList(ODPS_OPTIMIZER_CBO_RULE_FILTER_WHITE);
        addExternalWhiteList(ODPS_OPTIMIZER_CBO_RULE_FILTER_BLACK);

        addExternalWhiteList(SHUFFLE_REMOVE);
        addExternalWhiteList(JOIN_DELIVER_HASH_TRAIT);
        addExternalWhiteList(MJ_DEGENERATED_TO_HJ);
        addExternalWhiteList(ENABLE_JAVA_EXECUTOR);

        addExternalWhiteList(ODPS_OPTIMIZER_COUNTER_MAX_RULE_ATTEMPT);

        //强制优化器进行singleton mapjoin
        addExternalWhiteList("odps.optimizer.force.singleton.mapjoin");

        //匹配限制
        addExternalWhiteList("odps.optimizer.match.limit");
        addExternalWhiteList("odps.optimizer.phase.transitive.match.limit");
        addExternalWhiteList("odps.optimizer.phase.spd.match.limit");

        //开启函数验证
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_VERIFY_FUNCTION);

        /** memory 相关 **/
        //量化内存评估
        sessionOverrideProjectFlagList.add("odps.optimizer.enable.memory.estimation");
        sessionOverrideProjectFlagList.add("odps.optimizer.memory.ratio");
        sessionOverrideProjectFlagList.add("odps.optimizer.max.memory.mb");
        sessionOverrideProjectFlagList.add("odps.optimizer.min.memory.mb");
        sessionOverrideProjectFlagList.add("odps.optimizer.worker.memory.mb");

        sessionOverrideProjectFlagList.add("odps.optimizer.hbo.disable.conditional.mapjoin");
        sessionOverrideProjectFlagList.add(ODPS_OPTIMIZER_HBO_USE_ORIGINAL_PROJECT);
        /** end memory 相关 **/

        //conditional mapjoin 相关
        sessionOverrideProjectFlagList.add("odps.optimizer.enable.conditional.mapjoin");
        sessionOverrideProjectFlagList.add("odps.optimizer.enable.nested.conditional.mapjoin");
        sessionOverrideProjectFlagList.add("odps.optimizer.nested.conditional.mapjoin.depth");

        // aliorc 增加外网白名单
        sessionOverrideProjectFlagList.add(ODPS_STORAGE_FORCE_ALIORC);
        // The key is added to the override set twice, which the set ignores, and is also
        // whitelisted for external projects.
        addExternalWhiteList(ODPS_STORAGE_FORCE_ALIORC);

    }

    /**
     * Keys that external filtering keeps untouched.
     */
    private static Set<String> internalSettings = new HashSet<>();

    static {
        internalSettings.add("odps.compiler.scratch.dir");
        internalSettings.add(KEY_TASK_RESOURCE_HELPER_HANDLER);

        // local Run UT testing keys
        internalSettings.add("ddl_files");
        internalSettings.add("ddl_base_dir");
        internalSettings.add("local_root");

        // The first hex-named key is the marker that getCurrentProject, isTestingMode and
        // isFlightingMode check; both keys are kept through external filtering.
        internalSettings.add("e4b889e593a5e8afb7e59083e9a5ad21");
        internalSettings.add("e9a39ee593a5e5a4aae5b885");
        internalSettings.add("odps.sql.playback.original.instanceid");
    }
}
