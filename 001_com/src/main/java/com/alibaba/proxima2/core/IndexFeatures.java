/*
 * Wraps a native set of features: count, dimension and type describe the set, element and the
 * index operator return read-only pointers into it, and is_matched compares it with an IndexMeta.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexFeatures extends Pointer {
    static { Loader.load(); }

    /**
     * Only a cast constructor exists, so an instance always wraps a native object made elsewhere.
     */
    public IndexFeatures(Pointer p) { super(p); }

    public native @Const Pointer element(@Cast("size_t") long i);

    public native @Cast("size_t") long count();
    public native @Cast("size_t") long dimension();
    /**
     * The native FeatureTypes enum value comes back as its int value.
     */
    public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();

    public native @Cast("bool") boolean is_compacted();
    public native @Const Pointer data();
    public native @Cast("size_t") long element_size();

    public native @Name("operator []") @Const Pointer get(@Cast("size_t") long i);

    public native @Cast("bool") boolean is_matched(@Const @ByRef IndexMeta meta);
}
