/*
 * Pairs a source and a destination data source with an import mode and optional load options;
 * toString passes the whole statement to StatementBuilder.build. Source, destination and mode are
 * asserted non-null on every set, including in the constructor, while options may stay null.
 */
package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class LoadDataStatement {
    private LoadDataOptions options;
    /**
     * APPEND unless setMode is called.
     */
    private ImportMode mode = ImportMode.APPEND;

    private DTDataSource source;
    private DTDataSource destination;

    public LoadDataStatement(DTDataSource source, DTDataSource destination) {
        setSource(source);
        setDestination(destination);
    }

    public LoadDataOptions getOptions() {
        return options;
    }

    /**
     * Not checked here; null means no options were given.
     */
    public void setOptions(LoadDataOptions options) {
        this.options = options;
    }

    public ImportMode getMode() {
        return mode;
    }

    public void setMode(ImportMode mode) {
        CodingUtils.assertParameterNotNull(mode, "mode");
        this.mode = mode;
    }

    public DTDataSource getSource() {
        return source;
    }

    public void setSource(DTDataSource source) {
        CodingUtils.assertParameterNotNull(source, "source");
        this.source = source;
    }

    public DTDataSource getDestination() {
        return destination;
    }

    public void setDestination(DTDataSource destination) {
        CodingUtils.assertParameterNotNull(destination, "destination");
        this.destination = destination;
    }

    @Override
    public String toString() {
        return StatementBuilder.build(this);
    }
}
