/*
 * Picks the OdpsEx backend for a project: a server-side SdkOdps built from the whole project when
 * isLocal is false, otherwise a LocalOdps built only from the project's metadata.
 */
package com.aliyun.odps.studio.job.odps.util;

import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.local.LocalOdps;
import com.aliyun.odps.studio.job.odps.server.SdkOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

public class OdpsExUtil {
    public static OdpsEx getOdpsEx(StudioOdpsProject odpsProject, boolean isLocal) {
        OdpsEx odpsEx = null;
        if (!isLocal) {
            odpsEx = new SdkOdps(odpsProject);
        }
        else {
            odpsEx = new LocalOdps(odpsProject.getMeta());
        }

        return odpsEx;
    }

}
