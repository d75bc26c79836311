/*
 * Syntax tree factor naming a policy key made of an optional function, an optional prefix and a
 * required key. The three parts are children at indices 0 (prefix), 1 (key) and 2 (fn) and are
 * replaced through setChild. There are two renderings: one built from the identifiers' name
 * fields, and one from their toString.
 */
package com.aliyun.odps.compiler;

/**
 * Represents a policy key in a predicate: an optional function, an optional prefix and a key,
 * printed as <code>fn(prefix:key)</code>.
 */
public class PolicyKey extends Factor {

  private Identifier prefix;
  private Identifier key;
  private Identifier fn;
  
  PolicyKey(ParseTreeInfo pt, Identifier op, Identifier prefix, Identifier key) {
    super(pt);
    this.fn = op;
    this.prefix = prefix;
    this.key = key;
  }

  public Identifier getPrefix() {
    return prefix;
  }

  public void setPrefix(Identifier prefix) {
    setChild(0, prefix);
  }

  public Identifier getKey() {
    return key;
  }

  public void setKey(Identifier key) {
    setChild(1, key);
  }
  
  public Identifier getFn() {
    return this.fn;
  }
  
  public void setFn(Identifier fn) {
    setChild(2, fn);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        this.prefix = replaceChild(id, prefix, child);
        break;
      case 1:
        this.key = replaceChild(id, key, child);
        break;
      case 2:
        this.fn = replaceChild(id, fn, child);
        break;        
      default:
        super.setChild(id, child);
        break;
    }
  }

  /**
   * Builds fn(prefix:key) from the raw identifier names, with fn printed through its toString.
   * With fn f, prefix p and key k this gives f(p:k); with only k set it gives k. The key must be
   * non-null.
   */
  public String getPolicyKeyString() {
    StringBuilder sb = new StringBuilder(32);
    if (fn != null) {
      sb.append(fn).append("(");
    }
    
    if (prefix != null) {
      sb.append(prefix.name).append(":");
    }

    sb.append(key.name);
    
    if (fn != null) {
      sb.append(")");
    }
    
    return sb.toString();
  }

  /**
   * Same layout as getPolicyKeyString, but prefix and key are printed through Identifier.toString.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(32);
    if (fn != null) {
      sb.append(fn).append("(");
    }
    
    if (prefix != null) {
      sb.append(prefix).append(":");
    }

    sb.append(key);
    
    if (fn != null) {
      sb.append(")");
    }
    
    return sb.toString();    
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PolicyKey policyKey = (PolicyKey) o;
    if (prefix != null ? !prefix.equals(policyKey.prefix) : policyKey.prefix != null) {
      return false;
    }
    // The key is compared without a null guard, so equals and hashCode need a non-null key, while
    // prefix and fn may be null.
    if (!key.equals(policyKey.key)) {
      return false;
    }
    return fn != null ? fn.equals(policyKey.fn) : policyKey.fn == null;
  }

  public int hashCode() {
    int result = prefix != null ? prefix.hashCode() : 0;
    result = 31 * result + key.hashCode();
    result = 31 * result + (fn != null ? fn.hashCode() : 0);
    return result;
  }
}
