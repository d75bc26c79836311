/*
 * Binds the native ailego::NumericalVector<float> container through JavaCPP. The constructors
 * mirror the native ones: empty, sized, filled with one value, and copied. Element access returns
 * FloatPointer wrappers that address floats inside the vector, so writes through them change the
 * vector. assign copies from native pointers, NIO buffers or Java arrays.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.FloatBuffer;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("ailego::NumericalVector<float>")
@Properties(inherit = proxima.class)
public class FloatNumericalVector extends Pointer {
  static {
    Loader.load();
  }

  /**
   * Wraps an existing native vector without allocating.
   */
  public FloatNumericalVector(Pointer p) {
    super(p);
  }

  public FloatNumericalVector() {
    super((Pointer) null);
    allocate();
  }

  private native void allocate();

  public FloatNumericalVector(@Cast("size_t") long size) {
    super((Pointer) null);
    allocate(size);
  }

  private native void allocate(@Cast("size_t") long size);

  /**
   * Creates size elements, each equal to val.
   */
  public FloatNumericalVector(@Cast("size_t") long size, float val) {
    super((Pointer) null);
    allocate(size, val);
  }

  private native void allocate(@Cast("size_t") long size, float val);

  /**
   * Produces an independent native copy of rhs.
   */
  public FloatNumericalVector(@Const @ByRef FloatNumericalVector rhs) {
    super((Pointer) null);
    allocate(rhs);
  }

  private native void allocate(@Const @ByRef FloatNumericalVector rhs);


  public native @ByRef
  @Name("operator =") FloatNumericalVector put(@Const @ByRef FloatNumericalVector rhs);

  /**
   * The FloatPointer points at element idx inside the vector; get() reads it and put(v) overwrites
   * it.
   */
  public native @ByRef
  @Name("operator []") FloatPointer get(@Cast("size_t") long idx);

  public native @ByRef FloatNumericalVector append(float val);

  /**
   * Copies dim floats from arr, so arr must hold at least dim values.
   */
  public native void assign(@Const FloatPointer arr, @Cast("size_t") long dim);

  public native void assign(@Const FloatBuffer arr, @Cast("size_t") long dim);

  /**
   * With a Java array, JavaCPP passes the array's contents to the native assign.
   */
  public native void assign(@Const float[] arr, @Cast("size_t") long dim);

  /**
   * This overload fills the vector with size copies of val instead of copying from a source.
   */
  public native void assign(@Cast("size_t") long size, float val);

  public native @ByRef FloatPointer at(@Cast("size_t") long idx);

  public native FloatPointer begin();

  // Renamed on the Java side to avoid overriding Pointer.capacity()
  public native @Cast("size_t") @Name("capacity") long _capacity();

  public native void clear();

  public native FloatPointer data();

  public native @Cast("bool") boolean empty();

  public native FloatPointer end();

  public native @ByRef FloatPointer front();

  public native void reserve(@Cast("size_t") long size);

  public native void resize(@Cast("size_t") long size);

  /**
   * When growing, the new elements are set to val.
   */
  public native void resize(@Cast("size_t") long size, float val);

  public native @Cast("size_t") long size();

  public native @Cast("size_t") long dimension();

  /**
   * Size of the contents in bytes, as the native side reports it.
   */
  public native @Cast("size_t") long bytes();

  /**
   * Exchanges contents with rhs without copying them into Java.
   */
  public native void swap(@ByRef FloatNumericalVector rhs);

}
