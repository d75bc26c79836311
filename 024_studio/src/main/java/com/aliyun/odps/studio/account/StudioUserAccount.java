/*
 * Holds the state of a user signed in to the studio: browser cookies, an access-key pair, user
 * details, photo and login type. It counts as logged in only once both the user details and the
 * key pair are set, its name is fixed, and it marks itself hidden.
 */
package com.aliyun.odps.studio.account;

import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.account.model.UserDetail;

import java.util.Map;

public class StudioUserAccount implements OdpsAccount {
    public static final String STUDIO_USER_ACCOUNT = "STUDIO_USER_ACCOUNT";
    private Map<String, String> cookies;
    private OdpsAccess.AccessKeyAccess akAccess;
    private UserDetail userDetail;
    private String profilePhoto;
    private LoginType loginType;

    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    /**
     * Merges rather than replaces: null is ignored, the first map is adopted as is, and later maps
     * overwrite matching keys while keeping the rest. Example: {a=1} then {a=2,b=3} leaves
     * {a=2,b=3}; the stored map must accept put.
     */
    public void setCookies(Map<String, String> newCookies) {
        if (newCookies == null) {
            return;
        }
        if (this.cookies == null) {
            this.cookies = newCookies;
            return;
        }
        newCookies.entrySet().stream().forEach(entry -> {
            String s = cookies.put(entry.getKey(), entry.getValue());
        });
    }

    public OdpsAccess.AccessKeyAccess getAkAccess() {
        return akAccess;
    }

    public void setAkAccess(OdpsAccess.AccessKeyAccess akAccess) {
        this.akAccess = akAccess;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public StudioUserAccount(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    @Override
    public OdpsAccess getAccess() {
        return akAccess;
    }

    @Override
    public boolean login() {
        // Does not sign in; the state arrives through the setters instead.
        return false;
    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isLogged() {
        return userDetail != null && akAccess != null;
    }

    @Override
    public String getName() {
        return STUDIO_USER_ACCOUNT;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getProviderName() {
        return "STUDIO_USER_ACCOUNT_PROVIDER";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    /**
     * Returns null without a key pair; otherwise wraps the same key pair object in an access-key
     * account under a fixed name.
     */
    public OdpsAkAccount convertToAkAccount() {
        if (akAccess == null) {
            return null;
        }
        return new OdpsAkAccount(this.getAkAccess(), "studio_user_ak_account");
    }
}
