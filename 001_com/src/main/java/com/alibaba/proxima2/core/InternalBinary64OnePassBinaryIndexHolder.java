/*
 * Binds the native OnePassBinaryIndexHolder<uint64_t> instantiation, which stores keyed
 * Binary64Vector entries added by emplace. It has no reserve method. Stored entries are read back
 * through an Iterator from create_iterator, walked with is_valid, key, data and next. The
 * overrides report count, dimension, feature type, element size and the multipass flag through the
 * IndexHolder base.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Name("aitheta2::OnePassBinaryIndexHolder<uint64_t>") @NoOffset
@Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class InternalBinary64OnePassBinaryIndexHolder extends IndexHolder {
    static { Loader.load(); }
    public InternalBinary64OnePassBinaryIndexHolder(Pointer p) { super(p); }
    
    /**
     * Constructs the native holder with dimension dim and adopts its address.
     */
    public InternalBinary64OnePassBinaryIndexHolder(@Cast("size_t") long dim) { super((Pointer)null); allocate(dim); }
    private native void allocate(@Cast("size_t") long dim);
    
    public @Override @Cast("size_t") native long count();
    public @Override @Cast("size_t") native long dimension();
    public @Override @Cast("aitheta2::IndexMeta::FeatureTypes") native int type();
    public @Override @Cast("size_t") native long element_size();
    public @Override @Cast("bool") native boolean multipass();
    /**
     * Returned as a shared_ptr typed as the base IndexHolder.Iterator wrapper.
     */
    public @Override @SharedPtr native IndexHolder.Iterator create_iterator();
    
    /**
     * uint64_t key: a Java long of -1 arrives natively as 2^64-1, and the same bits come back from
     * key().
     */
    public native @Cast("bool") boolean emplace(@Cast("uint64_t") long key, @Const @ByRef Binary64Vector vector);
    
    @NoOffset public static class Iterator extends IndexHolder.Iterator {
        static { Loader.load(); }
        public Iterator(Pointer p) { super(p); }
        public Iterator(InternalBinary64OnePassBinaryIndexHolder owner) { super((Pointer)null); allocate(owner); }
        private native void allocate(InternalBinary64OnePassBinaryIndexHolder owner);
    
        /**
         * Const view into the current entry held by the native holder.
         */
        public @Override @Const native Pointer data();
        public @Override @Cast("bool") native boolean is_valid();
        public @Override @Cast("uint64_t") native long key();
        public @Override native void next();
    }
}
