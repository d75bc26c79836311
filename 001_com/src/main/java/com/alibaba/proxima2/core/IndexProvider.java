/*
 * Gives Java read access to a native IndexProvider's stored vectors: count, dimension, vector_type
 * and vector_size describe them, get_vector and get_attachment look up data by a uint64 key, and
 * create_iterator walks them through a shared IndexHolder.Iterator.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Properties(inherit = proxima.class)
@Namespace("aitheta2")
public class IndexProvider extends Pointer {
    public native @SharedPtr IndexHolder.Iterator create_iterator();
    public native @Cast("size_t") long count();
    public native @Cast("size_t") long dimension();
    public native @Cast("aitheta2::IndexMeta::FeatureTypes") int vector_type();
    public native @Cast("size_t") long vector_size();
    public native @Const Pointer get_vector(@Cast("uint64_t") long key);
    /**
     * Returns the attachment's address and writes its size into the SizeTPointer, which bounds how
     * far the returned Pointer may be read.
     */
    public native @Const Pointer get_attachment(@Cast("uint64_t") long key,
            @Cast("size_t*") SizeTPointer size);
    public native @StdString BytePointer owner_class();
    /**
     * This constructor only wraps an existing address, so providers are obtained from native code
     * rather than created with new.
     */
    public IndexProvider(Pointer p) { super(p); }

    static { Loader.load(); }
}
