package com.aliyun.odps.mma.agent.meta;

import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.meta.HiveMetaLoader;
import com.aliyun.odps.mma.meta.MetaLoader;

import org.springframework.stereotype.Component;

@Component
public class MetaLoaderUtils {
    /**
     * A new loader for each call, so a connection test and a scan never share one.
     */
    public MetaLoader getMetaLoader(SourceType sourceType) {
        // HIVE and HIVE_OSS share the Hive loader. Any other type is rejected, and a null type
        // throws NullPointerException.
        switch (sourceType) {
            case HIVE:
            case HIVE_OSS:
                return new HiveMetaLoader();
            default:
                throw new IllegalArgumentException("unsupported source type " + sourceType);
        }
    }
}
