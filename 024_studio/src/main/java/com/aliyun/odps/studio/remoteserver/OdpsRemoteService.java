/*
 * Looks up the display name of the account behind a project's credentials by running the whoami
 * security query through the ODPS SDK. Each call builds one client from either a bearer token or
 * an access-key pair, tunes it with the studio's SDK timeouts and retry count, and then queries
 * it.
 */
package com.aliyun.odps.studio.remoteserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.BearerTokenAccount;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;

public class OdpsRemoteService {
    public static String getAccountNameByAk(OdpsProjectAccess access)
            throws OdpsException {

        String jsonResult = null;
        // Token mode takes precedence: when isTokenMode is true, the access id and key are never
        // read.
        Odps odps = access.isTokenMode() ? new Odps(new BearerTokenAccount(access.getToken())) :
                new Odps(new AliyunAccount(access.getAccessId(), access.getAccessKey()));
        odps.setEndpoint(access.getEndPoint());
        odps.setDefaultProject(access.getProjectName());
        odps.setUserAgent("Studio(" + StudioManager.getInstance().getCurrentVersion() + ")");

        StudioSettings studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
        odps.getRestClient().setConnectTimeout(studioSettings.studioInternalSettings.sdkConnectTimeout);
        odps.getRestClient().setReadTimeout(studioSettings.studioInternalSettings.sdkReadTimeout);
        odps.getRestClient().setRetryTimes(studioSettings.studioInternalSettings.sdkRetryTimes);

        // Only a null result triggers the fallback below. An OdpsException from either query goes
        // to the caller with no retry.
        jsonResult = odps.projects().get().getSecurityManager().runQuery("whoami", true);
        if (null == jsonResult) {
            // Retries once against a fixed public service endpoint, and the client keeps this
            // endpoint for the second query.
            odps.setEndpoint("https://service.odps.aliyun.com/api");
            jsonResult = odps.projects().get().getSecurityManager().runQuery("whoami", true);
        }
        if (null != jsonResult) {
            JSONObject object = JSON.parseObject(jsonResult);
            if (object.containsKey("DisplayName")) {
                return (object.get("DisplayName").toString());
            }
        }
        // Reached when both queries return null or the parsed JSON has no DisplayName key.
        return null;
    }
}
