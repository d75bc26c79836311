package com.aliyun.odps.studio.project.connection;

import java.util.Locale;

/**
 * An ODPS service: its endpoint and the alias it is shown under. Two services are the same when
 * their endpoints match with case ignored.
 */
public class OdpsService {
    private final String alias;
    private final String endpoint;

    public OdpsService(String alias, String endpoint) {
        this.alias = alias;
        this.endpoint = endpoint;
    }

    public String getAlias() {
        return alias;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Only the endpoint counts; the alias is ignored. A null endpoint makes equals and hashCode
     * throw NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof OdpsService && endpoint.equalsIgnoreCase(((OdpsService) o).endpoint);
    }

    @Override
    public int hashCode() {
        // Lowercased with Locale.ROOT so the hash does not depend on the default locale. This
        // keeps endpoints equal under equalsIgnoreCase in the same bucket.
        return endpoint.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return alias;
    }
}
