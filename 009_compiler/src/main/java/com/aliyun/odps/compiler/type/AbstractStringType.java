package com.aliyun.odps.compiler.type;

/**
 * Base of the character string types: STRING, CHAR(n) and VARCHAR(n).
 */
public abstract class AbstractStringType extends AbstractPrimitiveType {

  @Override
  public Class<?> getCategoryClass() {
    // STRING, CHAR(n) and VARCHAR(n) all report this class, so they count as one category.
    return AbstractStringType.class;
  }
}
