/*
 * Feeds compiler log items to SyntaxErrors and checks which items are kept and when the errors
 * count as ignorable. A positioned ParseError at ERROR level becomes a ParsingError at its line
 * and column, while a warning and an error without a token position are not kept. Type and
 * constant-folding errors make isIgnoreError true. One parse error turns it back to false.
 */
package com.aliyun.odps.studio.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.TokenPosition;

import org.junit.Test;

public class SyntaxErrorsTest {

    /**
     * Builds an item positioned at line and col of script.sql; the category is what the kept
     * error's type and the ignore rules are decided by.
     */
    private static CompilerLogItem item(LogLevel level, String category, int line, int col) {
        return new CompilerLogItem(level, new TokenPosition("script.sql", line, col, 0), category, "msg");
    }

    @Test
    public void errorsAreKeptWithTheirPositionAndKind() {
        SyntaxErrors errors = new SyntaxErrors();
        errors.addError(item(LogLevel.ERROR, "ParseError", 3, 7));
        errors.addError(item(LogLevel.WARNING, "ParseError", 4, 1));
        // This item has no token position, which is why the list still holds a single error.
        errors.addError(new CompilerLogItem(LogLevel.ERROR, "TypeError", "msg"));

        assertEquals(1, errors.getAllErrors().size());
        SyntaxError error = errors.getAllErrors().get(0);
        assertEquals(SyntaxError.Type.ParsingError, error.getType());
        assertEquals(3, error.getLine());
        assertEquals(7, error.getCol());
    }

    @Test
    public void onlyErrorsPastParsingMayBeIgnored() {
        SyntaxErrors errors = new SyntaxErrors();
        assertFalse(errors.isIgnoreError());

        errors.addError(item(LogLevel.ERROR, "TypeError", 1, 1));
        errors.addError(item(LogLevel.FATAL, "ConstantFoldingError", 2, 1));
        // A TypeError and a FATAL ConstantFoldingError are both errors past parsing, so together
        // they still allow ignoring.
        assertTrue(errors.isIgnoreError());
        // The session rule stays false even though the plain ignore rule is true.
        assertFalse(errors.isSessionIgnoreError());

        errors.addError(item(LogLevel.ERROR, "ParseError", 3, 1));
        // One ParseError among ignorable errors makes the whole set not ignorable.
        assertFalse(errors.isIgnoreError());
    }
}
