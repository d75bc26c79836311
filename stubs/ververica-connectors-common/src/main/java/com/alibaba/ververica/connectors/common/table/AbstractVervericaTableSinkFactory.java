/* Stand-in for the connector library's base of legacy (descriptor-property) table sink factories. */
package com.alibaba.ververica.connectors.common.table;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.descriptors.DescriptorValidator;
import org.apache.flink.table.factories.StreamTableSinkFactory;
import org.apache.flink.table.sinks.StreamTableSink;

/** Matches 'connector.type' = {@link #getTypeIdentifier()}, validates the properties and creates the sink. */
public abstract class AbstractVervericaTableSinkFactory<T> implements StreamTableSinkFactory<T> {

	public abstract StreamTableSink<T> createSink(DescriptorProperties properties);

	public abstract String getTypeIdentifier();

	public abstract DescriptorValidator getValidator();

	@Override
	public StreamTableSink<T> createStreamTableSink(Map<String, String> properties) {
		DescriptorProperties descriptorProperties = new DescriptorProperties(true);
		descriptorProperties.putProperties(properties);
		getValidator().validate(descriptorProperties);
		return createSink(descriptorProperties);
	}

	@Override
	public Map<String, String> requiredContext() {
		Map<String, String> context = new HashMap<>();
		context.put("connector.type", getTypeIdentifier());
		return context;
	}

	@Override
	public List<String> supportedProperties() {
		return Collections.singletonList("*");
	}
}
