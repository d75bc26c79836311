/*
 * Wraps a native aitheta2 IndexPluginBroker, which emplace fills by loading plugin files by path
 * and whose count reports how many entries it holds; failure text from emplace is written into the
 * caller's BytePointer through its std::string* cast.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

@Properties(inherit = proxima.class)
@Namespace("aitheta2")
public class IndexPluginBroker extends Pointer {
    public IndexPluginBroker() { super((Pointer)null); allocate(); }
    private native void allocate();
    public native @Cast("bool") boolean emplace(@StdString String file,
            @StdString @Cast({"char*", "std::string*"}) BytePointer error);
    /**
     * The native size_t is returned in a signed Java long.
     */
    public native @Cast("size_t") long count();
    public IndexPluginBroker(Pointer p) { super(p); }
    public IndexPluginBroker(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexPluginBroker position(long position) {
        return (IndexPluginBroker)super.position(position);
    }
    @Override public IndexPluginBroker getPointer(long i) {
        return new IndexPluginBroker((Pointer)this).offsetAddress(i);
    }

    static { Loader.load(); }
}
