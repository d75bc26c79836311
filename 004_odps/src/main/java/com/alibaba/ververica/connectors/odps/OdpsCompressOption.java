/*
 * Holds a serializable tunnel compression choice (algorithm, level, strategy) so it can be kept in
 * connector objects, and turns it into the ODPS SDK CompressOption on demand.
 */
package com.alibaba.ververica.connectors.odps;

import com.aliyun.odps.tunnel.io.CompressOption;

import java.io.Serializable;

/** Compress option for ODPS tunnel. */
public class OdpsCompressOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Algorithm algorithm;

    private final int level;

    private final int strategy;

    /**
     * Defaults to ZLIB, level 1 and strategy 0, the same defaults as the compress options in
     * OdpsOptions.
     */
    public OdpsCompressOption() {
        this(Algorithm.ZLIB, 1, 0);
    }

    public OdpsCompressOption(Algorithm algorithm, int level, int strategy) {
        this.algorithm = algorithm;
        this.level = level;
        this.strategy = strategy;
    }

    /** A utility function for creating ODPS tunnel compress option. */
    public CompressOption createCompressOption() {
        // Maps the enum name to the SDK constant by prefix, for example SNAPPY becomes
        // ODPS_SNAPPY, so adding or renaming an Algorithm constant needs a matching ODPS_ constant
        // in the SDK.
        return new CompressOption(
                CompressOption.CompressAlgorithm.valueOf("ODPS_" + algorithm.name().toUpperCase()),
                level,
                strategy);
    }

    public enum Algorithm {
        RAW,
        ZLIB,
        SNAPPY
    }
}
