/*
 * Resolves a location scheme to the DataSource that lists its data. It is a singleton whose static
 * map binds PANGU, TABLESTORE and MEMORY each to one shared instance, so every caller asking for
 * the same scheme gets the same object.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.DataSource;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceFactory;
import com.google.common.collect.Maps;

import java.util.Map;

public class DataSourceFactoryImpl implements DataSourceFactory {

    public static final DataSourceFactory INSTANCE = new DataSourceFactoryImpl();

    private static final DataSource PANGU_DATA_SOURCE = new PanguDataSource();

    private static final DataSource TABLESTORE_DATA_SOURCE = new TableStoreDataSource();

    private static final DataSource CACHE_FILE_DATA_SOURCE = new CacheFileDataSource();

    /**
     * This map is filled once in the static block below and only read afterwards.
     */
    private static final Map<DataSourceDesc.Scheme, DataSource> dataSourceMap = Maps.newHashMap();

    static {
        dataSourceMap.put(DataSourceDesc.Scheme.PANGU, PANGU_DATA_SOURCE);
        dataSourceMap.put(DataSourceDesc.Scheme.TABLESTORE, TABLESTORE_DATA_SOURCE);
        dataSourceMap.put(DataSourceDesc.Scheme.MEMORY, CACHE_FILE_DATA_SOURCE);
    }

    private DataSourceFactoryImpl() {
    }

    @Override
    public DataSource get(DataSourceDesc.Scheme schemeOfLocation) {
        DataSource dataSource = dataSourceMap.get(schemeOfLocation);
        if (dataSource == null) {
            // Any scheme without an entry, including null (HashMap returns null for it), ends here
            // instead of returning null.
            throw new UnsupportedOperationException("Unknown prefix ("
                    + schemeOfLocation + ") to load the FileSystem");
        }
        return dataSource;
    }
}
