/*
 * Binds the native aitheta2::MultiPassIndexHolder for FT_INT16 on top of the int16 multi-pass
 * numerical holder binding, inheriting its emplace, reserve and iteration methods while overriding
 * type with its own native call.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_INT16>")
@Properties(inherit = proxima.class)
public class ShortMultiPassIndexHolder extends InternalShortMultiPassNumericalIndexHolder {
    static {
        Loader.load();
    }

    public ShortMultiPassIndexHolder(@Cast({"size_t"}) long dim) {
        // Passing null to the parent's Pointer constructor skips the parent allocation, so only
        // this class's allocate creates the native object.
        super((Pointer) null);
        allocate(dim);
    }

    private native void allocate(@Cast({"size_t"}) long dim);

    public ShortMultiPassIndexHolder(Pointer p) {
        super(p);
    }

    @Override
    @Cast("aitheta2::IndexMeta::FeatureTypes")
    public native int type();
}
