// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CommonCodeStyleSettings (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

/**
 * The options every language's formatter shares, kept per language.
 */
public class CommonCodeStyleSettings {
    public static final int DO_NOT_WRAP = 0;
    public static final int WRAP_AS_NEEDED = 1;
    public static final int WRAP_ALWAYS = 2;
    public static final int WRAP_ON_EVERY_ITEM = 4;

    public boolean SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
    public boolean SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
    public boolean SPACE_WITHIN_PARENTHESES = false;
    public boolean SPACE_BEFORE_COMMA = false;
    public boolean SPACE_AFTER_COMMA = true;
    public boolean KEEP_LINE_BREAKS = true;
    public int KEEP_BLANK_LINES_IN_CODE = 2;

    private final Language language;
    private IndentOptions indentOptions;

    public CommonCodeStyleSettings(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    public IndentOptions initIndentOptions() {
        indentOptions = new IndentOptions();
        return indentOptions;
    }

    public IndentOptions getIndentOptions() {
        return indentOptions;
    }

    /** Indentation of a language's code. */
    public static class IndentOptions {
        public int INDENT_SIZE = 4;
        public int CONTINUATION_INDENT_SIZE = 8;
        public int TAB_SIZE = 4;
        public boolean USE_TAB_CHARACTER = false;
    }
}
