/*
 * Asks remote services over HTTP whether the debugger and result export are allowed. It is a
 * singleton reached through getInstance; each query issues a GET with MyHttpClient, parses the
 * body with fastjson, and reads the "data" object only when the reply's "message" field equals
 * "success". Any I/O or JSON failure is logged as a warning and treated as not allowed.
 */
package com.aliyun.odps.studio.option;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.common.ManageSettingsInfo;
import com.aliyun.odps.studio.common.ProxyServerSettingsInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.ide.MyHttpClient;
import com.aliyun.odps.studio.ide.StudioLogger;

import java.io.IOException;

public class ManageSettings {
    private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();
    private static final String QUERY_MANAGE_SETTINGS
        = String.format("%s/setting?version=", "http://config-server.example/service");
    private static ManageSettings INSTANCE = new ManageSettings();

    private ManageSettings() {
    }

    public static ManageSettings getInstance() {
        return INSTANCE;
    }

    /**
     * The version string is appended to the query as is, e.g. "1.0" gives a query ending in
     * version=1.0; the result is true only when the parsed data exists and reports debugging
     * enabled.
     */
    public boolean isEnableDebugger(String curVersion) {
        String jsonStr = null;
        try {
            jsonStr = MyHttpClient.doGetString(QUERY_MANAGE_SETTINGS + curVersion, 500, 200);
            JSONObject restResult = JSON.parseObject(jsonStr);
            if(restResult == null || ! "success".equals(restResult.getString("message"))) {
                return false;
            }

            ManageSettingsInfo parserd = restResult.getObject("data", ManageSettingsInfo.class);
            return null != parserd && parserd.isDebugEnabled();
        } catch (IOException | JSONException e) {
            logger.warn(ManageSettings.class, "fail to query manage settings from server", e);
            return false;
        }
    }

    public boolean isEnableResultExport(String proxyServer) {
        // With no proxy configured, export is allowed without any request; with one, the proxy's
        // /settings endpoint decides.
        if (StringUtil.isBlank(proxyServer)) {
            return true;
        }
        String jsonStr = null;
        try {
            jsonStr = MyHttpClient.doGetString(proxyServer + "/settings", 500, 200);
            JSONObject restResult = JSON.parseObject(jsonStr);
            if(restResult == null || ! "success".equals(restResult.getString("message"))) {
                return false;
            }

            ProxyServerSettingsInfo parserd = restResult.getObject("data", ProxyServerSettingsInfo.class);
            return null != parserd && parserd.getAllowResultExport();
        } catch (IOException | JSONException e) {
            logger.warn(ManageSettings.class, "fail to query proxy settings from server", e);
            return false;
        }
    }
}
