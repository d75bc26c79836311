/*
 * Builds the ODPS SQL "General" tab of the code style settings page. The outer tabbed panel is
 * bound to OdpsQL.LANGUAGE, and its initTabs adds a SqlSpecificPanel ahead of the standard tabs
 * that the superclass builds. The inner panel's initTables registers custom options by field name
 * on OdpsqlCodeStyleSettings. The options are grouped under word case, new line before/after,
 * alignment and indent headings. Their effect is shown on the sample text from FormatCalculator,
 * the same text the language settings provider uses for its previews.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.application.options.codeStyle.OptionTableWithPreviewPanel;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

/**
 * Tab container for ODPS SQL code style; the settings provider creates it with the current
 * settings and the copy being edited, and tabs are filled in through initTabs.
 */
public class OdpsqlCodeStyleSettingsPanel extends TabbedLanguageCodeStylePanel {
    /**
     * Protected, so it is reached from the provider's anonymous configurable in this package
     * rather than from outside code.
     */
    protected OdpsqlCodeStyleSettingsPanel(CodeStyleSettings currentSettings, CodeStyleSettings settings) {
        super(OdpsQL.LANGUAGE, currentSettings, settings);
    }

    /**
     * Single table-with-preview tab holding every ODPS-specific option that is not shown on the
     * standard spacing, wrapping, blank line or indent tabs.
     */
    static class SqlSpecificPanel extends OptionTableWithPreviewPanel {
        /**
         * Group titles: every option registered with the same string is listed under one heading
         * in the option table.
         */
        private static final String CASE_OPTIONS = "Word case";
        private static final String NEW_LINE_BEFORE = "New line before";
        private static final String NEW_LINE_AFTER = "New line after";
        private static final String ALIGNMENT = "Alignment";
        private static final String INDENT = "Indent";

        /**
         * init() is what runs initTables and builds the table and preview, so it must come after
         * super(settings); a panel built without it would show no options.
         */
        SqlSpecificPanel(CodeStyleSettings settings) {
            super(settings);
            init();
        }

        /**
         * Title of this tab; it becomes the first tab because initTabs adds it before the standard
         * ones.
         */
        @Override
        protected String getTabTitle() {
            return "General";
        }

        /**
         * Each call names a field of OdpsqlCodeStyleSettings as a string, and the field is found
         * by that exact name. Renaming a field without updating the string breaks the option.
         * Calls that pass a name and value array give a drop-down, and calls without arrays give a
         * checkbox. The semicolon option passes a null group, so it appears outside any heading.
         */
        @Override
        protected void initTables() {
            // case
            showCustomOption(OdpsqlCodeStyleSettings.class, "KEYWORD_CASE",
                    "Keywords",
                    CASE_OPTIONS,
                    OdpsqlCodeStyleSettings.TOKEN_CASE_NAMES, OdpsqlCodeStyleSettings.TOKEN_CASE);
            // Types and functions take the _EXT name/value arrays, while keywords and identifiers
            // take the plain TOKEN_CASE arrays, so the two pairs can offer different case choices.
            showCustomOption(OdpsqlCodeStyleSettings.class, "TYPE_CASE",
                    "Types",
                    CASE_OPTIONS,
                    OdpsqlCodeStyleSettings.TOKEN_CASE_NAMES_EXT, OdpsqlCodeStyleSettings.TOKEN_CASE_EXT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "IDENTIFIER_CASE",
                    "Identifiers",
                    CASE_OPTIONS,
                    OdpsqlCodeStyleSettings.TOKEN_CASE_NAMES, OdpsqlCodeStyleSettings.TOKEN_CASE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "FUNCTION_CASE",
                    "Functions",
                    CASE_OPTIONS,
                    OdpsqlCodeStyleSettings.TOKEN_CASE_NAMES_EXT, OdpsqlCodeStyleSettings.TOKEN_CASE_EXT);
            //new line before
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_COLUMN_TYPE",
                    "Column type",
                    NEW_LINE_BEFORE);
            // The new-line-before options follow in the order they appear in the table, one per
            // clause or expression kind.
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_SELECT",
                    "Select clause",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_FROM",
                    "From clause",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_JOIN",
                    "Join expression",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_JOIN_CONDITION",
                    "Join condition",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_WHERE",
                    "Where clause",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_LOGIC_EXPRESSION",
                    "logic expression(and|or)",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_GROUP_BY",
                    "Group by clause",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_HAVING",
                    "Having clause",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_VALUES",
                    "Values clause",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_POST_SELECT_CLAUSES",
                    "Other clause(order by|limit)",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_QUERY_INSIDE_PARENTHESIS",
                    "Query expression inside parenthesis",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_QUERY_INSIDE_DML",
                    "Query expression inside DML statements",
                    NEW_LINE_BEFORE);
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_BEFORE_MULTI_INSERT",
                    "Multi insert",
                    NEW_LINE_BEFORE);
            // new line after
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_AFTER_SELECT_ITEM",
                    "Each select item",
                    NEW_LINE_AFTER);
            // new line around semicolon
            showCustomOption(OdpsqlCodeStyleSettings.class, "NEW_LINE_AROUND_SEMICOLON",
                    "New line around semicolon",
                    null);
            // alignment
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_SELECT_ITEM",
                    "Select item",
                    ALIGNMENT);
            // The alignment options each select one construct whose parts are lined up in columns.
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_AS_IN_SELECT_STATEMENT",
                    "`as` inside select statement",
                    ALIGNMENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_AS_INSIDE_WITH_CLAUSE",
                    "`as` inside with clause",
                    ALIGNMENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_ASSIGN_INSIDE_ASSIGN_CLAUSE",
                    "`:=` inside assign clause",
                    ALIGNMENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_CASE_WHEN_EXPRESSION",
                    "case when expression",
                    ALIGNMENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_TYPE_IN_CREATE_STATEMENT",
                    "Types inside create table",
                    ALIGNMENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "ALIGN_INSIDE_QUERY_EXPRESSION",
                    "Inside query expression",
                    ALIGNMENT);
            // indent
            showCustomOption(OdpsqlCodeStyleSettings.class, "INDENT_JOIN",
                    "Join expression",
                    INDENT);
            // The indent options control extra indentation for join parts, create table bodies and
            // sub queries.
            showCustomOption(OdpsqlCodeStyleSettings.class, "INDENT_JOIN_CONDITION",
                    "Join condition",
                    INDENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "INDENT_INSIDE_CREATE_TABLE",
                    "Inside create table",
                    INDENT);
            showCustomOption(OdpsqlCodeStyleSettings.class, "INDENT_INSIDE_SUB_QUERY",
                    "Inside sub query",
                    INDENT);
        }

        /**
         * Preview text comes from FormatCalculator, so the preview reformats the same sample that
         * the other code style tabs show.
         */
        @Override
        protected String getPreviewText() {
            return FormatCalculator.getFormatSampleCode();
        }

        /**
         * Marks this tab as language-specific, so it is not handled as one of the standard
         * spacing, wrapping, blank line or indent tabs.
         */
        @Override
        public LanguageCodeStyleSettingsProvider.SettingsType getSettingsType() {
            return LanguageCodeStyleSettingsProvider.SettingsType.LANGUAGE_SPECIFIC;
        }

        /**
         * Language used to parse and highlight the preview sample.
         */
        @Override
        public Language getDefaultLanguage() {
            return OdpsQL.LANGUAGE;
        }
    }

    /**
     * The custom tab is added before super.initTabs so "General" is listed first, ahead of the
     * standard tabs the superclass adds.
     */
    @Override
    protected void initTabs(CodeStyleSettings settings) {
        addTab(new SqlSpecificPanel(settings));
        super.initTabs(settings);
    }
}
