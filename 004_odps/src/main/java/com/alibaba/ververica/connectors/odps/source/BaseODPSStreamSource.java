/*
 * Emits RowData from a reader built by the subclass, with one reader per parallel subtask, and
 * keeps that reader's cursor in operator state so that a restore resumes from there.
 * initializeState restores the cursor. open builds the tunnel and keeps the configuration for
 * createReader. run seeks the reader to the cursor, emits records under the checkpoint lock, and
 * then either returns or idles until cancel. snapshotState stores the latest cursor.
 */
package com.alibaba.ververica.connectors.odps.source;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;

import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.TypeHint;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.table.data.RowData;

/**
 * Parallel source that runs a {@link RecordReader} per subtask (the subtask's
 * {@link GenericInputSplit}) and checkpoints the reader's cursor.
 */
public abstract class BaseODPSStreamSource extends RichParallelSourceFunction<RowData>
		implements ResultTypeQueryable<RowData>, CheckpointedFunction {

	private static final long serialVersionUID = 1L;

	protected final OdpsConf odpsConf;
	protected final String tableName;
	protected final ODPSColumn[] selectedColumns;
	protected final long sleepTimeMs;
	protected final long retryTimes;
	private final TypeInformation<RowData> rowDataTypeInfo;
	/**
	 * Defaults to true, so the source ends when its reader runs out unless it is set otherwise.
	 */
	private boolean exitAfterFinish = true;

	protected transient TableTunnel tunnel;
	private transient Configuration config;
	/**
	 * Holds at most one cursor, written by snapshotState.
	 */
	private transient ListState<Tuple3<String[], String, Long>> cursorState;
	/**
	 * Latest progress; it stays null until a record is emitted or a cursor is restored.
	 */
	private transient Tuple3<String[], String, Long> cursor;
	/**
	 * Volatile because cancel is called from a different thread than run.
	 */
	private transient volatile boolean running;

	public BaseODPSStreamSource(
			OdpsConf odpsConf,
			String tableName,
			ODPSColumn[] selectedColumns,
			TypeInformation<RowData> rowDataTypeInfo,
			long sleepTimeMs,
			long retryTimes) {
		this.odpsConf = odpsConf;
		this.tableName = tableName;
		this.selectedColumns = selectedColumns;
		this.rowDataTypeInfo = rowDataTypeInfo;
		this.sleepTimeMs = sleepTimeMs;
		this.retryTimes = retryTimes;
	}

	/**
	 * Called from run with the configuration kept by open, so open must have run first.
	 */
	public abstract RecordReader<RowData, Tuple3<String[], String, Long>> createReader(Configuration config)
			throws IOException;

	/** Whether the source ends once everything is read, rather than staying idle until cancelled. */
	public void setExitAfterFinish(boolean exitAfterFinish) {
		this.exitAfterFinish = exitAfterFinish;
	}

	@Override
	public void open(Configuration parameters) {
		this.config = parameters;
		this.tunnel = OdpsUtils.createTableTunnel(odpsConf);
		this.running = true;
	}

	@Override
	public void run(SourceContext<RowData> ctx) throws Exception {
		RecordReader<RowData, Tuple3<String[], String, Long>> reader = createReader(config);
		try {
			// Each subtask reads the split of its own index among all subtasks; for example,
			// subtask 2 of 4 gets GenericInputSplit(2, 4).
			reader.open(
					new GenericInputSplit(
							getRuntimeContext().getIndexOfThisSubtask(),
							getRuntimeContext().getNumberOfParallelSubtasks()),
					getRuntimeContext());
			// On a fresh start the cursor is null, and it is passed to seek as is.
			reader.seek(cursor);
			while (running && reader.next()) {
				// Emitting and updating the cursor under the checkpoint lock keeps a snapshot from
				// storing a cursor that is out of step with the emitted records.
				synchronized (ctx.getCheckpointLock()) {
					ctx.collect(reader.getMessage());
					cursor = reader.getProgress();
				}
			}
		} finally {
			// The reader is closed even when reading fails.
			reader.close();
		}
		// When exitAfterFinish is false, the source stays alive, sleeping sleepTimeMs per turn,
		// until cancel clears running.
		while (running && !exitAfterFinish) {
			Thread.sleep(sleepTimeMs);
		}
	}

	@Override
	public void cancel() {
		running = false;
	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		// Clearing first keeps at most one entry in the state; when there is no cursor yet, the
		// state stays empty.
		cursorState.clear();
		if (cursor != null) {
			cursorState.add(cursor);
		}
	}

	@Override
	public void initializeState(FunctionInitializationContext context) throws Exception {
		cursorState = context.getOperatorStateStore().getListState(new ListStateDescriptor<>(
				"odps-cursor", TypeInformation.of(new TypeHint<Tuple3<String[], String, Long>>() { })));
		// If several entries are restored, the last one wins; an empty state leaves cursor null.
		for (Tuple3<String[], String, Long> restored : cursorState.get()) {
			cursor = restored;
		}
	}

	@Override
	public TypeInformation<RowData> getProducedType() {
		return rowDataTypeInfo;
	}
}
