/*
 * Describes a service endpoint as a URL value with an optional label. It offers three predefined
 * endpoints plus static checks that classify a URL string. getPreferEndpoint reads the studio's
 * general settings to choose which predefined endpoints to offer: all three for internal use, only
 * the public one otherwise. Equality compares the URL while ignoring case.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import java.util.regex.Pattern;

public class Endpoint {
    public static final Pattern ENDPOINT_PATTERN = Pattern.compile("https?://([0-9.\\-A-Za-z]+)(?::(\\d+))?/.+");
    /**
     * Used with matches(), so the whole string must fit and must end in "aliyun.com/api".
     */
    public static final Pattern PUBLIC_ENDPOINT_PATTERN = Pattern.compile(".*[maxcompute|odps].aliyun.com/api$");
    public static Endpoint PRD_CORP = new Endpoint("http://corp-service.example/api", "CORP");
    public static Endpoint LAZADA_CORP = new Endpoint("http://regional-service.example/api", "REGIONAL");
    public static Endpoint PUBLIC_CLOUD = new Endpoint("http://service.odps.aliyun.com/api", "PUBLIC");

    private String value;
    private String desc;

    public static boolean isInternalProd(String endpoint) {
        // Exact, case-sensitive string comparison; a null endpoint gives false.
        return PRD_CORP.value.equals(endpoint);
    }

    public static boolean isAliProd(String endpoint) {
        return PRD_CORP.value.equals(endpoint) || LAZADA_CORP.value.equals(endpoint);
    }

    public static boolean isPublicCloud(String endpoint) {
        // The null check keeps null away from the matcher.
        return endpoint != null && PUBLIC_ENDPOINT_PATTERN.matcher(endpoint).matches();
    }

    public static Endpoint[] getPreferEndpoint() {
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
            return new Endpoint[]{PRD_CORP, LAZADA_CORP, PUBLIC_CLOUD};
        }
        return new Endpoint[]{PUBLIC_CLOUD};
    }

    public Endpoint(String value) {
        this(value, null);
    }

    public Endpoint(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getLabelString() {
        if (StringUtil.isNotBlank(desc)) {
            return value + " (" + desc + ")";
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Endpoint) {
            // Compares values case-insensitively and ignores desc.
            return value.equalsIgnoreCase(((Endpoint)obj).value);
        }
        return false;
    }

    @Override
    public String toString() {
        return value;
    }
}
