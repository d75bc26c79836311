/*
 * Collects compiler log items of error or fatal level that carry a token position. Each one
 * becomes a SyntaxError holding a type picked from the item's category, the line, the column and a
 * short message. The two ignore checks report whether every collected error is ignorable under the
 * plain rule or the session rule.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemMessage;
import com.aliyun.odps.compiler.log.TokenPosition;

import java.util.ArrayList;
import java.util.List;

public class SyntaxErrors {
    private ArrayList<SyntaxError> errors = new ArrayList<>();

    public List<SyntaxError> getAllErrors() {
        return errors;
    }

    /**
     * Always returns null, even when an error was added; warnings and other levels are dropped.
     */
    public SyntaxError addError(LogItem logItem) {
        if (logItem == null) {
            return null;
        }

        switch (logItem.getLevel()) {
            case FATAL:
            case ERROR:
                SyntaxError error = createSyntaxError(logItem);
                if (error != null) {
                    errors.add(error);
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * True only when the list is non-empty and every error is ignorable; the loop stops at the
     * first one that is not. Example: [ignorable, not ignorable] returns false at the second
     * entry, and an empty list returns false.
     */
    public boolean isIgnoreError() {
        boolean result = false;
        for (int i = 0; i < errors.size(); i++) {
            SyntaxError error = errors.get(i);
            if (i == 0) {
                result = error.isIgnoreError();
            } else {
                result = result && error.isIgnoreError();
            }
            if (!result) {
                return result;
            }
        }
        return result;
    }

    /**
     * Same rule as isIgnoreError, using each error's session check.
     */
    public boolean isSessionIgnoreError() {
        boolean result = false;
        for (int i = 0; i < errors.size(); i++) {
            SyntaxError error = errors.get(i);
            if (i == 0) {
                result = error.isSessionIgnoreError();
            } else {
                result = result && error.isSessionIgnoreError();
            }
            if (!result) {
                return result;
            }
        }
        return result;
    }

    private SyntaxError createSyntaxError(LogItem logItem) {
        if (logItem == null) {
            return null;
        }
        TokenPosition tokenPosition = logItem.getPos();
        // Items without a position are skipped, so they never count toward the ignore checks.
        if (tokenPosition == null) {
            return null;
        }
        String category = logItem.getCategory();
        SyntaxError.Type errorType;
        // Any other category, including null, maps to Unknown.
        if ("TypeError".equals(category)) {
            errorType = SyntaxError.Type.TypeCheckingError;
        } else if ("ParseError".equals(category)) {
            errorType = SyntaxError.Type.ParsingError;
        } else if ("ConstantFoldingError".equals(category)) {
            errorType = SyntaxError.Type.ConstantFoldingError;
        } else {
            errorType = SyntaxError.Type.Unknown;
        }
        return new SyntaxError(
                errorType,
                tokenPosition.getLine(),
                tokenPosition.getCol(),
                LogItemMessage.getSimpleMessage(logItem)
        );
    }

    /**
     * Replaces the list instead of emptying it, so a list obtained earlier from getAllErrors keeps
     * its old entries.
     */
    public void clear() {
        errors = new ArrayList<>();
    }
}
