/*
 * Builds name suggestions for table aliases by taking the first letter of each
 * underscore-separated word, in lowercase and then uppercase; instances come only from the
 * tableAlias factory.
 */
package com.aliyun.odps.studio.compiler.codecompetition;

import com.aliyun.odps.studio.component.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NamingSuggestions {

    private final List<String> names = new ArrayList<>();

    private NamingSuggestions() {
    }

    /**
     * Table alias, built from the first letter of each underscore-separated word
     * <p>
     * 1. tab_apple => ta, TA
     * 2. the_user22 => tu, TU
     */
    public static NamingSuggestions tableAlias(String tableName) {
        NamingSuggestions result = new NamingSuggestions();
        if (StringUtil.isBlank(tableName)) {
            return result;
        }
        // Blank pieces contribute no letter, so "a__b" gives "ab" and a leading underscore is
        // ignored.
        String[] words = tableName.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (StringUtil.isNotBlank(word)) {
                sb.append(word.charAt(0));
            }
        }
        // The lowercase form is always added first, so asArray returns it at index 0.
        result.names.add(sb.toString().toLowerCase());
        result.names.add(sb.toString().toUpperCase());
        return result;
    }

    public String[] asArray() {
        return this.names.toArray(new String[0]);
    }

}
