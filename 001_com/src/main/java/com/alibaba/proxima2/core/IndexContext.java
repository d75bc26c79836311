/*
 * Binds a native search context that holds per-query settings (top-k, debug mode, score threshold
 * and filter) and exposes the resulting document list.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexContext extends Pointer {
    static { Loader.load(); }

    /*! Constructor
     */
    public IndexContext(Pointer p) { super(p); }
    public native void set_topk(@Cast("uint32_t") int topk);
    public native void set_debug_mode(@Cast("bool") boolean debug);

    /**
     * The native IndexDocumentList is cast to std::vector<IndexDocument> and returned by
     * reference, so the IndexDocumentVector aliases the context's own list rather than a copy.
     */
    public native @Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector result();

    public native @Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector result(@Cast("size_t") long topk);

    public native int update(@Const @ByRef IndexParams params);

    public native @Cast("bool") boolean debug_mode();

    public native @StdString BytePointer debug_string();

    public native @Cast("uint32_t") int magic();

    public native @Const @ByRef IndexFilter filter();

    public native void set_filter(@ByRef(true) com.alibaba.proxima2.presets.proxima.FilterFunction filter);

    public native void reset_filter();

    public native void set_threshold(float threshold);

    public native float threshold();

    /**
     * Static, so it needs no context instance; the result is an unsigned 32-bit value held in an
     * int.
     */
    public static native @Cast("uint32_t") int GenerateMagic();
}
