/*
 * Lazily builds one process-wide OTS client from the global flags for host, access id, access key
 * and table name, and hands out that client and table name. getInstance creates and initialises
 * the instance under a class lock the first time it is called. After that, init returns at once on
 * every call, so the settings cannot change after the first initialisation. The endpoint may carry
 * an instancename parameter after a semicolon; it is split off and passed to the client
 * separately.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.util.GFDecode;
import com.aliyun.openservices.ots.OTS;
import com.aliyun.openservices.ots.OTSClient;

import java.util.HashMap;
import java.util.Map;

public class OTSProvider {
    private static OTSProvider instance;

    private OTSProvider() {
    }

    private boolean hasInit = false;
    String tableName;
    public void init(String endpoint, String accessId, String accessKey, String tableName) {
        if (hasInit) return;
        // The configured access key is decoded before it reaches the client.
        accessKey = GFDecode.decode(accessKey);
        String[] parts = normalizeEndpoint(endpoint);
        // With an instancename the client gets the host part and the instance separately; without
        // one, the full endpoint string, including any text after a semicolon, is passed
        // unchanged.
        if (parts[1] != null)
            this.ots = new OTSClient(parts[0], accessId, accessKey, parts[1]);
        else
            this.ots = new OTSClient(endpoint, accessId, accessKey, null);
        this.tableName = tableName;
        hasInit = true;
    }
    public static OTSProvider getInstance() {
        if (instance == null) {
            synchronized (OTSProvider.class) {
                if (instance == null) {
                    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
                    OTSProvider otsProvider = new OTSProvider();
                    otsProvider.init(globalFlag.getStringValue("odps_g_ots_host"),
                                                             globalFlag.getStringValue("odps_g_ots_accessId"),
                                                             globalFlag.getStringValue("odps_g_ots_accessKey"),
                                                             globalFlag.getStringValue("odps_g_ots_tableName"));
                    instance = otsProvider;
                }
            }
        }
        return instance;
    }

    public String getTableName() {
        return tableName;
    }

    public OTS getOts() {
        return ots;
    }

    OTS ots = null;
    // 拆分"endpoint;key=value&..."格式，返回endpoint和instancename
    private String[] normalizeEndpoint(String endpoint) {
        String[] parts = new String[2];
        // Example: "h;instancename=i&x" gives {"h", "i"}, with "x" stored as a key with an empty
        // value; "h" alone gives {"h", null}.
        int sp = endpoint.indexOf(";");
        if (sp == -1) {
            parts[0] = endpoint;
            return parts;
        }
        parts[0] = endpoint.substring(0, sp);
        String param = endpoint.substring(sp+1);
        String[] params = param.split("&");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; ++i) {
            int sp1 = params[i].indexOf("=");
            if (sp1 == -1)
                map.put(params[i], "");
            else
                map.put(params[i].substring(0, sp1), params[i].substring(sp1+1));
        }
        if (map.containsKey("instancename"))
            parts[1] = map.get("instancename");
        return parts;
    }
}
