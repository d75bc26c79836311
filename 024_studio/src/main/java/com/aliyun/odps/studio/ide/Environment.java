package com.aliyun.odps.studio.ide;

import java.net.URI;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.aliyun.odps.studio.project.odps.Endpoint;

/**
 * Where the studio runs: which service an endpoint belongs to, and whether the internal features
 * are on.
 */
public class Environment {
    /**
     * Proxy service offered for logview URLs that the machine cannot reach directly.
     */
    public static final String ANT_PROXY_SERVICE = "http://proxy-service.example/api";

    /**
     * The endpoint name under which the local warehouse projects are listed.
     */
    public static final String DUMMY_ENDPOINT = "local";

    /**
     * Set (to true) by tests, so that the compiler logs into a logger the test can read.
     */
    public static final String TEST_ENVIRONMENT_PROPERTY = "odps.studio.test";

    /**
     * Login page of the cluster management console; the worker machine's ip is appended.
     */
    public static final String TIANJI_URL = "http://tianji.example/login?ip=";

    /**
     * Machine statistics page: cluster, machine, start time, end time, machine again, labels.
     */
    public static final String SHENNONG_TEMP = "http://shennong.example/statistics?cluster=%s&machine=%s&start=%s&end=%s&host=%s&labels=%s";

    /**
     * Read from the settings on every call, so a change there takes effect at once.
     */
    public static boolean isInternal() {
        return StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal();
    }

    /**
     * True when the settings choose the Chromium engine for the web views.
     */
    public static boolean isChooseChromeEngine() {
        return StudioSettingsManager.getInstance().getStudioSettings().webEngineSettings.engineType
            == WebEngineSettings.EngineType.CHROME;
    }

    /**
     * True when the internal features are on: the inner network's mirror of the plug-in's updates
     * serves them, like the other internal features.
     */
    public static boolean isUpdateMirrorAvailable() {
        return isInternal();
    }

    /**
     * True when the debugger is on in the settings and the endpoint is one of the maker's own
     * products, whose workers the remote debugger reaches.
     */
    public static boolean enableDebug(String endpoint) {
        // The settings are checked first, so the endpoint is not looked at while debugging is off.
        return StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isDebuggerEnabled()
            && isInterProductEndpoint(endpoint);
    }

    public static boolean isTestEnvironment() {
        // Boolean.getBoolean is true only when the system property is "true" in any case; unset or
        // any other value gives false.
        return Boolean.getBoolean(TEST_ENVIRONMENT_PROPERTY);
    }

    public static boolean isPublicCloud(String endpoint) {
        return Endpoint.isPublicCloud(endpoint);
    }

    /**
     * True for the endpoints of the maker's own products, which share one logview host.
     */
    public static boolean isInterProductEndpoint(String endpoint) {
        return Endpoint.isAliProd(endpoint);
    }

    /**
     * True for a blank endpoint and for the local warehouse's endpoint name.
     */
    public static boolean isDummyEndpoint(String endpoint) {
        // The local name must match exactly: it is neither trimmed nor case-folded, unlike the
        // blank check.
        return StringUtil.isBlank(endpoint) || DUMMY_ENDPOINT.equals(endpoint);
    }

    /**
     * The host of an endpoint URL, or null when the endpoint is blank or no URL with a host.
     */
    public static String getHost(String endpoint) {
        if (StringUtil.isBlank(endpoint)) {
            return null;
        }
        try {
            // Trimmed first, as URI rejects surrounding blanks; an endpoint without a scheme, such
            // as "host/api", parses with a null host.
            return new URI(endpoint.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The endpoint as project settings keep it: without surrounding blanks and trailing slashes.
     */
    public static String transformEndpoint(String endpoint) {
        return endpoint == null ? null : endpoint.trim().replaceAll("/+$", "");
    }
}
