/* Stand-in for the connector library's metric helpers: registers rate meters and a gauge on a Flink metric group. */
package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.MetricGroup;

/** Registers the connectors' standard metrics. */
public class MetricUtils {

	public static Meter registerNumBytesInRate(MetricGroup group, String connectorType) {
		return group.meter(prefix(connectorType) + "numBytesInPerSecond", new MeterView(60));
	}

	public static Meter registerNumRecordsInRate(MetricGroup group) {
		return group.meter("numRecordsInPerSecond", new MeterView(60));
	}

	public static Meter registerNumBytesInRate(RuntimeContext context, String connectorType) {
		return registerNumBytesInRate(context.getMetricGroup(), connectorType);
	}

	public static Meter registerNumRecordsInRate(RuntimeContext context) {
		return registerNumRecordsInRate(context.getMetricGroup());
	}

	public static Meter registerNumRecordsOutRate(RuntimeContext context) {
		return context.getMetricGroup().meter("numRecordsOutPerSecond", new MeterView(60));
	}

	public static Meter registerNumBytesOutRate(RuntimeContext context, String connectorType) {
		return context.getMetricGroup().meter(prefix(connectorType) + "numBytesOutPerSecond", new MeterView(60));
	}

	public static SimpleGauge registerCurrentSendTime(RuntimeContext context) {
		return context.getMetricGroup().gauge("currentSendTime", new SimpleGauge());
	}

	private static String prefix(String connectorType) {
		return connectorType == null || connectorType.isEmpty() ? "" : connectorType + ".";
	}
}
