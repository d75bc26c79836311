/*
 * Static natives that register an IndexLogger with the native broker, unregister it and set the
 * logging level; the class has only the cast constructor, so it is never allocated from Java.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexLoggerBroker extends Pointer {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexLoggerBroker(Pointer p) { super(p); }

    public static native @SharedPtr IndexLogger Register(@SharedPtr IndexLogger module);
    /**
     * The single-argument form returns an IndexLogger shared_ptr, while this form also takes
     * IndexParams and returns an int.
     */
    public static native int Register(@SharedPtr IndexLogger module, @Const @ByRef IndexParams params);
    public static native void Unregister();
    public static native void SetLevel(int level);
}
