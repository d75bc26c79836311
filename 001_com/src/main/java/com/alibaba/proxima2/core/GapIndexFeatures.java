/*
 * Binds aitheta2::GapIndexFeatures, a feature collection built from an IndexMeta. Features are
 * added with emplace, overwritten by index with replace, and read back with at or element; count,
 * dimension, type and element_size describe what is stored. @NoOffset keeps JavaCPP from applying
 * a Java-side position, so each wrapper stands for exactly one native object.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2")
@NoOffset
@Properties(inherit = proxima.class)
public class GapIndexFeatures extends IndexFeatures {
  static {
    Loader.load();
  }

  public GapIndexFeatures(Pointer p) {
    super(p);
  }

  /**
   * The meta is taken by const reference and describes the features this collection will hold.
   */
  public GapIndexFeatures(@Const @ByRef IndexMeta meta) {
    super((Pointer) null);
    allocate(meta);
  }

  private native void allocate(@Const @ByRef IndexMeta meta);

  /**
   * Copy constructor; the new native collection is separate from rhs.
   */
  public GapIndexFeatures(@Const @ByRef GapIndexFeatures rhs) {
    super((Pointer) null);
    allocate(rhs);
  }

  private native void allocate(@Const @ByRef GapIndexFeatures rhs);

  public native @ByRef
  @Name("operator =") GapIndexFeatures put(@ByRef @Const GapIndexFeatures rhs);

  /**
   * feat is untyped, so the caller must supply data laid out as the native side expects for the
   * meta's type and dimension.
   */
  public native void emplace(@Const Pointer feat);

  /**
   * Overwrites the feature at idx with the data at feat.
   */
  public native void replace(@Cast("size_t") long idx, @Const Pointer feat);

  public native void clear();

  /**
   * Returns a mutable address, unlike element, which returns a const one for the same index.
   */
  public native Pointer at(@Cast("size_t") long idx);

  public native @Cast("size_t") long count();

  public native @Cast("size_t") long dimension();

  public native @Const Pointer element(@Cast("size_t") long idx);

  public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();

  /**
   * Reports native layout state; data and element_size describe the stored block.
   */
  public native @Cast("bool") boolean is_compacted();

  public native @Const Pointer data();

  public native @Cast("size_t") long element_size();

}
