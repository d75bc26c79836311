/*
 * Binds the native aitheta2::MultiPassNumericalIndexHolder instantiated for ailego::Float16
 * through JavaCPP, so apart from the constructors every method is a direct native call. A holder
 * is created with a dimension and filled through emplace with a key and a Float16NumericalVector.
 * reserve can size it ahead. Entries are read back through create_iterator or the nested Iterator.
 * Wrappers built from dim own their native object, while wrappers built from a Pointer only view
 * an address owned elsewhere.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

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

@Name("aitheta2::MultiPassNumericalIndexHolder<ailego::Float16>")
@NoOffset
@Properties(inherit = proxima.class)
public class InternalFloat16MultiPassNumericalIndexHolder extends IndexHolder {
    static {
        // Loads the native library described by the inherited proxima properties before any native
        // method here is used.
        Loader.load();
    }

    public InternalFloat16MultiPassNumericalIndexHolder(Pointer p) {
        super(p);
    }

    @Name("Iterator")
    @NoOffset
    public static class Iterator extends IndexHolder.Iterator {
        static {
            Loader.load();
        }

        public Iterator(Pointer p) {
            super(p);
        }

        public Iterator(InternalFloat16MultiPassNumericalIndexHolder owner) {
            // Starting from a null address lets allocate construct the native Iterator over owner
            // and attach it to this wrapper.
            super((Pointer) null);
            allocate(owner);
        }

        private native void allocate(InternalFloat16MultiPassNumericalIndexHolder owner);

        @Override
        @Const
        public native Pointer data();

        @Override
        @Cast({"bool"})
        public native boolean is_valid();

        @Override
        @Cast({"uint64_t"})
        public native long key();

        @Override
        public native void next();
    }

    public InternalFloat16MultiPassNumericalIndexHolder(@Cast({"size_t"}) long dim) {
        super((Pointer) null);
        allocate(dim);
    }

    private native void allocate(@Cast({"size_t"}) long dim);

    @Override
    @Cast({"size_t"})
    public native long count();

    @Override
    @Cast({"size_t"})
    public native long dimension();

    @Override
    @Cast("aitheta2::IndexMeta::FeatureTypes")
    public native int type();

    @Override
    @Cast({"size_t"})
    public native long element_size();

    @Override
    @Cast({"bool"})
    public native boolean multipass();

    /**
     * The returned shared_ptr is held inside the Java wrapper, which keeps the native iterator
     * alive until that wrapper is deallocated.
     */
    @Override
    @ByVal
    @SharedPtr
    public native IndexHolder.Iterator create_iterator();

    @Cast({"bool"})
    public native boolean emplace(@Cast({"uint64_t"}) long key, @Const @ByRef Float16NumericalVector vector);

    public native void reserve(@Cast({"size_t"}) long capacity);
}
