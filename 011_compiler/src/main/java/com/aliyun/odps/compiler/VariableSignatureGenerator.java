package com.aliyun.odps.compiler;

import com.aliyun.odps.meta.model.Cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Signs the value of a table variable for caching: the digest of its expression and cache
 * properties, with each table variable it reads replaced by that variable's own signature, so a
 * change upstream changes the signature. The signature names the cache table.
 */
final class VariableSignatureGenerator {

  private VariableSignatureGenerator() {
  }

  static Cache generate(Expression rhs, SyntaxTreeNodeList<KeyValueProperty> cacheProperties,
                        Map<Variable, Cache> varSignature) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // the variables read by the expression give their signatures instead of their names, in a
    // copy so the caller's expression keeps them
    rhs = TreeExt.clone(rhs);
    rhs.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(TableVariableRef t, Void v) {
        Cache sig = varSignature.get(t.getVariable());
        if (sig != null) {
          t.setVariable(new Variable(t.pt, sig.getName(), false));
        }
        return null;
      }
    }, null);
    digest.update(rhs.toString().getBytes(StandardCharsets.UTF_8));
    if (cacheProperties != null) {
      digest.update(cacheProperties.toString().getBytes(StandardCharsets.UTF_8));
    }
    StringBuilder name = new StringBuilder("cache_");
    for (byte b : digest.digest()) {
      name.append(String.format("%02x", b));
    }
    Cache cache = new Cache();
    cache.setName(name.toString());
    return cache;
  }
}
