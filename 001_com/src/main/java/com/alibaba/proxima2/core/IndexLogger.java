/*
 * Binds the native aitheta2 logger module. The five level constants are read once from native
 * getters when the class initialises, and static helpers turn a level into a name or a
 * one-character symbol. The two log overloads hand a printf-style format and an already started
 * va_list to the C++ implementation.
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
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @NoOffset @Properties(inherit = proxima.class)
public class IndexLogger extends IndexModule {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexLogger(Pointer p) { super(p); }

    /**
     * These fields call native getters, so they depend on the static block that runs Loader.load()
     * coming earlier in the class; moving them above it would call natives before the library is
     * loaded.
     */
    public static final int LEVEL_DEBUG = LEVEL_DEBUG();
    public static native @MemberGetter int LEVEL_DEBUG();
    public static final int LEVEL_INFO = LEVEL_INFO();
    public static native @MemberGetter int LEVEL_INFO();
    public static final int LEVEL_WARN = LEVEL_WARN();
    public static native @MemberGetter int LEVEL_WARN();
    public static final int LEVEL_ERROR = LEVEL_ERROR();
    public static native @MemberGetter int LEVEL_ERROR();
    public static final int LEVEL_FATAL = LEVEL_FATAL();
    public static native @MemberGetter int LEVEL_FATAL();

    public static native @Cast("const char*") BytePointer LevelString(int level);
    public static native @Cast("char") byte LevelSymbol(int level);

    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();
    public native void log(int level, @Cast("const char*") BytePointer file, int line, @Cast("const char*") BytePointer fmt, @ByVal @Cast("va_list*") Pointer args);
    public native void log(int level, String file, int line, String fmt, @ByVal @Cast("va_list*") Pointer args);
}
