/*
 * Declares a commons-pool factory for Thrift sockets, with a nested builder that takes a
 * MetadataConfig.Config. The activate, destroy, passivate and validate hooks all defer to the
 * BasePoolableObjectFactory behavior.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.MetadataConfig;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.thrift.transport.TSocket;

public class TSocketFactory extends BasePoolableObjectFactory<TSocket> {

    public static class Builder extends AbstractBuilder<Builder> {
        public Builder(MetadataConfig.Config config) {
            super(config);
        }

        @Override
        public Object build() {
            return null;
        }
    }

    @Override
    public TSocket makeObject() throws Exception {
        return null;
    }

    @Override
    public void activateObject(TSocket obj) throws Exception {
        super.activateObject(obj);

    }

    @Override
    public void destroyObject(TSocket obj) throws Exception {
        super.destroyObject(obj);
    }

    @Override
    public void passivateObject(TSocket obj) throws Exception {
        super.passivateObject(obj);
    }

    /**
     * The base class returns true, so every pooled socket is treated as valid without being
     * checked.
     */
    @Override
    public boolean validateObject(TSocket obj) {
        return super.validateObject(obj);
    }
}
