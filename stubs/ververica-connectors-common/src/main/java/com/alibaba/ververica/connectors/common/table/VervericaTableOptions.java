/* Stand-in for the connector library's table options shared by its connectors. */
package com.alibaba.ververica.connectors.common.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Table options every connector of the library accepts. Keys are lower case. */
public class VervericaTableOptions {

	/** "batch" or "stream": the environment a table source runs in; unset follows the job's runtime mode. */
	public static final ConfigOption<String> BLINK_ENVIRONMENT_TYPE_KEY =
			ConfigOptions.key("blinkenvironmenttypekey").stringType().noDefaultValue();

	/** Whether a bounded source ends once everything is read (otherwise it stays idle). */
	public static final ConfigOption<Boolean> OPTIONAL_EXIT_AFTER_FINISH =
			ConfigOptions.key("exitafterfinish").booleanType().defaultValue(true);

	/** Whether a source runs on the FLIP-27 source API. */
	public static final ConfigOption<Boolean> USE_NEW_API =
			ConfigOptions.key("usenewapi").booleanType().defaultValue(false);
}
