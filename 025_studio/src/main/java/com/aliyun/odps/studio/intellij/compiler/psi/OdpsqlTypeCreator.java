/*
 * Caches element types so that each ANTLR rule-context class and each token number maps to one
 * shared instance, created on first request. Rule types are keyed by the context's full class
 * name. Token types are keyed by number and named with the lexer vocabulary's symbolic name.
 * AntlrNodeHolder types are made new on every call and never cached, since each carries its own
 * parse-tree node and compiler.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.compiler.parser.OdpsLexer;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;

import java.util.HashMap;

import org.antlr.v4.runtime.ParserRuleContext;
import org.jetbrains.annotations.NotNull;

public class OdpsqlTypeCreator {

    private static HashMap<String, OdpsqlElementType> _usedElementTypes = new HashMap<>();
    private static final HashMap<Integer, OdpsqlTokenType> _usedTokenTypes = new HashMap<>();

    private static String getDebugName(Class<? extends ParserRuleContext> ctxClazz) {
        return ctxClazz.getName();
    }

    public static OdpsqlElementType getOrCreateElementType(Class<? extends ParserRuleContext> ctxClazz) {
        OdpsqlElementType elementType;
        String debugName = getDebugName(ctxClazz);
        if (_usedElementTypes.containsKey(debugName)) {
            elementType = _usedElementTypes.get(debugName);
        } else {
            elementType = new OdpsqlElementType(debugName);
            _usedElementTypes.put(debugName, elementType);
        }
        return elementType;
    }

    static AntlrNodeHolder createTypeForHoldingAntlrNode(ParserRuleContext ctx, StudioOdpsCompiler compiler) {
        String debugName = getDebugName(ctx.getClass());
        return new AntlrNodeHolder(debugName, ctx, compiler);
    }

    @NotNull
    public static OdpsqlTokenType getOrCreateTokenType(int antlrTokenType) {
        OdpsqlTokenType elementType;
        if (_usedTokenTypes.containsKey(antlrTokenType)) {
            elementType = _usedTokenTypes.get(antlrTokenType);
        } else {
            // The symbolic name becomes the debug name, which OdpsqlASTFactory tests for the "KW_"
            // prefix to make keyword leaves.
            String tokenDebugName = OdpsLexer.VOCABULARY.getSymbolicName(antlrTokenType);
            elementType = new OdpsqlTokenType(tokenDebugName, antlrTokenType);
            _usedTokenTypes.put(antlrTokenType, elementType);
        }
        return elementType;
    }
}
