/*
 * Tracks the known value of each symbol during constant folding, in a map keyed by SymbolKey
 * wrappers. branch copies the map for a separate path, and merge joins another context into this
 * one. When two contexts disagree on a value, merge replaces it with ConstantFolding.NAC and
 * reports whether this context changed.
 */
package com.aliyun.odps.compiler;

import java.util.HashMap;
import java.util.Map;

class ConstantFoldingContext {
    HashMap<SymbolKey, Object> values = new HashMap<>();

    void putValue(Symbol symbol, Object value) {
        // Writes symbol.value as well as the map. Branches share the same Symbol objects, so this
        // write is visible through the symbol from every context.
        symbol.value = value;
        values.put(new SymbolKey(symbol), value);
    }

    Object getValue(Symbol symbol) {
        return values.get(new SymbolKey(symbol));
    }

    ConstantFoldingContext branch() {
        final ConstantFoldingContext b = new ConstantFoldingContext();
        // This is a shallow copy: both maps hold the same keys and value objects, but puts made
        // later in one map do not appear in the other.
        b.values = new HashMap<>(values);
        return b;
    }

    /**
     * Merge two branch contexts to the next common context
     */
    boolean merge(ConstantFoldingContext rhs) {
        // For example, if this context has x=1 and rhs has x=2, then x becomes NAC and changed is
        // true; if x was already NAC, changed stays false. A key found only in rhs is copied with
        // a plain put, so symbol.value is not updated for it.
        boolean changed = false;
        for (Map.Entry<SymbolKey, Object> rhsEntry : rhs.values.entrySet()) {
            final SymbolKey key = rhsEntry.getKey();
            if (values.containsKey(key)) {
                Object value = values.get(key);
                Object rhsValue = rhsEntry.getValue();
                if (!value.equals(rhsValue)) {
                    if (value != ConstantFolding.NAC) {
                        changed = true;
                    }
                    putValue(key.symbol, ConstantFolding.NAC);
                }
            } else {
                changed = true;
                values.put(rhsEntry.getKey(), rhsEntry.getValue());
            }
        }
        return changed;
    }
}
