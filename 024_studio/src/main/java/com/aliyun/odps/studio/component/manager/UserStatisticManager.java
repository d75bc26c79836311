/*
 * Singleton holder for the UserStatistic object. init stores it and then calls
 * LocalInfo.initIdeaInfo, so every init call repeats that step, and getUserStatistic returns null
 * until init runs.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.studio.ide.LocalInfo;
import com.aliyun.odps.studio.ide.UserStatistic;

public class UserStatisticManager {

    private static final UserStatisticManager instance = new UserStatisticManager();

    private UserStatistic userStatistic;

    public static UserStatisticManager getInstance() {
        return instance;
    }

    private UserStatisticManager() {
    }


    public void init(UserStatistic statistic) {
        this.userStatistic = statistic;
        LocalInfo.initIdeaInfo();
    }

    public UserStatistic getUserStatistic() {
        return userStatistic;
    }
}
