/* Stand-in for the connector library's gauge that shows the last reported value. */
package com.alibaba.ververica.connectors.common.metrics;

import org.apache.flink.metrics.Gauge;

/** A gauge holding the last reported value. */
public class SimpleGauge implements Gauge<Long> {

	private volatile long value;

	public void report(long value) {
		this.value = value;
	}

	@Override
	public Long getValue() {
		return value;
	}
}
