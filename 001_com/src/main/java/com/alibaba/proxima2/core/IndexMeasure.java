/*
 * Binds the native aitheta2 distance measure. It is initialised from an IndexMeta and IndexParams
 * and checks whether a meta, optionally with a query meta, matches it. support_normalize and
 * support_train report whether normalize and train apply, and distance compares two raw vectors.
 * Matrix-wide distance routines are modelled by the MatrixDistanceHandle callback type.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexMeasure extends IndexModule {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexMeasure(Pointer p) { super(p); }

    public native int init(@Const @ByRef IndexMeta meta, @Const @ByRef IndexParams params);
    public native int cleanup();

    public native @Cast("bool") boolean is_matched(@Const @ByRef IndexMeta meta);
    public native @Cast("bool") boolean is_matched(@Const @ByRef IndexMeta meta, @Const @ByRef IndexQueryMeta query_meta);

    public native @Const @ByRef IndexParams params();
    public native @SharedPtr IndexMeasure query_measure();

    /**
     * All three overloads reach the same non-const float*, and nothing is returned, so the result
     * comes back in qword itself.
     */
    public native void normalize(FloatPointer qword);
    public native void normalize(FloatBuffer qword);
    public native void normalize(float[] qword);
    public native @Cast("bool") boolean support_normalize();

    public native int train(@Const Pointer mat, @Cast("size_t") long cnt);
    public native @Cast("bool") boolean support_train();

    /**
     * Wraps a native function pointer that takes two vector blocks, a count and an output float
     * array. Subclass it and override call to supply the routine from Java; the protected
     * constructor allocates the native callback for that subclass.
     */
    public static class MatrixDistanceHandle extends FunctionPointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public    MatrixDistanceHandle(Pointer p) { super(p); }
        protected MatrixDistanceHandle() { allocate(); }
        private native void allocate();
        public native void call(@Const Pointer lhs, @Const Pointer rhs, @Cast("size_t") long count, FloatPointer out_cmp_distance);
    }
    public native float distance(@Const ByteBuffer lhs, @Const ByteBuffer rhs, @Cast("size_t") long meta);
}
