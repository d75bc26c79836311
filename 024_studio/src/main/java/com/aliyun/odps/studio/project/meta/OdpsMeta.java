/*
 * Holds one metadata source for the compiler: a kind tag, a cache flag and a compiler-side Odps
 * handle. The static factory builds the SDK-backed kind. It reads the studio settings, copies the
 * access-key credentials, endpoint, project name and the SDK connect, read and retry settings into
 * a Properties object, and hands that to OdpsFactory. The constructor is package-private, so code
 * outside this package gets instances only through the factory.
 */
package com.aliyun.odps.studio.project.meta;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.connection.OdpsAccess;
import com.aliyun.odps.studio.project.connection.OdpsService;

import java.util.Properties;

public class OdpsMeta {

    /**
     * Starts as null in the factory and is filled only on the access-key path; callers can replace
     * it through the setter.
     */
    Odps compilerMetaOdps;

    private OdpsMetaType metaType;
    /**
     * Copied from the general enableMetaCache setting when the instance is created, so later
     * changes to that setting do not reach an existing instance.
     */
    boolean hasCache;

    OdpsMeta(OdpsMetaType metaType, Odps compilerMetaOdps) {
        this.metaType = metaType;
        this.compilerMetaOdps = compilerMetaOdps;
    }

    public Odps getCompilerMetaOdps() {
        return compilerMetaOdps;
    }

    public void setCompilerMetaOdps(Odps compilerMetaOdps) {
        this.compilerMetaOdps = compilerMetaOdps;
    }

    public OdpsMetaType getMetaType() {
        return metaType;
    }

    public void setMetaType(OdpsMetaType metaType) {
        this.metaType = metaType;
    }

    public boolean isHasCache() {
        return hasCache;
    }

    public void setHasCache(boolean hasCache) {
        this.hasCache = hasCache;
    }

    public static OdpsMeta createOdpsSdkMetaWithLocalFileCache(
            @NotNull OdpsService odpsService,
            @NotNull String projectName,
            @NotNull OdpsAccess odpsAccess) {

        OdpsMeta sdkMeta = new OdpsMeta(OdpsMetaType.Sdk, null);
        StudioSettings studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
        sdkMeta.hasCache = studioSettings.generalSettings.enableMetaCache;

        Properties metaProps = new Properties();
        // compiler meta property
        metaProps.setProperty("odps_meta_provider", "odps-sdk");
        // Only access-key credentials can be turned into the property set. Any other OdpsAccess
        // subtype, and null, ends in IllegalArgumentException and nothing is returned.
        if (odpsAccess instanceof OdpsAccess.AccessKeyAccess) {
            OdpsAccess.AccessKeyAccess access = (OdpsAccess.AccessKeyAccess) odpsAccess;
            metaProps.setProperty("access_id", access.getAccessId());
            metaProps.setProperty("access_key", access.getAccessSecret());
            metaProps.setProperty("end_point", odpsService.getEndpoint());
            metaProps.setProperty("project_name", projectName);
            // The three SDK numbers are stored as strings because Properties holds text values; a
            // timeout of 30, for example, becomes "30".
            metaProps.setProperty("odps_connect_timeout", String.valueOf(studioSettings.studioInternalSettings.sdkConnectTimeout));
            metaProps.setProperty("odps_read_timeout", String.valueOf(studioSettings.studioInternalSettings.sdkReadTimeout));
            metaProps.setProperty("odps_retry_times", String.valueOf(studioSettings.studioInternalSettings.sdkRetryTimes));
            sdkMeta.compilerMetaOdps = OdpsFactory.create(metaProps);
        } else {
            throw new IllegalArgumentException("Only AccessKeyAccess is supported for meta data retrieving.");
        }

        return sdkMeta;
    }
}
