/*
 * Maps operation type names to deleters, with a single entry: the injected cache deleter under
 * "cache". Any other type gets null, because ImmutableMap.get returns null for an absent key.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Odps;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class OdpsDeleterProvider implements DeleterProvider {
    final ImmutableMap<String, Deleter> deleters;

    @Inject
    public OdpsDeleterProvider(@Named("aop.cache.deleter") Deleter<Odps> cacheDeleter) {
        deleters = ImmutableMap.<String, Deleter>builder()
                .put("cache", cacheDeleter)
                .build();
    }

    @Override
    public Deleter getOperation(String type) {
        return deleters.get(type);
    }
}
