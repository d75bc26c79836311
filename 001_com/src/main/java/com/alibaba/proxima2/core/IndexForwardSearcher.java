/*
 * Read-side binding of a native aitheta2 module. init takes params, and load attaches an
 * IndexContainer. fetch and fetch_by_key read entries by forward id or by key, while unload and
 * cleanup release them. Native int results are returned unchecked.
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

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexForwardSearcher extends IndexModule {
    static { Loader.load(); }
    public IndexForwardSearcher(Pointer p) { super(p); }

    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();
    public native int load(@ByVal @SharedPtr IndexContainer container);
    public native int unload();

    /**
     * key is a one-element long[] out slot for the uint64_t, and data is a BytePointer adapted to
     * std::string* for the fetched content.
     */
    public native int fetch(
            @Cast("uint32_t") int forward_id,
            @Cast("uint64_t*") long[] key,
            @Cast({"char*", "std::string*"}) @StdString BytePointer data);
    public native int fetch_by_key(
            @Cast("uint64_t") long key,
            @Cast("uint32_t*") int[] forward_ids,
            @Cast({"char*", "std::string*"}) @StdString BytePointer data);

    /**
     * Both counts are uint32_t values read into Java ints, so treat them as unsigned.
     */
    public native @Cast("uint32_t") int count();
    public native @Cast("uint32_t") int unque_count();
}
