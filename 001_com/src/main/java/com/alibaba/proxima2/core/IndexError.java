/*
 * Binds native error support: the static What turns an int into a C string, and Code pairs an int
 * value with a description string.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@NoOffset @Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexError extends Pointer {
    static { Loader.load(); }

    public IndexError(Pointer p) { super(p); }
    /**
     * The const char* comes back as a BytePointer, and calling getString() on it converts the text
     * to a Java String.
     */
    public static native @Cast("const char*") BytePointer What(int error);
    @NoOffset public static class Code extends Pointer {
        static { Loader.load(); }

        public Code(Pointer p) { super(p); }

        private native void allocate(int value, @Cast("const char*") BytePointer desc);
        /**
         * Both constructors call the same C++ constructor; a Java String is encoded into a
         * temporary C string for the call.
         */
        public Code(int value, @Cast("const char*") BytePointer desc) { super((Pointer)null); allocate(value, desc); }
        private native void allocate(int value, String desc);
        public Code(int value, String desc) { super((Pointer)null); allocate(value, desc); }

        /**
         * The C++ operator int lets native code use a Code wherever an int is expected, and
         * asInt() gives Java the same conversion.
         */
        public native @Name("operator int") int asInt();
        public native @Cast("const char*") BytePointer desc();
        public native int value();
    }
}
