/*
 * Binds a native aitheta2 IndexReducer, an IndexModule that is configured by init with
 * IndexParams. It takes containers through feed, runs reduce with an IndexFilter, writes results
 * to an IndexDumper through dump and is released by cleanup, each call returning the native int
 * status. The nested Stats class exposes the reducer's counters and timings through getters,
 * setters and pointers to the native values.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Properties(inherit = proxima.class)
@Namespace("aitheta2")
public class IndexReducer extends IndexModule {
    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();
    /**
     * The container and dumper are passed as std::shared_ptr, so the native side shares ownership
     * of them rather than borrowing them.
     */
    public native int feed(@ByVal @SharedPtr IndexContainer container);
    public native int reduce(@Const @ByRef IndexFilter filter);
    public native int dump(@SharedPtr IndexDumper dumper);
    public native @Const @ByRef Stats stats();

    @NoOffset
    public static class Stats extends IndexStats {
        /**
         * Unlike the reducer, Stats can be allocated from Java.
         */
        public Stats() { super((Pointer)null); allocate(); }
        private native void allocate();
        public native void set_loaded_count(@Cast("size_t") long value);
        public native void set_dumped_count(@Cast("size_t") long value);
        public native void set_filtered_count(@Cast("size_t") long value);
        public native void set_duplicated_count(@Cast("size_t") long value);
        /**
         * Cost times are uint64_t carried in a Java long, so values above Long.MAX_VALUE read
         * negative.
         */
        public native void set_reduced_costtime(@Cast("uint64_t") long value);
        public native void set_dumped_costtime(@Cast("uint64_t") long value);
        public native @Cast("size_t") long loaded_count();
        public native @Cast("size_t") long dumped_count();
        public native @Cast("size_t") long filtered_count();
        public native @Cast("size_t") long duplicated_count();
        public native @Cast("uint64_t") long reduced_costtime();
        public native @Cast("uint64_t") long dumped_costtime();
        /**
         * The mutable_ methods return native addresses, so a counter can be updated in place with
         * SizeTPointer.put or LongPointer.put instead of through a setter.
         */
        public native @Cast("size_t*") SizeTPointer mutable_loaded_count();
        public native @Cast("size_t*") SizeTPointer mutable_dumped_count();
        public native @Cast("size_t*") SizeTPointer mutable_filtered_count();
        public native @Cast("size_t*") SizeTPointer mutable_duplicated_count();
        public native @Cast("uint64_t*") LongPointer mutable_reduced_costtime();
        public native @Cast("uint64_t*") LongPointer mutable_dumped_costtime();
        public Stats(Pointer p) { super(p); }
        public Stats(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocateArray(long size);
        @Override public Stats position(long position) {
            return (Stats)super.position(position);
        }
        @Override public Stats getPointer(long i) {
            return new Stats((Pointer)this).offsetAddress(i);
        }

        static { Loader.load(); }
    }

    /**
     * The reducer only wraps an existing address; instances come from native code.
     */
    public IndexReducer(Pointer p) { super(p); }

    static { Loader.load(); }
}
