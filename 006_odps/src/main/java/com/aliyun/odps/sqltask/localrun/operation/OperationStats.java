/*
 * Accumulates one operator's row counts, byte counts and timing. Callers pair opStart with opEnd:
 * opStart records the current nanosecond clock, and opEnd adds the seconds elapsed since then to
 * processTime. startTime keeps the earliest start and endTime the latest end seen across all
 * pairs. toString reports the counts, the total time and the wall-clock start and end.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class OperationStats {
    /**
     * Holds both clocks: nanoTime orders and measures intervals, and milliTime gives the
     * wall-clock Date that is reported.
     */
    private static class TimingUnit {
        long nanoTime;

        long milliTime;

        public static TimingUnit now() {
            TimingUnit ret = new TimingUnit();
            ret.milliTime = System.currentTimeMillis();
            ret.nanoTime = System.nanoTime();
            return ret;
        }
    }

    public static double NANOS_PER_SECOND = 1e9;

    private String statsName;

    public OperationStats(String statsName) { this.statsName = statsName; }

    private long inputRowCount = 0;
    private long outputRowCount = 0;

    private long inputByteCount = 0;
    private long outputByteCount = 0;

    private TimingUnit startTime;
    private TimingUnit endTime;

    /**
     * Nanosecond reading of the latest opStart; a second opStart before opEnd replaces it, so only
     * the last start is measured.
     */
    private long curStartTime = -1;
    private double processTime = 0.0;

    public void updateStartTime(TimingUnit newStart) {
        if (newStart == null) { return; }
        // Keeps the earlier of the stored and the new start; a null start changes nothing.
        if (startTime == null || newStart.nanoTime < startTime.nanoTime) {
            startTime = newStart;
        }
    }

    public void opStart() {
        TimingUnit now = TimingUnit.now();
        this.curStartTime = now.nanoTime;
        updateStartTime(now);
    }

    public void updateEndTime(TimingUnit newEnd) {
        if (newEnd == null) { return; }
        // Keeps the later end, compared on nanoTime.
        if (endTime == null || newEnd.nanoTime > endTime.nanoTime) {
            endTime = newEnd;
        }
    }

    public void opEnd() {
        TimingUnit now = TimingUnit.now();
        updateEndTime(now);
        // For example, a start at 2,000,000,000 ns and an end at 4,500,000,000 ns adds 2.5
        // seconds; repeated pairs add up.
        incProcessTime( (now.nanoTime - this.curStartTime) / NANOS_PER_SECOND);
    }

    public void incInputRowCount(long delta) { inputRowCount += delta; }

    public void incOutputRowCount(long delta) { outputRowCount += delta; }

    public void incInputByteCount(long delta) { inputByteCount += delta; }

    public void incOutputByteCount(long delta) { outputByteCount += delta; }

    public void incProcessTime(double delta) {
        processTime += delta;
    }

    public Date getStartTimeStamp() {
        if (startTime != null) { return new Date(startTime.milliTime); } else { return null; }
    }

    public Date getEndTimeStamp() {
        if (endTime != null) { return new Date(endTime.milliTime); } else { return null; }
    }

    public long getOutputRowCount() {
        return outputRowCount;
    }

    public long getInputRowCount() {
        return inputRowCount;
    }

    public long getInputByteCount() {
        return inputByteCount;
    }

    public long getOutputByteCount() {
        return outputByteCount;
    }

    public TimingUnit getStartTime() {
        return startTime;
    }

    public TimingUnit getEndTime() {
        return endTime;
    }

    public double getProcessTime() {
        return processTime;
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);

        out.println("------------------------------");
        out.println("stats name = " + this.statsName);
        out.println("input row count = " + this.inputRowCount);
        out.println("output row count = " + this.outputRowCount);
        out.println("process time = " + this.processTime + " s");
        out.println("start time = " + getStartTimeStamp());
        out.println("end time = " + getEndTimeStamp());
        out.println("------------------------------");

        out.close();
        return writer.toString();
    }
}
