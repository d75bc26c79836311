/*
 * Binds a native trainer module that is configured by init from an IndexMeta and IndexParams, fed
 * data by train from an IndexHolder (optionally with an IndexThreads pool), saved by dump, and
 * restored by load. Each of these calls, and cleanup, returns a native int status code. meta and
 * stats give read-only views of the trainer's state, and the nested Stats type carries the trained
 * and discarded counts and the time spent.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexTrainer extends IndexModule {          
    static { Loader.load(); }
    public IndexTrainer(Pointer p) { super(p); }
    
    /**
     * Both arguments are const references, so the native side reads them in place and does not
     * take them over.
     */
    public native int init(@Const @ByRef IndexMeta meta, @Const @ByRef IndexParams params);
    public native int cleanup();
    public native int train(@SharedPtr IndexHolder holder);
    /**
     * Holder and threads both cross as shared_ptr, so native code shares ownership and can keep
     * them alive past the call.
     */
    public native int train(@SharedPtr IndexThreads threads, @SharedPtr IndexHolder holder);
    /**
     * Passed by value as a shared_ptr, so the copy is of the smart pointer, not of the container
     * it points to.
     */
    public native int load(@ByVal @SharedPtr IndexContainer container);
    public native int dump(@SharedPtr IndexDumper dumper);
    
    /**
     * A const reference into the trainer itself; it is only valid while the trainer object exists.
     */
    public native @Const @ByRef IndexMeta meta();
    public native @Const @ByRef Stats stats();
    
    @NoOffset public static class Stats extends IndexStats {
        static { Loader.load(); }
        public Stats(Pointer p) { super(p); }
        /**
         * Allocates a native array of size Stats objects; select an element with position or
         * getPointer.
         */
        public Stats(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocateArray(long size);
        @Override public Stats position(long position) {
            return (Stats)super.position(position);
        }
        @Override public Stats getPointer(long i) {
            // Gives a new wrapper offset by i elements and leaves this one's position unchanged.
            return new Stats(this).offsetAddress(i);
        }
        
        public Stats() { super((Pointer)null); allocate(); }
        private native void allocate();
        
        public native void set_trained_count(@Cast("size_t") long count);
        public native void set_discarded_count(@Cast("size_t") long count);
        /**
         * uint64_t maps onto a signed Java long, so values at or above 2^63 read back as negative.
         */
        public native void set_trained_costtime(@Cast("uint64_t") long costtime);
        
        public native @Cast("size_t") long trained_count();
        public native @Cast("size_t") long discarded_count();
        public native @Cast("uint64_t") long trained_costtime();    
    }
}
