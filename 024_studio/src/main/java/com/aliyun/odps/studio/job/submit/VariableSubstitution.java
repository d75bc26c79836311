package com.aliyun.odps.studio.job.submit;

import com.aliyun.odps.studio.component.model.Nullable;

import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Encodes substitution variables into a single string of comma-separated key=value pairs.
 */
public class VariableSubstitution {

    /**
     * create substitution string from properties: each key and value has commas and equal signs escaped
     * as \054 and \075, the pairs are written as key=value, sorted, and joined with commas (no space)
     *
     * @param properties the substitution variables
     * @return the substitution string, or null if properties is null
     */
    static
    @Nullable
    String subst(Properties properties) {
        if (properties == null) {
            return null;
        }
        //01. encode each key and value with escapeCommaAndEqual, using the format key=value
        //02. sort it and join with comma
        return properties.entrySet().stream()
                .map(e -> String.join("=", escapeCommaAndEqual(e.getKey().toString()),
                        escapeCommaAndEqual(e.getValue().toString())))
                .sorted()
                .collect(Collectors.joining(","));
    }

    private static String escapeCommaAndEqual(String str) {
        // The replacement string needs four backslashes to produce one literal backslash, e.g.
        // "x=1,y=2" becomes x\0751\054y\0752.
        return str.replaceAll(",", "\\\\054").replaceAll("=", "\\\\075");
    }

    public static void main(String[] args) {
        //substitution key and value
        Properties properties = new Properties();
        properties.setProperty("var1", "12345");
        properties.setProperty("@{abc}", "\"sdafdas\"");
        properties.setProperty("中文", "@#%");
        properties.setProperty("abc", "x=1,y=2");

        System.out.println(VariableSubstitution.subst(properties));
    }
}
