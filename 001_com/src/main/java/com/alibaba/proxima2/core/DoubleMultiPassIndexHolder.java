/*
 * Binds Java through JavaCPP to the native multi-pass index holder template fixed to 64-bit
 * floating-point features; constructing it allocates the native object, and type() reports the
 * feature type as the enum's int value.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_FP64>")
@Properties(inherit = proxima.class)
public class DoubleMultiPassIndexHolder extends InternalDoubleMultiPassNumericalIndexHolder {
    static { Loader.load(); }

    /**
     * dim is passed as size_t, so a negative Java value wraps to a huge dimension.
     */
    public DoubleMultiPassIndexHolder(@Cast("size_t") long dim) { super((Pointer) null); allocate(dim); }
    private native void allocate(@Cast("size_t") long dim);

    public DoubleMultiPassIndexHolder(Pointer p) { super(p); }

    @Override public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();
}
