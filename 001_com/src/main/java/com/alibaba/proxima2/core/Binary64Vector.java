package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BoolPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

/**
 * JavaCPP view of a native bit vector stored in 64-bit blocks. Indices passed to these methods are
 * bit positions.
 */
@Name("ailego::BinaryVector<uint64_t>")
@Properties(
    inherit = proxima.class
)
public class Binary64Vector extends Pointer {
  static {
    // Loads the native library before any native method in this class can run.
    Loader.load();
  }

  /**
   * Wraps an existing native pointer instead of allocating a new object.
   */
  public Binary64Vector(Pointer p) {
    super(p);
  }
  public Binary64Vector()         { super((Pointer) null); allocate(); }
  private native void allocate();
  /**
   * dim is the number of bits to create.
   */
  public Binary64Vector(@Cast("size_t") long dim) {
    super((Pointer) null);
    allocate(dim);
  }
  private native void allocate(@Cast("size_t") long dim);

  public Binary64Vector(@Cast("size_t") long dim, @Cast("bool") boolean val) {
    super((Pointer) null);
    allocate(dim, val);
  }
  private native void allocate(@Cast("size_t") long dim, @Cast("bool") boolean val);

  /**
   * Creates a separate native copy of rhs through its C++ copy constructor.
   */
  public Binary64Vector(
      @org.bytedeco.javacpp.annotation.Const @org.bytedeco.javacpp.annotation.ByRef
      Binary64Vector rhs) {
    super((Pointer) null);
    allocate(rhs);
  }
  private native void allocate(@org.bytedeco.javacpp.annotation.Const @org.bytedeco.javacpp.annotation.ByRef Binary64Vector rhs);

  // Assigns this container the contents of another.
  public native @org.bytedeco.javacpp.annotation.ByRef Binary64Vector put(
      @org.bytedeco.javacpp.annotation.Const @org.bytedeco.javacpp.annotation.ByRef
      Binary64Vector rhs);

  // Element access without checking index boundary.
  public native @Cast("bool") boolean get(@Cast("size_t") long index);

  // Bulk assigns bits.
  public native void assign(
      @Cast("const bool*") BoolPointer values,
      @Cast("size_t") long count);
  /**
   * count is the number of entries to read from values, so it must not exceed values.length.
   */
  public native void assign(
      @Cast("const bool*") boolean[] values,
      @Cast("size_t") long count);

  // Assigns a bit.
  public native void assign(@Cast("size_t") long index, @Cast("bool") boolean val);

  // Element access with checking index boundary.
  public native @Cast("bool") boolean at(@Cast("size_t") long index);

  // Sets a bit as 1.
  public native void set(@Cast("size_t") long index);

  // Sets a bit as 0.
  public native void reset(@Cast("size_t") long index);

  // Flips a bit.
  public native void flip(@Cast("size_t") long index);

  // Checks if the last element is true.
  public native @Cast("bool") boolean back();

  // Gets the data iterator pointing to the first element.
  public native @org.bytedeco.javacpp.annotation.ByVal ConstIterator begin();

  // Gets the data capacity.
  public native @Cast("size_t") @Name("capacity") long _capacity();

  // Clears contents in the vector.
  public native void clear();

  // Gets the raw data buffer.
  public native @Cast("ailego::BinaryVector<uint64_t>::ValueType*") LongPointer data();

  // Checks if data is empty.
  public native @Cast("bool") boolean empty();

  // Gets the data iterator pointing past the last element.
  public native @org.bytedeco.javacpp.annotation.ByVal ConstIterator end();

  // Checks if the first element is true.
  public native @Cast("bool") boolean front();

  // Reserves count blocks of data capacity.
  public native void reserve(@Cast("size_t") long count);

  // Resize dimensionality of the vector.
  public native void resize(@Cast("size_t") long size);
  /**
   * When growing, newly added bits take the value val.
   */
  public native void resize(@Cast("size_t") long size, @Cast("bool") boolean val);

  /**
   * The C++ size() result, which is separate from dimension() and bytes().
   */
  public native @Cast("size_t") long size();

  // Gets the vector dimension.
  public native @Cast("size_t") long dimension();

  /**
   * The C++ bytes() result for this vector.
   */
  public native @Cast("size_t") long bytes();

  // Swaps data with another vector.
  public native void swap(@org.bytedeco.javacpp.annotation.ByRef Binary64Vector other);

  /**
   * Binding for the C++ const_iterator. Dereferencing it yields one bit.
   */
  @Name("const_iterator")
  @NoOffset
  public static class ConstIterator extends Pointer {
    static {
      Loader.load();
    }

    public ConstIterator(Pointer p) {
      super(p);
    }

    /**
     * Allocates a native array of size iterators.
     */
    public ConstIterator(long size) {
      super((Pointer) null);
      allocateArray(size);
    }

    private native void allocateArray(long size);

    @Override
    public ConstIterator position(long position) {
      return (ConstIterator) super.position(position);
    }

    @Override
    public ConstIterator getPointer(long i) {
      // Returns a copy moved by i elements, so this iterator is left unchanged.
      return new ConstIterator(this).offsetAddress(i);
    }
    public ConstIterator()       { super((Pointer) null); allocate(); }
    private native void allocate();

    /**
     * Builds an iterator over the raw block buffer buf, starting at bit index i.
     */
    public ConstIterator(@Const Pointer buf, @Cast("size_t") long i) {
      super((Pointer) null);
      allocate(buf, i);
    }

    private native void allocate(@Const Pointer buf, @Cast("size_t") long i);

    public native @Cast("bool") @Name("operator ==") boolean equals(
        @org.bytedeco.javacpp.annotation.Const @org.bytedeco.javacpp.annotation.ByRef ConstIterator other);

    public native @Cast("bool") @Name("operator !=") boolean notEquals(
        @org.bytedeco.javacpp.annotation.Const @org.bytedeco.javacpp.annotation.ByRef ConstIterator other);

    public native @ByRef @Name("operator ++") ConstIterator increment();

    /**
     * Postfix form: the int argument only selects the C++ overload, and the returned value is the
     * iterator before the increment.
     */
    public native @ByVal
    @Name("operator ++") ConstIterator increment(int postfix);

    public native @ByRef @Name("operator --") ConstIterator decrement();

    public native @ByVal
    @Name("operator --") ConstIterator decrement(int postfix);

    public native @ByRef @Name("operator +=") ConstIterator addPut(@Cast("size_t") long n);

    public native @ByRef @Name("operator -=") ConstIterator subtractPut(@Cast("size_t") long n);

    /**
     * Maps to the dereference operator rather than multiplication. It returns the bit at the
     * current position.
     */
    public native @Cast("bool") @Name("operator *") boolean multiply();
  }

}
