package com.aliyun.odps.compiler.type;

/**
 * Base of the fixed- and bounded-length string types CHAR(n) and VARCHAR(n).
 */
public abstract class AbstractCharType extends AbstractStringType {

  /**
   * The declared n of CHAR(n) or VARCHAR(n), kept as given with no range check here.
   */
  protected final long length;

  protected AbstractCharType(long length) {
    this.length = length;
  }

  public abstract long getLength();

  public abstract long getMaxLength();

  @Override
  public boolean isSimple() {
    // The name carries the length, as in CHAR(10), so the type is not simple.
    return false;
  }
}
