package com.aliyun.odps.compiler.type;

/**
 * CHAR(n), 1 <= n <= 255.
 */
public final class CharType extends AbstractCharType {

  public static final long MAX_LENGTH = 255;

  /**
   * The widest CHAR, CHAR(255).
   */
  public static final CharType CHAR_MAX = new CharType(MAX_LENGTH);

  public CharType(long length) {
    super(length);
    // The range check is an assert, so it runs only when assertions are enabled; otherwise a
    // length of 0 or 300 is stored as given.
    assert length > 0 && length <= MAX_LENGTH;
  }

  @Override
  public long getLength() {
    return length;
  }

  @Override
  public long getMaxLength() {
    return MAX_LENGTH;
  }

  @Override
  public String getName() {
    return "CHAR";
  }

  @Override
  public String toString() {
    return getName() + '(' + length + ')';
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public boolean equals(Object o) {
    // Equality goes by length, so two separately made CHAR(10) are equal.
    return this == o || o instanceof CharType && ((CharType) o).length == length;
  }

  @Override
  public int hashCode() {
    // Folds the long's high and low halves together and adds 31, e.g. length 10 hashes to 41.
    return (int) (length ^ (length >>> 32)) + 31;
  }
}
