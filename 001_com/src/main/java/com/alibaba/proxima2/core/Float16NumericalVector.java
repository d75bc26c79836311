/*
 * Binds the native ailego::NumericalVector<ailego::Float16> container through JavaCPP. The
 * constructors mirror the native ones: empty, sized, sized and filled with one value, and copied
 * from another vector. Element access returns Float16 wrappers that point into the vector's own
 * storage, while begin, data and end expose raw element addresses.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("ailego::NumericalVector<ailego::Float16>")
@Properties(inherit = proxima.class)
public class Float16NumericalVector extends Pointer {
  static {
    Loader.load();
  }

  /**
   * Wraps an existing native vector without allocating anything.
   */
  public Float16NumericalVector(Pointer p) {
    super(p);
  }

  public Float16NumericalVector() {
    super((Pointer) null);
    allocate();
  }

  private native void allocate();

  public Float16NumericalVector(@Cast("size_t") long size) {
    super((Pointer) null);
    allocate(size);
  }

  private native void allocate(@Cast("size_t") long size);

  /**
   * val is passed by const reference; the native constructor creates size elements, each equal to
   * val.
   */
  public Float16NumericalVector(@Cast("size_t") long size, @Const @ByRef Float16 val) {
    super((Pointer) null);
    allocate(size, val);
  }

  private native void allocate(@Cast("size_t") long size, @Const @ByRef Float16 val);

  /**
   * Builds a separate native vector from rhs, so later changes to either vector do not reach the
   * other.
   */
  public Float16NumericalVector(@Const @ByRef Float16NumericalVector rhs) {
    super((Pointer) null);
    allocate(rhs);
  }

  private native void allocate(@Const @ByRef Float16NumericalVector rhs);


  public native @ByRef
  @Name("operator =") Float16NumericalVector put(@Const @ByRef Float16NumericalVector rhs);

  /**
   * The result is a reference, so the returned Float16 addresses the element inside the vector;
   * calling put on it rewrites that element.
   */
  public native @ByRef
  @Name("operator []") Float16 get(@Cast("size_t") long idx);

  public native @ByRef Float16NumericalVector append(@Const @ByRef Float16 val);

  /**
   * arr must point to at least dim readable Float16 values, because that many are taken from it.
   */
  public native void assign(@Const Float16 arr, @Cast("size_t") long dim);

  /**
   * This overload fills the vector with size copies of val instead of reading from an array.
   */
  public native void assign(@Cast("size_t") long size, @Const @ByRef Float16 val);

  public native @ByRef Float16 at(@Cast("size_t") long idx);

  public native Float16 begin();

  // Renamed on the Java side to avoid overriding Pointer.capacity()
  public native @Cast("size_t") @Name("capacity") long _capacity();

  public native void clear();

  public native Float16 data();

  public native @Cast("bool") boolean empty();

  public native Float16 end();

  public native @ByRef Float16 front();

  /**
   * The argument is a size_t count of elements, so a negative Java long becomes a very large
   * unsigned count.
   */
  public native void reserve(@Cast("size_t") long size);

  public native void resize(@Cast("size_t") long size);

  public native void resize(@Cast("size_t") long size, @Const @ByRef Float16 val);

  public native @Cast("size_t") long size();

  public native @Cast("size_t") long dimension();

  public native @Cast("size_t") long bytes();

  /**
   * Exchanges contents with rhs; both objects must be live native vectors.
   */
  public native void swap(@ByRef Float16NumericalVector rhs);

}
