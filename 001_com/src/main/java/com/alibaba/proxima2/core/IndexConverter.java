/*
 * Binds a native converter module that takes IndexHolder inputs and writes through an IndexDumper,
 * plus the Stats counters it keeps. init takes metadata and parameters. train, transform and dump
 * take shared pointers, so a holder or dumper stays alive while either Java or native code holds
 * it. result returns a holder from the native side, and stats returns a reference into the
 * converter. Two static helpers take the converter itself as a shared pointer together with a
 * holder and, for the second, a dumper.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexConverter extends IndexModule {
    static { Loader.load(); }

    public IndexConverter(Pointer p) { super(p); }

    /**
     * Extends IndexStats with counts, a dumped size and three cost times, each readable, settable
     * and reachable through a pointer.
     */
    @NoOffset public static class Stats extends IndexStats {
        static { Loader.load(); }

public Stats() { super((Pointer)null); allocate(); }
private native void allocate();
        /**
         * Allocates a native array of size Stats objects; the Pointer constructor below wraps an
         * existing one without allocating.
         */
        public Stats(long size) { super((Pointer)null); allocateArray(size); }
        public Stats(Pointer p) { super(p); }
        private native void allocateArray(long size);
        @Override public Stats position(long position) { return (Stats)super.position(position); }
        @Override public Stats getPointer(long i) { return new Stats(this).offsetAddress(i); }

        /**
         * Each setter overwrites one counter. Counts are size_t and cost times uint64_t, both held
         * in a Java long, so a uint64_t of 2^63 or more reads negative.
         */
        public native void set_trained_count(@Cast("size_t") long val);
        public native void set_transformed_count(@Cast("size_t") long val);
        public native void set_dumped_size(@Cast("size_t") long val);
        public native void set_discarded_count(@Cast("size_t") long val);
        public native void set_trained_costtime(@Cast("uint64_t") long val);
        public native void set_transformed_costtime(@Cast("uint64_t") long val);
        public native void set_dumped_costtime(@Cast("uint64_t") long val);
        public native @Cast("size_t") long trained_count();
        public native @Cast("size_t") long transformed_count();
        public native @Cast("size_t") long dumped_size();
        public native @Cast("size_t") long discarded_count();
        public native @Cast("uint64_t") long trained_costtime();
        public native @Cast("uint64_t") long transformed_costtime();
        public native @Cast("uint64_t") long dumped_costtime();
        /**
         * mutable_ accessors return pointers into this Stats object, so a caller can change a
         * counter in place, e.g. mutable_trained_count().put(5) stores 5 without calling
         * set_trained_count.
         */
        public native @Cast("size_t*") SizeTPointer mutable_trained_count();
        public native @Cast("size_t*") SizeTPointer mutable_transformed_count();
        public native @Cast("size_t*") SizeTPointer mutable_dumped_size();
        public native @Cast("size_t*") SizeTPointer mutable_discarded_count();
        public native @Cast("uint64_t*") LongPointer mutable_trained_costtime();
        public native @Cast("uint64_t*") LongPointer mutable_transformed_costtime();
        public native @Cast("uint64_t*") LongPointer mutable_dumped_costtime();
    }

    public native int init(@Const @ByRef IndexMeta meta, @Const @ByRef IndexParams params);
    public native int cleanup();

    public native int train(@SharedPtr IndexHolder holder);
    public native int transform(@SharedPtr IndexHolder holder);
    public native int dump(@SharedPtr IndexDumper dumper);

    /**
     * Returned by const reference: the Stats handle aliases the converter's own counters and is
     * only valid while the converter lives.
     */
    public native @Const @ByRef Stats stats();
    public native @SharedPtr IndexHolder result();

    public native @Const @ByRef IndexMeta meta();

    /**
     * Static helpers, so they receive the converter as a shared pointer instead of being called on
     * an instance.
     */
    public static native int TrainAndTransform(@SharedPtr IndexConverter converter, @SharedPtr IndexHolder holder);
    public static native int TrainTransformAndDump(@SharedPtr IndexConverter converter, @SharedPtr IndexHolder holder, @SharedPtr IndexDumper dumper);
}
