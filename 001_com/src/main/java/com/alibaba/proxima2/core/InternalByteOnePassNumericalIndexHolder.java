/*
 * Binds the native OnePassNumericalIndexHolder<int8_t> instantiation, which stores keyed
 * ByteNumericalVector entries added by emplace. There is no reserve method. Stored entries come
 * back through the Iterator from create_iterator, walked with is_valid, key, data and next. The
 * overrides report count, dimension, feature type, element size and the multipass flag via the
 * IndexHolder base.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Name("aitheta2::OnePassNumericalIndexHolder<int8_t>") @NoOffset
@Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class InternalByteOnePassNumericalIndexHolder extends IndexHolder {
    static { Loader.load(); }
    public InternalByteOnePassNumericalIndexHolder(Pointer p) { super(p); }
    
    /**
     * Allocates the native holder with dimension dim and adopts its address.
     */
    public InternalByteOnePassNumericalIndexHolder(@Cast("size_t") long dim) { super((Pointer)null); allocate(dim); }
    private native void allocate(@Cast("size_t") long dim);
    
    public @Override @Cast("size_t") native long count();
    public @Override @Cast("size_t") native long dimension();
    public @Override @Cast("aitheta2::IndexMeta::FeatureTypes") native int type();
    public @Override @Cast("size_t") native long element_size();
    public @Override @Cast("bool") native boolean multipass();
    /**
     * The shared_ptr is returned by value, giving the Java wrapper its own reference; it is typed
     * as the base iterator.
     */
    public @Override @ByVal @SharedPtr native IndexHolder.Iterator create_iterator();
    
    /**
     * The key is uint64_t natively: a Java -1 arrives as 2^64-1, and key() returns the same bits.
     */
    public native @Cast("bool") boolean emplace(@Cast("uint64_t") long key, @Const @ByRef ByteNumericalVector vector);
    
    @Name("Iterator") @NoOffset public static class Iterator extends IndexHolder.Iterator {
        static { Loader.load(); }
        public Iterator(Pointer p) { super(p); }
        public Iterator(InternalByteOnePassNumericalIndexHolder owner) { super((Pointer)null); allocate(owner); }
        private native void allocate(InternalByteOnePassNumericalIndexHolder owner);
    
        /**
         * Const view of the current entry inside the holder.
         */
        public @Override @Const native Pointer data();
        public @Override @Cast("bool") native boolean is_valid();
        public @Override @Cast("uint64_t") native long key();
        public @Override native void next();
    }
}
