/*
 * Binds the native multi-pass index holder for 32-bit float features, adding an allocating
 * constructor and a type query to the inherited numerical holder API.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_FP32>")
@Properties(inherit = proxima.class)
public class FloatMultiPassIndexHolder extends InternalFloatMultiPassNumericalIndexHolder {
  static {
    Loader.load();
  }

  /**
   * The holder is created for a fixed feature dimension given here.
   */
  public FloatMultiPassIndexHolder(@Cast("size_t") long dimension) {
    super((Pointer) null);
    allocate(dimension);
  }

  private native void allocate(@Cast("size_t") long dimension);

  public FloatMultiPassIndexHolder(Pointer p) {
    super(p);
  }

  /**
   * Returns the native IndexMeta::FeatureTypes enum as a plain int.
   */
  public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();

}
