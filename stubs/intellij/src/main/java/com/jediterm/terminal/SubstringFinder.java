// Stand-in for the jediterm class com.jediterm.terminal.SubstringFinder (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds every occurrence of a pattern in a text.
 */
public class SubstringFinder {
    private final String pattern;
    private final boolean ignoreCase;

    public SubstringFinder(String pattern, boolean ignoreCase) {
        this.pattern = pattern;
        this.ignoreCase = ignoreCase;
    }

    public FindResult find(String text) {
        List<FindResult.FindItem> items = new ArrayList<>();
        if (!pattern.isEmpty()) {
            String t = ignoreCase ? text.toLowerCase() : text;
            String p = ignoreCase ? pattern.toLowerCase() : pattern;
            for (int i = t.indexOf(p); i >= 0; i = t.indexOf(p, i + 1)) {
                items.add(new FindResult.FindItem(i, i + p.length()));
            }
        }
        return new FindResult(items);
    }

    public static class FindResult {
        private final List<FindItem> items;

        public FindResult(List<FindItem> items) {
            this.items = items;
        }

        public List<FindItem> getItems() {
            return items;
        }

        public static class FindItem {
            private final int start;
            private final int end;

            public FindItem(int start, int end) {
                this.start = start;
                this.end = end;
            }

            public int getStart() {
                return start;
            }

            public int getEnd() {
                return end;
            }
        }
    }
}
