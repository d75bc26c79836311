/*
 * Provides the ODPS SQL page in the IDE's color scheme settings: the list of configurable text
 * attributes, a sample script, and the highlighter used to color that script. The lexer-based
 * highlighter colors keywords, literals, comments and operators in the demo text. Names that need
 * semantic knowledge, such as tables, columns and aliases, are marked with tags in the text and
 * mapped to attribute keys through TAGS. The page title comes from the resource bundle, and no
 * plain color entries are offered.
 */
package com.aliyun.odps.studio.intellij.compiler.highlighter;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlColorSettingPage implements ColorSettingsPage {

  /**
   * Each entry pairs a display name with an attribute key. The part before // names the group the
   * entry appears under in the settings tree, so Comments, Literals, Table & Column, Functions,
   * Variable and Braces & Operators appear as folders.
   */
  private static final AttributesDescriptor[] DESCRIPTORS = new AttributesDescriptor[]{
      new AttributesDescriptor("Keyword", OdpsqlHighlightColors.KEYWORD),
      new AttributesDescriptor("Comments//Line comment", OdpsqlHighlightColors.LINE_COMMENT),
      new AttributesDescriptor("Comments//Block comment", OdpsqlHighlightColors.BLOCK_COMMENT),
      new AttributesDescriptor("Comments//Custom comment", OdpsqlHighlightColors.CUSTOM_COMMENT),
      new AttributesDescriptor("Literals//Number", OdpsqlHighlightColors.NUMBER_LITERAL),
      new AttributesDescriptor("Literals//Datetime", OdpsqlHighlightColors.DATETIME_LITERAL),
      new AttributesDescriptor("Literals//Boolean", OdpsqlHighlightColors.BOOLEAN_LITERAL),
      new AttributesDescriptor("Literals//String", OdpsqlHighlightColors.STRING_LITERAL),
      new AttributesDescriptor("Table & Column//Table name", OdpsqlHighlightColors.TABLE),
      new AttributesDescriptor("Table & Column//Column name", OdpsqlHighlightColors.COLUMN),
      new AttributesDescriptor("Table & Column//Column name (partition)", OdpsqlHighlightColors.PARTITION_COLUMN),
      new AttributesDescriptor("Table & Column//Table or column alias", OdpsqlHighlightColors.ALIAS),
      new AttributesDescriptor("Table & Column//Project name", OdpsqlHighlightColors.PROJECT),
      new AttributesDescriptor("Functions//Function declaration", OdpsqlHighlightColors.FUNCTION_DECLARATION),
      new AttributesDescriptor("Functions//Function call", OdpsqlHighlightColors.FUNCTION_CALL),
      new AttributesDescriptor("Functions//Function call (built-in)", OdpsqlHighlightColors.FUNCTION_BUILTIN),
      new AttributesDescriptor("Functions//Function call (udf)", OdpsqlHighlightColors.FUNCTION_UDF),
          new AttributesDescriptor("Functions//Function call (udf in java)", OdpsqlHighlightColors.FUNCTION_UDF_JAVA),
          new AttributesDescriptor("Functions//Function call (udf in python)", OdpsqlHighlightColors.FUNCTION_UDF_PYTHON),
      new AttributesDescriptor("Variable//Variable", OdpsqlHighlightColors.VARIABLE),
      new AttributesDescriptor("Variable//Table variable", OdpsqlHighlightColors.TABLE_VARIABLE),
      new AttributesDescriptor("Variable//Function variable", OdpsqlHighlightColors.FUNCTION_VARIABLE),
      new AttributesDescriptor("Braces & Operators//Operator", OdpsqlHighlightColors.OPERATOR),
      new AttributesDescriptor("Braces & Operators//Parentheses", OdpsqlHighlightColors.PARENTHESES),
      new AttributesDescriptor("Braces & Operators//Comma", OdpsqlHighlightColors.COMMA),
      new AttributesDescriptor("Braces & Operators//Semicolon", OdpsqlHighlightColors.SEMICOLON),
  };

  /**
   * Keys are the tag names used in getDemoText. Text between <name> and </name> is shown with the
   * mapped attributes instead of the coloring the highlighter would give it.
   */
  private static final Map<String, TextAttributesKey> TAGS;

  static {
    TAGS = new HashMap<String, TextAttributesKey>();
    TAGS.put("table", OdpsqlHighlightColors.TABLE);
    TAGS.put("column", OdpsqlHighlightColors.COLUMN);
    TAGS.put("partition_column", OdpsqlHighlightColors.PARTITION_COLUMN);
    TAGS.put("alias", OdpsqlHighlightColors.ALIAS);
    TAGS.put("function_declaration", OdpsqlHighlightColors.FUNCTION_DECLARATION);
    TAGS.put("function_call", OdpsqlHighlightColors.FUNCTION_CALL);
    TAGS.put("keyword_as_identifier", OdpsqlHighlightColors.KEYWORD_USED_AS_IDENTIFIER);
  }
  @Nullable
  @Override
  public Icon getIcon() {
    // Shown beside the page title in the settings tree.
    return Icons.ODPS;
  }

  @NotNull
  @Override
  public SyntaxHighlighter getHighlighter() {
    // The page runs this highlighter over getDemoText, and tagged ranges are then colored through
    // TAGS.
    return new OdpsqlSyntaxHighlighter();
  }

  @NotNull
  @Override
  public final String getDemoText() {
    // The sample covers DDL, DML, variables and a table-valued function so that many entries in
    // DESCRIPTORS appear in it. Each tag used here has a key in TAGS. The keyword_as_identifier
    // tag marks words such as key and count that are keywords but are used here as column names.
    return "--This is a demo script\n" +
        "/* ddl sample */\n" +
        "CREATE TABLE IF NOT EXISTS <table>sale_detail</table> (\n" +
        "  <column>shop_name</column>       STRING,\n" +
        "  <column>customer_name</column>   STRING,\n" +
        "  <column>total_price</column>     DOUBLE )\n" +
        "  PARTITIONED BY (<column>sale_date</column> STRING, <column>region</column> STRING);\n" +
        "CREATE TABLE <table>sale_detail_insert</table> \n" +
        "  LIKE <table>sale_detail</table>;\n" +
        "ALTER TABLE <table>sale_detail_insert</table> \n" +
        "  ADD PARTITION (<partition_column>sale_date</partition_column> = '2013', " +
        "<partition_column>region</partition_column> = 'china');\n\n" +
        "/* dml sample */\n" +
        "INSERT OVERWRITE TABLE <table>sale_detail_insert</table> PARTITION (<partition_column>sale_date</partition_column> = '2013', " +
        "<partition_column>region</partition_column> = 'china'\n" +
        "  SELECT \n" +
        "    <column>shop_name</column>, \n" +
        "    <column>total_price</column> \n" +
        "  FROM \n" +
        "    <table>sale_detail</table>;\n\n" +
        "/* variables and functions */\n" +
        "@shop_customer_info :=\n" +
        "  SELECT <column>customer_name</column>, <column>total_price</column>/1000.0 as <alias>total_price</alias>\n" +
        "  FROM <table>sale_detail</table>\n" +
        "  WHERE <column>shop_name</column> = 'acme_shop' AND <column>total_price</column> > 0;\n\n" +
        "FUNCTION <function_declaration>COUNT_IF</function_declaration>(@t TABLE (<keyword_as_identifier>key</keyword_as_identifier> BIGINT, <column>value</column> BIGINT), @threshold BIGINT)\n" +
        "RETURN @result TABLE (<keyword_as_identifier>key</keyword_as_identifier> BIGINT, <keyword_as_identifier>count</keyword_as_identifier> BIGINT) AS\n" +
        "BEGIN\n" +
        "  @a = SELECT key, COUNT(*) count FROM @t <alias>t</alias> GROUP BY key;\n" +
        "  @result = SELECT * FROM @a <alias>a</alias> where <column>count</column> > @threshold;\n" +
        "END\n\n" +
        "@customer_prices = SELECT <column>customer_name</column> <alias>key</alias>, <column>total_price</column> <alias>value</alias> from @shop_customer_info\n" +
        "SELECT * FROM <function_call>count_if</function_call>(@customer_prices, 10)\n\n" +
        "`<This_is_something_bad>"
        ;
  }

  @Nullable
  @Override
  public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    // Returns the shared static map, which the page uses to resolve the tags in the demo text.
    return TAGS;
  }

  @NotNull
  @Override
  public AttributesDescriptor[] getAttributeDescriptors() {
    return DESCRIPTORS;
  }

  @NotNull
  @Override
  public ColorDescriptor[] getColorDescriptors() {
    // No bare colors are configurable on this page, only the text attributes listed in
    // DESCRIPTORS.
    return ColorDescriptor.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    // The page title is read from the resource bundle under the key language.name.
    return IntelliJStudioBundle.get("language.name");
  }
}
