/* Stand-in for the connector library's descriptor-property helpers. */
package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.descriptors.DescriptorProperties;

/** Descriptor-property helpers. */
public class DescriptorPropertiesUtil {

	/** The properties as a Configuration, so ConfigOptions (with defaults) read them. */
	public static Configuration toConfiguration(DescriptorProperties properties) {
		return Configuration.fromMap(properties.asMap());
	}
}
