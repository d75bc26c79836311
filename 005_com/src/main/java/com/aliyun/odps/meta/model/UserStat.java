package com.aliyun.odps.meta.model;

import com.aliyun.odps.meta2.model.StatisticCounterModel;

/**
 * A user statistic defined on a table, under the name the first metadata layer gives it.
 */
public class UserStat extends StatisticCounterModel {
}
