/*
 * Registers the descriptor-based ODPS sink under the type odps. getValidator supplies
 * OdpsSinkValidator to check the properties, and createSink builds an OdpsTableSink that consumes
 * Boolean and Row pairs.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.table.AbstractVervericaTableSinkFactory;
import com.alibaba.ververica.connectors.odps.sink.OdpsTableSink;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.descriptors.DescriptorValidator;
import org.apache.flink.table.sinks.StreamTableSink;
import org.apache.flink.types.Row;

/** ODPS table factory. */
public class OdpsTableSinkFactory
        extends AbstractVervericaTableSinkFactory<Tuple2<Boolean, Row>> {
    @Override
    public StreamTableSink<Tuple2<Boolean, Row>> createSink(DescriptorProperties properties) {
        // All properties go to the sink as one object, and OdpsTableSink reads them itself.
        return new OdpsTableSink(properties);
    }

    @Override
    public String getTypeIdentifier() {
        // The same identifier as the two dynamic factories.
        return "odps";
    }

    @Override
    public DescriptorValidator getValidator() {
        return new OdpsSinkValidator();
    }
}
