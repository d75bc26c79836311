/*
 * Extends ANTLR's default error recovery so that each registered listener hears three kinds of
 * event. It hears when an error condition begins. It hears after every single-token insertion
 * attempt, with whether the attempt worked. It hears after each single-token deletion that removed
 * a token, with that token. Each hook runs the default behaviour first and then notifies the
 * listeners in the order they were added.
 */
package com.aliyun.odps.compiler.parser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.Token;

/**
 * ANTLR's default error recovery that tells its listeners when recovery starts, and when it
 * inserts or deletes a token.
 */
public class OdpsErrorStrategy extends DefaultErrorStrategy {

    public interface OdpsErrorListener {
        void onTokenInserted(boolean success);

        void onTokenDeleted(Token deleted);

        void onErrorCondition();
    }

    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    private final List<OdpsErrorListener> listeners = new ArrayList<OdpsErrorListener>();

    public void addErrorListener(OdpsErrorListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void beginErrorCondition(Parser recognizer) {
        super.beginErrorCondition(recognizer);
        for (OdpsErrorListener listener : listeners) {
            listener.onErrorCondition();
        }
    }

    @Override
    protected boolean singleTokenInsertion(Parser recognizer) {
        boolean success = super.singleTokenInsertion(recognizer);
        for (OdpsErrorListener listener : listeners) {
            listener.onTokenInserted(success);
        }
        return success;
    }

    @Override
    protected Token singleTokenDeletion(Parser recognizer) {
        Token deleted = super.singleTokenDeletion(recognizer);
        // Deletion is reported only when the default strategy really removed a token. Insertion,
        // by contrast, is reported on every attempt along with its outcome.
        if (deleted != null) {
            for (OdpsErrorListener listener : listeners) {
                listener.onTokenDeleted(deleted);
            }
        }
        return deleted;
    }
}
