/* Stand-in for the connector library's sink function that runs an OutputFormat and syncs it on checkpoints. */
package com.alibaba.ververica.connectors.common.sink;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;

/** Writes each record through an OutputFormat; a {@link Syncable} format is synced on every checkpoint. */
public class OutputFormatSinkFunction<T> extends RichSinkFunction<T> implements CheckpointedFunction {

	private static final long serialVersionUID = 1L;

	private final OutputFormat<T> outputFormat;

	public OutputFormatSinkFunction(OutputFormat<T> outputFormat) {
		this.outputFormat = outputFormat;
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		if (outputFormat instanceof RichOutputFormat) {
			((RichOutputFormat<T>) outputFormat).setRuntimeContext(getRuntimeContext());
		}
		outputFormat.configure(parameters);
		outputFormat.open(
				getRuntimeContext().getIndexOfThisSubtask(),
				getRuntimeContext().getNumberOfParallelSubtasks());
	}

	@Override
	public void invoke(T value, Context context) throws Exception {
		outputFormat.writeRecord(value);
	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		if (outputFormat instanceof Syncable) {
			((Syncable) outputFormat).sync();
		}
	}

	@Override
	public void initializeState(FunctionInitializationContext context) {
	}

	@Override
	public void close() throws Exception {
		outputFormat.close();
	}
}
