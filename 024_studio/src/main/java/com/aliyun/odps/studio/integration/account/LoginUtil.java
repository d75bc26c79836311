/*
 * Answers questions about the signed-in studio user by reading the account the account manager
 * holds under the fixed name STUDIO_USER_ACCOUNT. Every query goes through getLoginAccount, and
 * most treat a missing account as not signed in. clearLoginCookie is separate: it replaces the
 * process-wide default cookie handler.
 */
package com.aliyun.odps.studio.integration.account;

import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.account.model.LoginType;
import com.sun.webkit.network.CookieManager;

import java.net.CookieHandler;

public class LoginUtil {

    /**
     * Null account counts as not signed in; otherwise the account's own logged flag decides.
     */
    public static boolean isLogin() {
        StudioUserAccount userAccount = getLoginAccount();
        if (userAccount != null) {
            return userAccount.isLogged();
        }

        return false;
    }

    /**
     * Converts the current studio account into an access-key account; unlike the other queries it
     * has no null branch for the account.
     */
    public static OdpsAkAccount getLoginAk() {
        StudioUserAccount userAccount = getLoginAccount();
        return userAccount.convertToAkAccount();
    }

    public static StudioUserAccount getLoginAccount() {
        // The cast throws ClassCastException if the account registered under this name is not a
        // StudioUserAccount.
        return (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
    }

    public static boolean isAliLogin() {
        StudioUserAccount account = getLoginAccount();
        // True only when all four hold: an account exists, it is logged in, it has at least one
        // cookie, and its login type is ALI_WORK.
        return account != null
            && account.isLogged()
            && CollectionsUtil.isNotEmpty(account.getCookies())
            && LoginType.ALI_WORK.equals(account.getLoginType());
    }

    /**
     * The business id of the signed-in user, sent with the jobs they submit; null when nobody is
     * signed in.
     */
    public static String getBizId() {
        StudioUserAccount account = getLoginAccount();
        // Also null when an account exists but has no user detail.
        return account == null || account.getUserDetail() == null ? null : account.getUserDetail().getBusinessId();
    }

    public static String getStudioIndexPage() {
        return "http://service.example/studio-service/static/index.html";
    }

    public static void clearLoginCookie() {
        try {
            // Installing a fresh, empty CookieManager as the default handler drops the cookies
            // that later connections using the default handler would have sent. Any Throwable is
            // logged rather than thrown, so callers never see a failure.
            CookieHandler.setDefault(new CookieManager());
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(LoginUtil.class, "clearLoginCookie fail", t);
        }
    }
}
