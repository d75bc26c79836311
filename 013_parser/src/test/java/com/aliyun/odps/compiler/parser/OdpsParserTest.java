/*
 * Tests the grammar through the generated lexer and parser. Whole scripts must parse without
 * errors into the expected statement contexts, and IF must parse as an ordinary function call.
 * Syntax errors must come back with line and column. Completion proposals at a caret must come
 * from a CaretPositionTokenStream that the error strategy notifies. One helper routes lexer and
 * parser errors into an Errors collector. The other wires the caret stream, the strategy and a
 * plain OdpsParser together before parsing.
 */
package com.aliyun.odps.compiler.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.junit.Test;

public class OdpsParserTest {

    /** Collects "line:column" of each syntax error. */
    static class Errors extends BaseErrorListener {
        /**
         * Positions are kept in the order they were reported. Tests compare the list's toString,
         * so no errors reads "[]".
         */
        final List<String> positions = new ArrayList<String>();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            // ANTLR lines start at 1 and columns at 0, so the first character of the second line
            // is "2:0".
            positions.add(line + ":" + charPositionInLine);
        }
    }

    private static OdpsParserEx parser(String sql, Errors errors) {
        OdpsLexer lexer = new OdpsLexer(CharStreams.fromString(sql));
        // Dropping the default console listener keeps output out of the test log and leaves Errors
        // as the only collector, for both the lexer and the parser.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errors);
        OdpsParserEx parser = new OdpsParserEx(lexer);
        parser.removeErrorListeners();
        parser.addErrorListener(errors);
        return parser;
    }

    @Test
    public void parsesMultiStatementScript() {
        String sql = "CREATE TABLE IF NOT EXISTS sale_detail (shop_name STRING COMMENT 'shop', total_price DOUBLE)\n"
                + "  PARTITIONED BY (sale_date STRING) LIFECYCLE 30;\n"
                + "INSERT OVERWRITE TABLE sale_total PARTITION (sale_date = '2024')\n"
                + "SELECT d.shop_name, SUM(d.total_price) AS total FROM sale_detail d\n"
                + "  JOIN shop s ON d.shop_name = s.name WHERE d.sale_date = '2024' GROUP BY d.shop_name;\n"
                + "SELECT shop_name, ROW_NUMBER() OVER (PARTITION BY sale_date ORDER BY total_price DESC) AS rn\n"
                + "  FROM (SELECT * FROM sale_detail WHERE total_price > 10) t\n"
                + "  WHERE shop_name IN (SELECT name FROM shop) LIMIT 5;\n";
        Errors errors = new Errors();
        OdpsParser.ScriptContext script = parser(sql, errors).scriptOrEmpty();

        assertEquals("[]", errors.positions.toString());
        // There are three statements ended by semicolons: a CREATE TABLE, an INSERT OVERWRITE with
        // a joined, grouped SELECT, and a SELECT with a window function and two nested SELECTs.
        assertEquals(3, script.stmt.size());
        OdpsParser.CreateTableStatementContext create =
                script.stmt.get(0).execStatement().ddlStatement().createTableStatement();
        assertEquals("sale_detail", create.name.tab.getText());
        // Two columns, shop_name and total_price, come from the first parenthesized list.
        // sale_date appears only under PARTITIONED BY.
        assertEquals(2, create.columns.columnNameType().size());
        OdpsParser.QueryStatementContext insert = script.stmt.get(1).execStatement().queryStatement();
        assertNotNull(insert.i.i.dest);
        OdpsParser.SelectQueryExpressionContext select =
                insert.i.q.s.s;
        // The single JOIN gives one entry.
        assertEquals(1, select.rest.f.joinSource().rhs.size());
        assertNotNull(select.rest.pre.g);
        OdpsParser.FunctionContext rowNumber = findFunction(
                script.stmt.get(2).execStatement().queryStatement().s.s.s.selectList().selectItem(1));
        assertEquals("ROW_NUMBER", rowNumber.name.getText());
        assertNotNull(rowNumber.ws.p.p);
        // The third statement has a parenthesized SELECT after FROM and another after IN. At least
        // one subquery source must appear among them.
        assertNotNull(findSubQuery(script.stmt.get(2)));
    }

    @Test
    public void parsesIfAsAFunctionCall() {
        Errors errors = new Errors();
        OdpsParser.ScriptContext script =
                parser("SELECT IF(a > 1, 'y', b) FROM t;\n", errors).scriptOrEmpty();

        assertEquals("[]", errors.positions.toString());
        // IF yields a plain FunctionContext named IF with three arguments, not a separate
        // conditional construct.
        OdpsParser.FunctionContext call = findFunction(script);
        assertEquals("IF", call.name.getText());
        assertEquals(3, call.arg.size());
    }

    /**
     * This is a depth-first, pre-order search. A matching node is returned before its children are
     * looked at, so the outermost and leftmost match wins. The result is null when the tree holds
     * none.
     */
    private static OdpsParser.FunctionContext findFunction(org.antlr.v4.runtime.tree.ParseTree tree) {
        if (tree instanceof OdpsParser.FunctionContext) {
            return (OdpsParser.FunctionContext) tree;
        }
        for (int i = 0; i < tree.getChildCount(); i++) {
            OdpsParser.FunctionContext found = findFunction(tree.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * This uses the same depth-first, pre-order search as findFunction, but for subquery sources.
     */
    private static OdpsParser.SubQuerySourceContext findSubQuery(org.antlr.v4.runtime.tree.ParseTree tree) {
        if (tree instanceof OdpsParser.SubQuerySourceContext) {
            return (OdpsParser.SubQuerySourceContext) tree;
        }
        for (int i = 0; i < tree.getChildCount(); i++) {
            OdpsParser.SubQuerySourceContext found = findSubQuery(tree.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void reportsSyntaxErrorWithPosition() {
        Errors errors = new Errors();
        // The first line is valid. The second has a comma followed directly by FROM and a WHERE
        // with no condition.
        parser("SELECT a FROM t;\nSELECT a, FROM t WHERE;\n", errors).scriptOrEmpty();

        assertTrue(errors.positions.toString(), !errors.positions.isEmpty());
        assertEquals("2:10", errors.positions.get(0));
    }

    @Test
    public void proposesTokensAtCaretAfterFrom() {
        String sql = "SELECT a FROM ";
        OdpsLexer lexer = new OdpsLexer(CharStreams.fromString(sql));
        // "SELECT a FROM " has length 14, so the caret sits at offset 13, the trailing space.
        CaretPositionTokenStream tokens = new CaretPositionTokenStream(lexer, sql.length() - 1);
        OdpsParser parser = new OdpsParser(tokens);
        // The parser is built from the stream, so the stream can only be given the parser
        // afterwards.
        tokens.setParser(parser);
        OdpsErrorStrategy strategy = new OdpsErrorStrategy();
        // The token stream is itself an OdpsErrorListener. It learns of recovery this way, because
        // the input ends in the middle of a statement.
        strategy.addErrorListener(tokens);
        parser.setErrorHandler(strategy);
        // Errors are expected at the caret, so the console listener is removed to keep the output
        // quiet.
        parser.removeErrorListeners();
        parser.script();

        CodeCompletionContext cc = tokens.getCodeCompletionContext();
        List<Integer> expected = new ArrayList<Integer>();
        for (CodeCompletionContext.PredictResult r : cc.getExpectedTokensAtCaret()) {
            expected.add(r.predictValue);
        }
        // After FROM, either a name (Identifier) or a parenthesized source (LPAREN) may follow.
        assertTrue(expected.toString(), expected.contains(OdpsLexer.Identifier));
        assertTrue(expected.contains(OdpsLexer.LPAREN));
        // keywords that only stand for names are not proposed
        assertTrue(!expected.contains(OdpsLexer.KW_LIFECYCLE));
        assertTrue(!expected.contains(OdpsLexer.KW_SELECT));
        // The innermost entry, at index 0, of the rules active at the caret is fromClause.
        assertEquals(OdpsParser.RULE_fromClause, (int) cc.getCurrentRuleAtCaret().get(0));
    }

    /** Tokens proposed at the end of sql. */
    private static List<Integer> proposedAtEnd(String sql) {
        OdpsLexer lexer = new OdpsLexer(CharStreams.fromString(sql));
        CaretPositionTokenStream tokens = new CaretPositionTokenStream(lexer, sql.length() - 1);
        OdpsParser parser = new OdpsParser(tokens);
        tokens.setParser(parser);
        OdpsErrorStrategy strategy = new OdpsErrorStrategy();
        strategy.addErrorListener(tokens);
        parser.setErrorHandler(strategy);
        parser.removeErrorListeners();
        parser.script();
        // Only the predicted token types are kept from each PredictResult.
        List<Integer> expected = new ArrayList<Integer>();
        for (CodeCompletionContext.PredictResult r : tokens.getCodeCompletionContext().getExpectedTokensAtCaret()) {
            expected.add(r.predictValue);
        }
        return expected;
    }

    @Test
    public void proposesTheTokenAfterARuleThatCanBeEmpty() {
        // recordWriter may match nothing, so USING may come next
        List<Integer> expected = proposedAtEnd("FROM t MAP a ");
        assertTrue(expected.toString(), expected.contains(OdpsLexer.KW_USING));
        // an expression matches at least one token, so no operator may follow WHERE yet
        expected = proposedAtEnd("SELECT a FROM t WHERE ");
        assertTrue(expected.toString(), expected.contains(OdpsLexer.Identifier));
        assertTrue(expected.toString(), !expected.contains(OdpsLexer.KW_AND));
    }
}
