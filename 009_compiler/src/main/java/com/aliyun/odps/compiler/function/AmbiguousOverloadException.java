/*
 * Reports a call that more than one overload fits equally well. The message lists the candidates
 * through their toString, and the given list object is kept, not copied.
 */
package com.aliyun.odps.compiler.function;

import java.util.List;

/**
 * Several overloads match a call equally well.
 */
public class AmbiguousOverloadException extends FunctionResolveException {

  private final List<ResolvedFunctionSignature> candidates;

  public AmbiguousOverloadException(List<ResolvedFunctionSignature> candidates) {
    super("ambiguous call, candidates: " + candidates);
    this.candidates = candidates;
  }

  public List<ResolvedFunctionSignature> getCandidates() {
    return candidates;
  }
}
