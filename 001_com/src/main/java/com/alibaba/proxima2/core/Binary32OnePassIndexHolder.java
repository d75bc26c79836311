/*
 * JavaCPP binding for the native one-pass index holder over 32-bit binary features. The static
 * block loads the native library before any instance is built.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_BINARY32>")
@Properties(
    inherit = proxima.class
)
public class Binary32OnePassIndexHolder extends InternalBinary32OnePassBinaryIndexHolder {
  static {
    Loader.load();
  }

  /**
   * Starts with a null pointer, then allocate creates the native holder for dim; the Pointer
   * constructor instead wraps an existing native object.
   */
  public Binary32OnePassIndexHolder(@Cast("size_t") long dim) {
    super((Pointer) null);
    allocate(dim);
  }

  private native void allocate(@Cast("size_t") long dim);

  public Binary32OnePassIndexHolder(Pointer p) {
    super(p);
  }

  @Override
  public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();
}
