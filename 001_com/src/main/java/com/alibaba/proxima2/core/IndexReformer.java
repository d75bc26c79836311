/*
 * Binds a native aitheta2 IndexReformer module: init configures it, load attaches an
 * IndexContainer, unload detaches it and cleanup releases it. transform and convert turn a source
 * vector described by src_meta into bytes written to dst, with dst_meta passed as a non-const
 * pointer that native code can fill.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Properties(inherit = proxima.class)
@Namespace("aitheta2")
public class IndexReformer extends IndexModule {
    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();
    public native int load(@ByVal @SharedPtr IndexContainer container);
    public native int unload();
    /**
     * dst is cast to std::string*, so the output bytes appear in the BytePointer after the call;
     * src_meta is const while dst_meta is not.
     */
    public native int transform(@Const Pointer src, @Const @ByRef IndexQueryMeta src_meta,
            @StdString @Cast({"char*", "std::string*"}) BytePointer dst, IndexQueryMeta dst_meta);
    public native int convert(@Const Pointer src, @Const @ByRef IndexQueryMeta src_meta,
            @StdString @Cast({"char*", "std::string*"}) BytePointer dst, IndexQueryMeta dst_meta);
    public IndexReformer(Pointer p) { super(p); }

    static { Loader.load(); }
}
