/*
 * One statistic value filled by Gson from JSON field names; getId returns the def_id field, so the
 * JSON key must be def_id.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.StatisticCounterValue;

public class StatisticCounterValueModel implements StatisticCounterValue {

    Long def_id;
    String value;

    @Override
    public Long getId() {
        return def_id;
    }

    @Override
    public String getValue() {
        return value;
    }
}
