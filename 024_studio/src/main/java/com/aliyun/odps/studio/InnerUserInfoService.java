/*
 * Looks up internal user details for an account from an HTTP service and keeps them in a Guava
 * cache of at most 1000 entries. getUserByAliyunAccount reads through the cache, and on a miss the
 * cache loader calls loadUserFromServer. One shared dummy user with staff number -1 is returned
 * for every failed, unsuccessful or empty lookup, and isDummyUser recognises it. The loader
 * returns the dummy instead of throwing, so a failed account is cached as the dummy until it is
 * evicted.
 */
package com.aliyun.odps.studio;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.account.InnerUserInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.ide.MyHttpClient;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.net.URLEncoder;

public class InnerUserInfoService {

    private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();
    private static final String QUERY_USER_INFO_URL = String.format("%s/studio-service/userinfo?account=", "http://studio-service.example:8080");
    /**
     * Eager singleton, created during class initialization after the logger and URL constants it
     * uses.
     */
    private static InnerUserInfoService instance = new InnerUserInfoService();
    /**
     * The key is the account name. The value is whatever loadUserFromServer returned, dummy
     * results included. Once the cache is past 1000 entries, some are evicted.
     */
    private LoadingCache<String, InnerUserInfo> userCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build(new CacheLoader<String, InnerUserInfo>() {
                @Override
                public InnerUserInfo load(String key) throws Exception {
                    return loadUserFromServer(key);
                }
            });

    /**
     * One shared object, so identity comparison in isDummyUser can tell it apart from users parsed
     * from the server.
     */
    private InnerUserInfo dummyUserInfo;

    public static InnerUserInfoService getInstance() {
        return instance;
    }

    private InnerUserInfoService() {
        dummyUserInfo = new InnerUserInfo();
        // A negative staff number is the marker that UserInfoBuilder tests with getStaffNo() >= 0.
        dummyUserInfo.setStaffNo(-1);
    }

    public boolean isDummyUser(InnerUserInfo targetUser) {
        // Compares by reference, so a parsed user that also has staff number -1 does not count as
        // the dummy.
        return null != targetUser && targetUser == dummyUserInfo;
    }


    private InnerUserInfo loadUserFromServer(String account) {
        try {
            // The account is URL-encoded as UTF-8 before it is appended to the query URL; the two
            // numeric arguments are passed as given to the HTTP helper.
            String jsonStr = MyHttpClient.doGetString(QUERY_USER_INFO_URL + URLEncoder.encode(account, "UTF-8"), 500, 200);
            JSONObject restResult = JSON.parseObject(jsonStr);

            // Only a response whose message field equals "success" is used; any other message, or
            // none, is logged and falls through to the dummy.
            if (restResult.containsKey("message") && restResult.get("message").toString().equals("success")) {
                InnerUserInfo parserd = restResult.getObject("data", InnerUserInfo.class);
                // A successful response without a data object also yields the dummy.
                return null != parserd ? parserd : dummyUserInfo;
            } else {
                logger.info(InnerUserInfoService.class, "Server do not have detail info for: " + account);
            }
        } catch (IOException ioex) {
            logger.error(InnerUserInfoService.class, "IO Exception when get user info from server", ioex);
        } catch (Exception ex) {
            logger.error(InnerUserInfoService.class, "Unknown Exception when try get or parser user info", ex);
        }

        return dummyUserInfo;
    }

    /** The account name of a service user: the user with one leading "ALIYUN$" removed. */
    public static String getAccountName(String user) {
        return user == null ? null : user.replaceFirst("^ALIYUN\\$", "");
    }

    public InnerUserInfo getUserByAliyunAccount(String account) {
        try {
            // getUnchecked runs the loader on a miss; any exception it raises is caught and turned
            // into the dummy, which is then not cached.
            return userCache.getUnchecked(account);
        } catch (Exception ignore) {
            return dummyUserInfo;
        }
    }
}
