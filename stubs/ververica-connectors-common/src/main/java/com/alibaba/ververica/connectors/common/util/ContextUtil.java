/* Stand-in for the connector library's factory-context helper. */
package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;

/** Factory-context helpers. */
public class ContextUtil {

	/**
	 * The same context with every table option key in lower case, so that 'endPoint' and
	 * 'endpoint' name the same option; values are kept as given.
	 */
	public static DynamicTableFactory.Context normalizeContext(Factory factory, DynamicTableFactory.Context context) {
		ResolvedCatalogTable table = context.getCatalogTable();
		Map<String, String> options = new HashMap<>();
		table.getOptions().forEach((k, v) -> options.put(k.toLowerCase(), v));
		return new FactoryUtil.DefaultDynamicTableContext(
				context.getObjectIdentifier(),
				table.copy(options),
				context.getConfiguration(),
				context.getClassLoader(),
				context.isTemporary());
	}
}
