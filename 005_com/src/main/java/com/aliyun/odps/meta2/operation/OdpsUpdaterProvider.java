/*
 * Maps updater type names to updaters, with one entry: "table.userstat.value", bound from
 * "aop.table.userstat.value.updater". Lookups of any other type return null.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Table;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class OdpsUpdaterProvider implements UpdateProvider {

    final ImmutableMap<String, Updater> updaters;

    @Inject
    public OdpsUpdaterProvider(@Named("aop.table.userstat.value.updater") Updater<Table, String> tableUserstatValueUpdater) {
        updaters = ImmutableMap.<String, Updater>builder()
                .put("table.userstat.value", tableUserstatValueUpdater)
                .build();
    }

    @Override
    public Updater getOperation(String type) {
        // A null result means no updater is registered under that type.
        return updaters.get(type);
    }

}
