/*
 * Binds the native MultiPassNumericalIndexHolder<int8_t> instantiation, which stores keyed
 * ByteNumericalVector entries added by emplace. reserve pre-sizes storage before bulk inserts.
 * Stored entries are read back through the Iterator returned by create_iterator, walked with
 * is_valid, key, data and next. The overridden getters let code that knows only IndexHolder query
 * count, dimension, feature type and element size.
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

@Name("aitheta2::MultiPassNumericalIndexHolder<int8_t>") @NoOffset
@Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class InternalByteMultiPassNumericalIndexHolder extends IndexHolder {
    static { Loader.load(); }
    public InternalByteMultiPassNumericalIndexHolder(Pointer p) { super(p); }
    
    /**
     * Builds the native holder for vectors of dimension dim and points this wrapper at it.
     */
    public InternalByteMultiPassNumericalIndexHolder(@Cast("size_t") long dim) { super((Pointer)null); allocate(dim); }
    private native void allocate(@Cast("size_t") long dim);
    
    public @Override @Cast("size_t") native long count();
    public @Override @Cast("size_t") native long dimension();
    public @Override @Cast("aitheta2::IndexMeta::FeatureTypes") native int type();
    public @Override @Cast("size_t") native long element_size();
    public @Override @Cast("bool") native boolean multipass();
    public @Override @ByVal @SharedPtr native IndexHolder.Iterator create_iterator();
    
    /**
     * key is uint64_t natively, so Java keys at or above 2^63 are seen as negative longs.
     */
    public native @Cast("bool") boolean emplace(@Cast("uint64_t") long key, @Const @ByRef ByteNumericalVector vector);
    public native void reserve(@Cast("size_t") long capacity);
    
    @Name("Iterator") @NoOffset public static class Iterator extends IndexHolder.Iterator {
        static { Loader.load(); }
        public Iterator(Pointer p) { super(p); }
        public Iterator(InternalByteMultiPassNumericalIndexHolder owner) { super((Pointer)null); allocate(owner); }
        private native void allocate(InternalByteMultiPassNumericalIndexHolder owner);
    
        /**
         * Const pointer to the current entry's storage, not a copy; it must not be written
         * through.
         */
        public @Override @Const native Pointer data();
        public @Override @Cast("bool") native boolean is_valid();
        public @Override @Cast("uint64_t") native long key();
        public @Override native void next();
    }
}
