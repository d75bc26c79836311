package com.aliyun.odps.compiler.type;

/**
 * ANY: a parameter type every argument type is accepted for.
 */
public final class AnyType extends AbstractPrimitiveType {

  /**
   * The only instance, since the constructor is private, so ANY can be compared by reference.
   */
  public static final AnyType ANY = new AnyType();

  private AnyType() {
  }

  @Override
  public String getName() {
    return "ANY";
  }

  @Override
  public boolean isPrimitive() {
    // ANY inherits the primitive defaults but does not report itself as a primitive.
    return false;
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
