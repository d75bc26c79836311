/*
 * Orders OdpsQL completion lookups by the item kind that OdpsqlCompletionProvider stores on each
 * element, wrapping that kind in a comparable whose comparison uses the kind's weight.
 */
package com.aliyun.odps.studio.intellij.compiler.codecompletion;

import com.aliyun.odps.studio.lsp.handlers.CompletionItemBuilder;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionWeigher;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

public class OdpsqlCompletionWeigher extends CompletionWeigher {

    public OdpsqlCompletionWeigher() {
        setDebugName("OdpsStudioCompletionWeigher");
    }

    /**
     * Orders lookup elements by the weight of their item kind.
     */
    @Override
    public Comparable weigh(@NotNull LookupElement element, @NotNull CompletionLocation location) {

        // Elements that carry no kind wrap null; they still compare, as set out in compareTo.
        return new LookupElementComparator(element.getUserData(OdpsqlCompletionProvider.itemKind));
    }

    public static class LookupElementComparator implements Comparable {
        private CompletionItemBuilder.ItemKind itemKind;

        public LookupElementComparator(CompletionItemBuilder.ItemKind itemKind) {
            this.itemKind = itemKind;
        }

        public CompletionItemBuilder.ItemKind getItemKind() {
            return itemKind;
        }

        @Override
        public int compareTo(Object o) {
            if (this == o) return 0;
            // Any non-comparator object compares as smaller than this one.
            if (null == o || !(o instanceof LookupElementComparator)) return 1;
            LookupElementComparator thatComp = (LookupElementComparator) o;
            // A null kind compares below any non-null kind and equal to another null.
            if (null == itemKind) return null == thatComp.getItemKind() ? 0 : -1;
            if (null == thatComp.getItemKind()) return 1;
            // Weight difference: kinds weighted 3 and 5 give -2, so the first compares as smaller.
            return itemKind.getWeight() - thatComp.getItemKind().getWeight();
        }
    }
}
