/* Stand-in for the connector library's output format of (add/delete flag, row) pairs. */
package com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.types.Row;

/** Splits a retract stream into added and deleted rows. */
public abstract class TupleRichOutputFormat extends RichOutputFormat<Tuple2<Boolean, Row>> {

	private static final long serialVersionUID = 1L;

	public abstract void writeAddRecord(Row row) throws IOException;

	public abstract void writeDeleteRecord(Row row) throws IOException;

	public abstract String getName();

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
	}

	@Override
	public void writeRecord(Tuple2<Boolean, Row> record) throws IOException {
		if (record.f0) {
			writeAddRecord(record.f1);
		} else {
			writeDeleteRecord(record.f1);
		}
	}
}
