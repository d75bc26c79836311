/*
 * Pairs a PsiBuilder marker with the rule context that opened it; Markers keeps a stack of these
 * pairs so errors can be attached to the right markers.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.intellij.lang.PsiBuilder;

import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.misc.Pair;

/**
 * 记录一个 {@link PsiBuilder.Marker} 与创建它的 {@link RuleContext} 的对应关系。
 */
public class MarkerContextPair extends Pair<PsiBuilder.Marker, RuleContext> {

    public MarkerContextPair(PsiBuilder.Marker marker, RuleContext ruleContext) {
        super(marker, ruleContext);
    }

    public PsiBuilder.Marker marker() {
        return a;
    }

    public RuleContext ctx() {
        return b;
    }

    @Override
    public String toString() {
        // A null half prints as null instead of throwing, and only the simple class names are
        // shown before the pair's own text.
        String aClass = this.a == null ? null : this.a.getClass().getSimpleName();
        String bClass = this.b == null ? null : this.b.getClass().getSimpleName();
        return "[" + aClass + "," + bClass + "]=" + super.toString();
    }


}
