/*
 * Exposes a native aitheta2 IndexHolder, a set of keyed entries described by count, dimension,
 * feature type and element size. Its Iterator walks those entries. is_matched compares the holder
 * against an IndexMeta.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexHolder extends Pointer {
    static { Loader.load(); }
    public IndexHolder(Pointer p) { super(p); }

    public native @Cast("size_t") long count();
    public native @Cast("size_t") long dimension();
    /**
     * The FeatureTypes enum value arrives as a plain Java int.
     */
    public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();
    public native @Cast("size_t") long element_size();
    public native @Cast("bool") boolean multipass();
    public native @SharedPtr Iterator create_iterator();

    /**
     * data returns an untyped Pointer with no length, so the size and layout of each entry must
     * come from the holder's element_size and type.
     */
    public static class Iterator extends Pointer {
        static { Loader.load(); }
        public Iterator(Pointer p) { super(p); }
        public native @Const Pointer data();
        public native @Cast("bool") boolean is_valid();
        /**
         * The uint64_t key comes back in a Java long, so keys above Long.MAX_VALUE appear
         * negative.
         */
        public native @Cast("uint64_t") long key();
        public native void next();
    }

    public native @Cast("bool") boolean is_matched(@Const @ByRef IndexMeta meta);
}
