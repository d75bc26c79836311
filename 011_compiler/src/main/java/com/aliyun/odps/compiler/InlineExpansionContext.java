/*
 * Holds the state shared during inline expansion: the list that generated statements are appended
 * to, and per-name counters that keep generated variable names distinct.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InlineExpansionContext {
    List<Statement> injectionPoint;
    Map<String, Integer> injectedVariableIds = new HashMap<String, Integer>();

    InlineExpansionContext(){}

    /**
     * The copy shares the counter map, so names stay unique across nested blocks.
     */
    InlineExpansionContext(InlineExpansionContext rhs) {
        injectionPoint = rhs.injectionPoint;
        injectedVariableIds = rhs.injectedVariableIds;
    }

    void injectStatement(Statement stmt) {
        assert injectionPoint != null;
        injectionPoint.add(stmt);
    }

    Variable injectVariable(SymbolTable symbols, String name, Type type) {
        Integer prevId = injectedVariableIds.get(name);
        // Counters start at 1: a first request for x yields @_x1, and the next yields @_x2.
        int id = ((prevId != null) ? prevId.intValue() : 0) + 1;
        injectedVariableIds.put(name, id);
        Variable injected = new Variable(new Token("@_" + name + id, 12, null, null, 0, 0 ,0));
        TreeExt.setType(injected, type);
        symbols.putIfAbsent(injected);
        return injected;
    }

}
