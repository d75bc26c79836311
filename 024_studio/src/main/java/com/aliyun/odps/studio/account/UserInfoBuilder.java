/*
 * Turns an owner string into a user for display: it strips one leading "ALIYUN$", looks the
 * account up through InnerUserInfoService, and falls back to a name-only UserInfo.
 */
package com.aliyun.odps.studio.account;

import com.aliyun.odps.studio.InnerUserInfoService;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.common.UserInfo;

public class UserInfoBuilder {
    public static StudioOdpsInfo.User buildUserInfoByParsingString(String ownerString) {
        if (ownerString != null) {
            String yunAccount = ownerString.replaceFirst("^ALIYUN\\$", "");
            InnerUserInfo userInfo = InnerUserInfoService.getInstance().getUserByAliyunAccount(yunAccount);

            // The dummy user and any user with a negative staff number give a name-only UserInfo
            // carrying the stripped account, e.g. "ALIYUN$bob" gives UserInfo("bob").
            return userInfo.getStaffNo() >= 0 ? userInfo : buildNameOnlyUserInfo(yunAccount);
        }

        return null;
    }

    public static UserInfo buildNameOnlyUserInfo(String name) {
        return new UserInfo(name);
    }

}
