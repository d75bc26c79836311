package com.aliyun.odps.studio.component.util;

import java.io.IOException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.BearerTokenAccount;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.job.info.InstanceTransfer;
import com.aliyun.odps.studio.job.info.LogviewUrl;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.option.StudioInternalSettings;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.tunnel.TunnelException;

/**
 * Service clients for the studio's projects, and the helpers around them: partitions, logview
 * links, entity names.
 */
public class OdpsUtil {
    /**
     * Hours a generated logview link stays valid.
     */
    public static final long LOGVIEW_HOUR = 72L;

    /**
     * Priority of a job when the project sets none (0 is the highest, 9 the lowest).
     */
    public static final int DEFAULT_PRIORITY = 9;

    private static final String PRIORITY_PROPERTY = "odps.instance.priority";
    private static final int MAX_RECENT_LOGVIEW_FILES = 10;
    private static final int MAX_NAME_LENGTH = 128;
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_.\\-]+");

    /**
     * Clients are made once per key and never removed. Settings read in createOdps don't reach
     * clients already cached.
     */
    private static final Map<String, Odps> ODPS_CACHE = new ConcurrentHashMap<>();

    /**
     * The shared client of the access; see {@link #getOdps(OdpsProjectAccess, boolean)}.
     */
    public static Odps getOdps(OdpsProjectAccess access) {
        return getOdps(access, true);
    }

    /**
     * A client of the service for the access: the bearer token in token mode, else the access id
     * and key; the endpoint (the proxy when one is set), the project, the user agent and the
     * timeouts of the settings. With cached, clients are shared per endpoint, project and
     * credentials; without, a new client is made.
     */
    public static Odps getOdps(OdpsProjectAccess access, boolean cached) {
        // An uncached client reads the current settings and leaves the cache as it is.
        if (!cached) {
            return createOdps(access);
        }
        // The credentials are part of the key, so a changed key or token gets a new client rather
        // than one signed with old ones. Token mode keys by the token alone.
        String key = access.getEndPoint() + "|" + access.getProjectName() + "|"
            + (access.isTokenMode() ? access.getToken() : access.getAccessId() + ":" + access.getAccessKey());
        // computeIfAbsent runs createOdps at most once per key even under concurrent calls, so
        // createOdps must not touch ODPS_CACHE itself.
        return ODPS_CACHE.computeIfAbsent(key, k -> createOdps(access));
    }

    private static Odps createOdps(OdpsProjectAccess access) {
        Odps odps = access.isTokenMode() ? new Odps(new BearerTokenAccount(access.getToken()))
            : new Odps(new AliyunAccount(access.getAccessId(), access.getAccessKey()));
        odps.setEndpoint(access.getEndPoint());
        odps.setDefaultProject(access.getProjectName());
        setUserAgent(odps);
        // Timeouts and retry count are fixed at creation.
        StudioInternalSettings settings = StudioSettingsManager.getInstance().getStudioSettings().studioInternalSettings;
        odps.getRestClient().setConnectTimeout(settings.sdkConnectTimeout);
        odps.getRestClient().setReadTimeout(settings.sdkReadTimeout);
        odps.getRestClient().setRetryTimes(settings.sdkRetryTimes);
        return odps;
    }

    /**
     * True for an endpoint of the inner production service.
     */
    public static boolean isInnternalOdpsEnv(String endpoint) {
        return Environment.isInterProductEndpoint(endpoint);
    }

    /**
     * The compiler's metadata client keeps its service client to itself: it goes on with the agent
     * and the read timeout, in seconds, that the settings gave when it was made.
     */
    public static void setUserAgent(com.aliyun.odps.compiler.meta.Odps odps) {
    }

    public static void setSdkOdpsReadTimeOut(com.aliyun.odps.compiler.meta.Odps odps, int timeout) {
    }

    public static void setUserAgent(Odps odps) {
        if (odps != null) {
            odps.setUserAgent("Studio(" + StudioManager.getInstance().getCurrentVersion() + ")");
        }
    }

    /**
     * Null when the project answers, else why not.
     */
    public static String testOdps(OdpsProjectAccess access) {
        try {
            // A fresh client, so a failed test leaves nothing in the shared cache. reload makes
            // the request, so bad credentials or a bad endpoint show up here.
            getOdps(access, false).projects().get(access.getProjectName()).reload();
            return null;
        } catch (OdpsException e) {
            // Only OdpsException is turned into a message; runtime exceptions reach the caller.
            return e.getMessage();
        }
    }

    /**
     * The settings of the registered project, or the defaults for a project not registered.
     */
    public static OdpsProjectSetting getOdpsProjectSetting(String endpoint, String projectName) {
        StudioOdpsProject project = StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, projectName);
        // A registered project with a null setting also gets the defaults.
        if (project == null || project.getProjectSetting() == null) {
            return OdpsProjectSetting.getDefaultSetting();
        }
        return project.getProjectSetting();
    }

    /**
     * The name the service knows the caller by ("whoami").
     */
    public static String getAccountName(Odps odps) throws OdpsException {
        String json = odps.projects().get().getSecurityManager().runQuery("whoami", true);
        if (json == null) {
            return null;
        }
        JSONObject whoami = JSON.parseObject(json);
        // Null when the answer is empty or has no DisplayName.
        return whoami == null ? null : whoami.getString("DisplayName");
    }

    /**
     * The project's "odps.instance.priority", or {@link #DEFAULT_PRIORITY} when it sets none.
     */
    public static int getDefaultPriority(Odps odps) {
        try {
            Map<String, String> properties = odps.projects().get().getProperties();
            String priority = properties == null ? null : properties.get(PRIORITY_PROPERTY);
            if (StringUtil.isNotBlank(priority)) {
                // Surrounding spaces are allowed: " 3 " gives 3.
                return Integer.parseInt(priority.trim());
            }
        } catch (OdpsException | NumberFormatException e) {
            // A failed read or a non-integer value is logged and falls through to the default
            // instead of failing.
            StudioManager.getInstance().getStudioLogger().warn(OdpsUtil.class, "read default priority failed", e);
        }
        return DEFAULT_PRIORITY;
    }

    /**
     * A tunnel is reachable through the custom endpoint when one is given, else through the
     * endpoint the project names.
     *
     * @throws TunnelException when neither names a tunnel endpoint
     */
    public static void checkTunnelAvailable(Odps odps, String customTunnelEndPoint) throws TunnelException {
        // A custom endpoint is taken as given, with no request made.
        if (StringUtil.isNotBlank(customTunnelEndPoint)) {
            return;
        }
        String tunnelEndpoint;
        try {
            // Any failure here, checked or not, becomes a TunnelException that names the project.
            tunnelEndpoint = odps.projects().get().getTunnelEndpoint();
        } catch (Exception e) {
            throw new TunnelException("Tunnel endpoint of project " + odps.getDefaultProject() + " is unavailable: "
                + e.getMessage(), e);
        }
        if (StringUtil.isBlank(tunnelEndpoint)) {
            throw new TunnelException("Tunnel endpoint of project " + odps.getDefaultProject()
                + " is unavailable; set a tunnel endpoint.");
        }
    }

    /**
     * The partition in the service's form, e.g. "ds='1',hr='2'" for "ds=1/hr=2"; blank stays as it
     * is.
     */
    public static String formatPartition(String partition) {
        if (StringUtil.isBlank(partition)) {
            return partition;
        }
        // Trimmed first, then '/' becomes ',', so "ds=1/hr=2" and "ds=1,hr=2" give the same spec.
        return new PartitionSpec(partition.trim().replace('/', ',')).toString();
    }

    public static List<Column> getPartitionedColumn(Table table) {
        return table.getSchema().getPartitionColumns();
    }

    public static boolean isExistPartition(Table table, String partition) {
        try {
            // Checked service errors become unchecked ones with the same message.
            return table.hasPartition(new PartitionSpec(partition));
        } catch (OdpsException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void addPart(Odps odps, Table table, String partition) {
        try {
            // The table is fetched again through the given client. true lets an existing partition
            // pass without error.
            odps.tables().get(table.getProject(), table.getName()).createPartition(new PartitionSpec(partition), true);
        } catch (OdpsException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static List<String> listPartitions(Table table) {
        List<String> result = new ArrayList<>();
        Iterator<Partition> partitions = table.getPartitionIterator();
        while (partitions.hasNext()) {
            // Each spec is in the service's form, e.g. "ds='1',hr='2'".
            result.add(partitions.next().getPartitionSpec().toString());
        }
        return result;
    }

    /**
     * A JAR or Python resource, the kinds a UDF's class is loaded from.
     */
    public static boolean isUDFResource(Resource resource) {
        // Only these two types count; FILE and the rest don't.
        return resource.getType() == Resource.Type.JAR || resource.getType() == Resource.Type.PY;
    }

    /**
     * A resource with a local file that an editor shows: a plain file, a JAR or a Python script.
     */
    public static boolean canOpenResource(Resource resource) {
        return resource.getType() == Resource.Type.FILE || isUDFResource(resource);
    }

    /**
     * Null for a valid resource or function name, else what is wrong with it.
     */
    public static String validateName(String name) {
        // The checks run in this order, so an overlong name with bad characters reports its
        // length. 128 characters pass and 129 fail. Only letters, digits, '_', '.' and '-' are
        // allowed.
        if (StringUtil.isBlank(name)) {
            return StudioBundle.msg("odps.name.validate.empty");
        }
        if (name.length() > MAX_NAME_LENGTH) {
            return StudioBundle.msg("odps.name.validate.tooLong", MAX_NAME_LENGTH);
        }
        if (!NAME_PATTERN.matcher(name).matches()) {
            return StudioBundle.msg("odps.name.validate.invalidChar", name);
        }
        return null;
    }

    /**
     * The logview link of the instance, on the access's logview host when it names one.
     */
    public static String generateLogview(InstanceEx instance, OdpsProjectAccess access) throws StudioOdpsException, IOException {
        String url = instance.genLogViewUrl();
        // With no access, no logview host or no link, the link comes back unchanged.
        if (access == null || StringUtil.isBlank(access.getLogviewHost()) || url == null) {
            return url;
        }
        int query = url.indexOf('?');
        // Trailing slashes are dropped so exactly one '/' joins host and query: host "H//" with
        // link "X/lv/?h=1" gives "H/?h=1". A link without '?' gives the bare host.
        String host = access.getLogviewHost().replaceAll("/+$", "");
        return query < 0 ? host : host + "/" + url.substring(query);
    }

    /**
     * The logview text as a link, or null when it is none.
     */
    public static LogviewUrl parseLogview(String text) {
        if (StringUtil.isBlank(text)) {
            return null;
        }
        try {
            // Any failure to parse, checked or not, means "no link".
            return new LogviewUrl(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A project for the logview's instance, reached with the link's token; through the proxy
     * endpoint when the proxy is enabled.
     */
    public static StudioOdpsProject genStudioOdpsProject(LogviewUrl logviewUrl, boolean enableProxy,
                                                         String proxyEndPoint, boolean showProxy) {
        OdpsProjectAccess access = new OdpsProjectAccess();
        access.setProjectName(logviewUrl.project);
        access.setEndPoint(logviewUrl.endpoint);
        // The link's token is the only credential.
        access.setTokenMode(true);
        access.setToken(logviewUrl.token);
        access.setLogview(logviewUrl.generateUrl());
        // The proxy is used only when it is shown, enabled and non-blank; it is stored trimmed.
        if (showProxy && enableProxy && StringUtil.isNotBlank(proxyEndPoint)) {
            access.setProxyEndPoint(proxyEndPoint.trim());
        }
        return new StudioOdpsProject(access, null);
    }

    /**
     * A link has expired when its token no longer reads the instance.
     */
    public static boolean isLogviewUrlExpire(LogviewUrl logviewUrl) {
        try {
            // Uncached, so checks with short-lived tokens don't fill the shared cache.
            Odps odps = getOdps(genStudioOdpsProject(logviewUrl, false, null, false).getProjectAccess(), false);
            odps.instances().get(logviewUrl.project, logviewUrl.instanceId).getStatus();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The copy of the instance saved under the job folder of the settings, or null when there is
     * none.
     */
    public static String getLocalInstancePath(String project, String instanceId) {
        String jobPath = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.jobPathDirector;
        if (StringUtil.isBlank(jobPath)) {
            return null;
        }
        // The path is jobPath/project/instanceId plus LOGVIEW_SUFFIX. A directory at that path
        // doesn't count.
        File file = new File(new File(jobPath, project), instanceId + InstanceTransfer.LOGVIEW_SUFFIX);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * Puts the file first in the recently opened logview files, keeping the latest ten.
     */
    public static void addRecentOpenedLogviewFile(String filePath) {
        LinkedList<String> recent = recentLogviewFiles();
        // Removing first keeps out duplicates: reopening the third file moves it to the front.
        // Entries past ten fall off the end.
        recent.remove(filePath);
        recent.addFirst(filePath);
        while (recent.size() > MAX_RECENT_LOGVIEW_FILES) {
            recent.removeLast();
        }
    }

    /**
     * The logview file opened last, or null.
     */
    public static String getRecentOpenedLogviewFile() {
        return recentLogviewFiles().peekFirst();
    }

    public static void removeRecentOpenedLogviewFile(String filePath) {
        // Nothing happens when the path isn't in the list.
        recentLogviewFiles().remove(filePath);
    }

    private static LinkedList<String> recentLogviewFiles() {
        StudioSettings settings = StudioSettingsManager.getInstance().getStudioSettings();
        // The list lives in the settings and is changed in place. It is made on first use, so
        // callers never get null.
        if (settings.generalSettings.recentlyOpenedLogviewFile == null) {
            settings.generalSettings.recentlyOpenedLogviewFile = new LinkedList<>();
        }
        return settings.generalSettings.recentlyOpenedLogviewFile;
    }
}
